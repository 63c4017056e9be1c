/*
 * Runs one BaseRequest on a worker thread and turns its outcome into an NIMReqResponse. Each
 * caught exception type maps to a fixed error type string, with the request's type as the tag.
 * Unless the task was cancelled or the request returned null, the response goes to
 * NIMHttpCallbackManager, first copying the request's "identity" extra into an empty set of HTTP
 * values so the callback can match it. Otherwise the request's cache entry is removed from
 * Freepp.httpKit. A static counter shared by every task counts consecutive runs that ended in an
 * exception.
 */
package com.elvefen.faces.android.http;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class NIMThreadPoolTask implements Runnable {
	
	private static final String TAG = NIMThreadPoolTask.class.getSimpleName();
	/**
	 * Reset to 0 by any run that completes without an exception, so it counts only failures in a
	 * row.
	 */
	private static int commandErrorCount = 0;

	private volatile BaseRequest attachData;
	/**
	 * Set from another thread through cancelTask and read once in the finally block.
	 */
	private boolean isCancel = false;
	
	NIMThreadPoolTask(BaseRequest attachData) {
		this.attachData = attachData;
	}
	
	/**
	 * Only suppresses delivery if it runs before the finally block checks the flag.
	 */
	public void cancelTask() {
		isCancel = true;
		if (attachData != null) {
			attachData.cancelTask();
		}
	}
	
	@Override
	public void run() {
		FileLog.log(TAG, "start execute task");
		boolean isError = true;
		// Gives the catch blocks a response to fill when the request throws before returning one.
		NIMReqResponse msgResponse = new NIMReqResponse(attachData.requestId);
		try {
			// A null return skips delivery and removes the cache entry instead.
			msgResponse = attachData.doHttpNIMRequest();
			if (msgResponse != null) {
				isError = false;
				Print.d(TAG, "************************************");
			}
			// a request that completed without throwing resets the error count, even without a response
			isError = false;

		} catch (ClientProtocolException e) {
			FileLog.log_e(TAG, attachData.requestId + "_ClientProtocolException", e);
			msgResponse.setErrorType("Server Error");
			msgResponse.setTag(attachData.type);
		} catch (NumberFormatException e) {
			FileLog.log_e(TAG, attachData.requestId + "_NumberFormatException", e);
			msgResponse.setErrorType("Server Error");
			msgResponse.setTag(attachData.type);
		} catch (ServerException e) {
			FileLog.log_e(TAG, attachData.requestId + "_ServerException", e);
			FileLog.log_w(TAG, "status code : "+ e.getStatusCode()+","+ e.getMessage());
			// The status code is appended to the type, e.g. 503 gives "Server Error 503".
			msgResponse.setErrorType("Server Error "+e.getStatusCode());
			msgResponse.setTag(attachData.type);
		} catch (TimeoutException e) {
			FileLog.log_e(TAG, attachData.requestId + "_TimeoutException", e);
			msgResponse.setErrorType("Timeout Error");
			msgResponse.setTag(attachData.type);
		} catch (SocketTimeoutException e) {
			FileLog.log_e(TAG, attachData.requestId + "_SocketTimeoutException", e);
			msgResponse.setErrorType("Socket Timeout Error");
			msgResponse.setTag(attachData.type);
		} catch (ConnectTimeoutException e) {
			// Must be caught before SocketException, its superclass, or this branch would be
			// unreachable.
			FileLog.log_e(TAG, attachData.requestId + "_ConnectTimeoutException", e);
			msgResponse.setErrorType("Connection Timeout Error");
			msgResponse.setTag(attachData.type);
		} catch (HttpHostConnectException e) {
			// HttpHostConnectException is a ConnectException, so it must come before that handler.
			FileLog.log_e(TAG, attachData.requestId + "_HttpHostConnectException", e);
			msgResponse.setErrorType("Connection Failed");
			msgResponse.setTag(attachData.type);
		} catch (ConnectException e) {
			// ConnectException is a SocketException, so it must come before that handler.
			FileLog.log_e(TAG, attachData.requestId + "_ConnectException", e);
			msgResponse.setErrorType("Connection Failed");
			msgResponse.setTag(attachData.type);
		} catch (SocketException e) {
			FileLog.log_e(TAG, attachData.requestId + "_SocketException", e);
			msgResponse.setErrorType("Connection Failed");
			msgResponse.setTag(attachData.type);
		} catch (UnknownHostException e) {
			FileLog.log_e(TAG, attachData.requestId + "_UnknownHostException", e);
			msgResponse.setErrorType("Connection Failed");
			msgResponse.setTag(attachData.type);
		} catch (Exception e) {
			e.printStackTrace();
			FileLog.log_e(TAG, attachData.requestId + "_Exception", e);
			msgResponse.setErrorType("Server Error");
			msgResponse.setTag(attachData.type);
		} finally {
			// A cancelled task never reaches the callback manager, even when the request
			// succeeded.
			if (!isCancel && msgResponse != null) {
				// If the reply carries no HTTP values, pass on the request's identity instead
				if ((msgResponse.getHttpValue() == null || msgResponse.getHttpValue().keySet().size() == 0) &&
						(attachData.extraData != null  && attachData.extraData.size() > 0 &&
						attachData.extraData.containsKey("identity"))) {
					Map<String, String> httpValue = new HashMap<String, String>();
					// toString lets the identity extra hold any object type.
					httpValue.put("identity", attachData.extraData.get("identity").toString());
					msgResponse.setHttpValue(httpValue);					
				}
				NIMHttpCallbackManager.getInstance().reqResponse(msgResponse);
				
			} else {
				Freepp.httpKit.removeRequestCache(attachData.requestId);
			}
			
			// isError stays true only when one of the catch blocks ran.
			if (isError) {
				commandErrorCount++;
				FileLog.log(TAG, "commandErrorCount = "+commandErrorCount);
			} else {
				commandErrorCount = 0;
			}
		}
	}
	
	public BaseRequest getTask() {
		return attachData;
	}
	
}
