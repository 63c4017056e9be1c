/*
 * Models a push event for leaving a multi-member group. build reads gid, proposer and the
 * "dismissmembers" array of pids from the payload, then attaches the receiving pid and a time
 * string converted to epoch milliseconds. The long overload of setTime sets milliseconds directly.
 * It reports type "PFL" and getJson returns null.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.utility.DateUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeftMultiGroup extends PushMessage {

	private String gid;
	private String myPid;
	private String proposer;
	private long mTime;

	/**
	 * Null until build runs; build always sets a list, which is empty when getJsonArray returns
	 * null.
	 */
	private List<String> dismissmembersList;

	public LeftMultiGroup() {

	}

	public List<String> getDismissmembersList() {
		return dismissmembersList;
	}

	public void setDismissmembersList(List<String> dismissmembersList) {
		this.dismissmembersList = dismissmembersList;
	}

	public String getProposer() {
		return proposer;
	}

	public void setProposer(String proposer) {
		this.proposer = proposer;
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

	/**
	 * Falls back to 0 when covertTimestamp returns null.
	 */
	public void setTime(String t) {
		Timestamp ts = DateUtil.covertTimestamp(t);
		this.mTime = ts == null ? 0 : ts.getTime();
	}

	public void setTime(long t) {
		this.mTime = t;
	}

	public static LeftMultiGroup build(JSONObject jsonObj, String myPid) {
		return build(jsonObj, myPid, "");
	}

	public static LeftMultiGroup build(JSONObject jsonObj, String myPid, String t) {
		LeftMultiGroup leftGroup = new LeftMultiGroup();
		leftGroup.setGid(HttpUtil.getString(jsonObj, "gid"));
		JSONArray array = HttpUtil.getJsonArray(jsonObj, "dismissmembers");
		List<String> list = new ArrayList<String>();
		if (array != null) {
			// Elements for which getString throws are logged and dropped, so the list may hold
			// fewer pids than the array.
			for (int i = 0; i < array.length(); i++) {
				try {
					list.add(array.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		leftGroup.setDismissmembersList(list);
		leftGroup.setProposer(HttpUtil.getString(jsonObj, "proposer"));
		leftGroup.setMyPid(myPid);
		leftGroup.setTime(t);
		return leftGroup;
	}

	@Override
	public String getEventType() {
		return "LeftMultiGroup";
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
