/*
 * Tears down a login session and notifies interested code when the user logs out or switches
 * account. One eagerly built instance keeps a set of weakly held listeners, guarded by a
 * read-write lock. logout hides notifications and calls every live listener. It then drops the
 * HTTP client and web socket service, removes token, SSO and password-salt keys from config, and
 * posts a USER_LOGOUT event. changeAccount posts the same event, then clears the database and
 * per-profile config keys, and doReLogin runs logout before opening the welcome screen.
 */
package com.elvefen.faces.android.manager.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.manager.LogoutManager;
import com.elvefen.faces.android.manager.message.SystemNotificationMessage;
import com.elvefen.faces.android.push.service.WebSocketOperator;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.WelcomePortalActivity;
import com.elvefen.faces.android.ui.notification.INotificationManager;
import com.elvefen.faces.android.utility.SharedPreferencesUtil;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LogoutManagerImpl implements LogoutManager
{
	public static final String TAG = "LogoutManagerImpl";

	/**
	 * Built in the static block at class load, so getInstance needs no null check or locking.
	 */
	private static LogoutManager self;
	/**
	 * WeakReference does not override equals, so the set compares wrappers by identity.
	 * Registering the same listener twice therefore adds two entries, and it is called twice per
	 * logout. Cleared references stay in the set and are skipped.
	 */
	private HashSet<WeakReference<LogoutListener>> mLogoutListeners;

	/**
	 * Both locks come from one ReentrantReadWriteLock: the callback walk takes the read lock,
	 * while registering and cancelling take the write lock.
	 */
	private ReentrantReadWriteLock.ReadLock mReadLock;
	private ReentrantReadWriteLock.WriteLock mWriteLock;

	static
	{
		self = new LogoutManagerImpl();
	}

	public static LogoutManager getInstance()
	{
		return self;
	}

	private LogoutManagerImpl()
	{

		mLogoutListeners = new HashSet<WeakReference<LogoutListener>>();
		ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
		mReadLock = lock.readLock();
		mWriteLock = lock.writeLock();
	}

	@Override
	public void logout()
	{
		INotificationManager.getInstance().hideAllNotifcation();
		// Listeners run before the HTTP client, web socket and config keys are removed, so inside
		// onFreeppLogout the session values are still present.
		callBackLogoutListener();
		Freepp.httpKit.destroyClient();
		WebSocketOperator.stopWebSocketService();
		Freepp.getConfig().remove("key.token");

		Freepp.getConfig().remove("key.sso.openid");
		Freepp.getConfig().remove("key.sso.account");
		Freepp.getConfig().remove("key.sso.expirerefresh");
		Freepp.getConfig().remove("key.sso.expiretime");
		Freepp.getConfig().remove("key.sso.nickname");
		Freepp.getConfig().remove("key.sso.refreshtoken");
		Freepp.getConfig().remove("key.sso.type");
		Freepp.getConfig().remove("key.sso.unionid");
		Freepp.getConfig().remove("key.sso.token");
		
		Freepp.getConfig().remove("callAgent");
		
		Freepp.getConfig().remove("refreshflag");

		Freepp.getConfig().remove("key.password.salt");

		// The event goes out last, after every session key is gone.
		notifyChangeProfile();
	}

	@Override
	public void changeAccount()
	{
		// Unlike logout, this leaves the token, the HTTP client and the web socket in place; it
		// posts USER_LOGOUT before wiping the database and profile keys.
		notifyChangeProfile();
		FreeppDb.getInstance().clearDataBase();
		Freepp.getConfig().remove("key.current.profile.id");
		Freepp.getConfig().remove("key.profile.name");
		Freepp.getConfig().remove("key.profile.color");
		Freepp.getConfig().remove("key.profile.avatar");
		Freepp.getConfig().remove("key.last.message.time");
		Freepp.getConfig().remove("key.last.event.time");
		Freepp.getConfig().remove("key.last.history.time");
		Freepp.getConfig().remove("key.last.message.start.time");
		Freepp.getConfig().remove("key.last.event.start.time");
		Freepp.getConfig().remove("key.last.history.start.time");
		Freepp.getConfig().remove("key.last.UpdateFriendList.time");
		Freepp.getConfig().remove("key.last.login.time");
		Freepp.getConfig().remove("key.last.message.seq");
		Freepp.getConfig().remove("key.skip.upload.time");
		Freepp.getConfig().remove("key.need.add.time.for.insert.friend");
		Freepp.getConfig().remove("key.is.device.list.changed");
		Freepp.getConfig().remove("key.update.account.properties");
		Freepp.getConfig().remove("key.password.salt");
	}

	@Override
	public void setLogoutListener(LogoutListener listener)
	{
		mWriteLock.lock();
		try
		{
			mLogoutListeners.add(new WeakReference<LogoutManager.LogoutListener>(listener));
		}
		finally
		{
			mWriteLock.unlock();
		}

	}

	@Override
	public void cancelLogoutListener(LogoutListener listener)
	{
		mWriteLock.lock();
		try
		{
			// Walks every entry and removes each one whose live referent equals the listener, so
			// duplicate registrations all go; the iterator's remove keeps the walk valid while the
			// set shrinks.
			if (mLogoutListeners != null)
			{
				LogoutListener listenertmp;
				Iterator<WeakReference<LogoutListener>> it = mLogoutListeners.iterator();
				while (it.hasNext())
				{
					listenertmp = it.next().get();
					if (listenertmp != null)
					{
						if (listenertmp.equals(listener))
						{
							it.remove();
						}
					}
				}
			}
		}
		finally
		{
			mWriteLock.unlock();
		}

	}

	private void callBackLogoutListener()
	{
		// A listener must not register or cancel from inside onFreeppLogout. This thread holds the
		// read lock, and ReentrantReadWriteLock cannot upgrade it to the write lock.
		mReadLock.lock();
		try
		{
			LogoutListener listenertmp;
			if (mLogoutListeners != null)
			{
				Iterator<WeakReference<LogoutListener>> it = mLogoutListeners.iterator();
				while (it.hasNext())
				{
					listenertmp = it.next().get();
					if (listenertmp != null)
					{
						listenertmp.onFreeppLogout();
					}
				}
			}
		}
		finally
		{
			mReadLock.unlock();
		}
	}

	/**
	 * Reads four values, clears the whole config and writes back only the non-empty ones. The
	 * country index returns only when above zero, so both 0 and the -1 default are dropped.
	 */
	private void saveNoDeleteData(SharedPreferencesUtil config)
	{
		String outboundRouteId = config.getString("key.outbound.routid", null);
		String ccode = config.getString("key.cur.account.ccode", null);
		String mobile = config.getString("key.cur.account.mobile", null);
		int countryIndex = config.getInt("key.register.country.index", -1);
		config.clear();
		if (!TextUtils.isEmpty(outboundRouteId))
		{
			config.put("key.outbound.routid", outboundRouteId);
		}
		if (!TextUtils.isEmpty(ccode))
		{
			config.put("key.cur.account.ccode", ccode);
		}
		if (!TextUtils.isEmpty(mobile))
		{
			config.put("key.cur.account.mobile", mobile);
		}
		if (countryIndex > 0)
		{
			config.put("key.register.country.index", countryIndex);
		}
	}

	@Override
	public void doReLogin(Activity activity)
	{
		// The whole logout finishes before the welcome activity is started from the given
		// activity.
		logout();
		Intent intent = new Intent(activity, WelcomePortalActivity.class);
		activity.startActivity(intent);
	}

	private void notifyChangeProfile()
	{
		Message message = Message.obtain();
		message.what = SystemNotificationMessage.USER_LOGOUT;
		// The bundle carries no fields; receivers go by message.what alone.
		Bundle data = new Bundle();
		message.setData(data);
		sendMessage(message);
	}

	/**
	 * send a UI broadcast event
	 */
	private void sendMessage(Message message)
	{
		// Every message from this class is posted under this one topic string.
		UiEventCenter.post("SYSTEM_NOTIFICATION_TOPIC", message);
	}

	@Override
	public void clearData()
	{
	}

}
