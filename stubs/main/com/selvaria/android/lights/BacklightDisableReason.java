/*
 * Stand-in for the display SDK's reasons that keep the 3D backlight off. The app only passes sets
 * of them along, so no reason is named here.
 */
package com.selvaria.android.lights;

public enum BacklightDisableReason {
}
