/*
 * Posts progress values to subscribers of "NIM_PROGRESS_UPDATE_TOPIC" through UiEventCenter. The
 * caller supplies the what code, normally one of the two codes here, and it is not checked. The
 * two senders store KEY_PROGRESS with different types, an int and a long, so a reader must use the
 * getter that matches the code.
 */
package com.elvefen.faces.android.manager.message.nim;

import android.os.Bundle;
import android.os.Message;

import com.elvefen.faces.android.manager.impl.UiEventCenter;

public class ProgressUpdateUiMessage {
	private static final int MSG_BASE = 9190000;

	public static final int LOGIN_HORIZONTAL_PROGRESS = MSG_BASE + 1;
	public static final int RESAMPLER_PROGRESS = MSG_BASE + 2;

	public static final String KEY_PROGRESS = "key.progress";
	public static final String KEY_MID = "key.mid";

	/**
	 * Stores progress as an int under KEY_PROGRESS, with no range check.
	 */
	public static void sendProgressUpdateMessage(final int msgType,
			final int progress) {
		Message message = Message.obtain();
		message.what = msgType;
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_PROGRESS, progress);
		message.setData(bundle);
		UiEventCenter.post("NIM_PROGRESS_UPDATE_TOPIC", message);
	}

	/**
	 * Adds the message id under KEY_MID so that a subscriber can tell which item the progress
	 * belongs to. Progress is stored as a long here.
	 */
	public static void sendResampleProgressUpdateMessage(final int msgType,
			final String mid, final long progress) {
		Message message = Message.obtain();
		message.what = msgType;
		Bundle bundle = new Bundle();
		bundle.putString(KEY_MID, mid);
		bundle.putLong(KEY_PROGRESS, progress);
		message.setData(bundle);
		UiEventCenter.post("NIM_PROGRESS_UPDATE_TOPIC", message);
	}
}
