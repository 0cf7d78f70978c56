// Stand-in for the native library nndisparityestimator behind com.selvaria.libdisparity.
// NNDisparityEstimatorJni (not served anywhere): a Robolectric shadow that converts pixels to the
// network's float input and its float output back to a disparity bitmap.
package com.selvaria.nativelibs;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.selvaria.libdisparity.NNDisparityEstimatorJni", isInAndroidSdk = false)
public class ShadowNNDisparityEstimatorJni {

    /**
     * Writes the bitmap as RGB floats in 0..1, row-major and interleaved, with a border of pad
     * pixels on every side that repeats the nearest edge pixel.
     */
    @Implementation
    protected static void convertBitmapToFloatArray(Bitmap inputBitmap, float[] outBuffer, int pad) {
        int width = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();
        int paddedWidth = width + 2 * pad;
        int paddedHeight = height + 2 * pad;
        if (outBuffer.length < paddedWidth * paddedHeight * 3) {
            throw new IllegalArgumentException("Buffer too small for a padded " + width + "x" + height + " bitmap");
        }
        int[] pixels = new int[width * height];
        inputBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < paddedHeight; y++) {
            int sourceY = Math.min(Math.max(y - pad, 0), height - 1);
            for (int x = 0; x < paddedWidth; x++) {
                int sourceX = Math.min(Math.max(x - pad, 0), width - 1);
                int pixel = pixels[sourceY * width + sourceX];
                int index = (y * paddedWidth + x) * 3;
                outBuffer[index] = Color.red(pixel) / 255f;
                outBuffer[index + 1] = Color.green(pixel) / 255f;
                outBuffer[index + 2] = Color.blue(pixel) / 255f;
            }
        }
    }

    /**
     * Drops the pad from the one-channel buffer, stretches its value range to grey 0..255 (128
     * when flat) and scales it to the output size into rightBitmap, the disparity result.
     * leftBitmap, the colour image at output size, is only checked against that size.
     */
    @Implementation
    protected static void convertDisparitytoBitmap(float[] inputBuffer, int inBufferWidth, int inBufferHeight,
                                                   int outBitmapWidth, int outBitmapHeight, int pad,
                                                   Bitmap leftBitmap, Bitmap rightBitmap) {
        if (leftBitmap.getWidth() != outBitmapWidth || leftBitmap.getHeight() != outBitmapHeight
                || rightBitmap.getWidth() != outBitmapWidth || rightBitmap.getHeight() != outBitmapHeight) {
            throw new IllegalArgumentException("Bitmaps do not have the output size");
        }
        int width = inBufferWidth - 2 * pad;
        int height = inBufferHeight - 2 * pad;
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float value = inputBuffer[(y + pad) * inBufferWidth + x + pad];
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
        }
        int[] pixels = new int[outBitmapWidth * outBitmapHeight];
        for (int y = 0; y < outBitmapHeight; y++) {
            int sourceY = y * height / outBitmapHeight + pad;
            for (int x = 0; x < outBitmapWidth; x++) {
                int sourceX = x * width / outBitmapWidth + pad;
                float value = inputBuffer[sourceY * inBufferWidth + sourceX];
                int grey = max > min ? Math.round((value - min) / (max - min) * 255) : 128;
                pixels[y * outBitmapWidth + x] = Color.rgb(grey, grey, grey);
            }
        }
        rightBitmap.setPixels(pixels, 0, outBitmapWidth, 0, 0, outBitmapWidth, outBitmapHeight);
    }
}
