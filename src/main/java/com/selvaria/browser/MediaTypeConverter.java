/*
 * Maps a MediaType to its ordinal so it can be stored as an integer column, and maps the ordinal
 * back; null maps to null both ways.
 */
package com.selvaria.browser;

public class MediaTypeConverter {
    public static MediaTypeUtil.MediaType toMediaType(Integer value) {
        return value == null
                ? null
                : MediaTypeUtil.MediaType.values()[value];
    }

    public static Integer toInteger(MediaTypeUtil.MediaType mediaType) {
        return mediaType == null
                ? null
                : mediaType.ordinal();
    }
}
