/*
 * Tracks connected headsets through the platform's headset profile proxy. The constructor asks the
 * adapter for the proxy, which arrives later in onServiceConnected. Until then, after
 * onServiceDisconnected, or when the device has no adapter, getConnectedHeadsets returns a new
 * empty list.
 */
package com.elvefen.faces.android.call.blue;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
class Post11BtConnectionDetector implements BtConnectionDetector,
		BluetoothProfile.ServiceListener {

	/**
	 * Null until the proxy is delivered, and null again after the service disconnects.
	 */
	private BluetoothHeadset headset = null;
	private String TAG = getClass().getSimpleName();

	public Post11BtConnectionDetector(Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (null == adapter) {
			Print.w(TAG, "adapter is null.");
			return;
		}
		adapter.getProfileProxy(context, this,
				BluetoothProfile.HEADSET);
	}

	@Override
	public List<BluetoothDevice> getConnectedHeadsets() {
		if (headset == null) {
			return new ArrayList<BluetoothDevice>();
		} else {
			return headset.getConnectedDevices();
		}
	}

	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy) {
		Print.i(TAG, "onServiceConnected");
		// Only the HEADSET profile is kept; callbacks for other profiles are ignored.
		if (BluetoothProfile.HEADSET == profile) {
			headset = (BluetoothHeadset) proxy;
		}
	}

	@Override
	public void onServiceDisconnected(int profile) {
		Print.i(TAG, "onServiceDisconnected");
		if (BluetoothProfile.HEADSET == profile) {
			headset = null;
		}
	}
}
