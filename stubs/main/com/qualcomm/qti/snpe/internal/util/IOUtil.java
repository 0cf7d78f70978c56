// Stand-in for the SNPE SDK's IOUtil (the SDK is not served anywhere): reads a model stream into a
// NativeBufferOutputStream.
package com.qualcomm.qti.snpe.internal.util;

import com.qualcomm.qti.snpe.SnpeError;

import java.io.IOException;
import java.io.InputStream;

public final class IOUtil {
    private IOUtil() {
    }

    public static NativeBufferOutputStream bufferFromStream(InputStream stream, int size) throws IOException {
        if (stream == null) {
            throw SnpeError.getInstance().getIllegalError(SnpeError.Error.IO_STREAM_NULL_ERROR);
        }
        if (size <= 0) {
            throw SnpeError.getInstance().getIllegalError(SnpeError.Error.IO_MODEL_SIZE_INVALID_ERROR);
        }
        NativeBufferOutputStream output = new NativeBufferOutputStream(size);
        byte[] chunk = new byte[8192];
        int total = 0;
        while (total < size) {
            int read = stream.read(chunk, 0, Math.min(chunk.length, size - total));
            if (read < 0) {
                break;
            }
            output.write(chunk, 0, read);
            total += read;
        }
        if (total != size) {
            output.release();
            throw SnpeError.getInstance().getIOError(SnpeError.Error.IO_SIZE_MISMATCH_ERROR);
        }
        return output;
    }
}
