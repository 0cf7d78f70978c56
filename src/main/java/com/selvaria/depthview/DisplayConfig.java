/*
 * Maps the view grid reported by the display manager to a multi-view layout for the renderer.
 * getDisplayType never returns DISPLAY_2D and throws for unknown grids.
 */
package com.selvaria.depthview;

import android.content.Context;

import com.selvaria.android.lights.LeiaDisplayManager;
import com.selvaria.android.lights.LeiaSDK;
import com.selvaria.android.lights.SimpleDisplayQuery;

enum DisplayConfig {
  DISPLAY_4x4,
  DISPLAY_8x1_LANDSCAPE,
  DISPLAY_8x1_PORTRAIT,
  DISPLAY_2D;

  public static DisplayConfig getDisplayType(Context context) {
    LeiaDisplayManager leiaDisplayManager = LeiaSDK.getDisplayManager(context);
    // Without a Leia display manager, assume the landscape 8x1 display
    if (leiaDisplayManager == null) {
      return DisplayConfig.DISPLAY_8x1_LANDSCAPE;
    }

    SimpleDisplayQuery defaultDisplayQuery = new SimpleDisplayQuery(context);
    int[] views = defaultDisplayQuery.getNumAvailableViews();
    // Any eight-view grid, such as 8x1 or 1x8, maps to the portrait layout. The landscape value
    // comes only from a missing manager.
    if (views[0] * views[1] == 8) {
      return DisplayConfig.DISPLAY_8x1_PORTRAIT;
    } else if (views[0] == 4 && views[1] == 4) {
      return DisplayConfig.DISPLAY_4x4;
    } else {
      throw new RuntimeException("Don't know what display this is!");
    }
  }
}
