package com.elvefen.faces.android.system;

/**
 * Action shared by sender and receiver; both sides must use the same string.
 */
public interface NotifiProcessAction {

	/**
	 * Intent action for UI config file changes.
	 */
	String ACTION_UICONFIGFILE_CHANGE = "com.quarovex.freeppmobile.android.action.uiconfigfile.change";


	// Cross-process commands from the UI process to the daemon (from the older version's
	// NotifiProcessAction, for Freepp.initClient and its push handling).
	String ACTION_FPS_CONNECT = "action.cross.process.fps.connect";
	String ACTION_PUSH_TELSIGNALING = "action.cross.process.push.telsignaling";
	String ACTION_FPS_CREATE_CLIENT = "action.cross.process.create.fps.client";
	String ACTION_SET_HTTPCLIENT = "action.cross.process.set.httpclient";
	String EXTRA_PUSH_SIGNAL = "extra.push.signal";
}
