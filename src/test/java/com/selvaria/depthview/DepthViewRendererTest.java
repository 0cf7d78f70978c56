/*
 * Checks the renderer's standalone pieces under Robolectric. It covers the scale and shift each
 * ScaleType puts into a screen-space matrix and what convertToRenderSpace makes of it, and the
 * limits setImageMatrix places on a caller's matrix. It also covers how ACT sharpening weights are
 * normalised and that each raw shader declares and uses the names listed for it.
 */
package com.selvaria.depthview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Matrix;

import com.selvaria.android.lights.SimpleDisplayQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DepthViewRendererTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void scaleTypesMapMediaOntoTheSurface() {
        // Arguments are surface width and height, then media width and height. FILL scales each
        // axis on its own: 1080/1920 = 0.5625 across, 1080/1080 = 1 down, with no shift.
        assertScaleAndShift(ScaleType.FILL.getMatrixScreenSpace(1080, 1080, 1920, 1080), 0.5625f, 1f, 0f, 0f);
        // FIT_CENTER uses the smaller ratio, min(1080/1920, 1920/1080) = 0.5625, on both axes. The
        // media becomes 607.5 high and is centred at (1920 - 607.5) / 2, which is expected as the
        // whole 656 rather than 656.25.
        assertScaleAndShift(ScaleType.FIT_CENTER.getMatrixScreenSpace(1080, 1920, 1920, 1080), 0.5625f, 0.5625f, 0f, 656f);
        assertScaleAndShift(ScaleType.FIT_CENTER.getMatrixScreenSpace(1920, 1080, 1080, 1920), 0.5625f, 0.5625f, 656f, 0f);
        // CROP_FILL uses the larger ratio, here 1, so the 1920-wide media overhangs the 1080
        // surface and is centred at (1080 - 1920) / 2 = -420.
        assertScaleAndShift(ScaleType.CROP_FILL.getMatrixScreenSpace(1080, 1080, 1920, 1080), 1f, 1f, -420f, 0f);
        // At scale 1, -420 across centres the media's middle 1080x1080 square, and +420 down
        // centres that square in the 1920-high surface: (1920 - 1080) / 2.
        assertScaleAndShift(ScaleType.CROP_FIT_SQUARE.getMatrixScreenSpace(1080, 1920, 1920, 1080), 1f, 1f, -420f, 420f);
        // A zero media width gives back the identity matrix rather than any scale.
        assertTrue(ScaleType.CROP_FILL.getMatrixScreenSpace(1080, 1080, 0, 1080).isIdentity());
        assertNull(ScaleType.MATRIX.getMatrixScreenSpace(1080, 1080, 1920, 1080));

        // In render space FILL covers the surface exactly; CROP_FILL overflows it left and right.
        float[] fill = ScaleType.convertToRenderSpace(
                ScaleType.FILL.getMatrixScreenSpace(1080, 1920, 1920, 1080), 1080, 1920, 1920, 1080);
        // Indices 0 and 5 of the 16-value array hold the x and y scales, and 12 and 13 the shifts.
        // FILL's screen scales of 0.5625 and 1920/1080 both come out as 1 here.
        assertArrayEquals(new float[]{1f, 1f, 0f, 0f}, new float[]{fill[0], fill[5], fill[12], fill[13]}, 1e-5f);
        float[] crop = ScaleType.convertToRenderSpace(
                ScaleType.CROP_FILL.getMatrixScreenSpace(1080, 1080, 1920, 1080), 1080, 1080, 1920, 1080);
        // The 1920-wide media on a 1080-wide surface spans 1920/1080 = 16/9 surface widths,
        // centred so the shift stays 0.
        assertArrayEquals(new float[]{16f / 9f, 1f, 0f, 0f}, new float[]{crop[0], crop[5], crop[12], crop[13]}, 1e-5f);
    }

    @Test
    public void imageMatrixMustBeAffineScaleAndShift() {
        DepthViewRenderer renderer = new DepthViewRenderer(mContext);
        renderer.setScaleType(ScaleType.MATRIX);
        // Each round starts from a fresh identity matrix and spoils one entry: a skew, a
        // perspective term, a bottom-right value other than 1, or a mirroring scale of -1. Each of
        // these must be refused.
        int[] entries = {Matrix.MSKEW_X, Matrix.MSKEW_Y, Matrix.MPERSP_0, Matrix.MPERSP_1, Matrix.MPERSP_2,
                Matrix.MSCALE_X, Matrix.MSCALE_Y};
        float[] badValues = {0.1f, 0.1f, 0.01f, 0.01f, 2f, -1f, -1f};
        for (int i = 0; i < entries.length; i++) {
            Matrix matrix = new Matrix();
            float[] values = new float[9];
            matrix.getValues(values);
            values[entries[i]] = badValues[i];
            matrix.setValues(values);
            assertThrows(IllegalStateException.class, () -> renderer.setImageMatrix(matrix));
        }

        // A scale of -1 was refused above, but a scale of 0 is accepted, and its shift does not
        // matter.
        Matrix zeroScale = new Matrix();
        zeroScale.setScale(0f, 0f);
        zeroScale.postTranslate(10f, 20f);
        renderer.setImageMatrix(zeroScale);

        // Outside MATRIX the argument is not looked at.
        Matrix skewed = new Matrix();
        skewed.setSkew(1f, 0f);
        renderer.setScaleType(ScaleType.FIT_CENTER);
        renderer.setImageMatrix(skewed);
    }

    @Test
    public void actWeightsAreNormalisedToTheLightLeft() {
        // A centre of 1.25 means 1 / 0.8, so by the rule traced below these Y weights are raw ones
        // of 0.1, 0.04, 0.04 and 0.02 divided by 0.8.
        ACTSettings portrait = new ACTSettingsPortraitTablet();
        assertEquals(1.25f, portrait.mSharpeningCenter, 1e-5f);
        assertArrayEquals(new float[]{0.125f, 0.05f, 0.05f, 0.025f}, portrait.mSharpeningY, 1e-5f);
        assertArrayEquals(new float[4], portrait.mSharpeningX, 0f);
        assertEquals(0.7f / 0.81f, new ACTSettingsLandscapeTablet().mSharpeningCenter, 1e-5f);

        // The display's own weights go to X only.
        float[] display = new SimpleDisplayQuery(mContext).getViewSharpening();
        // left is what the display's weights leave of 1. Each normalised weight is the raw weight
        // divided by left, and the centre is 1 / left.
        float left = 1f;
        for (float weight : display) {
            left -= weight;
        }
        ACTSettings h1 = new ACTSettingsH1(mContext);
        assertEquals(1f / left, h1.mSharpeningCenter, 1e-5f);
        for (int i = 0; i < display.length; i++) {
            assertEquals(display[i] / left, h1.mSharpeningX[i], 1e-5f);
        }
        assertArrayEquals(new float[4], h1.mSharpeningY, 0f);

        // normalizeACT refuses a three-entry X array next to a four-entry Y array.
        ACTSettings wrongLength = new ACTSettings();
        wrongLength.mSharpeningX = new float[3];
        wrongLength.mSharpeningY = new float[4];
        assertThrows(RuntimeException.class, wrongLength::normalizeACT);
    }

    @Test
    public void shadersDeclareAndUseWhatTheRendererSets() {
        assertDeclaresAndUses(R.raw.vertex_universal_integer, "position", "texCoord", "uMVP");
        assertDeclaresAndUses(R.raw.fragment_universal_integer, "uViewMxn", "uNumViews", "uTexVsize",
                "uViewOffset", "uViewSkip", "uDisplayViewsPerInputViews", "uDisplayResolution",
                "uInterlaceVector", "uInterlaceMatrix", "uSurfaceTextureMat");
        assertDeclaresAndUses(R.raw.vertex_pass2_act, "position");
        assertDeclaresAndUses(R.raw.fragment_pass2_act, "uViewMxn", "uSharpeningX", "uSharpeningY",
                "uSharpeningCenter", "uGamma", "uDisplayResolution");
    }

    /**
     * A declaration must read 'uniform' or 'in', a type word, then the name, one space apart. The
     * name must also appear at least twice as a whole word, because the declaration itself is one
     * of the count.
     */
    private void assertDeclaresAndUses(int rawId, String... names) {
        String source = RawResourceReader.readTextFileFromRawResource(mContext, rawId);
        for (String name : names) {
            assertTrue(name, Pattern.compile("(uniform|in) \\w+ " + name + "\\b").matcher(source).find());
            Matcher uses = Pattern.compile("\\b" + name + "\\b").matcher(source);
            int count = 0;
            while (uses.find()) {
                count++;
            }
            assertTrue(name + " unused", count > 1);
        }
    }

    /**
     * Only the two scales and the two translations are compared, within 1e-4.
     */
    private static void assertScaleAndShift(Matrix matrix, float scaleX, float scaleY, float shiftX, float shiftY) {
        float[] values = new float[9];
        matrix.getValues(values);
        assertArrayEquals(new float[]{scaleX, scaleY, shiftX, shiftY}, new float[]{values[Matrix.MSCALE_X],
                values[Matrix.MSCALE_Y], values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]}, 1e-4f);
    }
}
