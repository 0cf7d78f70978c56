/*
 * Extends SurfaceTexture to remember the last size given to setDefaultBufferSize, so getWidth and
 * getHeight can report it; both stay 0 until then.
 */
package com.selvaria.depthview;

import android.graphics.SurfaceTexture;

class MeasuringSurfaceTexture extends SurfaceTexture {
    private int mWidth;
    private int mHeight;

    MeasuringSurfaceTexture(int texName) {
        super(texName);
    }

    @Override
    public void setDefaultBufferSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        super.setDefaultBufferSize(width, height);
    }

    int getWidth() {
        return mWidth;
    }

    int getHeight() {
        return mHeight;
    }
}
