/*
 * Produces a quad thumbnail for a photo in the background, first from the thumbnail cache,
 * otherwise by decoding the uri with the multiview decoder. Each decode also records whether the
 * photo is stereo as a PhotoMetadata row, in the same table PhotoMetadataCache reads. Only stereo
 * images yield a bitmap, which is synthesized and saved to the cache.
 */
package com.selvaria.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.MultiviewImageDecoder;
import com.welterex.androidsdk.sbs.MultiviewSynthesizer2;

import java.util.Objects;

public class PhotoThumbnailLoadingAsyncTask extends ThumbnailLoadingAsyncTask {

    /**
     * Factor applied to the gain of two-view images, e.g. a gain of 0.5 becomes 1.0.
     */
    private static final float THUMBNAIL_GAIN_MULTIPLIER = 2f;

    public PhotoThumbnailLoadingAsyncTask(
            Uri uri,
            ThumbnailCallback callback,
            Context context
    ) {
        super(uri, callback, context);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        final Bitmap cachedThumbnail = retrieveFromCache();

        // A cache hit returns before any decode, so no database row is written on that path.
        if (cachedThumbnail != null) {
            return cachedThumbnail;
        }

        Context context = mContext.get();

        if (context == null) {
            return null;
        }

        MultiviewImage multiviewImage = MultiviewImageDecoder
                .getDefault()
                .decode(
                        context,
                        mUri,
                        65536);

        final boolean isStereo = multiviewImage != null;

        // The row is written before the cancellation check, so a cancelled task still records the
        // photo's classification.
        addToDatabase(context, mUri, isStereo);

        if (multiviewImage == null) {
            return null;
        }

        if (isCancelled()) {
            return null;
        }

        MultiviewSynthesizer2 synthesizer = MultiviewSynthesizer2
                .createMultiviewSynthesizer(context);

        // Two-view images get disparity maps and depth of field before the quad is built; a null
        // gain throws here.
        if (multiviewImage.getViewPoints().size() == 2) {
            multiviewImage = synthesizer.applyDepthOfField(
                    synthesizer.populateDisparityMaps(multiviewImage)
            );
            multiviewImage.setGain(Objects.requireNonNull(multiviewImage.getGain()) * THUMBNAIL_GAIN_MULTIPLIER);
        }

        Bitmap quadBitmap = synthesizer.toQuadBitmap(multiviewImage);

        saveBitmapToCache(quadBitmap);

        return quadBitmap;
    }

    private static void addToDatabase(
            Context context,
            final Uri uri,
            final boolean isStereo
    ) {
        final String uriString = uri.toString();
        final MediaTypeUtil.MediaType mediaType = isStereo
                ? MediaTypeUtil.MediaType.IMAGE_3D
                : MediaTypeUtil.MediaType.IMAGE_2D;

        final PhotoMetadata photoMetadata = new PhotoMetadata(uriString, mediaType);

        AppDatabase.getInstance(context)
                .photoMetadataDao()
                .insert(photoMetadata);
    }
}
