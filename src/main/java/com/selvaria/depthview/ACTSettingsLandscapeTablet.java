/*
 * Tablet landscape settings with Y-only sharpening and beta 1.4; normalizing gives a scale of 0.7
 * / 0.81, about 0.864.
 */
package com.selvaria.depthview;

class ACTSettingsLandscapeTablet extends ACTSettings
{
    ACTSettingsLandscapeTablet() {
        mSharpeningX = new float[SHARPENING_LENGTH];
        mSharpeningY = new float[]{0.1f, 0.03f, 0.03f, 0.03f};
        mGamma = 2.2f;
        mBeta = 1.4f;
        normalizeACT();
    }
}
