package com.selvaria.browser;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.welterex.androidsdk.photoformat.MultiviewFileType;
import com.welterex.androidsdk.photoformat.MultiviewImageDecoder;

import java.util.concurrent.CompletableFuture;

import timber.log.Timber;

/**
 * Class for retrieval of photo metadata for a given [Uri].
 * If the argument does not exist in the cache ([photoMetadataDao]),
 * it is added after determination of the metadata for the first time.
 *
 * Firstly checks the cache, otherwise decodes the photo to determine if it is 2D or stereo.
 */
public class PhotoMetadataCache {

    private PhotoMetadataCache() {}

    /**
     * The database lookup runs on the common ForkJoinPool. The returned future is a separate one.
     * It is completed directly with the cached row, or on a miss later from the decoding task, and
     * fails when the lookup fails.
     */
    public static CompletableFuture<PhotoMetadata> getMetadata(Context context, final Uri uri) {
        CompletableFuture<PhotoMetadata> cachedPhotoMetadataFuture =
                CompletableFuture.supplyAsync(
                        () -> AppDatabase.getInstance(context)
                                .photoMetadataDao()
                                .findByName(uri.toString()));

        CompletableFuture<PhotoMetadata> photoMetadataFuture = new CompletableFuture<>();

        cachedPhotoMetadataFuture.thenAccept(
                        photoMetadata -> {
                            if (photoMetadata == null) {
                                Timber.d("Cache for photo uri not found: %s", uri.toString());

                                // The application context keeps the background task from holding
                                // an Activity.
                                decodePhotoAndCacheResult(
                                        context.getApplicationContext(),
                                        uri,
                                        photoMetadataFuture);
                            } else {
                                photoMetadataFuture.complete(photoMetadata);
                            }
                        })
                .exceptionally(error -> {
                    // A failed lookup fails the returned future, so its callers do not wait forever.
                    photoMetadataFuture.completeExceptionally(error);
                    return null;
                });

        return photoMetadataFuture;
    }

    private static void decodePhotoAndCacheResult(
            Context context,
            final Uri uri,
            CompletableFuture<PhotoMetadata> chainedFuture
    ) {
        new AsyncTask<Void, Void, PhotoMetadata>() {
            @Override
            protected PhotoMetadata doInBackground(Void... voids) {
                MultiviewFileType multiviewFileType;

                try {
                    MultiviewImageDecoder decoder = MultiviewImageDecoder.getDefault();
                    Timber.d("PhotoMetadataCache, the uri pass in decoder is : %s",  uri);
                    multiviewFileType = decoder.getFileType(context, uri);
                } catch (RuntimeException error) {
                    Timber.w(error);
                    return new PhotoMetadata(uri.toString(), MediaTypeUtil.MediaType.IMAGE_2D);
                }

                PhotoMetadata result;
                // Any recognised multiview file type counts as IMAGE_3D; null means a plain 2D
                // image.
                if (multiviewFileType != null) {
                    result = new PhotoMetadata(uri.toString(), MediaTypeUtil.MediaType.IMAGE_3D);
                } else {
                    result = new PhotoMetadata(uri.toString(), MediaTypeUtil.MediaType.IMAGE_2D);
                }

                AppDatabase.getInstance(context)
                        .photoMetadataDao()
                        .insert(result);

                return result;
            }

            // This runs on the main thread, so non-async stages chained on the future run there
            // too.
            @Override
            protected void onPostExecute(final PhotoMetadata result) {
                super.onPostExecute(result);
                chainedFuture.complete(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
