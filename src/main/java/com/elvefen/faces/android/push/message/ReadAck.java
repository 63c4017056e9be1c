/*
 * Parses the server's read-receipt acknowledgement. build copies pid and mid out of the JSON, and
 * the overrides mark the result with event type "readAck" and type "MSG" for the code that
 * dispatches PushMessage objects.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;

import org.json.JSONObject;

/**
 * The server's acknowledgement of a read receipt this client sent ({pid, mid}, the same keys as
 * the "read" frame JsonUtil.generateReadJson builds).
 */
public class ReadAck extends PushMessage {
	private String pid;
	private String mid;

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	/**
	 * Builds a fresh message per call and keeps no reference to the JSON object.
	 */
	public static ReadAck build(JSONObject json) {
		ReadAck msg = new ReadAck();
		msg.setPid(HttpUtil.getString(json, "pid"));
		msg.setMid(HttpUtil.getString(json, "mid"));
		return msg;
	}

	@Override
	public String getEventType() {
		return "readAck";
	}

	@Override
	public String getType() {
		return "MSG";
	}

	@Override
	public String getJson() {
		// This message produces no JSON; every call returns null.
		return null;
	}
}
