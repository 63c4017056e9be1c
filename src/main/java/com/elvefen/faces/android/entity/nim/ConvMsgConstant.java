/*
 * Gathers the integer and string codes shared by the messaging code as static fields with no
 * methods: conversation and ID kinds, message kinds, receive, send, download and withdraw states,
 * input panel states, MIME strings, and size or time limits. Conversation starts its type and
 * remind fields at -1, which no conversation-type or remind constant uses, so an unset field can
 * be told apart from every code defined here.
 */
package com.elvefen.faces.android.entity.nim;

public class ConvMsgConstant {

    /**
     * Conversation kinds start at 1, so neither 0 nor the -1 default in Conversation matches any
     * of them.
     */
    public static final int CONV_TYPE_SINGLE = 1;
    public static final int CONV_TYPE_GROUP = 2;
    public static final int CONV_TYPE_BROADCSAT = 3;

    public static final int CONV_IS_REMIND_YES = 1;
    public static final int CONV_IS_REMIND_NO = 0;

    /**
     * Every known ID kind is a distinct odd number from 3 to 27, and -1 stands for unknown.
     */
    public static final int ID_TYPE_UNKNOWN = -1;
    public static final int ID_TYPE_UID = 3;
    public static final int ID_TYPE_PID = 5;
    public static final int ID_TYPE_GID = 7;
    public static final int ID_TYPE_SID = 9;
    public static final int ID_TYPE_VID = 11;
    public static final int ID_TYPE_RID = 13;
    public static final int ID_TYPE_DID = 17;
    public static final int ID_TYPE_AID = 19;
    public static final int ID_TYPE_AGID = 23;
    public static final int ID_TYPE_GTID = 27;

    /**
     * Message kinds run without gaps from 0 to 36, so the next free value is 37. Send and receive
     * codes have no fixed offset between them: text, image, audio and attachment add 7 (0 to 7),
     * any-file and video add 6 (5 to 11), and sticker adds 10 (4 to 14), so pairs must be matched
     * by name.
     */
    public static final int MMS_TYPE_SEND_TEXT = 0;
    public static final int MMS_TYPE_SEND_IMAGE = 1;
    public static final int MMS_TYPE_SEND_AUDIO = 2;
    public static final int MMS_TYPE_SEND_ATTACHMENT = 3;
    public static final int MMS_TYPE_SEND_STICKER = 4;
    public static final int MMS_TYPE_SEND_ANYFILE = 5;
    public static final int MMS_TYPE_SEND_VIDEO = 6;
    public static final int MMS_TYPE_RECEIVE_TEXT = 7;
    public static final int MMS_TYPE_RECEIVE_IMAGE = 8;
    public static final int MMS_TYPE_RECEIVE_AUDIO = 9;
    public static final int MMS_TYPE_RECEIVE_ATTACHMENT = 10;
    public static final int MMS_TYPE_RECEIVE_ANYFILE = 11;
    public static final int MMS_TYPE_RECEIVE_VIDEO = 12;
    public static final int MMS_TYPE_RECEIVE_ROBOTMSG = 13;
    public static final int MMS_TYPE_RECEIVE_STICKER = 14;

    public static final int MMS_TYPE_TIMETIP = 15;

    /**
     * Event codes are scattered: 16 and 17 here, then 24, 29 and 31 to 34, so a numeric range
     * cannot pick out events.
     */
    public static final int MMS_TYPE_EVENT_JOIN = 16;
    public static final int MMS_TYPE_EVENT_LEAVE = 17;

    public static final int MMS_TYPE_SEND_NORMAL = 18;

    // 显示的消息提示 未接来电 - 我打别人
    public static final int MMS_TYPE_SEND_NO_ANSWER = 19;

    // 显示的消息提示 拒绝来电 - 我打别人
    public static final int MMS_TYPE_SEND_CANCEL = 20;

    public static final int MMS_TYPE_RECEIVE_NORMAL = 21;

    // 显示的消息提示 拒绝来电 - 别人给我打
    public static final int MMS_TYPE_RECEIVE_REJECT = 22;

    // 显示的消息提示 未接来电 - 别人给我打
    public static final int MMS_TYPE_RECEIVE_MISSED = 23;

    // 正常发送未读数
    public static final int MMS_TYPE_EVENT_UNREAD = 24;

    //会话中服务  通过robot message
    public static final int MMS_TYPE_ROBOT_MSG = 25;

