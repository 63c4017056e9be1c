/*
 * Runs one BaseRequest on a pool thread and always ends by either delivering a response or
 * dropping the request's cache entry. It builds a fallback ReqResponse first, then replaces it
 * with what doHttpRequest returns. Each exception type writes its own oper_result code into the
 * fallback. The finally block sends the response to HttpCallbackManager unless the task was
 * cancelled or the response is null; otherwise it calls Freepp.http_kit.removeRequestCache with
 * the requestId.
 */
package com.quarovex.freeppmobile.android.http;

import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.FileLog;
import com.quarovex.freeppmobile.android.utility.Print;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class ThreadPoolTask implements Runnable {
	private static final String TAG = ThreadPoolTask.class.getSimpleName();
	private boolean isCancel = false;
	private volatile BaseRequest attachData;

	ThreadPoolTask(BaseRequest tasks) {
		attachData = tasks;
	}

	/**
	 * Sets the flag read in run's finally block and forwards the cancel to the request itself.
	 */
	public void cancelTask() {
		isCancel = true;
		if (attachData != null) {
			attachData.cancelTask();
		}
	}

	public void run() {
		Print.d(TAG, "start execute task");
		// Created before the call so that every failure path has a response carrying the type and
		// requestId to put an error code into.
		ReqResponse result = new ReqResponse(attachData.type, attachData.requestId);
		try {
			result.setTransmissionValue(attachData.extraData);
			// On success this response replaces the fallback, so the transmission value set on the
			// line above stays only on the fallback.
			result = attachData.doHttpRequest();

		} catch (ClientProtocolException e) {
			FileLog.log(TAG,
					String.format("%s=%s", attachData.type, e.toString()));
			Print.w(TAG, attachData.requestId
					+ "_ClientProtocolException", e);
			result.getHttpValue().put(
					"oper_result",
					String.valueOf(9998));

		} catch (IOException e) {
			FileLog.log(TAG,
					String.format("%s=%s", attachData.type, e.toString()));
			Print.w(TAG, attachData.requestId + "_IOException",
					e);
			result.getHttpValue().put(
					"oper_result",
					String.valueOf(-9999));

		} catch (NumberFormatException e) {
			FileLog.log(TAG,
					String.format("%s=%s", attachData.type, e.toString()));
			Print.w(TAG, attachData.requestId
					+ "_NumberFormatException", e);
			result.getHttpValue().put(
					"oper_result",
					String.valueOf(9998));

		} catch (ServerException e) {
			FileLog.log(TAG,
					String.format("%s=%s", attachData.type,
							e.toString()));
			Print.w(TAG, attachData.requestId + "_ServerException",
					e);
			result.getHttpValue().put(
					"oper_result",
					String.valueOf(-404));

		} catch (Exception e) {
			FileLog.log(TAG,
					String.format("%s=%s", attachData.type, e.toString()));
			Print.w(TAG, attachData.requestId + "_Exception", e);
			result.getHttpValue().put("oper_result",
					String.valueOf(-9999));

		}

		finally {
			// For example, an IOException leaves the fallback with oper_result -9999, which is
			// delivered unless cancelTask ran first. A null return from doHttpRequest takes the
			// removal branch instead.
			if (!isCancel && result != null) {
				HttpCallbackManager.getInstance().reqResponse(result);
			} else {
				Freepp.http_kit.removeRequestCache(attachData.requestId);
			}
		}

	}

	public BaseRequest getTask() {
		return attachData;
	}
}
