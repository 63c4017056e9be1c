/*
 * Stand-in for Umeng's UMConfigure (the SDK is not served): the two switches the app sets, kept
 * and otherwise unused, as nothing is sent anywhere.
 */
package com.umeng.commonsdk;

public class UMConfigure {
    private static boolean sLogEnabled;
    private static boolean sEncryptEnabled;

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void setEncryptEnabled(boolean enabled) {
        sEncryptEnabled = enabled;
    }
}
