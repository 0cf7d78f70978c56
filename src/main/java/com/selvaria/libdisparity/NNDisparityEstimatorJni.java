/*
 * Loads the native nndisparityestimator library and exposes its two conversions between bitmaps
 * and padded float buffers.
 */
package com.selvaria.libdisparity;

import android.graphics.Bitmap;

/**
 * JNI Bridge.
 */
class NNDisparityEstimatorJni {
    static {
        // Runs once, when the class is first used.
        System.loadLibrary("nndisparityestimator");
    }

    private NNDisparityEstimatorJni() {
    }

    static native void convertDisparitytoBitmap(float[] inputBuffer, int inBufferWidth, int inBufferHeight, int outBitmapWidth, int outBitmapHeight, int pad, Bitmap leftBitmap, Bitmap rightBitmap);

    static native void convertBitmapToFloatArray(Bitmap inputBitmap, float[] outBuffer, int pad);
}
