package com.welterex.androidsdk.photoformat;

/**
 * Where the disparity of a depth image came from.
 *
 */
public enum DisparitySource {

    /**
     * MultiviewImage starts at UNKNOWN, and its setter rejects null.
     */
    NEURAL_2DTO3D,
    NEURAL_STEREO,
    SAMSUNG_S10,
    LEIA_STEREO,
    IPHONE_MONO,
    UNKNOWN       // We don't know where the disparity came from.
}
