// Stand-in for the SNPE SDK's TensorAttributes (the SDK is not served anywhere): the type that
// NeuralNetwork.getTensorAttributes names; the app reads none of its members.
package com.qualcomm.qti.snpe;

public class TensorAttributes {
}
