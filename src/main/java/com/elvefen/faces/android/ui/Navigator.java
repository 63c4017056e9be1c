package com.elvefen.faces.android.ui;

import android.content.Context;
import android.content.Intent;

public class Navigator {
	
	private static String mStringValue = null;
	
	// returns the stored value once and clears it
	public static String getStringValue() {
		String res = mStringValue;
		mStringValue = null;
		return res;
	}

	public static void setStringValue(String stringValue) {
		Navigator.mStringValue = stringValue;
	}

	public static void navigateToContactDetail(final Context context, long phoneId) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_CONTACT_DETAIL);
		intent.putExtra(NavigatorBroadcast.KEY_NAVI_CONTACT_ID, phoneId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	public static void navigateToMessage(Context context, String conversationId) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_MESSAGE);
		intent.putExtra(NavigatorBroadcast.KEY_NAVI_CONVERSATION_ID, conversationId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
}
