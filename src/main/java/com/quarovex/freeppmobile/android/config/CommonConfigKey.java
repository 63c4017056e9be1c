/*
 * Holds the string names of preference keys, not their values. The type of each value comes from
 * the comment beside it where one is given, such as Integer for the screen height and width and
 * Boolean for the update flag.
 */
package com.quarovex.freeppmobile.android.config;

public class CommonConfigKey {
	
	public static final String KEY_REUPLOOAD_LOG = "key.reupload.log";
	
	/** 当前的版本号 */
	public static final String KEY_APP_VERSIONCODE = "key.app.versioncode";
	
	public static final String KEY_LAUNCH_IMAGE = "key.launch.image";
	
	/** key.screen.height 值Integer类型*/
	public static final String KEY_SCREEN_HEIGHT = "key.screen.height";
	/** key.screen.whit 值Integer类型*/
	public static final String KEY_SCREEN_WITH = "key.screen.whit";
	
	/** 记录是否有最新的版本，值为Boolean*/
	public static final String KEY_IS_HAVE_UPDATE = "key.is.have.update";
	
	/** 是否需要重新获取gcm id */
	public static final String KEY_NEED_REQUEST_GCMID = "key.need.request.gcmid";
	
	/** 记录是否需要解压内置sticker */
	public static final String KEY_UNZIP_DEFAULT_STICKER_PKG = "key.unzip.default.sticker.pkg";
	
	/** 当前的cs ip，String类型 */
	public static final String KEY_ROOT_CS_IP = "key.root.cs.ip";
	
	/** 向GCM注册成功后拿到这个ID，key的值String */
	public static final String KEY_GCM_REGISTERID = "key.gcm.registerid";
	
	/**
	 * This string is the same as ConfigKey.KEY_WIZARD_VERSION, and KEY_ROOT_CS_IP and
	 * KEY_USER_AUDIO_MODE also match their ConfigKey namesakes, so within one preference file
	 * either constant reaches the same entry.
	 */
	public static final String KEY_WIZARD_VERSION = "key.wizard.version";
	
	
	/** 用户选择语音模式 */
	public static final String KEY_USER_AUDIO_MODE = "key.user.audio.mode";
}
