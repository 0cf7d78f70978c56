package com.qualcomm.qti.snpe;

/**
 * Error handling for SNPE processes, captures both Native and Java implemented errors.
 */
public class SnpeError {

    private static SnpeError mInstance;

    private SnpeError() {
    }

    /**
     * Instantiates java SNPE error class.
     *
     * @return SnpeError instance
     */
    public static SnpeError getInstance() {
        // Created on the first call and returned on every later call. The exception classes below
        // are inner classes, so each one needs this enclosing instance.
        if (mInstance == null) {
            mInstance = new SnpeError();
        }
        return mInstance;
    }

    /**
     * Captures SNPE errors concealed in NativeException thrown from the native layer.
     *
     * @param nativeErrorMessage String returned by SNPE stating the error code along with the message
     * @return NativeException system runtime exception
     */
    public NativeException getSnpeNativeError(String nativeErrorMessage) {
        // A null message throws NullPointerException here, because the lookup calls contains on
        // it.
        Error error = Error.getError(nativeErrorMessage);
        // When nothing matches, the code is 0 and the native text is kept as it is. When a known
        // error matches, the native text is dropped and the canonical message is used instead. No
        // entry uses 0, so 0 always means "unrecognised native error".
        return error == null ? new NativeException(0, nativeErrorMessage) : new NativeException(error.code, "error_code : " + error.code + " error_message: " + error.message);
    }

    /**
     * Instantiates an Invalid Input exception.
     *
     * @param error   {@link Error} representing the SNPE error case
     * @param message context message specifying the invalid args
     * @return an InvalidInputException instance
     */
    public InvalidInputException getInvalidInputError(Error error, String message) {
        // The context is appended straight after the canonical message. For example,
        // ILLEGAL_TENSOR_NAME with "out" gives "error_code : 35 error_message: Network has no
        // tensor with name out".
        return new InvalidInputException(error.code, getErrorMessage(error.code, error.message, message));
    }

    /**
     * Instantiates an Invalid Input exception.
     *
     * @param error {@link Error} representing the SNPE error case
     * @return an InvalidInputException instance
     */
    public InvalidInputException getInvalidInputError(Error error) {
        return new InvalidInputException(error.code, getErrorMessage(error.code, error.message, ""));
    }

    /**
     * Instantiates an illegal argument or state exception.
     *
     * @param error {@link Error} representing the SNPE error case
     * @return an IllegalArgsOrStateException instance
     */
    public IllegalArgsOrStateException getIllegalError(Error error) {
        return new IllegalArgsOrStateException(error.code, getErrorMessage(error.code, error.message, ""));
    }

    /**
     * Instantiates an illegal argument or state exception.
     *
     * @param error   {@link Error} representing the SNPE error case
     * @param message context message specifying the illegal argument
     * @return an IllegalArgsOrStateException instance
     */
    public IllegalArgsOrStateException getIllegalError(Error error, String message) {
        return new IllegalArgsOrStateException(error.code, getErrorMessage(error.code, error.message, message));
    }

    /**
     * Instantiates an IOException exception.
     *
     * @param error {@link Error} representing the SNPE error case
     * @return an SnpeIOException instance
     */
    public SnpeIOException getIOError(Error error) {
        return new SnpeIOException(error.code, getErrorMessage(error.code, error.message, ""));
    }

    /**
     * Instantiates an IOException exception.
     *
     * @param error   {@link Error} representing the SNPE error case
     * @param message context message specifying the IO
     * @return an SnpeIOException instance
     */
    public SnpeIOException getIOError(Error error, String message) {
        return new SnpeIOException(error.code, getErrorMessage(error.code, error.message, message));
    }

    /**
     * No separator is added, so any spacing before the context must come from the message text
     * itself, as in the entries ending in ": " or " ".
     */
    private String getErrorMessage(int code, String message, String contextMessage) {
        return "error_code : " + code +
            " error_message: " + message + contextMessage;
    }

    /**
     * Generic SNPE Java implemented exceptions
     */
    class SnpeException extends RuntimeException {

        private int code;

