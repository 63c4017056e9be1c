/*
 * Runs one native request for a js sdk page and reports back exactly once before finishing.
 * Network type, location, Wi-Fi and opening a map answer inside onCreate. Image choice and QR
 * scanning start another screen and answer from onActivityResult. Every path, including exceptions
 * and cancelled screens, ends in answer(), which removes the page's handler from JsApiHelper's
 * map. mPhotoPath is the only state that must survive recreation while the camera is on top.
 */
package com.elvefen.faces.android.utility.jssdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.elvefen.faces.android.entity.JsApi.ChooseImage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.gallery.GalleryThumbnailsMainActivity;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.GalleryUtils;
import com.elvefen.faces.android.utility.NetworkDetector;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.jssdk.JsApiHelper.JsJsonKey;
import com.elvefen.faces.android.utility.jssdk.JsApiHelper.JsKey;
import com.elvefen.faces.android.utility.jssdk.JsApiHelper.JsResult;
import com.elvefen.faces.android.utility.jssdk.JsApiHelper.JsType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import zl.view.activity.CaptureActivity;

/**
 * The translucent screen, without a layout, that JsApiHelper.startJsApiActivity starts with
 * START_JS_API_ACTIVITY: it does the work of the JsType in JsKey.INTENT_TYPE (itself, or through
 * the screen it opens for a result), answers the page's CompletionHandler that jsApiMap keeps under
 * the JSON text in JsKey.INTENT_PARAMETER with that JSON plus JsJsonKey.STATE and RESULT, removes
 * the handler and finishes.
 */
public class JsApiActivity extends Activity {
	private static final String TAG = "JsApiActivity";

