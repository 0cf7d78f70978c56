package com.selvaria.depthview;

import android.graphics.Matrix;

/**
 * Each constant builds a Matrix that maps media pixels to surface pixels. Zero media width or
 * height gives an identity matrix, and MATRIX returns null.
 */
public enum ScaleType {
    //image space changes from 0, 0 to width, height
    //screen space changes from -1, 1 to 1, -1
    // a 0 based systems
    FILL {
        @Override
        public Matrix getMatrixScreenSpace(int surfaceWidth, int surfaceHeight, int mediaWidth, int mediaHeight) {
            if (mediaWidth == 0 || mediaHeight == 0) {
                return new Matrix();
            }
            Matrix transformMatrix = new Matrix();
            transformMatrix.reset();
            // Scales each axis on its own, so the aspect ratio is not kept. Example: 1920x1080
            // media on a 1080x1080 surface gives sx 0.5625 and sy 1.
            transformMatrix.postScale((float) surfaceWidth / (float) mediaWidth, (float) surfaceHeight / (float) mediaHeight);
            return transformMatrix;
        }
    },
    FIT_CENTER {
        @Override
        public Matrix getMatrixScreenSpace(int surfaceWidth, int surfaceHeight, int mediaWidth, int mediaHeight) {
            if (mediaWidth == 0 || mediaHeight == 0) {
                return new Matrix();
            }
            float scale, translateX = 0, translateY = 0;

            //is the media aspect ratio > than the surface?
            if (((float) mediaWidth / (float) (mediaHeight)) >
                    ((float) surfaceWidth) / ((float) surfaceHeight)) {
                //media width needs to be forced to be surfaceWidth
                scale = (float) surfaceWidth / (float) mediaWidth;
                //top and bottom bars
                int scaledMediaHeight = (int) (scale * mediaHeight);
                // Example: 1920x1080 media on a 1080x1920 surface gives scale 0.5625 and a scaled
                // height of 607. Then (1920 - 607) / 2 uses integer division, so translateY is
                // 656.
                translateY = (surfaceHeight - scaledMediaHeight) / 2;
            } else {
                //media height needs to be forced to surfaceHeight:
                scale = (float) surfaceHeight / (float) mediaHeight;
                //right left bars
                int scaledMediaWidth = (int) (scale * mediaWidth);
                translateX = (surfaceWidth - scaledMediaWidth) / 2;
            }

            //create a matrix
            Matrix transformMatrix = new Matrix();
            transformMatrix.reset();
            transformMatrix.postScale(scale, scale);

            transformMatrix.postTranslate(translateX, translateY);
            return transformMatrix;
        }
    },
    CROP_FILL {
        @Override
        public Matrix getMatrixScreenSpace(int surfaceWidth, int surfaceHeight, int mediaWidth, int mediaHeight) {
            if (mediaWidth == 0 || mediaHeight == 0) {
                return new Matrix();
            }
            float scale, translateX = 0, translateY = 0;

            //is the media aspect ratio > than the surface?
            if ((float) mediaWidth / (float) mediaHeight >
                    (float) surfaceWidth / (float) surfaceHeight) {
                //media height needs to be forced to be surfaceHeight:
                scale = (float) surfaceHeight / (float) mediaHeight;
                //right left bars
                float scaledMediaWidth = scale * mediaWidth;
                // A negative shift crops equally on both sides. Example: 1920x1080 media on a
                // 1080x1080 surface gives scale 1 and translateX -420.
                translateX = -(scaledMediaWidth - surfaceWidth) / 2.f;
            } else {  //(surfaceWidth, mediaWidth fixed)//media width needs to be forced to surfaceWidth

                scale = (float) surfaceWidth / (float) mediaWidth;
                //top and bottom bars
                float scaledMediaHeight = scale * mediaHeight;
                translateY = -(scaledMediaHeight - surfaceHeight) / 2.f;
            }

            //create a matrix
            Matrix transformMatrix = new Matrix();
            transformMatrix.reset();
            transformMatrix.postScale(scale, scale);
            transformMatrix.postTranslate(translateX, translateY);
            return transformMatrix;
        }
    },
    CROP_FIT_SQUARE {
        @Override
        public Matrix getMatrixScreenSpace(int surfaceWidth, int surfaceHeight, int mediaWidth, int mediaHeight) {
            if (mediaWidth == 0 || mediaHeight == 0) {
                return new Matrix();
            }
            float scale, translateX = 0, translateY = 0;
            //side of the centered square
            int responsiveTextureSize = Math.min(surfaceWidth, surfaceHeight);

            //is the media aspect ratio > than the surface?
            if ((float) mediaWidth / (float) mediaHeight >
                    (float) surfaceWidth / (float) surfaceHeight) {
                //center the square vertically
                translateY = (surfaceHeight - responsiveTextureSize) / 2;

                // scale height to the responsiveTextureSize
                scale = responsiveTextureSize / ((float) mediaHeight);

                float scaledMediaWidth = scale * mediaWidth;
                // Example: 1920x1080 media on a 1080x1920 surface gives side 1080, translateY 420
                // and scale 1. The scaled width is 1920, so translateX is -420, which centres the
                // media horizontally in the square.
                translateX = -(scaledMediaWidth - responsiveTextureSize) / 2.f;

            } else {
                translateX = (surfaceWidth - responsiveTextureSize) / 2;

                // scale width to responsiveTextureSize
                scale = responsiveTextureSize / ((float) mediaWidth);

                float scaledMediaHeight = scale * mediaHeight;
                translateY = -(scaledMediaHeight - responsiveTextureSize) / 2.f;
            }

            //create a matrix
            Matrix transformMatrix = new Matrix();
            transformMatrix.reset();
            transformMatrix.postScale(scale, scale);
            transformMatrix.postTranslate(translateX, translateY);
            return transformMatrix;
        }
    },
    MATRIX {
        @Override
        public Matrix getMatrixScreenSpace(int surfaceWidth, int surfaceHeight, int mediaWidth, int mediaHeight) {
            // No matrix is derived; the caller must supply its own.
            return null;
        }
    };


