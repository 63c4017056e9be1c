/*
 * Models a push event for leaving a group. build keeps only gid from the payload, plus the
 * receiving pid and a time string converted to epoch milliseconds, which is 0 when DateUtil
 * returns null. It reports type "PFL" and getJson returns null.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.utility.DateUtil;

import java.sql.Timestamp;

import org.json.JSONObject;

public class LeftGroup extends PushMessage {

	private String gid;
	private String myPid;
	private long mTime;

	public LeftGroup() {

	}

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getMyPid() {
		return myPid;
	}

	public void setMyPid(String myPid) {
		this.myPid = myPid;
	}

	public long getTime() {
		return mTime;
	}

	public void setTime(String t) {
		Timestamp ts = DateUtil.covertTimestamp(t);
		this.mTime = ts == null ? 0 : ts.getTime();
	}

	public static LeftGroup build(JSONObject jsonObj, String myPid) {
		return build(jsonObj, myPid, "");
	}

	/**
	 * t is not read from the payload, and the two-argument build always passes an empty string.
	 */
	public static LeftGroup build(JSONObject jsonObj, String myPid, String t) {
		LeftGroup leftGroup = new LeftGroup();
		leftGroup.setGid(HttpUtil.getString(jsonObj, "gid"));
		leftGroup.setMyPid(myPid);
		leftGroup.setTime(t);
		return leftGroup;
	}

	@Override
	public String getEventType() {
		return "LeftGroup";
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
