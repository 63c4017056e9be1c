/*
 * Reports the Bluetooth headset devices that are currently connected.
 */
package com.elvefen.faces.android.call.blue;

import android.bluetooth.BluetoothDevice;

import java.util.List;

interface BtConnectionDetector {
	public List<BluetoothDevice> getConnectedHeadsets();
}
