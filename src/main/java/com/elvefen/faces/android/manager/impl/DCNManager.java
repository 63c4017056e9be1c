/*
 * Handles push messages from the DCN channel. The listener's callbacks filter on the channel name
 * and read the cmd field from the message JSON. For the revoke command, it launches the reminder
 * screen through an action intent.
 */
package com.elvefen.faces.android.manager.impl;

import android.content.Intent;

import com.elvefen.faces.android.http.ProcessMessageListener;
import com.elvefen.faces.android.push.message.PushMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.reminder.ReminderBroadcast;
import com.elvefen.faces.android.utility.Print;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a DCN push whose cmd is "revoke" into the reminder that the service has expired; other
 * commands are ignored.
 */
public class DCNManager implements ProcessMessageListener {

	private static DCNManager manager = new DCNManager();

	/**
	 * Returns the one instance created when the class loads.
	 */
	public static DCNManager getInstence() {

		return manager;
	}

	private DCNManager() {

	}

	@Override
	public void processMsg(String xmpp, PushMessage msg) {
		if ("DCN".equals(xmpp)) {
			String cmd = null;
			try {
				// optString gives an empty string when cmd is absent. A JSON parse failure leaves
				// cmd null, and both cases fall through without action.
				cmd = new JSONObject(msg.getJson()).optString("cmd");
			} catch (JSONException e) {
				Print.w("DCNManager", "DCN without json: " + msg);
			}
			if ("revoke".equals(cmd)) {
				Intent intent = new Intent(ReminderBroadcast.ACTION_REMIND_RECIVER_DCN);
				intent.putExtra(ReminderBroadcast.KEY_DCN_CMD, cmd);
				// NEW_TASK is needed because the activity is started from a context that is not an
				// Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Freepp.context.startActivity(intent);
			}
		}
	}

	@Override
	public void processMsgs(String xmpp, List<PushMessage> msgs) {
		// Each message is handled on its own, so the channel check runs once per message. A null
		// list throws a NullPointerException.
		for (PushMessage msg : msgs) {
			processMsg(xmpp, msg);
		}
	}

}
