/*
 * Output modes; Go4VRenderer picks a fragment shader for each one.
 */
package com.selvaria.go4v;

public enum RenderMode {
  GO4V, STEREO, DISPARITY, PASSTHRU;
}
