/*
 * Shows the selected images as thumbnails in a RecyclerView. It keeps its own copy of the items
 * given to setData, but reads the marked-for-delete list by reference from whoever created it.
 * Each bind wraps an item's Uri in a MediaObject, checks it when that item is in the delete list
 * and applies the current select mode. Both setData and setSelectable redraw every row.
 */
package com.selvaria.selectedimage;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.selvaria.browser.BaseViewHolder;
import com.selvaria.browser.MediaObject;
import com.selvaria.browser.MediaThumbnailViewHolder;
import com.selvaria.browser.ThumbnailClickListener;

import java.util.ArrayList;
import java.util.List;

public class SelectedImageAdapter extends RecyclerView.Adapter<MediaThumbnailViewHolder> {

    Context mContext;
    List<SelectedImageObject> mSelectedImageObjectList;
    ThumbnailClickListener mThumbnailClickListener;
    List<SelectedImageObject> mDeleteList;
    boolean mSelectable;

    public SelectedImageAdapter(Context context, ThumbnailClickListener thumbnailClickListener, List<SelectedImageObject> deleteList) {
        mContext = context;
        mSelectedImageObjectList = new ArrayList<>();
        mThumbnailClickListener = thumbnailClickListener;
        mDeleteList = deleteList;
    }

    @Override
    public MediaThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return MediaThumbnailViewHolder.createViewHolder(mContext, parent, mThumbnailClickListener);
    }

    @Override
    public void onBindViewHolder(MediaThumbnailViewHolder holder, int position) {
        MediaObject image = new MediaObject(1, 1, mSelectedImageObjectList.get(position).mUri, null);
        // Membership is decided by SelectedImageObject.equals, so marks added to the shared list
        // after construction show on the next bind.
        if (mDeleteList.contains(mSelectedImageObjectList.get(position))) {
            image.setIsChecked(true);
        }
        // bindData is skipped when the holder already holds this very Uri object; the select mode
        // below is applied either way.
        if (holder.mUri != image.getUri()) {
            holder.bindData(image, position);
        }
        if (mSelectable) {
            holder.setSelectMode(image, BaseViewHolder.SelectMode.ENABLED);
        } else {
            holder.setSelectMode(image, BaseViewHolder.SelectMode.DISABLED);
        }
    }

    @Override
    public int getItemCount() {
        return mSelectedImageObjectList.size();
    }

    public void setData(List<SelectedImageObject> data) {
        mSelectedImageObjectList.clear();
        mSelectedImageObjectList.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * A null argument throws on unboxing.
     */
    public void setSelectable(Boolean selectable) {
        mSelectable = selectable;
        notifyDataSetChanged();
    }
}
