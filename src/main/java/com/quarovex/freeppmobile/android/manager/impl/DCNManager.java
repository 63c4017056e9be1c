/*
 * Push-message listener singleton that reacts to "DCN" pushes whose cmd is "revoke" by starting an
 * activity for the action.remind.reciver.dcn intent, with the cmd as an extra. Other pushes and
 * batched messages are ignored.
 */
package com.quarovex.freeppmobile.android.manager.impl;

import android.content.Intent;

import com.quarovex.freeppmobile.android.http.ProcessMessageListener;
import com.quarovex.freeppmobile.android.push.message.DCN;
import com.quarovex.freeppmobile.android.push.message.PushMessage;
import com.quarovex.freeppmobile.android.system.Freepp;

import java.util.List;

public class DCNManager implements ProcessMessageListener {
	private static DCNManager manager = new DCNManager();
	public static DCNManager getInstence(){
		return manager;
	}
	private DCNManager() {
		super();
	}

	@Override
	public void processMsg(String pushType, PushMessage pushMessage) {
		if ("DCN".equals(pushType)) {
			// The cast assumes every push typed "DCN" arrives as a DCN object; any other object
			// would throw ClassCastException here.
			DCN dcnMsg = (DCN) pushMessage;
			if ("revoke".equals(dcnMsg.cmd)) {
				Intent intent = new Intent("action.remind.reciver.dcn");
				intent.putExtra("key.dcn.cmd", dcnMsg.cmd);
				// NEW_TASK is required because startActivity is called on the application context
				// rather than an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Freepp.context.startActivity(intent);
			}
		}
		
	}

	@Override
	public void processMsgs(String pushType, List<PushMessage> pushMessage) {}

}
