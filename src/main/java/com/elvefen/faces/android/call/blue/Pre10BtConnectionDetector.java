/*
 * Lets callers on old platforms use the same detector interface without a special case.
 */
package com.elvefen.faces.android.call.blue;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Before API 11 there is no headset profile proxy to ask which headsets are connected, so the
 * list is always empty.
 */
class Pre10BtConnectionDetector implements BtConnectionDetector {

	public Pre10BtConnectionDetector(Context context) {
	}

	@Override
	public List<BluetoothDevice> getConnectedHeadsets() {
		// A new list on each call, so a caller may add to it without affecting later calls.
		return new ArrayList<BluetoothDevice>();
	}
}
