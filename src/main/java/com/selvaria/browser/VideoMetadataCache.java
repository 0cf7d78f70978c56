/*
 * Looks up video metadata in the Room database by the file's absolute path, and on a miss probes
 * the file and stores the result. getMetadata runs this blocking lookup on CompletableFuture's
 * default async executor.
 */
package com.selvaria.browser;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import timber.log.Timber;

public class VideoMetadataCache {
    private VideoMetadataCache() {}

    public static CompletableFuture<VideoMetadata> getMetadata(Context context, File videoFile) {
        return CompletableFuture.supplyAsync(() -> getMetadataSynchronous(context, videoFile));
    }

    private static VideoMetadata getMetadataSynchronous(Context context, File videoFile) {
        String absolutePath = videoFile.getAbsolutePath();

        // A missing file under external storage gives null without touching the database; a path
        // elsewhere is looked up even if the file is absent.
        if (absolutePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) &&
                !videoFile.exists()) {
            return null;
        }

        VideoMetadata metadata = AppDatabase.getInstance(context).videoMetadataDao()
                .findByName(absolutePath);
        if (metadata != null) {
            return metadata;
        }

        Timber.d("Cache miss for video uri: %s", absolutePath);
        // join blocks this worker thread until the probe finishes, and the insert then replaces
        // any row with the same filename.
        metadata = FFProbeHelper.getInstance()
                .probeWithoutCache(context,  videoFile)
                .join();
        AppDatabase.getInstance(context).videoMetadataDao().insert(metadata);
        return metadata;
    }
}
