/*
 * Callback interface whose single method is handed a SurfaceTexture.
 */
package com.selvaria.depthview;

import android.graphics.SurfaceTexture;

public interface SurfaceTextureReadyCallback {
    void onSurfaceTextureReady(SurfaceTexture surface);
}
