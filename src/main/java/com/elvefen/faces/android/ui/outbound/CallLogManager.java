package com.elvefen.faces.android.ui.outbound;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.elvefen.faces.android.config.Config;
import com.elvefen.faces.android.entity.Calllog;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.system.Freepp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CallLogManager
{

	public static final String TAG = "CallLogManager";
	public static final int CALLLOG_SYS_CHANGE = 9000001;
	private CallLogDao dao;
	private Config config;
	private SysCalllogContentObserver sysCalllogContentObserver;
	private boolean observerRegistered;
	/**
	 * Held weakly so the manager does not keep a UI Handler alive.
	 */
	private WeakReference<Handler> handler;
	private static CallLogManager callLogManager;

	private CallLogManager()
	{
		this.observerRegistered = false;
		this.config = Freepp.getConfig();
		// No Handler is given, so onChange is not posted through one.
		this.sysCalllogContentObserver = new SysCalllogContentObserver(null);
		this.dao = new CallLogDao();
	}
	
	/**
	 * Creates the instance on the first call; the check is not synchronized.
	 */
	public static CallLogManager getInstance(){
		if(callLogManager == null )
			callLogManager = new CallLogManager();
		
		return callLogManager;
	}

	public synchronized void registerCalllogDataObserver()
	{
		// The flag keeps the same observer from being registered twice; unRegisterCalllogObserver
		// clears it so a later load can register again.
		if (!observerRegistered)
		{
			observerRegistered = true;
			Uri mCalllogUri = Uri.parse("content://call_log");
			// notifyForDescendants is true, so changes under sub-URIs of the call log also trigger
			// onChange.
			Freepp.context.getContentResolver().registerContentObserver(mCalllogUri, true,
					sysCalllogContentObserver);

		}
	}

	public synchronized void unRegisterCalllogObserver()
	{
		Freepp.context.getContentResolver().unregisterContentObserver(sysCalllogContentObserver);
		observerRegistered = false;
	}
	public List<Calllog> queryCallLog(int num){
		
		return dao.queryFreePPCallLog(num);
		
	}
	public boolean queryIsCallLogEmpty(){
		return dao.isCallLogEmpty();
	}
	public List<Calllog> queryAllFreePPCallLog(){
		return dao.queryAllFreePPCallLog();
	}
	public List<Calllog> queryCallLog()
	{

		return dao.queryFreePPCallLog();
	}

	public void loadSystemCallLog(long newestFreepp)
	{

		long syncTime = System.currentTimeMillis();
		dao.loadSysCalllog(newestFreepp);
		// The sync time is saved before the observer is registered, so compareCalllogID measures
		// from the start of this load.
		config.put("key.call.log.sync.time", syncTime);
		this.registerCalllogDataObserver();

	}

	public Calllog getLatestFreeppCallLog()
	{

		return dao.getLastFreeppCalllog();
	}

	public Calllog getSingleCallLog(long id)
	{
		return dao.getSingleCallLog(id);

	}

	public boolean addFreeppCallLog(Calllog calllogItem)
	{

		return dao.addCallLog(calllogItem);
	}

	public void delCallLog(int id)
	{
		dao.delFreePPCalllog(id);
	}
	
	public void delCallLog(int[] array)
	{
		dao.delFreePPCalllog(array);
	}

	public void delAllCallLog(boolean isNeedsync)
	{
		dao.delAllCalllog();
		// With isNeedsync false, 0 is stored, so the next compareCalllogID gets 0 as its last sync
		// time.
		long syncTime = isNeedsync ? System.currentTimeMillis() : 0;
		config.put("key.call.log.sync.time", syncTime);
	}

	public void compareCalllogID()
	{

		// Defaults to 0 when no time was saved. The new time is read before the dao call and
		// stored after it.
		long lastSyncTime = config.getLong("key.call.log.sync.time", 0);
		long syncTime = System.currentTimeMillis();
		dao.compareCalllogID(lastSyncTime);
		config.put("key.call.log.sync.time", syncTime);

	}

	public class SysCalllogContentObserver extends ContentObserver
	{
		String TAG = "SMSCalllogContentObserver";

		public SysCalllogContentObserver(Handler handler)
		{
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange)
		{
			compareCalllogID();
			// The handler stays null until bindUiHandler, and its referent can be collected, so
			// both are checked.
			if (null != handler && handler.get() != null)
			{

				handler.get().sendEmptyMessage(CALLLOG_SYS_CHANGE);

			}
			// Posted whether or not a Handler is bound.
			UiEventCenter.post("CALLLOG_IN_EVENT_CENTER", CALLLOG_SYS_CHANGE);
		}
	}

	public synchronized void bindUiHandler(Handler callLogHandler)
	{
		this.handler = new WeakReference<Handler>(callLogHandler);
	}

	public ArrayList<Calllog> queryCallLogByNumber(List<String> faceNumber)
	{
		return dao.queryCallLogByNumber(faceNumber);
	}

}