        /**
         * The constructor is private, and so are the subclass constructors, so these exceptions
         * can only be created through the SnpeError factory methods.
         */
        private SnpeException(int error, String message) {
            super(message);
            this.code = error;
        }

        /**
         * Gets the error code represented behind the java SNPE exception
         *
         * @return int representing the error case exposed from the SNPE runtime code.
         */
        public int getErrorCode() {
            // This is the enum code for Java-side errors, or 0 for a native message that matched
            // no entry.
            return code;
        }
    }

    /**
     * Invalid input exception handling
     */
    public class InvalidInputException extends SnpeException {

        private InvalidInputException(int error, String message) {
            super(error, message);
        }
    }

    /**
     * Invalid args or state exception handling
     */
    public class IllegalArgsOrStateException extends SnpeException {

        private IllegalArgsOrStateException(int error, String message) {
            super(error, message);
        }
    }

    /**
     * NativeException
     */
    public class NativeException extends SnpeException {

        private NativeException(int error, String message) {
            super(error, message);
        }
    }

    /**
     * SnpeIOException
     */
    public class SnpeIOException extends SnpeException {

        private SnpeIOException(int error, String message) {
            super(error, message);
        }
    }

    /**
     * SNPE error cases
     */
    public enum Error {
        //
        // Network
        //
        NETWORK_BUNDLE_ACCESS_ERROR(10, "Unable to access network initialization bundle!"),
        /**
         * Codes run from 10 to 76 with no repeats. Keep new codes unique and non-zero, since
         * getSnpeNativeError reserves 0.
         */
        NETWORK_OBJECT_ACCESS_ERROR(11, "Unable to access network object!"),
        NETWORK_RELEASE_ERROR(12, "Unable to release managed network!"),
        MODEL_READ_ERROR(13, "Unable to read model file path!"),
        BUFFER_STREAM_ACCESS_ERROR(14, "Unable to access model NativeBufferOutputStream!"),
        RUNTIME_ORDINAL_ERROR(15, "Runtime ordinal error"),
        BUFFER_ENCODING_ERROR(16, "Failed to cast UserBuffer Encoding to TF8."),

        // Input/Output io-tensors network access
        NETWORK_TENSOR_ACCESS_ERROR(17, "Unable to access network tensor."),

        //
        // Execution
        //
        INPUT_TENSOR_ACCESS_ERROR(18, "Unable to access input tensor ByteBuffer!"),
        INVALID_INPUT_TENSOR_NULL_EMPTY(19, "Input tensor map can not be null or empty!"),
        INVALID_OUTPUT_TENSOR_NULL_EMPTY(20, "Output tensor map can not be null or empty"),
        INVALID_TENSOR_NULL(21, "Tensor can not be null:"),
        INVALID_TENSOR_INSTANCE(22, "Input Tensor must be an instance of "),
        INVALID_INPUT_NETWORK_TENSORS(23, "Tensor not amongst network input tensors: "),
        INVALID_OUTPUT_INSTANCE(24, "Output Tensor must be an instance of "),
        INVALID_OUTPUT_NETWORK_TENSORS(25, "Tensor not amongst network output tensors: "),
        INVALID_TENSOR_SHAPE(26, ""),
        INVALID_TENSOR_DIMENSION(27, ""),

        //
        // Tensor
        //
        ILLEGAL_TENSOR_SHAPE_NULL_EMPTY(28, "Tensor shape can not be null or empty!"),
        ILLEGAL_SHAPE_DIM(29, "Shape dimension can not be < 1!"),
        ILLEGAL_BUFFER_SIZE(30, "Buffer size has to be greater than 0"),
        ILLEGAL_STRIDE(31, "Strides can not be less than 1"),
        ILLEGAL_STEP_ZERO(32, "Step representing 0.0 has to be a valid 8-bit value"),
        ILLEGAL_STEP_VALUE(33, "Step size has to be a positive value"),
        ILLEGAL_BUFFER_NULL(34, "Buffer must be allocated, not null"),
        ILLEGAL_TENSOR_NAME(35, "Network has no tensor with name "),
        // Generic errors
        ILLEGAL_NETWORK_RELEASE(36, "Network instance already released!"),
        ILLEGAL_SELECTED_LAYER(37, "Selected layer is not amongst network output layers: "),
        ILLEGAL_USER_BUFFER_TENSOR(38, "UserBuffer tensor encodings do not match"),


