/*
 * Tests MultiviewSynthesizer2 under Robolectric: disparity maps filled in for a stereo pair, the
 * checks that synthesis and its helpers make on view counts and sizes, and depth of field with
 * GLES20 shadowed by DofProcessorTest.Gpu. Every image is made of 64 x 48 pattern views, each
 * shifted 4 pixels more than the last and placed at the given x positions. The views have no
 * disparity until a test sets one.
 */
package com.welterex.androidsdk.sbs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.welterex.androidsdk.photoformat.DisparitySource;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.TestPhotos;
import com.welterex.androidsdk.photoformat.ViewPoint;
import com.welterex.dof.DofProcessorTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MultiviewSynthesizer2Test {
    /**
     * Built by the factory with the Robolectric application as its context.
     */
    private final MultiviewSynthesizer2 mSynthesizer =
            MultiviewSynthesizer2.createMultiviewSynthesizer(RuntimeEnvironment.getApplication());

    private static MultiviewImage image(float... xs) {
        MultiviewImage image = new MultiviewImage();
        for (int i = 0; i < xs.length; i++) {
            image.getViewPoints().add(new ViewPoint(TestPhotos.pattern(64, 48, 4 * i), null, xs[i], 0));
        }
        return image;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void primaryViewMapDoesNotDependOnTheSideOfTheOtherView() {
        // The same pair appears with the second view at x = 1 and at x = -1. The first view's map
        // must match in both and differ from the other view's map.
        MultiviewImage otherOnRight = mSynthesizer.populateDisparityMaps(image(0, 1));
        MultiviewImage otherOnLeft = mSynthesizer.populateDisparityMaps(image(0, -1));

        assertEquals(DisparitySource.NEURAL_STEREO, otherOnLeft.getDisparitySource());
        int[] primaryMap = pixels(otherOnRight.getViewPoints().get(0).getDisparity());
        assertArrayEquals(primaryMap, pixels(otherOnLeft.getViewPoints().get(0).getDisparity()));
        assertFalse(Arrays.equals(primaryMap, pixels(otherOnRight.getViewPoints().get(1).getDisparity())));
        // A second view at x = 2 is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> mSynthesizer.populateDisparityMaps(image(0, 2)));
    }

    @Test
    public void synthesisChecksItsArguments() {
        MultiviewImage three = image(0, 1, 2);
        for (ViewPoint view : three.getViewPoints()) {
            view.setDisparity(TestPhotos.pattern(64, 48, 0));
        }
        three.setGain(1f);
        three.setConvergence(0f);
        // Synthesis of 0 or 4 views from three is refused, while asking for 3 returns the same
        // image object.
        assertThrows(IllegalArgumentException.class, () -> mSynthesizer.synthesizeViews(three, 0));
        assertThrows(IllegalArgumentException.class, () -> mSynthesizer.synthesizeViews(three, 4));
        assertThrows(IllegalArgumentException.class, () -> mSynthesizer.getDisparityMinMax(three, 0, 0f, true));
        assertSame(three, mSynthesizer.synthesizeViews(three, 3));

        // With the first view removed, two views remain, and synthesizeFourViews refuses them.
        three.getViewPoints().remove(0);
        assertThrows(IllegalStateException.class, () -> mSynthesizer.synthesizeFourViews(three));

        // A 32 x 24 albedo beside 64 x 48 views makes tiling refuse the image.
        three.getViewPoints().get(0).setAlbedo(TestPhotos.pattern(32, 24, 0));
        assertThrows(IllegalArgumentException.class, () -> mSynthesizer.toTiledBitmap(three));
    }

    @Test
    @Config(shadows = DofProcessorTest.Gpu.class)
    public void depthOfFieldWorksOnThePopulatedViewsAndIsSkippedWithoutAContext() {
        // Converged at infinity: population crops the views by the preconvergence, 64 to 48 wide.
        MultiviewImage cai = image(0, 1);
        for (ViewPoint view : cai.getViewPoints()) {
            view.setDisparity(TestPhotos.pattern(64, 48, 0));
        }
        cai.setIsCAI(true);
        cai.setPreConvergence(0.25f);
        cai.setDepthOfFieldMultiplier(1f);
        // The pixel (0, 35) is green because the shadowed readback makes every row but the top one
        // green, so this pixel came from the GPU pass.
        Bitmap albedo = mSynthesizer.applyDepthOfField(cai).getViewPoints().get(0).getAlbedo();
        assertEquals(48, albedo.getWidth());
        assertEquals(Color.GREEN, albedo.getPixel(0, 35));

        MultiviewImage stereo = image(0, 1);
        stereo.setDepthOfFieldMultiplier(1f);
        NativeMultiviewLibImpl lib = new NativeMultiviewLibImpl();
        // With a null context the synthesizer is built from its parts. Depth of field is skipped,
        // yet four views still come back.
        MultiviewSynthesizer2 noContext = new MultiviewSynthesizer2(null, lib,
                new StereoDisparityProcessorImpl(RuntimeEnvironment.getApplication(), lib),
                new MonoDisparityProcessorImpl(lib), new BitmapSizeValidator(lib));
        assertEquals(4, noContext.synthesizeViews(stereo, 4).getViewPoints().size());
    }
}
