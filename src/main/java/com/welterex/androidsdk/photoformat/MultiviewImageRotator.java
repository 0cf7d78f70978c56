/*
 * Builds a rotated copy of a MultiviewImage. The metadata is copied, and every view gets its
 * location and bitmaps transformed by the same rotation about the origin, leaving the source views
 * untouched.
 */
package com.welterex.androidsdk.photoformat;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * Helper class for rotating all the bitmaps in a MultiviewImage a certain number of degrees.
 *
 */
public class MultiviewImageRotator {
    public MultiviewImage rotate(MultiviewImage multiview, int degrees) {
        MultiviewImage result = new MultiviewImage(multiview);
        // The copy constructor shares the source's ViewPoint objects; clearing the copy's own list
        // drops them so the rotated views replace them.
        result.getViewPoints().clear();

        Matrix matrix = new Matrix();
        // Rotating (1,0) by 90 degrees maps it to (0,1), while (0,0) stays put, so the primary
        // view stays primary.
        matrix.setRotate(degrees);
        for (ViewPoint vp : multiview.getViewPoints()) {
            PointF loc = vp.getLocation();
            float[] locArray = new float[] {loc.x, loc.y};
            matrix.mapPoints(locArray);
            // The copy has its own PointF, so setLocation below does not move the source view.
            ViewPoint newVp = new ViewPoint(vp);
            newVp.setLocation(locArray[0], locArray[1]);
            Bitmap albedo = vp.getAlbedo();
            // Filtering is on; for angles that are not multiples of 90 the new bitmap is larger so
            // it can hold the rotated corners.
            newVp.setAlbedo(Bitmap.createBitmap(albedo, 0, 0, albedo.getWidth(), albedo.getHeight(), matrix, true));
            Bitmap disparity = vp.getDisparity();
            if (disparity != null) {
                newVp.setDisparity(Bitmap.createBitmap(disparity, 0, 0, disparity.getWidth(), disparity.getHeight(), matrix, true));
            }
            Bitmap monoDisparity = vp.getMonoDisparity();
            if (monoDisparity != null) {
                newVp.setMonoDisparity(Bitmap.createBitmap(monoDisparity, 0, 0, monoDisparity.getWidth(), monoDisparity.getHeight(), matrix, true));
            }
            result.getViewPoints().add(newVp);
        }

        return result;
    }
}
