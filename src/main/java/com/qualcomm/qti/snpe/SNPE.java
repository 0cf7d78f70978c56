package com.qualcomm.qti.snpe;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.qualcomm.qti.snpe.NeuralNetwork.ExecutionPriorityHint;
import com.qualcomm.qti.snpe.NeuralNetwork.PerformanceProfile;
import com.qualcomm.qti.snpe.NeuralNetwork.Runtime;
import com.qualcomm.qti.snpe.SnpeError.Error;
import com.qualcomm.qti.snpe.SnpeError.IllegalArgsOrStateException;
import com.qualcomm.qti.snpe.internal.NativeNetwork;
import com.qualcomm.qti.snpe.internal.util.IOUtil;
import com.qualcomm.qti.snpe.internal.util.NativeBufferOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * SNPE static class that provides access to the runtime version and to the network builder.
 */
public abstract class SNPE {

    /**
     * Also used as the name of the native library that init loads, so changing the log tag changes
     * which library System.loadLibrary looks for.
     */
    public static final String LOG_TAG = "snpe-android";

    /**
     * Filled on the first getRuntimeVersion call and then reused for the rest of the process.
     */
    private static String sRuntimeVersion = null;
    /**
     * Set only after both the library load and nativeInit succeed.
     */
    private static boolean sInitialized = false;

    /**
     * Runs the one-time native setup under the class lock. If nativeInit fails, sInitialized stays
     * false and the next call tries again. A native IllegalStateException is rethrown as an
     * SnpeError native error; other errors, such as a failed library load, pass through unchanged.
     */
    private static synchronized void init(Application application) {
        if (!sInitialized) {
            System.loadLibrary(LOG_TAG);
            try {
                nativeInit(application.getApplicationInfo().nativeLibraryDir);
            } catch (IllegalStateException e) {
                throw SnpeError.getInstance().getSnpeNativeError(e.getMessage());
            }
            sInitialized = true;
        }
    }

    private SNPE() {
    }

    private static native void nativeInit(String nativeLibraryDir);

    private static native String nativeGetRuntimeVersion();

    private static native boolean nativeAddOpPackage(String opPackagePath);

    /**
     * Gets the SNPE runtime version information.
     *
     * @return String containing the runtime version.
     */
    public static String getRuntimeVersion(Application application) {
        // The library must be loaded before any native method is called, otherwise the call fails
        // with UnsatisfiedLinkError.
        init(application);
        // A null result is not cached, so the native side is asked again on the next call.
        if (sRuntimeVersion == null) sRuntimeVersion = nativeGetRuntimeVersion();
        return sRuntimeVersion;
    }

    /**
     * Registers an op package with the SNPE instance.
     *
     * @param application application
     * @param opPackagePath path to the op package
     * @return true on success, false otherwise.
     */
    public static boolean addOpPackage(Application application, String opPackagePath) {
        // Loads the library before the native call, as in getRuntimeVersion.
        init(application);
        return nativeAddOpPackage(opPackagePath);
    }

    /**
     * Builds a {@link NeuralNetwork} instance.
     * Allows default parameter settings.
     * Must set the model before building
     */
    public static class NeuralNetworkBuilder {

        private Runtime[] mRuntimeOrder;
        private NativeBufferOutputStream mModelBuffer;
        private File mModelFile;
        private boolean mIsDebugEnabled;
        private PerformanceProfile mPerformanceProfile;
        private ExecutionPriorityHint mExecutionPriorityHint;
        private final Map<String, int[]> mInputDimensions;
        private final Set<String> mOutputLayerNames;
        private boolean mIsCpuFallbackEnabled;
        private boolean mUseUserSuppliedBuffers;
        private boolean mIsInitCacheEnabled;
        /**
         * Starts true and is changed only by handleDLCaching, which build runs only for DSP or AIP
         * with caching enabled. Every other build passes true.
         */
        private boolean mIsDLCacheAvailable = true;
        /**
         * Stays at this initial value unless setStorageDirectory succeeds.
         */
        private String mStorageDirectory = "";
        /**
         * Stays at this initial value unless setInitCacheEnabled succeeds.
         */
        private String mDlCachePath = "";

