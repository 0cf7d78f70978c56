/*
 * Checks DofProcessor with GLES20 shadowed by Gpu, which fills every glReadPixels call with a
 * fixed frame and records the texture names given to glDeleteTextures. A 4 x 3 pattern is
 * processed and the processor released. The result's colours and the count of deleted textures are
 * then checked.
 */
package com.welterex.dof;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import com.welterex.androidsdk.photoformat.TestPhotos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DofProcessorTest.Gpu.class)
public class DofProcessorTest {
    /** The GPU's part: a frame read back (a red row, then green ones) and the deleted textures. */
    @Implements(GLES20.class)
    public static class Gpu extends ShadowGLES20 {
        /**
         * Static, so it outlives each call and each test, which is why the test clears it before
         * processing.
         */
        static final Set<Integer> sDeleted = new HashSet<>();

        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
            // Bytes R, G, B, A per pixel, the framebuffer's bottom row (the bitmap's top) first.
            ByteBuffer bytes = ByteBuffer.allocate(width * height * 4).order(ByteOrder.nativeOrder());
            for (int i = 0; i < width * height; i++) {
                // The first width pixels are red and the rest green, all opaque.
                bytes.put(new byte[]{(byte) (i < width ? 0xff : 0), (byte) (i < width ? 0 : 0xff), 0, (byte) 0xff});
            }
            bytes.flip();
            ((IntBuffer) pixels).duplicate().put(bytes.asIntBuffer());
        }

        @Implementation
        protected static void glDeleteTextures(int n, int[] textures, int offset) {
            for (int i = 0; i < n; i++) {
                sDeleted.add(textures[offset + i]);
            }
        }
    }

    @Test
    public void processReturnsTheFrameInArgbAndDeletesItsTextures() {
        Bitmap rgb = TestPhotos.pattern(4, 3, 0);
        DofProcessor processor = new DofProcessor(RuntimeEnvironment.getApplication(), 4, 3);
        Gpu.sDeleted.clear();
        Bitmap result = processor.process(rgb, rgb);
        processor.release();

        // Red at (0, 0) shows that the first row read back becomes the top of the bitmap and is
        // turned from RGBA into ARGB.
        assertEquals(Color.RED, result.getPixel(0, 0));
        assertEquals(Color.GREEN, result.getPixel(3, 2));
        assertEquals(2, Gpu.sDeleted.size());
    }
}
