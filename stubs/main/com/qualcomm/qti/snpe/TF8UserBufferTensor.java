// Stand-in for the SNPE SDK's TF8UserBufferTensor (the SDK is not served anywhere): the type that
// NeuralNetwork.createTF8UserBufferTensor names; the app reads none of its members.
package com.qualcomm.qti.snpe;

public abstract class TF8UserBufferTensor extends UserBufferTensor {
}
