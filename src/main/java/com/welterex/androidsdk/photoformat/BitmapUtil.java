package com.welterex.androidsdk.photoformat;

import android.graphics.Bitmap;

public class BitmapUtil {
    /**
     * Scales the bitmap down, keeping its aspect ratio, so that width times height is at most
     * maxPixels. A bitmap already within it, and any maxPixels of zero or less, give the input.
     */
    public static Bitmap rescaleForResolution(Bitmap bitmap, int maxPixels) {
        if (maxPixels <= 0 || bitmap.getWidth() * bitmap.getHeight() <= maxPixels) {
            return bitmap;
        }
        double scale = Math.sqrt((double) maxPixels / ((double) bitmap.getWidth() * bitmap.getHeight()));
        int width = Math.max(1, (int) (bitmap.getWidth() * scale));
        int height = Math.max(1, (int) (bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
