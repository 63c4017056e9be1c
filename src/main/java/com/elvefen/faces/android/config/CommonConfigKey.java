/*
 * Defines the string keys under which common settings are stored, such as push tokens, screen
 * size, app version, wizard steps and friend-recommendation state.
 */
package com.elvefen.faces.android.config;

public class CommonConfigKey
{
	/**
	 * The string values, not the constant names, are what sit in the preferences file, so changing
	 * a string here leaves previously saved data unreachable under the new key.
	 */
	public static final String	KEY_NEED_REQUEST_GCMID	= "key.need.request.gcmid";

	public static final String	KEY_USER_AUDIO_MODE		= "key.user.audio.mode";
	
	public static final String KEY_FIREBASE_TOKEN = "key.firebase.token";

	public static final String	KEY_GCM_REGISTERID		= "key.gcm.registerid";

	/**
	 * Saved screen widths are found only under the exact string shown, whatever the constant is
	 * called.
	 */
	public static final String	KEY_SCREEN_WITH			= "key.screen.whit";
	
	public static final String	KEY_SCREEN_HEIGHT		= "key.screen.height";
	
	public static final String	KEY_IS_HAVE_UPDATE		= "key.is.have.update";

	public static final String	KEY_APP_VERSION			= "key.app.version";

	public static final String	KEY_APP_VERSIONCODE		= "key.app.versioncode";

	public static final String	KEY_LAUNCH_IMAGE		= "key.launch.image";

	public static final String	KEY_UNZIP_DEFAULT_STICKER_PKG	= "key.unzip.default.sticker.pkg";
	
	public static final String	KEY_API_LEVEL	= "key.api.level";
	
	public static final String KEY_WIZARD_VERSION = "key.wizard.version";
	
	public static final String KEY_WIZARD_ADD = "key.wizard.version.add";
	
	public static final String KEY_WIZARD_ADD2 = "key.wizard.version.add2";
	
	public static final String KEY_WIZARD_ADD3 = "key.wizard.version.add3";
	public static final String KEY_WIZARD_ADD4 = "key.wizard.version.add4";
	public static final String KEY_WIZARD_ADD5 = "key.wizard.version.add5";
	
	/**
	 * These four friend-recommendation keys share the "recommond.friend." prefix instead of the
	 * "key." prefix used by the other keys.
	 */
	public static final String KEY_RECOMMOND_FRIEND = "recommond.friend.flag";
	
	public static final String KEY_RECOMMOND_FRIEND_TIME = "recommond.friend.time";
	
	public static final String KEY_RECOMMOND_FRIEND_ADMIN_ID = "recommond.friend.admin_id";
	
	public static final String KEY_RECOMMOND_FRIEND_RED = "recommond.friend.red";
	
	public static final String KEY_REUPLOOAD_LOG = "key.reupload.log";
}
