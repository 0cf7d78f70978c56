// Stand-in for the SNPE SDK's NativeBufferOutputStream (the SDK is not served anywhere): holds the
// model bytes until release().
package com.qualcomm.qti.snpe.internal.util;

import com.qualcomm.qti.snpe.SnpeError;

import java.io.ByteArrayOutputStream;

public class NativeBufferOutputStream extends ByteArrayOutputStream {
    private boolean mReleased;

    NativeBufferOutputStream(int size) {
        super(size);
    }

    @Override
    public synchronized byte[] toByteArray() {
        if (mReleased) {
            throw SnpeError.getInstance().getIllegalError(SnpeError.Error.BUFFER_STREAM_ACCESS_ERROR);
        }
        return super.toByteArray();
    }

    public synchronized void release() {
        if (mReleased) {
            throw SnpeError.getInstance().getIllegalError(SnpeError.Error.BUFFER_OS_RELEASE_ERROR);
        }
        mReleased = true;
        buf = new byte[0];
        count = 0;
    }
}