        //
        // Tensor
        //
        // JniInputBundle
        TENSOR_BUNDLE_ACCESS_ERROR(39, "Unable to access tensor initialization bundle!"),
        TENSOR_CREATION_ERROR(40, "Unable to create native tensor!"),
        TENSOR_MANAGE_ERROR(41, "Unable to release managed tensor!"),
        // multiple usage
        TENSOR_RELEASE_ERROR(42, "FloatTensor instance already released!"),


        //
        // User buffer tensor
        //
        BUFFER_BUNDLE_ACCESS_ERROR(43, "Unable to access user buffer tensor initialization bundle!"),
        BUFFER_TENSOR_ADDRESS_ACCESS_ERROR(44, "Unable to access user buffer tensor address!"),

        // ByteBuffer
        BYTE_BUFFER_DIRECT_ERROR(45, "ByteBuffer is not a direct buffer"),
        BYTE_BUFFER_ORDER_ERROR(46, "ByteBuffer has a different byte order than that of underlying platform"),

        USER_BUFFER_RELEASE_ERROR(47, "TF8UserBufferTensor instance already released!"),

        //
        // buffer output stream
        //
        BUFFER_OS_RETRIEVE_ERROR_MESSAGE(48, "Unable to retrieve managed NativeBufferOutputStream"),
        BUFFER_OS_SOURCE_ACCESS_ERROR_MESSAGE(49, "Unable to access NativeBufferOutputStream source buffer!"),
        BUFFER_OS_RELEASE_ERROR(50, "Unable to release managed NativeBufferOutputStream"),
        BUFFER_OS_SIZE_ERROR(51, "Not allowed to write beyond buffer size."),
        BUFFER_STREAM_INVALID_ERROR(52, "Buffer stream size is invalid: "),
        BUFFER_SOURCE_NOT_DIRECT_ERROR(53, "Source buffer must be direct!"),

        // Initialization
        JNI_INITIALIZE_ERROR(54, "Failed to initialize native JNI caches."),
        DSP_INITIALIZE_ERROR(55, "Failed to initialize DSP LIBRARY PATH."),

        RUNTIME_ORDER_NULL_OR_EMPTY_ERROR(56,"Runtime order can not be null or empty."),
        RUNTIME_NULL_ERROR(57,"Runtime order can not be null."),
        INPUT_DIMEN_NULL_OR_EMPTY_ERROR(58,"Input dimensions can not be null."),
        OUTPUT_LAYER_NULL_ERROR(59,"Output layers can not be null."),
        MODEL_FILE_NULL_ERROR(60,"Model file can not be null."),
        FILE_EXISTENCE_ERROR(61, "File does not exist: "),
        FILE_READ_ERROR(62, "Can not read from file: "),
        PERFORMANCE_PROFILE_NULL_ERROR(63, "Performance profile can not be null."),
        EXECUTION_PRIORITY_NULL_ERROR(64, "Execution priority hint can not be null."),
        CACHE_TAG_NULL_ERROR(65, "cacheTag is null"),
        CACHE_TAG_EMPTY_ERROR(66, "cacheTag is empty"),
        CONTEXT_NULL_ERROR(67, "context is null"),
        DIRECTORY_PATH_NULL_ERROR(68, "Directory path is null"),
        DIRECTORY_PATH_EMPTY_ERROR(69, "Directory path is empty"),
        DIRECTORY_EXISTENCE_ERROR(70, "Directory does not exist:"),
        NOT_A_DIRECTORY_ERROR(71, "Not a directory: "),
        FILE_WRITE_ERROR(72,"Can not write into file: "),
        RUNTIME_TARGET_NOT_SUPPORTED_ERROR(73, "None of the selected runtime targets are supported."),
        IO_STREAM_NULL_ERROR(74, "Stream can not be null."),
        IO_MODEL_SIZE_INVALID_ERROR(75, "Model size can not be <= 0."),
        IO_SIZE_MISMATCH_ERROR(76, "The expected model stream size and actual mismatch.");


