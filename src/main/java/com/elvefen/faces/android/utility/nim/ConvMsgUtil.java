package com.elvefen.faces.android.utility.nim;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.GroupMemberProfile;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.contact.FriendInfoActivity;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for conversations and messages of the NIM model: message serial numbers and request tags,
 * the comma-joined profile id lists, emoji faces ("~:xx~") and @ tags ("<@ pid />") in message
 * text, the texts of group events, and the pages a message row opens.
 */
public class ConvMsgUtil {
	public static final String TAG = ConvMsgUtil.class.getSimpleName();

	/** Links in message text: a scheme or "www." followed by the rest of the address. */
	public static final String WEB_REGX = "((https?|ftp)://|www\\.)[\\w\\-]+(\\.[\\w\\-]+)+([\\w\\-.,@?^=%&:/~+#!]*[\\w\\-@?^=%&/~+#])?";

	private static final String FACE_REGX = "~:.{2}~";
	/** An @ tag as the sender's text holds it, e.g. "<@ 8860123 />". */
	private static final Pattern TAG_PATTERN = Pattern.compile("<@\\s*([^\\s/>]+)\\s*/>");
	/** Separator of inviter and attendees in the content of a join event built here. */
	private static final String JOIN_SEPARATOR = ":";

	private static final AtomicInteger TAG_NUMBER = new AtomicInteger(0);
	/** Shared suffix of createMsgSerialNum, kept within 10..99. */
	private static int TEMP_RANDOM = 10;

	/**
	 * The serial number has the form "<pid>-<millis>-<NN>", NN running from 10 to 99 and wrapping,
	 * so two calls in the same millisecond get different numbers.
	 */
	public static synchronized String createMsgSerialNum(String profileId) {
		StringBuilder sb = new StringBuilder().append(profileId).append("-")
				.append(System.currentTimeMillis()).append("-").append(TEMP_RANDOM);
		TEMP_RANDOM = TEMP_RANDOM == 99 ? 10 : TEMP_RANDOM + 1;
		return sb.toString();
	}

	/** The next tag of a socket request; each call gives a new one. */
	public static int getCurrentTagNumber() {
		return TAG_NUMBER.incrementAndGet();
	}

	/** "a,b,c" from the ids (or names) in order; an empty or null list gives "". */
	public static String joinProfileIds(List<String> ids) {
		if (ids == null || ids.isEmpty()) {
			return "";
		}
		return TextUtils.join(",", ids);
	}

	/** The ids of "a,b,c"; blanks are skipped, a null or empty text gives an empty list. */
	public static List<String> parseProfileIds(String ids) {
		List<String> list = new ArrayList<String>();
		if (TextUtils.isEmpty(ids)) {
			return list;
		}
		for (String id : ids.split(",")) {
			String trimmed = id.trim();
			if (trimmed.length() > 0) {
				list.add(trimmed);
			}
		}
		return list;
	}

	/** The member ids of a group as group_concat joins them. */
	public static List<String> parseMemberPids(String memberPids) {
		return parseProfileIds(memberPids);
	}

