/*
 * Wraps the HTTP CGI interface of a Camtalk device at one host. Each public request method fills a
 * CamtalkCgiRequest with a URL, a method tag and a body, then hands it to a new
 * CamtalkRequestQuenu task. The task runs doGet, doPostJson or doPost in the background, adds a
 * cookie-fetch step after a successful login, and passes the CamtalkCgiResponse to processResilt,
 * which forwards it to the one listener set by setListener. Every connection carries the static
 * user agent and the static cookie, so a cookie set through one instance is sent by all instances.
 * The static dialog helpers and checkFWversion serve the screens that react to these responses.
 */
package com.quarovex.freeppmobile.android.ui.device.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.system.SystemInfo;
import com.quarovex.freeppmobile.android.ui.MainActivity;
import com.quarovex.freeppmobile.android.ui.device.CamtalkContactDeviceInfo;
import com.quarovex.freeppmobile.android.ui.device.CamtalkFunctionSettingAboutHelpActivity;
import com.quarovex.freeppmobile.android.ui.device.CamtalkInputPasswordActivity3;
import com.quarovex.freeppmobile.android.utility.FreePPAsyncTask;
import com.quarovex.freeppmobile.android.utility.Md5Util;
import com.quarovex.freeppmobile.android.utility.Print;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CamtalkCgiUtil {
	private static final String TAG = CamtalkCgiUtil.class.getSimpleName();
	/**
	 * Built once in the static block when the class loads, then sent on every connection by
	 * getHttpURLConnection.
	 */
	public static final String USER_AGENT_VALUE;
	public static final String POST_PARAMETER_KV_SPLITOR = "=";
	public static final String POST_PARAMETER_SPLITOR = "&";
	/**
	 * Charset for request bodies in doPostJson, for decoding every response in readInputStream,
	 * and for URL-encoding in encoding and decode.
	 */
	public static final String CHARSET = "UTF-8";
	
	/**
	 * Method tags stored in CamtalkCgiRequest.requestMethod. doInBackground compares them with
	 * equals, and any tag other than HTTP_GET and HTTP_POST_JSON falls through to the form post in
	 * doPost.
	 */
	private static final String HTTP_GET = "GET";
	private static final String HTTP_POST = "POST";
	private static final String HTTP_POST_JSON = "POST_JSON";

	/**
	 * The single receiver of every response from this instance. It is read when a task finishes,
	 * not when the request is queued, so replacing it redirects the results of requests still in
	 * flight; while it is null, results are dropped.
	 */
	private OnCamtalkCgiResponse listener;

	/**
	 * Result codes. AUTH_FAILED is written into the login JSON by doInBackground when index.htm
	 * returns no Set-Cookie header.
	 */
	public static final int SUCCESS = 0;
	public static final int AUTH_FAILED = 401;
	public static final int INVALID_ARGUMENTS = 300;
	public static final int SYSTEM_ERROR = 500;
	
	/**
	 * Header names are kept lowercase because doGet, doPost and doPostJson store every response
	 * header key lowercased, so these names can be looked up in httpReqponseHeader directly.
	 * Header values are lists, so a caller compares an element, such as the first, with the TRUE
	 * value.
	 */
	public static final String CAMTALK_TIMEOUT = "x-camtalk-session-timeout";
	public static final String CAMTALK_TIMEOUT_TRUE = "true";
	public static final String CAMTALK_UPGRADE = "x-camtalk-ota-upgrade";
	public static final String CAMTALK_UPGRADE_TRUE = "true";

	public void setListener(OnCamtalkCgiResponse lis) {
		this.listener = lis;
	}

	static {

		// Produces a user agent of the form FreePP/<version>(<model>; Android <os version>;
		// <language>), ending in "; en)" for an English default locale. The locale is read only
		// once, at class load, so a later locale change does not show here.
		StringBuilder userAgent = new StringBuilder();
		userAgent.append("FreePP/").append(SystemInfo.getVersionName())
				.append("(");
		userAgent.append(SystemInfo.getDeviceModel()).append("; ");
		userAgent.append("Android ").append(SystemInfo.getOsVersion())
				.append("; ");
		userAgent.append(Locale.getDefault().getLanguage()).append(")");
		USER_AGENT_VALUE = userAgent.toString();
		Print.v(TAG, "useragent = " + USER_AGENT_VALUE);
	}

	/**
	 * Full endpoint URLs, all fixed by the constructor from the device host. They are final, so
	 * one instance always talks to one host.
	 */
	private final String URL_LOGIN_CGI;
	private final String URL_LOGIN_INDEX;
	private final String URL_WBLIST;
	private final String URL_USBDISK;
	private final String URL_WLANSTA;
	private final String URL_WLANSTA_RESULT;
	private final String URL_WLANSITE_SURVEY;
	private final String URL_ELIST;
	private final String URL_WLAN_STATUS;
	private final String URL_IP_SETTING;
	private final String URL_CHANGE_PASSWORD;
	private final String URL_REBOOT;
	private final String URL_RESTORE;
	private final String URL_PICKUP_CHOICE;
	private final String URL_RINGMODE_SETTING;
	private final String URL_REMIND;
	private final String URL_RINGBEEP_SELECT;
	
	private final String URL_MDSETTING;
	private final String URL_SURVEILLANCE;
	
	private final String URL_SYSTEM_INFO;
	private final String URL_CONNECT_STATUS;
	private final String URL_SET_LANGUAGE;
	private final String URL_SYSTIME;
	private final String mCamtalkIp;

	/**
	 * Request type tags, copied into CamtalkCgiResponse.requestType so a shared listener can tell
	 * which call a response answers. Of these, only TYPE_LOGIN_REQUEST changes how the task
	 * handles the response.
	 */
	public static final int TYPE_LOGIN_REQUEST = 0;
	public static final int TYPE_SET_WEBLIST_REQUEST = 1;
	public static final int TYPE_GET_WEBLIST_REQUEST = 2;
	public static final int TYPE_GET_USBINFOR = 3;
	public static final int TYPE_UMOUNT_USB = 4;
	public static final int TYPE_GET_ALLWIFI_INFOR = 5;
	public static final int TYPE_SET_CAMTALK_CONNECT_AP = 6;
	public static final int TYPE_GET_CONNECT_WIFI = 7;
	public static final int TYPE_GET_IP_SETTING = 8;
	public static final int TYPE_SET_IP_SETTING = 9;
	public static final int TYPE_GET_ELIST = 10;
	public static final int TYPE_SET_ELIST = 11;
	public static final int TYPE_CHANGE_PASSWORD = 12;
	public static final int TYPE_REBOOT = 13;
	public static final int TYPE_RESTORE = 14;
	public static final int TYPE_PICKUP_CHOICE = 15;
	public static final int TYPE_GET_RINGMODE_SETTING = 16;
	public static final int TYPE_SET_RINGMODE_SETTING = 17;
	public static final int TYPE_GET_REMIND = 18;
	public static final int TYPE_SET_REMIND = 19;
	public static final int TYPE_GET_RINGBEEP_SELECT = 20;
	public static final int TYPE_SET_RINGBEEP_SELECT = 21;
	public static final int TYPE_GET_MDSETTING = 22;
	public static final int TYPE_SET_MDSETTING = 23;
	public static final int TYPE_GET_SURVEILLANCE = 24;
	public static final int TYPE_SET_SURVEILLANCE = 25;
	public static final int TYPE_SYSTEM_INFO = 26;
	public static final int TYPE_GET_CAMTALK_CONNECT_AP = 27;
	public static final int TYPE_CONNECT_STATUS = 28;
	public static final int TYPE_SET_LANGUAGE = 29;
	public static final int TYPE_GET_SYSTIME = 30;
	public static final int TYPE_SET_SYSTIME = 31;
	public static final int TYPE_GET_CAMTALK_CONNECT_AP_RESULT = 31;

	public CamtalkCgiUtil(String camtalkIp) {
		this.mCamtalkIp = camtalkIp;
		URL_LOGIN_CGI = String.format(Locale.US, "http://%s/%s", mCamtalkIp,
				"cgi-bin/login.cgi");
		URL_LOGIN_INDEX = String.format(Locale.US, "http://%s/%s", mCamtalkIp,
				"index.htm");
		URL_WBLIST = String.format(Locale.US, "http://%s/%s", mCamtalkIp,
				"wblist.cgi");
		URL_USBDISK = String.format(Locale.US, "http://%s/%s", mCamtalkIp,
				"usbdisk.cgi");
		URL_WLANSTA = String.format(Locale.US, "http://%s/%s", mCamtalkIp,
				"wlanSTA.cgi");
		URL_WLANSTA_RESULT = String.format(Locale.US, "http://%s/%s", mCamtalkIp,
				"wlanSTA_result.cgi");
		URL_WLANSITE_SURVEY = String.format(Locale.US, "http://%s/%s",
				mCamtalkIp, "wlanSiteSurvey.cgi");
		URL_ELIST = String.format(Locale.US, "http://%s/%s", mCamtalkIp,
				"elist.cgi");
		URL_WLAN_STATUS = String.format(Locale.US, "http://%s/%s", mCamtalkIp,
				"wlanStatus.cgi");
		URL_IP_SETTING = String.format(Locale.US, "http://%s/%s", mCamtalkIp,
				"ip_setting.cgi");
		URL_CHANGE_PASSWORD = String.format(Locale.US, "http://%s/%s",
				mCamtalkIp, "ch_pw.cgi");
		URL_REBOOT = String.format(Locale.US, "http://%s/%s", mCamtalkIp,
				"reboot.cgi");
		URL_RESTORE = String.format(Locale.US, "http://%s/%s", mCamtalkIp,
				"restore.cgi");
		URL_PICKUP_CHOICE = String.format(Locale.US, "http://%s/%s",
				mCamtalkIp, "pickup_choice.cgi");
		URL_RINGMODE_SETTING = String.format(Locale.US, "http://%s/%s",
				mCamtalkIp, "ringmode_setting.cgi");
		URL_REMIND = String.format(Locale.US, "http://%s/%s",
				mCamtalkIp, "remind.cgi");
		URL_RINGBEEP_SELECT = String.format(Locale.US, "http://%s/%s",
				mCamtalkIp, "ringbeep_select.cgi");
		URL_MDSETTING = String.format(Locale.US, "http://%s/%s", mCamtalkIp,
				"mdsetting.cgi");
		URL_SURVEILLANCE = String.format(Locale.US, "http://%s/%s", mCamtalkIp,
				"surveillance.cgi");
		URL_SYSTEM_INFO = String.format(Locale.US, "http://%s/%s", mCamtalkIp,
				"system_info.cgi");
		URL_CONNECT_STATUS = String.format(Locale.US, "http://%s/%s", mCamtalkIp,
				"connectStatus.cgi");
		URL_SET_LANGUAGE = String.format(Locale.US, "http://%s/%s", mCamtalkIp,
				"set_language.cgi");
		URL_SYSTIME = String.format(Locale.US, "http://%s/%s", mCamtalkIp,
				"systime.cgi");
	}

	/**
	 * Called from onPostExecute with the finished response. Without a listener, the response is
	 * discarded.
	 */
	private void processResilt(CamtalkCgiResponse response) {
		if (listener != null) {
			listener.onResponse(response);
		}
	}

	/**
	 * Static, so one session cookie is shared by every instance and every host. The login task
	 * does not store it here: it puts the cookie into the response JSON, and the caller passes it
	 * to setCookie.
	 */
	private static String cookie;

	/**
	 * True for any non-empty cookie. It does not contact the device, so an expired session is not
	 * detected here.
	 */
	public boolean isLogined() {
		return !TextUtils.isEmpty(cookie);
	}

	/**
	 * An instance method that writes the static field, so it changes the cookie for all instances.
	 * Passing null stops the Cookie header. An empty string makes isLogined false but is still
	 * sent, because getHttpURLConnection checks only for null.
	 */
	public void setCookie(String cookie) {
		CamtalkCgiUtil.cookie = cookie;
	}

	public static String getCookie() {
		return cookie;
	}

	/**
	 * Runs doGet synchronously on the caller's thread and prints the returned response object to
	 * standard output, bypassing the task and the listener.
	 */
	public void usbInfor() throws Exception {
		System.out.println(doGet(URL_USBDISK));
	}
	
	
	/**
	 * Opens the connection but does not connect it; the caller sets the method and the body
	 * options, then connects. Redirects are not followed, so a 3xx from the device reaches the
	 * caller as its code, with no body read. Connect and read each time out after 20 seconds.
	 */
	private HttpURLConnection getHttpURLConnection(String url)
			throws MalformedURLException, IOException {
		HttpURLConnection connect = (HttpURLConnection) new URL(url).openConnection();
		  connect.setRequestProperty("User-Agent", USER_AGENT_VALUE);
		  if (cookie != null) {
		   connect.setRequestProperty("Cookie", cookie);
		  }
		  connect.setInstanceFollowRedirects(false);
		  connect.setConnectTimeout(20 * 1000);
		  connect.setReadTimeout(20 * 1000);
		  return connect;
		}


	/**
	 * Never throws. Any failure, timeouts included, is stored in response.exception, along with
	 * whatever code and headers were read before it. The body is read only for 200; for other
	 * codes content stays null, so listeners check exception and httpResponseCode before using
	 * content.
	 */
	private CamtalkCgiResponse doGet(String url){
		CamtalkCgiResponse response = new CamtalkCgiResponse();
		HttpURLConnection conn = null;
		try {
			conn = getHttpURLConnection(url);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();
			// getResponseCode sends the request and reads the status line. A timeout or a refused
			// connection throws here or at connect and ends in the catch below.
			int code = conn.getResponseCode();
			Map<String, List<String>> map = conn.getHeaderFields();
			Iterator<String> iterator = map.keySet().iterator();
			while(iterator.hasNext()){
				String key = iterator.next();
				Print.d(TAG, key + " = " + map.get(key));
				// HttpURLConnection reports the status line under a null key, which isEmpty skips.
				// Other keys are lowercased with Locale.US, so lookups such as set-cookie work
				// whatever casing the device uses.
				if (!TextUtils.isEmpty(key)) {
					response.httpReqponseHeader.put(key.toLowerCase(Locale.US),
							map.get(key));
				}
			}
			Print.i(TAG, "doGet url = " + url + ", code = " + code);
			response.httpResponseCode = code;
			if (HttpURLConnection.HTTP_OK == code) {
				response.content = readInputStream(conn.getInputStream());
				Print.i(TAG, "result = " + response.content);
			}
		} catch (Exception e) {
			e.printStackTrace();
			response.exception = e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return response;
	}

	/**
	 * Sends jsonString unchanged as an application/json body, with the same response handling and
	 * error capture as doGet. A null jsonString throws at the first length call and comes back as
	 * response.exception before any connection is opened.
	 */
	private CamtalkCgiResponse doPostJson(String url,String jsonString) {
		Print.i(TAG, "doPost url = " + url);
		HttpURLConnection conn = null;
		CamtalkCgiResponse response = new CamtalkCgiResponse();
		try {
			// the body may carry passwords, so only its size is logged
			Print.d(TAG, "Post Data length = " + jsonString.length());
			conn = getHttpURLConnection(url);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Content-Length",
					String.valueOf(jsonString.length()));
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.connect();
			// An empty body writes nothing after connect, so the device receives a POST with
			// Content-Length 0.
			if (jsonString.length() > 0) {
				OutputStream out = conn.getOutputStream();
				out.write(jsonString.toString().getBytes(CHARSET));
				out.flush();
				out.close();
			}
			int code = conn.getResponseCode();
			Map<String, List<String>> map = conn.getHeaderFields();
			Iterator<String> iterator = map.keySet().iterator();
			while(iterator.hasNext()){
				String key = iterator.next();
				Print.d(TAG, key + " = " + map.get(key));
				if (!TextUtils.isEmpty(key)) {
					response.httpReqponseHeader.put(key.toLowerCase(Locale.US),
							map.get(key));
				}
			}
			Print.i(TAG, "doPost url = " + url + ", code = " + code);
			response.httpResponseCode = code;
			if (HttpURLConnection.HTTP_OK == code) {
				response.content = readInputStream(conn.getInputStream());
				Print.i(TAG, "result = " + response.content);
			}
		} catch (Exception e) {
			e.printStackTrace();
			response.exception = e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return response;
	}


	/**
	 * The body is a JSON object, sent with the form content type, whose keys and values are each
	 * URL-encoded first. For login this gives {"challenge":"camtalk","md5sum":"<hex>"}, since
	 * neither string changes under encoding. A null or empty map sends an empty body.
	 */
	private CamtalkCgiResponse doPost(String url, Map<String, String> param){
		Print.i(TAG, "doPost url = " + url);
		// the values may carry credentials, so only the keys are logged
		Print.i(TAG, "doPost param keys = " + (param == null ? null : param.keySet()));
		HttpURLConnection conn = null;
		CamtalkCgiResponse response = new CamtalkCgiResponse();
		try {
			StringBuilder data = new StringBuilder();
			if (param != null && param.size() > 0) {
				JSONObject jo = new JSONObject();
				Iterator<String> iterator = param.keySet().iterator();
				while(iterator.hasNext()){
					String key = iterator.next();
					// URLEncoder throws on a null value; the catch below reports that as
					// response.exception, and no request is sent.
					jo.put(encoding(key), encoding(param.get(key)));
				}
				data.append(jo.toString());
			}
			Print.d(TAG, "Post Data length = " + data.length());
			conn = getHttpURLConnection(url);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length",
					String.valueOf(data.length()));
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.connect();
			if (data.length() > 0) {
				OutputStream out = conn.getOutputStream();
				// getBytes() uses the platform default charset, which is UTF-8 on Android; after
				// URL-encoding, the whole text is ASCII anyway.
				out.write(data.toString().getBytes());
				out.flush();
				out.close();
			}
			int code = conn.getResponseCode();
			Map<String, List<String>> map = conn.getHeaderFields();
			Iterator<String> iterator = map.keySet().iterator();
			while(iterator.hasNext()){
				String key = iterator.next();
				Print.d(TAG, key + " = " + map.get(key));
				if (!TextUtils.isEmpty(key)) {
					response.httpReqponseHeader.put(key.toLowerCase(Locale.US),
							map.get(key));
				}
			}
			Print.i(TAG, "doPost url = " + url + ", code = " + code);
			response.httpResponseCode = code;
			if (HttpURLConnection.HTTP_OK == code) {
				response.content = readInputStream(conn.getInputStream());
				Print.i(TAG, "result = " + response.content);
			}
		} catch (Exception e) {
			e.printStackTrace();
			response.exception = e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return response;
	}

	/**
	 * Joins lines with a single \n and adds no trailing newline, so a body of a\r\nb\n comes back
	 * as a\nb. Closing the reader also closes the connection's input stream. A failure while
	 * closing is ignored, so it cannot replace the result or an earlier read error.
	 */
	private String readInputStream(InputStream in) throws Exception {
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in, CHARSET),
					8 * 1024);
			String line;
			while ((line = reader.readLine()) != null) {
				if (builder.length() != 0) {
					builder.append("\n");
				}
				builder.append(line);
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return builder.toString();
	}

	/**
	 * URL-encodes with UTF-8; for example, a b&c becomes a+b%26c. doPost applies it to every key
	 * and value.
	 */
	public String encoding(String value)
			throws UnsupportedEncodingException {
		return URLEncoder.encode(value, CHARSET);
	}

	/**
	 * The inverse of encoding: a+b%26c becomes a b&c again.
	 */
	public String decode(String value)
			throws UnsupportedEncodingException {
		return URLDecoder.decode(value, CHARSET);
	}

	/**
	 * The result handed to the listener. content is set only for HTTP 200 and exception only on
	 * failure; the task copies requestType from the request. Header keys are lowercase, and each
	 * maps to every value the device sent for it.
	 */
	public static class CamtalkCgiResponse {
		public String content;
		public Exception exception;
		public Map<String, List<String>> httpReqponseHeader = new HashMap<String, List<String>>();
		public int httpResponseCode;
		public int requestType;
	}

	/**
	 * One queued call. The public request methods fill it; doInBackground reads the method, url,
	 * param or jsonContent, and context, then stores the result in response for onPostExecute.
	 * requestMethod defaults to HTTP_POST, so a request built without setting it goes through
	 * doPost with param.
	 */
	public static class CamtalkCgiRequest {
		private String requestMethod = HTTP_POST;
		private String url;
		private Map<String, String> param = new HashMap<String, String>();
		private int requestType;
		/**
		 * The CamtalkCgiUtil whose connection helpers, URLs and listener the static task uses.
		 */
		private CamtalkCgiUtil context;
		private CamtalkCgiResponse response;
		private String jsonContent;
	}

	/**
	 * The password itself is not sent: the form post carries the fixed challenge camtalk and the
	 * MD5 of camtalk followed by the password. The task then fetches the cookie, and the listener
	 * receives the device's JSON with a cookie key added or with code set to AUTH_FAILED.
	 */
	public void login(String password) {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.url = URL_LOGIN_CGI;
		request.requestMethod = HTTP_POST;
		request.param.put("challenge", "camtalk");
		request.param.put("md5sum", Md5Util.getMD5("camtalk" + password));
		request.requestType = TYPE_LOGIN_REQUEST;
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}

	public void getWebList() {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.url = URL_WBLIST;
		request.requestMethod = HTTP_GET;
		request.requestType = TYPE_GET_WEBLIST_REQUEST;
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	/**
	 * jsonContent is sent as it is, so the caller provides the whole JSON document.
	 */
	public void setWebList(String jsonContent) {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.url = URL_WBLIST;
		request.requestMethod = HTTP_POST_JSON;
		request.requestType = TYPE_SET_WEBLIST_REQUEST;
		request.jsonContent = jsonContent;
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	public void getUsbInfor() {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_GET;
		request.requestType = TYPE_GET_USBINFOR;
		request.url = URL_USBDISK;
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}

	/**
	 * Posts a fixed body to the same endpoint that getUsbInfor reads; the body leaves the info
	 * fields empty and sets usb_disk_on to 0.
	 */
	public void umountUSB() {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_POST_JSON;
		request.requestType = TYPE_UMOUNT_USB;
		request.context = this;
		request.url = URL_USBDISK;
		request.jsonContent = "{\"usb_disk_info\":\"\",\"usb_disk_size\":\"\",\"usb_disk_status\":\"\",\"usb_disk_on\":\"0\"}";
		new CamtalkRequestQuenu().execute(request);
	}

	public void getCamtalkSearchWifiInfor() {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_GET;
		request.requestType = TYPE_GET_ALLWIFI_INFOR;
		request.url = URL_WLANSITE_SURVEY;
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	public void getCamtalkConnectWifiInfor() {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_GET;
		request.requestType = TYPE_GET_CONNECT_WIFI;
		request.url = URL_WLAN_STATUS;
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	/**
	 * Reads the same wlanSTA endpoint that setCamtalkConnectAp posts to.
	 */
	public void getCamtalkConnectAp() {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_GET;
		request.requestType = TYPE_GET_CAMTALK_CONNECT_AP;
		request.url = URL_WLANSTA;
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	/**
	 * Reads wlanSTA_result, a separate endpoint from the one setCamtalkConnectAp posts to.
	 */
	public void getCamtalkConnectAp_Result() {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_GET;
		request.requestType = TYPE_GET_CAMTALK_CONNECT_AP_RESULT;
		request.url = URL_WLANSTA_RESULT;
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	/**
	 * Maps names to the device's codes before building the JSON by string concatenation. For
	 * encType, TKIP gives 1, OPEN gives an empty string, and anything else, null included, gives
	 * 0. For securityMode, NONE gives 0, WEP gives 1, WPAPSK gives 2, WPA2PSK and
	 * WPA/WPA2-Personal mixed give 3, and an unlisted name also gives 0. For example, (home,
	 * WPA2PSK, secret, AES, 6) sends securityMode 3, encType 0 and channel 6.
	 */
	public void setCamtalkConnectAp(String ssid, String securityMode, String passPhrase, String encType, String channel) {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_POST_JSON;
		request.requestType = TYPE_SET_CAMTALK_CONNECT_AP;
		request.url = URL_WLANSTA;
		String encryMode = "";
		if ("TKIP".equalsIgnoreCase(encType)) {
			encryMode = "1";
		} else if ("OPEN".equalsIgnoreCase(encType)) {
			encryMode = "";
		} else {
			encryMode = "0";
		}
		String securMode = "0";
		if (!"NONE".equalsIgnoreCase(securityMode)) {
			if("WPA/WPA2-Personal mixed".equalsIgnoreCase(securityMode)) {
				securMode = "3";
			} else if("WEP".equalsIgnoreCase(securityMode)) {
				securMode = "1";
			} else if("WPAPSK".equalsIgnoreCase(securityMode)) {
				securMode = "2";
			} else if("WPA2PSK".equalsIgnoreCase(securityMode)) {
				securMode = "3";
			}
		}
		request.jsonContent = "{\"ssid\":\"" + ssid + "\",\"securityMode\":\"" + securMode + "\",\"passPhrase\":\"" + passPhrase + "\",\"encType\":\"" + encryMode + "\",\"channel\":\"" + channel + "\"}";
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	/**
	 * Uses the same mapping as the five-argument form, but sends no channel key and turns a null
	 * password into an empty passPhrase.
	 */
	public void setCamtalkConnectAp(String ssid, String encryption, String security, String password) {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_POST_JSON;
		request.requestType = TYPE_SET_CAMTALK_CONNECT_AP;
		request.url = URL_WLANSTA;
		String encryMode = "";
		if ("TKIP".equalsIgnoreCase(encryption)) {
			encryMode = "1";
		} else if ("OPEN".equalsIgnoreCase(encryption)) {
			encryMode = "";
		} else {
			encryMode = "0";
		}
		String securityMode = "0";
		if (!"NONE".equalsIgnoreCase(security)) {
			if("WPA/WPA2-Personal mixed".equalsIgnoreCase(security)) {
				securityMode = "3";
			} else if("WEP".equalsIgnoreCase(security)) {
				securityMode = "1";
			} else if("WPAPSK".equalsIgnoreCase(security)) {
				securityMode = "2";
			} else if("WPA2PSK".equalsIgnoreCase(security)) {
				securityMode = "3";
			}
		}
		request.jsonContent = "{\"ssid\":\"" + ssid + "\",\"securityMode\":\"" + securityMode + "\",\"passPhrase\":\"" + (password==null?"":password) + "\",\"encType\":\"" + encryMode + "\"}";
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	public void getIpSetting() {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_GET;
		request.requestType = TYPE_GET_IP_SETTING;
		request.url = URL_IP_SETTING;
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	/**
	 * All six values go into the JSON as quoted strings, in the given order; nothing is checked or
	 * converted here.
	 */
	public void setIpSetting(String ipv4_connection_type, String ipv4_local_address, String ipv4_netmask, String ipv4_default_gateway, String ipv4_dns1, String ipv4_dns2) {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_POST_JSON;
		request.requestType = TYPE_SET_IP_SETTING;
		request.url = URL_IP_SETTING;
		request.jsonContent = "{\"ipv4_connection_type\":\"" + ipv4_connection_type + "\",\"ipv4_local_address\":\"" + ipv4_local_address + "\",\"ipv4_netmask\":\"" + ipv4_netmask + "\",\"ipv4_default_gateway\":\"" + ipv4_default_gateway + "\",\"ipv4_dns1\":\"" + ipv4_dns1 + "\",\"ipv4_dns2\":\"" + ipv4_dns2 + "\"}";
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	public void getElist() {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_GET;
		request.requestType = TYPE_GET_ELIST;
		request.url = URL_ELIST;
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	
	/**
	 * Always sends a three-entry emergencylistT array whose last number is empty.
	 */
	public void setElist(String elist1, String elist2) {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_POST_JSON;
		request.requestType = TYPE_SET_ELIST;
		request.url = URL_ELIST;
		request.jsonContent = "{\"emergencylistT\":[{\"number\":\"" + elist1 + "\"},{\"number\":\"" + elist2 + "\"},{\"number\":\"\"}]}";
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	/**
	 * The new password is sent Base64-encoded inside the JSON, not hashed. getBytes uses the
	 * default charset, which is UTF-8 on Android; for example, abc becomes YWJj.
	 */
	public void changePassword(String newpassword) {
		byte[] byteArray = newpassword.getBytes();
		
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_POST_JSON;
		request.requestType = TYPE_CHANGE_PASSWORD;
		request.url = URL_CHANGE_PASSWORD;
		request.jsonContent = "{\"newpassword\":\"" + Base64.encodeToString(byteArray, 0, byteArray.length, Base64.DEFAULT) + "\"}";
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	/**
	 * Plain GET with no body; fetching the URL is the whole request, and the same holds for
	 * restore below.
	 */
	public void reboot() {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_GET;
		request.requestType = TYPE_REBOOT;
		request.url = URL_REBOOT;
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	public void restore() {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_GET;
		request.requestType = TYPE_RESTORE;
		request.url = URL_RESTORE;
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	public void pickupChoice() {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_GET;
		request.requestType = TYPE_PICKUP_CHOICE;
		request.url = URL_PICKUP_CHOICE;
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	public void getRingmodeSetting() {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_GET;
		request.requestType = TYPE_GET_RINGMODE_SETTING;
		request.url = URL_RINGMODE_SETTING;
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	/**
	 * The values, start and stop included, are inserted as quoted strings exactly as given; no
	 * time parsing happens here.
	 */
	public void setRingmodeSetting(String option, String start, String stop, String camera_enable) {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_POST_JSON;
		request.requestType = TYPE_SET_RINGMODE_SETTING;
		request.url = URL_RINGMODE_SETTING;
		request.jsonContent = "{\"option\":\"" + option + "\",\"start\":\"" + start + "\",\"stop\":\"" + stop + "\",\"camera_enable\":\"" + camera_enable + "\"}";
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	public void getRemind() {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_GET;
		request.requestType = TYPE_GET_REMIND;
		request.url = URL_REMIND;
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	public void setRemind(String repeat_mode, String option, String repeat_time, String repeat_period) {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_POST_JSON;
		request.requestType = TYPE_SET_REMIND;
		request.url = URL_REMIND;
		request.jsonContent = "{\"repeat_mode\":\"" + repeat_mode + "\",\"option\":\"" + option + "\",\"repeat_time\":\"" + repeat_time + "\",\"repeat_period\":\"" + repeat_period + "\"}";
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	public void getRingbeepSelect() {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_GET;
		request.requestType = TYPE_GET_RINGBEEP_SELECT;
		request.url = URL_RINGBEEP_SELECT;
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	public void setRingbeepSelect(String ringtone, String beeptone) {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_POST_JSON;
		request.requestType = TYPE_SET_RINGBEEP_SELECT;
		request.url = URL_RINGBEEP_SELECT;
		request.jsonContent = "{\"ringtone\":\"" + ringtone + "\",\"beeptone\":\"" + beeptone + "\"}";
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	public void getMdSetting() {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_GET;
		request.requestType = TYPE_GET_MDSETTING;
		request.url = URL_MDSETTING;
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	/**
	 * Builds one JSON object from twenty values. All are quoted strings except wtable, which is
	 * inserted raw, so the caller passes a JSON value such as an array; a plain word there would
	 * make the body invalid JSON.
	 */
	public void setMdSetting(String enable, String area0, String area1, String area2, String area3, String area4, String area5, String area6, String area7, String area8, String threshold, String trigger, String delay,
			String phonenumber1, String phonenumber2, String phonenumber3, String phonenumber4, String phonenumber5, String schedule, String wtable) {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_POST_JSON;
		request.requestType = TYPE_SET_MDSETTING;
		request.url = URL_MDSETTING;
		request.jsonContent = "{\"enable\":\"" + enable + "\",\"area0\":\"" + area0 + "\",\"area1\":\"" + area1 + "\",\"area2\":\"" + area2 + "\",\"area3\":\"" + area3
				+ "\",\"area4\":\"" + area4 + "\",\"area5\":\"" + area5 + "\",\"area6\":\"" + area6 + "\",\"area7\":\"" + area7 + "\",\"area8\":\"" + area8 + "\",\"threshold\":\"" + threshold
				+ "\",\"trigger\":\"" + trigger + "\",\"delay\":\"" + delay + "\",\"phonenumber1\":\"" + phonenumber1 + "\",\"phonenumber2\":\"" + phonenumber2
				+ "\",\"phonenumber3\":\"" + phonenumber3 + "\",\"phonenumber4\":\"" + phonenumber4 + "\",\"phonenumber5\":\"" + phonenumber5 
				+ "\",\"schedule\":\"" + schedule + "\",\"wtable\":" + wtable + "}";
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	public void getSurveillance() {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_GET;
		request.requestType = TYPE_GET_SURVEILLANCE;
		request.url = URL_SURVEILLANCE;
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	/**
	 * As in setMdSetting, wtable and ptable are inserted raw and must already be JSON values; the
	 * other six are quoted strings.
	 */
	public void setSurveillance(String enable, String mode, String photo_sec, String record_min, String schedule, String schedule_t, String wtable, String ptable) {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_POST_JSON;
		request.requestType = TYPE_SET_SURVEILLANCE;
		request.url = URL_SURVEILLANCE;
		request.jsonContent = "{\"enable\":\"" + enable + "\",\"mode\":\"" + mode + "\",\"photo_sec\":\"" + photo_sec + "\",\"record_min\":\"" + record_min + "\",\"schedule\":\"" + schedule 
				+ "\",\"schedule_t\":\"" + schedule_t + "\",\"wtable\":" + wtable + ",\"ptable\":" + ptable + "}";
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	public void systemInfo() {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_GET;
		request.requestType = TYPE_SYSTEM_INFO;
		request.url = URL_SYSTEM_INFO;
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	public void connectStatus() {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_GET;
		request.requestType = TYPE_CONNECT_STATUS;
		request.url = URL_CONNECT_STATUS;
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	public void setLanguage(String language) {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_POST_JSON;
		request.requestType = TYPE_SET_LANGUAGE;
		request.url = URL_SET_LANGUAGE;
		request.jsonContent = "{\"language\":\"" + language + "\"}";
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	/**
	 * Reading and writing use the same systime endpoint; the two calls differ only in HTTP method
	 * and body.
	 */
	public void getSystime() {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_GET;
		request.requestType = TYPE_GET_SYSTIME;
		request.url = URL_SYSTIME;
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}
	
	public void setSystime(String tzName) {
		CamtalkCgiRequest request = new CamtalkCgiRequest();
		request.requestMethod = HTTP_POST_JSON;
		request.requestType = TYPE_SET_SYSTIME;
		request.url = URL_SYSTIME;
		request.jsonContent = "{\"tzName\":\"" + tzName +"\"}";
		request.context = this;
		new CamtalkRequestQuenu().execute(request);
	}

	/**
	 * Static, so it holds no implicit outer instance; the instance travels in the request's
	 * context field instead. A new task is created per call, and nothing here orders the tasks
	 * relative to each other.
	 */
	private static class CamtalkRequestQuenu extends
			FreePPAsyncTask<CamtalkCgiRequest, Void, CamtalkCgiRequest> {

		@Override
		protected CamtalkCgiRequest doInBackground(CamtalkCgiRequest... params) {
			// Only the first request is used; every public method passes exactly one.
			CamtalkCgiRequest camtalkCgi = params[0];
			CamtalkCgiResponse result = new CamtalkCgiResponse();
			// Dispatches on the method tag. GET and POST_JSON match exactly, and every other tag,
			// including the default HTTP_POST, goes to doPost with the param map.
			if (HTTP_GET.equals(camtalkCgi.requestMethod)) {
				result = camtalkCgi.context.doGet(camtalkCgi.url);
			}
			else if (HTTP_POST_JSON.equals(camtalkCgi.requestMethod)) {
				result = camtalkCgi.context.doPostJson(camtalkCgi.url, camtalkCgi.jsonContent);
			} else {
				result = camtalkCgi.context.doPost(camtalkCgi.url,
						camtalkCgi.param);
			}
			// Login gets a second step only after a POST that succeeded with 200. If the JSON has
			// code 0, index.htm is fetched and its first Set-Cookie value is added as cookie; a
			// missing header turns code into AUTH_FAILED (401). A non-zero code leaves content
			// unchanged. A body that is not JSON, or a failed index fetch, also leaves content
			// unchanged but sets exception.
			if (camtalkCgi.requestType == TYPE_LOGIN_REQUEST
					&& result.exception == null && HttpURLConnection.HTTP_OK == result.httpResponseCode) {
				try {
					JSONObject jo = new JSONObject(result.content);
					Print.e(TAG, "---------------Login index--------------------------");
					if (jo.has("code") && jo.getInt("code") == 0) {
						// The index request goes through getHttpURLConnection, so it carries
						// whatever cookie is already stored, if any.
						CamtalkCgiResponse response = camtalkCgi.context.doGet(
								camtalkCgi.context.URL_LOGIN_INDEX);
						if (response.exception != null) {
							result.exception = response.exception;
						} else {
							List<String> list = response.httpReqponseHeader
									.get("set-cookie");
							if (list != null && list.size() > 0) {
								jo.put("cookie", list.get(0));
							} else {
								jo.put("code", AUTH_FAILED);
							}
							result.content = jo.toString();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					result.exception = e;
				}
			}
			// requestType is copied for every outcome, failures included, so the listener can
			// always route the response.
			result.requestType = camtalkCgi.requestType;
			camtalkCgi.response = result;
			return camtalkCgi;
		}

		/**
		 * Hands the response to the listener through processResilt; the task itself does no UI
		 * work.
		 */
		@Override
		protected void onPostExecute(CamtalkCgiRequest result) {
			super.onPostExecute(result);
			result.context.processResilt(result.response);
		}
	}

	/**
	 * Every response comes here, success or failure, so an implementation checks exception and
	 * then httpResponseCode before reading content.
	 */
	public static interface OnCamtalkCgiResponse {
		void onResponse(CamtalkCgiResponse response);
	}
	
	
	public static final String ACTION_CAMTALK_SETWIFI_SUCESS = "action.camtalk.setwifi.sucess";
	
	
	/**
	 * setCancelable(false) blocks cancelling with the back key or an outside touch. OK opens
	 * CamtalkContactDeviceInfo without finishing this activity. The cancel listener, which reports
	 * RESULT_CANCELED with finish=true and closes the activity, runs only if code cancels the
	 * dialog.
	 */
	public static void showCookieTimeoutDialog(final Activity context, String number, String ip) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.CAMTALK_STR_NOT_USED_AUTHORIZATION);
		builder.setMessage(R.string.CAMTALK_STR_NOT_USED_AUTHORIZATION_TIP);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.STR_VALIDATE_OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(context, CamtalkContactDeviceInfo.class);
						context.startActivity(intent);
					}
				}
		);
		builder.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						Intent data = new Intent();
						data.putExtra("finish", true);
						context.setResult(Activity.RESULT_CANCELED, data);
						context.finish();
					}
				}
		);
		builder.create().show();
	}
	

	// Send back to "MainActivity"
	public static void showCookieTimeoutDialogToMain(final Activity context, String number, String ip) {
		// Same as showCookieTimeoutDialog, except that OK starts MainActivity.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.CAMTALK_STR_NOT_USED_AUTHORIZATION);
		builder.setMessage(R.string.CAMTALK_STR_NOT_USED_AUTHORIZATION_TIP);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.STR_VALIDATE_OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(context, MainActivity.class);
						context.startActivity(intent);
					}
				}
		);
		builder.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						Intent data = new Intent();
						data.putExtra("finish", true);
						context.setResult(Activity.RESULT_CANCELED, data);
						context.finish();
					}
				}
		);
		builder.create().show();
	}
	
	/**
	 * The dialog is cancelable, so the back key triggers the cancel listener, which sets
	 * RESULT_CANCELED with finish=true and closes the activity. OK only dismisses, which does not
	 * fire that listener, so the activity stays open.
	 */
	public static void showOtaUpgradeDialog(final Activity context, String number, String ip) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.graffiti_dialog_title);
		builder.setMessage(R.string.CAMTALK_STR_CGI_OTA_UPGRADE);
		builder.setPositiveButton(R.string.CAMTALK_STR_VALIDATE_OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}
		);
		builder.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						Intent data = new Intent();
						data.putExtra("finish", true);
						context.setResult(Activity.RESULT_CANCELED, data);
						context.finish();
					}
				}
		);
		builder.create().show();
	}
	
	// Send back to "CamtalkContactDeviceInfo"
	public static void showOtaUpgradeDialogToDeviceInfo(final Activity context, String number, String ip) {
		// Like showOtaUpgradeDialog, but OK opens CamtalkContactDeviceInfo, while back still
		// finishes the current activity with finish=true.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.graffiti_dialog_title);
		builder.setMessage(R.string.CAMTALK_STR_CGI_OTA_UPGRADE);
		builder.setPositiveButton(R.string.CAMTALK_STR_VALIDATE_OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(context, CamtalkContactDeviceInfo.class);
						context.startActivity(intent);
					}
				}
		);
		builder.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						Intent data = new Intent();
						data.putExtra("finish", true);
						context.setResult(Activity.RESULT_CANCELED, data);
						context.finish();
					}
				}
		);
		builder.create().show();
	}
	
	public static void showOtaUpgradeDialogToMain(final Activity context, String number, String ip) {
		// Behaves exactly like showOtaUpgradeDialogToDeviceInfo: OK opens the device info screen,
		// and back finishes with RESULT_CANCELED.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.graffiti_dialog_title);
		builder.setMessage(R.string.CAMTALK_STR_CGI_OTA_UPGRADE);
		builder.setPositiveButton(R.string.CAMTALK_STR_VALIDATE_OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(context, CamtalkContactDeviceInfo.class);  // Send back to "CamtalkContactDeviceInfo"
						context.startActivity(intent);
					}
				}
		);
		builder.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						Intent data = new Intent();
						data.putExtra("finish", true);
						context.setResult(Activity.RESULT_CANCELED, data);
						context.finish();
					}
				}
		);
		builder.create().show();
	}
	
	/**
	 * Both the Cancel button, through dialog.cancel(), and the back key end in the cancel
	 * listener, so either one finishes the activity with RESULT_CANCELED and finish=true. Only the
	 * help button keeps the activity and starts CamtalkFunctionSettingAboutHelpActivity on top of
	 * it.
	 */
	public static void showWiredNetworkFailDialogToHelp(final Activity context){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.CAMTALK_STR_CAMTALK_CONNECT_TO_NETWORK_FAIL);
		builder.setPositiveButton(R.string.CAMTALK_STR_NO_DEVICE_FOUND_NOTE_HELP_STR,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(context,CamtalkFunctionSettingAboutHelpActivity.class);
						context.startActivity(intent);
					}
				}
		);
		builder.setNegativeButton(R.string.CAMTALK_STR_VALIDATE_CANCEL, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						Intent data = new Intent();
						data.putExtra("finish", true);
						context.setResult(Activity.RESULT_CANCELED, data);
						context.finish();
					}
				}
		);
		builder.create().show();
	}
	
	/**
	 * setCancelable(false) stops the dialog from cancelling itself, so the key listener handles
	 * back: on key down it dismisses, and when BackToParentPage is true it also finishes the
	 * activity. Returning false leaves the key event unconsumed. The web-setting button calls
	 * jumpToHTTPSetting on the activity.
	 */
	public static void showFirmwareTooOldDialogToHTTPSetting(final CamtalkInputPasswordActivity3 context, boolean BackToParentPage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.CAMTALK_STR_FIRMWARE_NEED_TO_UPGRADE);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.CAMTALK_STR_GOTO_WEB_SETTING, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				context.jumpToHTTPSetting();
			}
		});
		if (false == BackToParentPage) {
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
						dialog.dismiss();
					}
					return false;
				}
			});
		} else {
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
						dialog.dismiss();
						context.finish();
					}
					return false;
				}
			});
		}
		builder.create().show();
}
	
	/**
	 * OK has an empty handler because an AlertDialog button dismisses the dialog by itself. Back
	 * is handled in the key listener, since setCancelable(false) blocks the default cancel.
	 */
	public static void showFirmwareTooOldDialog(final Activity context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.CAMTALK_STR_FIRMWARE_NEED_TO_UPGRADE);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.CAMTALK_STR_VALIDATE_OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}
		);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					dialog.dismiss();
				}
				return false;
			}
		});
		builder.create().show();
	}
	
	/**
	 * Reference version for checkFWversion, compared part by part as integers.
	 */
	public final static String OldFwVersion = "2.0.3.8042";
	
	/**
	 * Takes the text before the first space, splits it on dots, and compares each part with the
	 * same part of OldFwVersion over the shorter of the two lengths; the first smaller part gives
	 * false, otherwise the result is true. For example, 2.0.3.9000 build5 gives true, 2.0.2.9999
	 * fails at the third part, and 2.0 checks only two parts and gives true. A non-numeric part
	 * throws NumberFormatException, and a null argument throws NullPointerException.
	 */
	public static boolean checkFWversion(final String fw_version) {
		boolean result = true;
		String[] FwVersionArray = fw_version.split(" ")[0].split("[.]");
		String[] OldFwVersionArray = OldFwVersion.split("[.]");
		int checkingLength = OldFwVersionArray.length;
		if (FwVersionArray.length < OldFwVersionArray.length) {
			checkingLength = FwVersionArray.length;
		}
		for (int i = 0; i < checkingLength; i++) {
			if (Integer.valueOf(FwVersionArray[i]) < Integer.valueOf(OldFwVersionArray[i])) {
				result = false;
				break;
			}
		}
		return result;
	}
	
}
