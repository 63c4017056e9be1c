/*
 * Provides the app's main shared-preferences store as a single instance and moves settings saved
 * under older key names and value types into the current keys. upgradeFreeppConfiguration walks
 * every stored entry, writes each known legacy value under its new key with a converted type,
 * drops the legacy entry, and then sets a flag so later calls do nothing. isNeedSetLocalCountry
 * reads a feature bitmask through Freepp.getConfig.
 */
package com.elvefen.faces.android.config;

import android.content.Context;
import android.text.TextUtils;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.SharedPreferencesUtil;

import java.util.Iterator;
import java.util.Map;

public class Config extends SharedPreferencesUtil
{
	private Config(Context context)
	{
		super(context, CONFIG_FILE);
	}

	public static final String CONFIG_FILE = "freepp_config";

	/**
	 * Created when the class loads, from Freepp.context, so that context must be set before Config
	 * is first referenced.
	 */
	private static final Config config = new Config(Freepp.context);

	public static Config getInstance()
	{
		return config;
	}

	@SuppressWarnings("unchecked")
	public boolean upgradeFreeppConfiguration()
	{
		// Returns false when an earlier run already finished, and true after this run migrates.
		// The flag is written only after the loop, so an exception partway through leaves it unset
		// and the next call walks the entries again.
		if (getBoolean("key.has.sp.upgraded", false)) {
			return false;
		}

		Map<String, Object> oldConfigs = (Map<String, Object>) mSp.getAll();
		for (Iterator<String> it = oldConfigs.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			switch (key) {
				case "show.wizard.contact.detail":
					// The old wizard flags were saved as strings, and Boolean.parseBoolean turns
					// "true" in any letter case into true. For example, "TRUE" gives true, while
					// "yes" or any other text gives false.
					put("key.show.wizard.contact.detail", Boolean.parseBoolean(mSp.getString(key, "true")));
					remove(key);
					break;
				case "show.wizard.msg.send.operation":
					put("key.show.wizard.msg.send.operation", Boolean.parseBoolean(mSp.getString(key, "true")));
					remove(key);
					break;
				case "show.wizard.conv.management":
					put("key.show.wizard.conv.management", Boolean.parseBoolean(mSp.getString(key, "true")));
					remove(key);
					break;
				case "single_chat_notification":
					put("key.single.chat.notification", mSp.getBoolean(key, true));
					remove(key);
					break;
				case "single_chat_sound":
					put("key.single.chat.sound", mSp.getBoolean(key, true));
					remove(key);
					break;
				case "single_chat_vibration":
					put("key.single.chat.vibration", mSp.getBoolean(key, true));
					remove(key);
					break;
				case "group_chat_sound":
					put("key.group.chat.vibration", mSp.getBoolean(key, true));
					remove(key);
					break;
				case "group_chat_vibration":
					put("key.group.chat.vibration", mSp.getBoolean(key, true));
					remove(key);
					break;
				case "freepp.notification.type":
					put("key.mms.notification.type", mSp.getInt(key, 0));
					remove(key);
					break;
				case "freepp.notification.uri":
					// If the stored value is not a String, getString throws ClassCastException and
					// the new key receives "0" instead.
					try {
						put("key.mms.notification.uri", mSp.getString(key, null));
					} catch (ClassCastException e) {
						put("key.mms.notification.uri", "0");
					}
					remove(key);
					break;
				case "freepp.notification.name":
					put("key.mms.notification.name", mSp.getString(key, null));
					remove(key);
					break;
				case "freepp.ringtone.type":
					put("key.ringtone.type", mSp.getInt(key, 0));
					remove(key);
					break;
				case "freepp.ringtone.uri":
					try {
						put("key.ringtone.uri", mSp.getString(key, null));
					} catch (ClassCastException e) {
						put("key.ringtone.uri", "0");
					}
					remove(key);
					break;
				case "freepp.ringtone.name":
					put("key.ringtone.name", mSp.getString(key, null));
					remove(key);
					break;
				case "enable_confirm_send_msg":
					put("key.confirm.before.send.msg", mSp.getBoolean(key, true));
					remove(key);
					break;
				case "current":
					put("key.last.tab.tag", mSp.getString(key, "calllog"));
					remove(key);
					break;
				case "group_status":
					// The old string is parsed to an int, so "2" becomes 2. A non-numeric string
					// throws NumberFormatException, which ends the upgrade before the flag is set.
					put("key.contact.list.mode", Integer.parseInt(mSp.getString(key, "1")));
					remove(key);
					break;
				case "freepp.text.message.textsize":
					put("key.text.mms.font.size", mSp.getFloat(key, 19.0f));
					remove(key);
					break;
				case "key.last.version":
					put("key.wizard.version", Integer.parseInt(mSp.getString(key, "1")));
					remove(key);
					break;
				case "contact_uploaded":
					// Only the exact string "1" maps to true; "0" or any other text gives false.
					put("key.has.synced.contact", mSp.getString(key, "0").equals("1"));
					remove(key);
					break;
				case "key.register.success":
					// the verification page is shown only when no account was stored under key.register.success
					String account = mSp.getString(key, null);
					put("key.show.verification.page", TextUtils.isEmpty(account));
					// copy the stored account to config key:key.cur.account.e164
					put("key.cur.account.e164", account);
					remove(key);
					break;
				case "key.cs.session":
					put("key.cur.account.css", mSp.getString(key, null));
					remove(key);
					break;
				case "key.create_shortcut":
					put("key.create.shortcut", Boolean.parseBoolean(mSp.getString(key, "true")));
					remove(key);
					break;
				case "use_receiver_voice":
					put("key.play.voice.mms.in.earphone", mSp.getBoolean(key, false));
					remove(key);
					break;
				case "last_check_update_time":
					put("key.check.server.time", Long.parseLong(mSp.getString(key, "1")));
					remove(key);
					break;
				default:
					break;
			}
		}
		put("key.has.sp.upgraded", true);
		return true;
	}

	/**
	 * Masks the stored client-features int with 4. For example, 6 (binary 110) yields true and 3
	 * (binary 011) yields false, and a missing value reads as 0 and yields false.
	 */
	public boolean isNeedSetLocalCountry()
	{
		// bit 4 of the client features flags the local country setting
		return (Freepp.getConfig().getInt("key.client.features", 0) & 4) == 4;
	}
}