        /**
         * SNPE error code
         */
        final private int code;

        /**
         * SNPE error message
         */
        final private String message;

        /**
         * For every entry tested in getError, the message must stay contained in the text the
         * native layer reports. Otherwise that error falls back to code 0.
         */
        Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * The first substring match wins. If one message contains another, the longer one must be
         * tested earlier. Only the entries listed here can be recovered from native text; all
         * others come only from the factory methods.
         */
        private static Error getError(String nativeMessage) {

            if (nativeMessage.contains(NETWORK_BUNDLE_ACCESS_ERROR.message)) {
                return NETWORK_BUNDLE_ACCESS_ERROR;
            } else if (nativeMessage.contains(NETWORK_OBJECT_ACCESS_ERROR.message)) {
                return NETWORK_OBJECT_ACCESS_ERROR;
            } else if (nativeMessage.contains(NETWORK_RELEASE_ERROR.message)) {
                return NETWORK_RELEASE_ERROR;
            } else if (nativeMessage.contains(MODEL_READ_ERROR.message)) {
                return MODEL_READ_ERROR;
            } else if (nativeMessage.contains(BUFFER_STREAM_ACCESS_ERROR.message)) {
                return BUFFER_STREAM_ACCESS_ERROR;
            } else if (nativeMessage.contains(RUNTIME_ORDINAL_ERROR.message)) {
                return RUNTIME_ORDINAL_ERROR;
            } else if (nativeMessage.contains(BUFFER_ENCODING_ERROR.message)) {
                return BUFFER_ENCODING_ERROR;
            } else if (nativeMessage.contains(NETWORK_TENSOR_ACCESS_ERROR.message)) {
                return NETWORK_TENSOR_ACCESS_ERROR;
            } else if (nativeMessage.contains(INPUT_TENSOR_ACCESS_ERROR.message)) {
                return INPUT_TENSOR_ACCESS_ERROR;
            } else if (nativeMessage.contains(TENSOR_BUNDLE_ACCESS_ERROR.message)) {
                return TENSOR_BUNDLE_ACCESS_ERROR;
            } else if (nativeMessage.contains(TENSOR_CREATION_ERROR.message)) {
                return TENSOR_CREATION_ERROR;
            } else if (nativeMessage.contains(TENSOR_MANAGE_ERROR.message)) {
                return TENSOR_MANAGE_ERROR;
            } else if (nativeMessage.contains(BUFFER_BUNDLE_ACCESS_ERROR.message)) {
                return BUFFER_BUNDLE_ACCESS_ERROR;
            } else if (nativeMessage.contains(BUFFER_TENSOR_ADDRESS_ACCESS_ERROR.message)) {
                return BUFFER_TENSOR_ADDRESS_ACCESS_ERROR;
            } else if (nativeMessage.contains(BUFFER_OS_RETRIEVE_ERROR_MESSAGE.message)) {
                return BUFFER_OS_RETRIEVE_ERROR_MESSAGE;
            } else if (nativeMessage.contains(BUFFER_OS_SOURCE_ACCESS_ERROR_MESSAGE.message)) {
                return BUFFER_OS_SOURCE_ACCESS_ERROR_MESSAGE;
            } else if (nativeMessage.contains(BUFFER_OS_RELEASE_ERROR.message)) {
                return BUFFER_OS_RELEASE_ERROR;
            } else if (nativeMessage.contains(BUFFER_OS_SIZE_ERROR.message)) {
                return BUFFER_OS_SIZE_ERROR;
            } else if (nativeMessage.contains(JNI_INITIALIZE_ERROR.message)) {
                return JNI_INITIALIZE_ERROR;
            } else if (nativeMessage.contains(DSP_INITIALIZE_ERROR.message)) {
                return DSP_INITIALIZE_ERROR;
            } else {
                return null;
            }
        }
    }
}
