package com.welterex.androidsdk.photoformat;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test photos made in code. */
public final class TestPhotos {
    private TestPhotos() {
    }

    /** A colour pattern; shift moves it left, as the right view of a stereo pair. */
    public static Bitmap pattern(int width, int height, int shift) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int u = x + shift;
                bitmap.setPixel(x, y, Color.rgb((u * 9) % 256, (y * 13) % 256, ((u / 8 + y / 8) % 2) * 200));
            }
        }
        return bitmap;
    }

    /** Views side by side in one bitmap. */
    public static Bitmap tiled(Bitmap... views) {
        int width = views[0].getWidth();
        int height = views[0].getHeight();
        Bitmap result = Bitmap.createBitmap(width * views.length, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];
        for (int i = 0; i < views.length; i++) {
            views[i].getPixels(pixels, 0, width, 0, 0, width, height);
            result.setPixels(pixels, 0, width, i * width, 0, width, height);
        }
        return result;
    }

    public static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** A stereo pair of width x height views, side by side, as a JPEG. */
    public static byte[] stereoJpeg(int width, int height) {
        return jpeg(tiled(pattern(width, height, 0), pattern(width, height, 4)));
    }

    public static File write(File dir, String name, byte[]... parts) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] part : parts) {
                out.write(part);
            }
        }
        return file;
    }
}
