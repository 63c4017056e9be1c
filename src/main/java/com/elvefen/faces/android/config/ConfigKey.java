/*
 * Declares the names under which the app's settings and cached session data are kept in its
 * configuration files. Each constant is only a name: the type and default of the stored value are
 * set by whichever code reads or writes it. The string, not the Java identifier, is what gets
 * persisted. Renaming a constant keeps existing data reachable. Editing its string value leaves
 * entries saved under the old string unread.
 */
package com.elvefen.faces.android.config;

/**
 * Keys of the values stored in the configuration files.
 */
public interface ConfigKey
{
	/**
	 * Names a stored version code of the app; KEY_CURRENT_VERSION_CODE further down is a separate
	 * entry with a different string.
	 */
	String KEY_APP_CURR_VERSIONCODE = "key.app.curr.versioncode";

    String KEY_HAS_APP_CREATED = "key.has.APP.created";

	@Deprecated
	String KEY_HAS_SP_UPGRADED = "key.has.sp.upgraded";
	
	/**
	 * Selects which profile is active; the profile name, avatar, image and color have their own
	 * keys below.
	 */
	String KEY_CURRENT_PROFILE_ID   = "key.current.profile.id";

	// keys to communicate to freepp server
	String KEY_RS_IP = "key.rs.ip";
	/**
	 * Each server keeps its address and its port as two separate entries (RS, mobile, MEC, FPS,
	 * file), so a complete endpoint takes two reads.
	 */
	String KEY_RS_PORT = "key.rs.port";
	String KEY_MOBILE_IP = "key.mobile.ip";
	String KEY_MOBILE_PORT = "key.mobile.port";
	String KEY_MEC_IP = "key.mec.ip";
	String KEY_MEC_PORT = "key.mec.port";
	String KEY_FPS_IP = "key.fps.ip";
	String KEY_FPS_PORT = "key.fps.port";
    /**
     * Stored under the string key.https.switch; it sits beside separate HTTP and HTTPS port
     * entries, and the host is shared by both.
     */
    String KEY_HTTP_SWITCH = "key.https.switch";
    String KEY_HTTP_HOST = "key.http.host";
    String KEY_HTTP_PORT = "key.http.port";
    String KEY_HTTPS_PORT = "key.https.port";
	String KEY_FILE_IP = "key.file.ip";
	String KEY_FILE_PORT = "key.file.port";
	String KEY_WEB_SOCKET_HOST = "key.web.socket.host";
	String KEY_CS_IP = "key.cs.ip";
	
	/**
	 * The signed-in account is spread over several entries; KEY_OLD_ACCOUNT_E164 keeps a second,
	 * earlier E164 value alongside the current one.
	 */
	String KEY_CUR_ACCOUNT_CSS   = "key.cur.account.css";
	String KEY_CUR_ACCOUNT_TYPE   = "key.cur.account.type";
	String KEY_CUR_ACCOUNT_E164   = "key.cur.account.e164";
	String KEY_CUR_ACCOUNT_MOBILE = "key.cur.account.mobile";
	String KEY_CUR_ACCOUNT_EMAIL  = "key.cur.account.email";
	String KEY_CUR_ACCOUNT_TWO_LETTER_CCODE = "key.cur.account.twoletter.ccode";
	String KEY_OLD_ACCOUNT_E164 = "key.old.account.e164";
    /**
     * The persisted name is key.cur.account.ccode, so stored data for this constant is found under
     * that string.
     */
    String KEY_LAST_REGISTER_CCODE = "key.cur.account.ccode";

	String KEY_CUR_LOCALE = "key.cur.locale";
	String KEY_LAST_DIAL_NUMBER = "key.last.dialed.number";
	String KEY_LAST_DIAL_CCODE = "key.last.dialed.ccode";
	String KEY_LAST_DIAL_CCODE_TWO_LETTER = "key.last.dialed.ccode.twoletter";
	/**
	 * Registration country and local country are held as two independent index entries.
	 */
	String KEY_REGISTER_COUNTRY_INDEX = "key.register.country.index";
	String KEY_LOCAL_COUNTRY_INDEX = "key.local.country.index";

	/**
	 * Time entries like these store whatever unit the writing code chooses; readers must use the
	 * same unit.
	 */
	String KEY_LAST_CHECK_SERVER_TIME = "key.check.server.time";
	String KEY_LAST_LOGIN_TIME = "key.last.login.time";
	String KEY_REQ_TOKEN_LOCK = "key.req.token.lock";

