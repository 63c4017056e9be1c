/*
 * Models a meeting-stop push event: build reads only gid from the payload and records the
 * receiving pid as myPid. It reports type "PFL" and getJson returns null.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;

import org.json.JSONObject;

public class MeetingStop extends PushMessage {
	private final static String TAG = "MeetingStop";
	private String gid;
	private String pid;
	// received event pid
	private String myPid;
	private long mTime;

	public MeetingStop() {
	};

	public String getMyPid() {
		return myPid;
	}

	public void setMyPid(String myPid) {
		this.myPid = myPid;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public long getTime() {
		return mTime;
	}

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public static MeetingStop build(JSONObject payload, String mPid) {
		return MeetingStop.build(payload, mPid, "");
	}

	/**
	 * Neither pid nor the time is set here, and t is unused, so after build getPid returns null
	 * and getTime returns 0.
	 */
	private static MeetingStop build(JSONObject payload, String pid, String t) {
		MeetingStop stop = new MeetingStop();
		stop.setGid(HttpUtil.getString(payload, "gid"));
		stop.setMyPid(pid);
		return stop;
	}

	@Override
	public String getEventType() {
		return "MeetingStop";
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
