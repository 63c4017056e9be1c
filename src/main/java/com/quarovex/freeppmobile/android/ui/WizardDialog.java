/*
 * Defines three wizard tip types and maps each to the configuration key string used for it.
 */
package com.quarovex.freeppmobile.android.ui;

import android.content.Context;

public class WizardDialog {

	public static final int TYPE_CONTACT_DETAILS = 1;
	public static final int TYPE_CONV_MANAGEMENT = 2;
	public static final int TYPE_SEND_MSG_OPERATION = 3;

	public static void showDialog(Context context, int type) {
	}

	/**
	 * Any type other than the three constants yields null.
	 */
	private static String getConfigurationKey(int type) {
		switch (type) {
		case TYPE_CONTACT_DETAILS:
			return "key.show.wizard.contact.detail";

		case TYPE_CONV_MANAGEMENT:
			return "key.show.wizard.conv.management";

		case TYPE_SEND_MSG_OPERATION:
			return "key.show.wizard.msg.send.operation";

		default:
			break;
		}

		return null;
	}

}
