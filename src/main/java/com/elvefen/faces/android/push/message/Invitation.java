/*
 * Builds a friend invitation from JSON into an InvitationReceivedProfile. The nested info.basic
 * object supplies the inviter's nick, name, avatar, locale, pid and cover, and info supplies the
 * message and source type. The receiver's own pid is passed in by the caller and stored both on
 * the message and in the profile's setting.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.entity.nim.InvitationReceivedProfile;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.utility.DateUtil;

import java.util.UUID;

import org.json.JSONObject;

public class Invitation extends PushMessage {
	private InvitationReceivedProfile invitationReceivedProfile = new InvitationReceivedProfile();
	private String myPid;

	public InvitationReceivedProfile getInvitationReceivedProfile() {
		return invitationReceivedProfile;
	}

	public void setInvitationReceivedProfile(InvitationReceivedProfile invitationReceivedProfile) {
		this.invitationReceivedProfile = invitationReceivedProfile;
	}

	public String getMyPid() {
		return myPid;
	}

	public void setMyPid(String myPid) {
		this.myPid = myPid;
	}

	/**
	 * Expects a time-based UUID string; UUID.fromString throws IllegalArgumentException for
	 * anything else. The timestamp DateUtil extracts becomes the setting's receive time. build
	 * does not call this method.
	 */
	public void setTime(String time) {
		long timestamp = DateUtil.getTimeFromUUID(UUID.fromString(time));
		invitationReceivedProfile.getInvitationReceivedSetting().setReceiveTime(timestamp);
	}

	public static Invitation build(JSONObject json,String myPid) {

		Invitation msg = new Invitation();
		JSONObject infoJson = HttpUtil.getJsonObject(json, "info");
		JSONObject basicJson = HttpUtil.getJsonObject(infoJson, "basic");
		msg.getInvitationReceivedProfile().setNickname(HttpUtil.getString(basicJson, "nick"));
		msg.getInvitationReceivedProfile().setName(HttpUtil.getString(basicJson, "name"));
		// Each size key found overwrites the URL, so the last one present in the order s, m, l, xl
		// wins; with only s and m, the m URL is kept. The avatar version is read whenever an
		// avatar object exists.
		if(basicJson.has("avatar")){
			JSONObject avatarJsonObject = HttpUtil.getJsonObject(basicJson, "avatar");
			if(avatarJsonObject.has("s")){
				msg.getInvitationReceivedProfile().setAvatarUrl(HttpUtil.getString(avatarJsonObject, "s"));
			}
			if(avatarJsonObject.has("m")){
				msg.getInvitationReceivedProfile().setAvatarUrl(HttpUtil.getString(avatarJsonObject, "m"));
			}
			if(avatarJsonObject.has("l")){
				msg.getInvitationReceivedProfile().setAvatarUrl(HttpUtil.getString(avatarJsonObject, "l"));
			}
			if(avatarJsonObject.has("xl")){
				msg.getInvitationReceivedProfile().setAvatarUrl(HttpUtil.getString(avatarJsonObject, "xl"));
			}
			msg.getInvitationReceivedProfile().setAvatarVersion(HttpUtil.getString(avatarJsonObject, "ver"));
		}
		
		// The locale is read from the "local" key.
		msg.getInvitationReceivedProfile().setLocale(HttpUtil.getString(basicJson, "local"));
		msg.getInvitationReceivedProfile().setPid(HttpUtil.getString(basicJson, "pid"));
		msg.getInvitationReceivedProfile().setMomentCoverUrl(HttpUtil.getString(basicJson, "cover"));
		msg.getInvitationReceivedProfile().getInvitationReceivedSetting().setMsg(HttpUtil.getString(infoJson, "msg"));
		msg.getInvitationReceivedProfile().getInvitationReceivedSetting()
				.setSourceType(HttpUtil.getString(infoJson, "sourceType"));
		// The friend profile id repeats basic.pid, the same value already set as the profile pid
		// above.
		msg.getInvitationReceivedProfile().getInvitationReceivedSetting().setFriendProfileId(HttpUtil.getString(basicJson, "pid"));
		msg.getInvitationReceivedProfile().getInvitationReceivedSetting().setMyProfileId(myPid);
		
		msg.setMyPid(myPid);

		return msg;
	}

	@Override
	public String getEventType() {
		return "Invitation";
	}

	@Override
	public String getType() {
		return "PFL";
	}

	@Override
	public String getJson() {
		return null;
	}
}
