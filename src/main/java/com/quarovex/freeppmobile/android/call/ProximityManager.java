/*
 * Singleton that watches the default proximity sensor and tells one ProximityListener to dim the
 * screen when a reading is at or below a threshold, and to light it otherwise. The constructor
 * runs when the static instance is created and dereferences Freepp.context, so that must be set
 * before first use. On a device with no sensor, or with model "gm800", no event processor is made,
 * and registerListener then only stores the listener. The threshold defaults to half the sensor's
 * maximum range and is persisted in DaemonConfig under key.proximity.value.
 */
package com.quarovex.freeppmobile.android.call;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.quarovex.freeppmobile.android.config.DaemonConfig;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.DeviceUtil;
import com.quarovex.freeppmobile.android.utility.Print;

public class ProximityManager {

	private static ProximityManager mInstance = new ProximityManager();
	private SensorManager mManager = null;
	private String TAG = this.getClass().getSimpleName();
	private Sensor mSensor = null;
	/**
	 * Stays 0 when there is no usable sensor, which would make the default threshold 0.
	 */
	private float mMaxRange = 0;
	private ProximityEventProcesser mProcesser = null;
	private ProximityListener mListener = null;

	private class ProximityEventProcesser implements SensorEventListener {
		
		private float minProximity;
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Re-read on every event. With no saved value it is half the maximum range; for
			// example, a 5.0 range gives 2.5, so a reading of 2.5 dims and 3.0 lights.
			minProximity = DaemonConfig.getInstance().getFloat("key.proximity.value", mMaxRange/2);
			float curProximity = event.values[0];
			Print.i(TAG, "proximity:" + curProximity);
			// A negative reading is handled as far and lights the screen.
			if (curProximity < 0) {
				if (mListener != null) {
					mListener.lightScreen();
				}
			} else if (curProximity <= minProximity) {
				// The threshold in use is saved, not the reading: a very close reading such as 0
				// would leave later near readings above it lighting the screen.
				DaemonConfig.getInstance().put("key.proximity.value", minProximity);
				if (mListener != null) {
					mListener.dimScreen();
				}
			} else {
				if (mListener != null) {
					mListener.lightScreen();
				}
			}

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
		
		
	}

	public static ProximityManager getInstance() {
		return mInstance;
	}

	private ProximityManager() {

		mManager = (SensorManager) Freepp.context
				.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		String model = DeviceUtil.getDeviceModel();
		
		// The model check excludes "gm800" even when that device reports a proximity sensor.
		if (mSensor != null && !model.equals("gm800")) {
			
			mMaxRange = mSensor.getMaximumRange();
			Print.i(TAG, "max range:" + mMaxRange);
			mProcesser = new ProximityEventProcesser();
		} else {
			Print.w(TAG, "This device haven't proximity sensor.");
		}

	}

	/**
	 * Replaces any earlier listener, since only one is held, and attaches the processor at UI
	 * rate.
	 */
	public void registerListener(ProximityListener listener) {

		mListener = listener;
		if (mProcesser != null && mSensor != null) {
			mManager.registerListener(mProcesser, mSensor,
					SensorManager.SENSOR_DELAY_UI);
		}
	}

	/**
	 * The listener is cleared first, so no callback reaches the old owner once this returns.
	 */
	public void unregisterListener() {

		mListener = null;
		if (mProcesser != null) {
			mManager.unregisterListener(mProcesser);
		}
	}
}
