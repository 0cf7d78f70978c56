package com.selvaria.depthview;

/**
 * Helpers for 4x4 matrices held column-major, as GL and SurfaceTexture.getTransformMatrix keep them.
 */
class MatrixUtil {
    private static final MatrixUtil sInstance = new MatrixUtil();

    private MatrixUtil() {
    }

    static MatrixUtil getInstance() {
        return sInstance;
    }

    /**
     * Makes a texture transform take coordinates whose y runs down from the image's top, as the
     * renderer's quad gives them: mat4 becomes mat4 * flip, where flip maps (s, t) to (s, 1 - t).
     */
    void invertY(float[] mat4) {
        for (int row = 0; row < 4; row++) {
            mat4[12 + row] += mat4[4 + row];
            mat4[4 + row] = -mat4[4 + row];
        }
    }
}
