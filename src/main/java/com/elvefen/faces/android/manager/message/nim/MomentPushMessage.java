/*
 * Defines the message codes and bundle keys for the moments feature, and posts timeline results to
 * subscribers of "MOMENTS_MANAGER_TOPIC" through UiEventCenter. Each code is 9070000 plus an
 * offset from 1 to 19, with each offset used once, so WHAT_FMN is 9070006. Both senders build a
 * Message with a Bundle of the same shape and differ only in the what code.
 */
package com.elvefen.faces.android.manager.message.nim;

import android.os.Bundle;
import android.os.Message;

import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.impl.UiEventCenter;

public class MomentPushMessage {
    public static final int WHAT_FMN = 9070000 + 6;
    // UI Message Code
    public static final int WHAT_MOMENTS_REFRESH = 9070000 + 1;
    public static final int WHAT_MOMENTS_HISTORY = 9070000 + 2;
    public static final int WHAT_MOMENTS_DELETE = 9070000 + 3;
    public static final int WHAT_MOMENTS_COMMENT_DELETE = 9070000 + 4;
    public static final int WHAT_TIMELINE_CHANGE = 9070000 + 5;
    public static final int WHAT_MOMENTS_REQUEST_FAIL = 9070000 + 8;
    public static final int WHAT_MOMENTS_NOT_EACH_OTHER_FRIEND = 9070000 + 9;
    public static final int WHAT_MOMENT_ATTACH_DOWNLOAD_COMPLETE = 9070000 + 7;
    public static final int WHAT_MOMENT_ATTACH_DOWNLOAD_FAILED = 9070000 + 11;

    public static final int WHAT_MOMENTS_CREATE = 9070000 + 12;
    public static final int WHAT_MOMENTS_CREATE_FAIL = 9070000 + 13;
    public static final int WHAT_MOMENTS_PLAY_AUDIO = 9070000 + 14;
    public static final int WHAT_MOMENTS_THUMB_DOWNLOADED = 9070000 + 15;
    public static final int WHAT_MOMENTS_COVER_UPLOAD = 9070000 + 16;
	public static final int WHAT_MOMENT_HAVE_NEW_NOTIFY = 9070000 + 17;
    public static final int WHAT_MOMENTS_PRIVACY = 9070000 + 10;
	public static final int GET_TIMELINES = 9070000 + 18;
	public static final int QUERY_TIMELINES = 9070000 + 19;

    public static final String KEY_RESULT = "key.result";
    public static final String KEY_VALUE = "key.value";

	public static final String KEY_LAST_MONMENT_TIME = "key.last.moment.time";

	/**
	 * Takes the "value" entry of the response's transmission map as the last moment time. If the
	 * entry is absent, KEY_LAST_MONMENT_TIME is stored as null. The transmission map itself must
	 * not be null, or the get call throws.
	 */
	public static void sendGetTimelinesUiMessage(boolean result, NIMReqResponse nimReqResponse) {
		String lastTime = null;
		if (nimReqResponse.getTransmissionValue().get("value") != null){
			Object objecttime = nimReqResponse.getTransmissionValue().get("value");
			lastTime = objecttime.toString();
		}
		Message message = Message.obtain();
		message.what = GET_TIMELINES;
		Bundle bundle = new Bundle();
		bundle.putBoolean(KEY_RESULT, result);
		bundle.putString(KEY_LAST_MONMENT_TIME, lastTime);
		message.setData(bundle);
		// Subscribers tell this reply apart from sendQueryTimelinesUiMessage only by message.what,
		// because the topic and bundle keys are identical.
		UiEventCenter.post("MOMENTS_MANAGER_TOPIC", message);
	}

	/**
	 * Same steps as sendGetTimelinesUiMessage, but tagged QUERY_TIMELINES. A non-null "value" is
	 * converted with toString, so a numeric time arrives as its decimal text.
	 */
	public static void sendQueryTimelinesUiMessage(boolean result, NIMReqResponse nimReqResponse) {
		String lastTime = null;
		if (nimReqResponse.getTransmissionValue().get("value") != null){
			Object objecttime = nimReqResponse.getTransmissionValue().get("value");
			lastTime = objecttime.toString();
		}
		Message message = Message.obtain();
		message.what = QUERY_TIMELINES;
		Bundle bundle = new Bundle();
		bundle.putBoolean(KEY_RESULT, result);
		bundle.putString(KEY_LAST_MONMENT_TIME, lastTime);
		message.setData(bundle);
		UiEventCenter.post("MOMENTS_MANAGER_TOPIC", message);
	}

}
