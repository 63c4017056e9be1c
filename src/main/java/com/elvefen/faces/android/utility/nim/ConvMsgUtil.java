/*
 * Static helpers for the chat screens, with two pieces of shared state: a two-digit counter behind
 * message serial numbers and an atomic counter behind request tags. Every name shown goes through
 * nameOf, which tries the friend alias, group nickname, stored profile and Util's name in turn,
 * then falls back to a fixed string. Face codes and mention tags are found by regex and turned
 * into image spans or plain words. The event builders read whatever the stored content holds for
 * each event kind. The start methods open screens, adding a new task when the context is not an
 * Activity.
 */
package com.elvefen.faces.android.utility.nim;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.FriendSetting;
import com.elvefen.faces.android.entity.nim.GroupMemberProfile;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.contact.FriendInfoActivity;
import com.elvefen.faces.android.ui.me.MeEditActivity;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONException;
import org.json.JSONObject;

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
 * Conversation and message helpers of the chat screens: serial numbers and request tags, id lists,
 * emoji faces ("~:xx~" codes), mention tags ("&lt;@ pid /&gt;"), the texts of group events, and
 * opening the screens a message leads to. The older version's ConvMMSUtil holds the first of these
 * for phone numbers; the newer ones work on profile ids.
 */
public class ConvMsgUtil {
    private static final String TAG = ConvMsgUtil.class.getSimpleName();

    /** Web addresses in message text (http, https, ftp, or starting with www.). */
    public static final String WEB_REGX = "((https?|ftp)://|www\\.)[\\w\\-]+(\\.[\\w\\-]+)+([\\w\\-.,@?^=%&:/~+#!;]*[\\w\\-@?^=%&/~+#])?";

    /** An emoji face code in message text. */
    private static final Pattern FACE_PATTERN = Pattern.compile("~:.{2}~");
    /** A mention of a profile: "<@ pid />". */
    private static final Pattern TAG_PATTERN = Pattern.compile("<@\\s*([^\\s/>]+)\\s*/>");

    /**
     * Exclusive at both ends: text typed right before or after a face does not join its image
     * span.
     */
    private static final int HIGH_LIGHT_FLAG = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;

    /** Shared state for createMsgSerialNum: two digits, 10..99, advanced on each call. */
    private static int TEMP_RANDOM = 10;