	/**
	 * The page's JSON text, used both to rebuild the reply and as the map key of the waiting
	 * handler.
	 */
	private String mParameter;
	/**
	 * The file the camera is told to write to; it is answered back as the chosen image.
	 */
	private String mPhotoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the recreation check, so answer() can still find the handler after the
		// activity is rebuilt.
		mParameter = getIntent().getStringExtra(JsKey.INTENT_PARAMETER);
		if (savedInstanceState != null) {
			// Recreated while the screen it opened is on top: the result comes to onActivityResult.
			mPhotoPath = savedInstanceState.getString("photo.path");
			// Returning here keeps the request from being run a second time.
			return;
		}
		try {
			JSONObject jsJson = new JSONObject(mParameter);
			// A missing type makes the string switch throw, and the catch below answers that as a
			// failure.
			switch (getIntent().getStringExtra(JsKey.INTENT_TYPE)) {
			case JsType.GET_NETWORK_TYPE:
				String type = NetworkDetector.GetNetworkType();
				// A null or empty network type is reported as "none".
				answer(true, new JSONObject().put(JsJsonKey.NET_WORK_TYPE, TextUtils.isEmpty(type) ? "none" : type));
				break;
			case JsType.GET_LOCATION:
				getLocation();
				break;
			case JsType.OPEN_LOCATION:
				// The page sends the place under RESULT, and missing coordinates become empty
				// strings. Example: latitude 31.2 and longitude 121.5 give the URI geo:31.2,121.5.
				JSONObject at = jsJson.getJSONObject(JsJsonKey.RESULT);
				Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + at.optString(JsJsonKey.LATITUDE) + "," + at.optString(JsJsonKey.LONGITUDE)));
				// If no app handles geo URIs, the request fails without starting anything, since
				// startActivity would throw.
				if (map.resolveActivity(getPackageManager()) == null) {
					answer(false, null);
				} else {
					startActivity(map);
					// Success only means the map app was started; nothing comes back from it.
					answer(true, null);
				}
				break;
			case JsType.CHOOSE_IMAGE:
				chooseImage(new ChooseImage(jsJson));
				break;
			case JsType.GET_QR_CODE:
				startActivityForResult(new Intent(this, CaptureActivity.class), JsResult.GET_QR_CODE);
				break;
			case JsType.GET_WIFI:
				// Uses the application context for WifiManager; a null connection info is answered
				// as a failure.
				WifiInfo info = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
				answer(info != null, info == null ? null : wifi(info.getSSID(), info.getBSSID()));
				break;
			case JsType.GET_ALL_WIFI:
				List<ScanResult> results = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getScanResults();
				JSONArray all = new JSONArray();
				// Each network of the last scan becomes one SSID/BSSID object in the array, in
				// scan order.
				for (ScanResult result : results) {
					all.put(wifi(result.SSID, result.BSSID));
				}
				answer(true, all);
				break;
			default:
				answer(false, null);
				break;
			}
		} catch (Exception e) {
			Print.e(TAG, "js api " + getIntent().getStringExtra(JsKey.INTENT_TYPE) + " failed: " + e);
			// Any exception is answered as a failure, so the page is never left waiting.
			answer(false, null);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photo.path", mPhotoPath);
	}

	private void getLocation() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		// Takes the last known fix of the first enabled provider that has one. No new fix is
		// requested, so a device with no cached location fails at once.
		for (String provider : manager.getProviders(true)) {
			location = manager.getLastKnownLocation(provider);
			if (location != null) {
				break;
			}
		}
		if (location == null) {
			answer(false, null);
			return;
		}
		try {
			answer(true, new JSONObject().put(JsJsonKey.LATITUDE, location.getLatitude()).put(JsJsonKey.LONGITUDE, location.getLongitude()));
		} catch (Exception e) {
			answer(false, null);
		}
	}

	private void chooseImage(ChooseImage chooseImage) {
		// ALBUM in the source type wins over CAMERA; only a source without ALBUM opens the camera
		// directly.
		boolean album = chooseImage.getSourceType().contains(JsKey.ALBUM);
		if (album) {
			// The picker reads its limit from the shared config, as its other callers set it;
			// source 2 shows the albums only, 0 the camera cell too.
			Freepp.getConfig().put("key.gallery.select.max", chooseImage.getCount());
			Freepp.getConfig().put("key.gallery.select.type", false);
			Intent intent = new Intent(this, GalleryThumbnailsMainActivity.class);
			intent.putExtra(JsKey.INTENT_IMAGE_SOURCE, chooseImage.getSourceType().contains(JsKey.CAMERA) ? 0 : 2);
			startActivityForResult(intent, JsResult.CHOOSE_IMAGE_ALBUM);
		} else {
			FileChooser.createDirectory(SDCardUtil.IMAGE_PATH);
			// Example: a photo taken at millisecond 123 goes to IMAGE_PATH + "takephoto_123.jpg".
			// Locale.US keeps the digits ASCII whatever the device language.
			mPhotoPath = String.format(Locale.US, "%stakephoto_%d.jpg", SDCardUtil.IMAGE_PATH, System.currentTimeMillis());
			File file = new File(mPhotoPath);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".android7.fileprovider", file));
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			} else {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			}
			startActivityForResult(intent, JsResult.CHOOSE_IMAGE_CAMERA);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed screen of any request is answered as a failure.
		if (resultCode != RESULT_OK) {
			answer(false, null);
			return;
		}
		switch (requestCode) {
		case JsResult.CHOOSE_IMAGE_ALBUM:
			ArrayList<String> paths = data == null ? null : data.getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
			// An empty selection is answered as a failure, yet still carries the empty list as its
			// result.
			answer(paths != null && !paths.isEmpty(), paths == null ? null : new JSONArray(paths));
			break;
		case JsResult.CHOOSE_IMAGE_CAMERA:
			// The camera returns no data when given an output URI, so the path chosen beforehand
			// is answered.
			answer(true, new JSONArray().put(mPhotoPath));
			break;
		case JsResult.GET_QR_CODE:
			String text = data == null ? null : data.getStringExtra("scan_result");
			// No text is a failure; otherwise the text goes back as a string result.
			answer(text != null, text);
			break;
		default:
			answer(false, null);
			break;
		}
	}

	private static JSONObject wifi(String ssid, String bssid) {
		JSONObject json = new JSONObject();
		try {
			// The connected network's SSID comes wrapped in double quotes, so "\"Home\"" becomes
			// "Home". A null SSID becomes an empty string.
			json.put("SSID", ssid == null ? "" : ssid.replace("\"", "")).put("BSSID", bssid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/** Answers the page's handler once with its JSON plus the state and the result, and finishes. */
	private void answer(boolean ok, Object result) {
		// Removing the handler before answering means a second answer() finds nothing. If the
		// handler is already gone, the activity still finishes.
		CompletionHandler handler = JsApiHelper.getJsApiMap().remove(mParameter);
		if (handler != null) {
			try {
				JSONObject jsJson = new JSONObject(mParameter);
				jsJson.put(JsJsonKey.STATE, ok ? JsJsonKey.OK : JsJsonKey.FAIL);
				// putOpt leaves RESULT out when result is null, so failures carry only the state.
				// It replaces any RESULT the page sent, as OPEN_LOCATION's request does.
				jsJson.putOpt(JsJsonKey.RESULT, result);
				handler.complete(jsJson);
			} catch (Exception e) {
				Print.e(TAG, "answer failed: " + e);
			}
		}
		finish();
	}
}
