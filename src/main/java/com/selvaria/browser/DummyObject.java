/*
 * Placeholder gallery item of type DUMMY_OBJECT, constructed with id -1.
 */
package com.selvaria.browser;

public class DummyObject extends GalleryObject {

    public DummyObject() {
        super(/* id = */ -1, GalleryObjectType.DUMMY_OBJECT);
    }
}
