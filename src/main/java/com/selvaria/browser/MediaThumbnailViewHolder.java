/*
 * Binds one gallery cell to a MediaObject. bindData resets the cell's views, shows a 2D preview
 * through Glide and starts a photo or video background task. That task's result arrives through
 * thumbnailLoadingCallback, which puts it into the depth view. In parallel it looks up the media
 * type for a depth icon and, for videos, the metadata for a duration label. mUri holds the uri
 * currently bound. The media-type and metadata results compare their captured uri with it, so
 * results for an item the holder no longer shows are dropped; recycle sets it to null for the same
 * reason. A click toggles the item's checked state, shows the select mark and tells the click
 * listener.
 */
package com.selvaria.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.util.Executors;
import com.selvaria.android.lights.LeiaDisplayManager;
import com.selvaria.android.lights.LeiaSDK;
import com.selvaria.depthview.AntialiasingImageView;
import com.selvaria.depthview.DepthView;
import com.selvaria.depthview.LeiaTextView;
import com.selvaria.depthview.ScaleType;
import com.selvaria.leiaframe.R;

import java.io.File;
import java.util.Objects;

public class MediaThumbnailViewHolder extends BaseViewHolder {
    private final View mItemView;
    private final LeiaTextView mDurationTextView;
    private final AntialiasingImageView m2DImageView;
    private final DepthView m4VDepthView;
    private final ImageView mDepthIcon;
    private final ImageView mSelectedImage;
    /**
     * Holds the same listener that the constructor also stores in the inherited mListener.
     */
    private ThumbnailClickListener mThumbnailClickListener;
    /**
     * The single background load for the bound item. It is cancelled on rebind and on recycle.
     */
    private ThumbnailLoadingAsyncTask mThumbnailLoadingTask;
    public Uri mUri;

