/*
 * Produces a disparity bitmap for each image of a stereo pair. It picks the landscape or portrait
 * model from the left image's shape, scales both images to that model's input size, and converts
 * them natively into padded float tensors. It then runs the network and converts each output
 * tensor back into a bitmap at the model's output size. The constructor loads both networks and
 * allocates the tensors, buffers and bitmaps that every call on the instance reuses. Only network
 * execution is locked, because the networks are shared through the static model definitions.
 */
package com.selvaria.libdisparity;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Pair;

import com.qualcomm.qti.snpe.FloatTensor;
import com.qualcomm.qti.snpe.NeuralNetwork;

import java.util.Collections;
import java.util.Map;

public class StereoDisparityEstimator {
    private DisparityModel mLandscapeModelDef = DisparityModel.MODEL_DEFAULT_LANDSCAPE;
    private final DisparityModel mPortraitModelDef;
    private static final String TAG = StereoDisparityEstimator.class.getSimpleName();

    private NeuralNetwork mLandscapeNetwork;
    private Map<String, FloatTensor> mLandscapeNetworkInputs;
    private final NeuralNetwork mPortraitNetwork;
    private Map<String, FloatTensor> mPortraitNetworkInputs;
    private Bitmap mScratchBitmapLeft;
    private Bitmap mScratchBitmapRight;
    private float[] mScratchBufferInput;
    private float[] mScratchBufferLeftOutput;
    private float[] mScratchBufferRightOutput;

    /**
     * allocateBuffers must run after both networks are set, because it creates the input tensors
     * from them.
     */
    public StereoDisparityEstimator(Context context) {
        mLandscapeNetwork = mLandscapeModelDef.loadNetwork(context);
        mPortraitModelDef = DisparityModel.MODEL_DEFAULT_PORTRAIT;
        mPortraitNetwork = mPortraitModelDef.loadNetwork(context);
        if (mLandscapeNetwork == null || mPortraitNetwork == null) {
            throw new NullPointerException();
        }
        allocateBuffers();
    }

    public Pair<Bitmap, Bitmap> estimateDisparity(Bitmap inLeftBitmap, Bitmap inRightBitmap) {
        // Portrait is chosen only when width is strictly less than height, so 1080x1920 is
        // portrait and a square image is landscape.
        final boolean inPortraitMode = inLeftBitmap.getWidth() < inLeftBitmap.getHeight();

        final DisparityModel model = inPortraitMode ? mPortraitModelDef : mLandscapeModelDef;
        final Map<String, FloatTensor> inputTensors = inPortraitMode ? mPortraitNetworkInputs : mLandscapeNetworkInputs;
        final NeuralNetwork network = inPortraitMode ? mPortraitNetwork : mLandscapeNetwork;

        final Bitmap leftBitmap;
        final Bitmap rightBitmap;
        // Only the left image's size is checked. A mutable ARGB_8888 copy or a scaled bitmap gives
        // the native step a separate bitmap at output size, rather than the caller's.
        if (inLeftBitmap.getWidth() == model.getOutputWidth() && inLeftBitmap.getHeight() == model.getOutputHeight()) {
            leftBitmap = inLeftBitmap.copy(Bitmap.Config.ARGB_8888, true);
            rightBitmap = inRightBitmap.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            leftBitmap = Bitmap.createScaledBitmap(inLeftBitmap, model.getOutputWidth(), model.getOutputHeight(), true);
            rightBitmap = Bitmap.createScaledBitmap(inRightBitmap, model.getOutputWidth(), model.getOutputHeight(), true);
        }
        // Scratch bitmaps start at landscape size 640x360, so the first portrait call replaces
        // them with 360x640 ones.
        checkScratchBitmaps(model.getOutputWidth(), model.getOutputHeight());

        // These are the network-sized inputs, for example 352x192 in landscape.
        final Bitmap inputLeftBitmap = Bitmap.createScaledBitmap(inLeftBitmap, model.getWidth(), model.getHeight(), true);
        final Bitmap inputRightBitmap = Bitmap.createScaledBitmap(inRightBitmap, model.getWidth(), model.getHeight(), true);

        if (network == null) {
            return null;
        }

        // Write the bitmaps into the network
        writeBitmapToTensor(inputLeftBitmap, inputTensors.get("0"), model);
        writeBitmapToTensor(inputRightBitmap, inputTensors.get("1"), model);

        // Run the network.
        final Map<String, FloatTensor> output;
        // The same NeuralNetwork is shared by every estimator through the static DisparityModel,
        // so execution is serialized on it.
        synchronized (network) {
            output = network.execute(inputTensors);
        }

        // One output tensor is expected for each camera.
        if (output.size() != 2) {
            throw new RuntimeException();
        }

        // Get the output from the left and right camera
        final FloatTensor leftOut = output.get(DisparityModel.LEFT_OUTPUT.second);
        writeTensorToBitmap(leftOut, leftBitmap, mScratchBitmapLeft, mScratchBufferLeftOutput, model);

        final FloatTensor rightOut = output.get(DisparityModel.RIGHT_OUTPUT.second);
        writeTensorToBitmap(rightOut, rightBitmap, mScratchBitmapRight, mScratchBufferRightOutput, model);

        // A release failure is only logged; the results are still returned.
        try {
            leftOut.release();
            rightOut.release();
        } catch (IllegalStateException e) {
            Log.w(TAG, e);
        }

        // Immutable copies are returned so the next call, which overwrites the scratch bitmaps,
        // does not change results already handed out.
        return new Pair<>(mScratchBitmapLeft.copy(Bitmap.Config.ARGB_8888, false), mScratchBitmapRight.copy(Bitmap.Config.ARGB_8888, false));
    }

