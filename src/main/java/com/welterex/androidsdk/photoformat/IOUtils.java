package com.welterex.androidsdk.photoformat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
    /**
     * Returns null once more than maxBytes have been read. The check runs after each chunk, so up
     * to 1KB past the limit is buffered before giving up.
     */
    public static byte[] readBytesUpTo(InputStream is, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        byte[] buffer = new byte[1_024]; // Just read in 1KB at a time.
        int bytesSoFar = 0;
        int c;
        while ((c = is.read(buffer)) != -1) {
            output.write(buffer, 0, c);
            bytesSoFar += c;
            if (bytesSoFar > maxBytes) {
                return null; // Bail early if we know we have hit the max.
            }
        }

        return output.toByteArray();
    }

    public static byte[] toByteArray(InputStream is) throws IOException {
        return readBytesUpTo(is, Integer.MAX_VALUE);
    }
}
