// Stand-in for the native library snpe-android behind com.qualcomm.qti.snpe.internal.
// NativeFloatTensor (not served anywhere): a Robolectric shadow for its natives. The tensor data
// lives in the Java ByteBuffer; the native side only checks the shape and hands out handles.
package com.selvaria.nativelibs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

@Implements(className = "com.qualcomm.qti.snpe.internal.NativeFloatTensor", isInAndroidSdk = false)
public class ShadowNativeFloatTensor {
    private static final AtomicLong sNextHandle = new AtomicLong(1);

    /**
     * The bundle holds the rank, then each dimension; a bad shape gives -1 (JNI_ERROR).
     */
    @Implementation
    protected long nativeInit(ByteBuffer inputBundle, int size) {
        if (size < 4) {
            return -1;
        }
        int rank = inputBundle.getInt(0);
        if (rank < 1 || size != (rank + 1) * 4) {
            return -1;
        }
        for (int i = 1; i <= rank; i++) {
            if (inputBundle.getInt(i * 4) < 1) {
                return -1;
            }
        }
        return sNextHandle.getAndIncrement();
    }

    @Implementation
    protected void nativeRelease(long nativeHandle) {
    }
}