    // 发送-> 立即回复
    public static final int MMS_TYPE_SEND_RULE = 26;

    // 接受-> 立即回复
    public static final int MMS_TYPE_RECEIVE_RULE = 27;

    //接受服务模版消息
    public static final int MMS_TYPE_RECEIVE_TEMPLATE = 28;

    // 群设定的显示消息
    public static final int MMS_TYPE_EVENT_SETTING_GROUP = 29;

    // 服务自动回复消息显示
    public static final int MMS_TYPE_AIBOT_AUTO_REPLY = 30;

    //会议停止call goupid= 群id, conid = 会话id
    public static final int MMS_TYPE_EVENT_MEETTING_STOP = 31;
    //会议开始call goupid= 群id, conid = 会话id
    public static final int MMS_TYPE_EVENT_MEETTING_START = 32;

    public static final int MMS_TYPE_EVENT_FRIEND_ADD = 33;

    //邀请通知已经同意本人请求
    public static final int MMS_TYPE_EVENT_INVITATION_ACCEPTED = 34;


    //自己的通行证
    public static final int MMS_TYPE_SEND_CONTACT = 35;

    //别人通行证
    public static final int MMS_TYPE_RECEIVE_CONTACT = 36;

    // Don't change the order
    public static final int MMS_RECIVE_STATUS_UNREAD = 0;
    /**
     * Unread is 0, so an int left at Java's default value reads as unread.
     */
    public static final int MMS_RECIVE_STATUS_READED = 1;

    // Don't change the order
    public static final int MMS_SEND_STATUS_SENDING = 1;
    /**
     * FAILED (5) is numbered above READED (4), so a greater-than test on these codes ranks a
     * failed message past a read one.
     */
    public static final int MMS_SEND_STATUS_SENDED = 2;
    public static final int MMS_SEND_STATUS_ARRIVED = 3;
    public static final int MMS_SEND_STATUS_READED = 4;
    public static final int MMS_SEND_STATUS_FAILED = 5;

    /**
     * UNKNOWN takes 0, so an int left at its default reads as unknown, not as not downloaded (1).
     */
    public static final int MMS_FILE_DOWNLOADED_STATUS_UNKNOWN = 0;
    public static final int MMS_FILE_DOWNLOADED_STATUS_UNDOWNED = 1;
    public static final int MMS_FILE_DOWNLOADED_STATUS_DOWNED = 2;
    public static final int MMS_FILE_DOWNLOADED_STATUS_DOWNFAILED = 3;
    public static final int MMS_FILE_DOWNLOADED_STATUS_DOWNLOADING = 4;

    public static final int MMS_WITHDRAW_STATUS_NORMAL = 0; // 消息发送普通状态
    public static final int MMS_WITHDRAW_STATUS_SUCESS = 1; // 已撤回消息

    // Don't change the order
    public static final int BUTTON_DEFAULT = 0;
    public static final int BUTTON_RECORD = 1;
    public static final int BUTTON_EMOJI = 2;

    /**
     * These share numbers with the BUTTON codes but not meanings: emoji is 2 as a button and 1 as
     * a fragment.
     */
    public static final int FRAGMENT_CLOSE_ALL = 0;
    public static final int FRAGMENT_ABOUT_EMOJI = 1;
    public static final int FRAGMENT_ABOUT_MORE = 2;
    public static final int FRAGMENT_ABOUT_KEYBOARD = 3;
    public static final int FRAGMENT_ABOUT_OTHER = 4;
    public static final int FRAGMENT_ABOUT_CHECKBOX = 5;

    /**
     * 60 * 1000 is the int 60000, while the audio minimum is the float 0.5. Nothing here fixes
     * their units, so check how each is read before comparing them.
     */
    public static final int MAX_RECORD_TIME = 60 * 1000;
    public static final float AUDIO_MIN_DURATION = 0.5f;

    public static final int IMAGE_DEFAULT_WIDTH = 1920;
    public static final int IMAGE_DEFAULT_HEIGHT = 1920;

    public static final int IMAGE_ENSURE_SEND_WIDTH = 120;
    public static final int IMAGE_ENSURE_SEND_HEIGHT = 120;

    public static final String MMS_MIME_TEXT = "text/plain";

    public static final String MMS_MIME_IMAGE_JPEG = "image/jpeg";
    public static final String MMS_MIME_IMAGE_JPG = "image/jpg";
    public static final String MMS_MIME_IMAGE_PNG = "image/png";

