/*
 * Wraps a peerNF push event holding a pid and an int tag, which build reads from JSON. getType
 * reports MSG while getEventType reports peerNF, and getJson returns null.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;

import org.json.JSONObject;

public class PeerNF extends PushMessage {

	private String pid;
	private int tag;

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public static PeerNF build(JSONObject jsonObject) {
		PeerNF peerNF = new PeerNF();
		peerNF.setPid(HttpUtil.getString(jsonObject, "pid"));
		peerNF.setTag(HttpUtil.getInt(jsonObject, "tag"));
		return peerNF;
	}

	@Override
	public String getType() {
		return "MSG";
	}

	@Override
	public String getJson() {
		return null;
	}

	@Override
	public String getEventType() {
		return "peerNF";
	}

}
