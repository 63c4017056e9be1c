/*
 * Turns JSON into a delete message by copying, through HttpUtil, the pid, the nested info's src,
 * dst and mid, and the top-level time and mid. It is only read from JSON: getJson returns null and
 * both type labels are fixed.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;

import org.json.JSONObject;

public class Delete extends PushMessage {
	private String pid;
	/**
	 * Created with the object so build can fill it through getInfo.
	 */
	private Info info = new Info();
	private String time;
	/**
	 * This is the top-level mid, kept apart from info.mid; build fills the two from different
	 * keys.
	 */
	private String mid;

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public Info getInfo() {
		return info;
	}

	public void setInfo(Info info) {
		this.info = info;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public static Delete build(JSONObject json) {

		Delete msg = new Delete();

		msg.setPid(HttpUtil.getString(json, "pid"));
		JSONObject infoJson = HttpUtil.getJsonObject(json, "info");
		msg.getInfo().setSrc(HttpUtil.getString(infoJson, "src"));
		msg.getInfo().setDst(HttpUtil.getString(infoJson, "dst"));
		msg.getInfo().setMid(HttpUtil.getString(infoJson, "mid"));
		msg.setTime(HttpUtil.getString(json, "time"));
		msg.setMid(HttpUtil.getString(json, "mid"));
		return msg;
	}

	@Override
	public String getEventType() {
		return "delete";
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
