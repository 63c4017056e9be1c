/*
 * Receives the broadcasts NotifiProcess.uiConfigFileChange sends and applies them to the named
 * preferences file; any other action is only logged.
 */
package com.elvefen.faces.android.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.SharedPreferencesUtil;

public class ProcessReciver extends BroadcastReceiver implements
		NotifiProcessAction {
	final static String TAG = "ProcessReciver";

	 
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		FileLog.log(TAG, "action = " + action);

		if (ACTION_UICONFIGFILE_CHANGE.equals(action)) {
			Bundle bundle = intent.getExtras(); 
			String filename = bundle.getString("filename");
			// A new SharedPreferencesUtil is built per broadcast for the "filename" extra, so the
			// change lands in the file the sender named.
			SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(Freepp.context, filename);
			sharedPreferencesUtil.onUiConfigFileChange(bundle);
			return;
		}
	}

}
