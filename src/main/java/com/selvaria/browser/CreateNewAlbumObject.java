/*
 * Gallery entry of album type, holding only its index in the list.
 */
package com.selvaria.browser;

public class CreateNewAlbumObject extends GalleryObject {
    public CreateNewAlbumObject(int objectIndex) {
        super(objectIndex, GalleryObject.GalleryObjectType.ALBUM_OBJECT);
    }
}
