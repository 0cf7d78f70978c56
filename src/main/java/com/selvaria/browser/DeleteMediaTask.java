/*
 * Deletes gallery media on a background thread. For each MediaObject in a copied list, it resolves
 * the uri to a file path, removes the row from MediaDao, deletes the file and broadcasts a media
 * scan request for that path. Items that are not MediaObject are skipped. A failed delete is
 * recorded and the remaining items still run; onPostExecute then completes or fails the caller's
 * optional future. The Context is held weakly, so each step stops once it has been collected; if
 * that happens before the loop, the future still completes normally.
 */
package com.selvaria.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class DeleteMediaTask extends AsyncTask<Void, Void, Void> {

    /**
     * Both doInBackground and onPostExecute read this again and stop early if it has been
     * collected.
     */
    private final WeakReference<Context> mContext;
    private final List<GalleryObject> mMediaToDelete;
    private final CompletableFuture<Void> mDeleteMediaFuture;
    private final MediaDao mMediaDao;
    /**
     * Written on the background thread and read in onPostExecute. Each failure overwrites it, so
     * only the last failed file is reported.
     */
    private IllegalStateException mFailure;

    /**
     * Wraps the single item in a one-element list and delegates.
     */
    public DeleteMediaTask(Context context, GalleryObject imageObject, CompletableFuture<Void> deleteMediaFuture, MediaDao mediaDao) {
        this(context, Collections.singletonList(imageObject), deleteMediaFuture, mediaDao);
    }

    public DeleteMediaTask(Context context, List<GalleryObject> mediaToDelete, CompletableFuture<Void> deleteMediaFuture, MediaDao mediaDao) {
        mContext = new WeakReference<>(context);
        mMediaToDelete = new ArrayList<>(mediaToDelete); // Copy since async
        mDeleteMediaFuture = deleteMediaFuture;
        mMediaDao = mediaDao;
    }

    @Override
    protected Void doInBackground(Void... ignored) {
        Context context = mContext.get();
        if (context == null) {
            return null;  // Context is gone, nothing to do.
        }
        for (GalleryObject galleryObject : mMediaToDelete) {
            if (galleryObject instanceof MediaObject) {
                MediaObject mediaObject = (MediaObject) galleryObject;
                Uri uri = mediaObject.getUri();

                String filePath = URIHelper.filePathFromUri(context, uri);

                // The database row is removed before the file delete is tried, so a file that
                // fails to delete has already lost its row.
                mMediaDao.deleteMediaById(mediaObject.getMediaId());

                File fileToDelete = new File(filePath);
                if (!fileToDelete.getAbsoluteFile().delete()) {
                    // Kept for onPostExecute, which fails the future with it; later items in the list
                    // are still processed.
                    mFailure = new IllegalStateException("Failed to delete uri: " + uri + ", which was resolved as: " + fileToDelete);
                    continue;
                }

                // Deletion was successful, update MediaStore

                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                // The scan request names the path that was just deleted, so the media index can
                // drop that entry.
                mediaScanIntent.setData(Uri.fromFile(fileToDelete));
                context.sendBroadcast(mediaScanIntent);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void ignored) {
        super.onPostExecute(ignored);

        // The future is optional and is completed before the Context check, even when nothing was
        // deleted. A file that could not be deleted fails it.
        if (mDeleteMediaFuture != null) {
            if (mFailure != null) {
                mDeleteMediaFuture.completeExceptionally(mFailure);
            } else {
                mDeleteMediaFuture.complete(null);
            }
        }

        Context context = mContext.get();
        if (context == null) {
            return;  // Context is gone, nothing to do.
        }

        // An empty list is reported only here. The future has already completed normally by then,
        // and this runs only while the Context is still alive.
        if (mMediaToDelete.size() > 0) {
            context.getResources();
        } else {
            throw new IllegalStateException("Launched Delete Task with no media!");
        }
    }
}
