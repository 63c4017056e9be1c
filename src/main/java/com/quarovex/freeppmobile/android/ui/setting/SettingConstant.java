/*
 * Holds shared int and float constants for the settings screens. SETTING_VCARD through
 * SHOW_SP_INTENT, including SECURITY_CENTER, INVITE_DILAOG, UMFEED_BACK_SERVICE, CHECK_APP_DIALOG
 * and FREEPP_ABOUT, are the row positions SettingAdapter switches on. They cover 0 through 21,
 * with section headers at 0, 3, 8, 11, 17 and 21. Values repeat across groups, so a number only
 * has meaning together with the code that reads it.
 */
package com.quarovex.freeppmobile.android.ui.setting;

public class SettingConstant {

	public static final float  NORMAL_TEXTSIZE=18;
	
	public static final float LARGER_TEXTSIZE=20;
	
	public static final float SMALL_TEXTSIZE=12;
	
	
	/**
	 * Four consecutive modes numbered 0 to 3.
	 */
	public static final int MODE_1= 0;
	
	public static final int MODE_2= 1;
	
	public static final int MODE_3=2;
	
	public static final int MODE_4=3;
	
	/**
	 * Ringer modes run from 1 to 4 with no mode at 0; RINGTONE_RING_BASE shares the value 2 with
	 * RINGER_MODE_RING.
	 */
	public static final int RINGER_MODE_RINGANDVIBRATE= 1;
	
	/**
	 * ring
	 */
	public static final int RINGER_MODE_RING=2;
	
	/**
	 * vibrate
	 */
	public static final int RINGER_MODE_VIBRATE=3;
	
	/**
	 * silent
	 */
	public static final int  RINGER_MODE_SILENT=4;
	
	public static final int TIP_WAY=0 ;
	
	/**
	 * vcard 
	 */
	public static final int SETTING_VCARD = 1;

	/**
	 * security center
	 */
	public static final int SECURITY_CENTER = 2;

	/**
	 * gms
	 */
	public static final int SETTING_GMS = 4;
	
	/**
	 * Sticker store
	 */
	public static final int SETTING_STICKER_STORE = 7;
	/**
	 *  clear account
	 */
	public static final int SETTING_CLEAR_ACCOUNT = 18;

	/**
	 *  check net
	 */
	public static final int SETTING_CHECK_NET = 6;

	/**
	 * incoming call
	 */
	public static final int SETTING_RING_CALL = 5;

	/**
	 * ring
	 */
	public static final int RINGTONE_RING_BASE = 2;
	 
	/***
	 * vibration
	 */
	public static final int MSG_VIBRATIPON_PROMPT = 2;
	/**
	 * voice
	 */
	public static final int MSG_VOICE_PROMPT = 1; 
	
	public static final int RINGTONE=1;

	public static final  int MSG_MULTINEDIA_CONFIRMATION=7;

	public static final int AUDIO_MODE=3;

	/**
	 *  font of typeface
	 */
	public static final int MSG_TYPEFACR_FONT = 6;
	/**
	 * notificate
	 */
	public static final int MSG_NOTIFICATION_PROMPT = 0;
	/**
	 * ringtone
	 */
	public static final int MSG_RINGTONE_PROMPT = 4;
	/**
	 * Handset mode
	 */
	public static final int MSG_HANDSET_MODE=8;


	/**
	 * beas
	 */
	public static final int SETTING_BEAS = 0;
	/**
	 * MSG_BASE_A to MSG_BASE_C have the same values as rows in the settings list (3, 5 and 9) but
	 * form a separate group.
	 */
	public static final int MSG_BASE_A=3;
	public static final int MSG_BASE_B=5;
	public static final int MSG_BASE_C=9;
	/**
	 * section header rows of the settings list
	 */
	public  static final int SETTING_BEAS_A=3; 
	/**
	 * Header positions must match the literal numbers in SettingAdapter.isEnabled, which does not
	 * use these names.
	 */
	public static final int SETTING_BEAS_B =8;
	public static final int SETTING_BEAS_C=11;
	public static final int SETTING_BEAS_D=17;
	public static final int SETTING_BEAS_E=21;

    /**
     * COUNTRY_CODE
     */
	public static final int SETTING_COUNTRY_CODE =10;

	/**
	 * outbound
	 */
	public static final int SETTING_OUTBOUND=9;

	/**
	 * help
	 */
	public static final int SETTING_HELP=13;
	/**
	 * invite friend
	 */
	public static final int INVITE_DILAOG=12;
	

    /**
     *  WIFI_AUTODOWN
     */
	public static final int MSG_WIFI_AUTODOWN=10;

	/**
	 * umfeedback
	 */
	public static final int UMFEED_BACK_SERVICE=14;
	
	/**
	 * 更新检查
	 */
	public static final int CHECK_APP_DIALOG=15;

	/**
	 * 查看关于Freepp
	 */
	public static final int FREEPP_ABOUT=16;
	
	
	/**
	 * review database
	 */
	public static final int SHOW_DB_INTENT=19;
	
	/**
	 * reveiw sp intent
	 */
	public static final int SHOW_SP_INTENT=20;
}
