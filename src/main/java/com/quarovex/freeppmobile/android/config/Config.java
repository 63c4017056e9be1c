/*
 * Keeps app settings in the preference file "freepp_config" through a single shared instance.
 * upgradeFreeppConfiguration runs one time, guarded by KEY_HAS_SP_UPGRADED: it copies each value
 * stored under a legacy key name to its ConfigKey name with a proper type, then removes the legacy
 * entry. isNeedSetLocalCountry tests one bit of the stored client-features mask.
 */
package com.quarovex.freeppmobile.android.config;

import android.content.Context;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.SharedPreferencesUtil;

import java.util.Set;

public class Config extends SharedPreferencesUtil {
	public static final String CONFIG_FILE = "freepp_config";
	/**
	 * The instance is built with whatever Freepp.context holds when Config is first loaded, and
	 * getInstance returns this same object on every call.
	 */
	private static final Config config = new Config(Freepp.context);
	/**
	 * super receives Freepp.context, not the context parameter.
	 */
	private Config(Context context) {
		super(Freepp.context, CONFIG_FILE);
	}

	public static Config getInstance(){
		return config;
	}
	/**
	 * 升级配置文件，并去掉旧的key；把value string转换为合适的类型，如int float
	 * @see #KEY_HAS_SP_UPGRADED
	 */
	public boolean upgradeFreeppConfiguration() {
		boolean result = false;
		// Runs only while the flag is false. After a full pass the flag is true, so later calls
		// return false without touching any stored value.
		if (!getBoolean(KEY_HAS_SP_UPGRADED, false)) {
			// Visits every stored key. Keys that match none of the legacy names below are left as
			// they are.
			Set<String> keys = mSp.getAll().keySet();
			for (String key : keys) {
				
				if (key.equals("show.wizard.contact.detail")) {
					// These legacy wizard flags were stored as strings. Boolean.parseBoolean
					// ignores case, so "TRUE" gives true, while any other text, such as "yes",
					// gives false.
					put(KEY_SHOW_WIZARD_CONTACT_DETAIL, Boolean.parseBoolean(mSp.getString(key, "true")));
					remove(key);
					continue;
				}
				if (key.equals("show.wizard.msg.send.operation")) {
					put(KEY_SHOW_WIZARD_MSG_SEND_OPERATION, Boolean.parseBoolean(mSp.getString(key, "true")));
					remove(key);
					continue;
				}
				
				if (key.equals("show.wizard.conv.management")) {
					put(KEY_SHOW_WIZARD_CONV_MANAGEMENT, Boolean.parseBoolean(mSp.getString(key, "true")));
					remove(key);
					continue;
				}
				
				if (key.equals("single_chat_notification")) {
					// The legacy chat settings were already booleans, so they are copied unchanged
					// and default to true when absent.
					put(KEY_CHAT_NOTIFICATION, mSp.getBoolean(key, true));
					remove(key);
					continue;
				}
				if (key.equals("single_chat_sound")) {
					put(KEY_CHAT_SOUND, mSp.getBoolean(key, true));
					remove(key);
					continue;
				}
				if (key.equals("single_chat_vibration")) {
					put(KEY_CHAT_VIBRATION, mSp.getBoolean(key, true));
					remove(key);
					continue;
				}
				if (key.equals("freepp.notification.type")) {
					put(KEY_MMS_NOTIFICATION_TYPE, mSp.getInt(key, 0));
					remove(key);
					continue;
				}
				if (key.equals("freepp.notification.uri")) {
					// getString throws ClassCastException when the legacy entry holds a non-String
					// value, and in that case "0" is stored instead. The ringtone URI below
					// follows the same rule.
					try{
						put(KEY_MMS_NOTIFICATION_URI, mSp.getString(key, null));
					}catch(ClassCastException e){
						put(KEY_MMS_NOTIFICATION_URI, "0");
					}
					remove(key);
					continue;
				}
				if (key.equals("freepp.notification.name")) {
					put(KEY_MMS_NOTIFICATION_NAME, mSp.getString(key, null));
					remove(key);
					continue;
				}
				if (key.equals("freepp.ringtone.type")) {
					put(KEY_RINGTONE_TYPE, mSp.getInt(key, 0));
					remove(key);
					continue;
				}
				if (key.equals("freepp.ringtone.uri")) {
					try{
						put(KEY_RINGTONE_URI, mSp.getString(key, null));
					}catch(ClassCastException e){
						put(KEY_RINGTONE_URI, "0");
					}
					remove(key);
					continue;
				}
				if (key.equals("freepp.ringtone.name")) {
					put(KEY_RINGTONE_NAME, mSp.getString(key, null));
					remove(key);
					continue;
				}
				
				if (key.equals("enable_confirm_send_msg")) {
					put(KEY_CONFIRM_BEFORE_SEND_MSG, mSp.getBoolean(key, true));
					remove(key);
					continue;
				}
				if (key.equals("use_receiver_voice")) {
					put(KEY_PLAY_VOICE_MMS_IN_EARPHONE, mSp.getBoolean(key, false));
					remove(key);
					continue;
				}
				if (key.equals("freepp.text.message.textsize")) {
					// The font size moves as a float and defaults to 19 when absent.
					put(KEY_TEXT_MMS_FONT_SIZE, mSp.getFloat(key, 19f));
					remove(key);
					continue;
				}
				if (key.equals("key.register.success")) {
					String tmp = mSp.getString(key, null);
					// One legacy string feeds two keys. If it is absent or "", the verification
					// page flag becomes true; if it is "123", the flag becomes false and "123" is
					// stored as the account e164.
					put(KEY_SHOW_VERIFICATION_PAGE, TextUtils.isEmpty(tmp));
					put(KEY_CUR_ACCOUNT_E164, tmp);
					remove(key);
					continue;
				}
				if (key.equals("key.create_shortcut")) {
					put(KEY_CREATE_SHORTCUT, Boolean.parseBoolean(mSp.getString(key,"true")));
					remove(key);
					continue;
				}
				if (key.equals("contact_uploaded")) {
					// Only the exact string "1" gives true, so "0" or "true" both give false.
					put(KEY_HAS_SYNCED_CONTACT, mSp.getString(key,"0").equals("1") ? true : false);
					remove(key);
					continue;
				}
				if (key.equals("current")) {
					put(KEY_LAST_TAB_TAG, mSp.getString(key,"calllog"));
					remove(key);
					continue;
				}
				if (key.equals("group_status")) {
					// A stored value that is not numeric, such as "a", throws
					// NumberFormatException out of this method before the upgrade flag is set. The
					// same holds for the two parses below.
					put(KEY_CONTACT_LIST_MODE, Integer.parseInt(mSp.getString(key,"1")));
					remove(key);
					continue;
				}
				if (key.equals("key.last.version")){
					put(KEY_WIZARD_VERSION, Integer.parseInt(mSp.getString(key,"1")));
					remove(key);
					continue;
				}
				if (key.equals("last_check_update_time")){
					// The legacy time string becomes a long, and it defaults to 1 when absent.
					put(KEY_LAST_CHECK_SERVER_TIME, Long.parseLong(mSp.getString(key, "1")));
					remove(key);
					continue;
				}
				if (key.equals("key.cs.session")){
					put(KEY_CUR_ACCOUNT_CSS, mSp.getString(key, null));
					remove(key);
					continue;
				}

			}
			/** 之后不用再次运行此方法了**/
			put(KEY_HAS_SP_UPGRADED, true);
			// This line is reached only after every key has been visited. The flag is written just
			// above it, and the true result tells the caller that the migration ran during this
			// call.
			result = true;
		}
		return result;
	}

	/**
	 * @return 是否需要从本地手机获取国家信息
	 */
	public boolean isNeedSetLocalCountry() {
		boolean flag = false;
		// Reads through Freepp.getConfig() rather than through this instance. With the default of
		// 0, the result is false.
		int clinetFeatures = Freepp.getConfig().getInt(
				ConfigKey.KEY_CLIENT_FEATURES, 0);
		// Tests the bit worth 4. For example, features 6 (binary 110) gives 6 & 4 = 4, so the
		// result is true, while 3 (binary 011) gives 0, so it is false.
		if ((clinetFeatures & 4) == 4){
			flag = true;
		} 
		return flag;
	}

}
