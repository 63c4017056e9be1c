/*
 * Static helpers that pass UI requests to the daemon service through the binder proxy in
 * Freepp.daemInterface, and restart that service when the link fails. Every call first checks
 * Freepp.serviceConnection, which UiServiceConnection sets on connect and clears on disconnect, so
 * a proxy left over from a dropped service is not used. A RemoteException is logged and answered
 * with a restart, and the request itself is not retried. The three dail overloads all end in the
 * four-argument one.
 */
package com.elvefen.faces.android.system;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.elvefen.faces.android.manager.FreeppSDKEventManager;
import com.elvefen.faces.android.utility.FileLog;

public class UiOtherOperator implements OtherMessage{
	private static final String TAG = UiOtherOperator.class.getSimpleName();
	
	public static void dail(String number, String via){
		dail(number, via, null, null);
	}
	
	public static void localCountryCodeChanged(String cc){
		// With no connection the change is dropped, and unlike dail no restart is started.
		if(Freepp.serviceConnection != null){
			
			Bundle data = new Bundle();
			data.putString("cc", cc);
			try {
				Freepp.daemInterface.sendMessage(CHANGE_LOCAL_COUNTRYCODE, 0, data);
			} catch (RemoteException e) {
				FileLog.log_e(TAG, "localCountryCodeChanged failed.", e);
				restartDaemonService();
			}
		}
	}
	
	public static void dail(String number, String via, String country, String cc){
		if(Freepp.serviceConnection != null){
			FileLog.log(TAG, "dail number = " + number + ", via = " + via);
			Bundle data = new Bundle();
			data.putString("num", number);
			// Optional fields are added only when non-empty, so the bundle has no key for them
			// rather than an empty value.
			if(!TextUtils.isEmpty(cc)){
				data.putString("cc", cc);
			}
			if(!TextUtils.isEmpty(country)){
				data.putString("country", country);
			}
			if(!TextUtils.isEmpty(via)){
				data.putString("via", via);
			}
			try {
				Freepp.daemInterface.sendMessage(UI_DAIL, 0, data);
			} catch (RemoteException e) {
				FileLog.log_e(TAG, "uidail Failed", e);
				restartDaemonService();
			}
			
		}else{
			restartDaemonService();
		}
	}
	
	public static boolean isFreePPTalk(){
		// This version's daemon interface has no talk query: the call state is kept by
		// FreeppSDKEventManager in this process.
		if(Freepp.serviceConnection == null){
			restartDaemonService();
		}
		return FreeppSDKEventManager.isTalking;
	}
	
	public static String getIpFromCache(String domainName){
		if(Freepp.serviceConnection != null){
			try {
				return Freepp.daemInterface.getIpFromCache(domainName);
			} catch (RemoteException e) {
				FileLog.log(TAG, "uidail Failed" + e.getMessage());
				restartDaemonService();
			}
		}
		// Null means either that there was no connection or that the remote call failed, and
		// callers cannot tell these apart.
		return null;
	}
	
	public static void save(String domainName, String ip){
		if(Freepp.serviceConnection != null){
			try {
				Freepp.daemInterface.saveDNSCache(domainName, ip);
			} catch (RemoteException e) {
				FileLog.log(TAG, "uidail Failed" + e.getMessage());
				restartDaemonService();
			}
		}
	}
	
	public static void dail(String number){
		dail(number, null);
	}
	
	/**
	 * restart daemon process
	 */
	private static void restartDaemonService(){
		FileLog.log(TAG, "restartDaemonService");
		//1.start service
		Intent action = new Intent(Freepp.context, DaemonService.class);
		// Starting the service before binding keeps it running after an unbind. Each restart binds
		// with a fresh UiServiceConnection, which puts the new proxy into Freepp once it connects.
		Freepp.context.startService(action);
		
		//2.bind service
		Freepp.context.bindService(new Intent(Freepp.context, DaemonService.class), new UiServiceConnection(), Context.BIND_AUTO_CREATE);
	}
}
