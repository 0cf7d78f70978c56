/*
 * Describes one disparity network setup (input size, padding around the input, output bitmap size
 * and the raw model resource) and lazily builds the SNPE network for it on the GPU runtime. Two
 * shared instances cover landscape and portrait by swapping every width and height. Each instance
 * builds its network once under a lock and caches it, so all callers of the same static instance
 * receive the same NeuralNetwork object.
 */
package com.selvaria.libdisparity;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.qualcomm.qti.snpe.NeuralNetwork;
import com.qualcomm.qti.snpe.SNPE;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class DisparityModel {
    private final static int DEFAULT_PAD = 16;
    private final static int DEFAULT_WIDTH = 352;
    private final static int DEFAULT_HEIGHT = 192;
    private final static int DEFAULT_OUTPUT_WIDTH = 640;
    private final static int DEFAULT_OUTPUT_HEIGHT = 360;

    public final static int NETWORK_DLC = R.raw.disp_model_dfffaf8_352_192;

    /**
     * Landscape: input 352x192, padded to 384x224, output 640x360.
     */
    public final static DisparityModel
            MODEL_DEFAULT_LANDSCAPE = new DisparityModel(DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_OUTPUT_WIDTH, DEFAULT_OUTPUT_HEIGHT, DEFAULT_PAD, NETWORK_DLC);

    /**
     * Portrait swaps each dimension: input 192x352, padded 224x384, output 360x640, with the same
     * model resource.
     */
    public final static DisparityModel
            MODEL_DEFAULT_PORTRAIT = new DisparityModel(DEFAULT_HEIGHT, DEFAULT_WIDTH, DEFAULT_OUTPUT_HEIGHT, DEFAULT_OUTPUT_WIDTH, DEFAULT_PAD, NETWORK_DLC);

    private static final String TAG = DisparityModel.class.getSimpleName();
    private static final Pair<String, String> INPUT_LAYERS = new Pair<>("0", "1");
    private final Object mModelLock = new Object();
    /**
     * The first name is requested as an output layer when building; estimateDisparity looks up the
     * results by the second name.
     */
    public static final Pair<String, String> LEFT_OUTPUT = new Pair<>("neuron_48", "505");
    public static final Pair<String, String> RIGHT_OUTPUT = new Pair<>("neuron_49", "506");

    private final int mInputWidth;
    private final int mInputHeight;
    private final int mOutputWidth;
    private final int mOutputHeight;
    private final int mPad;

    private NeuralNetwork mModel;

    private final int mModelRes;


    private DisparityModel(int inputWidth, int inputHeight, int outputWidth, int outputHeight, int pad, int modelRes) {
        mInputWidth = inputWidth;
        mInputHeight = inputHeight;
        mOutputWidth = outputWidth;
        mOutputHeight = outputHeight;
        mPad = pad;
        mModelRes = modelRes;
    }

    /**
     * Returns the cached network if it is already built; otherwise it reads the raw model, fixes
     * both input layers to the padded size, builds and caches the network. The lock keeps
     * concurrent first calls from building twice. An IOException while reading is rethrown as a
     * RuntimeException.
     */
    NeuralNetwork loadNetwork(Context context) {
        synchronized (mModelLock) {
            if (mModel != null) {
                return mModel;
            }
            InputStream stream = context.getResources().openRawResource(mModelRes);
            final SNPE.NeuralNetworkBuilder builder;
            Log.i("SNPE_NET_BUILDER", "Input dimension mismatch, resizing input layers");
            Map<String, int[]> layerDims = new HashMap<>();
            // Shape is {1, padded height, padded width, 3}; for landscape this is {1, 224, 384,
            // 3}.
            layerDims.put(INPUT_LAYERS.first, new int[]{1, mInputHeight + 2 * mPad, mInputWidth + 2 * mPad, 3});
            layerDims.put(INPUT_LAYERS.second, new int[]{1, mInputHeight + 2 * mPad, mInputWidth + 2 * mPad, 3});
            // The stream is closed on leaving this block, after setModel has received it with
            // available() as its length.
            try (stream) {
                builder = new SNPE.NeuralNetworkBuilder((Application) context.getApplicationContext())
                        .setDebugEnabled(false)

                        // define which output layers we care about
                        .setOutputLayers(new String[]{LEFT_OUTPUT.first, RIGHT_OUTPUT.first})
                        .setRuntimeOrder(NeuralNetwork.Runtime.GPU)

                        .setInputDimensions(layerDims)
                        .setModel(stream, stream.available());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            mModel = builder.build();

            return mModel;
        }
    }

    /**
     * Lets callers pay the build cost early, so a later estimator constructor finds the network
     * already cached.
     */
    public void preloadNetwork(Context context) {
        loadNetwork(context);
    }

    public int getWidth() {
        return mInputWidth;
    }

    public int getHeight() {
        return mInputHeight;
    }

    /**
     * Pad applies on both sides: landscape gives 352 + 2*16 = 384.
     */
    public int getPaddedWidth() {
        return mInputWidth + mPad * 2;
    }

    public int getPaddedHeight() {
        return mInputHeight + mPad * 2;
    }

    public int getOutputWidth() {
        return mOutputWidth;
    }

    public int getOutputHeight() {
        return mOutputHeight;
    }

    public int getPad() {
        return mPad;
    }

}
