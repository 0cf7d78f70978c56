/*
 * Stand-in for the display device's backlight control: it keeps the requested mode and tells the
 * registered listeners when the mode changes.
 */
package com.selvaria.android.lights;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LeiaDisplayManager {
    public enum BacklightMode {
        MODE_2D,
        MODE_3D
    }

    private final List<BacklightEventListener> mListeners = new CopyOnWriteArrayList<>();
    private BacklightMode mBacklightMode = BacklightMode.MODE_2D;

    public void requestBacklightMode(BacklightMode mode) {
        if (mode == mBacklightMode) {
            return;
        }
        mBacklightMode = mode;
        for (BacklightEventListener listener : mListeners) {
            listener.onBacklightModeChanged(mode);
        }
    }

    public BacklightMode getBacklightMode() {
        return mBacklightMode;
    }

    /**
     * The device drops to 2D while the app is not in the foreground.
     */
    public void onPause() {
        requestBacklightMode(BacklightMode.MODE_2D);
    }

    public void registerBacklightEventListener(BacklightEventListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void deregisterBacklightEventListener(BacklightEventListener listener) {
        mListeners.remove(listener);
    }
}
