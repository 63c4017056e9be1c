/*
 * Carries out the bridge requests. Location, image choosing, network type, QR code and Wi-Fi
 * requests go through JsApiHelper to a separate screen. Preview, record and voice requests instead
 * write state and result keys into the request JSON and complete the handler with it at once. The
 * public-key request passes the handler to JssdkManager. The device UUID is derived from telephony
 * and settings identifiers, and closing the web view finishes the hosting activity.
 */
package com.elvefen.faces.android.utility.jssdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elvefen.faces.android.manager.JssdkManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.mms.MsgRuleWebViewActivity;
import com.elvefen.faces.android.utility.jssdk.JsApiHelper.JsJsonKey;
import com.elvefen.faces.android.utility.jssdk.JsApiHelper.JsType;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class JsApi_Impl {
	
	private static final String TAG = "JSAPI_Impl";

	private Context mContext;

	public JsApi_Impl(Context c) {
		this.mContext = c;
	}

	public static void handlerComplete(CompletionHandler handler,JSONObject ret){
		handler.complete(ret);
	}
	
	/**
	 * Starts the camera capture screen without waiting for a result and returns " Camera ", with s
	 * in front when withPrefix is true.
	 */
	public String JA_LaunchCamera(String s, boolean withPrefix) {

		Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
    	mContext.startActivity(i);
    	
		if (withPrefix)
			return s + " Camera ";
		else
			return " Camera ";
	}
	
	public void JA_GetLocation(JSONObject jsJson, CompletionHandler handler){

		JsApiHelper.startJsApiActivity(mContext,jsJson,handler,JsType.GET_LOCATION);
	}
	
	public void JA_OpenLocation(JSONObject jsJson, CompletionHandler handler){
		JsApiHelper.startJsApiActivity(mContext,jsJson,handler,JsType.OPEN_LOCATION);
	}

	public void JA_ChooseImage(JSONObject jsJson, CompletionHandler handler){
		JsApiHelper.startJsApiActivity(mContext,jsJson,handler,JsType.CHOOSE_IMAGE);
	}
	
	/**
	 * The reply is the caller's own object with state "ok" and a result message added. If
	 * "current" is missing or not an array, getJSONArray throws and both puts are skipped, yet the
	 * handler still completes with the unchanged request.
	 */
	public void JA_PreviewImage(JSONObject jsJson, CompletionHandler handler){

		try  {
			Log.d(TAG, "JA_PreviewImage(): current:" + jsJson.getJSONArray("current"));
			jsJson.put(JsJsonKey.STATE, JsJsonKey.OK);
			jsJson.put(JsJsonKey.RESULT, "Open Image files success");
		} catch (JSONException e) {
			Log.e(TAG, "unexpected JSON exception", e);
		}
		handler.complete(jsJson);
	}

	public void JA_GetNetworkType(JSONObject jsJson, CompletionHandler handler){
		JsApiHelper.startJsApiActivity(mContext,jsJson,handler,JsType.GET_NETWORK_TYPE);
	}

	public void JA_StartRecord(JSONObject jsJson, CompletionHandler handler){

		try  {
			Log.d(TAG, "JA_StartRecord()");
			jsJson.put(JsJsonKey.STATE, JsJsonKey.OK);
			jsJson.put(JsJsonKey.RESULT, "recording");
		} catch (JSONException e) {
			Log.e(TAG, "unexpected JSON exception", e);
		}
		handler.complete(jsJson);
	}

	public void JA_StopRecord(JSONObject jsJson, CompletionHandler handler){

		try  {
			Log.d(TAG, "JA_StopRecord()");
			jsJson.put(JsJsonKey.STATE, JsJsonKey.OK);
			jsJson.put(JsJsonKey.RESULT, "/sdcard/DCIM/Camera/12345.wav");
		} catch (JSONException e) {
			Log.e(TAG, "unexpected JSON exception", e);
		}
		handler.complete(jsJson);
	}

	public void JA_PlayVoice(JSONObject jsJson, CompletionHandler handler){

		try  {
			Log.d(TAG, "JA_PlayVoice()");
			jsJson.put(JsJsonKey.STATE, JsJsonKey.OK);
			jsJson.put(JsJsonKey.RESULT, "playing");
		} catch (JSONException e) {
			Log.e(TAG, "unexpected JSON exception", e);
		}
		handler.complete(jsJson);
	}

	public void JA_PauseVoice(JSONObject jsJson, CompletionHandler handler){
		
		try  {
			Log.d(TAG, "JA_PauseVoice()");
			jsJson.put(JsJsonKey.STATE, JsJsonKey.OK);
			jsJson.put(JsJsonKey.RESULT, "pausing");
		} catch (JSONException e) {
			Log.e(TAG, "unexpected JSON exception", e);
		}
		handler.complete(jsJson);
	}

	public void JA_StopVoice(JSONObject jsJson, CompletionHandler handler){
		
		try  {
			Log.d(TAG, "JA_StopVoice()");
			jsJson.put(JsJsonKey.STATE, JsJsonKey.OK);
			jsJson.put(JsJsonKey.RESULT, "stop");
		} catch (JSONException e) {
			Log.e(TAG, "unexpected JSON exception", e);
		}
		handler.complete(jsJson);
	}
	
	public void JA_GetQRcode(JSONObject jsJson, CompletionHandler handler){

		JsApiHelper.startJsApiActivity(mContext,jsJson,handler, JsType.GET_QR_CODE);
	}

	public void JA_CloseWebView(JSONObject jsJson, CompletionHandler handler){
		Log.d(TAG, "JA_CloseWebView()～");
		// The cast throws ClassCastException unless the bridge was built with a
		// MsgRuleWebViewActivity context. The handler is never completed here, since finishing the
		// activity ends the page.
		MsgRuleWebViewActivity currentActivity = (MsgRuleWebViewActivity) mContext;
		currentActivity.finish();
	}

	/**
	 * getString throws when "agid" or "ticketId" is missing. That exception is only logged and the
	 * handler is not completed, so the page gets no reply; otherwise JssdkManager receives the
	 * handler to answer.
	 */
	public void JA_getPublicKey(JSONObject jsJson, CompletionHandler handler){
		try  {
			String agId = jsJson.getString("agid");
			String ticketId = jsJson.getString("ticketId");
			Log.d(TAG, "JA_getPublicKey():agid "+agId+" ticketId:"+ticketId);
			JssdkManager.getInstance().requestTicketPublicKey(handler, agId, ticketId);
		} catch (JSONException e) {
			Log.e(TAG, "unexpected JSON exception", e);
		}
	}
	
	public void JA_GetCurrentWifi(JSONObject jsJson, CompletionHandler handler){
		JsApiHelper.startJsApiActivity(mContext,jsJson,handler,JsType.GET_WIFI);
	}

	@SuppressLint("NewApi")
	public void JA_GetAllWifi(JSONObject jsJson, CompletionHandler handler){
		JsApiHelper.startJsApiActivity(mContext,jsJson,handler,JsType.GET_ALL_WIFI);
	}
	
	/**
	 * The reply is the request object with state "ok" and result set to an object holding the
	 * single key "uuid".
	 */
	public void JA_GetDeviceUUID(JSONObject jsJson, CompletionHandler handler){
		
		String devUUID = getDevUUID();
		
		try  {
			JSONObject uuid = new JSONObject();
			uuid.put("uuid", devUUID);
		    jsJson.put(JsJsonKey.STATE, JsJsonKey.OK);
		    jsJson.put(JsJsonKey.RESULT, uuid);
		} catch (JSONException e) {
			Log.e(TAG, "unexpected JSON exception", e);
		}
		handler.complete(jsJson);
	}
	
	@SuppressLint("MissingPermission")
	public static String getDevUUID() {
		final TelephonyManager tm = (TelephonyManager) Freepp.context.getSystemService(Context.TELEPHONY_SERVICE);

		// Concatenating with "" turns a null from the service into the text "null", so the
		// hashCode calls below never meet null.
		final String tmDevice = "" + tm.getDeviceId();
		final String tmSerial = "" + tm.getSimSerialNumber();
		final String androidId = "" + android.provider.Settings.Secure.getString(Freepp.context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);

		// The hash of androidId gives the most significant 64 bits. The device-id hash, widened to
		// long and shifted left 32 bits, is OR-ed with the SIM serial hash to give the least
		// significant 64 bits. The same three inputs always yield the same UUID.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();

		return deviceId;
	}
	
	public static String getMacAddr() {
		WifiManager wifiManager = (WifiManager) Freepp.context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Returns the BSSID of the current Wi-Fi connection, which identifies the access point
		// rather than this device.
		String macAddress = wifiInfo.getBSSID();
		return macAddress;
	}
}
