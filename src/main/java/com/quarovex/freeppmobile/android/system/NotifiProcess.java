/*
 * Static helpers that send broadcasts named by the NotifiProcessAction constants, carrying values
 * read from Freepp's config. Each broadcast is restricted to this app's package by setPackage, so
 * only the app's own receivers get it. dial is the exception: it calls UiOtherOperator directly
 * instead of broadcasting. prepareDaemon runs the same client, connect and heartbeat sequence that
 * FreeppLoaderService.initClient runs, adding a logo check and a profile check.
 */
package com.quarovex.freeppmobile.android.system;

import android.content.Intent;
import android.os.Bundle;

import com.quarovex.freeppmobile.android.manager.impl.OutboundWelcomeManager;

public class NotifiProcess implements NotifiProcessAction {
	static String TAG =NotifiProcess.class.getSimpleName();
    public static void fpsConnect(){
    	sendBroanCastReciver(ACTION_FPS_CONNECT);
    }

    
    /**
     * Here an unset FPS port defaults to 1183, while initClient treats an unset port as 0 and
     * skips setup.
     */
    public static void fpsCreateClient(){
    	Intent  intent =new  Intent(ACTION_FPS_CREATE_CLIENT);
    	Bundle bundle =new Bundle();
    	bundle.putString("key.fps.ip", Freepp.getConfig().getString("key.fps.ip", null));
    	bundle.putString("key.cur.account.e164", Freepp.getConfig().getString("key.cur.account.e164", null));
    	bundle.putInt("key.fps.port",Freepp.getConfig().getInt("key.fps.port", 1183));
    	intent.putExtras(bundle);
    	intent.setPackage(Freepp.context.getPackageName());
    	 Freepp.context.sendBroadcast(intent);
    }
    
    public static void fpsDisConnect(){
    	sendBroanCastReciver(ACTION_FPS_DISCONNECT);
    }
    
    public static void fpsPing(){
    	sendBroanCastReciver(ACTION_FPS_PING);
    }


    public static void dial(String number) {
    	UiOtherOperator.dail(number);
    }
    
    public static void restoreCallUi(){
    	sendBroanCastReciver(ACTION_RESTART_CALL_UI);
    }


	public static void dial(String number, String via) {
		UiOtherOperator.dail(number, via);
	}

	/**
	 * Broadcasts the mobile and MEC addresses and the current number. Missing values travel as
	 * null or 0, since no check is made here.
	 */
	public static void setHttpClientIp() {
		String mobileIp = Freepp.getConfig().getString("key.mobile.ip", null);
		int mobilePort = Freepp.getConfig().getInt("key.mobile.port", 0);
		String mecIp = Freepp.getConfig().getString("key.mec.ip", null);
		int mecPort = Freepp.getConfig().getInt("key.mec.port", 0);
		String currentNumber = Freepp.getConfig().getString("key.cur.account.e164", null);
    	Intent intent = new Intent(ACTION_SET_HTTPCLIENT);
    	Bundle bundle = new Bundle();
    	bundle.putString("key.mobile.ip", mobileIp);
    	bundle.putInt("key.mobile.port", mobilePort);
    	bundle.putString("key.mec.ip", mecIp);
    	bundle.putInt("key.mec.port", mecPort);
    	bundle.putString("key.cur.account.e164", currentNumber);
    	intent.putExtras(bundle);
    	intent.setPackage(Freepp.context.getPackageName());
    	Freepp.context.sendBroadcast(intent);
	}

    /**
     * Shared sender for actions without extras; the package restriction keeps the broadcast inside
     * this app.
     */
    protected static void sendBroanCastReciver(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(Freepp.context.getPackageName());
        Freepp.context.sendBroadcast(intent);
    }
    
    public static void sendPushTelSignaling(String jsonStr) {
    	 Intent intent = new Intent(ACTION_PUSH_TELSIGNALING);
    	 intent.putExtra(EXTRA_PUSH_SIGNAL, jsonStr);
    	 intent.setPackage(Freepp.context.getPackageName());
    	 Freepp.context.sendBroadcast(intent);
    }

	/**
	 * Sends config changes to the file named "freepp_config_daemon" by default.
	 */
	public static void uiConfigFileChange(String key, Object value) {
		uiConfigFileChange("freepp_config_daemon", key, value);
	}

	public static void uiConfigFileChange(String demonConfigFile, String key, Object value) {
		Intent intent = new Intent(ACTION_UICONFIGFILE_CHANGE);
		Bundle bundle = new Bundle();
		bundle.putString("filename", demonConfigFile);
		bundle.putString("key", key);
		// Each value is turned into a string and parsed back into its own type; for example,
		// Integer 5 becomes "5" and goes out through putInt as 5. A null value, or a type other
		// than Integer, String, Float, Boolean or Long (such as Double), leaves "value" out, and
		// the broadcast carries only the filename and key.
		if (null != value) {
			String valueStr = String.valueOf(value);
			if (value instanceof Integer) {
				bundle.putInt("value", Integer.parseInt(valueStr));
			} else if (value instanceof String) {
				bundle.putString("value", valueStr);
			} else if (value instanceof Float) {
				bundle.putFloat("value", Float.parseFloat(valueStr));
			} else if (value instanceof Boolean) {
				bundle.putBoolean("value", Boolean.parseBoolean(valueStr));
			} else if (value instanceof Long) {
				bundle.putLong("value", Long.parseLong(valueStr));
			}
		}
		 intent.putExtras(bundle);
		 intent.setPackage(Freepp.context.getPackageName());
		 Freepp.context.sendBroadcast(intent);
	}

	public static void notifyGetMessageSucess() {
		sendBroanCastReciver(ACTION_GETMESSAGE_SUCCESS);
	}

	/**
	 * Unlike initClient, this checks no stored value: missing IPs go through as null, and missing
	 * ports default to 80. Only then are the broadcasts, heartbeat and profile check issued.
	 */
	public static void prepareDaemon() {
		Freepp.http_kit.initSubClient(Freepp.getConfig().getString("key.mobile.ip", null),
				Freepp.getConfig().getInt("key.mobile.port", 80),
				Freepp.getConfig().getString("key.mec.ip", null),
				Freepp.getConfig().getInt("key.mec.port", 80));
		OutboundWelcomeManager.getInstence().asyCheckLogoIcon();
        NotifiProcess.setHttpClientIp();
		NotifiProcess.fpsCreateClient();
		NotifiProcess.fpsConnect();
		Freepp.startHeartbeat();
		Freepp.http_kit.checkProfile();
	}
}
