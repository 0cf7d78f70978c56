// Stand-in for the SNPE SDK's FloatTensor (the SDK is not served anywhere): a tensor of floats
// with a fixed shape; NativeFloatTensor holds the data.
package com.qualcomm.qti.snpe;

public abstract class FloatTensor {
    private final int[] mShape;

    protected FloatTensor(int[] shape) {
        mShape = shape.clone();
    }

    public int[] getShape() {
        return mShape.clone();
    }

    public abstract void write(float[] buffer, int srcOffset, int length, int... dims);

    public abstract void write(float value, int... dims);

    public abstract int read(float[] buffer, int offset, int length, int... dims);

    public abstract float read(int... dims);

    public abstract void release();
}
