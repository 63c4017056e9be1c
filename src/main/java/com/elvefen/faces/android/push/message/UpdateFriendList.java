/*
 * Signals that the friend list changed. Only the receiving profile id and a time are stored, and
 * no field is read from dataJson. getType "PFL" and getEventType "UpdateFriendList" identify the
 * event.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.FileLog;

import java.sql.Timestamp;

import org.json.JSONObject;

public class UpdateFriendList extends PushMessage {

	private String myPid;
	private long mTime;

	public String getMyPid() {
		return myPid;
	}

	public void setMyPid(String myPid) {
		this.myPid = myPid;
	}

	public long getTime() {
		return mTime;
	}

	public void setTime(String mTime) {
		// Same rule as the other push messages: when conversion yields null the time is 0. The
		// two-argument build passes an empty string here.
		Timestamp ts = DateUtil.covertTimestamp(mTime);
		this.mTime = (ts == null ? 0 : ts.getTime());
	}

	public void setTime(long mTime) {
		this.mTime = mTime;
	}

	public static UpdateFriendList build(final JSONObject dataJson, String myPid) {
		return build(dataJson, myPid, "");
	}

	public static UpdateFriendList build(final JSONObject dataJson, String myPid, String time) {
		UpdateFriendList updateFriendListObj = new UpdateFriendList();
		updateFriendListObj.setMyPid(myPid);
		updateFriendListObj.setTime(time);
		// Every build leaves an entry in the file log, whether or not a time was given.
		FileLog.log("UpdateFriendList", "build UpdateFriendList");
		return updateFriendListObj;
	}

	@Override
	public String getType() {
		return "PFL";
	}

	@Override
	public String getEventType() {
		return "UpdateFriendList";
	}

	@Override
	public String getJson() {
		return null;
	}

}
