package com.elvefen.faces.android.manager.impl;

import com.elvefen.faces.android.http.ProcessMessageListener;
import com.elvefen.faces.android.push.message.PushMessage;

import java.util.List;

/**
 * Receives push messages; both callbacks ignore what they are given.
 */
public class DCNManager implements ProcessMessageListener {

	private static DCNManager manager = new DCNManager();

	public static DCNManager getInstence() {

		return manager;
	}

	private DCNManager() {

	}

	@Override
	public void processMsg(String xmpp, PushMessage msg) {
	}

	@Override
	public void processMsgs(String xmpp, List<PushMessage> msgs) {
	}

}
