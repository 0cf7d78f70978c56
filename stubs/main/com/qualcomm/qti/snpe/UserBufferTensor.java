// Stand-in for the SNPE SDK's UserBufferTensor (the SDK is not served anywhere): the type that
// NeuralNetwork's user-buffer execute names; the app reads none of its members.
package com.qualcomm.qti.snpe;

public abstract class UserBufferTensor {
}
