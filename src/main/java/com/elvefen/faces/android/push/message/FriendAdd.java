/*
 * Builds a friend-added notice from the pushed "fid" plus the caller's own profile id. It is only
 * read in: getJson returns null and the type label is fixed at PFL.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;

import org.json.JSONObject;

public class FriendAdd extends PushMessage {
	private String myPid;
	private String fid;
	private long mTime;

	public String getMyPid() {
		return myPid;
	}

	public void setMyPid(String myPid) {
		this.myPid = myPid;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public long getTime() {
		return mTime;
	}

	public void setTime(long time) {
		mTime = time;
	}

	/**
	 * Shorthand that passes an empty time string to the three-argument build.
	 */
	public static FriendAdd build(JSONObject json,String myPid){
		return FriendAdd.build(json, myPid,"");
	}
	
	/**
	 * myPid comes from the caller, not from the JSON.
	 */
	public static FriendAdd build(JSONObject json, String myPid, String time) {

		FriendAdd msg = new FriendAdd();
		msg.setFid(HttpUtil.getString(json, "fid"));
		msg.setMyPid(myPid);
		msg.setTime(time);
		return msg;
	}

	@Override
	public String getEventType() {
		return "FriendAdd";
	}

	@Override
	public String getType() {
		return "PFL";
	}

	@Override
	public String getJson() {
		return null;
	}

	public void setTime(String timeStr) {
	}
}
