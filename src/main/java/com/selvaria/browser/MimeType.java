package com.selvaria.browser;

/** The mime types that we will need to disambiguate between in the app. */
public enum MimeType {

    IMAGE("image"),
    VIDEO("video");

    private final String mMimeTypeString;

    MimeType(String str) {
        mMimeTypeString = str;
    }

    @Override
    public String toString() {
        return mMimeTypeString;
    }

    /**
     * This is an exact, case-sensitive match on "image" or "video". Any other string throws
     * IllegalStateException, and null throws NullPointerException from the switch.
     */
    public static MimeType equivalentMimeType(String mimeTypeStr) {
        switch (mimeTypeStr) {
            case "image":
                return IMAGE;
            case "video":
                return VIDEO;
            default:
                throw new IllegalStateException("Mimetype is not defined : " + mimeTypeStr);
        }
    }
}
