/*
 * An album that covers all images. Its cover comes from the latest image rather than a bucket, and
 * its content observer queries all images rather than bucket 0, under the fixed name "All Images".
 */
package com.selvaria.browser;

import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

public class AllImagesAlbumObject extends AlbumObject
{
    public AllImagesAlbumObject(int id, LifecycleOwner lifecycleOwner, Repository repository, Context context)
    {
        // observeItemCount is final, so the count is still queried by the bucket id 0.
        super(id, lifecycleOwner, repository, 0, "All Images", context);
        // Replaces the bucket-0 content observer built by the superclass constructor, so
        // observeAlbumContent watches every image.
        mAlbumContentObserver = new AllImagesObserver(repository, context);
    }

    @Override
    protected void observeAlbumCover(LifecycleOwner lifecycleOwner, MediaDao dao)
    {
        // Same null handling and listener flow as the base; only the query differs.
        Observer<Uri> observer = (uri) ->
        {
            if(uri == null)
            {
                return;
            }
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
        // Registered from the superclass constructor, before this class's constructor body runs,
        // so it uses only inherited fields.
        dao.getLatestImage().observe(lifecycleOwner, observer);
    }

    public static class AllImagesObserver extends AlbumContentObserver
    {
        /**
         * Private, so only AllImagesAlbumObject creates one. Its query does not use the bucket id
         * 0 passed here.
         */
        private AllImagesObserver(Repository repository, Context context)
        {
            super(repository, 0, context);
        }

        @Override
        protected void startObserveInternal(LifecycleOwner lifecycleOwner)
        {
            mMediaDao.getAllImages().observe(lifecycleOwner, mInternalObserver);
        }
    }


}
