package com.elvefen.faces.android.system;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.elvefen.faces.android.call.CurrentCall;
import com.elvefen.faces.android.entity.Account;
import com.elvefen.faces.android.manager.impl.AccountManager;
import com.elvefen.faces.android.manager.impl.ContactManagerImpl;
import com.elvefen.faces.android.manager.impl.VcardManagerImpl;
import com.elvefen.faces.android.utility.Print;

/**
 * Handles broadcast-triggered work off the main thread; intents are processed one at a time on the
 * worker thread.
 */
public class FreeppBroadcastProcessService extends IntentService {
	private String TAG = getClass().getSimpleName();

	public FreeppBroadcastProcessService() {
		super("FreeppBroadcastProcessService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		Print.d(TAG, "action = " + action);
		if ("action.fps.message".equals(action)) {
			String msg = intent.getStringExtra("key.message.content");
			Print.i("FreeppBroadcastProcessService", intent.getAction() + ":" + msg);
			Account account = AccountManager.getInstance().getCurrentAccount();
			// Messages are fetched only when an account exists and a session is present; otherwise
			// the push is logged and dropped.
			if (null != account && AccountManager.getSession() != null) {
				Freepp.http_kit.retrieveMessage();
			}
		} else if ("action.daemonprocess.start".equals(action)) {
			if (!TextUtils.isEmpty(AccountManager.getSession())) {
				Freepp.http_kit.checkProfile();
				Freepp.http_kit.retrieveStickerPackageInfo();
			}
			UiSharePreferencesConfigMonitor.synAllKey();
		} else if ("action.new.call.sucess".equals(action)) {
			String number = intent.getStringExtra("key.number");
			// The number extra gates the work, but the callee number added comes from CurrentCall,
			// not from the extra.
			if (!TextUtils.isEmpty(number)) {
				ContactManagerImpl.getInstance().addFreeppNumber(CurrentCall.getCalleeE164Number());
				VcardManagerImpl.getInstances().loadVcard(number);
			}
		}
	}

}
