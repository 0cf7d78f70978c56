package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;

class BitmapDownscaler {
    /**
     * Scales the bitmap down, keeping its aspect ratio, so that its longer side is at most maxSize.
     * A null bitmap, or one already within maxSize, is returned as it is.
     */
    static Bitmap downscale(Bitmap bitmap, int maxSize) {
        if (bitmap == null || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= maxSize) {
            return bitmap;
        }
        float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
