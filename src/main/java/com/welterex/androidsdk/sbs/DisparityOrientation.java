/*
 * Models the direction of stereo disparity as one of four quarter turns and supports rotating
 * between them by degrees. It also works out the orientation of a two-view image from where the
 * secondary view sits relative to the primary view at the origin.
 */
package com.welterex.androidsdk.sbs;

import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;

public enum DisparityOrientation {

    HORIZONTAL(0),
    VERTICAL(90),
    REVERSE_HORIZONTAL(180),
    REVERSE_VERTICAL(270);

    final int degrees;

    DisparityOrientation(int degrees) {
        this.degrees = degrees;
    }

    public int getValueInDegrees() {
        return degrees;
    }

    public static DisparityOrientation fromDegrees(int degrees) {
        // Rotates from 0, so any multiple of 90 is accepted, including negatives and values past
        // 360; for example, 450 gives VERTICAL.
        return DisparityOrientation.HORIZONTAL.rotate(degrees);
    }

    public DisparityOrientation rotate(int degrees) {
        // The double modulo keeps negative sums in range: REVERSE_HORIZONTAL (180) rotated by -270
        // gives -90 % 360 = -90, then (-90 + 360) % 360 = 270, which is REVERSE_VERTICAL. Any sum
        // that is not a multiple of 90 throws.
        switch ((((this.degrees + degrees) % 360) + 360) % 360) {
            case 0:
                return DisparityOrientation.HORIZONTAL;
            case 90:
                return DisparityOrientation.VERTICAL;
            case 180:
                return DisparityOrientation.REVERSE_HORIZONTAL;
            case 270:
                return DisparityOrientation.REVERSE_VERTICAL;
            default:
                throw new IllegalArgumentException("Angle of rotation must be a multiple of 90.");
        }
    }

    public static DisparityOrientation getDisparityOrientationForImage(MultiviewImage multiviewImage) {
        // Only images with exactly two view points are accepted, and the first must be at (0, 0).
        if (multiviewImage.getViewPoints().size() != 2) {
            throw new IllegalStateException("Only implemented for 2 views");
        }

        if (!multiviewImage.getViewPoints().get(0).getLocation().equals(0,0)) {
            throw new IllegalStateException("The primary view is expected to be at the origin");
        }

        ViewPoint secondaryViewPoint = multiviewImage.getViewPoints().get(1);

        // Along y, a secondary view at (0, 1) maps to REVERSE_VERTICAL (270) and one at (0, -1)
        // maps to VERTICAL (90).
        if (secondaryViewPoint.getLocation().equals(1, 0)) {
            return HORIZONTAL;
        } else if (secondaryViewPoint.getLocation().equals(0, 1)) {
            return REVERSE_VERTICAL;
        } else if (secondaryViewPoint.getLocation().equals(-1, 0)) {
            return REVERSE_HORIZONTAL;
        } else if (secondaryViewPoint.getLocation().equals(0, -1)){
            return VERTICAL;
        } else {
            throw new IllegalStateException("Unexpected camera location: " + secondaryViewPoint.getLocation());
        }
    }
}