	String KEY_TEMP_LOGIN = "key.tmplogin";
	String KEY_CLIENT_FEATURES = "key.client.features";
	String KEY_LAST_UPDATEFRIENDLIST_TIME = "key.last.UpdateFriendList.time";
    String KEY_NEED_ADD_TIME_FOR_INSERT_FRIEND = "key.need.add.time.for.insert.friend";
    String KEY_HAS_SYNCED_CONTACT = "key.has.synced.contact";
	
	/**
	 * The stored string here has no key. prefix, unlike most names in this interface.
	 */
	String KEY_UN_READ_RED_DOt = "un.read.red.dot";

	String KEY_IS_VERIFY_EMAIL      = "key.is.verify.email";
	String KEY_IS_SMS_VERIFY        = "key.is.sms.verify";
	
	String KEY_ANSWERED_VIBRATION = "key.answered.vibration";
	String KEY_AUTH_FINISHED = "key.auth.step.finished";
	String KEY_AUDIO_CHANNEL = "key.voip.audio.channel";

	String KEY_CONTACT_LIST_MODE = "key.contact.list.mode";

    String KEY_VERIFY_MOBILE = "key.verify.mobile";

    String KEY_VERIFY_EMAIL = "key.verify.email";

    String KEY_FORCE_USE_HTTP = "key.force.use.http";

	String KEY_IS_UPLOAD_CONTACT = "key.is.upload.contact";

    String KEY_UPDATE_ACCOUNT_PROPERTIES = "key.update.account.properties";

    String KEY_COMPUTE_AUDIO_MODE = "key.compute.audio.mode";

    String KEY_WALLET_FIRST = "key.wallet.first";
    String KEY_RANDOM_VIDEO_CALL_FIRST = "key.random_call_video.first";

    String KEY_LAST_AUTO_CHECK_UPDATE_TIME = "key.last.auto.check.update.time";

    String KEY_SKIP_UPLOAD_TIME = "key.skip.upload.time";
    String KEY_CALL_LOG_SYNC_TIME = "key.call.log.sync.time";
    String KEY_FRIEND_LIST_FILTER = "key.friend.list.filter";


    /**
     * KEY_OLD_OUTBOUND_ROUTID is a separate entry from KEY_OUTBOUND_ROUTID, so an earlier and a
     * current route id can both be stored at once.
     */
    String KEY_OLD_OUTBOUND_ROUTID = "key.old.outbound.routid";
	String KEY_OUTBOUND_PROVIDER = "key.outbound.provider";
	String KEY_OUTBOUND_CCRULE = "key.outbound.ccrule";
	String KEY_OUTBOUND_ROUTID = "key.outbound.routid";

	//Wizard
	String KEY_SKIP_WIZARD_ACTIVITY = "key.skip.wizard.activity";
    /**
     * Names grouped under the Wizard comment, each a separate entry.
     */
    String KEY_SHOW_VERIFICATION_PAGE = "key.show.verification.page";
	String KEY_SHOW_WIZARD_CONV_MANAGEMENT = "key.show.wizard.conv.management";
	String KEY_SHOW_WIZARD_MSG_SEND_OPERATION = "key.show.wizard.msg.send.operation";
	String KEY_SHOW_WIZARD_CONTACT_DETAIL = "key.show.wizard.contact.detail";

	/**
	 * Event, message and history each get two time entries, a last time and a last start time, so
	 * six entries in all.
	 */
	String KEY_LAST_EVENT_TIME = "key.last.event.time";
	String KEY_LAST_EVENT_START_TIME = "key.last.event.start.time";
	String KEY_LAST_MESSAGE_TIME = "key.last.message.time";
	String KEY_LAST_MESSAGE_START_TIME = "key.last.message.start.time";
	String KEY_LAST_HISTORY_TIME = "key.last.history.time";
	String KEY_LAST_HISTORY_START_TIME = "key.last.history.start.time";

	String KEY_PROFILE_NAME = "key.profile.name";
	String KEY_PROFILE_AVATAR = "key.profile.avatar";
	String KEY_PROFILE_IMAGE = "key.profile.image";
	String KEY_PROFILE_COLOR = "key.profile.color";

	/**
	 * Deprecated like the other annotated keys here; the entry name itself is unchanged.
	 */
	@Deprecated
	String KEY_COUNTRY_INFO = "key.country.code.info";

	String KEY_PASSWORD_SALT = "key.password.salt";

	String KEY_LAST_MOMENTNOTIFY_TIME = "key.last.moment.notify.time";
	String KEY_MOMENTS_COUNT = "key.moments.count";
    String KEY_MOMENTS_FIRST_TIP = "key.moments.first.tip";

    String KEY_SETTING_CHECK_NETWORK = "key.setting.check.network";

