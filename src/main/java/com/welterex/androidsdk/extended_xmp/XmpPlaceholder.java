/*
 * Declares an empty public class with no fields or methods.
 */
package com.welterex.androidsdk.extended_xmp;

public class XmpPlaceholder {}
