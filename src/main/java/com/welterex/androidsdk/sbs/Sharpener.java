/*
 * Applies an unsharp mask to a Bitmap in native code, after requiring a non-null bitmap and a
 * positive radius and amount.
 */
package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;

import java.util.Objects;

public class Sharpener {
    static {
        // Loaded when the class initializes, before any native call.
        System.loadLibrary("androidsdk-sbs");
    }
    public void unsharpMask(Bitmap bitmap) {
        // Default radius 0.5 and amount 1.8.
        unsharpMask(bitmap, 0.5f, 1.8f);
    }

    public void unsharpMask(Bitmap bitmap, float radius, float amount) {
        Objects.requireNonNull(bitmap);
        if (radius <= 0) {
            throw new IllegalArgumentException();
        }
        if (amount <= 0) {
            throw new IllegalArgumentException();
        }
        nativeUnsharpMask(bitmap, radius, amount);
    }

    private native void nativeUnsharpMask(Bitmap bitmap, float radius, float amount);
}
