package com.selvaria.holopixscreensaver;

import android.app.Application;

import com.selvaria.browser.FFProbeHelper;

/**
 * Initializes FFProbeHelper once per process, before any activity or the dream service runs.
 */
public class MainApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize the `FFProbeHelper` with the application context
        FFProbeHelper.getInstance().initializeHelper(this);
    }
}