        /**
         * Creates a default builder with Default Runtimes order CPU.
         *
         * @param application the application
         */
        public NeuralNetworkBuilder(Application application) {
            // With no setRuntimeOrder call, only CPU is tried.
            mRuntimeOrder = new Runtime[]{Runtime.CPU};
            mPerformanceProfile = PerformanceProfile.DEFAULT;
            mExecutionPriorityHint = ExecutionPriorityHint.NORMAL;
            mInputDimensions = new HashMap<>();
            mOutputLayerNames = new HashSet<>();

            // Loading the library here lets isRuntimeSupported and build call native code without
            // further setup.
            init(application);
        }

        /**
         * Set the requested order of runtimes. The first supported runtime is used.
         *
         * @param runtimes an ordered array of runtimes
         * @return this builder
         * @throws IllegalArgsOrStateException if parameters are illegal/not supported
         */
        public NeuralNetworkBuilder setRuntimeOrder(Runtime... runtimes) {
            if (runtimes == null || runtimes.length == 0) {
                throw SnpeError.getInstance().getIllegalError(Error.RUNTIME_ORDER_NULL_OR_EMPTY_ERROR);
            }

            // Every element is checked before anything is stored, so a rejected call leaves the
            // earlier order in place.
            for (Runtime runtime : runtimes) {
                if (runtime == null) {
                    throw SnpeError.getInstance().getIllegalError(Error.RUNTIME_NULL_ERROR);
                }
            }
            // Copied so that later changes to the caller's array do not alter the order.
            mRuntimeOrder = new Runtime[runtimes.length];
            System.arraycopy(runtimes, 0, mRuntimeOrder, 0, runtimes.length);
            return this;
        }

        /**
         * Sets the model's input dimensions.
         *
         * @param inputDim a map of the model's input name to its input dimension
         * @return this builder
         * @throws IllegalArgsOrStateException if parameters are illegal or not supported
         */
        public NeuralNetworkBuilder setInputDimensions(Map<String, int[]> inputDim) {
            // Only null is rejected. An empty map is accepted and clears any earlier dimensions.
            if (inputDim == null) {
                throw SnpeError.getInstance().getIllegalError(Error.INPUT_DIMEN_NULL_OR_EMPTY_ERROR);
            }

            // The map is replaced, not merged. The int[] values are stored by reference, so later
            // changes to those arrays are seen here.
            mInputDimensions.clear();
            mInputDimensions.putAll(inputDim);
            return this;
        }

        /**
         * Sets the set of layers whose outputs are to be returned.
         *
         * @param layers array of output layer names parameter
         * @return this builder
         * @throws IllegalArgsOrStateException if parameters are illegal or not supported
         */
        public NeuralNetworkBuilder setOutputLayers(String... layers) {
            // Only null is rejected. An empty array clears the set, and duplicate names collapse
            // to one entry.
            if (layers == null) {
                throw SnpeError.getInstance().getIllegalError(Error.OUTPUT_LAYER_NULL_ERROR);
            }

            mOutputLayerNames.clear();
            mOutputLayerNames.addAll(Arrays.asList(layers));
            return this;
        }

        /**
         * Sets the container of model.
         *
         * @param model   an {@link InputStream} containing the model's data
         * @param readLen number of available bytes to read
         * @return this builder
         * @throws IOException if IO error occurs
         */
        public NeuralNetworkBuilder setModel(InputStream model, int readLen) throws IOException {
            // The previous model, whether buffer or file, is dropped before reading. If reading
            // throws, no model is left set.
            resetModel();
            mModelBuffer = IOUtil.bufferFromStream(model, readLen);
            return this;
        }

        /**
         * Sets the container of model.
         *
         * @param model a {@link File} containing the model's data
         * @return this builder
         * @throws IOException if IO error occurs
         */
        public NeuralNetworkBuilder setModel(File model) throws IOException {
            // All checks run before resetModel, so a rejected file keeps the earlier model.
            // Existence and readability are checked only now; the file is opened later.
            if (model == null) {
                throw SnpeError.getInstance().getIllegalError(Error.MODEL_FILE_NULL_ERROR);
            }

            if (!model.exists()) {
                throw SnpeError.getInstance().getIOError(Error.FILE_EXISTENCE_ERROR, model.getAbsolutePath());
            }

            if (!model.canRead()) {
                throw SnpeError.getInstance().getIOError(Error.FILE_READ_ERROR, model.getAbsolutePath());
            }

            resetModel();
            mModelFile = model;
            return this;
        }

        /**
         * Sets the debug flag.
         *
         * @param enableDebug enable Debug, default is false
         * @return this builder
         */
        public NeuralNetworkBuilder setDebugEnabled(boolean enableDebug) {
            mIsDebugEnabled = enableDebug;
            return this;
        }

