/*
 * Base for encoders that turn a MultiviewImage into bytes at a given JPEG quality; the
 * one-argument encode uses quality 100, and getDefault returns a new H4vBinaryJpegEncoder.
 */
package com.welterex.androidsdk.photoformat;

import com.welterex.androidsdk.h4v_jpg.H4vBinaryJpegEncoder;
import com.welterex.androidsdk.photoformat.utils.ThreadUtils;

public abstract class MultiviewImageEncoder {
    public abstract byte[] encode(MultiviewImage multiviewImage, int jpegQuality);

    public byte[] encode(MultiviewImage multiview) {
        ThreadUtils.assertBackgroundThread();
        return encode(multiview, 100);
    }

    /**
     * Get the default multiview encoder.
     *
     * @return The default multiview encoder.
     */
    public static MultiviewImageEncoder getDefault() {
        return new H4vBinaryJpegEncoder();
    }
}
