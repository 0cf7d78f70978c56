/*
 * Base for format decoders: subclasses supply byte-array type detection and decoding. This class
 * adds Context/Uri versions that read the content into memory and delegate to them. The decode
 * methods are the catching entry points: each calls ThreadUtils.assertBackgroundThread and
 * forwards to unsafeDecode. They turn any exception into a logged warning and a null result, so
 * null covers both an unknown format and a failure. getDefault builds the composite decoder.
 */
package com.welterex.androidsdk.photoformat;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.welterex.androidsdk.photoformat.utils.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;

public abstract class MultiviewImageDecoder {
    /**
     * Gets the file type from the image bytes.
     *
     * @param data The image bytes.
     * @return The file type. Null if type is not recognized.
     */
    public abstract MultiviewFileType getFileType(byte[] data);

    /**
     * Get the file type, with optional runtime use of the Context.
     */
    public MultiviewFileType getFileType(Context context, Uri uri) {
        ThreadUtils.assertBackgroundThread();
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            if (is == null) {
                return null;
            }

            // readBytesUpTo returns null once the running count passes 33,554,432 bytes (32 * 1024
            // * 1024), so a file of exactly that size is still accepted.
            final byte[] data = IOUtils.readBytesUpTo(is, 32*1_024*1_024); // Read at most 32MB.
            if (data == null) {
                // The file is larger than 32MB.
                return null;
            }
            // Dispatches to the subclass's byte-array check, which the composite decoder overrides
            // to try its own chain.
            return getFileType(data);
        } catch (IOException e) {
            // Open or read failures become unchecked exceptions; getFileType has no decode()
            // wrapper to catch them.
            throw new RuntimeException(e);
        }
    }

    /**
     * @param imageBytes The image bytes.
     * @return The decoded image.
     */
    public abstract MultiviewImage unsafeDecode(byte[] imageBytes, int maxPreviewResolution) throws Exception;

    /**
     * Needed for classes that need a Context instead of raw byte data.
     */
    public MultiviewImage unsafeDecode(Context context, Uri uri, int maxPreviewResolution, ImageLayoutType layoutType) throws Exception {
        // The base class only handles unhinted decoding; a layout hint needs a subclass override,
        // otherwise the result is null without reading the file.
        if (layoutType != null) {
            return null;
        }
        ThreadUtils.assertBackgroundThread();
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            if (is == null) {
                return null;
            }

            final byte[] data = IOUtils.readBytesUpTo(is, 32*1_024*1_024); // Read at most 32MB.
            if (data == null) {
                // The file is larger than 32MB.
                return null;
            }
            // Calls the subclass's byte-array decode, so a subclass that implements only that
            // overload also decodes from a URI.
            return unsafeDecode(data, maxPreviewResolution);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public final MultiviewImage decode(byte[] imageBytes) {
        ThreadUtils.assertBackgroundThread();
        try {
            return unsafeDecode(imageBytes, -1);
        } catch (Exception e) {
            // Any exception ends here, including the unchecked ones wrapped by the readers; only
            // the message is logged, not the stack trace.
            Log.w("MultiviewImageDecoder", "Failed to decode image: " + e.getMessage());
            return null;
        }
    }

    public final MultiviewImage decode(byte[] imageBytes, int maxPreviewResolution) {
        ThreadUtils.assertBackgroundThread();
        try {
            return unsafeDecode(imageBytes, maxPreviewResolution);
        } catch (Exception e) {
            Log.w("MultiviewImageDecoder", "Failed to decode image: " + e.getMessage());
            return null;
        }
    }

    public final MultiviewImage decode(Context context, Uri uri) {
        ThreadUtils.assertBackgroundThread();
        try {
            return unsafeDecode(context, uri, -1, null);
        } catch (Exception e) {
            Log.w("MultiviewImageDecoder", "Failed to decode image: " + e.getMessage());
            return null;
        }
    }

    public final MultiviewImage decode(Context context, Uri uri, int maxPreviewResolution) {
        ThreadUtils.assertBackgroundThread();
        try {
            return unsafeDecode(context, uri, maxPreviewResolution, null);
        } catch (Exception e) {
            Log.w("MultiviewImageDecoder", "Failed to decode image: " + e.getMessage());
            return null;
        }
    }

    public final MultiviewImage decode(Context context, Uri uri, ImageLayoutType layoutType) {
        ThreadUtils.assertBackgroundThread();
        try {
            return unsafeDecode(context, uri, -1, layoutType);
        } catch (Exception e) {
            Log.w("MultiviewImageDecoder", "Failed to decode image: " + e.getMessage());
            return null;
        }
    }

    public final MultiviewImage decode(Context context, Uri uri, int maxPreviewResolution, ImageLayoutType layoutType) {
        ThreadUtils.assertBackgroundThread();
        try {
            return unsafeDecode(context, uri, maxPreviewResolution, layoutType);
        } catch (Exception e) {
            Log.w("MultiviewImageDecoder", "Failed to decode image: " + e.getMessage());
            return null;
        }
    }

    /**
     * Each call builds a new composite with its own set of sub-decoders.
     */
    public static MultiviewImageDecoder getDefault() {
        return new CompositeMultiviewImageDecoder();
    }

    // Largest power of two not above the square root of the resolution ratio.
    public static int getDecodeScalar(int baseResolution, int maxPreviewResolution) {
        int decodeScalar = 1;
        // Example: base 12,000,000 and max 1,000,000 give sqrt(12) ≈ 3.46, so the loop stops at 2
        // because 4 > 3.46. When max is at least base the ratio is at most 1 and the result is 1.
        // A negative max such as the -1 used by decode() makes the square root NaN, so the
        // comparison fails and the result is 1.
        float requestedScalar = (float) Math.sqrt((float) baseResolution / maxPreviewResolution);
        while (decodeScalar * 2 <= requestedScalar) {
            decodeScalar *= 2;
        }
        return decodeScalar;
    }
}
