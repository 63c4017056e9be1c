/*
 * Represents a push event for an accepted invitation, which build parses from a JSON payload into
 * a nested profile plus the payload key and the receiving user's pid. build reads the "info"
 * object and its "basic" and "avatar" children, filling the profile and its setting in one pass.
 * The setting records both the local pid passed in and the other side's pid from basic.pid. The
 * event reports type "PFL" and has no JSON form of its own, so getJson returns null.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.entity.nim.InvitationReceivedProfile;
import com.elvefen.faces.android.http.HttpUtil;

import org.json.JSONObject;

public class InvitationAccepted extends PushMessage {

	/**
	 * Created in the constructor so build can fill it through the getter without a null check; the
	 * setter replaces the whole profile.
	 */
	private InvitationReceivedProfile invitationReceivedProfile;

	private String key;
	private String myPid;
	private long mTime;

	public InvitationAccepted() {
		invitationReceivedProfile = new InvitationReceivedProfile();
	}

	public InvitationReceivedProfile getInvitationReceivedProfile() {
		return invitationReceivedProfile;
	}

	public void setInvitationReceivedProfile(InvitationReceivedProfile invitationReceivedProfile) {
		this.invitationReceivedProfile = invitationReceivedProfile;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getMyPid() {
		return myPid;
	}

	public void setMyPid(String myPid) {
		this.myPid = myPid;
	}

	public static InvitationAccepted build(JSONObject jsonObj, String myPid) {
		return build(jsonObj, myPid, "");
	}

	/**
	 * The time string t goes to setTime(String), which does nothing, so mTime stays 0 after build
	 * unless setTime(long) is called later. basic.pid is read twice, once as the profile pid and
	 * once as the friend id in the setting, so both hold the same value.
	 */
	public static InvitationAccepted build(JSONObject jsonObj, String myPid, String t) {
		InvitationAccepted invitationAccepted = new InvitationAccepted();
		invitationAccepted.setTime(t);
		JSONObject infoObj = HttpUtil.getJsonObject(jsonObj, "info");
		JSONObject basic = HttpUtil.getJsonObject(infoObj, "basic");
		invitationAccepted.getInvitationReceivedProfile().setNickname(HttpUtil.getString(basic, "nick"));
		invitationAccepted.getInvitationReceivedProfile().setName(HttpUtil.getString(basic, "name"));
		JSONObject avatar = HttpUtil.getJsonObject(basic, "avatar");
		invitationAccepted.getInvitationReceivedProfile().setAvatarUrl(HttpUtil.getString(avatar, "xl"));
		invitationAccepted.getInvitationReceivedProfile().setAvatarVersion(HttpUtil.getString(avatar, "ver"));
		invitationAccepted.getInvitationReceivedProfile().setLocale(HttpUtil.getString(basic, "local"));
		invitationAccepted.getInvitationReceivedProfile().setPid(HttpUtil.getString(basic, "pid"));
		invitationAccepted.getInvitationReceivedProfile().setMomentCoverUrl(HttpUtil.getString(basic, "cover"));
		invitationAccepted.getInvitationReceivedProfile().getInvitationReceivedSetting()
				.setMsg(HttpUtil.getString(infoObj, "msg"));
		invitationAccepted.getInvitationReceivedProfile().getInvitationReceivedSetting().setMyProfileId(myPid);
		invitationAccepted.getInvitationReceivedProfile().getInvitationReceivedSetting()
				.setFriendProfileId(HttpUtil.getString(basic, "pid"));
		invitationAccepted.setKey(HttpUtil.getString(jsonObj, "key"));
		invitationAccepted.setMyPid(myPid);
		return invitationAccepted;
	}

	public long getTime() {
		return mTime;
	}

	public void setTime(long time) {
		this.mTime = time;
	}

	@Override
	public String getEventType() {
		return "InvitationAccepted";
	}

	@Override
	public String getJson() {
		return null;
	}

	@Override
	public String getType() {
		return "PFL";
	}

	// The time string is ignored; the time is left unchanged.
	public void setTime(String t) {
	}

}
