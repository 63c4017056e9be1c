package com.elvefen.faces.android.system;

/**
 * Action shared by sender and receiver; both sides must use the same string.
 */
public interface NotifiProcessAction {

	/**
	 * Intent action for UI config file changes.
	 */
	String ACTION_UICONFIGFILE_CHANGE = "com.quarovex.freeppmobile.android.action.uiconfigfile.change";

}
