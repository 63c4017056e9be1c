/*
 * Eager singleton that routes every call input into a single StateMachine. Push messages of three
 * types are deduplicated by call id before becoming events, while MLG is turned into a missed-call
 * log entry and never reaches the machine. UI commands become CallEvents or ControlEvents with
 * fixed codes. Host changes are forwarded to the state machine's CallHttpKit, which gates all HTTP
 * requests.
 */
package com.quarovex.freeppmobile.android.call;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.call.analyze.model.AnalyzeUtils;
import com.quarovex.freeppmobile.android.config.DaemonConfig;
import com.quarovex.freeppmobile.android.entity.Calllog;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.manager.impl.CallLogManager;
import com.quarovex.freeppmobile.android.push.message.MLG;
import com.quarovex.freeppmobile.android.push.message.NCL;
import com.quarovex.freeppmobile.android.push.message.PushMessage;
import com.quarovex.freeppmobile.android.push.message.RCK;
import com.quarovex.freeppmobile.android.push.message.RCL;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.LimitedQueue;
import com.quarovex.freeppmobile.android.utility.Print;

import java.lang.ref.WeakReference;

public class CallManager implements CallListener {
	
	public static final String TAG = CallManager.class.getSimpleName();
	private static final CallManager mInstance = new CallManager();
	private DaemonConfig config = null;
	public StateMachine mStateMachine = null;
	/**
	 * One buffer of recently seen call ids per message type, each created with a limit of 10, so
	 * the same id arriving as NCL and as RCL is not treated as a duplicate.
	 */
	private LimitedQueue<String> m_nclBuffer = new LimitedQueue<String>(10);
	private LimitedQueue<String> m_rclBuffer = new LimitedQueue<String>(10);
	private LimitedQueue<String> m_rckBuffer = new LimitedQueue<String>(10);
	
	private CallManager() {
		mStateMachine = new StateMachine();
		config = DaemonConfig.getInstance();
	}
	
	public static CallListener getInstance() {
		return mInstance;
	}

	@Override
	public void restartCallUi() {
		
		mStateMachine.restartCallUi();
	}

	@Override
	public void setMobileHost(String mobileIp, int mobilePort, String mecIp, int mecPort) {
		
		mStateMachine.callHttpKit.setServerHost(mobileIp, mobilePort, mecIp, mecPort);
	}

	@Override
	public void restoreUi() {
		
		mStateMachine.sendCurrentUiStateMessage();
	}
	
	@Override
	public String getRsHost() {
		
		// Joins the stored relay ip and port; when either is unset, the text "null" appears in its
		// place, giving "null:null" when both are missing.
		return config.getString("key.rs.ip", null) + ":" + config.getString("key.rs.port", null);
	}
	
	@Override
	public void bindUi(Handler handler) {
		
		// Held weakly so the state machine does not keep the UI's Handler alive.
		mStateMachine.mUiHandler = new WeakReference<Handler>(handler);
	}

