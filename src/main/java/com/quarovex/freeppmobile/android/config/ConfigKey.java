/*
 * Defines the names under which settings are saved in preference files. The value types are set by
 * whoever writes each key. Several of these keys are written by Config.upgradeFreeppConfiguration
 * as it moves legacy entries, and KEY_CLIENT_FEATURES is read there as an int bitmask. What gets
 * saved is the key string, not the constant name, so changing a string leaves any value saved
 * under the old string unreachable. Some strings also appear in CommonConfigKey, and an entry in
 * one preference file does not affect an entry with the same name in another file.
 */
package com.quarovex.freeppmobile.android.config;

/**
 * Fields of an interface are always public, static and final, so the explicit modifiers below
 * change nothing.
 */
public interface ConfigKey {
	/** 
	 * SharedPreferenceUtil's NameSpace
	 * */
	public static final String FREEPP_NAMESPACE = "http://www.freeppmobile.com";
	

	/* Server configuration */
	/** Root CS地址*/
	public static final String KEY_CS_IP = "key.cs.ip";
	/** Root 的Http switch*/
	public static final String KEY_HTTP_SWITCH = "key.https.switch";
	/** Root 的Https port*/
	public static final String KEY_HTTPS_PORT = "key.https.port";
	/** MEC地址*/
	public static final String KEY_MEC_IP = "key.mec.ip";
	/** MEC的port*/
	public static final String KEY_MEC_PORT = "key.mec.port";
	/** FPS地址*/
	public static final String KEY_FPS_IP = "key.fps.ip";
	/** FPS的port*/
	public static final String KEY_FPS_PORT = "key.fps.port";
	/** RS地址*/
	public static final String KEY_RS_IP = "key.rs.ip";
	/** RS的port*/
	public static final String KEY_RS_PORT = "key.rs.port";
	/** 文件服务地址*/
	public static final String KEY_FILE_IP = "key.file.ip";
	/** 文件服务的port*/
	public static final String KEY_FILE_PORT = "key.file.port";
	/** 手机号码校验服务地址*/
	public static final String KEY_MOBILE_IP = "key.mobile.ip";
	/** 手机号码校验服务的port*/
	public static final String KEY_MOBILE_PORT = "key.mobile.port";
	
	/* Statistics configuration */
	/** SMS校验注册*/
	public static final String KEY_IS_SMS_VERIFY = "key.is.sms.verify";
	
	/** 客户端特色*/
	public static final String KEY_CLIENT_FEATURES = "key.client.features";
	
	public static final String KEY_REGISTER_COUNTRY_INDEX = "key.register.country.index";
	
	/** 保存在本地设置界面点击"本地语言"设置的国家所对应的索引*/
	public static final String KEY_LOCAL_COUNTRY_INDEX = "key.local.country.index";
	
	/** 手机默认国家信息*/
	@Deprecated
	public static final String KEY_COUNTRY_INFO = "key.country.code.info";
	
	/*=== User Authentication===*/
	public static final String KEY_OUTBOUND_CCRULE = "key.outbound.ccrule";
	public static final String KEY_OUTBOUND_ROUTID = "key.outbound.routid";
	public static final String KEY_OUTBOUND_PROVIDER = "key.outbound.provider";
	/**记录上次用户拨打的号码，值为String类型*/
	public static final String KEY_LAST_DIAL_NUMBER = "key.last.dialed.number";
	/**记录上次用户拨打的区号这个区号由用户选择拨打那个区号 ，值为String类型，比较例如：+86 */
	public static final String KEY_LAST_DIAL_CCODE = "key.last.dialed.ccode";
	/**记录上次用户拨打的区号这个区号由用户选择拨打那个区号 ，值为String类型，比较例如：CN*/
	public static final String KEY_LAST_DIAL_CCODE_TWO_LETTER = "key.last.dialed.ccode.twoletter";

	/**用于对通话记录日志筛选 ,值为Integer类型*/
	public static final String KEY_CALLLOG_TYPE = "key.calllog.type";
	
