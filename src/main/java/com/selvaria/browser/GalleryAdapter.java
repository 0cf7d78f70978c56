/*
 * RecyclerView adapter base that exposes its backing list of gallery items.
 */
package com.selvaria.browser;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class GalleryAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    public abstract List<GalleryObject> getDataList();
}
