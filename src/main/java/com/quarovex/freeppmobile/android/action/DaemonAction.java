/*
 * Declares three shared string constants: two key names and one action name.
 */
package com.quarovex.freeppmobile.android.action;

public interface DaemonAction {
	String KEY_FREEPPID = "key.freeppid";
	String ACTION_NEW_CALL_SUCESS = "action.new.call.sucess";
	String KEY_NUMBER = "key.number";
}
