/*
 * Stand-in for the display device's SDK (com.selvaria.android.lights), which no registry serves.
 * One display per process, as on the device.
 */
package com.selvaria.android.lights;

import android.content.Context;

public final class LeiaSDK {
    private static LeiaDisplayManager sDisplayManager;

    private LeiaSDK() {
    }

    public static synchronized LeiaDisplayManager getDisplayManager(Context context) {
        if (sDisplayManager == null) {
            sDisplayManager = new LeiaDisplayManager();
        }
        return sDisplayManager;
    }
}
