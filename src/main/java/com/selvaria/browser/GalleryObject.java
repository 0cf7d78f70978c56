package com.selvaria.browser;

import android.util.Log;

/**
 * Base of every item shown in a gallery list. mType selects the view holder and the identity rules
 * the diff callback applies.
 */
public abstract class GalleryObject {

    // Any type of object that can be put as an item in a gallery view must have an id.
    protected int mId;

    /**
     * The diff callback compares this field directly, and a type mismatch always makes two items
     * different.
     */
    public GalleryObjectType mType;
    protected Boolean mIsSelectable;
    private boolean isChecked;

    public GalleryObject(int id, GalleryObjectType type) {
        mId = id;
        mType = type;
        // Items start unselectable and unchecked.
        mIsSelectable = false;
        isChecked = false;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public final GalleryObjectType getType() {
        return mType;
    }

    public boolean getIsChecked() {
        return isChecked;
    }
    public void setIsChecked(boolean isChecked) { this.isChecked = isChecked;}

    public void printStatus(){
       Log.d("GalleryObject", "type = " + mType + ", mId = "+mId);
    }

    public enum GalleryObjectType {
        HEADER_OBJECT,  // header view holder
        MEDIA_OBJECT,   // media (image or video) view holder
        ALBUM_OBJECT,   // album view holder
        DUMMY_OBJECT    // occupies space but is otherwise empty
    }
}
