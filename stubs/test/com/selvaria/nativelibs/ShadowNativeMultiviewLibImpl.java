// Stand-in for the native library androidsdk-sbs behind com.welterex.androidsdk.sbs.
// NativeMultiviewLibImpl (not served anywhere): a Robolectric shadow with plain working bodies.
// Views sit at evenly spaced positions from the first input view (x = 0) to the last; each is made
// from the nearest input view, its pixels shifted by that view's disparity:
//   shift in pixels = (position - input position) * gain * (disparity + convergence) * 0.05 * width
// with disparity the map's grey level in 0..1. Missing gain becomes 1 and missing convergence
// minus the mean disparity of the first view, which puts that mean depth on the screen plane.
package com.selvaria.nativelibs;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@Implements(className = "com.welterex.androidsdk.sbs.NativeMultiviewLibImpl", isInAndroidSdk = false)
public class ShadowNativeMultiviewLibImpl {
    private static final float MAX_SHIFT_PER_VIEW = 0.05f;

    @Implementation
    public MultiviewImage synthesizeViews(MultiviewImage multiviewImage, float[] viewPattern, float fov,
                                          boolean calculateRightView) {
        List<ViewPoint> inputs = multiviewImage.getViewPoints();
        float gain = multiviewImage.getGain() == null ? 1f : multiviewImage.getGain();
        float convergence = multiviewImage.getConvergence() == null ? 0f : multiviewImage.getConvergence();
        int width = inputs.get(0).getAlbedo().getWidth();
        int height = inputs.get(0).getAlbedo().getHeight();

        MultiviewImage result = new MultiviewImage();
        for (float position : viewPattern) {
            ViewPoint source = inputs.get(0);
            for (ViewPoint input : inputs) {
                if (Math.abs(input.getLocation().x - position) < Math.abs(source.getLocation().x - position)) {
                    source = input;
                }
            }
            Bitmap albedo = Bitmap.createScaledBitmap(source.getAlbedo(), width, height, true);
            int[] sourcePixels = new int[width * height];
            albedo.getPixels(sourcePixels, 0, width, 0, 0, width, height);
            float[] disparity = disparityLevels(source.getDisparity(), width, height);
            float scale = (position - source.getLocation().x) * gain * MAX_SHIFT_PER_VIEW * width;

            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int shift = Math.round(scale * (disparity[y * width + x] + convergence));
                    int sourceX = Math.min(Math.max(x - shift, 0), width - 1);
                    pixels[y * width + x] = sourcePixels[y * width + sourceX];
                }
            }
            Bitmap view = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            view.setPixels(pixels, 0, width, 0, 0, width, height);
            result.getViewPoints().add(new ViewPoint(view, null, position, 0));
        }
        result.setGain(multiviewImage.getGain());
        result.setConvergence(multiviewImage.getConvergence());
        result.setDisparitySource(multiviewImage.getDisparitySource());
        return result;
    }

    @Implementation
    public void populateDisparityInfo(MultiviewImage multiviewImage, boolean neuralDisparity) {
        fillGainAndConvergence(multiviewImage);
    }

    @Implementation
    public void nativePopulateMonoDisparityInfo(MultiviewImage multiviewImage) {
        fillGainAndConvergence(multiviewImage);
    }

    @Implementation
    public void getEvenlySpacedViewpointPatternFixedFov(float[] viewPattern) {
        for (int i = 0; i < viewPattern.length; i++) {
            viewPattern[i] = viewPattern.length == 1 ? 0f : (float) i / (viewPattern.length - 1);
        }
    }

    /**
     * Views in rows and columns, as many rows as the largest divisor of the count not above its
     * square root: 4 views give 2x2, 8 give 4 columns by 2 rows.
     */
    @Implementation
    public Bitmap toTiledBitmap(MultiviewImage multiviewImage) {
        List<ViewPoint> views = multiviewImage.getViewPoints();
        int count = views.size();
        int rows = (int) Math.sqrt(count);
        while (count % rows != 0) {
            rows--;
        }
        int columns = count / rows;
        int width = views.get(0).getAlbedo().getWidth();
        int height = views.get(0).getAlbedo().getHeight();
        Bitmap tiled = Bitmap.createBitmap(columns * width, rows * height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];
        for (int i = 0; i < count; i++) {
            views.get(i).getAlbedo().getPixels(pixels, 0, width, 0, 0, width, height);
            tiled.setPixels(pixels, 0, width, (i % columns) * width, (i / columns) * height, width, height);
        }
        return tiled;
    }

    /**
     * The smallest and largest shift in pixels between the outermost views of the pattern.
     */
    @Implementation
    public int[] getDisparityMinMax(MultiviewImage multiviewImage, float[] viewPattern, float fov,
                                    boolean calculateRightView) {
        ViewPoint primary = multiviewImage.getViewPoints().get(0);
        int width = primary.getAlbedo().getWidth();
        float gain = multiviewImage.getGain() == null ? 1f : multiviewImage.getGain();
        float convergence = multiviewImage.getConvergence() == null ? 0f : multiviewImage.getConvergence();
        float low = 0f;
        float high = 0f;
        if (primary.getDisparity() != null) {
            low = 1f;
            for (float level : disparityLevels(primary.getDisparity(), width, primary.getAlbedo().getHeight())) {
                low = Math.min(low, level);
                high = Math.max(high, level);
            }
        }
        float scale = (viewPattern[viewPattern.length - 1] - viewPattern[0]) * gain * MAX_SHIFT_PER_VIEW * width;
        float a = scale * (low + convergence);
        float b = scale * (high + convergence);
        return new int[]{(int) Math.floor(Math.min(a, b)), (int) Math.ceil(Math.max(a, b))};
    }

    private static void fillGainAndConvergence(MultiviewImage multiviewImage) {
        if (multiviewImage.getGain() == null) {
            multiviewImage.setGain(1f);
        }
        if (multiviewImage.getConvergence() == null) {
            Bitmap disparity = multiviewImage.getViewPoints().get(0).getDisparity();
            float mean = 0f;
            if (disparity != null) {
                for (float level : disparityLevels(disparity, disparity.getWidth(), disparity.getHeight())) {
                    mean += level;
                }
                mean /= disparity.getWidth() * disparity.getHeight();
            }
            multiviewImage.setConvergence(-mean);
        }
    }

    /**
     * Grey levels in 0..1 of the disparity map sampled at width x height; zeros without a map.
     */
    private static float[] disparityLevels(Bitmap disparity, int width, int height) {
        float[] levels = new float[width * height];
        if (disparity == null) {
            return levels;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(disparity, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            levels[i] = Color.green(pixels[i]) / 255f;
        }
        return levels;
    }
}
