/*
 * Parses the acknowledgement for a batch of read receipts. build copies pid and appends every
 * entry of "midList" to the list, and the overrides mark it with event type "readMultiAck" and
 * type "MSG".
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's acknowledgement of a multi read receipt ({pid, midList}, the same keys as the
 * "readMulti" frame JsonUtil.generateReadMultiJson builds).
 */
public class ReadMultiAck extends PushMessage {
	private String pid;
	/**
	 * Starts as an empty list, so build can append to it directly and a reply without "midList"
	 * still yields an empty list rather than null. Passing null to setMidList breaks that.
	 */
	private List<String> midList = new ArrayList<String>();

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public List<String> getMidList() {
		return midList;
	}

	public void setMidList(List<String> midList) {
		this.midList = midList;
	}

	public static ReadMultiAck build(JSONObject json) {
		ReadMultiAck msg = new ReadMultiAck();
		msg.setPid(HttpUtil.getString(json, "pid"));
		JSONArray mids = HttpUtil.getJsonArray(json, "midList");
		// A missing "midList" leaves the list empty.
		if (mids != null) {
			for (int i = 0; i < mids.length(); i++) {
				// Entries are read with optString, so a non-string entry is stored as its text
				// form.
				msg.getMidList().add(mids.optString(i));
			}
		}
		return msg;
	}

	@Override
	public String getEventType() {
		return "readMultiAck";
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
