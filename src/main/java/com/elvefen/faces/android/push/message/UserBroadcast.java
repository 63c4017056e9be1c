/*
 * Turns a "PublishToUser" push into a Broadcast holding its sender and messages. build reads pmid,
 * name, icon and msgs from the "pmc" object and converts each entry with convertToBaseMessage. It
 * then stamps each message with the conversation, owner and time fields. The owner falls back to
 * the stored account uid when no ownerId is given. getType "USR" identifies the event.
 */
package com.elvefen.faces.android.push.message;

import android.text.TextUtils;

import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.Broadcast;
import com.elvefen.faces.android.entity.nim.MessageOfAnyFile;
import com.elvefen.faces.android.entity.nim.MessageOfAudio;
import com.elvefen.faces.android.entity.nim.MessageOfImage;
import com.elvefen.faces.android.entity.nim.MessageOfSticker;
import com.elvefen.faces.android.entity.nim.MessageOfText;
import com.elvefen.faces.android.entity.nim.MessageOfVideo;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.Print;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserBroadcast extends PushMessage {
	private static final String TAG = UserBroadcast.class.getSimpleName();

	/**
	 * Created with the instance; build fills this object in place through getBroadcast rather than
	 * replacing it.
	 */
	private Broadcast broadcast = new Broadcast();

	public Broadcast getBroadcast() {
		return broadcast;
	}

	public static UserBroadcast build(final JSONObject dataJson, String ownerId) {
		Print.d(TAG, "[UserBroadcast]" + dataJson.toString());
		UserBroadcast userBroadcast = new UserBroadcast();
		// optJSONObject returns null when "pmc" is missing, and the next optString then throws a
		// NullPointerException; a missing "msgs" array fails the same way at msgs.length().
		JSONObject jsonObject = dataJson.optJSONObject("pmc");
		String pmId = jsonObject.optString("pmid");
		String name = jsonObject.optString("name");
		String icon = jsonObject.optString("icon");
		JSONArray msgs = jsonObject.optJSONArray("msgs");

		Broadcast broadcast = userBroadcast.getBroadcast();
		broadcast.setPmid(pmId);
		broadcast.getBroadcaster().setName(name);

		if (icon == null) {
			icon = " ";
		}
		broadcast.getBroadcaster().setAvatar(icon);

		// TextUtils.isEmpty treats both null and "" as absent, so either one falls back to the
		// queried account's uid.
		if (TextUtils.isEmpty(ownerId)) {
			broadcast.setOwnerId(NIMAccountManager.getInstance()
					.getAccountDao().queryAccount().getUid());
		} else {
			broadcast.setOwnerId(ownerId);
		}

		for (int i = 0; i < msgs.length(); i++) {
			JSONObject msg = msgs.optJSONObject(i);
			BaseMessage baseMessage = convertToBaseMessage(msg);
			// The serial number is the pmid, a dash and the message's index; for example, pmid "x"
			// gives "x-0", "x-1" and so on, in array order.
			baseMessage.setMsgSerialNum(pmId + "-" + i);
			// Conversation id and counterpart profile id are both set to the broadcaster's name.
			baseMessage.setConvId(name);
			baseMessage.setAnotherProfileId(name);
			baseMessage.setDirection(2);

			baseMessage.setReceiveStatus(0);
			baseMessage.setMsgCreateTime(System.currentTimeMillis());
			// pmid must be a UUID string, or UUID.fromString throws IllegalArgumentException
			// uncaught. The value DateUtil reads from it, divided by 1000, becomes the message
			// time of every message in the broadcast, while the create time is the local clock.
			baseMessage.setMsgTime(DateUtil.getTimeFromUUID(UUID.fromString(pmId)) / 1000);
			baseMessage.setMyProfileId(broadcast.getOwnerId());
			broadcast.getMsgs().add(baseMessage);
		}

		return userBroadcast;
	}

	public static BaseMessage convertToBaseMessage(JSONObject msg) {
		BaseMessage baseMessage = null;
		// Matching ignores case, so "image" and "IMAGE" both map to Image; a missing "type" gives
		// "" and falls through to the text branch.
		String type = msg.optString("type");
		if (type.equalsIgnoreCase("Text")) {
			MessageOfText messageOfText = new MessageOfText();
			messageOfText.setMime("Text");
			messageOfText.setType(7);
			messageOfText.setContent(msg.optString("value"));
			baseMessage = messageOfText;
		} else if (type.equalsIgnoreCase("Image")) {
			MessageOfImage messageOfImage = new MessageOfImage();
			messageOfImage.setMime("Image");
			messageOfImage.setType(8);
			// Apart from text and audio, each kind stores a fixed content string rather than data
			// from msg; audio stores the "duration" value.
			messageOfImage.setContent("image");
			baseMessage = messageOfImage;
		} else if (type.equalsIgnoreCase("Sticker")) {
			MessageOfSticker messageOfSticker = new MessageOfSticker();
			messageOfSticker.setMime("Sticker");
			messageOfSticker.setType(14);
			messageOfSticker.setContent("sticker_id");
			baseMessage = messageOfSticker;
		} else if (type.equalsIgnoreCase("Audio")) {
			MessageOfAudio messageOfAudio = new MessageOfAudio();
			messageOfAudio.setMime("Audio");
			messageOfAudio.setType(9);
			messageOfAudio.setContent(msg.optString("duration"));
			baseMessage = messageOfAudio;
		} else if (type.equalsIgnoreCase("AnyFile")) {
			MessageOfAnyFile messageOfAnyFile = new MessageOfAnyFile();
			messageOfAnyFile.setMime("AnyFile");
			messageOfAnyFile.setType(11);
			messageOfAnyFile.setContent("any_file");
			baseMessage = messageOfAnyFile;
		} else if (type.equalsIgnoreCase("Video")) {
			MessageOfVideo messageOfVideo = new MessageOfVideo();
			messageOfVideo.setMime("Video");
			messageOfVideo.setType(12);
			messageOfVideo.setContent("video");
			baseMessage = messageOfVideo;
		} else {
			// for unknown message type, convert to text for convenience
			MessageOfText messageOfText = new MessageOfText();
			messageOfText.setMime("Text");
			messageOfText.setType(7);
			messageOfText.setContent(msg.optString("value"));
			baseMessage = messageOfText;
		}
		return baseMessage;
	}

	@Override
	public String getType() {
		return "USR";
	}

	@Override
	public String getEventType() {
		return "PublishToUser";
	}

	@Override
	public String getJson() {
		return null;
	}

}