        /**
         * Sets the performance profile.
         *
         * @param perfProfile a {@link PerformanceProfile} type
         * @return this builder
         * @throws IllegalArgsOrStateException if parameters are illegal or not supported
         */
        public NeuralNetworkBuilder setPerformanceProfile(PerformanceProfile perfProfile) {
            if (perfProfile == null) {
                throw SnpeError.getInstance().getIllegalError(Error.PERFORMANCE_PROFILE_NULL_ERROR);
            }

            mPerformanceProfile = perfProfile;
            return this;
        }

        /**
         * Set the execution priority of the execution graph.
         *
         * @param priorityHint the {@link ExecutionPriorityHint} type
         * @return this builder
         * @throws IllegalArgsOrStateException if parameters are illegal or not supported
         */
        public NeuralNetworkBuilder setExecutionPriorityHint(ExecutionPriorityHint priorityHint) {
            if (priorityHint == null) {
                throw SnpeError.getInstance().getIllegalError(Error.EXECUTION_PRIORITY_NULL_ERROR);
            }

            mExecutionPriorityHint = priorityHint;
            return this;
        }

        /**
         * Sets whether CPU fallback is enabled for the network. Disabled by default.
         *
         * @param fallback whether fallback is enabled
         * @return this builder
         */
        public NeuralNetworkBuilder setCpuFallbackEnabled(boolean fallback) {
            mIsCpuFallbackEnabled = fallback;
            return this;
        }

        /**
         * Sets whether the {@link NeuralNetwork} object should use user supplied buffers instead of using
         * tensors that are backed by native ByteBuffers.
         *
         * @param bool toggle the buffer type between user supplied or tensor supplied
         * @return this builder
         */
        public NeuralNetworkBuilder setUseUserSuppliedBuffers(boolean bool) {
            mUseUserSuppliedBuffers = bool;
            return this;
        }

        /**
         * Control whether the DLC caching functionality available or not.
         *
         * @param bool        Set the caching functionality on/off
         * @param dlcFileName Set the DLC name without extension
         * @param context     Set the context of the application
         *
         * @throws IllegalArgsOrStateException if parameters are illegal or not supported
         */
        public NeuralNetworkBuilder setInitCacheEnabled(boolean bool, String dlcFileName, Context context)
                throws IllegalArgsOrStateException {
            // Checks run before any field changes, so a rejected call leaves the earlier cache
            // settings.
            if (dlcFileName == null) {
                throw SnpeError.getInstance().getIllegalError(Error.CACHE_TAG_NULL_ERROR);
            }

            if (dlcFileName.trim().isEmpty()) {
                throw SnpeError.getInstance().getIllegalError(Error.CACHE_TAG_EMPTY_ERROR);
            }

            if (context == null) {
                throw SnpeError.getInstance().getIllegalError(Error.CONTEXT_NULL_ERROR);
            }

            // E.g. dlcFileName "model" gives "<filesDir>/model.dlc". The path is stored even when
            // bool is false.
            mDlCachePath = context.getFilesDir() + "/" + dlcFileName + ".dlc";
            mIsInitCacheEnabled = bool;

            return this;
        }

        /**
         * Sets directory where intermediate files are stored.
         *
         * @param directory path of an existing, readable and writable directory
         * @return this builder
         * @throws SnpeError.SnpeIOException if parameters are illegal or not supported
         */
        public NeuralNetworkBuilder setStorageDirectory(String directory) throws SnpeError.SnpeIOException {
            if (directory == null) {
                throw SnpeError.getInstance().getIOError(Error.DIRECTORY_PATH_NULL_ERROR);
            }

            if (directory.trim().isEmpty()) {
                throw SnpeError.getInstance().getIOError(Error.DIRECTORY_PATH_EMPTY_ERROR);
            }

            File directoryFile = new File(directory);
            if (!directoryFile.exists()) {
                throw SnpeError.getInstance().getIOError(Error.DIRECTORY_EXISTENCE_ERROR, directoryFile.getAbsolutePath());
            }

            if (!directoryFile.isDirectory()) {
                throw SnpeError.getInstance().getIOError(Error.NOT_A_DIRECTORY_ERROR, directoryFile.getAbsolutePath());
            }

            if (!directoryFile.canRead()) {
                throw SnpeError.getInstance().getIOError(Error.FILE_READ_ERROR, directoryFile.getAbsolutePath());
            }

            if (!directoryFile.canWrite()) {
                throw SnpeError.getInstance().getIOError(Error.FILE_WRITE_ERROR, directoryFile.getAbsolutePath());
            }

            // Kept as passed, not converted to an absolute path.
            mStorageDirectory = directory;
            return this;
        }

