package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;

import com.welterex.androidsdk.photoformat.MultiviewImage;

class NativeMultiviewLibImpl implements NativeMultiviewLib {
    static {
        // Runs once at class initialization. Every native method here needs it, and Sharpener
        // loads the same library.
        System.loadLibrary("androidsdk-sbs");
    }

    /**
     * Native function for Synthesizing Views
     *
     * @param multiviewImage The MultiviewImage that is used to synthesize multiview views
     * @param viewPattern    the view location in pattern
     * @param fov            the camera FOV
     * @return The synthesized MultiviewImage.
     */
    public native MultiviewImage synthesizeViews(MultiviewImage multiviewImage,
        float[] viewPattern,
        float fov,
        boolean calculateRightView);


    public native void populateDisparityInfo(MultiviewImage multiviewImage, boolean neuralDisparity);

    /**
     * Callers size the array to the view count before this call, then pass it on.
     */
    public native void getEvenlySpacedViewpointPatternFixedFov(float[] viewPattern);

    public native Bitmap toTiledBitmap(MultiviewImage multiviewImage);

    public native int[] getDisparityMinMax(MultiviewImage multiviewImage,
        float[] viewPattern,
        float fov,
        boolean calculateRightView);

    public native void nativePopulateMonoDisparityInfo(MultiviewImage multiviewImage);

}
