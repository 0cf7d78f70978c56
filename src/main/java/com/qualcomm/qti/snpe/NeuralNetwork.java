package com.qualcomm.qti.snpe;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

/**
 * Defines interface for neural network execution.
 */
public interface NeuralNetwork {

    /**
     * Enumerates the {@link NeuralNetwork} runtimes.
     */
    enum Runtime {

        /**
         * CPU runtime.
         */
        CPU(0),

        /**
         * GPU runtime.
         */
        GPU(1),

        /**
         * DSP runtime.
         */
        DSP(2),

        /**
         * GPU half float (16b) runtime.
         */
        GPU_FLOAT16(3),

        /**
         * AIP runtime.
         */
        AIP(5);

        /**
         * Numeric code kept apart from the built-in ordinal(): AIP is the fifth constant, so
         * ordinal() gives 4 while this field holds 5. Read this field, not ordinal(), wherever the
         * runtime's number is wanted.
         */
        public final int ordinal;

        Runtime(int ordinal) {
            this.ordinal = ordinal;
        }
    }

    /**
     * Enumerates the power modes supported by SNPE.
     */
    enum PerformanceProfile {

        /**
         * Run in a standard mode.
         */
        DEFAULT(0),

        /**
         * Balance between power and performance.
         */
        BALANCED(0),

        /**
         * Run in a high performance mode.
         */
        HIGH_PERFORMANCE(1),

        /**
         * Run in a power sensitive mode, at the expense of performance.
         */
        POWER_SAVER(2),

        /**
         * Use system settings.
         */
        SYSTEM_SETTINGS(3),

        /**
         * Run in sustained high performance mode.
         */
        SUSTAINED_HIGH_PERFORMANCE(4),

        /**
         * Run in burst mode.
         */
        BURST(5),

        /**
         * Run in low power saver mode.
         */
        LOW_POWER_SAVER(6),

        /**
         * Run in high power saver mode.
         */
        HIGH_POWER_SAVER(7),

        /**
         * Run in low balanced mode.
         */
        LOW_BALANCED(8);

        /**
         * Not unique: DEFAULT and BALANCED both hold 0, so a profile cannot be recovered from this
         * number alone. It also differs from ordinal() from BALANCED on, e.g. HIGH_PERFORMANCE has
         * ordinal() 2 but this field 1.
         */
        public final int ordinal;

        PerformanceProfile(int ordinal) {
            this.ordinal = ordinal;
        }
    }

    /**
     * Enumerates the valid execution priority hints for a neural network object supported by SNPE.
     */
    enum ExecutionPriorityHint {

        /**
         * Run with normal priority.
         */
        NORMAL(0),

        /**
         * Run with high priority.
         */
        HIGH(1),

        /**
         * Run with low priority.
         */
        LOW(2);

        /**
         * Here the values match declaration order, but they are set explicitly, so reordering the
         * constants changes ordinal() and not this field.
         */
        public final int ordinal;

        ExecutionPriorityHint(int ordinal) {
            this.ordinal = ordinal;
        }
    }

    /**
     * Gets the runtime that SNPE is executing on.
     *
     * @return Runtime value of the target runtime.
     */
    Runtime getRuntime();

    /**
     * Gets the model version set in the DLC.
     *
     * @return String containing the model version.
     */
    String getModelVersion();

    /**
     * Names of input tensors.
     *
     * @return {@link Set} of strings containing names of input tensors
     */
    Set<String> getInputTensorsNames();

    /**
     * Names of output tensors
     *
     * @return Set of strings containing names of output tensors
     */
    Set<String> getOutputTensorsNames();

    /**
     * Gets the output layer names parameter.
     *
     * @return a {@link Set} of output layer names parameter
     */
    Set<String> getOutputLayers();

    /**
     * Gets the shapes of input tensors.
     *
     * @return a {@link Map} of input tensor's names and shapes
     */
    Map<String, int[]> getInputTensorsShapes();

    /**
     * Gets the shapes of output tensors.
     *
     * @return a {@link Map} of output tensor's names and dimensions
     */
    Map<String, int[]> getOutputTensorsShapes();

    /**
     * Gets attributes for encoded input/output tensors.
     *
     * @param tensorName name of the tensor of interest
     * @return {@link TensorAttributes}
     */
    TensorAttributes getTensorAttributes(String tensorName);

    /**
     * Executes the network using {@code inputValues}.
     *
     * @param inputValues {@link Map} of input names and {@link FloatTensor}
     * @return {@link Map} of output names and {@link FloatTensor}
     */
    Map<String, FloatTensor> execute(Map<String, FloatTensor> inputValues);

    /**
     * Executes the network. User provided buffers for both inputs and outputs are used during
     * execution.
     *
     * @param inputBufferMap  {@link Map} of input tensor names and buffers
     * @param outputBufferMap {@link Map} of output tensor names and buffers
     * @return True on success, false on failure.
     */
    boolean execute(Map<String, ? extends UserBufferTensor> inputBufferMap,
                    Map<String, ? extends UserBufferTensor> outputBufferMap);

    /**
     * Creates a {@link TF8UserBufferTensor} based on the supplied information.
     *
     * @param elementSize element size
     * @param shape       tensor shape
     * @param offset      underlying buffer offset
     * @param step        step used to jump over buffer
     * @param buffer      underlying {@link ByteBuffer}
     * @return newly created {@link TF8UserBufferTensor}
     */
    TF8UserBufferTensor createTF8UserBufferTensor(int elementSize, int[] shape, int offset, float step,
                                                  ByteBuffer buffer);

    /**
     * Creates a {@link FloatTensor} representing the provided shape.
     *
     * @param shape a tensor shape
     * @return a newly created Tensor
     */
    FloatTensor createFloatTensor(int... shape);

    /**
     * Releases the network.
     */
    void release();
}
