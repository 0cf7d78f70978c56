/*
 * Names the disparity network variants, each with an input width, height and raw model resource.
 * On first request it builds an SNPE network for a constant on the GPU runtime and caches it per
 * constant. Both constants use the same resource with width and height swapped, so each holds its
 * own built network. preloadNetwork just runs the same load early.
 */
package com.selvaria.go4v;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Pair;

import com.selvaria.mylibrary.R;
import com.qualcomm.qti.snpe.NeuralNetwork;
import com.qualcomm.qti.snpe.SNPE;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public enum ModelDef {
  DISPARITY_NN_c075ccc_LANDSCAPE(224, 128, R.raw.disp_nn_c075ccc_224_128_mobilenet_v1),
  DISPARITY_NN_c075ccc_PORTRAIT(128, 224, R.raw.disp_nn_c075ccc_224_128_mobilenet_v1),
  ;

  private static final String TAG = ModelDef.class.getSimpleName();

  /**
   * Names of the two network inputs, which get the same dimensions.
   */
  private static final Pair<String, String> INPUT_LAYERS = new Pair<>("0", "1");

  final int mInputWidth, mInputHeight, mModelRes;
  private final Object mModelLock = new Object();
  /**
   * Null until a build succeeds; a build that throws leaves it null, so the next call tries again.
   */
  private NeuralNetwork mModel;

  ModelDef(final int inputWidth, final int inputHeight, final int modelRes) {
    mInputWidth = inputWidth;
    mInputHeight = inputHeight;
    mModelRes = modelRes;
  }

  /**
   * Builds the network once per constant and caches it. The lock makes concurrent callers share
   * one build. An IOException becomes a RuntimeException. The model stream is closed either way.
   */
  NeuralNetwork loadNetwork(final Context context) {
    synchronized (mModelLock) {
      if (mModel != null) {
        return mModel;
      }

      final Resources resources = context.getResources();
      final InputStream inputStream = resources.openRawResource(mModelRes);

      final NeuralNetwork network;
      try (inputStream) {
        final Map<String, int[]> inputDims = new HashMap<>();
        // Dimensions are batch, height, width, channels; for LANDSCAPE this gives {1, 128, 224,
        // 3}.
        inputDims.put(INPUT_LAYERS.first, new int[]{1, mInputHeight, mInputWidth, 3});
        inputDims.put(INPUT_LAYERS.second, new int[]{1, mInputHeight, mInputWidth, 3});
        // The cast needs the application context to be an Application, else it throws
        // ClassCastException.
        final SNPE.NeuralNetworkBuilder neuralNetworkBuilder = new SNPE.NeuralNetworkBuilder((Application) context.getApplicationContext())
            .setDebugEnabled(false)
            .setRuntimeOrder(NeuralNetwork.Runtime.GPU)
            .setInputDimensions(inputDims)
            .setModel(inputStream, inputStream.available());

        network = neuralNetworkBuilder.build();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }

      mModel = network;

      Log.i(TAG, "go4v network loaded successfully");

      return mModel;
    }
  }

  public void preloadNetwork(final Context context) {
    loadNetwork(context);
  }
}
