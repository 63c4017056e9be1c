/*
 * Sticker download and lookup codes as offsets from a private base of 9050000, running without
 * gaps from 9050001 to 9050013.
 */
package com.elvefen.faces.android.manager.message;

public class StickerUiMessage {
    /**
     * Private, so other code refers only to the named constants; the next free offset is 14.
     */
    private static final int MSG_BASE               = 9050000;
    
    public static final int MSG_STICKER_SD_NOT_EXIST            = MSG_BASE + 1;
    public static final int MSG_STICKER_SD_ERROR                = MSG_BASE + 2;
    public static final int MSG_STICKER_PKG_DOWALOAD            = MSG_BASE + 3;
    public static final int MSG_STICKER_DOWALOAD               = MSG_BASE + 4;
    public static final int MSG_STICKER_UNZIP                   = MSG_BASE + 5;
    public static final int MSG_STICKER_DOWALOAD_FAILURE        = MSG_BASE + 6;
    public static final int MSG_ICON_LOCATION                   = MSG_BASE + 7;
    public static final int MSG_DOWNLOAD_STICKER_NO_PERMISSIONS = MSG_BASE + 8;
    /**
     * Offsets 9 to 13 follow the download and unzip codes without gaps, e.g. MSG_GET_STICKER_URL
     * is 9050013.
     */
    public static final int MSG_GET_STICKER_PKG_LIST            = MSG_BASE + 9;
    public static final int MSG_DOWNLOAD_STICKER_SNAPSHOT       = MSG_BASE + 10;
    public static final int MSG_DOWNLOAD_STICKER_TOPIC          = MSG_BASE + 11;
    public static final int MSG_GET_STICKER_PKG_INFO            = MSG_BASE + 12;
    public static final int MSG_GET_STICKER_URL         = MSG_BASE + 13;
}
