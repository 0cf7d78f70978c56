/*
 * Orders gallery objects by ascending id. Objects with equal ids are ordered by album name,
 * ignoring case in the default locale, and objects that are equal compare as 0.
 */
package com.selvaria.browser;

import java.util.Comparator;
import java.util.Locale;

public class AlbumsDirectoryComparator implements Comparator<GalleryObject>
{

    @Override
    public int compare(GalleryObject a, GalleryObject b)
    {
        if(a.equals(b))
        {
            return 0;
        }
        if(a.getId() == b.getId())
        {
            // Objects that share an id must be AlbumObject, or the cast throws.
            return ((AlbumObject)a).getName().toLowerCase(Locale.getDefault()).compareTo(((AlbumObject)b).getName().toLowerCase(Locale.getDefault()));
        }
        return Integer.compare(a.getId() , b.getId());
    }
}
