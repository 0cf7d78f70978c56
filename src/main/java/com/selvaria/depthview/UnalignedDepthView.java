package com.selvaria.depthview;

import android.content.Context;
import android.graphics.Matrix;

/**
 * The GL view inside a {@link DepthView}: draws its input SurfaceTexture through a
 * {@link DepthViewRenderer}, wherever it lies on screen. getBitmap() is TextureView's.
 */
class UnalignedDepthView extends GLTextureView {
    private final DepthViewRenderer mRenderer;

    UnalignedDepthView(Context context) {
        super(context);
        mRenderer = new DepthViewRenderer(context);
        setRenderer(mRenderer);
    }

    void setScaleType(ScaleType scaleType) {
        mRenderer.setScaleType(scaleType);
    }

    ScaleType getScaleType() {
        return mRenderer.getScaleType();
    }

    void setImageMatrix(Matrix matrix) {
        mRenderer.setImageMatrix(matrix);
    }

    Matrix getImageMatrix() {
        return mRenderer.getImageMatrix();
    }

    void getInputSurfaceTexture(SurfaceTextureReadyCallback callback, DepthView.ViewLayout viewLayout) {
        mRenderer.getInputSurfaceTexture(callback, viewLayout);
    }
}
