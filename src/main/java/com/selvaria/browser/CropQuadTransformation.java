/*
 * Glide bitmap transformation that keeps the top-left quarter of an image and ignores the
 * requested output size.
 */
package com.selvaria.browser;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

class CropQuadTransformation extends BitmapTransformation {
    private static final String ID = CropQuadTransformation.class.getName();

    /**
     * Written into the disk cache key; the class name alone identifies this transformation because
     * it has no parameters.
     */
    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Both halves are truncated by integer division: a 2000x1001 bitmap becomes 1000x500,
        // taken from position (0,0).
        return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth() / 2, toTransform.getHeight() / 2);
    }

    /**
     * Any two instances are equal and share a hash code, which matches the key bytes being
     * identical for every instance, so Glide can reuse cached results between them.
     */
    public boolean equals(Object o) {
        return o instanceof CropQuadTransformation;
    }

    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }
}
