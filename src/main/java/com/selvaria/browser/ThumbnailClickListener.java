package com.selvaria.browser;

/**
 * Listener for when a user clicks on a thumbnail within the grid view.
 */
public interface ThumbnailClickListener
{

    /**
     * @param galleryObject the object that the thumbnail represents.
     * @param position the position of the thumbnail.
     * @return true if the listener consumed the click.
     */
    boolean onThumbnailClicked(GalleryObject galleryObject, int position);
}
