/*
 * Holds one JPEG marker segment as the decoder reads it: its marker code, its declared length, and
 * the payload that follows the length bytes. toString labels a few common marker codes by name and
 * prints any other code in hex.
 */
package com.welterex.androidsdk.extended_xmp;

public class JpegSection {
    /**
     * Jpeg section marker byte.
     */
    public int marker;

    /**
     * Segment length including the two length bytes.
     */
    public int length;

    /**
     * Section data.
     */
    public byte[] data;

    @Override
    public String toString() {
        String name;
        switch (marker) {
            case 0xda:
                name = "SOS (Start of scan)";
                break;
            case 0xd8:
                name = "SOI (Start of image)";
                break;
            case 0xc0:
                name = "SOF0 (start of frame, baseline DCT)";
                break;
            case 0xc2:
                name = "SOF2 (start of frame, progressive DCT)";
                break;
            case 0xc4:
                name = "DHT (huffman table)";
                break;
            case 0xdb:
                name = "DQT (quantization table)";
                break;
            case 0xe0:
                name = "APP0 (?)";
                break;
            case 0xe1:
                name = "APP1 (Metadata)";
                break;
            // Example: marker 0xfe with length 12 prints "JpegSection {0xfe, len 12}".
            default:
                name = "0x" + Integer.toHexString(marker);
        }
        return "JpegSection {" + name + ", len " + length + "}";
    }
}
