/*
 * Turns a received friend invitation into a UserInvitationReceivedProfile. build reads the profile
 * fields from info.basic and the message and key from info, then fills in the current account's
 * profile id. setTime separately turns a UUID string into the receive time on the same profile's
 * setting. getType "USR" and getEventType "UserInvitation" identify the event.
 */
package com.elvefen.faces.android.push.message;

import com.elvefen.faces.android.entity.nim.UserInvitationReceivedProfile;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.utility.DateUtil;

import java.util.UUID;

import org.json.JSONObject;

public class UserInvitation extends PushMessage {
	private static final String TAG = UserInvitation.class.getSimpleName();

	/**
	 * Created with the instance so build and setTime can write into it directly; replacing it
	 * through the setter means later setTime calls write into the new object.
	 */
	private UserInvitationReceivedProfile userInvitationReceivedProfile = new UserInvitationReceivedProfile();

	public UserInvitationReceivedProfile getUserInvitationReceivedProfile() {
		return userInvitationReceivedProfile;
	}

	public void setUserInvitationReceivedProfile(
			UserInvitationReceivedProfile userInvitationReceivedProfile) {
		this.userInvitationReceivedProfile = userInvitationReceivedProfile;
	}

	public void setTime(String time) {
		// The time must be a UUID string: UUID.fromString throws IllegalArgumentException
		// otherwise, and nothing here catches it.
		long receiveTime = DateUtil.getTimeFromUUID(UUID.fromString(time));
		userInvitationReceivedProfile.getUserInvitationReceivedSetting()
				.setReceiveTime(receiveTime);
	}

	public static UserInvitation build(JSONObject dataJson) {
		UserInvitation userInvitation = new UserInvitation();

		JSONObject infoJson = HttpUtil.getJsonObject(dataJson, "info");

		JSONObject basicJson = HttpUtil.getJsonObject(infoJson, "basic");
		userInvitation.getUserInvitationReceivedProfile().setNickname(
				HttpUtil.getString(basicJson, "nick"));
		userInvitation.getUserInvitationReceivedProfile().setName(
				HttpUtil.getString(basicJson, "name"));

		// The avatar is a nested object inside basic, giving the "xl" URL and the "ver" version.
		JSONObject avatarObj = HttpUtil.getJsonObject(basicJson, "avatar");
		userInvitation
				.getUserInvitationReceivedProfile()
				.setAvatarUrl(HttpUtil.getString(avatarObj, "xl"));
		userInvitation
				.getUserInvitationReceivedProfile()
				.setAvatarVersion(HttpUtil.getString(avatarObj, "ver"));

		// The locale is read from the key "local".
		userInvitation.getUserInvitationReceivedProfile().setLocale(
				HttpUtil.getString(basicJson, "local"));

		userInvitation.getUserInvitationReceivedProfile().setPid(
				HttpUtil.getString(basicJson, "pid"));
		
		userInvitation.getUserInvitationReceivedProfile().setMomentCoverUrl(
				HttpUtil.getString(basicJson, "cover"));

		userInvitation.getUserInvitationReceivedProfile()
				.getUserInvitationReceivedSetting()
				.setMsg(HttpUtil.getString(infoJson, "msg"));
		
		String key = HttpUtil.getString(infoJson, "key");
		// without a key, fall back to the current account's identity
		if (key == null)
		{
			// Every '+' is removed from the identity, so for example "p1+c1" becomes "p1c1".
			String myIdentity = NIMAccountManager.getInstance().getCurrentAccount()
					.getIdentity().replace("+", "");
			userInvitation.getUserInvitationReceivedProfile()
					.getUserInvitationReceivedSetting().setKey(myIdentity);
		}
		else
		{
			userInvitation.getUserInvitationReceivedProfile()
					.getUserInvitationReceivedSetting()
					.setKey(key);
		}
		
		// basic.pid is stored twice: as the profile's pid and as the setting's friend profile id.
		userInvitation.getUserInvitationReceivedProfile()
				.getUserInvitationReceivedSetting()
				.setFriendProfileId(HttpUtil.getString(basicJson, "pid"));

		// Read when build runs, so the invitation is tied to whichever account is current at that
		// moment.
		userInvitation
				.getUserInvitationReceivedProfile()
				.getUserInvitationReceivedSetting()
				.setMyProfileId(
						NIMAccountManager.getInstance().getCurrentAccount()
								.getProfileId());

		return userInvitation;
	}

	@Override
	public String getType() {
		return "USR";
	}

	@Override
	public String getEventType() {
		return "UserInvitation";
	}

	@Override
	public String getJson() {
		return null;
	}

}
