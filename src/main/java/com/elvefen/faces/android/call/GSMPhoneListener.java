/*
 * Turns system telephony call-state changes into events for the app's call manager. A single
 * instance is created when the class loads, and its field initializer reads Freepp.context, so
 * that context must be set before the first getInstance call. Once registerListener has run, each
 * state change is mapped to an intent. Ringing and off-hook become ACTION_ENTER_GSM, and idle
 * becomes ACTION_LEAVE_GSM. The intent is passed directly to CallManager.onIntentResponse rather
 * than broadcast.
 */
package com.elvefen.faces.android.call;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;

public class GSMPhoneListener extends PhoneStateListener {
	
	private static final GSMPhoneListener instence = new GSMPhoneListener();

	private String TAG = getClass().getSimpleName();

	private TelephonyManager mTelManager = (TelephonyManager) Freepp.context
			.getSystemService(Context.TELEPHONY_SERVICE);

	private GSMPhoneListener() {

	}

	public void registerListener() {
		// Until this runs no callbacks arrive, so onCallStateChanged never fires and the call
		// manager never hears about system calls.
		mTelManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public static GSMPhoneListener getInstance() {
		return instence;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		Print.i(TAG, "state = " + state + ", incomingNumber = " + incomingNumber);

		Intent intent = null;
		// Any state other than the three handled leaves intent null, so nothing is delivered for
		// it.
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			Print.i(TAG, "CALL_STATE_IDLE");
			intent = new Intent(IaxBroadcast.ACTION_LEAVE_GSM);
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			Print.i(TAG, "CALL_STATE_RINGING");
			intent = new Intent(IaxBroadcast.ACTION_ENTER_GSM);
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			Print.i(TAG, "CALL_STATE_OFFHOOK");
			intent = new Intent(IaxBroadcast.ACTION_ENTER_GSM);
			break;
		default:
			break;
		}

		if (intent != null) {
			CallManager.getInstance().onIntentResponse(intent);
		}
	}

}
