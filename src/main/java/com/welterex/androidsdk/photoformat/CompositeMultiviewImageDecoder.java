/*
 * Chains several format decoders and returns the first non-null answer, so the order of the calls
 * decides which format wins when more than one could match. The Context-based methods try the two
 * layout decoders and the MPO decoder first. They then fall back to the base class, which reads
 * the URI into bytes and calls back into this class's byte-array methods, where the binary decoder
 * is tried before the XMP one. A layout hint skips the chain and picks one decoder directly, with
 * no fallback.
 */
package com.welterex.androidsdk.photoformat;

import android.content.Context;
import android.net.Uri;

import com.welterex.androidsdk.h4v_jpg.H4vBinaryJpegDecoder;
import com.welterex.androidsdk.h4v_jpg.H4vXmpJpegDecoder;
import com.welterex.androidsdk.layoutformats.TwoByOneDecoder;
import com.welterex.androidsdk.layoutformats.TwoByTwoDecoder;

/**
 * Helper class for combining many different MultiviewImageDecoders.
 *
 */
public class CompositeMultiviewImageDecoder extends MultiviewImageDecoder {

    public final TwoByOneDecoder twoByOneDecoder = new TwoByOneDecoder();
    public final TwoByTwoDecoder twoByTwoDecoder = new TwoByTwoDecoder();
    public final H4vXmpJpegDecoder xmpJpegDecoder = new H4vXmpJpegDecoder();
    public final H4vBinaryJpegDecoder binaryJpegDecoder = new H4vBinaryJpegDecoder();
    public final MPODecoder mpoDecoder = new MPODecoder();

    @Override
    public MultiviewFileType getFileType(byte[] data) {
        MultiviewFileType type = binaryJpegDecoder.getFileType(data);
        if (type != null) {
            return type;
        }
        return xmpJpegDecoder.getFileType(data);
    }

    @Override
    public MultiviewFileType getFileType(Context context, Uri uri) {
        MultiviewFileType type = twoByOneDecoder.getFileType(context, uri);
        if (type != null) {
            return type;
        }
        type = twoByTwoDecoder.getFileType(context, uri);
        if (type != null) {
            return type;
        }
        type = mpoDecoder.getFileType(context, uri);
        if (type != null) {
            return type;
        }

        // The base version reads at most 32MB and calls getFileType(byte[]) on this object, so the
        // binary and XMP checks above run last.
        return super.getFileType(context, uri);
    }

    @Override
    public MultiviewImage unsafeDecode(byte[] imageBytes, int maxPreviewResolution) {
        MultiviewImage result = binaryJpegDecoder.unsafeDecode(imageBytes, maxPreviewResolution);
        if (result != null) {
            return result;
        }
        return xmpJpegDecoder.unsafeDecode(imageBytes, maxPreviewResolution);
    }

    @Override
    public MultiviewImage unsafeDecode(Context context, Uri uri, int maxPreviewResolution, ImageLayoutType layout) throws Exception {
        if (layout == null) { // No hint given. Try all of our decoders.
            MultiviewImage result = twoByOneDecoder.unsafeDecode(context, uri, maxPreviewResolution, null);
            if (result != null) {
                return result;
            }
            result = twoByTwoDecoder.unsafeDecode(context, uri, maxPreviewResolution, null);
            if (result != null) {
                return result;
            }

            // The MPO decoder is only tried when the URI's file name ends in .mpo, because its
            // byte-array getFileType always returns null.
            MultiviewFileType type = mpoDecoder.getFileType(context,uri);
            if ( type == MultiviewFileType.MPO) {
                result = mpoDecoder.unsafeDecode(context, uri, maxPreviewResolution, null);
                if (result != null) {
                    return result;
                }
            }
            // Reads the bytes and ends up in unsafeDecode(byte[]) above; exceptions from any
            // decoder in the chain reach the caller, and decode() turns them into a logged null.
            return super.unsafeDecode(context, uri, maxPreviewResolution, null);
        } else { // We were given a hint. Now, be smart about which decoders get called.
            // With a hint, a null from the chosen decoder is returned as is rather than trying the
            // others.
            switch (layout) {
                case TWO_BY_ONE:
                case TWO_BY_ONE_HALF:
                    return twoByOneDecoder.unsafeDecode(context, uri, maxPreviewResolution, layout);

                case TWO_BY_TWO:
                    return twoByTwoDecoder.unsafeDecode(context, uri, maxPreviewResolution, layout);
                case ONE_BY_TWO:
                case SINGLE:
                // UNKNOWN also reaches this default, so any hint other than the two-by-one and
                // two-by-two layouts yields null without opening the file.
                default:
                    return null; // No decoders match layouts in these categories.
            }
        }
    }
}
