/*
 * Forwards every broadcast it receives, unchanged, to CallManager.getInstance().onIntentResponse,
 * with no filtering of its own.
 */
package com.elvefen.faces.android.call;

import com.elvefen.faces.android.manager.CallManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@Deprecated
public class SystemPhoneCallReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		CallManager.getInstance().onIntentResponse(intent);
	}
	
}
