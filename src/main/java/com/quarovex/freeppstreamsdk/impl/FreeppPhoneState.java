/*
 * Forwards telephony call-state changes to the stream SDK singleton, so that a phone call and the
 * SDK's current call are kept apart: an idle phone calls holdCurCall(0), and any other state calls
 * holdCurCall(1).
 */
package com.quarovex.freeppstreamsdk.impl;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quarovex.freeppsdk.util.Print;

public class FreeppPhoneState extends PhoneStateListener {
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        android.util.Log.e("ffff", "ffffff*********************onCallStateChanged");

        Print.i("tag", "onCallStateChanged state = " + state);
        // Only CALL_STATE_IDLE maps to 0; ringing, off-hook and any other state value all pass 1.
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            // 通话空闲
            android.util.Log.e("ffff", "ffffff*********************holdCurCall ---0");
            FreeppStreamSDKImpl.getInstanceInternalUse().holdCurCall(0);
        } else {
            // 响铃、拨打或者通话中
            android.util.Log.e("ffff", "ffffff*********************holdCurCall --- 1");
            FreeppStreamSDKImpl.getInstanceInternalUse().holdCurCall(1);
        }
    }
}
