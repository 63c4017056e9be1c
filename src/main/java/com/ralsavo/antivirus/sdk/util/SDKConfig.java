/*
 * Holds process-wide SDK settings as static fields: a fixed build profile, the application
 * Context, feature and activity flags, a shared application info cache, and key names for stored
 * scan preferences. Nothing here initializes itself beyond defaults. The context and userCache
 * stay null and every flag stays false until other code assigns them.
 */
package com.ralsavo.antivirus.sdk.util;

import android.content.Context;

import com.ralsavo.antivirus.sdk.av.impl.UserApplicationInfoCache;

public class SDKConfig
{
  public static final String TAG = "RalsaVoAntivirusSDK";
  public enum ConfigSet
  {
    ForAndroidRaw,
    ForAndroidMallist,
    ForTestCase,
    ForLinux,
    ForWindows
  }
  
  /**
   * Declared final, so ForAndroidRaw is the only profile this class selects, and comparisons of
   * configSet against any other ConfigSet value are always false.
   */
  public static final ConfigSet configSet = ConfigSet.ForAndroidRaw;

  /**
   * Null until assigned, so any caller that reads it before a Context is stored gets null.
   */
  public static Context context = null;

  /**
   * Capability switches, both off by default and changed only by outside assignment.
   */
  public static boolean isSupportedPattern  = false;
  public static boolean isSupportedWhite    = false;
  
  public static boolean isNeedUpgrade       = false;

  /**
   * Markers for a running scan, a scheduled scan and an update. They are plain mutable fields, so
   * whatever code starts an operation must set its flag and later clear it.
   */
  public static boolean isScanning          = false;
  public static boolean isScheduleScanning  = false;
  public static boolean isUpdating          = false;

  //UserApplicationInfoCache
  public static UserApplicationInfoCache userCache = null;
  
  /**
   * The string values, not the constant names, are what get stored and looked up, so changing a
   * value leaves data saved under the old value unreachable. The suffix of each constant name
   * (LONG, STR, BOO, INT) declares the type its entry is meant to hold.
   */
  public static final String SHAREDPREF_AV_SCAN_UPDATE_TIME_LONG         = "AntivirusScanUpdateTime";						//Upgrade Time
  public static final String SHAREDPREF_AV_SCAN_UPDATE_EXPIRED_TIME_STR  = "AntivirusScanUpdateExpiredTime";	//Upgrade Elapsed time
  public static final String SHAREDPREF_AV_SCAN_WARN_BOO                 = "AntivirusScanWarn";			            //Whether to open the prompt
  public static final String SHAREDPREF_AV_SCAN_CLOUD_BOO                = "AntivirusScanCloud";					      //Whether to open cloud detection
  public static final String SHAREDPREF_AV_SCAN_UPDATE_BOO               = "AntivirusScanUpdate";                //Whether to open automatic upgrade
  public static final String SHAREDPREF_AV_SCAN_SYSTEM_BOO               = "AntivirusScanSystem";                //Whether to scan system folder
  public static final String SHAREDPREF_AV_SCAN_EXPIRED_TIME_STR         = "AntivirusScanExpiredTime";		      //Configure the detection cycle
  public static final String SHAREDPREF_AV_SCAN_RESULT_TIME_STR          = "AntivirusScanResultTime";            //The latest test time
  public static final String SHAREDPREF_AV_SCAN_RESULT_MODE_INT          = "AntivirusScanResultMode";		        //The latest test model
  public static final String SHAREDPREF_AV_SCAN_RESULT_NUM_STR           = "AntivirusScanResultNum";             //Detect the number of files
  public static final String SHAREDPREF_AV_SCAN_RESULT_APP_NAME_STR      = "AntivirusScanResultAppName";         //Test applications
  public static final String SHAREDPREF_AV_SCAN_RESULT_MALWARE_COUNT_INT = "AntivirusScanResultMalwareCount";    //The number of applications detected malware
  public static final String SHAREDPREF_AV_SCAN_RESULT_SYSTEM_COUNT_INT  = "AntivirusScanResultSystemCount";     //The number of system applications detected malware
  public static final String SHAREDPREF_AV_SCAN_RESULT_SDCARD_COUNT_INT  = "AntivirusScanResultSdcardCount";     //The inspection of the number of application risk SD card
  public static final String SHAREDPREF_AV_SCAN_RESULT_INSTALL_COUNT_INT = "AntivirusScanResultInstallCount";    //Mobile phone installation of application detection
  public static final String SHAREDPREF_AV_SCAN_SCHEDULE_TIME_STR        = "AntivirusScanScheduleTime";         //Configuration regular scanning time
  public static final String SHAREDPREF_AV_SCAN_SCHEDULE_ONTIME_BOO      = "AntivirusScanScheduleOnTime";       //Specify the time period
  public static final String SHAREDPREF_AV_SCAN_SCHEDULE_ONCHARGING_BOO  = "AntivirusScanScheduleOnCharging";   //When charging
  public static final String SHAREDPREF_AV_SCAN_SCHEDULE_ONBOOT_BOO      = "AntivitusScanScheduleOnBoot";       //Start the anti virus in platform
  public static final String SHAREDPREF_AV_SCAN_SDCARD_BOO               = "AntivirusScanSDCard";			          //Scanning storage card
  public static final String SHAREDPREF_AV_SCAN_UPDATE_LAST_CHECK_STR    = "AntivirusScanUpdateLastCheck";      //The last upgrade check if there is
  
  public static final String SHAREDPREF_AV_SCAN_RESULT_AD_COUNT_INT      = "AntivirusScanResultADCount";    //The number of advertising plugins
  
  /**
   * Unlike the other keys, this name carries no type suffix, so the type of its entry is not
   * stated here.
   */
  public static final String SHAREDPREF_AV_CATEGORY                      = "AntivirusCategory"; 
  
  public static final String SHAREDPREF_AV_SCAN_EXCLUSION_NUM_STR        = "AntivirusScanExclusionNum";     //Detect the number of noise files
  public static final String SHAREDPREF_AV_SCAN_EXCLUSION_SIZE_INT       = "AntivirusScanExclusionSize";    //Detect the size of noise files
}