	/** 从服务器校验当前用户的时间，long*/
	public static final String KEY_LAST_CHECK_SERVER_TIME = "key.check.server.time";
	/** 旧的outbound路由*/
	public static final String KEY_OLD_OUTBOUND_ROUTID = "key.old.outbound.routid";
	/** 旧的*/
	public static final String KEY_OLD_ACCOUNT_E164 = "key.old.account.e164";
	
	/** 当前的版本号*/
	public static final String KEY_APP_CURR_VERSIONCODE ="key.app.curr.versioncode";
	/** 上次自动检查更新的时间*/
	public static final String KEY_LAST_AUTO_CHECK_UPDATE_TIME = "key.last.auto.check.update.time";

	public static final String KEY_SAVE_LAST_STICKER_INDEX = "key.save.last.sticker.index";
	public static final String KEY_SAVE_LAST_EMOJI_STICKER = "key.save.last.emoji.sticker";

	public static final String KEY_SAVE_STICKER_POS = "key.save.sticker.pos";
	
	@Deprecated
	public static final String KEY_RETRY_STICKER_PACKAGE_INFO ="key.retry.sticker.package.info";
	
	/** 值为Boolean，是否同步过通讯录*/
	public static final String KEY_HAS_SYNCED_CONTACT = "key.has.synced.contact";
	
	/** wizard 的版本，int*/
	public static final String KEY_WIZARD_VERSION = "key.wizard.version";
	
	
	/**
	 * Preference keys are case-sensitive, so the capital letters in this string must be used
	 * exactly as written.
	 */
	public static final String KEY_HAS_APP_CREATED = "key.has.APP.created";

	/* ====== 设置部分 Setting Module === */
	/** 界面配置 */
	public static final String KEY_SETTING_RING_HINT = "key.setting.ring.hint";
	public static final String KEY_SETTING_SECURITY = "key.setting.security";
	public static final String KEY_SETTING_CHECK_NETWORK = "key.setting.check.network";
	
	/* ====== ContactList Module ====== */
	/** List 展示模式： 通讯录模式 ,收藏模式 */
	public static final String KEY_CONTACT_LIST_MODE = "key.contact.list.mode";
	/*====== news feeds part =========*/
	public static final String KEY_NEW_FUNCTIONS = "key.new.function";
	
	/** 导航条是否显示*/
	public static final String KEY_NAVIGATOIN_SHOW = "key.navigation.show";
	/**导航条上一个已经显示的导航条的内容*/
	public static final String KEY_NAVIGATOIN_INFO = "key.navigation.info";
	
	public static final String KEY_PROXIMITY_VALUE = "key.proximity.value";
	
	public static final String KEY_CALL_LOG_SYNC_TIME = "key.call.log.sync.time";
	
	public static final String KEY_IS_VIBRATE_IN_CALLING = "key.is.viberate.in.calling";
	
	public static final String KEY_SCREEN_DENSITY = "key.screen.density";
	
	public static final String KEY_AUTH_FINISHED ="key.auth.step.finished";

	/** 默认值false，freepp已经将之前基于SP的配置文件升级成新的 */
	@Deprecated
	public static final String KEY_HAS_SP_UPGRADED = "key.has.sp.upgraded";
	
	public static final String KEY_SECURITY_PASSWORD = "key.security.password";
	
	/**获取用当前用户的e164到对象中使用*/
	public static final String KEY_CUR_ACCOUNT_E164 = "key.cur.account.e164";
	public static final String KEY_CUR_ACCOUNT_MOBILE = "key.cur.account.mobile";
	@Deprecated
	public static final String KEY_IS_LOGOUTED = "key.is.logouted";

	
	/** 代表用户登陆/注册时选择的等手机号码后拿到的号码对应的国家编码,值为String类型*/
	public static final String KEY_LAST_REGISTER_CCODE="key.cur.account.ccode";
	/** 有设置用引导界面，第一次初始化时，弹一次配置对话框，判断值为boolean */
	public static final String KEY_SHOW_WIZARD_MSG_SEND_OPERATION ="key.show.wizard.msg.send.operation";
	/** 有设置用引导界面，第一次初始化时，弹一次配置对话框，判断值为boolean */
	public static final String KEY_SHOW_WIZARD_CONV_MANAGEMENT ="key.show.wizard.conv.management";
	/** 有设置用引导界面，第一次初始化时，弹一次配置对话框，判断值为boolean */
	public static final String KEY_SHOW_WIZARD_CONTACT_DETAIL ="key.show.wizard.contact.detail";
	
