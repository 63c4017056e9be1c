package com.elvefen.faces.android.entity.nim;

/**
 * Constants shared by the message entities.
 */
public class Consts {
    /**
     * Milliseconds in a second; message times are kept in milliseconds and shown by the second.
     */
    public static final int ONE_THOUSAND = 1000;
}
