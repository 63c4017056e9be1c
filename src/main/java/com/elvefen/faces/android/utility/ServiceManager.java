/*
 * Wraps one billing server call, queryLionicInfoDemo, and reports its outcome to a handler
 * supplied at construction. The constructor picks delivery by the handler's type: an
 * android.os.Handler gets an empty message carrying the result code, a ServiceManagerCallback gets
 * handleAPICallback with the code and the response. The query posts a JSON body holding the token
 * through NetworkManager and returns the response only on success; failures and exceptions return
 * null, with exceptions printed via handleExceptionWithUI.
 */
package com.elvefen.faces.android.utility;

import android.os.Handler;
import android.util.Log;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

/**
 * Wrapper class for billing server APIs
 *
 */
public class ServiceManager {
	private String TAG = ServiceManager.class.getSimpleName();
	private String DEV_SERVER = "https://dev-host.example";
	private String BILLING_SERVER = "https://api-host.example/";
	
	/**
	 * Appended to BILLING_SERVER, which ends with "/", to form the endpoint URL.
	 */
	private final String QUERY_LIONIC_INFO_DEMO = "v1/billing/query_lionic_info_demo";
	public static final String TOKEN = "YOUR_SERVICE_TOKEN";
	private NetworkManager mNetworkManager;
	
	// task flags
	private Object mCallbackHandler;
	/**
	 * Set once in the constructor; true means results go out through Handler.sendEmptyMessage.
	 */
	private boolean mUseAndroidHandler;
	
	// callback codes
	public static final int QUERY_LIONIC_INFO_SUCCESS = 100;
	public static final int QUERY_LIONIC_INFO_FAILURE = 101;
	
	/**
	 * A null callbackHandler is allowed; requests still run but no callback is sent.
	 */
	public ServiceManager(Object callbackHandler) {
		mCallbackHandler = callbackHandler;
		
		if (mCallbackHandler instanceof ServiceManagerCallback) {
			mUseAndroidHandler = false;
		} else if (mCallbackHandler instanceof Handler) {
			mUseAndroidHandler = true;
		}
		
		// Each ServiceManager owns its own NetworkManager.
		mNetworkManager = new NetworkManager();
	}
	
	/**
	 * Takes the interface path through handleUICallback, whereas the query uses handleAPICallback.
	 */
	private void handleCallback(int messageId) {
		if (null == mCallbackHandler) {
			return;
		}
		
		if (mUseAndroidHandler) {
			((Handler) mCallbackHandler).sendEmptyMessage(messageId);
		} else {
			((ServiceManagerCallback) mCallbackHandler).handleUICallback(messageId);
		}
	}
	
	/**
	 * Success needs HTTP 200, a non-null JSONObject body, a "status" object and status.code equal
	 * to the string "1232"; for example code "1233" or HTTP 500 falls through to the failure
	 * callback.
	 */
	public ServerResponse queryLionicInfoDemo(String token) {
		try {
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("token", token);
			
			// the request body carries the token, so it is not logged
			Log.d("queryLionicInfo", "queryLionicInfo() request");
			ServerResponse response = mNetworkManager.postJsonData(BILLING_SERVER + QUERY_LIONIC_INFO_DEMO, jsonObject);
			Log.d("queryLionicInfo", "response.getStatusCode() = " + response.getStatusCode());
			
			if (response.getStatusCode() == 200) {
				if (response.getJsonObj() != null) {
					Log.d("queryLionicInfo", "json: " + response.getJsonObj().toString());
					if (response.getJsonObj() instanceof JSONObject) {
						JSONObject json = (JSONObject) response.getJsonObj();
						if (json.has("status")) {
							// A "status" lacking "code" or "message" makes getString throw
							// JSONException, which is caught below, so neither callback fires.
							Log.d("queryLionicInfo", "code: " + json.getJSONObject("status").getString("code") + " status: " + json.getJSONObject("status").getString("message"));
							if (json.getJSONObject("status").getString("code").equals(String.valueOf(1232))) {
								Log.d("queryLionicInfo", "queryLionicInfo success");
								// callback with ui
								if (null != mCallbackHandler) {
									if (mUseAndroidHandler) {
										((Handler) mCallbackHandler).sendEmptyMessage(QUERY_LIONIC_INFO_SUCCESS);
									} else {
										((ServiceManagerCallback) mCallbackHandler).handleAPICallback(
												QUERY_LIONIC_INFO_SUCCESS, response);
									}
								}
								return response;
							} else {
								Log.d("queryLionicInfo", "queryLionicInfo failed");
							}
						}
					}
				} else {
					Log.d("queryLionicInfo", "jsonObj = null");
				}
			}
			
			// callback with failure ui
			if (null != mCallbackHandler) {
				if (mUseAndroidHandler) {
					((Handler) mCallbackHandler).sendEmptyMessage(
							QUERY_LIONIC_INFO_FAILURE);
				} else {
					((ServiceManagerCallback) mCallbackHandler).handleAPICallback(
							QUERY_LIONIC_INFO_FAILURE, response);
				}
			}
		} catch (Exception e) {
			// Exceptions skip both callbacks, so the caller only sees the null return.
			handleExceptionWithUI(e);
		}
		return null;
	}
	
	private void handleExceptionWithUI(Exception e) {
        if (e instanceof SocketTimeoutException) {
            e.printStackTrace();
        } else if (e instanceof ConnectTimeoutException) {
            e.printStackTrace();
        } else if (e instanceof HttpHostConnectException) {
            e.printStackTrace();
        } else if (e instanceof ConnectException) {
            e.printStackTrace();
        } else if (e instanceof SocketException) {
            e.printStackTrace();
        } else if (e instanceof UnknownHostException) {
            e.printStackTrace();
        } else {
            e.printStackTrace();
        }
    }
	
	// with UI callback
	public interface ServiceManagerCallback {
		public void handleUICallback(int messageId);
		// For APIs
		public void handleAPICallback(int messageId, ServerResponse response);
	}
}
