// Stand-in for the device's media framework behind android.media.MediaMetadataRetriever, whose
// Robolectric shadow decodes no frames: a Robolectric shadow that reads the video's size and
// rotation with the host's ffprobe and decodes the frame at the asked time with the host's ffmpeg
// (Debian's ffmpeg package). It has only the members that Glide's video decoder calls.
package com.selvaria.nativelibs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {
    private String mPath;
    private File mCopy;

    /**
     * Reads from the file that the descriptor is open on, as /proc/self/fd names it; the whole
     * file, as a file Uri's descriptor gives it (offset 0).
     */
    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        int number = ReflectionHelpers.getField(fd, "fd");
        try {
            mPath = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)).toString();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Reads from a copy of the data source's bytes, kept until release. */
    @Implementation
    protected void setDataSource(MediaDataSource dataSource) {
        try {
            mCopy = File.createTempFile("retriever", ".media");
            try (FileOutputStream out = new FileOutputStream(mCopy)) {
                byte[] buffer = new byte[8192];
                long position = 0;
                int n;
                while ((n = dataSource.readAt(position, buffer, 0, buffer.length)) > 0) {
                    out.write(buffer, 0, n);
                    position += n;
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        mPath = mCopy.getPath();
    }

    @Implementation
    protected void release() {
        if (mCopy != null) {
            mCopy.delete();
        }
    }

    /** The first video stream's width, height or clockwise rotation; null for other keys. */
    @Implementation
    protected String extractMetadata(int keyCode) {
        String entry = keyCode == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH ? "stream=width"
                : keyCode == MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT ? "stream=height"
                : keyCode == MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION ? "stream_side_data=rotation" : null;
        byte[] out = entry == null ? null : run("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", entry, "-of", "default=nw=1:nk=1", mPath);
        String value = out == null ? "" : new String(out, StandardCharsets.UTF_8).trim();
        if (keyCode == MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) {
            // ffprobe gives the display matrix's counter-clockwise angle.
            return String.valueOf(Math.floorMod(-(value.isEmpty() ? 0 : (int) Math.round(Double.parseDouble(value))), 360));
        }
        return value.isEmpty() ? null : value;
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        return frame(timeUs, "null");
    }

    /** The frame scaled to fit within the given size, keeping its aspect ratio. */
    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        return frame(timeUs, "scale=" + dstWidth + ":" + dstHeight + ":force_original_aspect_ratio=decrease");
    }

    /** The frame shown at timeUs (any negative time: the first), or null past the end. */
    private Bitmap frame(long timeUs, String filter) {
        byte[] png = run("ffmpeg", "-v", "error", "-ss", Math.max(timeUs, 0) + "us", "-i", mPath,
                "-frames:v", "1", "-vf", filter, "-f", "image2pipe", "-vcodec", "png", "-");
        return png == null || png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private static byte[] run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] out = process.getInputStream().readAllBytes();
            return process.waitFor() == 0 ? out : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
