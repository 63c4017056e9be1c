/*
 * Runs the start-up and refresh work of the UI side when started with an intent. Each run opens
 * the database, applies version fix patches, decides on a GCM request, and starts and binds the
 * daemon service if Freepp has no service connection yet. ACTION_REFRESH_DATA then only reloads
 * the call log from the beginning and resyncs contacts. Any other action, null included, registers
 * the HTTP and message listeners, sets up the server clients from stored addresses, starts contact
 * and call log loading, and then broadcasts ACTION_FREEPP_LOAD_COMPLETED unless the action was
 * ACTION_APPLICATION_START.
 */
package com.quarovex.freeppmobile.android.system;

import android.content.Context;
import android.content.Intent;

import com.quarovex.freeppmobile.android.db.FreeppDb;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.ProcessGetMessageResults;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.manager.impl.CallLogManager;
import com.quarovex.freeppmobile.android.manager.impl.ImportCamtalkDBImpl;
import com.quarovex.freeppmobile.android.manager.impl.MmsManager;
import com.quarovex.freeppmobile.android.manager.impl.OutboundWelcomeManager;
import com.quarovex.freeppmobile.android.manager.impl.StickerManager;
import com.quarovex.freeppmobile.android.manager.impl.SynToDbImpl;
import com.quarovex.freeppmobile.android.manager.impl.SynToServerImpl;
import com.quarovex.freeppmobile.android.manager.impl.UpgradeManager;
import com.quarovex.freeppmobile.android.manager.impl.VcardManagerImpl;
import com.quarovex.freeppmobile.android.utility.FileLog;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.gcm.GcmManager;

import java.util.ArrayList;
import java.util.List;

public class FreeppLoaderService extends FreePPIntentService {
	private static final String TAG = FreeppLoaderService.class.getSimpleName();
	public static final String ACTION_FREEPP_LOAD_COMPLETED = "action.freepp.load.completed";
	public static final String ACTION_FREEPP_LOAD_PROGRESS = "action.freepp.load.progress";
	public static final String ACTION_APPLICATION_START = "action.application.start";
	public static final String ACTION_REFRESH_DATA = "action.refresh.data";
	
	public static final String KEY_FREEPP_LOAD_PROGRESS = "key.freepp.load.progress";
	
	public FreeppLoaderService() {
		super("FreeppLoaderService");
	}
	
	/**
	 * Loads system call log entries from the stored last-sync time; with no stored time the
	 * default 0 passes the whole log range to loadSystemCallLog.
	 */
	private void prepareCallLog() {
		CallLogManager clm = CallLogManager.getInstance();
        long time = Freepp.getConfig().getLong("key.call.log.sync.time", 0);
        clm.loadSystemCallLog(time);
	}

	/**
	 * Builds the server clients only when all four addresses are stored: each IP non-null, rsPort
	 * non-null, and each int port non-zero (an unset port reads as 0, so any missing value skips
	 * the whole setup). The steps then run in order: the HTTP sub-client is created, the same
	 * addresses are broadcast, the FPS client is requested before the connect request, and the
	 * heartbeat starts last.
	 */
	private void initClient() {
		String rsIp = Freepp.getConfig().getString("key.rs.ip", null);
		String rsPort = Freepp.getConfig().getString("key.rs.port", null);
		String fpsIp = Freepp.getConfig().getString("key.fps.ip", null);
		int fpsPort = Freepp.getConfig().getInt("key.fps.port", 0);
		String mobileIp = Freepp.getConfig().getString("key.mobile.ip", null);
		int mobilePort = Freepp.getConfig().getInt("key.mobile.port", 0);
		String mecIp = Freepp.getConfig().getString("key.mec.ip", null);

		int mecPort = Freepp.getConfig().getInt("key.mec.port", 0);

		 if (rsIp != null && rsPort != null
		 && fpsIp != null && fpsPort != 0
		 && mobileIp != null && mobilePort != 0
		 && mecIp != null && mecPort != 0) {
			 Freepp.http_kit.initSubClient(mobileIp, mobilePort, mecIp, mecPort);
			 NotifiProcess.setHttpClientIp();
			 NotifiProcess.fpsCreateClient();
			 NotifiProcess.fpsConnect();
			 Freepp.startHeartbeat();
		 }		 
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    FreeppDb.getInstance();
	    
	    // do fix patch for a new version
		FixPatch.process(SystemInfo.getVersionCode());	
		// This must run before the version code is stored two lines below, because requestGcmId
		// compares the current code with the stored one; storing first would hide an upgrade.
		requestGcmId();
		Freepp.getCommonConfig().put("key.app.versioncode", SystemInfo.getVersionCode());
		 
		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}
		 
