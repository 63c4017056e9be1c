/*
 * Implements each EventListener callback with an empty body, so an instance ignores call,
 * conference, message, attachment, PTT, signal and system events, and a subclass can override only
 * the events it needs.
 */
package com.elvefen.faces.android.system;

import com.quarovex.freeppsdk.EventListener;
import com.quarovex.freeppsdk.Message;

public class SimpleEventListener implements EventListener {

	@Override
	public void onCallStateEvent(String callId, int state, int reason) {

	}

	@Override
	public void onConferenceStateEvent(String confId, String roomNumber, String userCh, String host, int event, int tagg) {

	}

	@Override
	public void onDownloadMessageAttachmentEvent(String messageId, int result) {

	}

	@Override
	public void onDownloadMessageAttachmentProgressEvent(String messageId, int progress) {

	}

	@Override
	public void onPTTChannelStateEvent(int channel, int state, String user, int reason) {

	}

	@Override
	public void onReceiveCallEvent(String callId, String from, String to, String info, int type, int flag) {

	}

	/**
	 * As in every method here, the event code and message are dropped; nothing is stored or passed
	 * on.
	 */
	@Override
	public void onReceiveMessageEvent(int event, Message message) {

	}

	@Override
	public void onRemoteVideoStateEvent(String callId, int state) {

	}

	@Override
	public void onSendMessageEvent(String messageId, int result) {

	}

	@Override
	public void onSendSignal(String id, String from, String to, String type, String content, String extra, String time) {

	}

	@Override
	public void onSystemEvent(int event) {

	}

	@Override
	public void onUploadMessageAttachmentProgressEvent(String messageId, int progress) {

	}
}