    /** Request tags; starts from the clock so tags of an earlier run are not met again soon. */
    private static final AtomicInteger TAG_NUMBER = new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & 0x0fffffff));

    /**
     * A serial number "pid-millis-NN" for a new message; two messages made in the same millisecond
     * get different suffixes.
     */
    public static synchronized String createMsgSerialNum(String pid) {
        // Example: pid "p1" at millisecond 1000 with the counter at 99 gives "p1-1000-99", and the
        // next call uses 10.
        StringBuilder sb = new StringBuilder().append(pid).append("-").append(System.currentTimeMillis()).append("-");
        sb.append(TEMP_RANDOM);
        // The suffix cycles through the 90 values 10..99, so it always has two digits.
        // synchronized keeps two threads from reading the same value.
        TEMP_RANDOM = TEMP_RANDOM == 99 ? 10 : TEMP_RANDOM + 1;
        return sb.toString();
    }

    /** A new tag for a request sent over the push connection; each call returns the next one. */
    public static int getCurrentTagNumber() {
        // Atomic, so concurrent callers get distinct tags. The start is masked below 2^28 and the
        // value wraps from Integer.MAX_VALUE to 1, so tags are always positive.
        return TAG_NUMBER.updateAndGet(n -> n == Integer.MAX_VALUE ? 1 : n + 1);
    }

    /** "a,b,c" into [a, b, c]: trimmed, without repeats, empty entries dropped. */
    public static List<String> parseProfileIds(String ids) {
        List<String> list = new ArrayList<String>();
        // Null or empty input gives an empty, modifiable list, never null.
        if (TextUtils.isEmpty(ids)) {
            return list;
        }
        for (String id : ids.split(",")) {
            String trimmed = id.trim();
            // Example: " a, b,,a " gives [a, b]. First occurrences keep their order, and the
            // contains check makes this quadratic in the number of ids.
            if (!trimmed.isEmpty() && !list.contains(trimmed)) {
                list.add(trimmed);
            }
        }
        return list;
    }

    /** The member ids of a group as the group member table keeps them ("a,b,c"). */
    public static List<String> parseMemberPids(String memberPids) {
        return parseProfileIds(memberPids);
    }

    /** [a, b, c] into "a,b,c"; null for no ids. */
    public static String joinProfileIds(List<String> ids) {
        // Gives null, not an empty string, for a null or empty list; repeats are not removed here.
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(id);
        }
        return sb.toString();
    }

    /** The size of a file in bytes; -1 for no path, -2 when there is no such file. */
    public static long getFileSize(String filePath) {
        // A directory path also gives -2, since isFile is false for it.
        if (TextUtils.isEmpty(filePath)) {
            return -1;
        }
        File file = new File(filePath);
        if (!file.isFile()) {
            return -2;
        }
        return file.length();
    }

    /** Makes the directory (and its parents) if missing. */
    public static File createDirectory(String directoryPath) {
        File file = new File(directoryPath);
        if (!file.exists()) {
            // The result of mkdirs is not checked; the File is returned whether or not the
            // directory now exists.
            file.mkdirs();
        }
        return file;
    }

    /**
     * The time shown under a message: "HH:mm" when it was sent on the day it was made here, else
     * "MM-dd" and "HH:mm" on two lines. msgCreateTime is in milliseconds, msgTime in seconds.
     */
    public static String getMsgShowTime(long msgCreateTime, long msgTime) {
        // New formatters are made on each call because SimpleDateFormat is not thread-safe. All
        // use the default time zone, so "same day" means the local calendar day.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date shown = new Date(msgTime * 1000);
        // Example: made at 23:59 and sent at 00:01 the next local day shows "MM-dd" then "00:01"
        // on two lines, though only two minutes apart.
        if (day.format(new Date(msgCreateTime)).equals(day.format(shown))) {
            return new SimpleDateFormat("HH:mm", Locale.US).format(shown);
        }
        return new SimpleDateFormat("MM-dd", Locale.US).format(shown) + "\r\n"
                + new SimpleDateFormat("HH:mm", Locale.US).format(shown);
    }

    // ---------------------------------------------------------------- faces and tags

    private static int indexOf(String[] arr, String s) {
        // Gives -1 for a null array or a code not in it; matching is exact and case-sensitive.
        if (arr == null) {
            return -1;
        }
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The text with each face code shown as its emoji image. faceTexts[i] is the code of
     * faceResIds[i]. faceWidth &gt; 0 sets the image width (and height); else rate scales the
     * drawable: 1 a half, 2 as it is, 3 three quarters.
     */
    public static CharSequence parseMsgFace(Context context, CharSequence content, int faceWidth, int rate,
            int[] faceResIds, String[] faceTexts) {
        // With nothing to replace, the content is returned as it is, and null becomes an empty
        // string.
        if (context == null || TextUtils.isEmpty(content) || faceResIds == null || faceResIds.length == 0
                || faceTexts == null) {
            return content == null ? "" : content;
        }
        SpannableString spannable = new SpannableString(content);
        // A code is "~:", exactly two characters, then "~": five characters in all. Matches never
        // overlap.
        Matcher matcher = FACE_PATTERN.matcher(content);
        while (matcher.find()) {
            int index = indexOf(faceTexts, matcher.group());
            // Unknown codes, and codes whose index has no resource, stay as plain text.
            if (index < 0 || index >= faceResIds.length) {
                continue;
            }
            Drawable face = context.getResources().getDrawable(faceResIds[index]);
            if (face == null) {
                continue;
            }
            int width = face.getIntrinsicWidth();
            int height = face.getIntrinsicHeight();
            // Example with a 64-pixel drawable: faceWidth 40 gives 40x40, rate 1 gives 32, rate 3
            // gives 48, and rate 2 or any other rate keeps 64.
            if (faceWidth > 0) {
                width = faceWidth;
                height = faceWidth;
            } else if (rate == 1) {
                width /= 2;
                height /= 2;
            } else if (rate == 3) {
                width = width * 3 / 4;
                height = height * 3 / 4;
            }
            // At least 1 pixel per side, so a drawable with intrinsic size -1, or one that scales
            // to 0, still gets non-empty bounds.
            face.setBounds(0, 0, Math.max(1, width), Math.max(1, height));
            // The span only covers the code, so the text underneath still holds it and copying
            // returns the code.
            spannable.setSpan(new ImageSpan(face, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(), HIGH_LIGHT_FLAG);
        }
        return spannable;
    }

    /**
     * The text with each face code replaced by its words (for notifications and the conversation
     * list, where no images show). Unknown codes stay as they are.
     */
    public static String parseMsgFaceToAlias(CharSequence content) {
        // Null for null or empty content, whereas parseMsgTag gives an empty string.
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        // The two arrays are parallel: the alias at index i names the face at index i.
        String[] faceTexts = Freepp.context.getResources().getStringArray(R.array.image_face_arr);
        String[] aliasTexts = Freepp.context.getResources().getStringArray(R.array.image_face_alias_arr);
        StringBuffer sb = new StringBuffer();
        Matcher matcher = FACE_PATTERN.matcher(content);
        while (matcher.find()) {
            int index = indexOf(faceTexts, matcher.group());
            // A code whose index lies outside the alias array is put back unchanged.
            String replacement = index >= 0 && index < aliasTexts.length ? aliasTexts[index] : matcher.group();
            // quoteReplacement stops a "$" or "\" in an alias from being read as a group
            // reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        // appendTail adds the text after the last match; without it, that tail would be lost.
        matcher.appendTail(sb);
        return sb.toString();
    }

    /** The text with each mention tag "<@ pid />" shown as "@name". */
    public static CharSequence parseMsgTag(CharSequence content) {
        if (content == null) {
            return "";
        }
        // Read once per call and passed to each lookup, so mentions of the user skip the friend
        // alias.
        String myPid = Util.getCurrentProfileId();
        StringBuffer sb = new StringBuffer();
        Matcher matcher = TAG_PATTERN.matcher(content);
        // Example: "hi <@ p7 /> !" becomes "hi @", then p7's name, then " !". Spaces around the id
        // are allowed, and the id ends at a space, slash or ">".
        while (matcher.find()) {
            // No conversation is passed, so group nicknames are never used here. The result is a
            // plain String without spans.
            String name = nameOf(myPid, matcher.group(1), null, false);
            matcher.appendReplacement(sb, Matcher.quoteReplacement("@" + name));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /** A message with mentions of others (not of this user): the tags shown as "@name". */
    public static CharSequence parseMsgAite(CharSequence content) {
        return parseMsgTag(content);
    }

    // ---------------------------------------------------------------- names

    /** A profile's name for this user: the friend alias, the group nickname, then the profile name. */
    private static String nameOf(String myPid, String pid, String convId, boolean isGroup) {
        // An empty pid gives the fallback string at once, with no lookups.
        if (TextUtils.isEmpty(pid)) {
            return Freepp.context.getString(R.string.STRID_050_067);
        }
        try {
            // Friend aliases apply only to others; the user's own pid goes straight to the group
            // and profile lookups.
            if (!pid.equals(myPid)) {
                FriendSetting setting = NIMFriendManager.getInstance().getFriendSettingDao().getFriendSetting(myPid, pid);
                if (setting != null && !TextUtils.isEmpty(setting.getAlias())) {
                    return setting.getAlias();
                }
            }
            // The group nickname is tried only for a group with a conversation id.
            if (isGroup && !TextUtils.isEmpty(convId)) {
                GroupMemberProfile member = GroupManager.getInstance().getGroupMemberProfile(convId, pid);
                if (member != null && !TextUtils.isEmpty(member.getName())) {
                    return member.getName();
                }
            }
            BaseProfile profile = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(pid);
            if (profile != null && !TextUtils.isEmpty(profile.getName())) {
                return profile.getName();
            }
            String name = Util.getNameOrAlias(pid, myPid);
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        } catch (RuntimeException e) {
            // a profile that is in no table: shown as unknown
            Print.w(TAG, "no name for " + pid, e);
        }
        // Reached when every lookup found no name or one of them threw.
        return Freepp.context.getString(R.string.STRID_050_067);
    }

    /** The name shown over a received message: in a group the sender's group name, else the peer's. */
    public static String getMemberName(String myPid, String anotherPid, String convId, boolean isGroup, BaseMessage msg) {
        // Same order as nameOf: in a group with a conversation id, the member's group nickname
        // comes after any friend alias.
        return nameOf(myPid, anotherPid, convId, isGroup);
    }

    // ---------------------------------------------------------------- group events

    /** The stored content of "someone joined": who invited whom. */
    public static String buildJoinEventContent(String inviterId, String attendeeId) {
        JSONObject json = new JSONObject();
        try {
            // Example: ("a", "b") stores inviter a and attendee b; null ids are stored as empty
            // strings.
            json.put("inviter", inviterId == null ? "" : inviterId);
            json.put("attendee", attendeeId == null ? "" : attendeeId);
        } catch (JSONException e) {
            // put of strings does not throw
        }
        return json.toString();
    }

    /**
     * The text of a join event: "A invited B to the group" or "B joined the group" for a content
     * made by buildJoinEventContent; other join events already hold their text.
     */
    public static SpannableString buildJoinEventText(Context context, BaseMessage msg) {
        String content = msg.getContent();
        // Only content starting with "{" is parsed; anything else is shown as stored.
        if (content != null && content.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(content);
                String myPid = msg.getMyProfileId();
                String attendee = json.optString("attendee");
                String inviter = json.optString("inviter");
                String attendeeName = nameOf(myPid, attendee, msg.getConvId(), true);
                // No inviter (as stored for a null id) or a self-invite is shown as a plain join.
                if (TextUtils.isEmpty(inviter) || inviter.equals(attendee)) {
                    return new SpannableString(context.getString(R.string.event_member_joined, attendeeName));
                }
                return new SpannableString(context.getString(R.string.event_member_invited,
                        nameOf(myPid, inviter, msg.getConvId(), true), attendeeName));
            } catch (JSONException e) {
                // Falls through to showing the raw content.
                Print.w(TAG, "join event content is no JSON: " + content);
            }
        }
        return new SpannableString(content == null ? "" : content);
    }

    /** The text of a leave event: "A left the group"; an event of several already holds its text. */
    public static String buildLeftEventText(Context context, BaseMessage msg) {
        String content = msg.getContent();
        // For several leavers the stored text is shown; otherwise the content is the leaver's pid.
        if (msg.getMime() != null && msg.getMime().startsWith("event/leave-multi")) {
            return content == null ? "" : content;
        }
        // Example: content "p9" shows p9's friend alias, group nickname or profile name, in that
        // order.
        String leaver = nameOf(msg.getMyProfileId(), content, msg.getConvId(), true);
        return context.getString(R.string.event_member_left, leaver);
    }

    /** The text of a group rename: who named the group what (the content is the new name). */
    public static SpannableString buildSettingGroupEventText(Context context, BaseMessage msg) {
        String groupName = msg.getContent() == null ? "" : msg.getContent();
        String myPid = msg.getMyProfileId();
        String proposer = msg.getAnotherProfileId();
        // With no proposer, or when the proposer is the user, the wording without a name is used.
        if (TextUtils.isEmpty(proposer) || proposer.equals(myPid)) {
            return new SpannableString(context.getString(R.string.event_group_renamed_by_me, groupName));
        }
        return new SpannableString(context.getString(R.string.event_group_renamed,
                nameOf(myPid, proposer, msg.getConvId(), true), groupName));
    }

    /** The text of the other events (meeting started or ended, friend added): held in the content. */
    public static CharSequence buildEventText(Context context, BaseMessage msg) {
        return msg.getContent() == null ? "" : msg.getContent();
    }

    // ---------------------------------------------------------------- screens

    private static void start(Context context, Intent intent) {
        // An activity can be started from a context that is not an Activity, such as the
        // application, only as a new task; without the flag the start throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the chat with a robot. The message screen in this build opens a conversation by its id
     * only, so the group the menu was used in and whether the message menu asked for it are logged.
     */
    public static void startBotChat(Context context, String botId, String groupId, boolean fromMessageMenu) {
        Print.d(TAG, "bot chat " + botId + " from group " + groupId + ", message menu " + fromMessageMenu);
        Intent intent = new Intent(context, MsgListActivity.class);
        // The bot's id is passed as the conversation id.
        intent.putExtra(MsgListActivity.INTENT_CONV_ID, botId);
        start(context, intent);
    }

    /** Opens the profile of a message's sender (in a group, as a member of it). */
    public static void startFriendInfoPage(View view, String pid, String convId, boolean isGroup) {
        Context context = view.getContext();
        String myPid = Util.getCurrentProfileId();
        BaseProfile profile = null;
        // Lookup order: group member (only in a group with a conversation id), then friend, then
        // stored profile. The first one found is shown.
        if (isGroup && !TextUtils.isEmpty(convId)) {
            profile = GroupManager.getInstance().getGroupMemberProfile(convId, pid);
        }
        if (profile == null) {
            profile = NIMFriendManager.getInstance().queryFriendsProfile(myPid, pid);
        }
        if (profile == null) {
            profile = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(pid);
        }
        Intent intent = new Intent(context, FriendInfoActivity.class);
        intent.putExtra(FriendInfoActivity.INTENT_PROFILE, profile);
        intent.putExtra(FriendInfoActivity.INTENT_WHERE_FROM, "relatedMessage");
        // When no profile is found anywhere, the null profile goes with this flag, telling the
        // screen the peer does not exist.
        if (profile == null) {
            intent.putExtra(FriendInfoActivity.INTENT_PEER_IS_NOT_EXIST, true);
        }
        start(context, intent);
    }

    /** Opens this user's own profile. */
    public static void startMyselfInfoPage(View view, String myPid) {
        // myPid is only logged.
        Print.d(TAG, "my profile " + myPid);
        start(view.getContext(), new Intent(view.getContext(), MeEditActivity.class));
    }

    /**
     * A tap on a call record: calls the peer back (a voice call), unless the list is in selection
     * mode (isOpen), where the tap only selects.
     */
    public static void checkCallLogState(View view, Context context, boolean isOpen, BaseMessage msg) {
        // In selection mode, with no message, or with a context that is not an Activity, nothing
        // happens; the call path takes an Activity.
        if (isOpen || msg == null || !(context instanceof Activity)) {
            return;
        }
        BaseProfile profile = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(msg.getAnotherProfileId());
        // With no stored profile for the peer, this is logged and no call is made.
        if (profile == null) {
            Print.w(TAG, "call back: no profile for " + msg.getAnotherProfileId());
            return;
        }
        CallManager.getInstance().checkPermissionThenMakeCall((Activity) context, 1, profile);
    }
}
