/*
 * Turns a parsed JSON object into an acknowledgement message whose pid, tag and nested info fields
 * are copied through HttpUtil. getType and getEventType report fixed labels, and getJson returns
 * null, so the class is only read from JSON and not written back.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;

import org.json.JSONObject;

public class Ack extends PushMessage {
	private String pid;
	private int tag;
	/**
	 * Created with the object so build can fill it in place through getInfo.
	 */
	private Info info = new Info();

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

	public Info getInfo() {
		return info;
	}

	public void setInfo(Info info) {
		this.info = info;
	}

	public static Ack build(JSONObject json) {
		Ack msg = new Ack();

		msg.setPid(HttpUtil.getString(json, "pid"));
		msg.setTag(HttpUtil.getInt(json, "tag"));
		JSONObject infoJson = HttpUtil.getJsonObject(json, "info");
		msg.getInfo().setSrc(HttpUtil.getString(infoJson, "src"));
		msg.getInfo().setDst(HttpUtil.getString(infoJson, "dst"));
		msg.getInfo().setMid(HttpUtil.getString(infoJson, "mid"));
		return msg;
	}

	@Override
	public String getEventType() {
		return "ack";
	}

	@Override
	public String getType() {
		return "MSG";
	}

	@Override
	public String getJson() {
		return null;
	}
}
