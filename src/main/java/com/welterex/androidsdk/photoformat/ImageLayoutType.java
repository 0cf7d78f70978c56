/*
 * Layout hints for decoding; only two-by-one, its half variant and two-by-two select a decoder.
 */
package com.welterex.androidsdk.photoformat;

public enum ImageLayoutType {
    SINGLE, TWO_BY_ONE, TWO_BY_ONE_HALF, ONE_BY_TWO, TWO_BY_TWO, UNKNOWN
}
