/*
 * Turns Bluetooth SCO audio routing on and off for a connected headset and relays headset connect
 * and disconnect events to a UI Handler. A single instance is built when the class loads. It
 * registers a receiver for adapter-state and ACL connection broadcasts and creates a detector that
 * reports connected headsets. startBluetoothHeadset and stopBluetoothHeadset toggle SCO through
 * AudioManager. The listener callbacks clear the shared started flag when the adapter turns off or
 * a headset drops, and post MSG_SCO_AUDIO_CONNECTED or MSG_SCO_AUDIO_DISCONNECTED to the Handler
 * bound last.
 */
package com.elvefen.faces.android.call.blue;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public class BluetoothManager implements BlueListener {
	private static final String TAG = BluetoothManager.class.getSimpleName();
	/**
	 * Eager singleton: the constructor runs at class load, so Freepp.context must already be set
	 * before getInstance is first called.
	 */
	private static final BluetoothManager manager = new BluetoothManager();
	private final AudioManager mAudioManager;
	/**
	 * Shared by the start and stop calls and the receiver callbacks; volatile so a change made on
	 * one thread is seen by the others.
	 */
	private volatile boolean isBuleHeadPhoneStart = false;
	private BluetReciver reciver;
	private BtConnectionDetector mBtConnectionDetector;
	public static final int MSG_SCO_AUDIO_CONNECTED = 1981;
	public static final int MSG_SCO_AUDIO_DISCONNECTED = 527;
	/**
	 * Weak, so a bound Handler can still be collected; once it is gone, or before bindUiHandler is
	 * called, messages are dropped without notice.
	 */
	public WeakReference<Handler> mHandler;

	@SuppressLint("NewApi")
	private BluetoothManager() {
		mAudioManager = (AudioManager) Freepp.context.getSystemService(Context.AUDIO_SERVICE);
		initBlueHeadPhoneState();
	}

	/***
	 * init the config of receiver that Bluetooth State .
	 */
	@SuppressLint("NewApi")
	private void initBlueHeadPhoneState() {
		BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter neither the receiver nor the detector is created, so
		// mBtConnectionDetector stays null and isHaveBlueHeader always returns false.
		if (blueAdapter == null) {
			Print.w(TAG, "This device have not BlueDevice.");
		} else {
			reciver = new BluetReciver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			Freepp.context.registerReceiver(reciver, filter);

			 mBtConnectionDetector =
			 BtConnectionDetectorFactory.create(Freepp.context);
		}
	}

	public static BluetoothManager getInstance() {
		return manager;
	}
	
	public void bindUiHandler(Handler handler) {
		mHandler = new WeakReference<Handler>(handler);
	}
	
	private void sendMessage(int what) {
		if (mHandler != null) {
			Handler handler = mHandler.get();
			if (handler != null) {
				handler.sendEmptyMessage(what);
			}
		}
	}

	private void sendMessage(int what, long delayMillis) {
		if (mHandler != null) {
			Handler handler = mHandler.get();
			if (handler != null) {
				handler.sendEmptyMessageDelayed(what, delayMillis);
			}
		}
	}

	public boolean isHaveBlueHeader() {
		// A headset counts only if SCO is usable off-call and some connected device's class
		// advertises the AUDIO service; an empty device list gives false.
		if (!mAudioManager.isBluetoothScoAvailableOffCall()) {
			Print.w(TAG, "isBluetoothScoAvailableOffCall = false");
			return false;
		}
		if (mBtConnectionDetector != null) {
			List<BluetoothDevice> connectedDevices = mBtConnectionDetector.getConnectedHeadsets();
			Iterator<BluetoothDevice> iterator = connectedDevices.iterator();
			while (iterator.hasNext()) {
				BluetoothDevice bluetoothDevice = iterator.next();
				final BluetoothClass devClass = bluetoothDevice.getBluetoothClass();
				if (devClass != null && devClass.hasService(BluetoothClass.Service.AUDIO)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isBlueHeaderStart() {
		return isBuleHeadPhoneStart;
	}

	public void startBluetoothHeadset() {
		Print.d(TAG, "startBluetoothHeadset");
		if (isBuleHeadPhoneStart) {
			Print.i(TAG, "BuleHeader was started.");
			return;
		}
		if (isHaveBlueHeader()) {
			// The flag is set before SCO starts, so a second call returns early even while the
			// asynchronous SCO connection is still being set up.
			isBuleHeadPhoneStart = true;
			mAudioManager.setBluetoothScoOn(true);
			Print.d(TAG, "begin startBlue");
			mAudioManager.startBluetoothSco();
			Print.d(TAG, "end startBlue");
		}
	}

	public void stopBluetoothHeadset() {
		Print.d(TAG, "stopBluetoothHeadset");
		if (!isBuleHeadPhoneStart) {
			Print.i(TAG, "BlueHeadPhone was stopped.");
			return;
		}
		// The flag clears even when no headset is found; in that case SCO is left as it is, and it
		// is only turned off while a headset is still detected.
		isBuleHeadPhoneStart = false;
		if(isHaveBlueHeader()){
			mAudioManager.setBluetoothScoOn(false);
			mAudioManager.stopBluetoothSco();
		}
	}

	@Override
	public void onReciveBuleStateChange(boolean on) {
		// Adapter off only clears the flag; SCO routing is not touched here.
		if (!on) {
			if (isBuleHeadPhoneStart) {
				isBuleHeadPhoneStart = false;
			}
		}
	}

	@Override
	public void onReciveBuleHeadphoneStateChange(boolean connect) {
		if (connect) {
			// When the ACL connect broadcast arrives before the headset profile lists the device,
			// the message is posted 1000 ms later; a null detector takes the immediate branch.
			if(null != mBtConnectionDetector && mBtConnectionDetector.getConnectedHeadsets().size() == 0) {
				// no connected headset reported yet: notify with a delay
				sendMessage(MSG_SCO_AUDIO_CONNECTED, 1000);
			} else {
				sendMessage(MSG_SCO_AUDIO_CONNECTED);
			}
		} else {
			if (isBuleHeadPhoneStart) {
				isBuleHeadPhoneStart = false;
				mAudioManager.setBluetoothScoOn(false);
				mAudioManager.stopBluetoothSco();
			}
			// Posted on every disconnect, whether or not SCO had been started.
			sendMessage(MSG_SCO_AUDIO_DISCONNECTED);
		}
	}
}
