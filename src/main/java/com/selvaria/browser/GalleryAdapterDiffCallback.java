/*
 * DiffUtil callback that compares gallery lists by identity only: headers match by header text and
 * media by media id. Two items of any other shared type always match. Contents are always reported
 * unchanged, so the diff produces only inserts, removes and moves.
 */
package com.selvaria.browser;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

public class GalleryAdapterDiffCallback extends DiffUtil.Callback {

    private List<GalleryObject> mOldList;
    private List<GalleryObject> mNewList;

    public GalleryAdapterDiffCallback(List<GalleryObject> oldList, List<GalleryObject> newList) {
        mOldList = oldList;
        mNewList = newList;
    }

    @Override
    public int getOldListSize() {
        // A null old list counts as empty; the new list has no such guard and must not be null.
        if (mOldList == null) {
            return 0;
        }
        return mOldList.size();
    }

    @Override
    public int getNewListSize() {
        return mNewList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        GalleryObject oldObject = mOldList.get(oldItemPosition);
        GalleryObject newObject = mNewList.get(newItemPosition);

        // Items of different types never match, which lets the casts below rely on both items
        // having the same type.
        if (oldObject.mType != newObject.mType) {
            return false;
        }

        if (oldObject.getType() == GalleryObject.GalleryObjectType.HEADER_OBJECT) {
            HeaderObject oldHeader = (HeaderObject) oldObject;
            HeaderObject newHeader = (HeaderObject) newObject;
            return oldHeader.getHeaderString().equals(newHeader.getHeaderString());

        } else if (oldObject.getType() == GalleryObject.GalleryObjectType.MEDIA_OBJECT) {
            MediaObject oldMedia = (MediaObject) oldObject;
            MediaObject newMedia = (MediaObject) newObject;
            return oldMedia.getMediaId() == newMedia.getMediaId();
        }

        return true;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return true;
    }
}