		// A null serviceConnection means the daemon is not bound yet. Both starting and binding
		// are done so the service keeps running beyond the binding.
		if (Freepp.serviceConnection == null) {
			Intent startService = new Intent(Freepp.context, DaemonService.class);
			Freepp.context.startService(startService);
			Intent bindService = new Intent(Freepp.context, DaemonService.class);
			Freepp.context.bindService(bindService, new UiServiceConnection(), Context.BIND_AUTO_CREATE);
		}

		final ContactManager.SynToDb synToDb = SynToDbImpl.getInstance();
        FileLog.log(TAG, "onHandleIntent action = " + action);
		// Resetting the sync time to 0 before prepareCallLog makes the reload cover the full call
		// log instead of only entries since the last sync.
		if (ACTION_REFRESH_DATA.equals(action)) {
		    Freepp.getConfig().put("key.call.log.sync.time", 0L);
		    prepareCallLog();
			synToDb.requestSyn();
		} else  {
		    
			initManagerListener();
			AccountManager am = AccountManager.getInstance();
			// Without a registered account, initClient is skipped, so no FPS connection or
			// heartbeat is set up during this run.
			boolean hasRegistered = am.hasRegisterd();
			if (hasRegistered) {
				initClient();
			}
			String csIp = Freepp.getConfig().getString("key.cs.ip", null);
			if (csIp != null) {
				Freepp.http_kit.initCsClient(csIp);
			}
			
			// A contact sync is started only when registerObserver returns true.
			boolean ret = synToDb.registerObserver();
			if (ret) {
				sysContact(synToDb);
			}
			
			prepareCallLog();
			
			OutboundWelcomeManager.getInstence();
			StickerManager.getInstances().handlerDefaultStickerPkg();
			Print.d(TAG, "action = " + action);
			// A null action also differs from ACTION_APPLICATION_START, so the completion
			// broadcast is sent for it too.
			if (!ACTION_APPLICATION_START.equals(action)) {
				Intent loadComplete = new Intent(ACTION_FREEPP_LOAD_COMPLETED);
				Freepp.context.sendBroadcast(loadComplete);
			}
		}
	}
	
	/**
	 * Runs requestSyn on a new non-daemon thread at normal priority, so the contact sync does not
	 * hold up the rest of onHandleIntent.
	 */
	private void sysContact(final ContactManager.SynToDb synToDb) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				synToDb.requestSyn();
			}
		});
		thread.setDaemon(false);
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}

	/**
	 * Registers the managers for HTTP callbacks, and binds message type codes to their handlers in
	 * ProcessGetMessageResults. The three types in the list go to MmsManager, and "IFM" goes to
	 * SynToServerImpl.
	 */
	private void initManagerListener() {
		HttpCallbackManager.getInstance().registListener(VcardManagerImpl.getInstances());
		HttpCallbackManager.getInstance().registListener(MmsManager.getInstance());
		HttpCallbackManager.getInstance().registListener(SynToServerImpl.getInstance());
		HttpCallbackManager.getInstance().registListener(StickerManager.getInstances());
		HttpCallbackManager.getInstance().registListener(UpgradeManager.getInstances());
		HttpCallbackManager.getInstance().registListener(AccountManager.getInstance());
		HttpCallbackManager.getInstance().registListener(ImportCamtalkDBImpl.getInstance());
		List<String> mmsTypes = new ArrayList<String>();
		mmsTypes.add("DTYM");
		mmsTypes.add("MRV");
		mmsTypes.add("MRD");
		ProcessGetMessageResults.getInstance().registerListeners(mmsTypes, MmsManager.getInstance());
		ProcessGetMessageResults.getInstance().registerListener("IFM", SynToServerImpl.getInstance());
	}
	
	/**
	 * Decides whether to start GCM registration. For example, a stored code of 41 against a
	 * current 42, or the default -1 on a first install, sets the flag true. A flag that was never
	 * written also reads as true, so GcmManager starts until something stores false.
	 */
	private void requestGcmId() {
		int currentVersionCode = SystemInfo.getVersionCode();
		int oldVersionCode = Freepp.getCommonConfig().getInt("key.app.versioncode", -1);
		if (currentVersionCode != oldVersionCode) {
			Freepp.getCommonConfig().put("key.need.request.gcmid", true);
		}
		
		if (Freepp.getCommonConfig().getBoolean("key.need.request.gcmid", true)) {
			GcmManager.getInstance().start(getApplicationContext());
		}
    }
}
