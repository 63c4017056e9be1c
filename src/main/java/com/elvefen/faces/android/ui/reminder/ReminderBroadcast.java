/*
 * Holds the Intent action strings and extra keys that ReminderActivity switches on. Each
 * ACTION_REMIND_* value selects one reminder in onCreate, and the KEY_* constants grouped after an
 * action name the extras that go with it.
 */
package com.elvefen.faces.android.ui.reminder;

public class ReminderBroadcast {

	public static final String ACTION_REMIND_NEW_INSTALLATION = "com.quarovex.freeppmobile.android.remind.new.installation";

	public static final String ACTION_REMIND_BANNED_USER = "com.quarovex.freeppmobile.android.remind.banned.user";

	public static final String ACTION_REMIND_KICKED_USER = "com.quarovex.freeppmobile.android.remind.kicked.user";

	public static final String ACTION_REMIND_PUBLIC_NOTICE = "com.quarovex.freeppmobile.android.remind.public.notice";
	public static final String KEY_NOTICE_TEXT = "key.notice.text";

	//upgrade extra
	public static final String ACTION_REMIND_UPGRADE = "com.quarovex.freeppmobile.android.remind.upgrade";
	/**
	 * Read as the download address when the user taps Upgrade.
	 */
	public static final String KEY_UPGRADE_URL = "key.upgrade.url";
	public static final String KEY_UPGRADE_DESC = "key.upgrade.desc";
	public static final String KEY_UPGRADE_FILESIZE = "key.upgrade.filesize";
	
	/**
	 * Uses the same URL and description extras as ACTION_REMIND_UPGRADE and differs only in that
	 * its dialog cannot be cancelled.
	 */
	public static final String ACTION_REMIND_FORCE_UPGRADE = "com.quarovex.freeppmobile.android.remind.force.upgrade";

	public static final String ACTION_REMIND_SYSTEM_CALL = "com.quarovex.freeppmobile.android.remind.system.call";
	/**
	 * Read by both the system-call reminder and the new-installation reminder.
	 */
	public static final String KEY_MOBILE_NUMBER = "key.mobile.number";

	public static final String ACTION_REMIND_SYSTEM_SMS = "com.quarovex.freeppmobile.android.remind.system.sms";
	public static final String KEY_SMS_CONTENT = "key.sms.content";

	public static final String ACTION_REMIND_WIFI_SLEEP_POLICY = "com.quarovex.freeppmobile.android.remind.wifi.sleep.policy";
	
	public static final String ACTION_REMIND_AUDIO_MODE_SETTING = "com.quarovex.freeppmobile.android.remind.audio.mode.setting";
	
	public static final String ACTION_REMIND_FORWARD_MSG = "com.quarovex.freeppmobile.android.remind.forward.msg";
	public static final String KEY_FORWARD_MSG_RESULT = "key.forward.msg.result";
	/**
	 * Text shown as a toast for ACTION_REMIND_FORWARD_MSG, after which the activity closes at
	 * once.
	 */
	public static final String KEY_TOAST_CONTENT = "key.toast.content";
	
	public static final String ACTION_REMIND_RECIVER_OCN = "com.quarovex.freeppmobile.android.remind.reciver.ocn";
	/**
	 * Read as an int extra that defaults to 0 when it is absent.
	 */
	public static final String KEY_OCN_ROUTERID = "key.ocn.routerid";

	/**
	 * Leads to a logout dialog that shows the current account identity.
	 */
	public static final String ACTION_REMIND_RECIVER_DCN = "com.quarovex.freeppmobile.android.remind.reciver.dcn";
	public static final String KEY_DCN_CMD = "key.dcn.cmd";
}