	/** 是否创建快捷方式*/
	public static final String KEY_CREATE_SHORTCUT ="key.create.shortcut";
	/** 是否正在初始化本地通讯录*/
	public static final String KEY_IS_INIT_LOCAL_CONTACT_DB = "key.is.init.local.contact.cb";
	/** 上一次的TAG tab，String*/
	public static final String KEY_LAST_TAB_TAG = "key.last.tab.tag";
	
	/* ==== CS 的address ===*/
	@Deprecated
	public static final String KEY_ROOT_CS_IP = "key.root.cs.ip";
	
	public static final String KEY_GALLERY_SELECT_TYPE = "key.gallery.select.type";
	public static final String KEY_GALLERY_SELECT_MAX = "key.gallery.select.max";
	
	/**
	 * The upgrade sets this to true when the legacy registration string was absent or empty, and
	 * to false otherwise.
	 */
	public static final String KEY_SHOW_VERIFICATION_PAGE = "key.show.verification.page";
	
	/**
	 * This is copied as a String from the legacy "key.cs.session" entry, with null as the default.
	 */
	public static final String KEY_CUR_ACCOUNT_CSS = "key.cur.account.css";

	public static final String KEY_CUR_ACCOUNT_TWO_LETTER_CCODE ="key.cur.account.twoletter.ccode";
	
	/**
	 * This is a boolean moved from "enable_confirm_send_msg", and it defaults to true.
	 */
	public static final String KEY_CONFIRM_BEFORE_SEND_MSG = "key.confirm.before.send.msg";
	/** 用户选择语音模式 */
	@Deprecated
	public static final String KEY_USER_AUDIO_MODE = "key.user.audio.mode";
	public static final String KEY_HANDWRITE_PAINT_SCALE = "key.handwrite.paint.scale";

	/** chat相关的 */
	public static final String KEY_CHAT_WIFI_AUTODOWN = "key.chat.auotdown";
	/**
	 * These three booleans come from the legacy single_chat_ keys, and each defaults to true when
	 * its legacy entry is absent.
	 */
	public static final String KEY_CHAT_NOTIFICATION = "key.single.chat.notification";
	public static final String KEY_CHAT_SOUND = "key.single.chat.sound";
	public static final String KEY_CHAT_VIBRATION = "key.single.chat.vibration";
	/** MMS **/
	public static final String KEY_SYN_PROFILE = "key.syn.profile";
	public static final String KEY_SYN_USERPHOTO = "key.syn.userphoto";
	/**
	 * The type is an int that defaults to 0. The URI is a String that becomes "0" when the legacy
	 * entry was not a String. The name is a String with null as the default.
	 */
	public static final String KEY_MMS_NOTIFICATION_TYPE = "key.mms.notification.type";
	public static final String KEY_MMS_NOTIFICATION_URI = "key.mms.notification.uri";
	public static final String KEY_MMS_NOTIFICATION_NAME = "key.mms.notification.name";
	/**
	 * This ringtone group follows the same rules as the notification type, URI and name above.
	 */
	public static final String KEY_RINGTONE_TYPE = "key.ringtone.type";
	public static final String KEY_RINGTONE_URI = "key.ringtone.uri";
	public static final String KEY_RINGTONE_NAME = "key.ringtone.name";
	/**
	 * This is a float, set to 19 when the legacy text size entry is absent.
	 */
	public static final String KEY_TEXT_MMS_FONT_SIZE = "key.text.mms.font.size";

	/**
	 * This is a boolean moved from "use_receiver_voice", and unlike the chat flags it defaults to
	 * false.
	 */
	public static final String KEY_PLAY_VOICE_MMS_IN_EARPHONE = "key.play.voice.mms.in.earphone";
	public static final String KEY_INCOMING_CALL_VIBRATION = "key.incoming.call.vibration";
	public static final String KEY_SHOW_AUDIO_MODE_DIALOG = "key.show.audio.mode.dialog";
	public static final String KEY_SKIP_WIZARD_ACTIVITY = "key.skip.wizard.activity";
}