    public abstract Matrix getMatrixScreenSpace(int surfaceWidth, int surfaceHeight, int mediaWidth, int mediaHeight);

    // row major 4x4 affine transforms
    //[ x,   y,   z,   1] = [u,    v, 0, 1] * ScaleMatrix; which is a mat4 in ortho(-1,1,1,-1,-1,1)
    private static final float[] COORDINATE_TRANSFORM_MATRIX =
            new float[]{0.5f, 0.0f, 0.0f, 0.0f,
                    0.0f, 0.5f, 0.0f, 0.0f,
                    0.0f, 0.0f, 1.0f, 0.0f,
                    0.5f, -0.5f, 0.0f, 1.0f};

    //[   u, v, 0, 1] = [ x,  y, 0, 1] * ScaleMatrix;
    private static final float[] COORDINATE_TRANSFORM_MATRIX_INVERSE =
            new float[]{2.0f, 0.0f, 0.0f, 0.0f,
                    0.0f, 2.0f, 0.0f, 0.0f,
                    0.0f, 0.0f, 1.0f, 0.0f,
                    -1.0f, 1.0f, 0.0f, 1.0f};

    /**
     * Only the x/y scale and translation of imageMatrix survive the conversion. With equal surface
     * and media sizes, an identity imageMatrix returns identity: backToUV has scale 2 and shift
     * (-1, 1), UVtoXYMat has scale 0.5 and shift (0.5, -0.5), and combining them gives scale 1 and
     * shift 0.
     */
    public static float[] convertToRenderSpace(Matrix imageMatrix, int surfaceWidth, int surfaceHeight, int mediaWidth, int mediaHeight) {
        //expanded from to a mat4
        float[] imageMat4ScreenSpace = convertMatrixToArray(imageMatrix);

        float[] scaleUVToScreenXY =
                new float[]{1.0f, 0.0f, 0.0f, 0.0f,
                        0.0f, 1.0f, 0.0f, 0.0f,
                        0.0f, 0.0f, 1.0f, 0.0f,
                        0.0f, 0.0f, 0.0f, 1.0f};

        // The media size as a fraction of the surface; for example, 1920 over 1080 gives 1.78.
        scaleUVToScreenXY[0] = (float) mediaWidth / (float) surfaceWidth;
        scaleUVToScreenXY[5] = (float) mediaHeight / (float) surfaceHeight;

        float[] UVtoXYMat = multiplyMatrix(scaleUVToScreenXY, COORDINATE_TRANSFORM_MATRIX);

        //[ x,  y,  0] = imageMat4ScreenSpace [tx,  ty,  0]  &  transform normalizing x, y over width and height
        imageMat4ScreenSpace[12] /= surfaceWidth;
        // Pixel shifts become fractions of the surface. y is negated because pixel rows grow
        // downward, while y in the render space runs from 1 at the top to -1.
        imageMat4ScreenSpace[13] /= -surfaceHeight;

        float[] backToUV = multiplyMatrix(COORDINATE_TRANSFORM_MATRIX_INVERSE, imageMat4ScreenSpace);//normal ortho scale up and shift left top
        return multiplyMatrix(backToUV, UVtoXYMat);
    }

    /**
     * Copies only the scale (m[0], m[4]) and translation (m[2], m[5]) of the 3x3; skew and
     * perspective entries are dropped. The translation goes to indices 12 and 13, matching
     * row-vector use.
     */
    public static float[] convertMatrixToArray(Matrix imageMatrixScreenSpace) {
        float[] m = new float[9];
        imageMatrixScreenSpace.getValues(m);// this is a mat3 with index def of Y being off by -1

        float[] imageMat4 =
                new float[]{m[0], 0.0f, 0.0f, 0.0f,
                        0.0f, m[4], 0.0f, 0.0f,
                        0.0f, 0.0f, 1.0f, 0.0f,
                        m[2], m[5], 0.0f, 1.0f};
        return imageMat4;
    }

    //row col multiply, only scale and translation of x and y are combined
    private static float[] multiplyMatrix(float[] m1, float[] m2) {

        // Only indices 0, 5, 12 and 13 are combined, so results hold only for scale-plus-translate
        // inputs.
        float[] m = new float[16];
        m[10] = 1.0f;
        m[15] = 1.0f;//set w to 1.0

        final int x = 0, y = 5;
        m[x] = m1[x] * m2[x];
        m[y] = m1[y] * m2[y];
        //dont care about Z
        m[12] = m1[x] * m2[12] + m1[12]; //scale then shift
        m[13] = m1[y] * m2[13] + m1[13]; //scale then shift

        return m;
    }
}
