/*
 * Carries an FMN message both ways. build reads action, src, srcm, mtid, mcid, time and fmnid from
 * JSON, and getJson writes type, action, mtid, mcid and time back out. The setters let a caller
 * fill an outgoing message. src, srcm and fmnid are read by build but never written by getJson.
 */
package com.elvefen.faces.android.push.message;

import org.json.JSONObject;

public class FMN extends PushMessage {

	public static final String TYPE = "FMN";
	private int m_action;
	private String m_src;
	private String m_srcm;
	private String m_tid;
	private String m_cid;
	private long m_time;
	private String m_fmnid;
	
	public void setAction(int action) {
		m_action = action;
	}
	public void setSrc(String src) {
		m_src = src;
	}
	public void setSrcm(String srcm) {
		m_srcm = srcm;
	}
	public void setTid(String tid) {
		m_tid = tid;
	}
	public void setCid(String cid) {
		m_cid = cid;
	}
	public void setTime(long time) {
		m_time = time;
	}
	
	@Override
	public String getJson() {
		// Every value uses %s inside quotes, so numbers come out as strings: action 2 and time
		// 1700 give "action":"2" and "time":"1700". An unset tid or cid prints as "null".
		return String.format(
				"{\"type\":\"%s\",\"action\":\"%s\",\"mtid\":\"%s\",\"mcid\":\"%s\",\"time\":\"%s\"}",
				TYPE, m_action, m_tid, m_cid, m_time);
	}
	
	public FMN() {
	}
	
	public String getFmnid() {
		return m_fmnid;
	}
	
	public void setFmnid(String fmnid) {
		m_fmnid = fmnid;
	}
	
	public int getAction() {
		return m_action;
	}
	public String getSrc() {
		return m_src;
	}
	public String getSrcm() {
		return m_srcm;
	}
	public String getTid() {
		return m_tid;
	}
	public String getCid() {
		return m_cid;
	}
	public long getTime() {
		return m_time;
	}
	
	public static FMN build(JSONObject data) {
		FMN obj = new FMN();
		obj.m_action = data.optInt("action");
		obj.m_src = data.optString("src");
		obj.m_srcm = data.optString("srcm");
		obj.m_tid = data.optString("mtid");
		obj.m_cid = data.optString("mcid");
		obj.m_time = data.optLong("time");
		obj.m_fmnid = data.optString("fmnid");
		return obj;
	}
	
	@Override
	public String getType() {
		return TYPE;
	}
	
	@Override
	public String getEventType() {
		return TYPE;
	}
}
