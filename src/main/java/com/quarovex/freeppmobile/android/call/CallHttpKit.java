/*
 * Builds and launches the call-related HTTP requests, each as a POST run on its own CallHttpTread
 * that reports back to the StateMachine given at construction. Two hosts are shared state: the
 * mobile host serves find-callee, dial, prepare-call, ring query and call-log upload, while the
 * MEC host serves push messages. Both hosts are read from DaemonConfig at construction, can be
 * replaced by setServerHost and can be cleared by resetServerHost. Each request method checks its
 * host first and, when it is null, only logs and returns null instead of a thread. Each request
 * gets a unique id from getNextRequestId and a numeric type that CallHttpTread later switches on
 * to choose the event it sends.
 */
package com.quarovex.freeppmobile.android.call;

import android.text.TextUtils;

import com.quarovex.freeppmobile.android.config.DaemonConfig;
import com.quarovex.freeppmobile.android.http.BaseRequest;
import com.quarovex.freeppmobile.android.http.HttpApi;
import com.quarovex.freeppmobile.android.http.PostRequest;
import com.quarovex.freeppmobile.android.push.message.PushMessage;
import com.quarovex.freeppmobile.android.utility.FileLog;
import com.quarovex.freeppmobile.android.utility.Md5Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;

/**
 * 通话相关的 freepp Http 请求都通过此类发出
 */
public class CallHttpKit implements HttpApi {

	/**
	 * Serial appended to request ids; read and advanced only inside the synchronized
	 * getNextRequestId.
	 */
	private long serial_numbers = 0L;
	/**
	 * Handed to every CallHttpTread started here; stays null when the no-argument constructor is
	 * used.
	 */
	private StateMachine stateMachine;
	private HttpHost mMobileHost;
	private HttpHost mMecHost;
	private String TAG = this.getClass().getSimpleName();

	public CallHttpKit() {

		initIpAndPort();
	}

	public CallHttpKit(StateMachine stateMachine) {
		this.stateMachine = stateMachine;
		initIpAndPort();
	}

	/**
	 * Both hosts are set only when both IPs are non-empty in DaemonConfig; if either is missing,
	 * both stay null, which disables every request until setServerHost is called. A missing port
	 * falls back to 80.
	 */
	private void initIpAndPort() {
		String mobileIp = DaemonConfig.getInstance().getString("key.mobile.ip", null);
		int mobilePort = DaemonConfig.getInstance().getInt("key.mobile.port", 80);
		String mecIp = DaemonConfig.getInstance().getString("key.mec.ip", null);
		int mecPort = DaemonConfig.getInstance().getInt("key.mec.port", 80);

		if (!TextUtils.isEmpty(mobileIp) && !TextUtils.isEmpty(mecIp)) {

			mMobileHost = new HttpHost(mobileIp, mobilePort);
			mMecHost = new HttpHost(mecIp, mecPort);
		}

	}

	/**
	 * Replaces both hosts at once, so requests built afterwards go to the new servers; threads
	 * already started keep the HttpHost their request was built with.
	 */
	public void setServerHost(String mobileIp, int mobilePort, String mecIp, int mecPort) {
		mMobileHost = new HttpHost(mobileIp, mobilePort);
		mMecHost = new HttpHost(mecIp, mecPort);
	}
	
	/**
	 * After this, every request method logs and returns null until setServerHost runs again.
	 */
	public void resetServerHost() {
		mMobileHost = null;
		mMecHost = null;
	}

	/**
	 * Sends the callee under "mobile" or "freepp" depending on isPhoneNum; the reply has type
	 * 10203 and becomes a NO_ANSWER or OFFLINE event. Returns the started thread so the caller can
	 * cancel it, or null when no mobile host is set.
	 */
	public CallHttpTread queryCalleeRing(boolean isPhoneNum, String callee, String callId) {
		CallHttpTread callHttpTread = null;
		if (mMobileHost != null) {
			BaseRequest req = new PostRequest(10203, getNextRequestId(), mMobileHost, "/freeppmobile/2.0/is_callee_ring.php");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("css", DaemonConfig.getInstance().getString("key.cur.account.css", ""));
			if (isPhoneNum) {
				params.put("mobile", callee);
			} else {
				params.put("freepp", callee);
			}
			params.put("call_id", callId);
			req.params = params;
			callHttpTread = new CallHttpTread(stateMachine, req);
			callHttpTread.start();
		} else {
			FileLog.log(TAG, "queryCalleeRing but mobileHost was null.");
		}

		return callHttpTread;
	}

	/**
	 * 呼出电话
	 * 
	 * @param isPhoneNum
	 *            是否为手机号
	 * @param callee
	 *            呼叫号码
	 * @return
	 */
	public CallHttpTread dial(boolean isPhoneNum, String callee, String callId, String rsServer) {

		CallHttpTread callHttpTread = null;
		if (mMobileHost != null) {
			BaseRequest request = new PostRequest(10201,
					getNextRequestId(), mMobileHost, "/freeppmobile/2.0/new_call.php");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("css", DaemonConfig.getInstance().getString("key.cur.account.css", null));
			// Both callee fields are always sent; the one that does not match isPhoneNum is an
			// empty string.
			if (isPhoneNum) {
				params.put("calleemobile", callee);
				params.put("callee", "");
			} else {
				params.put("calleemobile", "");
				params.put("callee", callee);
			}
			params.put("callerrs", rsServer);
			params.put("callid", callId);
			request.params = params;
			callHttpTread = new CallHttpTread(stateMachine, request);
			callHttpTread.start();
		} else {
			FileLog.log(TAG, "dial but mobileHost was null.");
		}

		return callHttpTread;
	}

