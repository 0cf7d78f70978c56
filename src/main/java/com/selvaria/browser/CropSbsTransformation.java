/*
 * Glide bitmap transformation for side-by-side images: it keeps the left half and, when mHalfWidth
 * is set, stretches that half back to the source width. The flag is part of equality, hashing and
 * the disk cache key, so the two variants are cached apart.
 */
package com.selvaria.browser;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

class CropSbsTransformation extends BitmapTransformation {
    private static final String ID = CropSbsTransformation.class.getName();

    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

    /**
     * When true, the kept left half is scaled to twice its width with filtering; when false it is
     * returned at half width.
     */
    private final boolean mHalfWidth;

    CropSbsTransformation(boolean halfWidth) {
        this.mHalfWidth = halfWidth;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap leftHalf = Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth() / 2, toTransform.getHeight());
        // Example: a 2000x1000 source gives a 1000x1000 left half; with mHalfWidth it becomes
        // 2000x1000 again, otherwise it stays 1000x1000.
        return this.mHalfWidth ? Bitmap.createScaledBitmap(leftHalf, leftHalf.getWidth() * 2, leftHalf.getHeight(), true) : leftHalf;
    }

    public boolean equals(Object o) {
        // Instances are equal only when their flags match; hashCode adds 1 for the true case so
        // the two variants hash differently.
        return o instanceof CropSbsTransformation && ((CropSbsTransformation) o).mHalfWidth == mHalfWidth;
    }

    public int hashCode() {
        return ID.hashCode() + (mHalfWidth ? 1 : 0);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // The flag byte follows the class-name bytes, so cached results of the stretched and
        // unstretched variants never share a key.
        messageDigest.update((byte) (mHalfWidth ? 1 : 0));
    }
}
