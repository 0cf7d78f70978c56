/*
 * Gallery header item holding a title string and the media items grouped under it.
 */
package com.selvaria.browser;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class HeaderObject extends GalleryObject {

    private final String mHeader;
    private final List<MediaObject> mChildMediaObjectList;

    public HeaderObject(int id, String header) {
        super(id, GalleryObjectType.HEADER_OBJECT);
        mHeader = header;
        mChildMediaObjectList = new ArrayList<>();
    }

    public final String getHeaderString() {
        return mHeader;
    }

    @Override
    public final int getId() {
        return mId;
    }

    /**
     * Duplicates, as judged by MediaObject equality, are ignored. The check scans the whole list,
     * so each add costs linear time.
     */
    public final void addChildMediaObject(MediaObject mediaObject) {
        if (!mChildMediaObjectList.contains(mediaObject)) {
            mChildMediaObjectList.add(mediaObject);
        }
    }

    /**
     * Returns the live list, so a caller's changes alter this header's children.
     */
    public final List<MediaObject> getChildMediaObjectList() {
        return mChildMediaObjectList;
    }

    @Override
    public void printStatus(){
        Log.d("DateObject", "type = " + mType + ", id = "+mId + ", header = " + mHeader);
    }
}
