/*
 * Cycles through the selected images in order, returning each one's URI string and wrapping back
 * to the first after the last.
 */
package com.selvaria.holopixscreensaver;

import com.selvaria.selectedimage.SelectedImageObject;

import java.util.List;

class ImageRegistry {
    private final List<SelectedImageObject> mUrls;
    /**
     * Starting at -1 makes the first call return index 0. With three images the calls return 0, 1,
     * 2, 0. The list must not be empty, because the modulo would then divide by zero.
     */
    private int mCurrentIndex = -1;

    ImageRegistry(List<SelectedImageObject> urls) {
        mUrls = urls;
    }

    String getNextUrl() {
        mCurrentIndex++;
        mCurrentIndex %= mUrls.size();
        return mUrls.get(mCurrentIndex).getUri().toString();
    }
}
