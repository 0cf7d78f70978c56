/*
 * File formats that getFileType reports; null means none was recognized.
 */
package com.welterex.androidsdk.photoformat;

public enum MultiviewFileType { TWO_BY_ONE, TWO_BY_TWO, H4V_XMP, H4V_BINARY, IPHONE_MONO, MPO }
