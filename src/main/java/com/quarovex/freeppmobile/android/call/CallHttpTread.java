/*
 * Runs one BaseRequest on a background thread and turns its outcome into an event for the
 * StateMachine. run performs the request, converts any thrown exception into a fallback response
 * carrying an oper_result code, and then, unless cancel was called, dispatches on the request
 * type. Find-callee, dial, prepare-call and ring-query results become CallEvents, call-log uploads
 * go to CallManager, and other types are ignored. Some rejection codes also open a reminder
 * activity.
 */
package com.quarovex.freeppmobile.android.call;

import android.content.Intent;

import com.quarovex.freeppmobile.android.http.BaseRequest;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.http.ServerException;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.FileLog;
import com.quarovex.freeppmobile.android.utility.Print;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;

/**
 * 请求 freepp 的http 接口
 */
public class CallHttpTread extends Thread {

	private static final String TAG = "CallHttpTread";

	/**
	 * Volatile so a cancel issued from another thread is seen by run when it decides whether to
	 * deliver the result.
	 */
	private volatile boolean isCancel = false;
	private BaseRequest request;
	private StateMachine stateMachine = null;

	public CallHttpTread(StateMachine stateMachine, BaseRequest req) {

		this.stateMachine = stateMachine;
		this.request = req;

	}

	@Override
	public void run() {
		Print.d(TAG, "start execute task");
		// Fallback response built before the request with the same type and id, so that when
		// doHttpRequest throws, the catch blocks still have an object to fill and the dispatch
		// still routes it by type.
		ReqResponse result = new ReqResponse(request.type, request.requestId);
		try {
			// Attaching extraData here keeps values such as the call-log "filepath" on the
			// fallback when the request fails.
			result.setTransmissionValue(request.extraData);
			result = request.doHttpRequest();
		} catch (ClientProtocolException e) {
			FileLog.log_e(TAG, String.format("%s=%s", request.requestId + "_" + request.type, e.toString()), e);
			result.getHttpValue().put("oper_result", String.valueOf(9998));
		} catch (IOException e) {
			FileLog.log_e(TAG, String.format("%s=%s", request.requestId + "_" + request.type, e.toString()), e);
			result.getHttpValue().put("oper_result", String.valueOf(-9999));
		} catch (NumberFormatException e) {
			FileLog.log_e(TAG, String.format("%s=%s", request.requestId + "_" + request.type, e.toString()), e);
			result.getHttpValue().put("oper_result", String.valueOf(9998));
		} catch (ServerException e) {
			FileLog.log_e(TAG, String.format("%s=%s", request.requestId + "_" + request.type, e.toString()), e);
			result.getHttpValue().put("oper_result", String.valueOf(-404));
		} catch (Exception e) {
			FileLog.log_e(TAG, String.format(Locale.US, "%s=%s", request.requestId + "_" + request.type, e.toString()), e);
			result.getHttpValue().put("oper_result", String.valueOf(-9999));
		}
		// Cancellation only blocks delivery at this point; the work above stops only as far as
		// interrupt and cancelTask reach it.
		if (!isCancel && result != null) {
			callbackStateMachineByResult(result);
		} else {
			Print.w(TAG, "this request was canceld.");
		}

	}

