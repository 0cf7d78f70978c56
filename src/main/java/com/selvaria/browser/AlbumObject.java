/*
 * An album entry for one bucket. Building it starts LiveData observation of the bucket's cover and
 * item count, bound to the given lifecycle owner, and creates a content observer for the same
 * bucket. Each change is passed to a weakly held StatusChangeListener, and the latest non-null
 * cover is cached for getCoverUri.
 */
package com.selvaria.browser;

import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import java.lang.ref.WeakReference;

public class AlbumObject extends GalleryObject
{
    public interface StatusChangeListener
    {
        void onCoverChanged(Uri uri);
        void onItemCountChanged(int size);
    }

    /**
     * Held weakly, so a listener that has been collected is skipped silently.
     */
    protected WeakReference<StatusChangeListener> mStatusChangeListener;
    //Fields and Variables
    private final long mBucketId;
    private final String mBucketName;
    protected Uri mCoverUri;
    protected AlbumContentObserver mAlbumContentObserver;
    //Public Interface
    public AlbumObject(int id,
                       LifecycleOwner lifecycleOwner,
                       Repository repository,
                       long bucketId,
                       String bucketName,
                       Context context)
    {
        super(id, GalleryObjectType.ALBUM_OBJECT);
        mBucketId = bucketId;
        mBucketName = bucketName;
        // This overridable call runs before any subclass constructor body, so an override may use
        // only fields that are already set here.
        observeAlbumCover(lifecycleOwner, repository.getDao());
        observeItemCount(lifecycleOwner, repository.getDao());
        // Subclasses may replace this observer after super() returns.
        mAlbumContentObserver = new AlbumContentObserver(repository, bucketId, context);
    }

    /**
     * Passing null wraps null, which silences callbacks; the caller must keep the listener alive,
     * since only a weak reference is stored.
     */
    public void setStatusChangeListener(StatusChangeListener listener)
    {
        mStatusChangeListener = new WeakReference<>(listener);
    }


    public final String getName()
    {
        return mBucketName;
    }

    public final Uri getCoverUri()
    {
        return mCoverUri;
    }

    public final long getBucketId()
    {
        return mBucketId;
    }

    //Private Helpers
    protected void observeAlbumCover(LifecycleOwner lifecycleOwner, MediaDao dao)
    {
        //Observe album cover image
        Observer<Uri> observer = (uri) ->
        {
            // Null covers are ignored, so the last known cover stays in mCoverUri.
            if(uri == null)
            {
                return;
            }
            // Stored before the listener checks, so getCoverUri reflects the new cover even when
            // no listener is attached.
            mCoverUri = uri;
            if(mStatusChangeListener == null)
            {
                return;
            }
            StatusChangeListener listener = mStatusChangeListener.get();
            if(listener == null)
            {
                return;
            }
            listener.onCoverChanged(uri);
        };
        dao.getAlbumCover(mBucketId).observe(lifecycleOwner, observer);
    }

    final private void observeItemCount(LifecycleOwner lifecycleOwner, MediaDao dao)
    {
        //Observe item count
        Observer<Integer> observer = (size) ->
        {
            if(mStatusChangeListener == null)
            {
                return;
            }
            StatusChangeListener listener = mStatusChangeListener.get();
            if(listener == null)
            {
                return;
            }
            listener.onItemCountChanged(size);
        };
        // The count is keyed by bucket id, like the cover.
        dao.getItemCount(mBucketId).observe(lifecycleOwner, observer);
    }

    /**
     * Hands the owner and listener to mAlbumContentObserver, which for a plain album queries the
     * media of mBucketId.
     */
    public void observeAlbumContent(LifecycleOwner lifecycleOwner, DatabaseObserver.DataChangeListener listener)
    {
        mAlbumContentObserver.observe(lifecycleOwner, listener);
    }
}
