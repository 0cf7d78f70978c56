package com.selvaria.depthview;

class ACTSettings
{
    // The number of sharpening indices
    final int SHARPENING_LENGTH = 4;

    protected float mBeta, mGamma, mSharpeningCenter;
    protected float[] mSharpeningX, mSharpeningY;

    // Scales the sharpening coefficients and the center value by beta / 2 over the weight left
    // after subtracting all coefficients from 1.
    void normalizeACT()
    {
        // Both arrays must hold exactly four coefficients; any other length throws.
        if (mSharpeningX.length != SHARPENING_LENGTH || mSharpeningY.length != SHARPENING_LENGTH) {
            throw new RuntimeException("sharpening array size not " + SHARPENING_LENGTH);
        }

        float sum = 1.0f;
        for (int i = 0; i < mSharpeningX.length; i++) {
            sum -= mSharpeningX[i];
        }

        for (int i = 0; i < mSharpeningY.length; i++) {
            sum -= mSharpeningY[i];
        }

        // Coefficients summing to exactly 1 make this an infinite or NaN scale, not an exception.
        float scale = mBeta * 0.5f / sum;

        for (int i = 0; i < mSharpeningX.length; i++) {
            mSharpeningX[i] *= scale;
        }

        for (int i = 0; i < mSharpeningY.length; i++) {
            mSharpeningY[i] *= scale;
        }

        mSharpeningCenter = scale;
    }
}
