// Stand-in for the SNPE SDK's NativeNetwork (the SDK and its DLC models are not served anywhere).
// It runs the network in Java, computing every output tensor from the input tensors.
//
// Model file format (the placeholder .dlc raw resources are plain UTF-8 text in this format):
//   # comment lines and blank lines are skipped
//   version <model version string>                     (optional; getModelVersion)
//   input <tensorName> <dim> <dim> ...                 (default NHWC shape; setInputDimensions
//                                                       overrides it per name)
//   output <layerName> <tensorName> <op> <inputA> <inputB>
// Each output tensor has the shape of <inputA> with the last (channel) dimension set to 1. Per
// pixel, with a and b the means over the channels of <inputA> and <inputB>:
//   op diff    -> a - b
//   op absdiff -> |a - b|
// setOutputLayers picks outputs by <layerName>; with no layers set, every output is returned.
// execute() keys its result by <tensorName>.
package com.qualcomm.qti.snpe.internal;

import com.qualcomm.qti.snpe.FloatTensor;
import com.qualcomm.qti.snpe.NeuralNetwork;
import com.qualcomm.qti.snpe.SnpeError;
import com.qualcomm.qti.snpe.TF8UserBufferTensor;
import com.qualcomm.qti.snpe.TensorAttributes;
import com.qualcomm.qti.snpe.UserBufferTensor;
import com.qualcomm.qti.snpe.internal.util.NativeBufferOutputStream;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NativeNetwork implements NeuralNetwork {

    private static final class Output {
        String layer;
        String tensor;
        String op;
        String inputA;
        String inputB;
    }

    private final Runtime mRuntime;
    private String mModelVersion = "";
    private final Map<String, int[]> mInputShapes = new LinkedHashMap<>();
    private final List<Output> mOutputs = new ArrayList<>();
    private boolean mReleased;

    /**
     * The model stream is parsed as UTF-8 text. The runtime is kept, but the debug, profile,
     * priority, fallback, user-buffer, cache and storage arguments are ignored, unlike the SDK,
     * which loads a compiled DLC model and configures its native runtime with them.
     */
    public NativeNetwork(Runtime runtime, NativeBufferOutputStream model, Set<String> outputLayers,
                         boolean debug, PerformanceProfile profile, ExecutionPriorityHint priority,
                         boolean cpuFallback, boolean userBuffers, boolean initCache,
                         boolean dlCacheAvailable, String storageDirectory, String dlCachePath,
                         Map<String, int[]> inputDimensions) {
        mRuntime = runtime;
        parseModel(new String(model.toByteArray(), StandardCharsets.UTF_8), outputLayers, inputDimensions);
    }

    public NativeNetwork(Runtime runtime, File model, Set<String> outputLayers,
                         boolean debug, PerformanceProfile profile, ExecutionPriorityHint priority,
                         boolean cpuFallback, boolean userBuffers, boolean initCache,
                         boolean dlCacheAvailable, String storageDirectory, String dlCachePath,
                         Map<String, int[]> inputDimensions) {
        mRuntime = runtime;
        try {
            parseModel(new String(Files.readAllBytes(model.toPath()), StandardCharsets.UTF_8), outputLayers, inputDimensions);
        } catch (IOException e) {
            throw SnpeError.getInstance().getIOError(SnpeError.Error.MODEL_READ_ERROR, e.getMessage());
        }
    }

    /**
     * The stand-in computes on the CPU for the CPU and GPU runtimes; DSP and AIP are not there.
     */
    public static boolean isRuntimeAvailable(Runtime runtime) {
        return runtime == Runtime.CPU || runtime == Runtime.GPU || runtime == Runtime.GPU_FLOAT16;
    }

    private void parseModel(String text, Set<String> outputLayers, Map<String, int[]> inputDimensions) {
        List<Output> outputs = new ArrayList<>();
        for (String rawLine : text.split("\n")) {
            String line = rawLine.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+");
            if (parts[0].equals("version") && parts.length == 2) {
                mModelVersion = parts[1];
            } else if (parts[0].equals("input") && parts.length >= 3) {
                int[] shape = new int[parts.length - 2];
                for (int i = 0; i < shape.length; i++) {
                    shape[i] = Integer.parseInt(parts[i + 2]);
                }
                mInputShapes.put(parts[1], shape);
            } else if (parts[0].equals("output") && parts.length == 6
                    && (parts[3].equals("diff") || parts[3].equals("absdiff"))) {
                Output output = new Output();
                output.layer = parts[1];
                output.tensor = parts[2];
                output.op = parts[3];
                output.inputA = parts[4];
                output.inputB = parts[5];
                outputs.add(output);
            } else {
                throw SnpeError.getInstance().getSnpeNativeError("Unreadable model line: " + line);
            }
        }
        for (Map.Entry<String, int[]> entry : inputDimensions.entrySet()) {
            if (!mInputShapes.containsKey(entry.getKey())) {
                throw SnpeError.getInstance().getInvalidInputError(SnpeError.Error.ILLEGAL_TENSOR_NAME, entry.getKey());
            }
            mInputShapes.put(entry.getKey(), entry.getValue().clone());
        }
        for (Output output : outputs) {
            if (!mInputShapes.containsKey(output.inputA) || !mInputShapes.containsKey(output.inputB)) {
                throw SnpeError.getInstance().getSnpeNativeError("Output " + output.tensor + " reads an unknown input");
            }
        }
        for (String layer : outputLayers) {
            boolean found = false;
            for (Output output : outputs) {
                found |= output.layer.equals(layer);
            }
            if (!found) {
                throw SnpeError.getInstance().getIllegalError(SnpeError.Error.ILLEGAL_SELECTED_LAYER, layer);
            }
        }
        for (Output output : outputs) {
            if (outputLayers.isEmpty() || outputLayers.contains(output.layer)) {
                mOutputs.add(output);
            }
        }
    }

    private void checkNotReleased() {
        if (mReleased) {
            throw SnpeError.getInstance().getIllegalError(SnpeError.Error.ILLEGAL_NETWORK_RELEASE);
        }
    }

    private int[] outputShape(Output output) {
        int[] shape = mInputShapes.get(output.inputA).clone();
        shape[shape.length - 1] = 1;
        return shape;
    }

    /**
     * Mean over the last dimension for every element of the other dimensions.
     */
    private static float[] channelMeans(FloatTensor tensor) {
        int[] shape = tensor.getShape();
        int channels = shape[shape.length - 1];
        float[] values = new float[TensorUtil.sizeOf(shape)];
        tensor.read(values, 0, values.length);
        float[] means = new float[values.length / channels];
        for (int i = 0; i < means.length; i++) {
            float sum = 0;
            for (int c = 0; c < channels; c++) {
                sum += values[i * channels + c];
            }
            means[i] = sum / channels;
        }
        return means;
    }

    @Override
    public Map<String, FloatTensor> execute(Map<String, FloatTensor> inputValues) {
        checkNotReleased();
        if (inputValues == null || inputValues.isEmpty()) {
            throw SnpeError.getInstance().getInvalidInputError(SnpeError.Error.INVALID_INPUT_TENSOR_NULL_EMPTY);
        }
        Map<String, float[]> means = new HashMap<>();
        for (Map.Entry<String, int[]> input : mInputShapes.entrySet()) {
            FloatTensor tensor = inputValues.get(input.getKey());
            if (tensor == null) {
                throw SnpeError.getInstance().getInvalidInputError(SnpeError.Error.INVALID_INPUT_NETWORK_TENSORS, input.getKey());
            }
            if (!Arrays.equals(tensor.getShape(), input.getValue())) {
                throw SnpeError.getInstance().getInvalidInputError(SnpeError.Error.INVALID_TENSOR_SHAPE,
                        "Tensor " + input.getKey() + " has shape " + Arrays.toString(tensor.getShape())
                                + ", the network takes " + Arrays.toString(input.getValue()));
            }
            means.put(input.getKey(), channelMeans(tensor));
        }

        Map<String, FloatTensor> results = new HashMap<>();
        for (Output output : mOutputs) {
            float[] a = means.get(output.inputA);
            float[] b = means.get(output.inputB);
            float[] values = new float[a.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = output.op.equals("absdiff") ? Math.abs(a[i] - b[i]) : a[i] - b[i];
            }
            FloatTensor tensor = createFloatTensor(outputShape(output));
            tensor.write(values, 0, values.length);
            results.put(output.tensor, tensor);
        }
        return results;
    }

    @Override
    public FloatTensor createFloatTensor(int... shape) {
        checkNotReleased();
        if (shape == null || shape.length == 0) {
            throw SnpeError.getInstance().getIllegalError(SnpeError.Error.ILLEGAL_TENSOR_SHAPE_NULL_EMPTY);
        }
        for (int dim : shape) {
            if (dim < 1) {
                throw SnpeError.getInstance().getIllegalError(SnpeError.Error.ILLEGAL_SHAPE_DIM);
            }
        }
        return new NativeFloatTensor(shape);
    }

    @Override
    public Runtime getRuntime() {
        return mRuntime;
    }

    @Override
    public String getModelVersion() {
        return mModelVersion;
    }

    @Override
    public Set<String> getInputTensorsNames() {
        return new LinkedHashSet<>(mInputShapes.keySet());
    }

    @Override
    public Set<String> getOutputTensorsNames() {
        Set<String> names = new LinkedHashSet<>();
        for (Output output : mOutputs) {
            names.add(output.tensor);
        }
        return names;
    }

    @Override
    public Set<String> getOutputLayers() {
        Set<String> layers = new LinkedHashSet<>();
        for (Output output : mOutputs) {
            layers.add(output.layer);
        }
        return layers;
    }

    @Override
    public Map<String, int[]> getInputTensorsShapes() {
        Map<String, int[]> shapes = new LinkedHashMap<>();
        for (Map.Entry<String, int[]> input : mInputShapes.entrySet()) {
            shapes.put(input.getKey(), input.getValue().clone());
        }
        return shapes;
    }

    @Override
    public Map<String, int[]> getOutputTensorsShapes() {
        Map<String, int[]> shapes = new LinkedHashMap<>();
        for (Output output : mOutputs) {
            shapes.put(output.tensor, outputShape(output));
        }
        return shapes;
    }

    /**
     * Throws in this stub, where the SDK returns the attributes of the named tensor.
     */
    @Override
    public TensorAttributes getTensorAttributes(String tensorName) {
        throw new UnsupportedOperationException("Encoded tensors are not part of this stand-in");
    }

    /**
     * Throws here, where the SDK runs the network on the given input and output user buffers.
     */
    @Override
    public boolean execute(Map<String, ? extends UserBufferTensor> inputBufferMap,
                           Map<String, ? extends UserBufferTensor> outputBufferMap) {
        throw new UnsupportedOperationException("User buffers are not part of this stand-in");
    }

    /**
     * Throws here, where the SDK creates a tensor over the given buffer.
     */
    @Override
    public TF8UserBufferTensor createTF8UserBufferTensor(int elementSize, int[] shape, int offset, float step,
                                                         ByteBuffer buffer) {
        throw new UnsupportedOperationException("User buffers are not part of this stand-in");
    }

    @Override
    public void release() {
        checkNotReleased();
        mReleased = true;
    }
}