	public static File createDirectory(String directoryPath) {
		File dir = new File(directoryPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** The length of the file, 0 when the path is empty or no file stands there. */
	public static long getFileSize(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return 0;
		}
		File file = new File(filePath);
		return file.isFile() ? file.length() : 0;
	}

	/**
	 * msgCreateTime is in milliseconds, msgTime in seconds. On the same day only "HH:mm" is shown,
	 * else "MM-dd\r\nHH:mm".
	 */
	public static String getMsgShowTime(long msgCreateTime, long msgTime) {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Date time = new Date(msgTime * 1000);
		if (day.format(new Date(msgCreateTime)).equals(day.format(time))) {
			return new SimpleDateFormat("HH:mm", Locale.US).format(time);
		}
		return new SimpleDateFormat("MM-dd", Locale.US).format(time) + "\r\n"
				+ new SimpleDateFormat("HH:mm", Locale.US).format(time);
	}

	/**
	 * Puts the face images over the face codes of the text. rate 1 halves the image, 3 makes it
	 * 3/4; a face_width above 0 sets the width and height instead.
	 */
	public static CharSequence parseMsgFace(Context context, CharSequence content, int face_width, int rate,
			int[] faceResIds, String[] faceTexts) {
		if (context == null || TextUtils.isEmpty(content) || faceResIds == null || faceResIds.length == 0
				|| faceTexts == null) {
			return content;
		}
		SpannableString spannable = new SpannableString(content);
		Drawable first = context.getResources().getDrawable(faceResIds[0]);
		int width = first.getIntrinsicWidth();
		int height = first.getIntrinsicHeight();
		if (face_width > 0) {
			width = face_width;
			height = face_width;
		} else if (rate == 1) {
			width = width / 2;
			height = height / 2;
		} else if (rate == 3) {
			width = width * 3 / 4;
			height = height * 3 / 4;
		}
		Matcher matcher = Pattern.compile(FACE_REGX).matcher(content);
		while (matcher.find()) {
			int index = indexOf(faceTexts, matcher.group());
			if (index >= 0 && index < faceResIds.length) {
				Drawable face = context.getResources().getDrawable(faceResIds[index]);
				if (face != null) {
					face.setBounds(0, 0, width, height);
					spannable.setSpan(new ImageSpan(face, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return spannable;
	}

	/** The face codes of the text replaced by their aliases (for notifications and previews). */
	public static String parseMsgFaceToAlias(CharSequence content) {
		if (TextUtils.isEmpty(content)) {
			return content == null ? null : content.toString();
		}
		if (Freepp.context == null) {
			return content.toString();
		}
		String[] faceTexts = Freepp.context.getResources().getStringArray(R.array.image_face_arr);
		String[] aliasTexts = Freepp.context.getResources().getStringArray(R.array.image_face_alias_arr);
		StringBuffer sb = new StringBuffer();
		Matcher matcher = Pattern.compile(FACE_REGX).matcher(content);
		while (matcher.find()) {
			int index = indexOf(faceTexts, matcher.group());
			if (index >= 0 && index < aliasTexts.length) {
				matcher.appendReplacement(sb, Matcher.quoteReplacement(aliasTexts[index]));
			}
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/** Each "<@ pid />" tag of the text turned into "@name" of that profile. */
	public static String parseMsgTag(CharSequence content) {
		if (content == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		Matcher matcher = TAG_PATTERN.matcher(content);
		String myPid = null;
		while (matcher.find()) {
			if (myPid == null) {
				myPid = Util.getCurrentProfileId();
			}
			matcher.appendReplacement(sb, Matcher.quoteReplacement("@" + nameOf(matcher.group(1), myPid)));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/** The text of a message that @-tags other members than the user: the tags shown as names. */
	public static CharSequence parseMsgAite(CharSequence content) {
		return parseMsgTag(content);
	}

	/**
	 * The name shown over a received message: in a group the member's name from the group, else
	 * the friend's alias or name.
	 */
	public static String getMemberName(String myProfileId, String anotherProfileId, String convId, boolean isGroup,
			BaseMessage msg) {
		if (isGroup) {
			GroupMemberProfile member = GroupManager.getInstance().getGroupMemberProfile(convId, anotherProfileId);
			if (member != null && !TextUtils.isEmpty(member.getName())) {
				return member.getName();
			}
		}
		return nameOf(anotherProfileId, myProfileId);
	}

	/** The content of a join event: who invited whom. */
	public static String buildJoinEventContent(String inviterId, String attendeeId) {
		return (inviterId == null ? "" : inviterId) + JOIN_SEPARATOR + attendeeId;
	}

	/**
	 * The text of a join event. Content built by buildJoinEventContent is told with names (the
	 * user as "you"); content that is already a text is shown as it is.
	 */
	public static SpannableString buildJoinEventText(Context context, BaseMessage msg) {
		String content = msg.getContent() == null ? "" : msg.getContent();
		int sep = content.indexOf(JOIN_SEPARATOR);
		if (sep < 0 || content.indexOf(' ') >= 0) {
			return new SpannableString(content);
		}
		String myPid = msg.getMyProfileId();
		String inviter = content.substring(0, sep);
		String attendee = content.substring(sep + 1);
		String text;
		if (TextUtils.equals(attendee, myPid)) {
			text = context.getString(R.string.STRID_050_070);
		} else if (TextUtils.isEmpty(inviter)) {
			text = String.format(context.getString(R.string.STRID_050_085), nameOf(attendee, myPid));
		} else if (TextUtils.equals(inviter, myPid)) {
			text = String.format(context.getString(R.string.STRID_050_152), nameOf(attendee, myPid));
		} else {
			text = String.format(context.getString(R.string.STRID_050_084), nameOf(inviter, myPid),
					nameOf(attendee, myPid));
		}
		return new SpannableString(text);
	}

	/** The text of a leave event: a single leaver's id is told as "... left the group". */
	public static String buildLeftEventText(Context context, BaseMessage msg) {
		String content = msg.getContent() == null ? "" : msg.getContent();
		if (!TextUtils.isEmpty(content) && content.equals(msg.getAnotherProfileId())) {
			if (content.equals(msg.getMyProfileId())) {
				return context.getString(R.string.STRID_050_155);
			}
			return String.format(context.getString(R.string.chat_event_member_left), nameOf(content, msg.getMyProfileId()));
		}
		return content;
	}

	/** The text of a group renaming: who gave the group which name. */
	public static SpannableString buildSettingGroupEventText(Context context, BaseMessage msg) {
		String groupName = msg.getContent() == null ? "" : msg.getContent();
		String proposer = msg.getAnotherProfileId();
		String text;
		if (TextUtils.isEmpty(proposer) || TextUtils.equals(proposer, msg.getMyProfileId())) {
			text = String.format(context.getString(R.string.chat_event_you_renamed_group), groupName);
		} else {
			text = String.format(context.getString(R.string.chat_event_member_renamed_group),
					nameOf(proposer, msg.getMyProfileId()), groupName);
		}
		return new SpannableString(text);
	}

	/** Meeting, friend and invitation events carry their text already. */
	public static CharSequence buildEventText(Context context, BaseMessage msg) {
		return msg.getContent() == null ? "" : msg.getContent();
	}

	/** Opens the chat with a robot or friend; in a group (groupID given) the group's chat. */
	public static void startBotChat(Context context, String friendID, String groupID, boolean clearTop) {
		String myPid = Util.getCurrentProfileId();
		String convId = TextUtils.isEmpty(groupID) ? friendID : groupID;
		if (TextUtils.isEmpty(groupID) && !MessageManager.getInstance().isExistConv(friendID, myPid)) {
			MessageManager.getInstance().addSingleConv(friendID, myPid);
		}
		Intent intent = new Intent(context, MsgListActivity.class);
		intent.putExtra(MsgListActivity.INTENT_CONV_ID, convId);
		if (clearTop) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Opens the detail page of a friend or, in a group, of a member. */
	public static void startFriendInfoPage(View view, String profileId, String convId, boolean isGroup) {
		BaseProfile profile = null;
		if (isGroup) {
			profile = GroupManager.getInstance().getGroupMemberProfile(convId, profileId);
		}
		if (profile == null) {
			profile = NIMFriendManager.getInstance().queryFriendsProfile(Util.getCurrentProfileId(), profileId);
		}
		if (profile == null) {
			Print.w(TAG, "startFriendInfoPage: no profile for " + profileId);
			return;
		}
		Intent intent = new Intent(view.getContext(), FriendInfoActivity.class);
		intent.putExtra(FriendInfoActivity.INTENT_PROFILE, profile);
		intent.putExtra(FriendInfoActivity.INTENT_WHERE_FROM, "relatedMessage");
		view.getContext().startActivity(intent);
	}

	/** Opens the user's own profile page. */
	public static void startMyselfInfoPage(View view, String myProfileId) {
		MyProfile profile = NIMProfileManager.getInstance().getCurrentLocalProfiles() == null ? null
				: NIMProfileManager.getInstance().getCurrentLocalProfiles().get(myProfileId);
		if (profile == null) {
			return;
		}
		Intent intent = new Intent(view.getContext(), FriendInfoActivity.class);
		intent.putExtra(FriendInfoActivity.INTENT_PROFILE, profile);
		view.getContext().startActivity(intent);
	}

	/**
	 * A tap on a call log message calls the peer back (voice), unless the list is in selection
	 * mode (isOpen).
	 */
	public static void checkCallLogState(View view, Context context, boolean isOpen, BaseMessage msg) {
		if (isOpen || msg == null) {
			return;
		}
		String myPid = msg.getMyProfileId();
		BaseProfile peer = NIMFriendManager.getInstance().queryFriendsProfile(myPid, msg.getAnotherProfileId());
		MyProfile me = NIMProfileManager.getInstance().getCurrentLocalProfiles() == null ? null
				: NIMProfileManager.getInstance().getCurrentLocalProfiles().get(myPid);
		if (peer == null || me == null) {
			Print.w(TAG, "checkCallLogState: no profile to call back");
			return;
		}
		CallManager.getInstance().makeCall(me.getName(), me.getPid(), peer, 1);
	}

	private static String nameOf(String pid, String myPid) {
		String name = null;
		try {
			name = Util.getNameOrAlias(pid, myPid);
		} catch (RuntimeException e) {
			// a profile that is in no table (getNameOrAlias dereferences it)
			Print.w(TAG, "nameOf: no profile for " + pid);
		}
		return TextUtils.isEmpty(name) ? pid : name;
	}

	private static int indexOf(String[] arr, String value) {
		for (int i = 0; arr != null && i < arr.length; i++) {
			if (arr[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}
}
