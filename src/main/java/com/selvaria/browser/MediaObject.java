/*
 * Gallery row for one media item, holding its URI, a media ID kept apart from the row ID passed to
 * GalleryObject, and the header it is grouped under.
 */
package com.selvaria.browser;

import android.net.Uri;
import android.util.Log;

public class MediaObject extends GalleryObject {

    /**
     * The only field that can change after construction; the header is fixed.
     */
    private Uri mUri;
    private final HeaderObject mHeader;
    protected int mMediaId;

    public MediaObject(int id, int mediaId, Uri uri, HeaderObject headerObject) {
        super(id, GalleryObject.GalleryObjectType.MEDIA_OBJECT);
        mUri = uri;
        mMediaId = mediaId;
        mHeader = headerObject;
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    public final Uri getUri() {
        return mUri;
    }

    @Override
    public final int getId() {
        return mId;
    }

    public int getMediaId() { return mMediaId; }

    public HeaderObject getHeader() {
        return mHeader;
    }

    @Override
    public void printStatus() {
        Log.d("MediaObject", "type = " + mType + ", id = " + mId + ", uri = " + mUri);
    }
}
