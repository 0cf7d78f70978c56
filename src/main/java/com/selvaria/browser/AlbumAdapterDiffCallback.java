/*
 * Tells DiffUtil how two album lists line up. Entries match when both sit at index 0, or when
 * their ids and bucket ids agree, and matched entries are never reported as changed.
 */
package com.selvaria.browser;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

public class AlbumAdapterDiffCallback extends DiffUtil.Callback
{
    private List<GalleryObject> mOldList;
    private List<GalleryObject> mNewList;

    public AlbumAdapterDiffCallback(List<GalleryObject> oldDataList, List<GalleryObject> newDataList)
    {
        mOldList = oldDataList;
        mNewList = newDataList;
    }


    @Override
    public int getOldListSize()
    {
        // A null old list counts as empty, but the new list must not be null.
        return mOldList == null ? 0 : mOldList.size();
    }

    @Override
    public int getNewListSize()
    {
        return mNewList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
    {
        // Index 0 in both lists is matched without a lookup, so the leading entry need not be an
        // AlbumObject.
        if(oldItemPosition < 1 && newItemPosition < 1)
        {
            return true;
        }
        // Past index 0, both entries must be AlbumObject, or the cast below throws
        // ClassCastException.
        GalleryObject oldItem = mOldList.get(oldItemPosition);
        GalleryObject  newItem = mNewList.get(newItemPosition);
        if (oldItem.getId() != newItem.getId())
        {
            return false;
        }

        // compare for variable in subclass
        return ((AlbumObject)oldItem).getBucketId() == ((AlbumObject)newItem).getBucketId();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
    {
        // Every matched pair counts as unchanged, so DiffUtil sends no change events for matched
        // items.
        return true;
    }
}
