/*
 * Stand-in for the display SDK's backlight listener.
 */
package com.selvaria.android.lights;

import java.util.Set;

public interface BacklightEventListener {
    void onBacklightModeChanged(LeiaDisplayManager.BacklightMode backlightMode);

    void onBacklightDisableReasonChanged(Set<BacklightDisableReason> reasons);
}
