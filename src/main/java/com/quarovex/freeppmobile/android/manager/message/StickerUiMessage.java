/*
 * Sticker UI message codes, numbered consecutively from the private base 9050000, so offsets 1 to
 * 8 give 9050001 to 9050008.
 */
package com.quarovex.freeppmobile.android.manager.message;



public class StickerUiMessage {
	private final static int MSG_BASE = 9050000;
	public final static int MSG_STICKER_SD_NOT_EXIST = MSG_BASE + 1;
	public final static int MSG_STICKER_SD_ERROR = MSG_BASE + 2;
	public final static int MSG_STICKER_PKG_DOWALOAD = MSG_BASE + 3;
	public final static int MSG_STICKER_DOWALOAD = MSG_BASE + 4;
	public final static int MSG_STICKER_UNZIP = MSG_BASE + 5;
	public final static int MSG_STICKER_DOWALOAD_FAILURE = MSG_BASE + 6;
	public final static int MSG_ICON_LOCATION = MSG_BASE + 7;
	public final static int MSG_DOWNLOAD_STICKER_NO_PERMISSIONS = MSG_BASE + 8;
}
