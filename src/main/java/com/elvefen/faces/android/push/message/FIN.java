/*
 * Reads a FIN message's invite, src, srcm and time from JSON using the org.json opt getters, which
 * give 0 or an empty string for missing keys. getJson returns null.
 */
package com.elvefen.faces.android.push.message;

import org.json.JSONObject;

public class FIN extends PushMessage {
	/**
	 * Serves as both the type and the event type.
	 */
	public static final String TYPE = "FIN";
	private int m_invite;
	private String m_src;
	private String m_srcm;
	private long m_time;
	
	public static FIN build(JSONObject data) {
		FIN obj = new FIN();
		obj.m_invite = data.optInt("invite");
		obj.m_src = data.optString("src");
		obj.m_srcm = data.optString("srcm");
		obj.m_time = data.optLong("time");
		return obj;
	}
	
	public int getInvite() {
		return m_invite;
	}
	public String getSrc() {
		return m_src;
	}
	public String getSrcm() {
		return m_srcm;
	}
	public long getTime() {
		return m_time;
	}

	@Override
	public String getEventType() {
		return TYPE;
	}

	@Override
	public String getJson() {
		return null;
	}
	
	@Override
	public String getType() {
		return TYPE;
	}
}
