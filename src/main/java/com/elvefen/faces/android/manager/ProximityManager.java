/*
 * Watches the proximity sensor and tells one registered ProximityListener to dim or light the
 * screen. The singleton is built on first use from Freepp.context. A device without the sensor, or
 * of model gm800, gets no event processor, so registering there only stores the listener. Readings
 * go to the inner processor, which compares each one with a threshold kept in DaemonConfig.
 */
package com.elvefen.faces.android.manager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.quarovex.freeppsdk.util.DeviceUtil;
import com.elvefen.faces.android.config.DaemonConfig;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;

public class ProximityManager {
	private static final String TAG = ProximityManager.class.getSimpleName();
	
	private static ProximityManager mInstance = new ProximityManager();
	public static ProximityManager getInstance() {
		return mInstance;
	}
	
	private SensorManager mManager = null;
	private Sensor mSensor = null;
	/**
	 * Stays 0 when there is no usable sensor; otherwise half of it is the default threshold.
	 */
	private float mMaxRange = 0;
	private ProximityEventProcesser mProcesser = null;
	private ProximityListener mListener = null;
	
	private ProximityManager() {
		mManager = (SensorManager)Freepp.context.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		String deviceModel = DeviceUtil.getDeviceModel();
				
		if (mSensor == null
				|| deviceModel.equals("gm800")) {   // gm800 is treated as having no proximity sensor
			Print.w(TAG, "This device haven't proximity sensor.");
		}
		else {
			mMaxRange = mSensor.getMaximumRange();
			Print.i(TAG, "max range:" + mMaxRange);
			mProcesser = new ProximityEventProcesser();
		}
	}
	
	/**
	 * Replaces any earlier listener; sensor events start only when both a sensor and a processor
	 * exist.
	 */
	public void registerListener(ProximityListener listener) {
		mListener = listener;
		if (mProcesser != null && mSensor != null) {
			mManager.registerListener(mProcesser, mSensor, SensorManager.SENSOR_DELAY_UI);
		}
	}
	
	public void unregisterListener() {
		mListener = null;
		if (mProcesser != null) {
			mManager.unregisterListener(mProcesser);
		}
	}
	
	private class ProximityEventProcesser implements SensorEventListener {
		private float minProximity = 0;
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Read again on every event. With no saved value the default is half the range: a
			// maximum range of 5.0 gives 2.5, so a reading of 0 dims the screen and 5.0 lights it.
			minProximity = DaemonConfig.getInstance().getFloat("key.proximity.value", mMaxRange/2);
			float proximity = event.values[0];
			Print.i(TAG, "proximity:" + proximity);
			
			if (proximity < 0) {   // invalid value, then light the screen
				if (mListener != null) {
					mListener.lightScreen();
				}
			}
			else if (proximity <= minProximity) {
				// The threshold in use is saved, not the reading: a very close reading such as 0
				// would leave later near readings above it lighting the screen.
				DaemonConfig.getInstance().put("key.proximity.value", minProximity); 
				// dim screen
				if (mListener != null) {
					mListener.dimScreen();
				}
			}
			else {
				if (mListener != null) {
					mListener.lightScreen();
				}
			}
		}
	}
}
