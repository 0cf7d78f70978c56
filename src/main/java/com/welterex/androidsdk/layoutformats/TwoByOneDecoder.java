/*
 * Decodes side-by-side stereo images by splitting one bitmap into a left and a right view.
 * Detection relies only on the file name from the URI, so the byte-array entry points always
 * return null and only the Context/Uri path decodes. The image is optionally subsampled and
 * rescaled to twice the per-view pixel budget, then cut down the middle. For half-width layouts,
 * each half is stretched back to double width.
 */
package com.welterex.androidsdk.layoutformats;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.welterex.androidsdk.photoformat.BitmapUtil;
import com.welterex.androidsdk.photoformat.ImageLayoutType;
import com.welterex.androidsdk.photoformat.MultiviewFileType;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.MultiviewImageDecoder;
import com.welterex.androidsdk.photoformat.ViewPoint;
import com.selvaria.browser.URIHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A decoder of 2x1 files -- two views side-by-side.
 */
public class TwoByOneDecoder extends MultiviewImageDecoder{
    /**
     * Matched against the end of the lower-cased file name; .jps files qualify without any name
     * tag.
     */
    public static final List<String> supportedExtensions = Arrays.asList(".png", ".jpg", ".jpeg", ".webp", ".jps");

    @Override
    public MultiviewFileType getFileType(byte[] data) {
        // A byte array carries no file name, so this format is never detected from content.
        return null;
    }

    @Override
    public MultiviewFileType getFileType(Context context, Uri uri) {
        String fileName = URIHelper.getFileName(context, uri);
        if (fileName == null) {
            return null;
        }

        // Locale.ROOT keeps lower-casing stable across device locales. For example,
        // "Photo_2x1.JPG" becomes "photo_2x1.jpg" and matches, while "scene_2x1.gif" fails the
        // extension test.
        String lowerCaseFileName = fileName.toLowerCase(Locale.ROOT);
        boolean isSupportedExtension = supportedExtensions.stream().anyMatch(lowerCaseFileName::endsWith);
        if (!isSupportedExtension) {
            return null;
        }

        // Apart from .jps, the name must contain "_2x1", so "scene.jps" passes but "scene.jpg"
        // does not.
        if (!lowerCaseFileName.contains("_2x1") && !lowerCaseFileName.endsWith(".jps")) {
            return null;
        }

        return MultiviewFileType.TWO_BY_ONE;
    }

    @Override
    public MultiviewImage unsafeDecode(byte[] file, int resolution) {
        return null;
    }

    @Override
    public MultiviewImage unsafeDecode(Context context, Uri fileUri, int maxPixelCount, ImageLayoutType layoutType){
        // A non-null layoutType forces decoding as 2x1 whatever the file name; the name is checked
        // only when layoutType is null.
        if (layoutType == null && getFileType(context, fileUri) != MultiviewFileType.TWO_BY_ONE) {
            // Not a 2x1 file.
            return null;
        }

        Bitmap image;
        try (InputStream is = context.getContentResolver().openInputStream(fileUri)) {
            if (is == null) {
                return null;
            }
            InputStream bufferedStream = new BufferedInputStream(is);
            BitmapFactory.Options options = new BitmapFactory.Options();

            if (maxPixelCount > 0) {
                options.inJustDecodeBounds = true;
                // The mark lets the stream rewind after the bounds-only decode, which consumes
                // input; its limit keeps all of that input, whatever available() reports.
                bufferedStream.mark(Integer.MAX_VALUE);
                BitmapFactory.decodeStream(bufferedStream, null, options);

                // The budget is doubled because the image holds two views, so each half ends up
                // near maxPixelCount.
                options.inSampleSize = getDecodeScalar(options.outHeight * options.outWidth, maxPixelCount * 2);
                options.inJustDecodeBounds = false;
                bufferedStream.reset();
            }

            // Without a positive maxPixelCount this decodes at full size from the unread start of
            // the stream.
            image = BitmapFactory.decodeStream(bufferedStream, null, options);
        } catch (IOException e) {
            // I/O failures yield null, the same result as an undecodable image.
            e.printStackTrace();
            return null;
        }

        if (image == null) {
            return null;
        }

        if (maxPixelCount > 0) {
            // Rescales the whole bitmap to the two-view budget after subsampling and before
            // splitting.
            image = BitmapUtil.rescaleForResolution(image, maxPixelCount * 2);
        }

        // Integer halving drops the last column for odd widths. For example, width 1001 gives two
        // 500-pixel views starting at x 0 and x 500.
        Bitmap leftBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth() / 2, image.getHeight());
        Bitmap rightBitmap = Bitmap.createBitmap(image, image.getWidth() / 2, 0, image.getWidth() / 2, image.getHeight());

        // Half-width layouts, chosen by layoutType or by "_half" in the URI path (case-sensitive,
        // unlike the name test), are stretched horizontally to double width. For example, 960x1080
        // halves become 1920x1080.
        if (layoutType == ImageLayoutType.TWO_BY_ONE_HALF || fileUri.getPath().contains("_half")) {
            leftBitmap = Bitmap.createScaledBitmap(leftBitmap, leftBitmap.getWidth() * 2, leftBitmap.getHeight(), true);
            rightBitmap = Bitmap.createScaledBitmap(rightBitmap, rightBitmap.getWidth() * 2, rightBitmap.getHeight(), true);
        }

        MultiviewImage multiviewImage = new MultiviewImage();
        List<ViewPoint> viewPoints = multiviewImage.getViewPoints();
        // Left and right views sit at (0, 0) and (1, 0), the same placement the H4V decoder uses.
        viewPoints.add(new ViewPoint(leftBitmap, null, 0, 0));
        viewPoints.add(new ViewPoint(rightBitmap, null, 1, 0));
        multiviewImage.validateFields();
        return multiviewImage;
    }
}
