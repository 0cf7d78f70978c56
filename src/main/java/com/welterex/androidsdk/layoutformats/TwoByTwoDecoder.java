/*
 * Decodes a 2x2 grid image into four views by cutting one bitmap into quadrants. As with the 2x1
 * decoder, detection uses only the URI's file name, which needs a supported extension and "_2x2",
 * and the byte-array methods always return null. Sizing runs a bounds-only pass and subsamples,
 * then rescales to four times the per-view pixel budget before the split.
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
 * A decoder of 2x2 files. Four images arranged in a grid, one per quadrant.
 * The quadrants are interpreted as views 0 to 3 in reading order from top left
 * to bottom right. `_2x2` must appear in the file name for this decoder to activate.
 */
public class TwoByTwoDecoder extends MultiviewImageDecoder{
    /**
     * Unlike the 2x1 list, .jps is not accepted.
     */
    public static final List<String> supportedExtensions = Arrays.asList(".png", ".jpg", ".jpeg", ".webp");

    @Override
    public MultiviewFileType getFileType(byte[] data) {
        return null;
    }

    @Override
    public MultiviewFileType getFileType(Context context, Uri uri) {
        String fileName = URIHelper.getFileName(context, uri);
        if (fileName == null) {
            return null;
        }

        // The name is lower-cased with Locale.ROOT, so "Trip_2X2.PNG" becomes "trip_2x2.png" and
        // matches.
        String lowerCaseFileName = fileName.toLowerCase(Locale.ROOT);
        boolean isSupportedExtension = supportedExtensions.stream().anyMatch(lowerCaseFileName::endsWith);
        if (!isSupportedExtension) {
            return null;
        }

        if (!lowerCaseFileName.contains("_2x2")) {
            return null;
        }

        return MultiviewFileType.TWO_BY_TWO;
    }

    @Override
    public MultiviewImage unsafeDecode(byte[] file, int resolution) {
        return null;
    }

    @Override
    public MultiviewImage unsafeDecode(Context context, Uri fileUri, int maxPixelCount, ImageLayoutType layoutType) {
        // Passing any layoutType skips the name check and decodes the image as a grid; its value
        // is not otherwise read.
        if (layoutType == null && getFileType(context, fileUri) != MultiviewFileType.TWO_BY_TWO) {
            // Not a 2x2 file.
            return null;
        }

        Bitmap image;
        try (InputStream is = context.getContentResolver().openInputStream(fileUri)) {
            if (is == null) {
                return null;
            }
            // Buffering gives mark/reset support, which the content resolver's stream may lack.
            InputStream bufferedStream = new BufferedInputStream(is);
            BitmapFactory.Options options = new BitmapFactory.Options();

            if (maxPixelCount > 0) {
                options.inJustDecodeBounds = true;
                // A mark limit of Integer.MAX_VALUE keeps everything the bounds pass consumes, so
                // reset can return to the start.
                bufferedStream.mark(Integer.MAX_VALUE);
                BitmapFactory.decodeStream(bufferedStream, null, options);

                // Four views share the image, so the budget is multiplied by 4 to leave each
                // quadrant near maxPixelCount.
                options.inSampleSize = getDecodeScalar(options.outHeight * options.outWidth, maxPixelCount * 4);
                options.inJustDecodeBounds = false;
                bufferedStream.reset();
            }

            image = BitmapFactory.decodeStream(bufferedStream, null, options);
        } catch (IOException e) {
            // Any I/O failure is logged and reported as null.
            e.printStackTrace();
            return null;
        }

        if (image == null) {
            return null;
        }

        if (maxPixelCount > 0) {
            // The final rescale to the four-view budget happens before splitting, so all quadrants
            // get the same size.
            image = BitmapUtil.rescaleForResolution(image, maxPixelCount * 4);
        }

        // Quadrant sizes use integer halves, so odd dimensions lose the last row or column. For
        // example, 2001x1001 gives four 1000x500 views at offsets 0 and 1000 across and 0 and 500
        // down.
        Bitmap topLeftBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
        Bitmap topRightBitmap = Bitmap.createBitmap(image, image.getWidth() / 2, 0, image.getWidth() / 2, image.getHeight() / 2);
        Bitmap bottomLeftBitmap = Bitmap.createBitmap(image, 0, image.getHeight() / 2, image.getWidth() / 2, image.getHeight() / 2);
        Bitmap bottomRightBitmap = Bitmap.createBitmap(image, image.getWidth() / 2, image.getHeight() / 2, image.getWidth() / 2, image.getHeight() / 2);

        MultiviewImage multiviewImage = new MultiviewImage();
        List<ViewPoint> viewPoints = multiviewImage.getViewPoints();
        // All four views lie on one row at x 0 to 3, in top-left, top-right, bottom-left,
        // bottom-right order, not on a 2x2 grid of locations.
        viewPoints.add(new ViewPoint(topLeftBitmap, null, 0, 0));
        viewPoints.add(new ViewPoint(topRightBitmap, null, 1, 0));
        viewPoints.add(new ViewPoint(bottomLeftBitmap, null, 2, 0));
        viewPoints.add(new ViewPoint(bottomRightBitmap, null, 3, 0));
        // Validation runs only after all four views are added.
        multiviewImage.validateFields();
        return multiviewImage;
    }
}
