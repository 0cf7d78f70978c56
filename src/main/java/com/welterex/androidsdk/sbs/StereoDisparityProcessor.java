/*
 * Contract for loading the stereo disparity network and filling the disparity maps of a two-view
 * image.
 */
package com.welterex.androidsdk.sbs;

import com.welterex.androidsdk.photoformat.MultiviewImage;

interface StereoDisparityProcessor {
    public void initializeStereoDisparityNN();
    public MultiviewImage populateDisparityMap(MultiviewImage multiviewImage, boolean replaceDisparityMap, boolean useLowerResolution);
}
