/*
 * Defines one action string for a successful new call and two key names.
 */
package com.elvefen.faces.android.action;

public interface DaemonAction {
    public static final String ACTION_NEW_CALL_SUCESS = "com.quarovex.freeppmobile.android.action.new.call.sucess";
    public static final String KEY_FREEPPID = "key.freeppid";
    public static final String KEY_NUMBER = "key.number";
    
}
