/*
 * Decodes a JPEG that carries a binary trailer after its image data. The file ends with a 2-byte
 * signature preceded by a 4-byte trailer size, and the trailer starts with a field count followed
 * by id, length and data records. getFileType reads only the major and minor version records to
 * accept the file. unsafeDecode reads every record, decodes the leading JPEG as the base image,
 * parses the JSON record with Gson and decodes each view's albedo and disparity JPEGs by the ids
 * it names. decodeBitmap does the per-image work, and the result is aspect-normalized and
 * validated before return.
 */
package com.welterex.androidsdk.h4v_jpg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.google.gson.Gson;
import com.welterex.androidsdk.photoformat.BitmapUtil;
import com.welterex.androidsdk.photoformat.DisparitySource;
import com.welterex.androidsdk.photoformat.MultiviewFileType;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.MultiviewImageDecoder;
import com.welterex.androidsdk.photoformat.ViewPoint;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

public class H4vBinaryJpegDecoder extends MultiviewImageDecoder {

    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, only fills outWidth and
     * outHeight, which feed the aspect check and the sample size; the second decodes pixels. A
     * targetResolution of 0 or less leaves inSampleSize at its default.
     */
    public final Bitmap decodeBitmap(byte[] bitmapData, int targetResolution, boolean checkAspectRatio, float aspectRatio) {
        final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, bitmapOptions);
        if (checkAspectRatio) {
            float currAspect = (float) bitmapOptions.outWidth / bitmapOptions.outHeight;
            // Float equality is exact. For example, 1000x750 (1.3333334) passes against a
            // 4000x3000 reference, but 1001x750 throws.
            if (currAspect != aspectRatio) {
                throw new IllegalStateException("All aspect ratios must match");
            }
        }
        if (targetResolution > 0) {
            bitmapOptions.inSampleSize = getDecodeScalar(bitmapOptions.outWidth * bitmapOptions.outHeight, targetResolution);
        }
        bitmapOptions.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, bitmapOptions);
        bmp = BitmapUtil.rescaleForResolution(bmp, targetResolution);
        return bmp;
    }

    @Override
    public MultiviewFileType getFileType(byte[] buff) {
        DataInputStream dis = null;
        Pair<Integer, Integer> majorMinor = null;
        try {
            dis = new DataInputStream(new ByteArrayInputStream(buff));
            try {
                // Positions are absolute offsets from the buffer start: the signature is the last
                // 2 bytes and the trailer size sits in the 4 bytes before it. Example: a
                // 10,000-byte buffer with trailer size 500 reads the size at 9994 and starts the
                // trailer at 9500.
                final int trailerOffset = buff.length;
                dis.skip(trailerOffset - 2);
                int trailerTest = dis.readUnsignedShort();
                if (trailerTest == 7706) { // Trailer signature
                    // OK
                    dis.reset();
                    dis.skipBytes(trailerOffset - (4+2)); //Seek to trailer size field
                    int trailerSize = dis.readInt();

                    dis.reset();
                    dis.skipBytes(trailerOffset - trailerSize); //Seek to the start of the trailer

                    int majorVersion = -1;
                    int minorVersion = -1;

                    int totalFields = dis.readInt();
                    // Only the two version records are decoded, and any other record is skipped by
                    // its length. A version record must hold exactly 4 bytes, or parseInt throws
                    // an AssertionError, which is not caught here.
                    for (int i = 0; i < totalFields; i++) {
                        int id = dis.readInt();
                        int len = dis.readInt();
                        if (id == H4vXmpProperty.MAJOR_VERSION.index) {
                            if (len < 0 || len > dis.available()) {
                                // Version length does not fit the remaining data
                                return null;
                            }
                            byte[] data = new byte[len];
                            if (dis.read(data) != len) {
                                // Version data had too few bytes
                                return null;
                            }
                            majorVersion = H4vBinaryMeta.parseInt(data); //Data should be 4 bytes too
                        } else if (id == H4vXmpProperty.MINOR_VERSION.index) {
                            if (len < 0 || len > dis.available()) {
                                // Version length does not fit the remaining data
                                return null;
                            }
                            byte[] data = new byte[len];
                            if (dis.read(data) != len) {
                                // Version data had too few bytes
                                return null;
                            }
                            minorVersion = H4vBinaryMeta.parseInt(data); //Data should be 4 bytes too
                        } else {
                            dis.skipBytes(len);
                        }
                    }

                    // Both versions must be present. Missing either one, or a buffer without the
                    // signature, leaves majorMinor null.
                    if (minorVersion < 0 || majorVersion < 0) {
                        // Either the major or the minor version are missing
                        return null;
                    } else {
                        majorMinor = new Pair<>(majorVersion, minorVersion);
                    }
                }
            } finally {
                if (dis != null) {
                    dis.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (majorMinor == null) {
            return null;
        }
        // Any major version up to 4 is accepted here, while unsafeDecode throws for majors below
        // 3.
        if (majorMinor.first <= 4) {
            return MultiviewFileType.H4V_BINARY;
        } else {
            return null;
        }
    }

    @Override
    public MultiviewImage unsafeDecode(byte[] bytes, int targetResolution) {
        H4vBinaryMeta storedMeta = null;

        DataInputStream dis;

        try {
            dis = new DataInputStream(new ByteArrayInputStream(bytes));
            final int trailerOffset = bytes.length;
            dis.skip(trailerOffset - 2);
            int trailerTest = dis.readUnsignedShort();
            if (trailerTest == 7706) { // Trailer signature
                // OK
                dis.reset();
                dis.skipBytes(trailerOffset - (4+2)); //Seek to trailer size field
                int trailerSize = dis.readInt();
                dis.reset();
                dis.skipBytes(trailerOffset - trailerSize); //Seek to the start of the trailer

                storedMeta = new H4vBinaryMeta();
                // The bytes before the trailer are the plain JPEG, which becomes the base image.
                storedMeta.source = Arrays.copyOf(bytes, trailerOffset - trailerSize); //Base JPEG data before the trailer
                int totalFields = dis.readInt();
                // Records are kept in file order. A length that is negative or larger than what
                // remains, or a short read, discards everything, and the method returns null.
                for (int i = 0; i < totalFields; i++) {
                    MetaField currMeta = new MetaField();
                    storedMeta.fields.add(currMeta);
                    currMeta.id = dis.readInt();
                    int len = dis.readInt();
                    if (len < 0 || len > dis.available()) {
                        storedMeta = null;
                        break;
                    }
                    currMeta.data = new byte[len];
                    if (dis.read(currMeta.data) != len) {
                        storedMeta = null;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            storedMeta = null;
        }

        if (storedMeta == null) {
            return null;
        }

        MultiviewImage multiviewImage = new MultiviewImage();
        // The base image is decoded with no aspect check, before the JSON record is even looked
        // for.
        Bitmap baseBitmap = decodeBitmap(storedMeta.source, targetResolution, false, -1f);

        //H4Vjson record
        boolean hasJsonRecord = false;
        for (int i = 0; i < storedMeta.fields.size(); i++) {
            if (storedMeta.fields.get(i).id == H4vXmpProperty.JSON_META.index) {
                hasJsonRecord = true;
                break;
            }
        }
        if (!hasJsonRecord) {
            return null;
        }

        // getIntField returns 0 for a missing record, so a file without a major version falls into
        // the below-3 exception.
        int majorVer = storedMeta.getIntField(H4vXmpProperty.MAJOR_VERSION);
        int minorVer = storedMeta.getIntField(H4vXmpProperty.MINOR_VERSION);
        if (majorVer < 3) {
            throw new IllegalStateException("Unexpected major version: " + majorVer);
        } else if (majorVer > 4) {
            // Newer major versions are not supported
            return null;
        }

        // The JSON bytes become a String in the platform default charset.
        String fullJSON = new String(storedMeta.getField(H4vXmpProperty.JSON_META.index));
        Gson gson = new Gson();
        H4vJsonTopLevelContainer json = gson.fromJson(fullJSON, H4vJsonTopLevelContainer.class);
        multiviewImage.setConvergence(json.convergence);
        multiviewImage.setGain(json.gain);
        multiviewImage.setDepthOfFieldMultiplier(json.depthOfField);
        multiviewImage.setPreConvergence(json.preConvergence);
        multiviewImage.setIsCAI(json.isCAI);
        DisparitySource disp = json.disparitySource;
        // Gson leaves disparitySource null when the JSON omits it, so UNKNOWN is stored instead.
        if (disp == null) {
            multiviewImage.setDisparitySource(DisparitySource.UNKNOWN);
        } else {
            multiviewImage.setDisparitySource(disp);
        }

        final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bitmapOptions);
        // BitmapFactory sets outWidth and outHeight to -1 when the bounds decode fails. The ratio
        // is taken from the whole buffer, whose leading JPEG is the base image.
        if (bitmapOptions.outWidth == -1 || bitmapOptions.outHeight == -1) {
            throw new IllegalStateException();
        }
        float aspectRatio = (float) bitmapOptions.outWidth / bitmapOptions.outHeight;

        // Matching aspect ratios are only enforced from version 4.1 on.
        if (majorVer + 0.1f * minorVer >= 4.1f) {
            for (int i = 0; i < json.views.length; i++) {
                H4vJsonCameraView currView = json.views[i];
                Bitmap albedo = null;
                Bitmap disparity = null;
                Bitmap monoDisparity = null;

                //First test if this view is the app1 image, if so just use the app1 image
                if (currView.albedoId == H4vBinaryMeta.SOURCE_ID) {
                    albedo = baseBitmap;
                } else if (currView.albedoId != H4vBinaryMeta.EMPTY_ID) {
                    albedo = decodeBitmap(storedMeta.getField(currView.albedoId), targetResolution, true, aspectRatio);
                }
                Objects.requireNonNull(albedo);
                // Disparity and mono disparity are optional; an id of 0 leaves them null in the
                // ViewPoint.
                if (currView.disparityId != H4vBinaryMeta.EMPTY_ID) {
                    disparity = decodeBitmap(storedMeta.getField(currView.disparityId), targetResolution, true, aspectRatio);
                }
                if (currView.monodisparityId != H4vBinaryMeta.EMPTY_ID) {
                    monoDisparity = decodeBitmap(storedMeta.getField(currView.monodisparityId), targetResolution, true, aspectRatio);
                }

                ViewPoint currViewPoint = new ViewPoint(albedo, disparity, monoDisparity, currView.xLocation, currView.yLocation);
                multiviewImage.getViewPoints().add(currViewPoint);
            }
        } else {
            for (int i = 0; i < json.views.length; i++) {
                H4vJsonCameraView currView = json.views[i];
                Bitmap albedo = null;
                Bitmap disparity = null;
                Bitmap monoDisparity = null;

                //First test if this view is the app1 image, if so just use the app1 image
                if (currView.albedoId == H4vBinaryMeta.SOURCE_ID) {
                    albedo = baseBitmap;
                } else if (currView.albedoId != H4vBinaryMeta.EMPTY_ID) {
                    albedo = decodeBitmap(storedMeta.getField(currView.albedoId), targetResolution, false, aspectRatio);
                }
                Objects.requireNonNull(albedo);
                if (currView.disparityId != H4vBinaryMeta.EMPTY_ID) {
                    disparity = decodeBitmap(storedMeta.getField(currView.disparityId), targetResolution, false, aspectRatio);
                }
                if (currView.monodisparityId != H4vBinaryMeta.EMPTY_ID) {
                    monoDisparity = decodeBitmap(storedMeta.getField(currView.monodisparityId), targetResolution, false, aspectRatio);
                }

                ViewPoint currViewPoint = new ViewPoint(albedo, disparity, monoDisparity, currView.xLocation, currView.yLocation);
                multiviewImage.getViewPoints().add(currViewPoint);
            }
        }

        // Some created photos may not have matching aspect ratios, so compensate for that here
        AspectRatioUtil.normalizeAspectRatios(multiviewImage);
        multiviewImage.validateFields();

        return multiviewImage;
    }
}