    /**
     * Native code fills mScratchBufferInput with the padded RGB floats. bufferLength is 384*224*3
     * = 258048 in either orientation, and that many floats are written into the tensor.
     */
    private void writeBitmapToTensor(Bitmap inputBitmap, FloatTensor outputTensor, DisparityModel model) {
        final int rgbLength = 3;
        int bufferLength = model.getPaddedWidth() * model.getPaddedHeight() * rgbLength;
        if (inputBitmap.getWidth() != model.getWidth() || inputBitmap.getHeight() != model.getWidth()) {
            // The scaled copy is needed only for the conversion, so it is recycled straight away.
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(inputBitmap, model.getWidth(), model.getHeight(), false);
            NNDisparityEstimatorJni.convertBitmapToFloatArray(resizedBitmap, mScratchBufferInput, model.getPad());
            resizedBitmap.recycle();
        } else {
            NNDisparityEstimatorJni.convertBitmapToFloatArray(inputBitmap, mScratchBufferInput, model.getPad());
        }
        outputTensor.write(mScratchBufferInput, 0, bufferLength, new int[]{0});
    }


    /**
     * Reads one float per padded pixel (86016) into the given buffer. Native code then gets the
     * padded and output sizes, the pad, the image bitmap and the scratch disparity bitmap, which
     * estimateDisparity later copies.
     */
    private void writeTensorToBitmap(FloatTensor inputTensor, Bitmap imageBitmap, Bitmap disparityBitmap, float[] scratchBuffer, DisparityModel model) {
        inputTensor.read(scratchBuffer, 0, model.getPaddedWidth() * model.getPaddedHeight(), new int[]{0});
        NNDisparityEstimatorJni.convertDisparitytoBitmap(scratchBuffer, model.getPaddedWidth(), model.getPaddedHeight(), model.getOutputWidth(), model.getOutputHeight(), model.getPad(), imageBitmap, disparityBitmap);
    }

    /**
     * Only the left bitmap is checked, since both are always replaced together at the same size.
     */
    private void checkScratchBitmaps(int width, int height) {
        if (mScratchBitmapLeft.getWidth() != width || mScratchBitmapLeft.getHeight() != height) {
            mScratchBitmapLeft = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mScratchBitmapRight = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Buffers are sized from the landscape model only. Portrait padded dimensions are the same two
     * numbers swapped (224x384), so one set of buffers fits both orientations.
     */
    private void allocateBuffers() {
        mScratchBufferInput = new float[mLandscapeModelDef.getPaddedWidth() * mLandscapeModelDef.getPaddedHeight() * 3];
        mScratchBufferLeftOutput = new float[mLandscapeModelDef.getPaddedWidth() * mLandscapeModelDef.getPaddedHeight()];
        mScratchBufferRightOutput = new float[mLandscapeModelDef.getPaddedWidth() * mLandscapeModelDef.getPaddedHeight()];

        Map<String, FloatTensor> landscapeInput = new ArrayMap<>();
        landscapeInput.put("0", mLandscapeNetwork.createFloatTensor(1, mLandscapeModelDef.getPaddedHeight(), mLandscapeModelDef.getPaddedWidth(), 3));
        landscapeInput.put("1", mLandscapeNetwork.createFloatTensor(1, mLandscapeModelDef.getPaddedHeight(), mLandscapeModelDef.getPaddedWidth(), 3));

        mLandscapeNetworkInputs = Collections.unmodifiableMap(landscapeInput);

        Map<String, FloatTensor> portraitInputs = new ArrayMap<>();
        portraitInputs.put("0", mPortraitNetwork.createFloatTensor(1, mPortraitModelDef.getPaddedHeight(), mPortraitModelDef.getPaddedWidth(), 3));
        portraitInputs.put("1", mPortraitNetwork.createFloatTensor(1, mPortraitModelDef.getPaddedHeight(), mPortraitModelDef.getPaddedWidth(), 3));
        mPortraitNetworkInputs = Collections.unmodifiableMap(portraitInputs);

        mScratchBitmapLeft = Bitmap.createBitmap(mLandscapeModelDef.getOutputWidth(), mLandscapeModelDef.getOutputHeight(), Bitmap.Config.ARGB_8888);
        mScratchBitmapRight = Bitmap.createBitmap(mLandscapeModelDef.getOutputWidth(), mLandscapeModelDef.getOutputHeight(), Bitmap.Config.ARGB_8888);
    }
}
