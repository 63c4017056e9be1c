/*
 * Holds two string constants naming a preference category and an app-lock class-name entry.
 */
package com.ralsavo.privacymanager.sdk.util;

public class SDKConfig {

    public static final String SHAREDPREF_PM_CATEGORY                   = "PrivacyManagerCategory";

    /**
     * App Lock
     */
    public static final String SHAREDPREF_PM_APPLOCK_LOCK_CLASSNAME_STR = "PrivacyManagerAppLockLockClassName";
}
