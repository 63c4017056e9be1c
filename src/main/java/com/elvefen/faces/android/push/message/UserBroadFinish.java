/*
 * Carries the end of a broadcast. build copies "broadId" and "state" from the JSON and stores the
 * receiving profile id. getType "PFL" and getEventType "UserBroadFinish" identify the event, and
 * getJson returns null.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;

import org.json.JSONObject;

public class UserBroadFinish extends PushMessage {

	private long mTime;
	private String myPid;

	private String broadId;
	private String state;

	public String getMyPid() {
		return myPid;
	}

	public void setMyPid(String myPid) {
		this.myPid = myPid;
	}

	public long getTime() {
		return mTime;
	}

	public void setTime(long mTime) {
		this.mTime = mTime;
	}

	public static UserBroadFinish build(JSONObject dataJson, String myPid) {
		// Delegates with an empty time string, so both overloads go through the same field reads.
		return build(dataJson, myPid, "");
	}

	public static UserBroadFinish build(JSONObject dataJson, String myPid, String time) {
		UserBroadFinish userBroadFinish = new UserBroadFinish();
		// Both fields come from the top level of dataJson; there is no nested object as in the
		// settings event.
		userBroadFinish.setBroadId(HttpUtil.getString(dataJson, "broadId"));
		userBroadFinish.setMyPid(myPid);
		userBroadFinish.setTime(time);
		userBroadFinish.setState(HttpUtil.getString(dataJson, "state"));

		return userBroadFinish;
	}

	public String getBroadId() {
		return broadId;
	}

	public void setBroadId(String broadId) {
		this.broadId = broadId;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	@Override
	public String getType() {
		return "PFL";
	}

	@Override
	public String getEventType() {
		return "UserBroadFinish";
	}

	@Override
	public String getJson() {
		return null;
	}

	public void setTime(String time) {
	}

}
