/*
 * Vcard UI message codes, numbered consecutively from the private base 9040000: offsets 1 to 7
 * give 9040001 to 9040007 for load, nickname upload and photo results.
 */
package com.quarovex.freeppmobile.android.manager.message;

public class VcardUiMessage {
	private final static int MSG_BASE = 9040000;
	public final static int VCARD_LOAD_COMPLETE = MSG_BASE + 1;
	public final static int VCARD_NICK_NAME_UPLOAD_SUCCESS= MSG_BASE + 2;
	public final static int VCARD_NICK_NAME_UPLOAD_FAILED= MSG_BASE + 3;
	public final static int VCARD_PHOTO_FILE_FAILED= MSG_BASE + 4;
	public final static int VCARD_PHOTO_FILE_SUCCESS= MSG_BASE + 5;
	public final static int VCARD_PHOTO_DOWNLOAD_SUCCESS= MSG_BASE + 6;
	public final static int VCARD_PHOTO_DOWNLOAD_FAILED= MSG_BASE + 7;
}
