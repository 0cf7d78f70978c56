/*
 * Tablet portrait settings with Y-only sharpening and beta 2; normalizing gives a scale of 1 / 0.8
 * = 1.25.
 */
package com.selvaria.depthview;

class ACTSettingsPortraitTablet extends ACTSettings
{
    ACTSettingsPortraitTablet() {
        mSharpeningX = new float[SHARPENING_LENGTH];
        mSharpeningY = new float[]{0.1f, 0.04f, 0.04f, 0.02f};
        mGamma = 2.2f;
        mBeta = 2.0f;
        normalizeACT();
    }
}
