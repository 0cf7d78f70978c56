/*
 * Finds the embedded images of an MPO file by scanning its bytes for JPEG start markers. When
 * exactly two are found, it decodes each from its offset into a two-view MultiviewImage with no
 * disparity. The file type is recognized only from a .mpo file name, since the byte-array check
 * never matches. The Context-based decode comes from the base class, which reads the URI and calls
 * the byte-array decode here.
 */
package com.welterex.androidsdk.photoformat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.selvaria.browser.URIHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Converts an MPO file into a MultiviewImage.
 *
 */
public class MPODecoder extends MultiviewImageDecoder {
    @Override
    public MultiviewImage unsafeDecode(byte[] imageBytes, int maxPreviewResolution) {
        MultiviewImage results = new MultiviewImage();
        List<Long> bitmapOffsets = new ArrayList<>();
        try (BufferedInputStream is = new BufferedInputStream(new ByteArrayInputStream(imageBytes))) {
            // A JPEG start-of-image marker followed by an APP0 segment marker; the next array is
            // the same with APP1.
            byte[] sniffMarker1 = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0};
            byte[] sniffMarker2 = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe1};
            byte[] byteBuffer = new byte[4096];
            long totalBytesRead = 0;
            int bytesRead;
            while ((bytesRead = is.read(byteBuffer, 0, byteBuffer.length)) > 0) {
                // At most one offset is recorded per 4096-byte chunk, and the APP0 form is
                // searched before APP1. The file offset is the chunk's start plus the index: a
                // match at index 100 of the second chunk gives 4196.
                int marker = indexOfMarker(byteBuffer, sniffMarker1, 0, bytesRead);
                if (marker == -1) {
                    marker = indexOfMarker(byteBuffer, sniffMarker2, 0, bytesRead);
                }
                if (marker >= 0) {
                    bitmapOffsets.add(marker + totalBytesRead);
                }
                totalBytesRead += bytesRead;
            }

            // Any count other than two, including zero, returns null so other decoders can be
            // tried.
            if (bitmapOffsets.size() != 2) {
                return null;
            }

            Bitmap albedo0 = decodeBitmapAt(imageBytes, bitmapOffsets.get(0), maxPreviewResolution);
            Bitmap albedo1 = decodeBitmapAt(imageBytes, bitmapOffsets.get(1), maxPreviewResolution);

            // The first image sits at (0,0), which ViewPoint treats as the primary view, and the
            // second one unit to the right.
            results.getViewPoints().add(new ViewPoint(albedo0, null, 0f, 0f));
            results.getViewPoints().add(new ViewPoint(albedo1, null, 1f, 0f));
        } catch (Exception e) {
            // Failures become unchecked, so unsafeDecode callers see them and decode() logs them
            // and returns null.
            throw new RuntimeException(e);
        }

        return results;
    }

    // Returns -1 if the marker is not found.
    public static int indexOfMarker(byte[] byteBuffer, byte[] marker, int start, int end) {
        // The last start index is end minus the marker length, so the whole marker fits before
        // end; a range shorter than the marker returns -1 at once.
        for (int i = start; i < end - marker.length + 1; i++) {
            boolean markerFound = true;
            for (int j = 0; j < marker.length; j++) {
                if (byteBuffer[i + j] != marker[j]) {
                    markerFound = false;
                    break;
                }
            }
            if (markerFound) {
                return i;
            }
        }

        return -1;
    }

    public static Bitmap decodeBitmapAt(byte[] imageInBytes, long offset, int maxPreviewResolution) {
        try (InputStream is = new BufferedInputStream(new ByteArrayInputStream(imageInBytes))) {

            // A short skip means the offset cannot be reached, and null is returned instead of
            // decoding from the wrong place.
            if (is.skip(offset) == offset) {
                Bitmap rawBitmap = BitmapFactory.decodeStream(is);
                return BitmapUtil.rescaleForResolution(rawBitmap, maxPreviewResolution);
            } else {
                return null;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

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
        // Locale.ROOT keeps the lowercase conversion independent of the device language, so
        // IMG.MPO matches as well as img.mpo.
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".mpo")) {
            return null;
        }
        return MultiviewFileType.MPO;
    }
}
