/*
 * Registers the device for Google Cloud Messaging and passes registration results and incoming
 * push messages to one listener, held by a lazily created shared instance. start checks Play
 * Services first and then runs registration on a new thread. Push messages enter through
 * onPushMessageArrived from outside the class. stop unregisters only if a registration attempt has
 * already created the messaging client.
 */
package com.quarovex.freeppmobile.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.elvefen.faces.android.utility.Print;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmManager {
	
	public interface GcmListener {
		public void onRegistered(String registrationId);
		public void onPushMessageArrived(String collapseKey, String payload);
	}
	
	public static final String TAG = GcmManager.class.getSimpleName();

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	private static GcmManager m_Instance = null;

	private GoogleCloudMessaging m_Gcm;

	private String m_RegistrationId;
	/**
	 * Only one listener is held; setting another replaces it, and with null both callbacks are
	 * dropped.
	 */
	private GcmListener m_Listener;

	public static GcmManager getInstance() {
		if (m_Instance == null)
			m_Instance = new GcmManager();

		return m_Instance;
	}

	public void start(Context context) {
		// On a device without Play Services this logs and returns, and onRegistered is never
		// called.
		if (checkPlayServices(context))
			register(context, SENDER_ID);
	}

	public void stop() {
		if (m_Gcm != null) {
			try {
				m_Gcm.unregister();
			} catch (IOException e) {
				Print.e(TAG, "Error :" + e.getMessage());
			}
		}
	}

	public void setListener(GcmListener listener) {
		m_Listener = listener;
	}

	public void onPushMessageArrived(String collapseKey, String payload) {
		// Messages with a null or empty payload are dropped.
		if (m_Listener != null && !TextUtils.isEmpty(payload))
			m_Listener.onPushMessageArrived(collapseKey, payload);
	}

	public void onRegistered(String payload) {
		if (m_Listener != null)
			m_Listener.onRegistered(payload);
	}
	
	private boolean checkPlayServices(Context context) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

		if (resultCode != ConnectionResult.SUCCESS) {
			Print.i(TAG, "This device is not supported.");
			return false;
		}

		return true;
	}

	// Registers in the background; the result is delivered through onRegistered.
	private String register(final Context context, final String senderId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (m_Gcm == null)
						m_Gcm = GoogleCloudMessaging.getInstance(context);

					m_RegistrationId = m_Gcm.register(senderId);
					
				} catch (Exception ex) {
					// The id is reset to null on failure, so the listener gets null rather than an
					// id from an earlier run.
					m_RegistrationId = null;
					Print.e(TAG, "Error :" + ex.getMessage(), ex);
				}
				
				// This runs on the worker thread, so the listener is called off the caller's
				// thread.
				onRegistered(m_RegistrationId);
			}
		}).start();

		return m_RegistrationId;
	}
}