	@Override
	public void onReceivePushMessage(PushMessage pushMsg) {
		
		// Synchronized so the contains-then-add check and the event dispatch happen as one step;
		// two copies of the same message arriving together cannot both pass.
		synchronized (this) {
			String type = pushMsg.getType();
			// 按 callId 去重，重复的消息直接丢弃
			if ("NCL".equals(type)) { 
				NCL ncl = (NCL) pushMsg;
				String id = ncl.getCallId();
				if(m_nclBuffer.contains(id)) {
					Print.w(TAG, id + " existed NCL");
					return;
				}
				m_nclBuffer.add(id);
			} else if ("RCL".equals(type)) { 
				RCL ncl = (RCL) pushMsg;
				String id = ncl.getCallId();
				if(m_rclBuffer.contains(id)) {
					Print.w(TAG, id + " existed RCL");
					return;
				}
				m_rclBuffer.add(id);
			} else if ("RCK".equals(type)) { 
				RCK ncl = (RCK) pushMsg;
				String id = ncl.getCallId();
				if(m_rckBuffer.contains(id)) {
					Print.w(TAG, id + " existed RCK");
					return;
				}
				m_rckBuffer.add(id);
			} else if ("MLG".equals(type)) {
				MLG mlg = (MLG) pushMsg;
				Calllog log = new Calllog();
				log.type = 3;
				log.number = mlg.srcm;
				// The push time is in seconds, so "120" becomes a start time of 120000 ms; a
				// non-numeric time throws NumberFormatException here.
				log.startTime = Long.parseLong(mlg.time) * 1000L;
				log.duration = 0;
				log.callid = mlg.callid;
				log.from = "freepp";
				// No missed-call entry is written for the call currently in progress, and the
				// notification appears only when the log manager accepts the entry. log.callid
				// must be non-null.
				if (!log.callid.equals(CurrentCall.getCallId())) {
					if (CallLogManager.getInstance().addFreeppCallLog(log)) {
						CallUtil.showMissedCallNotification(Freepp.context, true, log.number);
					}
				} else {
					Print.i(TAG, "Reciver MLG, bug this callId is running.");
				}
				Print.i(TAG, "onReceivedMLG MLG = " + mlg);
				return;
			}
			// Types other than NCL, RCL, RCK and MLG reach the state machine without any
			// deduplication.
			mStateMachine.process(CallEvent.create(pushMsg));
		}
		
	}

	@Override
	public void onIntentResponse(Intent intent) {
		
		mStateMachine.process(CallEvent.create(intent));
	}

	@Override
	public boolean dial(String number, String via) {
		
		boolean result;
		// Dial is forwarded only when an account phone number is stored; otherwise no event is
		// sent and false is returned.
		String mobile = config.getString("key.cur.account.e164", null);
		if (!TextUtils.isEmpty(mobile)) {
			mStateMachine.process(CallEvent.createUiDialEvent(number, via));
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public void anwer() {
		
		mStateMachine.process(CallEvent.createEvent(31));
	}

	@Override
	public void hangup() {
		
		mStateMachine.process(CallEvent.createEvent(32));
	}

	@Override
	public void hold(boolean holdFlag) {
		mStateMachine.process(CallEvent.createUiHoldEvent(holdFlag));
	}

	@Override
	public void mute(boolean enable) {
		
		mStateMachine.control(new ControlEvent(9021, enable));
	}

	@Override
	public void sendDtmf(String digit) {
		
		// The digit goes to the state machine's control path first, and the local tone plays
		// afterwards.
		mStateMachine.control(new ControlEvent(9020, digit));
		CallUtil.playDtmfTone();
	}

	@Override
	public void querySignal() {
		
		mStateMachine.querySignal();
	}

	@Override
	public void startLocalVideo() {
		
		mStateMachine.process(CallEvent.createEvent(201));
	}

	@Override
	public void stopLocalVideo() {
		
		mStateMachine.process(CallEvent.createEvent(203));
	}


	@Override
	public void onUploadCalllogResult(ReqResponse response) {
		
		if (response.getResultCode() == 0) {
			Print.d("Analyze", "calllog file upload cuccess");
		} else {
			Print.d("Analyze", "calllog file upload fail, error code is :" + response.getResultCode());
		}
		
		// String.valueOf turns a missing "filepath" into the text "null", which passes the
		// emptiness check. The file is deleted whether the upload succeeded or failed.
		String calllogFile = String.valueOf(response.getTransmissionValue().get("filepath"));
		if (!TextUtils.isEmpty(calllogFile)) {
			AnalyzeUtils.deleteCalllogFile(calllogFile);
		}
	}

	@Override
	public StateMachine getCallStateMachine() {
		
		return mStateMachine;
	}

	@Override
	public State getCallState() {
		
		return mStateMachine.getCallState();
	}

	@Override
	public void resetMobileHost() {
		
		// After this, every request from the shared CallHttpKit logs and returns null until
		// setMobileHost supplies new hosts.
		mStateMachine.callHttpKit.resetServerHost();
	}
}
