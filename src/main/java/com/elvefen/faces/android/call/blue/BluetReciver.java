/*
 * Hands each received broadcast to the listener as a boolean and ignores any other action.
 */
package com.elvefen.faces.android.call.blue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns the Bluetooth broadcasts BluetoothManager registers for into its listener calls: the
 * adapter switched on or off, and a headset connected or disconnected.
 */
class BluetReciver extends BroadcastReceiver {
	private final BlueListener mListener;

	BluetReciver(BlueListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// ERROR is the default when the extra is missing, so that case reports false, as do
			// STATE_TURNING_ON and STATE_TURNING_OFF.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			mListener.onReciveBuleStateChange(state == BluetoothAdapter.STATE_ON);
		} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
			mListener.onReciveBuleHeadphoneStateChange(true);
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			mListener.onReciveBuleHeadphoneStateChange(false);
		}
	}
}
