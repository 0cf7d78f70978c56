/*
 * Pairs a native tensor handle, created from the shape, with a direct native-order byte buffer on
 * the Java side that a float view reads and writes. The constructor passes the shape to nativeInit
 * through a bundle, then allocates the buffer. Each read and write first resets the view, then
 * moves it to the offset that TensorUtil.position gives for the dims. release and finalize share
 * doRelease, which frees the handle at most once by zeroing it.
 */
package com.qualcomm.qti.snpe.internal;

import com.qualcomm.qti.snpe.FloatTensor;
import com.qualcomm.qti.snpe.SnpeError;
import com.qualcomm.qti.snpe.internal.util.JniInputBundle;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A Float Tensor
 */
final class NativeFloatTensor extends FloatTensor {

    private static final int JNI_ERROR = -1;
    /**
     * 32 / 8 gives 4 bytes per float, used to size the byte buffer.
     */
    private static final int FLOAT_SIZE_BYTES = Float.SIZE / Byte.SIZE;
    private final ByteBuffer mByteBuffer;
    private final FloatBuffer mFloatBufferView;
    /**
     * Zero means no native tensor is held, either never created or already freed; release and
     * doRelease both test for it.
     */
    private long mNativeHandle;

    /**
     * Creates a Snpe float tensor
     *
     * @param shape the tensor dimensions
     */
    NativeFloatTensor(int[] shape) {
        super(shape);
        JniInputBundle inputBundle = new JniInputBundle();
        writeShape(inputBundle, shape);
        ByteBuffer byteBufferBundle = inputBundle.marshall();
        try {
            // A failure message from nativeInit is matched against SnpeError's known texts, and an
            // unmatched message yields code 0.
            mNativeHandle = nativeInit(byteBufferBundle, byteBufferBundle.capacity());
        } catch (IllegalStateException e) {
            throw SnpeError.getInstance().getSnpeNativeError(e.getMessage());
        }
        if (mNativeHandle == JNI_ERROR) {
            // No native tensor exists, so the finalizer must not release one.
            mNativeHandle = 0;
            throw SnpeError.getInstance().getIllegalError(SnpeError.Error.TENSOR_CREATION_ERROR);
        }

        // Direct byte buffer in native order holding the tensor data
        mByteBuffer = ByteBuffer.allocateDirect(TensorUtil.sizeOf(shape) * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder());
        // Float view of the ByteBuffer
        mFloatBufferView = mByteBuffer.asFloatBuffer();
    }

    /**
     * The bundle holds the rank and then each dimension, so shape {1, 3} writes 2, 1, 3.
     */
    private static void writeShape(JniInputBundle inputBundle, int[] shape) {
        inputBundle.writeInt(shape.length);
        for (int i : shape) {
            inputBundle.writeInt(i);
        }
    }

    /**
     * clear resets position and limit before positioning; put throws BufferOverflowException if
     * length runs past the buffer's end.
     */
    @Override
    public void write(float[] buffer, int srcOffset, int length, int... dims) {
        ((Buffer) mFloatBufferView).clear();
        ((Buffer) mFloatBufferView).position(TensorUtil.position(getShape(), dims));
        mFloatBufferView.put(buffer, srcOffset, length);
    }

    @Override
    public void write(float value, int... dims) {
        ((Buffer) mFloatBufferView).clear();
        ((Buffer) mFloatBufferView).position(TensorUtil.position(getShape(), dims));
        mFloatBufferView.put(value);
    }

    /**
     * Returns the requested length unchanged; get throws BufferUnderflowException rather than
     * reading fewer.
     */
    @Override
    public int read(float[] buffer, int offset, int length, int... dims) {
        ((Buffer) mFloatBufferView).clear();
        ((Buffer) mFloatBufferView).position(TensorUtil.position(getShape(), dims));
        mFloatBufferView.get(buffer, offset, length);
        return length;
    }

    @Override
    public float read(int... dims) {
        ((Buffer) mFloatBufferView).clear();
        ((Buffer) mFloatBufferView).position(TensorUtil.position(getShape(), dims));
        return mFloatBufferView.get();
    }

    /**
     * Returns the field itself, so callers share the tensor's data.
     */
    ByteBuffer asByteBuffer() {
        return mByteBuffer;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // JVM will call finalize() to de-allocate the tensor buffer if
        // it's already not been de-allocated by client
        doRelease();
    }

    @Override
    public synchronized void release() {
        if (mNativeHandle == 0) {
            throw SnpeError.getInstance().getIllegalError(SnpeError.Error.TENSOR_RELEASE_ERROR);
        } else {
            doRelease();
        }
    }

    /**
     * The handle is zeroed only after nativeRelease returns; if it throws, the handle is kept.
     */
    private void doRelease() {
        if (mNativeHandle != 0) {
            try {
                nativeRelease(mNativeHandle);
            } catch (Exception e) {
                throw SnpeError.getInstance().getSnpeNativeError(e.getMessage());
            }
            mNativeHandle = 0;
        }
    }

    long getNativeHandle() {
        return mNativeHandle;
    }

    private native long nativeInit(ByteBuffer inputBundle, int size);

    private native void nativeRelease(long nativeHandle);
}
