package com.selvaria.browser;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test media made in code, and waiting while the app's threads and the main looper work. */
public final class MediaFiles {
    private MediaFiles() {
    }

    public static File jpeg(File dir, String name, long modifiedMillis) throws Exception {
        File file = new File(dir, name);
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff000000 | name.hashCode());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(modifiedMillis);
        return file;
    }

    /** A two-second test pattern video made by the host's ffmpeg. */
    public static File mp4(File dir, String name, long modifiedMillis) throws Exception {
        File file = new File(dir, name);
        dir.mkdirs();
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "quiet", "-y", "-f", "lavfi",
                "-i", "testsrc=duration=2:size=64x64", "-pix_fmt", "yuv420p", file.getAbsolutePath())
                .redirectErrorStream(true).start();
        assertTrue(ffmpeg.waitFor(60, TimeUnit.SECONDS) && ffmpeg.exitValue() == 0);
        file.setLastModified(modifiedMillis);
        return file;
    }

    /** Room refuses queries on the main thread, which the tests run on. */
    public static <T> T offMain(Callable<T> work) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(work).get();
        } finally {
            executor.shutdown();
        }
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Reads the app's media database directly, as Room refuses queries on the main thread. */
    public static int count(Context context, String from, Object... args) {
        try (Cursor cursor = MediaRoomDatabase.getDatabase(context).getOpenHelper().getReadableDatabase()
                .query("SELECT COUNT(*) FROM " + from, args)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /** The database is a process-wide singleton: every test starts with empty tables. */
    public static void clearTables(Context context) {
        MediaRoomDatabase.getDatabase(context).getOpenHelper().getWritableDatabase()
                .execSQL("DELETE FROM media_table");
        MediaRoomDatabase.getDatabase(context).getOpenHelper().getWritableDatabase()
                .execSQL("DELETE FROM selected_image_table");
    }
}
