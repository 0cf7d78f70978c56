/*
 * Builds display-tuned sharpening: the X coefficients come from the display query and Y stays
 * zero, with gamma 2.2 and beta 2 before normalizing; entries the query doesn't fill stay zero.
 */
package com.selvaria.depthview;

import android.content.Context;

import com.selvaria.android.lights.SimpleDisplayQuery;

class ACTSettingsH1 extends ACTSettings
{
    ACTSettingsH1(Context context) {
        mSharpeningX = new float[SHARPENING_LENGTH];
        mSharpeningY = new float[SHARPENING_LENGTH];

        SimpleDisplayQuery displayQuery = new SimpleDisplayQuery(context);
        float[] viewSharpening = displayQuery.getViewSharpening();
        for (int i =  0; i < viewSharpening.length; i++) {
            mSharpeningX[i] = viewSharpening[i];
        }

        mGamma = 2.2f;
        mBeta = 2;
        normalizeACT();
    }
}
