/*
 * Shows one album cell: its name and cover image. Binding keeps a weak reference to the album and
 * registers this holder's listener with it, so cover changes reload the image; recycling clears
 * the views and detaches that listener. Image covers load directly through Glide. Video covers
 * first fetch metadata asynchronously and then load on the main thread, but only if the holder
 * still shows an album with that same cover.
 */
package com.selvaria.browser;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.util.Executors;
import com.selvaria.depthview.AntialiasingImageView;
import com.selvaria.depthview.DepthView;
import com.selvaria.depthview.LeiaTextView;
import com.selvaria.depthview.ScaleType;
import com.selvaria.leiaframe.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class AlbumsThumbnailViewHolder extends BaseViewHolder
{
    private final View mItemView;
    private final AntialiasingImageView m2DImageView;
    private final DepthView m4VDepthView;
    private final LeiaTextView mTextView;

    /**
     * Weak, so the holder never keeps an album alive. The video callback also reads it to check
     * which album the holder shows now.
     */
    private WeakReference<AlbumObject> mGalleryObjectWeakRef;

    /**
     * One listener per holder. Albums hold it only weakly, so this field is what keeps it
     * reachable.
     */
    private AlbumObject.StatusChangeListener mStatusChangeListener = new AlbumObject.StatusChangeListener()
    {
        @Override
        public void onCoverChanged(Uri uri)
        {
            updateCoverImage(uri);
        }

        @Override
        public void onItemCountChanged(int size)
        {
            //item count is not shown
        }
    };

    private AlbumsThumbnailViewHolder(Context context, View view, ThumbnailClickListener galleryThumbnailListener)
    {
        super(context,view);
        mItemView = view;
        mListener = galleryThumbnailListener;

        //2D image view
        m2DImageView = view.findViewById(R.id.filebrowser2_albums_preview);
        m2DImageView.setClipToOutline(true);//round corner

        //4V image view
        m4VDepthView = view.findViewById(R.id.filebrowser2_albums_depthview);
        m4VDepthView.setClipToOutline(true);//round corner
        m4VDepthView.setScaleType(ScaleType.CROP_FILL);

        //Album name view
        mTextView = view.findViewById(R.id.filebrowser2_albums_name);
    }

    public static AlbumsThumbnailViewHolder createViewHolder(Context context, ViewGroup parent, ThumbnailClickListener galleryThumbnailListener)
    {
        // The layout is inflated with the parent's context, while the passed context goes to the
        // base class.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.albums_thumbnail_view, parent, false);
        return new AlbumsThumbnailViewHolder(context, view, galleryThumbnailListener);
    }

    //Public Interface
    @Override
    public void bindData(GalleryObject object, int position)
    {
        // Anything that is not an AlbumObject returns before any view or handler is touched.
        if(object instanceof AlbumObject == false)
        {
            return;
        }
        AlbumObject galleryObject = (AlbumObject)object;
        /*
         * To prevent memory leaks and accidentally pass the change
         * of cover listener to new item in recycler view due to ViewHolderRecycle,
         * use weak reference here
         * */
        mGalleryObjectWeakRef = new WeakReference<>(galleryObject);

        // The depth view stays hidden; this class loads covers only into the 2D image view.
        m4VDepthView.setVisibility(View.INVISIBLE);

        //show album name
        mTextView.setText(galleryObject.getName());

        //Set cover image
        setCoverImage(galleryObject);
        //Set On Click
        mItemView.setOnClickListener((view) -> {
            // Captures this album and position; the next bind replaces the handler.
            mListener.onThumbnailClicked(galleryObject, position);
        });
    }

    @Override
    public void recycle()
    {
        // Clears what bindData set, so a reused holder shows nothing stale.
        mTextView.setText("");
        m2DImageView.setImageDrawable(null);
        m4VDepthView.setVisibility(View.INVISIBLE);

        if(mGalleryObjectWeakRef == null)
        {
            return;
        }
        AlbumObject albumObject = mGalleryObjectWeakRef.get();
        // Cleared first, so a pending video callback for this holder finds no album and does
        // nothing.
        mGalleryObjectWeakRef = null;
        if(albumObject == null)
        {
            return;
        }
        // Only an album that still exists is detached; its null listener stops cover callbacks
        // from reaching this holder.
        albumObject.setStatusChangeListener(null);
    }

    //Private Helpers
    private void setCoverImage(AlbumObject albumObject)
    {
        Uri imagePath = albumObject.getCoverUri();
        // A known cover shows at once; a null cover waits for onCoverChanged.
        if(imagePath != null)
        {
            updateCoverImage(imagePath);
        }
        // Registered after the immediate load, so later cover changes reload the image.
        albumObject.setStatusChangeListener(mStatusChangeListener);
    }

    private void updateCoverImage(Uri uri)
    {
        // MimeTypeGetterUtil chooses the loader from the URI's path.
        if (MimeTypeGetterUtil.checkIsVideo(uri.getPath()))
        {
            loadVideoUriAsCover(uri);
        }
        else
        {
            GlideUtil.loadImage(uri, m2DImageView);
        }
    }

    private void loadVideoUriAsCover(Uri uri)
    {
        // The file is built from the URI path, and a missing file leaves the current image
        // untouched.
        final File file = new File(uri.getPath());
        if (!file.exists())
        {
            return;
        }
        // Metadata is fetched asynchronously, and the Glide load runs on the main thread because
        // it touches the view, only if the holder still shows an album with this cover; failures
        // go to ExceptionRaiser.
        VideoMetadataCache.getMetadata(mContext, file).thenAcceptAsync(metadata ->
        {
            AlbumObject albumObject = mGalleryObjectWeakRef == null ? null : mGalleryObjectWeakRef.get();
            // Example: if the holder was recycled, or rebound to an album with a different cover
            // URI, while the metadata loaded, this returns and the image is left alone.
            if (albumObject == null || !uri.equals(albumObject.getCoverUri()))
            {
                return;
            }
            GlideUtil.loadVideo(uri, m2DImageView, !metadata.full_width, new CenterCrop());
        }, Executors.mainThreadExecutor()).exceptionally(new ExceptionRaiser<Void>());
    }
}