    public static final String MMS_MIME_ATTACHMENT = "application/octet-stream";

    public static final String MMS_MIME_AUDIO_FAA = "audio/faa";
    public static final String MMS_MIME_AUDIO_MP3 = "audio/mp3";
    public static final String MMS_MIME_AUDIO_AMR = "audio/amr";

    /**
     * event/join is the start of event/join-multi and event/join-member-multi, and event/leave is
     * the start of event/leave-multi, so a prefix test matches them all and only exact equality
     * keeps them apart.
     */
    public static final String MMS_MIME_EVENT_JOIN_MULTI = "event/join-multi";
    public static final String MMS_MIME_EVENT_JOIN = "event/join";

    public static final String MMS_MIME_EVENT_LEAVE_MULTI = "event/leave-multi";
    public static final String MMS_MIME_EVENT_LEAVE = "event/leave";

    //群成员分享
    public static final String MMS_MIME_EVENT_JOIN_MEMBER_MULTI = "event/join-member-multi";

    // 群设定的显示消息
    public static final String MMS_MIME_EVENT_SETTING_GROUP = "event/setting-group";

    // 未读消息提示
    public static final String MMS_MIME_EVENT_UNREAD = "event/unread";

    // 会议停止提示
    public static final String MMS_MIME_EVENT_MEETTING_STOP = "event/meettingstop";
    // 会议开始提示
    public static final String MMS_MIME_EVENT_MEETTING_START = "event/meettingstart";

    //添加好友提示
    public static final String MMS_MIME_EVENT_FRIEND_ADD = "event/friendadd";

    //提示邀请通知已经同意本人请求
    public static final String MMS_MIME_EVENT_INVITATION_ACCEPTED = "event/invitationaccepted";

    /**
     * Most of these prefixes are capitalised words, but the attachment and event prefixes are
     * lower case, so a case-sensitive match must use each exactly as written.
     */
    public static final String PREFIX_MIME_TEXT = "Text";

    public static final String PREFIX_MIME_IMAGE = "Image";

    public static final String PREFIX_MIME_AUDIO = "Audio";

    public static final String PREFIX_MIME_CALL_LOG = "CallLog";

    public static final String PREFIX_MIME_STICKER = "Sticker";

    public static final String PREFIX_MIME_ANYFILE = "AnyFile";

    public static final String PREFIX_MIME_VIDEO = "Video";

    /**
     * application and event are the parts before the slash in MMS_MIME_ATTACHMENT and in every
     * MMS_MIME_EVENT_ string.
     */
    public static final String PREFIX_MIME_ATTACHMENT = "application";

    public static final String PREFIX_MIME_EVENT = "event";

    //服务模板
    public static final String PREFIX_MIME_ROBOT_MSG = "Template";

    //发送，rule 消息
    public static final String PREFIX_MIME_RULE = "Rule";

    //通行证
    public static final String PREFIX_MIME_CONTACT = "Contact";

    /**
     * Sticker states use 1 and 2, the same numbers as the matching package states, which add INIT
     * at 0.
     */
    public static final int STICKER_STATUS_NOT_DOWNLOADED = 1;
    public static final int STICKER_STATUS_DOWNLOADED = 2;

    public static final int STICKERPKG_STATUS_INIT = 0;
    public static final int STICKERPKG_STATUS_NOT_DOWNLOADED = 1;
    public static final int STICKERPKG_STATUS_DOWNLOADED = 2;

    public static final String STICKER_ANIMATION_TYPE = "ani";

    public static final String STICKER_STATIC_TYPE = "stk";

    public static final String ASSETS_RECOMMEND_BGIMG_PATH = "recommendimgs";

    /* 限制群名称长度*/
    public static final int GROUPNAME_MAX_LENGTH = 20;

    public static final String KEY_INVITEE_ID = "key.invitee.id";
    public static final String KEY_INVITER_ID = "key.inviter.id";
    public static final int TYPE_SERVICE = 1;
    public static final int TYPE_PROFILE = 0;
    public static final int TYPE_DEVICE = 2;

    /**
     * Unlike every other field here it is not final, so any code can reassign the 1024 limit and
     * every later reader sees the new value.
     */
    public static int MSG_CONTENT_MAX_CHAR_LENGTH = 1024;
}
