/*
 * Estimates left and right disparity maps for a two-view MultiviewImage with a neural estimator,
 * then has the native library fill in disparity info. initializeStereoDisparityNN starts building
 * the estimator on a background thread. populateDisparityMap waits on that future and scales both
 * views to about 480*480 pixels. It orients the inputs, runs the estimator and undoes the
 * orientation on its outputs. It then stores the maps on the two ViewPoints and sets the disparity
 * source. The initFuture and estimator fields carry state between the two calls.
 */
package com.welterex.androidsdk.sbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Pair;

import com.selvaria.libdisparity.StereoDisparityEstimator;
import com.welterex.androidsdk.photoformat.DisparitySource;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;

import java.lang.ref.WeakReference;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class StereoDisparityProcessorImpl implements StereoDisparityProcessor {
    /**
     * Held weakly; if the context has been collected when initialization runs, estimator stays
     * null and populateDisparityMap throws IllegalStateException.
     */
    private WeakReference<Context> contextRef;
    private StereoDisparityEstimator estimator;
    private NativeMultiviewLib nativeLib;
    /**
     * Null until initializeStereoDisparityNN runs; populateDisparityMap starts it on demand and
     * then blocks on it.
     */
    private CompletableFuture<Void> initFuture;

    StereoDisparityProcessorImpl(Context appContext,NativeMultiviewLib nativeLib) {
        this.nativeLib = nativeLib;
        contextRef = new WeakReference<>(appContext);
    }

    private void initEstimator() {
        Context context = contextRef.get();
        if (context != null) {
            estimator = new StereoDisparityEstimator(context);
        }
    }

    @Override
    public void initializeStereoDisparityNN() {
        // Runs initEstimator on the common fork-join pool and returns at once; each call replaces
        // initFuture with a new task.
        initFuture = CompletableFuture.runAsync(this::initEstimator);
    }

    @Override
    public MultiviewImage populateDisparityMap(MultiviewImage multiviewImage, boolean replaceDisparityMap, boolean compressed) {
        // Get the two views in the multiviewImage.
        ViewPoint leftViewPoint = multiviewImage.getViewPoints().get(0);
        // View 0 is treated as the left eye and view 1 as the right eye.
        ViewPoint rightViewPoint = multiviewImage.getViewPoints().get(1);
        Bitmap leftImage = leftViewPoint.getAlbedo();
        Bitmap rightImage = rightViewPoint.getAlbedo();

        // A size mismatch throws before the image is changed in any way.
        BitmapSizeValidator.assertSameSize(leftImage, rightImage);

        // Existing disparity maps are kept as they are. Only the source label changes, and the
        // library is told no stereo disparity was produced.
        if (!replaceDisparityMap) {
            multiviewImage.setDisparitySource(DisparitySource.LEIA_STEREO);
            nativeLib.populateDisparityInfo(multiviewImage, false);
            return multiviewImage;
        }

        // Only this branch runs the estimator. With compressed false, no maps are written and the
        // source is not changed, yet the library is still called with true.
        if (compressed) {
            // The target is a pixel count rather than a fixed size, so the aspect ratio survives.
            // For 1920x1080 (2,073,600 pixels), 230400 / 2073600 gives a scale of sqrt(0.111) =
            // 0.333, which yields 640x360. Inputs smaller than the threshold get a scale above 1
            // and are enlarged: 320x240 becomes 554x415.
            final int THRESHOLD_SIZE = 480 * 480;
            final int originalWidth = leftImage.getWidth();
            final int originalHeight = leftImage.getHeight();
            final int originalSize = originalWidth * originalHeight;

            // compute the scale to keep: width_new * height_new <= THRESHOLD_SIZE,
            // while keeping: width_new/height_new = original_width/original_height
            final float scale = (float) Math.sqrt(THRESHOLD_SIZE / (float) originalSize);
            // The cast truncates, so width times height never exceeds THRESHOLD_SIZE.
            final int newWidth = (int) (originalWidth * scale);
            final int newHeight = (int) (originalHeight * scale);
            Bitmap fixedLeft = Bitmap.createScaledBitmap(leftImage, newWidth, newHeight, true);
            // The right view is scaled to the left result's actual size, so both estimator inputs
            // match exactly even if truncation differed.
            Bitmap fixedRight = Bitmap.createScaledBitmap(rightImage, fixedLeft.getWidth(), fixedLeft.getHeight(), true);

            DisparityOrientation orientation = DisparityOrientation.getDisparityOrientationForImage(multiviewImage);
            Pair<Bitmap, Bitmap> halfBack;
            // On the first call without prior initialization, loading the network is started here
            // and its full cost is paid inside this call.
            if (initFuture == null) {
                initializeStereoDisparityNN();
            }
            try {
                // Blocks until initEstimator finishes; an interrupt or a failure inside it
                // surfaces as a RuntimeException wrapping the cause.
                initFuture.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
            // The future can complete without creating an estimator when the weakly held context
            // was already gone.
            if (estimator == null) {
                throw new IllegalStateException("Stereo Disparity Estimator not initialized");
            }
            // Rotate and/or swap the inputs according to the orientation, then undo it on the results.
            switch (orientation) {
                case HORIZONTAL:
                    halfBack = estimator.estimateDisparity(fixedLeft, fixedRight);
                    break;
                case REVERSE_VERTICAL:
                    // Both inputs are rotated by -degrees and passed right-first. The two outputs
                    // are then rotated back by +degrees and swapped, so dmLeft comes from the
                    // second output.
                    Pair<Bitmap, Bitmap> halfWay = estimator.estimateDisparity(
                            rotateBitmap(fixedRight, -orientation.degrees),
                            rotateBitmap(fixedLeft, -orientation.degrees));

                    Bitmap dmLeft = rotateBitmap(halfWay.second, orientation.degrees);
                    Bitmap dmRight = rotateBitmap(halfWay.first, orientation.degrees);
                    halfBack = new Pair<>(dmLeft, dmRight);
                    break;
                case REVERSE_HORIZONTAL:
                    // With no rotation, swapping the inputs and then swapping the outputs back
                    // keeps first as the left map.
                    halfWay = estimator.estimateDisparity(fixedRight, fixedLeft);
                    halfBack = new Pair<>(halfWay.second, halfWay.first);
                    break;
                case VERTICAL:
                    // Here the rotation runs the other way from REVERSE_VERTICAL: inputs are
                    // rotated by +degrees, outputs by -degrees, and no swap takes place.
                    halfWay = estimator.estimateDisparity(
                            rotateBitmap(fixedLeft, orientation.degrees),
                            rotateBitmap(fixedRight, orientation.degrees));
                    dmLeft = rotateBitmap(halfWay.first, -orientation.degrees);
                    dmRight = rotateBitmap(halfWay.second, -orientation.degrees);
                    halfBack = new Pair<>(dmLeft, dmRight);
                    break;
                // Any other orientation is handled as HORIZONTAL.
                default:
                    halfBack = estimator.estimateDisparity(fixedLeft, fixedRight);
            }

            // The estimated disparity may differ in size from the input. Resize it to match.
            Bitmap leftDisparity, rightDisparity;
            if (halfBack.first.getHeight() != fixedLeft.getHeight() || halfBack.first.getWidth() != fixedLeft.getWidth()) {
                leftDisparity
                        = Bitmap.createScaledBitmap(halfBack.first, fixedLeft.getWidth(), fixedLeft.getHeight(), true);
                rightDisparity
                        = Bitmap.createScaledBitmap(halfBack.second, fixedLeft.getWidth(), fixedLeft.getHeight(), true);
            } else {
                // A mutable ARGB_8888 copy is made so that the stored maps are new bitmaps
                // separate from the estimator's output objects.
                leftDisparity = halfBack.first.copy(Bitmap.Config.ARGB_8888, true);
                rightDisparity = halfBack.second.copy(Bitmap.Config.ARGB_8888, true);
            }
            // Both maps are sized to fixedLeft, so each is checked against its own scaled view
            // before being stored.
            BitmapSizeValidator.assertSameSize(fixedLeft, leftDisparity);
            BitmapSizeValidator.assertSameSize(fixedRight, rightDisparity);

            if (leftDisparity.isRecycled() || rightDisparity.isRecycled()) {
                throw new IllegalStateException("bitmaps recycled");
            }
            // The maps stay at the reduced size, such as 640x360, not the size of the original
            // albedo images.
            leftViewPoint.setDisparity(leftDisparity);
            rightViewPoint.setDisparity(rightDisparity);

            multiviewImage.setDisparitySource(DisparitySource.NEURAL_STEREO);
        }

        nativeLib.populateDisparityInfo(multiviewImage, true);
        return multiviewImage;
    }

    /**
     * createBitmap with a rotation matrix and filtering enabled returns a new bitmap. A quarter
     * turn swaps its width and height.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, float rotationAngleDegree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationAngleDegree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