	// 保存通知类型 提示音/ 震动
	String KEY_CHAT_NOTIFICATION = "key.single.chat.notification";
	// 保存新消息提示音
	String KEY_CHAT_SOUND = "key.single.chat.sound";
	// 保存新消息震动
	String KEY_CHAT_VIBRATION = "key.single.chat.vibration";
	// 保存有铃质提示音的群组好友
	String KEY_GROUP_CHAT_SOUND = "key.group.chat.vibration";
	// 保存有震动提示音的群组好友
	String KEY_GROUP_CHAT_VIBRATION = "key.group.chat.vibration";
	String KEY_CHAT_WIFI_AUTODOWN = "key.chat.auotdown";
	// 来电震动
	String KEY_INCOMING_CALL_VIBRATION = "key.incoming.call.vibration";
	
	
	/**
	 * Change markers for groups and for the device list are kept apart, so one can be set without
	 * the other.
	 */
	String KEY_IS_GROUP_CHANGED = "key.is.group.changed";
	String KEY_IS_DEVICE_LIST_CHANGED = "key.is.device.list.changed";

	// 是否需要显示铃声提示
	String KEY_SETTING_RING_HINT = "key.setting.ring.hint";

	/**
	 * Distinct from KEY_APP_CURR_VERSIONCODE above; the two strings address different entries.
	 */
	String KEY_CURRENT_VERSION_CODE = "key.current.version.code";
	
	String KEY_PROXIMITY_VALUE = "key.proximity.value";
	
	// tag number of current tab
	String KEY_CURRENT_TAG_NUMBER = "key.current.tag.number";
	
	
	String KEY_IS_INIT_LOCAL_CONTACT_DB = "key.is.init.local.contact.cb";
	@Deprecated
	String KEY_IS_LOGOUTED = "key.is.logouted";
	
	//是否显示新功能提示
	String KEY_NEW_FUNCTIONS = "key.new.function";
	
	// main ui tab tag
	String KEY_LAST_TAB_TAG = "key.last.tab.tag";

	/**
	 * A message sequence and a received-message time are stored as separate entries, not derived
	 * from one another.
	 */
	String KEY_LAST_MESSAGE_SEQ = "key.last.message.seq";
	String KEY_LAST_RECEIVED_MESSAGE_TIME = "key.last.received.message.time";
	
	/**
	 * Multimedia service info, its token TTL and the relay list live under the key.multimedia
	 * prefix.
	 */
	String KEY_SERVER_INFO = "key.multimedia.service_info";
	String KEY_SERVER_TOKEN_TTL = "key.multimedia.servicetoken.ttl";
    String KEY_RELAY_LIST = "key.multimedia.relaylist";
	
	String KEY_CALLID = "key.voip.callid";
	
	/**
	 * These three use short names in the key. namespace and are separate from
	 * KEY_SERVER_TOKEN_TTL, which has its own string.
	 */
	String KEY_TTL = "key.ttl";
	String KEY_TOKEN = "key.token";
	String KEY_NONCE = "key.nonce";

	String KEY_IS_VIBRATE_IN_CALLING = "key.is.viberate.in.calling";

	
	/**
	 * Sticker state is held as three entries: a position, the last index and the last emoji
	 * sticker.
	 */
	String KEY_SAVE_STICKER_POS = "key.save.sticker.pos";
	String KEY_SAVE_LAST_STICKER_INDEX = "key.save.last.sticker.index";
	String KEY_SAVE_LAST_EMOJI_STICKER = "key.save.last.emoji.sticker";
	@Deprecated
	String KEY_RETRY_STICKER_PACKAGE_INFO = "key.retry.sticker.package.info";

	String KEY_ALERT = "key.alert";
	
	// some log key
	String KEY_CALLLOG_TYPE = "key.calllog.type";
	
    /**
     * Unlike the dotted names around it, the stored string here is the constant's own identifier
     * in upper case.
     */
    String KEY_FOR_CROP_PIC_PATH = "KEY_FOR_CROP_PIC_PATH";
	
	String KEY_SYN_PROFILE = "key.syn.profile";
	
	// check whether this page need to create shortcut in home page
	String KEY_CREATE_SHORTCUT = "key.create.shortcut";
	
	String KEY_USER_ID = "key.user.id";
	String KEY_SCREEN_DENSITY = "key.screen.density";

	String KEY_CLIENT_ID = "key.client.id";
	
	// sync avatar 
	String KEY_SYN_USERPHOTO = "key.syn.userphoto";

    /**
     * Whether the audio mode dialog is shown is stored apart from the audio mode values below.
     */
    String KEY_SHOW_AUDIO_MODE_DIALOG = "key.show.audio.mode.dialog";

