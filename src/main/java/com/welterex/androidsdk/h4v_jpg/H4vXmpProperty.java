package com.welterex.androidsdk.h4v_jpg;

/**
 * Enum for different XMP related fields used in the H4V JPEG implementation.
 */
public enum H4vXmpProperty {
    /**
     * Each index matches the declaration order, 0 to 7.
     */
    MAJOR_VERSION(0, "LImage:MajorVersion"),
    MINOR_VERSION(1, "LImage:MinorVersion"),
    RIGHT_ALBEDO(2, "LImage:RightAlbedo"),
    CONVERGENCE(3, "LImage:Convergence"),
    GAIN(4, "LImage:Gain"),
    DEPTH_OF_FIELD(5, "LImage:DepthOfField"),
    ROTATION(6, "LImage:Rotation"),
    /**
     * JSON_META has no usable XMP property name, and the H4V XMP decoder never looks it up.
     */
    JSON_META(7, "Not compatible with XMP");

    H4vXmpProperty(int index, String xmpName) {
        this.index = index;
        this.xmpName = xmpName;
    }

    public final int index;
    public final String xmpName;
}
