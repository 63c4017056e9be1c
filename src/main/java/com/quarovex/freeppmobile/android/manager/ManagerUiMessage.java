/*
 * Message codes sent to UI Handlers for the result of an avatar download.
 */
package com.quarovex.freeppmobile.android.manager;

public interface ManagerUiMessage {
	/**
	 * 下载头像成功
	 */
	public static final int OUTBOUND_DOWNLOD_AVATAR_SUSSESS = 0;
	/**
	 * 下载头像失败
	 */
	public static final int OUTBOUND_DOWNLOD_AVATAR_FAILURE = 0x65;

}
