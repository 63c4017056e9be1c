/*
 * Broadcast receiver that turns cross-process actions into calls on CallManager, FpsOperator,
 * IaxOperator and the config stores. Each action string selects one branch. Anything unmatched
 * goes to CallManager.onIntentResponse, so a new action must be added above the final else or it
 * will be routed there. Some branches also rebuild the current account in CallUtil from the
 * database, using the e164 carried in the intent extras.
 */
package com.quarovex.freeppmobile.android.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.call.CallManager;
import com.quarovex.freeppmobile.android.call.CallUtil;
import com.quarovex.freeppmobile.android.call.IaxOperator;
import com.quarovex.freeppmobile.android.config.CamtalkVerificationCodeConfig;
import com.quarovex.freeppmobile.android.config.DaemonConfig;
import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.push.message.PushMessage;
import com.quarovex.freeppmobile.android.push.service.FpsOperator;
import com.quarovex.freeppmobile.android.utility.FileLog;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.SharedPreferencesUtil;

public class ProcessReciver extends BroadcastReceiver implements NotifiProcessAction{
	static String TAG = ProcessReciver.class.getSimpleName();
	

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		FileLog.log(TAG, "action = " + action);
		if("action.cross.process.fps.call.dail".equals(action)){
			String number = intent.getStringExtra("extra.number");
			String ownNumber = intent.getStringExtra("extra.own.number");
			Print.d(TAG, "ownNumber = " + ownNumber);
			Print.d(TAG, "number = " + number);
			// The dial goes ahead only when the caller supplied its own number, although that
			// value is used only for this check and for logging. The target number is not checked
			// here, and an absent via extra is passed on as null.
			if(TextUtils.isEmpty(ownNumber)){
				FileLog.log_w(TAG, "ownNumber was null.");
			} else {
				if(intent.hasExtra("extra.via")){
					String via = intent.getStringExtra("extra.via");
					CallManager.getInstance().dial(number, via);
				}else{
					CallManager.getInstance().dial(number, null);
				}
			}
		}else if("action.cross.process.push.telsignaling".equals(action)){
			Account account = CallUtil.getAccount();
			// The account is looked up in this order: the cached CallUtil account, then the e164
			// extra, then the e164 saved in DaemonConfig. If the database has no match, the push
			// message is dropped without being logged.
			if(account == null){
				String e164 = intent.getStringExtra("key.cur.account.e164");
				if(TextUtils.isEmpty(e164)){
					e164 = DaemonConfig.getInstance().getString("key.cur.account.e164", null);
				}
				account = AccountManager.getInstance().queryAccountFromDb(e164);
				if(account == null){
					return;
				}
				CallUtil.setAccount(account);
			}
			if(CallUtil.getAccount() != null){
				String msg = intent.getStringExtra("extra.push.signal");
				PushMessage pushMsg = PushMessage.build(msg);
				CallManager.getInstance().onReceivePushMessage(pushMsg);
			}
		}else if("action.cross.process.create.fps.client".equals(action)){
			Bundle bundle = intent.getExtras();
			String ip = bundle.getString("key.fps.ip");
			// A missing port extra falls back to 1183.
			int port = bundle.getInt("key.fps.port", 1183);
			String e164 = bundle.getString("key.cur.account.e164");
			FpsOperator.createClient(ip, port, e164);
		}else if("action.cross.process.fps.connect".equals(action)){
			FpsOperator.connect();
		}else if("action.cross.process.fps.reconnect".equals(action)){
			FpsOperator.reconnect();
		}else if("action.cross.process.fps.disconnect".equals(action)){
			// Disconnect also wipes DaemonConfig, the verification-code config and the mobile
			// host. The create.fps.client and set.httpclient branches are the ones here that
			// supply these values again.
			Print.w(TAG, "Clean DaemonConfig data.");
			DaemonConfig.getInstance().clear();
			FpsOperator.disconnect();
			CamtalkVerificationCodeConfig.getInstance().clear();
			CallManager.getInstance().resetMobileHost();
		}else if("action.cross.process.fps.ping".equals(action)){
			FpsOperator.ping();
		}else if("action.cross.process.set.iax.userinfor".equals(action)){
			IaxOperator.setCallerId();
		}else if("action.cross.process.start".equals(action)){
			//do nothing
		}else if("action.cross.process.set.httpclient".equals(action)){
			Bundle extras = intent.getExtras();
	    	String hostname = extras.getString("key.mobile.ip");
	    	int port = extras.getInt("key.mobile.port", 80);
	    	String httpip = extras.getString("key.mec.ip");
	    	int httpport = extras.getInt("key.mec.port", 80);
	    	
	    	// Both hosts must be non-empty or the mobile host is left unchanged, and each port
	    	// defaults to 80 when absent. For example, if only key.mec.ip is missing,
	    	// setMobileHost is not called at all.
	    	if(!TextUtils.isEmpty(hostname) && !TextUtils.isEmpty(httpip)){
	    		CallManager.getInstance().setMobileHost(hostname, port, httpip, httpport);
	    	}else{
	    		Print.w(TAG, "Set HttpClient error, because mec ip or mobile ip is null.");
	    	}
	    	
	    	// The account is refreshed even when the host check above failed. The caller id is
	    	// updated only when the e164 matches a stored account.
	    	String e164 = extras.getString("key.cur.account.e164");
	    	Account account = AccountManager.getInstance().queryAccountFromDb(e164);
	    	if(account != null){
	    		CallUtil.setAccount(account);
	    		IaxOperator.setCallerId();
	    	}
		}else if("action.restart.call.ui".equals(action)){
			CallManager.getInstance().restartCallUi();
		}else if("action.getmessage.success".equals(action)){
			OtherOperator.getMessageSucess();
		}else if("action.uiconfigfile.change".equals(action)){
			Bundle bundle = intent.getExtras();
			String filename = bundle.getString("filename");
			// The whole extras bundle is passed on, so the file name travels with the changed
			// values.
			new SharedPreferencesUtil(Freepp.context,filename).onUiConfigFileChange(bundle);
		}else{
			CallManager.getInstance().onIntentResponse(intent);
		}
	}
}
