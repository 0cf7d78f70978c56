/*
 * Runs the image bundle loading task on a side-by-side stereo JPEG and checks both of its
 * callbacks. The multiview image carries a disparity on its first two view points. The quad bitmap
 * doubles each dimension into a 2x2 grid: the top-left and bottom-right cells are the input's left
 * and right views, and the top-right cell differs from the left view. The test blocks on the quad
 * callback with waitUntil, which keeps the main looper running while the task works on the thread
 * pool.
 */
package com.selvaria.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.TestPhotos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ImageBundleLoadingAsyncTaskTest {

    /**
     * Copies the width-by-height region at (x, y) into a row-major array whose stride is the
     * width. Two calls give equal arrays only when the regions match pixel for pixel.
     */
    private static int[] pixels(Bitmap bitmap, int x, int y, int width, int height) {
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, x, y, width, height);
        return pixels;
    }

    @Test
    public void sideBySidePhotoBecomesQuadOfItsViews() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] jpeg = TestPhotos.stereoJpeg(64, 48);
        File file = TestPhotos.write(context.getCacheDir(), "pair_2x1.jpg", jpeg);
        AtomicReference<MultiviewImage> image = new AtomicReference<>();
        AtomicReference<Bitmap> quad = new AtomicReference<>();

        // The task runs on the thread pool executor so the test thread stays free to idle the main
        // looper.
        new ImageBundleLoadingAsyncTask(context, Uri.fromFile(file), -1, -1, true,
                new ImageBundleLoadingAsyncTask.ImageBundleLoadingListener() {
                    @Override
                    public void onQuadBitmapLoaded(Bitmap bitmap) {
                        quad.set(bitmap);
                    }

                    @Override
                    public void onMultiViewImageLoaded(MultiviewImage multiviewImage) {
                        image.set(multiviewImage);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        MediaFiles.waitUntil(() -> quad.get() != null);

        assertNotNull(image.get().getViewPoints().get(0).getDisparity());
        assertNotNull(image.get().getViewPoints().get(1).getDisparity());
        // The decoded pair is 128x48, two 64x48 views. The quad is 2 x 64 = 128 wide and 2 x 48 =
        // 96 high.
        assertEquals(128, quad.get().getWidth());
        assertEquals(96, quad.get().getHeight());
        // The outer views are the input views themselves; the ones between are made from them.
        Bitmap pair = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int[] left = pixels(pair, 0, 0, 64, 48);
        int[] right = pixels(pair, 64, 0, 64, 48);
        // The views must differ first; otherwise the cell checks below could pass with the cells
        // in the wrong places.
        assertFalse(Arrays.equals(left, right));
        assertArrayEquals(left, pixels(quad.get(), 0, 0, 64, 48));
        // The bottom-right cell starts at (64, 48), one view width across and one view height
        // down.
        assertArrayEquals(right, pixels(quad.get(), 64, 48, 64, 48));
        // The top-right cell at (64, 0) is not a copy of the left view.
        assertFalse(Arrays.equals(left, pixels(quad.get(), 64, 0, 64, 48)));
    }
}
