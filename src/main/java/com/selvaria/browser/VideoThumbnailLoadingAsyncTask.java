/*
 * Produces a preview thumbnail for a video file on a background thread, returning a cached bitmap
 * when one exists. Otherwise it reads the file's metadata and picks a frame a quarter of the way
 * in. It then asks the media-type check how the views are packed: side-by-side stereo is decoded
 * at double width and turned into a quad preview, an existing 2x2 quad is decoded as is, and any
 * other type yields null. Helper failures surface as runtime exceptions that
 * getQuadBitmapFromVideoFile turns into null, and a fresh bitmap is cached only if the task was
 * not cancelled.
 */
package com.selvaria.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import timber.log.Timber;

public class VideoThumbnailLoadingAsyncTask extends ThumbnailLoadingAsyncTask {
    /**
     * Upper bound on the wait for cached metadata; when it expires, getMetadataFromFile falls back
     * to dummy 2D metadata instead of failing.
     */
    private static final long TIMEOUT_MILLIS = 2000;

    public VideoThumbnailLoadingAsyncTask(Uri uri, ThumbnailCallback callback, Context context) {
        super(uri, callback, context);
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        // If an existing cached thumbnail for this video exists, return it.
        Bitmap cachedThumbnail = retrieveFromCache();
        // A cache hit returns before any cancellation check.
        if (cachedThumbnail != null) return cachedThumbnail;

        // A URI with no path throws NullPointerException here, outside the helper's catch.
        Bitmap bitmap = getQuadBitmapFromVideoFile(new File(Objects.requireNonNull(mUri.getPath())));
        if (bitmap == null) return null;

        // Return null if task is cancelled.
        if (isCancelled()) return null;

        // Reached only when the task was not cancelled, so abandoned results never enter the
        // cache.
        saveBitmapToCache(bitmap);
        return bitmap;
    }

    private Bitmap getQuadBitmapFromVideoFile(File videoFile) {
        try {
            // Don't bother to generate a thumbnail if we can't get the metadata.
            VideoMetadata videoMetadata = getMetadataFromFile(mContext.get(), videoFile);
            if (videoMetadata == null) {
                return null;
            }

            // Grab a frame 25% into the video.
            long timeUs = videoMetadata.duration / 4 * 1000000L;

            // Glide's frame option takes microseconds, so duration is read as seconds: a duration
            // of 20 gives 20 / 4 * 1,000,000 = 5,000,000 µs.
            RequestOptions requestOptions = new RequestOptions().frame(timeUs);

            MediaTypeUtil.MediaType mediaType = getFileInterlaceType(Uri.fromFile(videoFile));
            Bitmap bitmap;
            switch (mediaType) {
                case VIDEO_3D_2x1:
                    // upconvertWidth is true when the metadata says the video is not full width,
                    // and that makes the stereo path double the decoded width.
                    bitmap = getQuadBitmapFromStereoVideoFile(videoFile, requestOptions, !videoMetadata.full_width);
                    break;
                case VIDEO_3D_2x2:
                    bitmap = getQuadBitmapFromQuadVideoFile(videoFile, requestOptions);
                    break;
                // 2D or unknown types produce no thumbnail, and doInBackground then returns null
                // without caching.
                default:
                    bitmap = null;
                    break;
            }
            return bitmap;

        } catch (RuntimeException e) {
            // Catches the unchecked wrappers thrown by the helpers below, including the
            // IllegalStateException from the metadata lookup, so any such failure becomes a null
            // thumbnail.
            logExceptionCrashlytics(e, "Failed to create quad bitmap from 2x2 video file: " + videoFile.getPath());
            return null;
        }
    }

    private Bitmap getQuadBitmapFromStereoVideoFile(File videoFile, RequestOptions requestOptions, boolean upconvertWidth) {
        Context context = mContext.get();
        if (context == null) return null;

        // One third of the display width: 1080 px gives 360, and the request below asks for twice
        // that width, 720 x 360, to hold both side-by-side views.
        int thumbnailWidth = (int) (context.getResources().getDisplayMetrics().widthPixels / 3f);
        int thumbnailHeight = thumbnailWidth;

        Bitmap bitmap;
        try {
            bitmap = Glide.with(context)
                    .asBitmap()
                    .load(videoFile)
                    .apply(requestOptions)
                    .submit(thumbnailWidth * 2, thumbnailHeight)
                    .get();
        } catch (InterruptedException e) {
            // Rewrapped as unchecked so the caller's RuntimeException handler returns null.
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            Timber.w(e);
            logExceptionCrashlytics(e, "This can happen if Glide fails to decode the video (ie, if it is corrupt).");
            return null;
        }

        if (upconvertWidth) {
            // Doubles the width with filtering off, so each column is duplicated rather than
            // blended.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2, bitmap.getHeight(), false);
        }

        return MultiviewImageFactory.generatePreviewQuadFromStereo(bitmap, context);
    }

    private Bitmap getQuadBitmapFromQuadVideoFile(File videoFile, RequestOptions requestOptions) {
        Context context = mContext.get();
        if (context == null) return null;

        // Square target of one third the display width for the already packed 2x2 frame.
        int thumbnailWidth = (int) (context.getResources().getDisplayMetrics().widthPixels / 3f);
        int thumbnailHeight = (int) (context.getResources().getDisplayMetrics().widthPixels / 3f);

        try {
            return Glide.with(context)
                    .asBitmap()
                    .load(videoFile)
                    .apply(requestOptions)
                    .submit(thumbnailWidth, thumbnailHeight)
                    .get();
        } catch (ExecutionException | InterruptedException e) {
            logExceptionCrashlytics(e, "Failed to create quad bitmap from 2x2 video file: " + videoFile.getPath());
            return null;
        }
    }

    private MediaTypeUtil.MediaType getFileInterlaceType(Uri fileUri) {
        Context context = mContext.get();
        // Without a context the type is reported as VIDEO_2D, which the caller maps to a null
        // thumbnail.
        if (context == null) return MediaTypeUtil.MediaType.VIDEO_2D;

        try {
            return MediaTypeUtil.determineMediaType(context, fileUri).get();
        } catch (ExecutionException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static VideoMetadata getMetadataFromFile(Context context, File videoFile) {
        VideoMetadata videoMetadata;
        CompletableFuture<VideoMetadata> metadataCompletableFuture = VideoMetadataCache.getMetadata(context, videoFile);
        try {
            videoMetadata = metadataCompletableFuture.get(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException e) {
            // IllegalStateException is unchecked, so getQuadBitmapFromVideoFile catches it and
            // returns null.
            throw new IllegalStateException("Failed to get meta data from video file: " + videoFile.getPath(), e);
        } catch (TimeoutException e) {
            videoMetadata = VideoMetadata.getDummy2dMetadata();
            Timber.w("Timeout happened when trying to get metadata from file path: %s", videoFile.getPath());
        }
        return videoMetadata;
    }

    /**
     * Prints the stack trace to standard error.
     */
    private void logExceptionCrashlytics(Exception e, String message) {
        e.printStackTrace();
    }
}
