/*
 * Checks a native request from page script and, if it passes, keeps its CompletionHandler in a
 * static map keyed by the request's JSON text. It then starts an activity through an implicit
 * intent that carries the request type and that same JSON text. Because the map key and the intent
 * extra are the same string, the started screen can pair the request with its waiting handler. The
 * nested interfaces hold the shared intent keys, request types, JSON keys and result codes.
 */
package com.elvefen.faces.android.utility.jssdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elvefen.faces.android.entity.JsApi.ChooseImage;
import com.elvefen.faces.android.utility.Print;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsApiHelper{
	private static final String TAG = "JsApiHelper";

	public interface JsKey {
		String INTENT_TYPE 		= "intent.type";
		String INTENT_PARAMETER = "intent.parameter";
		String INTENT_IMAGE_SOURCE = "intent.image.source";
		
		String ALBUM = "album";
		String CAMERA = "camera";
	}

	/**
	 * Shared by all callers and not synchronized; a later request with identical JSON text
	 * replaces the earlier handler under that key.
	 */
	public static Map<String, CompletionHandler> jsApiMap = new HashMap<String, CompletionHandler>();
	public interface JsType {
		String CHOOSE_IMAGE		= "choose.image";
		String GET_NETWORK_TYPE = "get.network.type";
		String GET_LOCATION		= "get.location";
		String OPEN_LOCATION	= "open.location";
		String PREVIEW_IMAGE	= "preview.image";
		String START_RECORD		= "start.record";
		String STOP_RECORD		= "stop.record";
		String PLAY_VOICE		= "play.voice";
		String PAUSE_VOICE		= "pause.voice";
		String STOP_VOICE		= "stop.voice";
		String GET_QR_CODE		= "get.qr.code";
		String GET_WIFI			= "get.wifi";
		String GET_ALL_WIFI		= "get.all.wifi";
	}

	public interface JsResult {
		int GET_LOCATION = 0x00;
		int OPEN_LOCATION = 0x01;
		int CHOOSE_IMAGE_ALBUM = 0x02;
		int PREVIEW_IMAGE = 0x03;
		int GET_NETWORK_TYPE = 0x04;
		int START_RECORD = 0x05;
		int STOP_RECORD = 0x06;
		int PLAY_VOICE = 0x07;
		int PAUSE_VOICE = 0x08;
		int STOP_VOICE = 0x09;
		int GET_QR_CODE = 0x0A;
		int CHOOSE_IMAGE_CAMERA = 0x0B;
		int GET_WIFI = 0x0C;
		int GET_ALL_WIFI = 0x0D;
	}
	public interface JsJsonKey {
		String RESULT 		= "result";
		String MESSAGE 		= "message";
		String STATE 		= "state";
		String COUNT 		= "count";
		String SOURCE_TYPE 	= "sourceType";

		String OK 			= "ok";
		String FAIL 		= "fail";
		String INITIAL 		= "initial";
		String NET_WORK_TYPE = "networkType";

		String LATITUDE 		= "latitude";
		String LONGITUDE 		= "longitude";
	}

	public static Map<String, CompletionHandler> getJsApiMap(){
		return jsApiMap;
	}

	public static void addNewJs(String jsJsonStr, CompletionHandler handler){
		jsApiMap.put(jsJsonStr.toString(), handler);
	}

	/**
	 * The check runs first. On failure the method returns without storing the handler, starting
	 * anything or calling the handler, so the page gets no reply. The handler is stored before the
	 * activity starts so the entry exists when the screen opens.
	 */
	public static void startJsApiActivity(Context context, JSONObject jsJson, CompletionHandler handler,String jsType){
		if(!JsApiCheck(jsJson, jsType)){
			return;
		}
		addNewJs(jsJson.toString(), handler);
		Intent intent = new Intent(START_JS_API_ACTIVITY);
		intent.putExtra(JsKey.INTENT_TYPE, jsType);
		intent.putExtra(JsKey.INTENT_PARAMETER, jsJson.toString());
		context.startActivity(intent);
	}

	private static boolean JsApiCheck(JSONObject jsJson,String jsType){
		boolean result = false;
		// Only types with a case that assigns result can pass. The preview, record and voice
		// types, and any unknown type, leave result false. A null jsType throws
		// NullPointerException in the string switch.
		switch (jsType) {
		case JsType.OPEN_LOCATION:
			result = isOpenLocation(jsJson);
			break;
		case JsType.CHOOSE_IMAGE:
			result = isChooseImage(jsJson);
			break;
		case JsType.GET_NETWORK_TYPE:
			result = isGetNetworkType(jsJson);
			break;
		case JsType.GET_LOCATION:
			result = isGetLocation(jsJson);
			break;
		case JsType.GET_QR_CODE:
			result = isGetQRCode(jsJson);
			break;
		case JsType.GET_WIFI:
			result = isGetWifi(jsJson);
			break;
		case JsType.GET_ALL_WIFI:
			result = isGetWifi(jsJson);
			break;
		case JsType.PREVIEW_IMAGE:
			break;
		case JsType.START_RECORD:
			break;
		case JsType.STOP_RECORD:
			break;
		case JsType.PLAY_VOICE:
			break;
		case JsType.PAUSE_VOICE:
			break;
		case JsType.STOP_VOICE:
			break;
		default:	
			break;
		}
		return result;
	}
	private static boolean isGetWifi(JSONObject jsJson) {
		return true;
	}
	private static boolean isGetQRCode(JSONObject jsJson) {
		return true;
	}
	private static boolean isGetLocation(JSONObject jsJson) {
		return true;
	}
	private static boolean isGetNetworkType(JSONObject jsJson) {
		return true;
	}
	/**
	 * Passes only when "result" holds a non-empty latitude and a non-empty longitude. optString
	 * returns an empty string for a missing key, which also fails, so
	 * {"result":{"latitude":"25.0"}} fails for lack of longitude.
	 */
	private static boolean isOpenLocation(JSONObject jsJson) {
		boolean result = true;
		try {
			JSONObject resultJson = jsJson.getJSONObject(JsJsonKey.RESULT);
			if(TextUtils.isEmpty(resultJson.optString(JsJsonKey.LATITUDE))){
				result = false;
			}
			if(TextUtils.isEmpty(resultJson.optString(JsJsonKey.LONGITUDE))){
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(!result){
			Print.e(TAG, "JsApiCheck() - isGetLocation() ERROR !");
		}
		return result;
	}
	/**
	 * Requires a count of at least 1, at least one source type and a state equal to "initial".
	 * Each failed rule clears result, but every rule is still checked.
	 */
	private static boolean isChooseImage(JSONObject jsJson) {
		ChooseImage chooseImage = new ChooseImage(jsJson);
		boolean result = true;
		if(chooseImage.getCount() < 1){
			result = false;
		}
		if(chooseImage.getSourceType().size() < 1){
			result = false;
		}
		if(!(chooseImage.getState().equals(JsJsonKey.INITIAL))){
			result = false;
		}
		if(!result){
			Print.e(TAG, "JsApiCheck() - isChooseImage() ERROR !");
		}
		return result;
	}
	/**
	 * The action of the implicit intent. Some activity must declare a matching intent filter, or
	 * startActivity throws ActivityNotFoundException.
	 */
	public static String START_JS_API_ACTIVITY = "com.quarovex.freeppmobile.android.action.navi.to.js.api";
}
