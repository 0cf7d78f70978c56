// Stand-in for the SNPE SDK's JniInputBundle (the SDK is not served anywhere): collects ints and
// hands them over as a direct native-order ByteBuffer.
package com.qualcomm.qti.snpe.internal.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class JniInputBundle {
    private final List<Integer> mInts = new ArrayList<>();

    public void writeInt(int value) {
        mInts.add(value);
    }

    public ByteBuffer marshall() {
        ByteBuffer buffer = ByteBuffer.allocateDirect(mInts.size() * 4).order(ByteOrder.nativeOrder());
        for (int value : mInts) {
            buffer.putInt(value);
        }
        buffer.rewind();
        return buffer;
    }
}
