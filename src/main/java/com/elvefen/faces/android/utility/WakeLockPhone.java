/*
 * Lazily builds one partial wake lock from the context in Freepp.context, then acquires or
 * releases it. Both methods synchronize on the instance, so calls from different threads cannot
 * race on creating the lock.
 */
package com.elvefen.faces.android.utility;

import android.content.Context;
import android.os.PowerManager;

import com.elvefen.faces.android.system.Freepp;

/**
 * Keeps the CPU awake while a request, call or intent is being handled: wake() takes a partial wake
 * lock, release() lets it go. Calls do not nest; one release() frees the lock.
 */
public class WakeLockPhone {
	private static final String TAG = WakeLockPhone.class.getSimpleName();
	private PowerManager.WakeLock mWakeLock;

	public synchronized void wake() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) Freepp.context.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "faces:" + TAG);
			mWakeLock.setReferenceCounted(false);
		}
		// acquire() has no timeout here, so the lock stays held until release() is called.
		mWakeLock.acquire();
	}

	public synchronized void release() {
		// The isHeld check makes release() do nothing before any wake() or after an earlier
		// release.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
}
