package com.quarovex.freeppmobile.android.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards every broadcast it receives to CallManager without filtering.
 */
@Deprecated
public class SystemPhoneCallReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		CallManager.getInstance().onIntentResponse(intent);
	}
	
}
