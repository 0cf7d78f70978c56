/*
 * Works out a MediaType for a content uri, either as a future or as a blocking call. Each entry
 * point first picks video or image: a mimeType query parameter on the uri decides when present,
 * otherwise the file name's extension through MimeTypeGetterUtil. Images are classified through
 * PhotoMetadataCache, which returns a stored row or decodes the image. Videos are classified by a
 * _2x2 or _2x1 tag in the file name, else through VideoMetadataCache on the file's path. The
 * blocking variants run the same steps and wait on the same futures.
 */
package com.selvaria.browser;

import android.content.Context;
import android.net.Uri;

import com.welterex.androidsdk.layoutformats.TwoByOneDecoder;
import com.welterex.androidsdk.layoutformats.TwoByTwoDecoder;
import com.welterex.androidsdk.photoformat.MultiviewFileType;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import timber.log.Timber;

public class MediaTypeUtil {
    private MediaTypeUtil() {}

    /**
     * True only when the two-by-one decoder reports TWO_BY_ONE for the uri; any other file type,
     * including null, gives false.
     */
    public static boolean checkIs2x1(Context context, final Uri uri) {
        TwoByOneDecoder decoder = new TwoByOneDecoder();
        MultiviewFileType multiviewFileType = decoder.getFileType(context, uri);
        return multiviewFileType == MultiviewFileType.TWO_BY_ONE;
    }

    /**
     * Same test, using the two-by-two decoder and TWO_BY_TWO.
     */
    public static boolean checkIs2x2(Context context, final Uri uri) {
        TwoByTwoDecoder decoder = new TwoByTwoDecoder();
        MultiviewFileType multiviewFileType = decoder.getFileType(context, uri);
        return multiviewFileType == MultiviewFileType.TWO_BY_TWO;
    }

    public static CompletableFuture<MediaType> determineMediaType(Context context, final Uri uri) {
        Timber.d("Determining media type for: %s", uri.toString());
        final String name = URIHelper.getFileName(context, uri);
        String mediaTypeFromUri = uri.getQueryParameter("mimeType");

        // The query parameter takes priority over the file name. A value such as video/mp4 or
        // video3d/x starts with video and takes the video path; anything else, e.g. image/jpeg,
        // takes the image path.
        if (mediaTypeFromUri != null) {
            final boolean isVideo = mediaTypeFromUri.startsWith(MimeType.VIDEO.toString());
            return isVideo
                    ? determineMediaTypeForVideo(context, uri)
                    : determineMediaTypeForImage(context, uri);
        } else if (MimeTypeGetterUtil.checkIsVideo(name)) {
            return determineMediaTypeForVideo(context, uri);
        } else {
            return determineMediaTypeForImage(context, uri);
        }
    }

    public static MediaType determineMediaTypeBlocking(Context context, Uri uri) {
        Timber.d("Determining media type for: %s", uri.toString());
        final String name = URIHelper.getFileName(context, uri);
        String mediaTypeFromUri = uri.getQueryParameter("mimeType");

        // Same choice as in determineMediaType, made on the calling thread.
        if (mediaTypeFromUri != null) {
            final boolean isVideo = mediaTypeFromUri.startsWith(MimeType.VIDEO.toString());
            return isVideo
                    ? determineMediaTypeForVideoBlocking(context, uri)
                    : determineMediaTypeForImageBlocking(context, uri);
        } else if (MimeTypeGetterUtil.checkIsVideo(name)) {
            return determineMediaTypeForVideoBlocking(context, uri);
        } else {
            return determineMediaTypeForImageBlocking(context, uri);
        }
    }

    /**
     * @return What type of [MediaType] the given photo [uri] corresponds to.
     * Compute this value and add it to the cache [photoMetadataDao], if it doesn't exist.
     */
    private static CompletableFuture<MediaType> determineMediaTypeForImage(
            final Context context,
            final Uri uri
    ) {
        Timber.d("Determining media type for photo: %s", uri.toString());
        return PhotoMetadataCache.getMetadata(context, uri)
                .thenApply(photoMetadata -> photoMetadata.mediaType);
    }

    /** Similar method but blocking.*/
    private static MediaType determineMediaTypeForImageBlocking(Context context, Uri uri) {
        Timber.d("Determining media type for photo: %s", uri.toString());
        CompletableFuture<PhotoMetadata> photoMetadata = PhotoMetadataCache.getMetadata(context, uri);
        // join waits for the lookup or decode and rethrows a failure as CompletionException. Once
        // it returns, the future is complete, so getNow never falls back to its null default.
        photoMetadata.join();
        return photoMetadata.getNow(null).mediaType;
    }

    /** Similar method but blocking.*/
    private static MediaType determineMediaTypeForVideoBlocking(Context context, Uri uri) {
        Timber.d("Determining media type for video: %s", uri.toString());
        final String name = URIHelper.getFileName(context, uri);
        // The _2x2 tag is tested first, so a name that holds both tags is classified VIDEO_3D_2x2.
        if (name.contains("_2x2")) {
            return MediaType.VIDEO_3D_2x2;
        } else if (name.contains("_2x1")) {
            return MediaType.VIDEO_3D_2x1;
        } else {
            return determineMediaTypeUsingFFprobeBlocking(context, uri);
        }
    }

    /** Similar method but blocking.*/
    private static MediaType determineMediaTypeUsingFFprobeBlocking(Context context, Uri uri) {
        Timber.d("Using FFProbe for video: %s", uri.toString());
        CompletableFuture<VideoMetadata> videoMetadata = VideoMetadataCache.getMetadata(context,
                new File(URIHelper.filePathFromUri(context, uri)));
        // Same wait as for images: a failure surfaces as CompletionException from join.
        videoMetadata.join();
        return videoMetadata.getNow(null).mediaType;
    }

    /**
     * @return What type of [MediaType] the given video [uri] corresponds to.
     * Compute this value and add it to the cache [videoMetadataDao], if it doesn't exist.
     */

    private static CompletableFuture<MediaType> determineMediaTypeForVideo(
            final Context context,
            final Uri uri
    ) {
        Timber.d("Determining media type for video: %s", uri.toString());
        final String name = URIHelper.getFileName(context, uri);
        if (name.contains("_2x2")) {
            // A tagged name yields an already completed future without touching the metadata
            // cache.
            return CompletableFuture.completedFuture(MediaType.VIDEO_3D_2x2);
        } else if (name.contains("_2x1")) {
            return CompletableFuture.completedFuture(MediaType.VIDEO_3D_2x1);
        } else {
            return determineMediaTypeUsingFFprobe(context, uri);
        }
    }

    private static CompletableFuture<MediaType> determineMediaTypeUsingFFprobe(Context context, Uri uri) {
        Timber.d("Using FFProbe for video: %s", uri.toString());
        // VideoMetadataCache is given a File built from the uri's resolved path rather than the
        // uri itself.
        return VideoMetadataCache.getMetadata(context, new File(URIHelper.filePathFromUri(context, uri)))
                .thenApply(videoMetadata -> videoMetadata.mediaType);
    }

    /**
     * Stored by ordinal through MediaTypeConverter, so existing constants must keep their order
     * and new ones belong at the end; otherwise saved rows decode as a different type.
     */
    public enum MediaType {
        PLACEHOLDER,
        IMAGE_2D,
        IMAGE_3D,
        VIDEO_2D,
        VIDEO_3D_2x1,
        VIDEO_3D_2x2,
    }
}
