// Stand-in for the SNPE SDK's internal TensorUtil (the SDK is not served anywhere): element count
// of a shape and the flat position of a (possibly leading-only) index.
package com.qualcomm.qti.snpe.internal;

final class TensorUtil {
    private TensorUtil() {
    }

    static int sizeOf(int[] shape) {
        int size = 1;
        for (int dim : shape) {
            size *= dim;
        }
        return size;
    }

    /**
     * Row-major position of dims in shape; dimensions not given count as 0, so {0} is the start.
     */
    static int position(int[] shape, int[] dims) {
        if (dims.length > shape.length) {
            throw new IllegalArgumentException("Index has more dimensions than the tensor");
        }
        int position = 0;
        for (int i = 0; i < shape.length; i++) {
            int index = i < dims.length ? dims[i] : 0;
            if (index < 0 || index >= shape[i]) {
                throw new IndexOutOfBoundsException("Index " + index + " out of dimension " + shape[i]);
            }
            position = position * shape[i] + index;
        }
        return position;
    }
}
