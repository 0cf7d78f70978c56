/*
 * Declares the native disparity and view-synthesis calls that a processor receives as a
 * dependency; these are declarations only.
 */
package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;

import com.welterex.androidsdk.photoformat.MultiviewImage;

/**
 * Disparity and view synthesis operations which are passed into the processors.
 */
interface NativeMultiviewLib {

    public int[] getDisparityMinMax(MultiviewImage multiviewImage, float[] cameraPositionOffsets, float fov, boolean zEncoded);

    public void getEvenlySpacedViewpointPatternFixedFov(float[] positionOffsets);

    /**
     * StereoDisparityProcessorImpl passes true here after its neural stereo path and false when it
     * keeps existing maps.
     */
    public void populateDisparityInfo(MultiviewImage multiviewImage, boolean hasStereoDisparity);

    public MultiviewImage synthesizeViews(MultiviewImage sourceImage, float[] cameraPositionOffsets, float fov, boolean zEncoded);

    public void nativePopulateMonoDisparityInfo(MultiviewImage multiviewImage);

    public Bitmap toTiledBitmap(MultiviewImage multiviewImage);
}
