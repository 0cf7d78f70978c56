/*
 * Builds the trailer format that H4vBinaryJpegDecoder reads. The primary view's albedo becomes the
 * leading JPEG, and every other bitmap is compressed to JPEG and stored as an id-tagged record. A
 * Gson-serialized JSON record ties views to those ids, and version 4.1 is stamped in. The file is
 * written as the source JPEG, the record count, each id, length and data, then the trailer size
 * and the 2-byte signature.
 */
package com.welterex.androidsdk.h4v_jpg;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.MultiviewImageEncoder;
import com.welterex.androidsdk.photoformat.ViewPoint;
import com.welterex.androidsdk.photoformat.utils.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class H4vBinaryJpegEncoder extends MultiviewImageEncoder {

    public static byte[] compressToJpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
        return outStream.toByteArray();
    }

    @Override
    public byte[] encode(MultiviewImage multiviewImage, int quality) {
        ThreadUtils.assertBackgroundThread();
        multiviewImage.validateFields();

        H4vBinaryMeta h4vBinaryMeta = new H4vBinaryMeta();
        h4vBinaryMeta.setIntField(H4vXmpProperty.MAJOR_VERSION, 4);
        h4vBinaryMeta.setIntField(H4vXmpProperty.MINOR_VERSION, 1);

        H4vJsonTopLevelContainer json = new H4vJsonTopLevelContainer();
        json.views = new H4vJsonCameraView[multiviewImage.getViewPoints().size()];

        //Image field ids start above 1000000
        int id = 1000000;
        for (int i = 0; i < multiviewImage.getViewPoints().size(); i++) {
            ViewPoint currViewPoint = multiviewImage.getViewPoints().get(i);
            json.views[i] = new H4vJsonCameraView();

            //Special case: use the app1 image if this is the primary view
            if (currViewPoint.isPrimaryView()) {
                h4vBinaryMeta.source = compressToJpeg(currViewPoint.getAlbedo(), quality);
                // Each primary view overwrites source, so the last one found wins.
                json.views[i].albedoId = H4vBinaryMeta.SOURCE_ID; //-1
            } else {
                id++;
                h4vBinaryMeta.setField(id, compressToJpeg(currViewPoint.getAlbedo(), quality));
                json.views[i].albedoId = id;
            }

            if (currViewPoint.getDisparity() != null) {
                id++;
                h4vBinaryMeta.setField(id, compressToJpeg(currViewPoint.getDisparity(), quality));
                //A single view stores its disparity as mono disparity
                if (multiviewImage.getViewPoints().size() == 1) {
                    json.views[i].monodisparityId = id;
                } else {
                    json.views[i].disparityId = id;
                }
            }

            json.views[i].xLocation = currViewPoint.getLocation().x;
            json.views[i].yLocation = currViewPoint.getLocation().y;
        }
        json.convergence = multiviewImage.getConvergence();
        json.gain = multiviewImage.getGain();
        json.depthOfField = multiviewImage.getDepthOfFieldMultiplier();
        json.preConvergence = multiviewImage.getPreConvergence();
        json.disparitySource = multiviewImage.getDisparitySource();
        json.isCAI = multiviewImage.getIsCAI();

        //Store the JSON metadata
        Gson gson = new Gson();
        byte[] jsonBytes = gson.toJson(json).getBytes();
        // The JSON record lands after the version and image records, since setField appends new
        // ids at the end.
        h4vBinaryMeta.setField(H4vXmpProperty.JSON_META.index, jsonBytes);

        byte[] output;
        try {
            //Compute the trailer size
            int totalSize = 4; //4 for property count
            //Each field is a 4 byte ID, a 4 byte length, and then the data itself
            for (int i = 0; i < h4vBinaryMeta.fields.size(); i++) {
                totalSize += h4vBinaryMeta.fields.get(i).data.length + 4 + 4;
            }
            totalSize += 2+4; //Room for signature and trailer size

            ByteArrayOutputStream bytePreStream = new ByteArrayOutputStream(totalSize);
            DataOutputStream preStream = new DataOutputStream(bytePreStream);
            preStream.write(h4vBinaryMeta.source);

            //Save the binary trailer
            preStream.writeInt(h4vBinaryMeta.fields.size());
            for (int i = 0; i < h4vBinaryMeta.fields.size(); i++) {
                preStream.writeInt(h4vBinaryMeta.fields.get(i).id);
                preStream.writeInt(h4vBinaryMeta.fields.get(i).data.length);
                preStream.write(h4vBinaryMeta.fields.get(i).data);
            }
            preStream.writeInt(totalSize);
            preStream.writeShort(7706); // Trailer signature

            output = bytePreStream.toByteArray();
        } catch (IOException e) {
            // On an IOException the output is the plain JPEG with no trailer.
            output = h4vBinaryMeta.source; //Fall back to the plain JPEG
        }

        return output;
    }
}
