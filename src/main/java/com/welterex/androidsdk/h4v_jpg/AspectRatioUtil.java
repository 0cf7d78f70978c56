package com.welterex.androidsdk.h4v_jpg;

import android.graphics.Bitmap;

import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;

import java.util.List;

public class AspectRatioUtil {

    /**
     * Inspect all view points of this multi-view image and make sure each bitmap has the same
     * aspect ratio. If they do not, all bitmaps will be rescaled to the size of the first
     * view point's albedo.
     * @param multiviewImage The image to modify.
     */
    public static void normalizeAspectRatios(MultiviewImage multiviewImage) {
        final List<ViewPoint> viewPoints = multiviewImage.getViewPoints();
        if (areAspectRatiosConsistent(multiviewImage)) {
            // Nothing to do here, the aspect ratios match
            return;
        }

        // Set the size of all the viewpoints to match the first one.
        // This may distort the images.
        final int targetWidth = viewPoints.get(0).getAlbedo().getWidth();
        final int targetHeight = viewPoints.get(0).getAlbedo().getHeight();

        for (ViewPoint viewPoint : viewPoints) {
            viewPoint.setAlbedo(Bitmap.createScaledBitmap(viewPoint.getAlbedo(), targetWidth, targetHeight, true));
            if (viewPoint.getDisparity() != null) {
                viewPoint.setDisparity(Bitmap.createScaledBitmap(viewPoint.getDisparity(), targetWidth, targetHeight, true));
            }
            if (viewPoint.getMonoDisparity() != null) {
                viewPoint.setMonoDisparity(Bitmap.createScaledBitmap(viewPoint.getMonoDisparity(), targetWidth, targetHeight, true));
            }
        }
    }

    /**
     * Check if all of the aspect ratios match.
     * @param multiviewImage The image to inspect.
     * @return boolean True of all bitmaps have the same aspect ratio, false otherwise.
     */
    public static boolean areAspectRatiosConsistent(MultiviewImage multiviewImage) {
        final List<ViewPoint> viewPoints = multiviewImage.getViewPoints();

        final float targetRatio = getAspectRatio(viewPoints.get(0).getAlbedo());
        for (ViewPoint viewPoint : viewPoints) {
            // Compare the albedo aspect ratio
            float aspectRatio = getAspectRatio(viewPoint.getAlbedo());
            if (aspectRatio != targetRatio) {
                return false;
            }

            if (viewPoint.getDisparity() != null) {
                aspectRatio = getAspectRatio(viewPoint.getDisparity());
                if (aspectRatio != targetRatio) {
                    return false;
                }
            }

            if (viewPoint.getMonoDisparity() != null) {
                aspectRatio = getAspectRatio(viewPoint.getMonoDisparity());
                if (aspectRatio != targetRatio) {
                    return false;
                }
            }
        }
        return true;
    }

    public static float getAspectRatio(Bitmap bitmap) {
        return (float) bitmap.getWidth() / bitmap.getHeight();
    }
}
