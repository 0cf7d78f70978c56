/*
 * A cached classification row: the uri string, which must be non-null, and its MediaType, which
 * may be null.
 */
package com.selvaria.browser;

import java.util.Objects;

public class PhotoMetadata {
    public String uriString;

    public MediaTypeUtil.MediaType mediaType;

    public PhotoMetadata(final String uriString, final MediaTypeUtil.MediaType mediaType) {
        this.uriString = Objects.requireNonNull(uriString);
        this.mediaType = mediaType;
    }
}
