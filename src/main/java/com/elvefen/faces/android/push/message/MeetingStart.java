/*
 * Models a meeting-start push event. The public build copies gid, meetingId and instigator from
 * the payload and attaches the receiving pid. relay, participants and time are not read by build
 * and keep their defaults until their setters are called. It reports type "PFL" and getJson
 * returns null.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;

import java.util.List;

import org.json.JSONObject;

public class MeetingStart extends PushMessage {
	private final static String TAG = MeetingStop.class.getSimpleName();
	private String gid;
	private String instigator;
	private String relay;
	private List<String> participants;
	// received event pid
	private String pid;
	private long time;
	private String meetingId;

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getInstigator() {
		return instigator;
	}

	public void setInstigator(String instigator) {
		this.instigator = instigator;
	}

	public String getRelay() {
		return relay;
	}

	public void setRelay(String relay) {
		this.relay = relay;
	}

	public List<String> getParticipants() {
		return participants;
	}

	public void setParticipants(List<String> participants) {
		this.participants = participants;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getPid() {
		return pid;
	}

	public static MeetingStart build(JSONObject payload, String pid) {
		return MeetingStart.build(payload, pid, "");
	}

	/**
	 * The time string t is not used here, so time stays 0 and relay and participants stay null
	 * after build.
	 */
	private static MeetingStart build(JSONObject payload, String pid, String t) {
		MeetingStart start = new MeetingStart();
		start.setGid(HttpUtil.getString(payload, "gid"));
		start.setPid(pid);
		start.setMeetingId(HttpUtil.getString(payload, "meetingId"));
		start.setInstigator(HttpUtil.getString(payload, "instigator"));
		return start;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getMeetingId() {
		return meetingId;
	}

	public void setMeetingId(String meetingId) {
		this.meetingId = meetingId;
	}

	@Override
	public String getEventType() {
		return "MeetingStart";
	}

	@Override
	public String getJson() {
		return null;
	}

	@Override
	public String getType() {
		return "PFL";
	}
}