	/**
	 * 发送event 给状态机处理
	 * 
	 * @param result
	 */
	private void callbackStateMachineByResult(ReqResponse result) {
		switch (result.getType()) {

		case 10200: // 找对方的请求发送结果
			if (result.getResultCode() == 0) {
				// On success the relay address is joined as "ip:port", so rs_server "host" and
				// rs_port "8000" give "host:8000"; a missing key becomes the text "null".
				String rsIp = (String) result.getHttpValue().get("rs_server");
				String rsPort = (String) result.getHttpValue().get("rs_port");
				stateMachine.process(CallEvent.createHttpFindCalleeEvent(true, rsIp + ":" + rsPort, null));// 0 成功
			} else {
				// 1019 and 1011 both end the attempt as USER_UNAVAILABLE but open different
				// reminder screens; 1000 maps to SERVER_BUSY and any other code to NETWORK.
				if (1019 == result.getResultCode()) {
					stateMachine.process(CallEvent.createHttpFindCalleeEvent(false, null, RejectReason.USER_UNAVAILABLE));
					startReminder("action.remind.banned.user");
				} else if (1011 == result.getResultCode()) {
					stateMachine.process(CallEvent.createHttpFindCalleeEvent(false, null, RejectReason.USER_UNAVAILABLE));
					startReminder("action.remind.kicked.user");
				} else if (1000 == result.getResultCode()) {// 服务器繁忙
					stateMachine.process(CallEvent.createHttpFindCalleeEvent(false, null, RejectReason.SERVER_BUSY));
				} else {
					stateMachine.process(CallEvent.createHttpFindCalleeEvent(false, null, RejectReason.NETWORK));
				}
			}
			break;
		case 10201:// 呼出操作新建一个通话 结果

			if (result.getResultCode() == 0) {// 0 成功
				// A successful reply must carry "status"; a missing value throws
				// NullPointerException here, outside the try block, so the thread ends without
				// sending an event.
				boolean isOnline = ((String) result.getHttpValue().get("status")).equals("1");
				if (isOnline) {
					stateMachine.process(CallEvent.createHttpDialEvent(true, null));// 对方在线
				} else {
					stateMachine.process(CallEvent.createHttpDialEvent(false, RejectReason.OFFLINE));// 对方离线
				}
			} else {
				if (1019 == result.getResultCode()) {
					stateMachine.process(CallEvent.createHttpDialEvent(false, RejectReason.USER_UNAVAILABLE));
					startReminder("action.remind.banned.user");
				} else if (1011 == result.getResultCode()) {
					stateMachine.process(CallEvent.createHttpDialEvent(false, RejectReason.USER_UNAVAILABLE));
					startReminder("action.remind.kicked.user");
				} else if (result.getResultCode() == 1012) {
					stateMachine.process(CallEvent.createHttpDialEvent(false, RejectReason.UNFREEPP));
				} else if (result.getResultCode() == 1000) {// 服务器繁忙
					stateMachine.process(CallEvent.createHttpDialEvent(false, RejectReason.SERVER_BUSY));
				} else {
					stateMachine.process(CallEvent.createHttpDialEvent(false, RejectReason.NETWORK));// 其他失败都按网络原因处理
				}
			}
			break;
		case 10202:// 准备通话 结果
			if (result.getResultCode() == 0) {
				// Both outcomes pass the whole reply map, so the state machine can read whatever
				// fields the server returned.
				stateMachine.process(CallEvent.createHttpPrepareCallEvent(true, result.getHttpValue()));
			} else {
				stateMachine.process(CallEvent.createHttpPrepareCallEvent(false, result.getHttpValue()));
			}
			break;
		case 10203:
			if (result.getResultCode() == 0) {
				// A status of "1" becomes NO_ANSWER and anything else OFFLINE; a failed query is
				// also reported as NO_ANSWER.
				if (((String) result.getHttpValue().get("status")).equals("1")) {
					stateMachine.process(CallEvent.creatQueryCalleeRingEvent(RejectReason.NO_ANSWER));
				} else {
					stateMachine.process(CallEvent.creatQueryCalleeRingEvent(RejectReason.OFFLINE));
				}
			} else {
				stateMachine.process(CallEvent.creatQueryCalleeRingEvent(RejectReason.NO_ANSWER));
			}
			break;
		case 10204: // 上传通话日志文件结果
			// Upload results skip the state machine and go straight to the CallManager singleton.
			CallManager.getInstance().onUploadCalllogResult(result);
			break;
		default:
			break;
		}
	}

	/**
	 * 启动提醒 activity
	 * 
	 * @param action
	 */
	private void startReminder(String action) {
		Intent intent = new Intent(action);
		// NEW_TASK is required when an activity is started from a context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Freepp.context.startActivity(intent);
	}

	/**
	 * Sets the flag before interrupting, so even if the interrupted request still returns
	 * normally, run drops the result.
	 */
	public void cancel() {
		isCancel = true;
		// 直接中断请求
		interrupt();
		if (request != null) {
			request.cancelTask();
		}

	}

}