    /**
     * A null bitmap hides both the depth view and the icon. A non-null bitmap is shown only if the
     * display manager is available, and is otherwise ignored.
     */
    private ThumbnailCallback thumbnailLoadingCallback = new ThumbnailCallback() {
        @Override
        public void on4vThumbnailLoaded(@Nullable Bitmap pThumbnail) {
            if (pThumbnail != null) {
                final LeiaDisplayManager disp =
                        LeiaSDK.getDisplayManager(mContext);
                if (disp == null) {
                    return;
                }
                m4VDepthView.setBitmap(pThumbnail);
                if (disp.getBacklightMode() == LeiaDisplayManager.BacklightMode.MODE_2D) {
                    // In 2D backlight mode the 2D image view shows the thumbnail, so the depth view stays hidden.
                    m4VDepthView.setVisibility(View.INVISIBLE);
                } else {
                    //Show the depth view
                    m4VDepthView.setVisibility(View.VISIBLE);
                    // Fades the depth view in from fully transparent to opaque over 300 ms.
                    m4VDepthView.setAlpha(0f);
                    m4VDepthView.animate().alpha(1f).setDuration(300);
                }
            } else {
                m4VDepthView.setVisibility(View.GONE);
                mDepthIcon.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Private; instances come from createViewHolder.
     */
    private MediaThumbnailViewHolder(Context context, View itemView, ThumbnailClickListener itemListener) {
       super(context, itemView);
        mItemView = itemView;
        mListener = itemListener;
        mDurationTextView = mItemView.findViewById(R.id.filerowser_item_duration);
        m2DImageView = itemView.findViewById(R.id.filebrowser_item_thumbnail_imageview);
        m4VDepthView = itemView.findViewById(R.id.filebrowser_item_thumbnail_depthview);
        m4VDepthView.setScaleType(ScaleType.CROP_FILL);
        mDepthIcon = itemView.findViewById(R.id.filebrowser_item_depth_type_icon);
        mSelectedImage = itemView.findViewById(R.id.selected_media);
        mThumbnailClickListener = itemListener;
    }

    public static MediaThumbnailViewHolder createViewHolder(Context context, @NonNull ViewGroup parent,
                                                            ThumbnailClickListener itemListener) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_thumbnail_view, parent, false);
        return new MediaThumbnailViewHolder(context, view, itemListener);
    }

    @Override
    public void bindData(GalleryObject item, final int position) {
        // A null item hides the whole cell and starts no loading.
        if (Objects.isNull(item)) {
            loadEmptyView();
            return;
        }
        final MediaObject mediaObject = (MediaObject) item;
        final Uri uri = mediaObject.getUri();
        // Set before any asynchronous work starts, so every callback below compares against this
        // item.
        mUri = uri;

        // Start with all the view in the correct state for the current item type
        mItemView.setVisibility(View.VISIBLE);
        // A reused holder may still show the previous item's depth view, duration or icon, so
        // every view is reset first.
        m2DImageView.setVisibility(View.VISIBLE);
        m4VDepthView.setVisibility(View.INVISIBLE);
        mDurationTextView.setVisibility(View.INVISIBLE);
        mDepthIcon.setVisibility(View.GONE);

        // Stop the background thread.
        if (mThumbnailLoadingTask != null) {
            // Cancels the previous item's load and allows its thread to be interrupted.
            mThumbnailLoadingTask.cancel(true);
        }

        // Set up thumbnail
        if (MimeTypeGetterUtil.checkIsVideo(uri.getPath())) {
            // Load the metadata for this video
            loadMetaDataAndSetRelatedViews(uri);
            // For a video, the metadata callback sets the duration and the Glide preview, and the
            // task supplies the depth thumbnail.
            mThumbnailLoadingTask = new VideoThumbnailLoadingAsyncTask(uri,
                    thumbnailLoadingCallback, mContext);
        } else {
            // Use Glide to get a thumbnail for this image
            GlideUtil.loadImage(
                    uri,
                    m2DImageView,
                    new CenterCrop());
            // For a photo, the Glide preview shows at once, before the photo task returns.
            mThumbnailLoadingTask = new PhotoThumbnailLoadingAsyncTask(uri,
                    thumbnailLoadingCallback, mContext);
        }
        // Only the 3D types reach a branch that shows the depth icon. The icon otherwise keeps the
        // GONE state set above. The result is dropped if the holder shows another item by now.
        MediaTypeUtil.determineMediaType(mContext, uri).thenAcceptAsync(
                mediaType -> {
                    if (!uri.equals(mUri)) {
                        return;
                    }
                    switch (mediaType) {
                        case VIDEO_3D_2x1:
                        case VIDEO_3D_2x2:
                        case IMAGE_3D:
                            // If the drawable is null, the icon stays hidden.
                            Drawable depthIconDrawable = mContext.getResources()
                                    .getDrawable(R.drawable.depth_icon_square);
                            if (depthIconDrawable != null) {
                                mDepthIcon.setVisibility(View.VISIBLE);
                            } else {
                                mDepthIcon.setVisibility(View.GONE);
                            }
                            mDepthIcon.setImageDrawable(depthIconDrawable);
                            break;
                        default:
                            throw new IllegalStateException("Unknown Media Type for icon.");
                    }
                }, Executors.mainThreadExecutor());
        if (mThumbnailLoadingTask != null) {
            // SERIAL_EXECUTOR is process-wide, so the tasks of all holders run one at a time in
            // the order they were submitted.
            mThumbnailLoadingTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

        // position is the one captured at bind time. The item's new checked state is applied
        // before the listener hears of the click.
        mItemView.setOnClickListener(v -> {
            item.setIsChecked(!item.getIsChecked());
            setSelectMode(item, SelectMode.ENABLED);
            mThumbnailClickListener.onThumbnailClicked(mediaObject, position);
        });
    }

    /*
     * Clear saved values and the displayed image.
     */
    @Override
    public void recycle() {
        // Clearing mUri makes any pending media-type or metadata result drop itself.
        mUri = null;
        m2DImageView.setImageDrawable(null);
        m4VDepthView.setVisibility(View.INVISIBLE);
        mDepthIcon.setVisibility(View.GONE);
        if (mThumbnailLoadingTask != null) {
            mThumbnailLoadingTask.cancel(true);
        }
    }


    @Override
    public void setSelectMode(GalleryObject item, SelectMode selectMode) {

        // ENABLED shows the checked or unchecked mark for the item. Any other mode resets the mark
        // to unchecked and hides it, so the next enable starts clean.
        if(selectMode == SelectMode.ENABLED){
            mSelectedImage.setVisibility(View.VISIBLE);
            if(item.getIsChecked()){
                mSelectedImage.setImageResource(R.drawable.filebrowser_media_check);
            }else{
                mSelectedImage.setImageResource(R.drawable.filebrowser_media_uncheck);
            }
        }else {
            mSelectedImage.setImageResource(R.drawable.filebrowser_media_uncheck);
            mSelectedImage.setVisibility(View.GONE);
        }

    }

    private void loadEmptyView() {
        mItemView.setVisibility(View.GONE);
    }

    private void loadMetaDataAndSetRelatedViews(Uri uri) {
        // Treats the uri path as a file path.
        File videoFile = new File(uri.getPath());
        VideoMetadataCache
                .getMetadata(mContext, videoFile)
                .thenAcceptAsync((metadata) -> {
                    if (!uri.equals(mUri)) {
                        // The metadata no longer corresponds to the media for this viewholder
                        return;
                    }

                    if (metadata == null) {
                        // Don't bother getting the thumbnail and setting anything.
                        return;
                    }

                    mDurationTextView.setVisibility(View.VISIBLE);
                    String duration = DurationFormatUtil.format(metadata.duration);
                    mDurationTextView.setText(duration);
                    // Runs on the main thread executor, so these view updates happen on the UI
                    // thread.
                    GlideUtil.loadVideo(
                            uri,
                            m2DImageView,
                            !metadata.full_width,
                            new CenterCrop());
                }, Executors.mainThreadExecutor())
                .exceptionally(new ExceptionRaiser<>());
    }
}
