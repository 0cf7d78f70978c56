/*
 * Base for RecyclerView holders in the gallery: subclasses bind a GalleryObject at a position and
 * release resources in recycle. It keeps the Context and an optional thumbnail click listener for
 * them to use.
 */
package com.selvaria.browser;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    protected final Context mContext;

    protected ThumbnailClickListener mListener;

    public abstract void bindData(GalleryObject galleryObject, int position);

    public abstract void recycle();

    /**
     * No-op by default; only holders that show a selection state need to override it.
     */
    public void setSelectMode(GalleryObject galleryObject, SelectMode selectMode) {
    }

    protected void setClickListener(ThumbnailClickListener listener) {
        this.mListener = listener;
    }

    public BaseViewHolder(Context context, View view) {
        super(view);
        this.mContext = context;
    }

    public enum SelectMode {
        DISABLED,
        ENABLED
    }
}