        /**
         * Clears both sources so that at most one model is set at a time.
         */
        private void resetModel() {
            resetStreamModel();
            resetFileModel();
        }

        private void resetFileModel() {
            mModelFile = null;
        }

        /**
         * Frees the native memory once and nulls the field so the same buffer is never released
         * twice.
         */
        private void resetStreamModel() {
            if (mModelBuffer != null) {
                mModelBuffer.release();
                mModelBuffer = null;
            }
        }

        /**
         * Builds a {@link NeuralNetwork} object with specified parameters.
         *
         * @return {@link NeuralNetwork}
         */
        public NeuralNetwork build() {

            // Throws if no runtime in the order is available, so nothing below runs in that case.
            Runtime runtime = selectRuntime();

            // Init caching is considered only for DSP and AIP.
            if (selectRuntime() == Runtime.DSP || selectRuntime() == Runtime.AIP) {
                if (mIsInitCacheEnabled) {
                    // May swap the model for the cached file. That swap releases any stream
                    // buffer, so the file branch below is taken.
                    handleDLCaching();
                }
            }

            // A buffer model takes priority. It is released after construction, and since setting
            // it cleared the file, a second build() without a new setModel throws ModelNotSet.
            if (mModelBuffer != null) {
                NativeNetwork nativeNetwork = new NativeNetwork(runtime,
                        mModelBuffer,
                        mOutputLayerNames,
                        mIsDebugEnabled,
                        mPerformanceProfile,
                        mExecutionPriorityHint,
                        mIsCpuFallbackEnabled,
                        mUseUserSuppliedBuffers,
                        mIsInitCacheEnabled,
                        mIsDLCacheAvailable,
                        mStorageDirectory,
                        mDlCachePath,
                        mInputDimensions
                );
                resetStreamModel();
                return nativeNetwork;
            }
            
            // A file model is kept, so build() can be called again with it.
            if (mModelFile != null) {
                return new NativeNetwork(runtime,
                        mModelFile,
                        mOutputLayerNames,
                        mIsDebugEnabled,
                        mPerformanceProfile,
                        mExecutionPriorityHint,
                        mIsCpuFallbackEnabled,
                        mUseUserSuppliedBuffers,
                        mIsInitCacheEnabled,
                        mIsDLCacheAvailable,
                        mStorageDirectory,
                        mDlCachePath,
                        mInputDimensions
                );
            }
            // Reached only when neither setModel overload has left a model in place.
            throw new ModelNotSet();
        }

        /**
         * Returns the first available runtime in the order given. Availability is queried from
         * native code on each call.
         */
        private NeuralNetwork.Runtime selectRuntime() {
            Runtime runtime = null;
            for (Runtime r : mRuntimeOrder) {
                if (isRuntimeSupported(r)) {
                    runtime = r;
                    break;
                }
            }

            if (runtime == null) {
                throw SnpeError.getInstance().getIllegalError(Error.RUNTIME_TARGET_NOT_SUPPORTED_ERROR);
            }
            return runtime;
        }

        /**
         * Helper method to determine if the requested runtime is supported by this
         * version of SNPE.
         *
         * @param runtime runtime sought for execution
         * @return true if supported, false otherwise.
         */
        public boolean isRuntimeSupported(Runtime runtime) {
            return NativeNetwork.isRuntimeAvailable(runtime);
        }


        /**
         * If the cache file exists, it replaces the current model, and its existence is recorded
         * for NativeNetwork. Any exception is swallowed and logged only in debug mode, leaving the
         * flag and model unchanged.
         */
        private void handleDLCaching() {
            try {
                File dlcCache = new File(mDlCachePath);
                mIsDLCacheAvailable = dlcCache.exists();
                if (mIsDLCacheAvailable) {
                    resetModel();
                    mModelFile = dlcCache;
                }
            } catch (Exception e) {
                if (mIsDebugEnabled) {
                    Log.d(LOG_TAG, e.getMessage());
                }
            }
        }

        /**
         * Unchecked exception thrown by build() when no model is set.
         */
        public static class ModelNotSet extends RuntimeException {
        }
    }
}
