/*
 * Keeps the source JPEG bytes and an ordered list of id-tagged byte records for the trailer
 * format. Setters replace the data of the first record with a matching id or append a new one, so
 * ids set through them stay unique. Getters scan linearly and fall back to 0 or an empty array
 * when an id is absent. Integers are stored as 4-byte big-endian values, ByteBuffer's default
 * order.
 */
package com.welterex.androidsdk.h4v_jpg;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class H4vBinaryMeta {
    /**
     * In the view JSON, SOURCE_ID points a view's albedo at source instead of at a record.
     */
    public static final int SOURCE_ID = -1;
    public byte[] source;

    public ArrayList<MetaField> fields = new ArrayList<>();
    /**
     * An id equal to EMPTY_ID means the view has no such image.
     */
    public static final int EMPTY_ID = 0;

    public void setIntField(H4vXmpProperty field, int data) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).id == field.index) {
                fields.get(i).data = ByteBuffer.allocate(4).putInt(data).array();
                return;
            }
        }
        MetaField result = new MetaField();
        result.id = field.index;
        result.data = ByteBuffer.allocate(4).putInt(data).array();
        fields.add(result);
    }

    public void setField(int id, byte[] data) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).id == id) {
                fields.get(i).data = data;
                return;
            }
        }
        MetaField result = new MetaField();
        result.id = id;
        result.data = data;
        fields.add(result);
    }

    public int getIntField(H4vXmpProperty field) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).id == field.index) {
                return parseInt(fields.get(i).data);
            }
        }
        return 0;
    }

    public byte[] getField(int id) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).id == id) {
                return fields.get(i).data;
            }
        }
        return new byte[0];
    }
    public static int parseInt(byte[] data) {
        if (data.length != 4) {
            throw new AssertionError("Must have 4 bytes.");
        }
        return ByteBuffer.wrap(data).getInt();
    }

    public static float parseFloat(byte[] data) {
        if (data.length != 4) {
            throw new AssertionError("Must have 4 bytes.");
        }
        return ByteBuffer.wrap(data).getFloat();
    }
}
