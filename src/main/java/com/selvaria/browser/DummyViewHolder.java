/*
 * View holder for placeholder items: the factory inflates the dummy layout without attaching it,
 * and the holder binds nothing and frees nothing on recycle.
 */
package com.selvaria.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvaria.leiaframe.R;

public class DummyViewHolder extends BaseViewHolder {

    public static DummyViewHolder createViewHolder(Context context, ViewGroup parent) {

        // Inflated with the parent's context; the passed context only goes to the base class.
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gallery_view_holder_dummy, parent, false);

        return new DummyViewHolder(context, itemView);
    }

    private DummyViewHolder(Context context, View view) {
        super(context, view);
    }

    @Override
    public void bindData(GalleryObject galleryObject, int position) { }

    @Override
    public void recycle() { }
}
