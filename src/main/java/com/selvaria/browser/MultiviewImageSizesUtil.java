/*
 * Checks and equalises the sizes of the bitmaps inside a MultiviewImage. sameMVISizes compares
 * every albedo and disparity against the first albedo. scaleMVISizes returns a copy in which
 * viewpoints 0 and 1 share one albedo size.
 */
package com.selvaria.browser;

import android.graphics.Bitmap;

import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;

public class MultiviewImageSizesUtil {
    public static boolean sameMVISizes(final MultiviewImage mvi) {
        // Viewpoint 0's albedo sets the reference size, and an empty viewpoint list throws here. A
        // missing disparity is skipped, but a present one must match the albedo size.
        Bitmap bitmap = mvi.getViewPoints().get(0).getAlbedo();
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        for (ViewPoint viewpoint : mvi.getViewPoints()) {
            bitmap = viewpoint.getAlbedo();
            if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                return false;
            }

            bitmap = viewpoint.getDisparity();
            if (bitmap != null && (bitmap.getWidth() != width || bitmap.getHeight() !=  height)) {
                return false;
            }
        }
        return true;
    }

    public static MultiviewImage scaleMVISizes(final MultiviewImage mvi) {
        final MultiviewImage scaledMVI = new MultiviewImage(mvi);

        Bitmap albedo0 = mvi.getViewPoints().get(0).getAlbedo();
        Bitmap albedo1 = mvi.getViewPoints().get(1).getAlbedo();

        Bitmap disparity0 = mvi.getViewPoints().get(0).getDisparity();
        Bitmap disparity1 = mvi.getViewPoints().get(1).getDisparity();

        // The albedo with the larger pixel area is shrunk to the smaller one's size. For 1920x1080
        // against 1280x720, 2073600 is not below 921600, so viewpoint 0 is scaled to 1280x720.
        // Equal areas also scale viewpoint 0.
        if (albedo0.getWidth() * albedo0.getHeight() < albedo1.getWidth() * albedo1.getHeight())
        {
            Bitmap albedo1Strech = Bitmap.createScaledBitmap(albedo1, albedo0.getWidth(), albedo0.getHeight(), true);
            scaledMVI.getViewPoints().get(1).setAlbedo(albedo1Strech);
            // Disparities are resized to the other disparity's size only when both exist. Reads
            // come from mvi and writes go to the copy.
            if(disparity1 != null && disparity0 != null)
            {
                Bitmap disparity1Stretch = Bitmap.createScaledBitmap(disparity1, disparity0.getWidth() , disparity0.getHeight(),true);
                scaledMVI.getViewPoints().get(1).setDisparity(disparity1Stretch);
            }
        }
        else
        {
            Bitmap albedo0Strech = Bitmap.createScaledBitmap(albedo0, albedo1.getWidth(), albedo1.getHeight(), true);
            scaledMVI.getViewPoints().get(0).setAlbedo(albedo0Strech);
            if(disparity1 != null && disparity0 != null)
            {
                Bitmap disparity0Stretch = Bitmap.createScaledBitmap(disparity0, disparity1.getWidth(), disparity1.getHeight(),true);
                scaledMVI.getViewPoints().get(0).setDisparity(disparity0Stretch);
            }
        }
        return scaledMVI;
    }
}
