/*
 * Keeps one listener alive for the whole process and answers isPortrait from the last usable
 * reading.
 */
package com.elvefen.faces.android.call;

import android.view.OrientationEventListener;

import com.elvefen.faces.android.system.Freepp;

/**
 * Follows how the phone is held, from the orientation sensor, so a video call can tell the engine
 * to send portrait or landscape pictures. Portrait until the sensor says otherwise.
 */
public class SensorOrientationChangeNotifier {
	private static SensorOrientationChangeNotifier sInstance;

	private final OrientationEventListener mListener;
	/**
	 * Volatile, so a thread calling isPortrait sees the latest value written by the sensor
	 * callback.
	 */
	private volatile boolean mPortrait = true;

	private SensorOrientationChangeNotifier() {
		mListener = new OrientationEventListener(Freepp.context) {
			@Override
			public void onOrientationChanged(int degrees) {
				// ORIENTATION_UNKNOWN comes while the phone lies flat, and the last known
				// orientation is kept. Otherwise, for example, 100 degrees gives landscape and 200
				// gives portrait.
				if (degrees == ORIENTATION_UNKNOWN) {
					return;
				}
				// Held upright or upside down within 45 degrees is portrait, else landscape.
				mPortrait = degrees < 45 || degrees >= 315 || (degrees >= 135 && degrees < 225);
			}
		};
		// Without an orientation sensor the listener is never enabled, and the answer stays
		// portrait.
		if (mListener.canDetectOrientation()) {
			mListener.enable();
		}
	}

	public static synchronized SensorOrientationChangeNotifier getInstance() {
		if (sInstance == null) {
			sInstance = new SensorOrientationChangeNotifier();
		}
		return sInstance;
	}

	public boolean isPortrait() {
		return mPortrait;
	}
}