	/**
	 * 准备通话请求
	 * 
	 * @param calleeNumber
	 *            被叫号码
	 * @return
	 */
	public CallHttpTread prepareCall(String calleeNumber) {
		CallHttpTread callHttpTread = null;
		if (mMobileHost != null) {
			BaseRequest req = new PostRequest(10202,
					getNextRequestId(), mMobileHost, "/freeppmobile/2.0/prepare_call.php");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("session", DaemonConfig.getInstance().getString("key.cur.account.css", null));
			params.put("callee", calleeNumber);
			req.params = params;
			callHttpTread = new CallHttpTread(stateMachine, req);
			callHttpTread.start();
		} else {
			FileLog.log(TAG, "prepareCall but mobileHost was null.");
		}
		return callHttpTread;
	}

	/**
	 * 发送 push 消息给对方
	 * 
	 * @param dst
	 *            对方号码，以 + 开头为手机号，否则为 freepp 号
	 * @param msg
	 *            消息内容
	 */
	public void sendMessage(String dst, PushMessage msg) {
		if (mMecHost != null) {
			BaseRequest req = new PostRequest(10040, getNextRequestId(),
					mMecHost, "/pushservice/2.0/push_message.php");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("session", DaemonConfig.getInstance().getString("key.cur.account.css", null));

			// A leading "+" marks a phone number and anything else is treated as a freepp id, with
			// the other destination field sent empty. dst must be non-null because startsWith is
			// called on it.
			if (dst.startsWith("+")) {
				params.put("mobiledst", dst);
				params.put("freeppdst", "");
			} else {
				params.put("mobiledst", "");
				params.put("freeppdst", dst);
			}

			params.put("srcappname", "ipphone");
			params.put("dstappname", "ipphone");
			params.put("msg", msg.getJson());
			params.put("type", msg.getType());
			req.params = params;
			// The thread is not returned, so this send cannot be cancelled; its reply has type
			// 10040, which CallHttpTread's dispatch does not handle, so no event results.
			CallHttpTread callHttpTread = new CallHttpTread(stateMachine, req);
			callHttpTread.start();
		} else {
			FileLog.log(TAG, "sendMessage but mecHost was null.");
		}
	}

	/**
	 * 获取被叫FreePP信息
	 * 
	 * @param freeppId
	 */
	public CallHttpTread findCallee(String freeppId, String via) {
		CallHttpTread callHttpTread = null;
		if (mMobileHost != null) {
			BaseRequest req = new PostRequest(10200,
					getNextRequestId(), mMobileHost, "/freeppmobile/2.0/find_callee.php");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("css", DaemonConfig.getInstance().getString("key.cur.account.css", null));
			params.put("callee", freeppId);
			// "via" is sent only when non-empty; otherwise the key is left out of the form.
			if (!TextUtils.isEmpty(via)) {
				params.put("via", via);
			}
			req.params = params;
			callHttpTread = new CallHttpTread(stateMachine, req);
			callHttpTread.start();
		} else {
			FileLog.log(TAG, "findCallee but mobileHost was null.");
		}

		return callHttpTread;
	}

	/**
	 * 上传通话日志文件
	 * 
	 * @param filePath
	 *            日志文件存放路径
	 */
	public CallHttpTread upload_calllog(String filePath) {

		CallHttpTread callHttpTread = null;
		if (mMobileHost != null) {
			BaseRequest req = new PostRequest(10204, getNextRequestId(), mMobileHost,
					"/freeppmobile/2.0/call_log.php");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("session", DaemonConfig.getInstance().getString("key.cur.account.css", null));
			// The file's MD5 is sent as a form field while the file itself is attached under
			// "content" through req.files.
			params.put("md5", Md5Util.getFileMD5(filePath));
			Map<String, File> file = new HashMap<String, File>();
			file.put("content", new File(filePath));
			req.files = file;
			req.params = params;
			// Stores the path in extraData so it can travel with the response;
			// CallManager.onUploadCalllogResult reads "filepath" back to delete the local file
			// once the upload ends.
			req.extraData.put("filepath", filePath);
			callHttpTread = new CallHttpTread(stateMachine, req);
			callHttpTread.start();
		} else {
			FileLog.log(TAG, "upload_calllog but mobileHost was null.");
		}

		return callHttpTread;

	}

	/**
	 * Ids take the form "DaemonCallHTTP_<millis>_<serial>"; two calls in the same millisecond give
	 * "..._0" and "..._1", so the ids still differ. Synchronized so concurrent callers never read
	 * the same serial.
	 */
	private synchronized String getNextRequestId() {
		StringBuilder builder = new StringBuilder();
		builder.append("DaemonCallHTTP").append("_");
		builder.append(System.currentTimeMillis()).append("_");
		builder.append(serial_numbers);
		// The serial wraps to 0 instead of overflowing to a negative value.
		if (serial_numbers == Long.MAX_VALUE) {
			serial_numbers = 0L;
		} else {
			++serial_numbers;
		}
		return builder.toString();
	}

}
