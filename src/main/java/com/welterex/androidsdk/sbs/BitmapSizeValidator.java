/*
 * Checks that two bitmaps have equal dimensions and throws IllegalArgumentException otherwise. The
 * stereo processor calls the static check on its input views and on each estimated map against its
 * view.
 */
package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;

import java.util.Objects;

class BitmapSizeValidator {

    /**
     * Only rejects a null library. Nothing is stored.
     */
    BitmapSizeValidator(NativeMultiviewLib nativeLib) {
        Objects.requireNonNull(nativeLib);
    }

    /**
     * Width and height are both compared, so 640x360 against 640x480 throws, with both sizes in
     * the message.
     */
    protected static void assertSameSize(Bitmap image1, Bitmap image2) {
        if (image1.getWidth() != image2.getWidth()
                || image1.getHeight() != image2.getHeight()
        ) {
            throw new IllegalArgumentException("Input images do not have the same width and height:"
                    + "(" + image1.getWidth() + ", " + image1.getHeight() + "), "
                    + "(" + image2.getWidth() + ", " + image2.getHeight() + ")"
            );
        }
    }
}
