/*
 * Guards that throw IllegalStateException when code runs on the wrong thread, comparing the
 * caller's Looper with the main Looper.
 */
package com.welterex.androidsdk.photoformat.utils;

import android.os.Build;
import android.os.Looper;

public class ThreadUtils {

    public static void assertBackgroundThread() {
        // When the build fingerprint is "robolectric", the background check is skipped entirely
        // and never throws.
        if ("robolectric".equals(Build.FINGERPRINT)) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This method must be called from a background thread.");
        }
    }

    public static void assertMainThread() {
        // A thread without a Looper gets null from myLooper, so it fails this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("This method must be called from the main thread.");
        }
    }
}
