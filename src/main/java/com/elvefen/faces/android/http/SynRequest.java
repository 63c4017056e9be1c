/*
 * Runs BaseRequest objects one at a time on a background thread that the constructor starts.
 * Callers enqueue through execute, which blocks while the single-slot queue is full. The thread
 * takes each request, holds a wake lock during its NIM HTTP call, and hands the response to
 * doExecuteResult, which acts only on friend-list replies. requestBean points at the request being
 * processed, so that cancelReq and interuptAllRequest can flag it.
 */
package com.elvefen.faces.android.http;

import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.WakeLockPhone;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

final class SynRequest {

	/**
	 * 10 * 60 * 1000 = 600000 ms.
	 */
	private static final long GET_MESSAGE_INTERVAL_TIME = 10 * 60 * 1000;
	private long lastGetMessageSuccessTime = 0;

	public static final String CONTACT_FILE_NAME = "test.txt";

	public static final String ZIPPED_FILE_NAME = "c.zip";

	private String TAG = this.getClass().getSimpleName();

	/**
	 * Capacity 1, so at most one request waits behind the one being processed.
	 */
	private final LinkedBlockingQueue<BaseRequest> workQueue = new LinkedBlockingQueue<BaseRequest>(
			1);

	private HttpRequestBase request;

	private WakeLockPhone mWakeLock = new WakeLockPhone();

	private SendRequestThread mDispatichRequestThread;

	private class SendRequestThread extends Thread {
		public SendRequestThread() {
			super("SynHTTPRequestThread");
		}

		@Override
		public void run() {
			super.run();
			BaseRequest e;
			try {
				// An interrupt while blocked in take() throws, which ends the loop and the thread.
				while (!isInterrupted()) {
					e = workQueue.take();

					// Set before processing so that a cancel arriving during the call can flag
					// this request.
					requestBean = e;
					if (e != null) {
						mWakeLock.wake();
						try {
							processRequest(e);
						} finally {
							mWakeLock.release();
						}
					} else {
						Print.w(TAG, "BlockingQueue take elment is null.");
					}
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}

	private BaseRequest requestBean;

	public SynRequest() {
		mDispatichRequestThread = new SendRequestThread();
		mDispatichRequestThread.start();
	}

	public void execute(BaseRequest request) {
		Print.v(TAG, "requestBufferSize = " + workQueue.size());
		try {
			workQueue.put(request);
		} catch (InterruptedException e) {
			Print.w(TAG,
					"thread id = " + mDispatichRequestThread.getId());
			Print.w(TAG, "thread runing = "
					+ mDispatichRequestThread.isAlive());
			Print.w(TAG,
					"thread state = " + mDispatichRequestThread.getState());
			Print.w(TAG, "execute", e);
		}
	}

	public void uiRetrieveMessage(BaseRequest request) {
		long tempTime = System.currentTimeMillis();
		// Allows at most one enqueue per ten minutes. With the last enqueue at 0, a call at 300000
		// ms is skipped and one at 600001 ms goes through. The timestamp is updated when the
		// request is queued, not when it succeeds.
		if ((tempTime - lastGetMessageSuccessTime) > GET_MESSAGE_INTERVAL_TIME) {
			FileLog.log(TAG, "uiRetrieveMessage do getMessage");
			lastGetMessageSuccessTime = tempTime;
			execute(request);
		} else {
			FileLog.log(TAG, "time Less than ten minutes.");
		}
	}

	/**
	 * Exceptions from the call are printed and swallowed, so the thread goes on serving later
	 * requests.
	 */
	private void processRequest(BaseRequest request) {
		NIMReqResponse response = null;
		try {

			if (request.requestId == HttpUiMessage.TYPE_GET_FRIEND_LIST) {
				response = request.doHttpNIMRequest();
				doExecuteResult(request, response);
			} else {
				response = request.doHttpNIMRequest();
				doExecuteResult(request, response);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Drops every queued request whose type equals requestType; the request currently processing
	 * is untouched.
	 */
	private void removeMoreGetMessageRequest(int requestType) {
		BaseRequest bean;
		Iterator<BaseRequest> iter = workQueue.iterator();
		while (iter.hasNext()) {
			bean = iter.next();
			if ((null == bean)){
				continue;
			}
			if ((requestType == bean.type)) {
				Print.d(TAG, "remove more getMessage rquest.");
				iter.remove();
			}
		}
	}

	/**
	 * A null response or a request flagged isCancel is discarded. Only TYPE_GET_FRIEND_LIST
	 * results are passed on, to NIMFriendManager.
	 */
	private void doExecuteResult(BaseRequest request, NIMReqResponse resultData) {
		Print.d(TAG, "doExecuteResult TYPE:" + request.requestId);
		if (null == resultData) {
			Print.w(TAG, "this request is cancel, so ignore.");
			return;
		}
		if (request.isCancel) {
			Print.w(TAG, "this request was canceled!");
			return;
		}
		Map<String, String> values = new HashMap<String, String>();
		if (request.requestId == HttpUiMessage.TYPE_GET_FRIEND_LIST) {
			NIMFriendManager.getInstance().handleGetFriendListResponse(resultData);
		}
	}

	/**
	 * On an OK status, "oper_result" becomes opCode and the parsed map is kept; otherwise opCode
	 * is SERVER_ERROR and values is null. A missing or non-numeric oper_result throws
	 * NumberFormatException.
	 */
	private Result processResponse(int requestType, HttpResponse response)
			throws UnsupportedEncodingException, IllegalStateException,
			IOException {
		Print.d(TAG, "processResponse");
		Result result;
		Map<String, String> values;
		List<String> messages;

		result = new Result();

		// Check response status code
		if (HttpUtil.isHttpResponseOk(response)) {
			if (requestType != 0) {
				values = HttpUtil.parseToValue(response);
				result.opCode = Integer.parseInt(values.get("oper_result"));
			} else {
				values = HttpUtil.parseToValue(response);
				result.opCode = Integer.parseInt(values.get("oper_result"));
			}
		} else {
			result.opCode = OpCode.SERVER_ERROR;
			values = null;
		}

		messages = null;

		result.values = values;
		result.messages = messages;

		return result;
	}

	/**
	 * Empties the queue, flags the current request as cancelled, and aborts any stored HTTP
	 * request.
	 */
	public void interuptAllRequest() {
		workQueue.clear();
		if (requestBean != null) {
			requestBean.isCancel = true;
		}
		if (request != null) {
			try {
				request.abort();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	// Cancels a queued or running request; returns whether it was found.
	public boolean cancelReq(int requestId) {
		BaseRequest request;

		Iterator<BaseRequest> iter = workQueue.iterator();
		while (iter.hasNext()) {
			request = iter.next();
			// A queued match is removed and cancelled outright. A running one is only flagged, so
			// its call continues but its result is dropped in doExecuteResult.
			if (requestId == request.requestId) {
				iter.remove();
				request.cancelTask();
				return true;
			}
		}

		if (requestBean != null) {
			if (requestId == requestBean.requestId) {
				requestBean.isCancel = true;
				return true;
			}
		}

		return false;
	}

}