    @Deprecated
    String KEY_USER_AUDIO_MODE = "key.user.audio.mode";

    /**
     * KEY_USER_AUDIO_MODE above is deprecated and uses a different string, so values written under
     * that name are not read through this one.
     */
    String KEY_USER_SET_AUDIO_MODE = "key.user.set.audio.mode";

    String KEY_SELECTED_PLAYER_NAME = "key.selected.player.name";

    /**
     * MMS notifications and ringtones each keep three entries: a type, a URI and a display name.
     */
    String KEY_MMS_NOTIFICATION_TYPE = "key.mms.notification.type";
    String KEY_MMS_NOTIFICATION_URI = "key.mms.notification.uri";
    String KEY_MMS_NOTIFICATION_NAME = "key.mms.notification.name";

    String KEY_RINGTONE_URI = "key.ringtone.uri";
    String KEY_RINGTONE_TYPE = "key.ringtone.type";
    String KEY_RINGTONE_NAME = "key.ringtone.name";

    String KEY_PLAY_VOICE_MMS_IN_EARPHONE = "key.play.voice.mms.in.earphone";

    String KEY_CONFIRM_BEFORE_SEND_MSG = "key.confirm.before.send.msg";
    
    /**
     * Unlike the other constants, this one is not a configuration entry name but a namespace
     * string.
     */
    String FREEPP_NAMESPACE = "http://www.mobile-app.example";

    // single sign-on account keys
	public static final String KEY_SSO_TYPE = "key.sso.type";

	/**
	 * Interface fields are implicitly public static final, so these explicitly modified SSO keys
	 * behave the same as the other constants.
	 */
	public static final String KEY_SSO_OPENID = "key.sso.openid";

	public static final String KEY_SSO_NICKNAME = "key.sso.nickname";

	public static final String KEY_SSO_AVATAR_URL = "key.sso.avatar.url";

	public static final String KEY_SSO_ACCOUNT = "key.sso.account";

	public static final String KEY_SSO_TOKEN = "key.sso.token";

	/**
	 * Expiry data is split into an expire-refresh entry and an expire-time entry, with the refresh
	 * token kept on its own.
	 */
	public static final String KEY_SSO_EXPIREREFRESH = "key.sso.expirerefresh";

	public static final String KEY_SSO_EXPIRETIME = "key.sso.expiretime";

	public static final String KEY_SSO_REFRESHTOKEN = "key.sso.refreshtoken";

	public static final String KEY_SSO_UNIONID = "key.sso.unionid";

    String KEY_TEXT_MMS_FONT_SIZE = "key.text.mms.font.size";
    String KEY_GALLERY_SELECT_MAX = "key.gallery.select.max";
    String KEY_GALLERY_SELECT_TYPE = "key.gallery.select.type";
    
    /**
     * Security settings keep validity, the password and the setting itself as three separate
     * entries.
     */
    String KEY_IS_SECURITY_LEVEL_VALID = "key.is.security.level.valid";
    String KEY_SECURITY_PASSWORD = "key.security.password";
    String KEY_SETTING_SECURITY ="key.setting.security";
    String KEY_HANDWRITE_PAINT_SCALE = "key.handwrite.paint.scale";

    /**
     * The jsc host and port are separate from KEY_HTTP_HOST and KEY_HTTP_PORT.
     */
    String KEY_JSC_HTTP_HOST = "key.jsc.http.host";
    String KEY_JSC_HTTP_PORT = "key.jsc.http.port";
    
    //Web Socket
    String KEY_WEBSOCK_UID = "key.websock.uid";
    /**
     * Web socket uid, cid and session are stored separately from KEY_WEB_SOCKET_HOST.
     */
    String KEY_WEBSOCK_CID = "key.websock.cid";
    String KEY_WEBSOCK_SESSION = "key.websock.session";

    /**
     * Each of these first-time entries is independent, so setting one does not affect the others.
     */
    String KEY_CONFIG_FIRST = "key.config.first";
    String KEY_CONFIG_FIRST_BET_TOOL = "key.config.bet_tool";
    String KEY_CONFIG_FIRST2 = "key.config.first2";
    String KEY_CONFIG_FIRST3 = "key.config.first3";
    String KEY_MASS_FIRST = "key.mass.first";
    String KEY_GOOGLE_SIGN_IN_IDENTITY = "key.google.sign.in.identity";
    String KEY_AIBOT_FIRST = "key.aibot.first";

    String KEY_WIZARD_VERSION = "key.wizard.version";

    String KET_FORCE_CHANGE_PWD = "key.force.change.pwd";
}
