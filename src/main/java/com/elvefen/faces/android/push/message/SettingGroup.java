/*
 * Holds a group-settings push event parsed from JSON. The two-argument build reads the group id
 * and proposer from the top-level object, reads the name and public flag from its nested "setting"
 * object, and stores the caller's profile id. The three-argument build runs that first and then
 * parses a time string. getType "PFL" and getEventType "SettingGroup" identify the event, and
 * getJson returns null. adminPid is not touched by either build and changes only through its
 * setter.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.utility.DateUtil;

import java.sql.Timestamp;

import org.json.JSONObject;

public class SettingGroup extends PushMessage {

	private String myPid;
	private String groupId;
	private String groupName;
	private boolean isPublic;
	private long mTime;
	private String proposerPid;
	private String adminPid;

	public long getTime() {
		return mTime;
	}

	/**
	 * The string goes through DateUtil.covertTimestamp; when that yields null the time becomes 0
	 * instead of failing, so getTime reports 0 for a string it cannot convert.
	 */
	public void setTime(String mTime) {
		Timestamp ts = DateUtil.covertTimestamp(mTime);
		this.mTime = (ts == null ? 0 : ts.getTime());
	}

	public void setTime(long mTime) {
		this.mTime = mTime;
	}

	public String getProposerPid() {
		return proposerPid;
	} 

	public void setProposerPid(String proposerPid) {
		this.proposerPid = proposerPid;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getMyPid() {
		return myPid;
	}

	public void setMyPid(String myPid) {
		this.myPid = myPid;
	}

	public String getAdminPid() {
		return adminPid;
	}

	public void setAdminPid(String adminPid) {
		this.adminPid = adminPid;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public static SettingGroup build(final JSONObject dataJson, String myPid) {
		SettingGroup settingGroup = new SettingGroup();
		settingGroup.setGroupId(HttpUtil.getString(dataJson, "gid"));
		// Name and public flag come from this nested object, not from dataJson itself, while gid
		// and proposer are read from the top level.
		JSONObject settingGroupJson = HttpUtil.getJsonObject(dataJson, "setting");
		settingGroup.setGroupName(HttpUtil.getString(settingGroupJson, "name"));
		settingGroup.setPublic(HttpUtil.getBoolean(settingGroupJson, "public"));
		settingGroup.setMyPid(myPid);
		settingGroup.setProposerPid(HttpUtil.getString(dataJson, "proposer"));
		
		return settingGroup;
	}

	/**
	 * The two-argument build runs first, so every field it sets is present before the time is
	 * applied; an unconvertible time leaves mTime at 0.
	 */
	public static SettingGroup build(final JSONObject dataJson, String myPid, String time) {
		SettingGroup settingGroup = build(dataJson, myPid);
		settingGroup.setTime(time);
		return settingGroup;
	}

	@Override
	public String getType() {
		return "PFL";
	}

	@Override
	public String getEventType() {
		return "SettingGroup";
	}

	@Override
	public String getJson() {
		return null;
	}

}
