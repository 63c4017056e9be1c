/*
 * Handles a system broadcast by writing its action to the info log under the class's simple name;
 * extras are ignored.
 */
package com.elvefen.faces.android.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvefen.faces.android.utility.Print;

/**
 * Only logs the received action; nothing is started here.
 */
public class AutoStartReceiver extends BroadcastReceiver {
	/**
	 * Computed per instance, so a subclass logs under its own simple name.
	 */
	private String TAG = getClass().getSimpleName();

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		Print.i(TAG, action);
	}

}
