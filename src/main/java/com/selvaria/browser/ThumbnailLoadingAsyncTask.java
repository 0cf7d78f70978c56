package com.selvaria.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * This class serves as the superclass for tasks of getting thumbnails from different type of files.
 * Sub classes should override doInBackground(Void...) to get thumbnails, then call saveBitmapToCache(Bitmap) to save
 * it.
 */
public abstract class ThumbnailLoadingAsyncTask extends AsyncTask<Void, Void, Bitmap>
{
    /**
     * Every subclass shares this directory, and so the single cache instance kept for it.
     */
    private final String CACHE_DIR_NAME = "thumbnail2";
    protected final Uri mUri;
    private final ThumbnailCallback mThumbnailCallback;
    protected final WeakReference<Context> mContext;

    /**
     * This class maintains context as a weak reference so the context can be garbage collected
     * once the application no longer refers to it.
     * @param uri Uri of the file thumbnail will be retrieved for.
     * @param thumbnailCallback Call when thumbnail finished loading
     * @param context Context where the loading will be performed.
     */
    ThumbnailLoadingAsyncTask(Uri uri, ThumbnailCallback thumbnailCallback, Context context)
    {
        mUri = Objects.requireNonNull(uri);
        mThumbnailCallback = Objects.requireNonNull(thumbnailCallback);
        mContext = new WeakReference<>(context);
    }

    /**
     * Save a bitmap that's been loaded to disk cache.
     */
    void saveBitmapToCache(Bitmap thumbnail) {
        Context context = mContext.get();
        if (context == null) {
            return;
        }
        ThumbnailLoadingDiskCache cache = ThumbnailLoadingDiskCache.getThumbnailLoadingDiskCache(context, CACHE_DIR_NAME);

        // Checked after the cache is obtained, which can open it on first use, so a task cancelled
        // meanwhile writes nothing.
        if (isCancelled()) {
            return;
        }

        cache.pushBitmapToCacheWithKey(getKey(), thumbnail);
    }

    /**
     * Check if a bitmap has been previously saved to disk.
     * @return A bitmap. Null if this task was cancelled or context is free.
     */
    Bitmap retrieveFromCache() {
        Context context = mContext.get();
        if (context == null) {
            return null;
        }
        ThumbnailLoadingDiskCache cache = ThumbnailLoadingDiskCache.getThumbnailLoadingDiskCache(context, CACHE_DIR_NAME);

        // A cancelled task reports a miss instead of reading.
        if (isCancelled()) {
            return null;
        }
        return cache.getBitmapFromDiskCache(getKey());
    }

    /**
     * Concatenates the file uri and modification timestamp together to get a unique key for the image to be saved with.
     * @return The key
     */
    private String getKey() {
        String filePath = URIHelper.filePathFromUri(mContext.get(), mUri);
        // With no file path the time is 0, as File.lastModified gives for a missing file.
        long lastModified = filePath == null ? 0 : new File(filePath).lastModified();
        return mUri.toString() + lastModified;
    }

    @Override
    protected void onPostExecute(Bitmap thumbnail) {
        // Runs on the main thread and is skipped for cancelled tasks. The thumbnail can be null.
        mThumbnailCallback.on4vThumbnailLoaded(thumbnail);
    }
}
