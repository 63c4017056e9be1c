/*
 * Mirrors the system call log into the app's own store and keeps it current. loadSystemCallLog
 * imports entries, stores a sync time under "key.call.log.sync.time" and registers a content
 * observer on the call_log provider. On each change the observer runs compareCalllogID, which
 * hands the stored time to the DAO and replaces it with the current time, then notifies a weakly
 * held UI handler and posts an event. delAllCallLog resets that time; the query and delete methods
 * delegate to CallLogDao.
 */
package com.quarovex.freeppmobile.android.manager.impl;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.quarovex.freeppmobile.android.config.Config;
import com.quarovex.freeppmobile.android.db.dao.CallLogDao;
import com.quarovex.freeppmobile.android.entity.Calllog;
import com.quarovex.freeppmobile.android.system.Freepp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CallLogManager {
	public static final String TAG = CallLogManager.class.getSimpleName();
	/**
	 * Message code sent both to the bound handler and to the event center on every observed
	 * change.
	 */
	public static final int CALLLOG_SYS_CHANGE = 9000001;
	private Config config = Freepp.getConfig();
	/**
	 * With a null Handler, ContentObserver delivers onChange on an arbitrary thread, not the UI
	 * thread.
	 */
	private SysCalllogContentObserver sysCalllogContentObserver = new SysCalllogContentObserver(null);
	private CallLogDao dao = new CallLogDao();
	private boolean observerRegistered;

	public class SysCalllogContentObserver extends ContentObserver {

		String TAG = "SMSCalllogContentObserver";

		public SysCalllogContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// The store is brought up to date before listeners are told, so they read the new
			// rows.
			compareCalllogID();
			// The handler may never have been bound or may have been collected; then only the
			// event-center post is made.
			if (handler != null && handler.get() != null) {
				handler.get().sendEmptyMessage(CALLLOG_SYS_CHANGE);
			}
			UiEventCenter.post("CALLLOG_IN_EVENT_CENTER",
					CALLLOG_SYS_CHANGE);
		}
	}

	/**
	 * Held weakly, so this manager does not keep a bound UI handler reachable.
	 */
	private WeakReference<Handler> handler;

	private static CallLogManager callLogManager;

	private CallLogManager() {
	}

	public static CallLogManager getInstance() {
		if (callLogManager == null) {
			callLogManager = new CallLogManager();
		}
		return callLogManager;
	}

	/**
	 * The flag makes repeated calls no-ops until unRegisterCalllogObserver clears it.
	 */
	public synchronized void registerCalllogDataObserver() {
		if (!observerRegistered) {
			observerRegistered = true;
			Uri CalllogUri = Uri.parse("content://call_log");
			Freepp.context.getContentResolver().registerContentObserver(CalllogUri, true, sysCalllogContentObserver);
		}
	}

	public synchronized void unRegisterCalllogObserver() {
		Freepp.context.getContentResolver().unregisterContentObserver(sysCalllogContentObserver);
		observerRegistered = false;
	}

	public List<Calllog> queryCallLog(int count) {
		return dao.queryFreePPCallLog(count);
	}

	public boolean queryIsCallLogEmpty() {
		return dao.isCallLogEmpty();
	}
	
	public List<Calllog> queryAllFreePPCallLog() {
		return dao.queryAllFreePPCallLog();
	}

	public List<Calllog> queryCallLog() {
		return dao.queryFreePPCallLog();
	}

	public void loadSystemCallLog(long time) {
		
		long curDate = System.currentTimeMillis();
		dao.loadSysCalllog(time);

		config.put("key.call.log.sync.time", curDate);
		// The sync time is stored before the observer starts, so the first change compares against
		// the start of this load.
		registerCalllogDataObserver();
	}

	public Calllog getLatestFreeppCallLog() {
		Calllog calllog;
		calllog = dao.getLastFreeppCalllog();
		return calllog;
	}

	public Calllog getSingleCallLog(long id) {
		return dao.getSingleCallLog(id);
	}

	public boolean addFreeppCallLog(Calllog data) {
		return dao.addCallLog(data);
	}
	
	public void delCallLog(int id){
		dao.delFreePPCalllog(id);
	}

	public void delCallLog(int[] ids) {
		dao.delFreePPCalllog(ids);
	}

	/**
	 * With cleanFreepCalllog true the sync time becomes now; with false it becomes 0, so the next
	 * compareCalllogID passes 0 to the DAO.
	 */
	public void delAllCallLog(boolean cleanFreepCalllog) {
		
		 dao.delAllCalllog();

		long l = 0;
		if (cleanFreepCalllog) {
			l = System.currentTimeMillis();
		}
		config.put("key.call.log.sync.time", l);
	}


	/**
	 * The current time is taken before the DAO call, so the next compare starts from the moment
	 * this one began.
	 */
	public void compareCalllogID() {
		long curDateNow = config.getLong("key.call.log.sync.time", 0);
		long curDate = System.currentTimeMillis();
		dao.compareCalllogID(curDateNow);
		config.put("key.call.log.sync.time", curDate);
	}

	/**
	 * Each call replaces the previous binding; only the latest handler is notified.
	 */
	public synchronized void bindUiHandler(Handler uiHandler) {
		this.handler = new WeakReference<Handler>(uiHandler);
	}
	
	public ArrayList<Calllog> queryCallLogByNumber(List<String> numbers) {
		return dao.queryCallLogByNumber(numbers);
	}
	
}
