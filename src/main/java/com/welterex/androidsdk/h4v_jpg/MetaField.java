package com.welterex.androidsdk.h4v_jpg;

/**
 * One field of the H4V binary trailer: a 4-byte id and its data.
 */
public class MetaField {
    public int id;
    public byte[] data;
}
