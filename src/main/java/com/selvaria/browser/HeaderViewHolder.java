/*
 * Shows a date-style header row in a media grid, with a selection icon that forwards taps to a
 * HeaderClickListener along with the header and its adapter position. The static factory inflates
 * the header layout, and the constructor looks up the text and icon views once. bindData fills the
 * text and sets the click handler. setSelectMode then decides whether the icon is visible and
 * which checked or unchecked drawable it shows, based on the object's checked flag.
 */
package com.selvaria.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selvaria.depthview.LeiaTextView;
import com.selvaria.leiaframe.R;

public class HeaderViewHolder extends BaseViewHolder {
    private final LeiaTextView mDateText;
    private final ImageView mSelectedImage;
    private HeaderClickListener mHeaderClickListener;
    public HeaderViewHolder(Context context, View itemView, HeaderClickListener listener) {
        super(context, itemView);
        mDateText = itemView.findViewById(R.id.media_modified_date);
        mSelectedImage = itemView.findViewById(R.id.selected_media);
        mHeaderClickListener = listener;
    }

    @Override
    public void bindData(GalleryObject galleryObject, int position) {
        final HeaderObject headerObject = (HeaderObject) galleryObject;
        mDateText.setText(headerObject.getHeaderString());
        mSelectedImage.setImageResource(R.drawable.filebrowser_media_check);
        // The lambda captures this bind's header and position, so each rebind replaces the handler
        // and the listener always receives the current item.
        mSelectedImage.setOnClickListener(v -> mHeaderClickListener.onHeaderClicked(headerObject, position));
    }

    @Override
    public void recycle() {
        // Nothing to release for a header.
    }

    @Override
    public void setSelectMode(GalleryObject baseObject, SelectMode selectMode) {
        // A null object hides the icon without looking at the mode.
        if (baseObject == null) {
            mSelectedImage.setVisibility(View.GONE);
            return;
        }
        if (selectMode == SelectMode.ENABLED) {
            mSelectedImage.setVisibility(View.VISIBLE);
            if (baseObject.getIsChecked()) {
                mSelectedImage.setImageResource(R.drawable.filebrowser_media_check);
            } else {
                mSelectedImage.setImageResource(R.drawable.filebrowser_media_uncheck);
            }
        } else {
            // Disabled mode resets the icon to unchecked as well as hiding it.
            mSelectedImage.setImageResource(R.drawable.filebrowser_media_uncheck);
            mSelectedImage.setVisibility(View.GONE);
        }
    }

    public static HeaderViewHolder createViewHolder(Context context, ViewGroup parent, HeaderClickListener listener) {
        // With attachToRoot false, the inflated row is returned rather than the parent, and it
        // still gets layout params sized for the parent.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_layout, parent, false);
        return new HeaderViewHolder(context, view, listener);
    }
}
