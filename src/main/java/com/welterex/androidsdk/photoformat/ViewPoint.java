/*
 * One view of a multiview image: a required color bitmap, an optional disparity bitmap and a
 * mutable position, where (0,0) marks the primary view. The deprecated mono-disparity members are
 * aliases that read and write the same disparity field.
 */
package com.welterex.androidsdk.photoformat;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.Objects;

public class ViewPoint {
    public Bitmap mAlbedo;
    public Bitmap mDisparity;

    public final PointF mLocation;

    public ViewPoint(Bitmap albedo, Bitmap disparity, float x, float y) {
        // Albedo may never be null, here or in setAlbedo; disparity may be.
        this.mAlbedo = Objects.requireNonNull(albedo);
        setDisparity(disparity);

        mLocation = new PointF(x, y);
    }

    /**
     * Shares the bitmaps with the original but gets its own PointF, so moving the copy leaves the
     * original in place.
     */
    public ViewPoint(ViewPoint original) {
        this(original.getAlbedo(),
                original.getDisparity(),
                original.getLocation().x,
                original.getLocation().y);
    }

    /**
     * Acts like the constructor above, but also takes in a monoDisp bitmap.
     * Only one of disparity or monoDisp may be a valid bitmap.
     */
    @Deprecated
    public ViewPoint(Bitmap albedo, Bitmap disparity, Bitmap monoDisp, float x, float y) {
        this.mAlbedo = Objects.requireNonNull(albedo);
        // Passing both bitmaps throws; otherwise whichever one is given becomes the disparity, and
        // passing neither leaves it null.
        if (disparity != null && monoDisp != null) {
            throw new IllegalStateException("Monodisparity is deprecated");
        }
        if (disparity != null) {
            setDisparity(disparity);
        } else {
            setDisparity(monoDisp);
        }

        mLocation = new PointF(x, y);
    }

    public Bitmap getAlbedo() {
        return mAlbedo;
    }

    public Bitmap getDisparity() {
        return mDisparity;
    }

    public PointF getLocation() { return mLocation; }

    @Deprecated
    public Bitmap getMonoDisparity() { return getDisparity(); }

    /**
     * Exact float comparison: a view at (0.0001, 0) is not primary.
     */
    public boolean isPrimaryView() { return mLocation.x == 0 && mLocation.y == 0; }

    public void setAlbedo(Bitmap albedo) { mAlbedo = Objects.requireNonNull(albedo); }

    public void setDisparity(Bitmap mDisparity) { this.mDisparity = mDisparity; }

    @Deprecated
    public void setMonoDisparity(Bitmap monoDisparity) { setDisparity(monoDisparity); }

    /**
     * Mutates the PointF in place, so a PointF obtained earlier from getLocation sees the new
     * values.
     */
    public void setLocation(float x, float y) {
        mLocation.x = x;
        mLocation.y = y;
    }
    public void setXLocation(float value) {
        mLocation.x = value;
    }
    public void setYLocation(float value) {
        mLocation.y = value;
    }
}
