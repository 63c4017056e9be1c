/*
 * Logs the user out by clearing the session, notifications and current-account keys, notifying
 * registered logout listeners, then tearing down the HTTP client, heartbeat, push connection and
 * camtalk data. Listeners are held as weak references in a set guarded by a read-write lock:
 * registering and cancelling take the write lock, while notification takes the read lock.
 * clearData wipes the database and preferences but keeps a few registration values, and doReLogin
 * runs logout before opening the registration screen.
 */
package com.quarovex.freeppmobile.android.manager.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.db.FreeppDb;
import com.quarovex.freeppmobile.android.manager.LogoutManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.system.NotifiProcess;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDb;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkSaveLoginPassword;
import com.quarovex.freeppmobile.android.ui.notification.INotificationManager;
import com.quarovex.freeppmobile.android.ui.reg.RegisterActivity;
import com.quarovex.freeppmobile.android.utility.SharedPreferencesUtil;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LogoutManagerImpl implements LogoutManager {
	public static final String TAG = LogoutManagerImpl.class.getSimpleName();
	private static LogoutManager self = new LogoutManagerImpl();
	
	/**
	 * WeakReference does not override equals, so registering the same listener twice adds two
	 * entries and it is notified twice; cancelLogoutListener removes every entry that matches.
	 */
	private HashSet<WeakReference<LogoutListener>> mLogoutListeners = new HashSet<WeakReference<LogoutListener>>();
	private ReentrantReadWriteLock.ReadLock mReadLock;
	private ReentrantReadWriteLock.WriteLock mWriteLock;
	
	public static LogoutManager getInstance() {
		return self;
	}
	
	private LogoutManagerImpl() {
		ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
		mReadLock = lock.readLock();
		mWriteLock = lock.writeLock();
	}
	
	@Override
	public void logout() {
		SessionManager.clean();// 清除本地会话件
		INotificationManager.getInstance().hideAllNotifcation();
		
		// The current number is copied to key.old.account.e164 only when non-empty, so a blank
		// current value never overwrites an earlier saved number.
		String curE164 = Freepp.getConfig().getString("key.cur.account.e164", null);
		if (!TextUtils.isEmpty(curE164)) {
			Freepp.getConfig().put("key.old.account.e164", curE164);
		}
		Freepp.getConfig().remove("key.cur.account.e164");
		Freepp.getConfig().put("key.has.synced.contact", false);
		Freepp.getConfig().put("key.create.shortcut", true);
		// Listeners run after the account keys are reset, so they see the logged-out config, and
		// before the HTTP client, heartbeat and push connection are torn down.
		callBackLogoutListener();
		Freepp.http_kit.destroyClient();
		Freepp.stopHeartbeat();
		NotifiProcess.fpsDisConnect();
		CamtalkSaveLoginPassword.getInstance().clear();
		CamtalkDb.getInstance().clearDataBase();
	}

	@Override
	public void setLogoutListener(LogoutListener paraLisener) {
		mWriteLock.lock();
		try {
			mLogoutListeners.add(new WeakReference<LogoutManager.LogoutListener>(paraLisener));
		} finally {
			mWriteLock.unlock();
		}
	}
	
	@Override
	public void cancelLogoutListener(LogoutListener paraLisener) {
		mWriteLock.lock();
		
		try {
			if (mLogoutListeners != null) {
				WeakReference<LogoutListener> tempRef;
				Iterator<WeakReference<LogoutListener>> iterator = mLogoutListeners.iterator();
				LogoutListener logoutListener;
				while (iterator.hasNext()) {
					tempRef = iterator.next();
					logoutListener = tempRef.get();
					// Entries whose listener has been collected are left in place; matching is by
					// the listener's equals.
					if (logoutListener == null) {
					} else if (logoutListener.equals(paraLisener)) {
						iterator.remove();
					}
				}
			}
		} finally {
			mWriteLock.unlock();
		}
	}
	
	private void callBackLogoutListener() {
		mReadLock.lock();
		try {
			if (mLogoutListeners != null) {
				LogoutListener logoutListener;
				// Callbacks run while the read lock is held; a callback that registers or cancels
				// a listener on the same thread would block, because the read lock cannot be
				// upgraded to the write lock.
				for (WeakReference<LogoutListener> br : mLogoutListeners) {
					logoutListener = br.get();
					if (logoutListener != null) {
						logoutListener.onFreeppLogout();
					}
				}
			}
		} finally {
			mReadLock.unlock();
		}
	}

	@Override
	public void clearData() {
		FreeppDb.getInstance().clearDataBase();
		saveNoDeleteData(Freepp.getConfig());
	}
	
	/**
	 * The kept values are read before clear and written back only when present; e.g. a routid of
	 * "" or null is not restored.
	 */
	private void saveNoDeleteData(SharedPreferencesUtil sharedPerferences) {
		String routId = sharedPerferences.getString("key.outbound.routid", null);
		String ccode = sharedPerferences.getString("key.cur.account.ccode", null);
		String mobile = sharedPerferences.getString("key.cur.account.mobile", null);
		int lastChoiceCountryIndex = sharedPerferences.getInt("key.register.country.index", -1);
			
		sharedPerferences.clear();
		if (!TextUtils.isEmpty(routId)) {
			sharedPerferences.put("key.outbound.routid", routId);
		}
		if (!TextUtils.isEmpty(ccode)) {
			sharedPerferences.put("key.cur.account.ccode", ccode);
		}
		if (!TextUtils.isEmpty(mobile)) {
			sharedPerferences.put("key.cur.account.mobile", mobile);
		}
		// Only a positive index is restored, so a stored 0, like the -1 default, is dropped.
		if (lastChoiceCountryIndex > 0) {
			sharedPerferences.put("key.register.country.index", lastChoiceCountryIndex);
		}
	}

	@Override
	public void doReLogin(Activity activity){
		// doReLogin does not call clearData, so the database and preferences survive the return to
		// the registration screen.
		logout();
		Intent intent = new Intent(activity,RegisterActivity.class);
		activity.startActivity(intent);
	}

}
