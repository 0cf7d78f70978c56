/*
 * Decodes a stereo pair from a JPEG whose XMP metadata carries version numbers and extra fields
 * under the decoder's own namespace. getFileType only checks that both version properties exist
 * and that the major version is at most 2. unsafeDecode rechecks the major version, then decodes
 * the JPEG itself as the left view and a base64 XMP property as the right view. Both bitmaps go
 * through the same optional subsample-then-scaleToArea sizing. Optional gain, convergence, depth
 * of field and rotation are then applied, before aspect ratios are normalized and fields
 * validated.
 */
package com.welterex.androidsdk.h4v_jpg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.welterex.androidsdk.extended_xmp.ExtendedXmpDecoder;
import com.welterex.androidsdk.photoformat.MultiviewFileType;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.MultiviewImageDecoder;
import com.welterex.androidsdk.photoformat.ViewPoint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The decoder class for H4V JPEG images whose metadata is stored as XMP.
 * Note that one can include additional JPEG metadata in these file, such as EXIF,
 * but it won't be read.
 */
public class H4vXmpJpegDecoder extends MultiviewImageDecoder {

    /**
     * Rescales to roughly targetArea pixels, keeping the aspect ratio, by multiplying both sides
     * by sqrt(targetArea / (width * height)). For example, 4000x3000 with targetArea 3,000,000
     * gives a factor of 0.5 and a 2000x1500 bitmap. It also enlarges when targetArea exceeds the
     * current area, and any non-positive target returns the same bitmap.
     */
    public final Bitmap scaleToArea(Bitmap bitmap, int targetArea) {
        if (targetArea <= 0) {
            return bitmap;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scalingFactor = (float) Math.sqrt((float) targetArea / (width * height));
        return Bitmap.createScaledBitmap(bitmap, Math.round(width * scalingFactor), Math.round(height * scalingFactor), true);
    }

    @Override
    public MultiviewFileType getFileType(byte[] file) {
        try (InputStream is = new ByteArrayInputStream(file)) {
            // No XMP packet means the file is not of this type.
            XMPMeta xmpMetaData = new ExtendedXmpDecoder().extractXMPMeta(is, false);
            if (xmpMetaData == null) {
                return null;
            }

            Integer majorVersion = xmpMetaData.getPropertyInteger("http://ns.welterex.com/photos/1.0/image/", H4vXmpProperty.MAJOR_VERSION.xmpName);
            Integer minorVersion = xmpMetaData.getPropertyInteger("http://ns.welterex.com/photos/1.0/image/", H4vXmpProperty.MINOR_VERSION.xmpName);
            // Both version properties must be present and the major version at most 2; the minor
            // version only has to exist.
            if (majorVersion != null && minorVersion != null && majorVersion <= 2) {
                return MultiviewFileType.H4V_XMP;
            }

        } catch (XMPException e) {
            // Not a problem, it's just not a valid H4V metadata
        } catch (IOException e) {
            // Unlike XMPException, an IOException is not read as "not this type" but is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
        return null;
    }

    @Override
    public MultiviewImage unsafeDecode(byte[] file, int resolution) {
        MultiviewImage image = new MultiviewImage();
        try (InputStream is = new ByteArrayInputStream(file)) {
            XMPMeta xmpMetaData = new ExtendedXmpDecoder().extractXMPMeta(is, true);
            if (xmpMetaData == null) {
                return null;
            }
            Integer majorVersion = xmpMetaData.getPropertyInteger("http://ns.welterex.com/photos/1.0/image/", H4vXmpProperty.MAJOR_VERSION.xmpName);
            // Only the major version is checked here, so a file with no minor version, which
            // getFileType rejects, still decodes.
            if (majorVersion == null || majorVersion > 2) {
                Log.i("H4vXmpJpegDecoder", "Unable to decode incompatible H4V file.");
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With a positive resolution, a bounds-only pass reads the dimensions so
            // getDecodeScalar can choose a subsample factor before the real decode; zero or less
            // decodes at full size.
            if (resolution > 0) {
                options.inJustDecodeBounds = true;
                // reset rewinds the ByteArrayInputStream to its mark, the start of the array
                // unless marked, since the XMP extraction has already read from it.
                is.reset();
                BitmapFactory.decodeStream(is, null, options);
                options.inSampleSize = getDecodeScalar(options.outHeight*options.outWidth, resolution);
                options.inJustDecodeBounds = false;
            }

            // Rewinds again because the bounds pass, or the XMP read when resolution is not
            // positive, consumed the stream.
            is.reset();
            Bitmap leftFullColorBitmap = BitmapFactory.decodeStream(is, null, options);
            // Subsampling only gets near the target, so scaleToArea brings the left view to the
            // requested area.
            leftFullColorBitmap = scaleToArea(leftFullColorBitmap, resolution);

            // The main JPEG image is the left view, placed at location (0, 0).
            image.getViewPoints().add(new ViewPoint(
                    leftFullColorBitmap,
                    null,
                    0,
                    0));

            byte[] rightAlbedo = xmpMetaData.getPropertyBase64("http://ns.welterex.com/photos/1.0/image/", H4vXmpProperty.RIGHT_ALBEDO.xmpName);
            // Without the right image there is no pair, so the whole decode returns null even
            // though the left view was decoded.
            if (rightAlbedo == null) {
                return null;
            }

            // Fresh options keep the left view's sample size from carrying over; the right image
            // is sized independently by the same steps.
            options = new BitmapFactory.Options();
            if (resolution > 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(rightAlbedo, 0, rightAlbedo.length, options);
                options.inSampleSize = getDecodeScalar(options.outHeight*options.outWidth, resolution);
                options.inJustDecodeBounds = false;
            }

            Bitmap rightAlbedoBitmap = BitmapFactory.decodeByteArray(rightAlbedo, 0, rightAlbedo.length, options);
            rightAlbedoBitmap = scaleToArea(rightAlbedoBitmap, resolution);

            // The right view sits one unit to the right, at (1, 0).
            image.getViewPoints().add(new ViewPoint(
                    rightAlbedoBitmap,
                    null,
                    1,
                    0));

            // Gain, convergence and depth of field are each optional and left at MultiviewImage's
            // defaults when absent.
            Double gain = xmpMetaData.getPropertyDouble("http://ns.welterex.com/photos/1.0/image/", H4vXmpProperty.GAIN.xmpName);
            if (gain != null) {
                image.setGain(gain.floatValue());
            }

            Double convergence = xmpMetaData.getPropertyDouble("http://ns.welterex.com/photos/1.0/image/", H4vXmpProperty.CONVERGENCE.xmpName);
            if (convergence != null) {
                image.setConvergence(convergence.floatValue());
            }

            Double depthOfField = xmpMetaData.getPropertyDouble("http://ns.welterex.com/photos/1.0/image/", H4vXmpProperty.DEPTH_OF_FIELD.xmpName);
            if (depthOfField != null) {
                image.setDepthOfFieldMultiplier(depthOfField.floatValue());
            }

            // Rotation is taken as degrees and turns each view location about the origin. For 90,
            // (1, 0) maps to about (0, 1) while (0, 0) stays put.
            Integer rotation = xmpMetaData.getPropertyInteger("http://ns.welterex.com/photos/1.0/image/", H4vXmpProperty.ROTATION.xmpName);
            if (rotation != null) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotation);
                for (ViewPoint viewPoint : image.getViewPoints()) {
                    float[] p = {viewPoint.getLocation().x, viewPoint.getLocation().y};
                    matrix.mapPoints(p);
                    viewPoint.setXLocation(p[0]);
                    viewPoint.setYLocation(p[1]);
                }
            }

            // These run last so they see the final view set and settings.
            AspectRatioUtil.normalizeAspectRatios(image);
            image.validateFields();
        } catch (IOException | XMPException e) {
            throw new RuntimeException(e);
        }

        return image;
    }


}
