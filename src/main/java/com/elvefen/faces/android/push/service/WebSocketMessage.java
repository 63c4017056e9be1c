/*
 * Holds one outgoing socket message: its kind, a numeric tag, a JSON payload, a retry count and an
 * optional timeout task. The startTimeoutTask methods schedule that task on a new Timer, after 30
 * seconds by default, and cancelTimeoutTask cancels it.
 */
package com.elvefen.faces.android.push.service;

import java.util.Timer;

public class WebSocketMessage {
	private static final String TAG = "WebSocketMessage";
	private MessageType messageType;
	/**
	 * Stays -1 when the no-argument constructor is used and setTag is never called.
	 */
	private int tag = -1;
	private String messageJson = "";
	private int retryCount = 0;
	private WebSocketService.TimeoutTask timeoutTask;

	public WebSocketMessage() {

	}
	
	public WebSocketMessage(MessageType messageType, int tag,
			String messageJson, int retryCount) {
		this.messageType = messageType;
		this.tag = tag;
		this.messageJson = messageJson;
		this.retryCount = retryCount;
	}

	public WebSocketMessage(MessageType messageType, int tag,
			String messageJson, int retryCount, WebSocketService.TimeoutTask timeoutTask) {
		this.messageType = messageType;
		this.tag = tag;
		this.messageJson = messageJson;
		this.retryCount = retryCount;
		this.timeoutTask = timeoutTask;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public String getMessageJson() {
		return messageJson;
	}

	public void setMessageJson(String messageJson) {
		this.messageJson = messageJson;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void increaseRetryCount() {
		retryCount++;
	}

	public WebSocketService.TimeoutTask getTimeoutTask() {
		return timeoutTask;
	}

	public void setTimeoutTask(WebSocketService.TimeoutTask timeoutTask) {
		this.timeoutTask = timeoutTask;
	}

	public void startTimeoutTask() {
		// A TimerTask can be scheduled only once, so starting the same task twice throws
		// IllegalStateException; set a new task before restarting.
		new Timer().schedule(timeoutTask, 30000);
	}
	
	public void startTimeoutTask(int waitToStart) {
		new Timer().schedule(timeoutTask, waitToStart);
	}

	public void cancelTimeoutTask() {
		// Needs a task to be set first, since the field is null after the no-argument or
		// four-argument constructor.
		timeoutTask.cancel();
	}

	public enum MessageType {
		MSG, READ, SIG, OTHERS;
	}
}
