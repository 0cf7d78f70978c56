/*
 * Stand-in for the display SDK's query of the panel: a 4x4 view grid with its sharpening weights.
 */
package com.selvaria.android.lights;

import android.content.Context;

public class SimpleDisplayQuery {
    public SimpleDisplayQuery(Context context) {
    }

    public int[] getNumAvailableViews() {
        return new int[]{4, 4};
    }

    public float[] getViewSharpening() {
        return new float[]{0.1f, 0.05f};
    }
}
