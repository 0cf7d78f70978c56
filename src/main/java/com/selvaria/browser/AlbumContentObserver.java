/*
 * Feeds a DatabaseObserver with the media rows of one bucket, reading the bucket id when
 * observation starts.
 */
package com.selvaria.browser;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

public class AlbumContentObserver extends DatabaseObserver
{
    private long mBucketId;
    public AlbumContentObserver(Repository repository, long bucketId, Context context)
    {
        super(repository, context);
        mBucketId = bucketId;
    }

    @Override
    protected void startObserveInternal(LifecycleOwner lifecycleOwner)
    {
        mMediaDao.getMediaObjectInBucket(mBucketId).observe(lifecycleOwner, mInternalObserver);
    }

    /**
     * Takes effect only the next time startObserveInternal runs; a query already being observed
     * keeps the old bucket id.
     */
    public void updateBucketId(long bucketId)
    {
        mBucketId = bucketId;
    }

}
