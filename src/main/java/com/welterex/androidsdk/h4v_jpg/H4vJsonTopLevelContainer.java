/*
 * Plain holder of public fields: camera views, nullable float settings, a disparity source and an
 * isCAI flag, with no behavior.
 */
package com.welterex.androidsdk.h4v_jpg;

import com.welterex.androidsdk.photoformat.DisparitySource;

public class H4vJsonTopLevelContainer {
    public H4vJsonCameraView[] views;
    public Float convergence;
    public DisparitySource disparitySource;
    public Float preConvergence;
    public Float gain;
    public Float depthOfField;
    public boolean isCAI;
}
