/*
 * Runs one call at a time as a state machine: callers feed CallEvent objects to process(), which
 * holds a fair lock and a CPU wake lock while it dispatches on the current State to a handler for
 * that state. Handlers read and write the shared CurrentCall data, drive the audio/video engine
 * through IaxOperator and VideoOperator, and start HTTP requests through CallHttpKit. They move on
 * with switchState(), which runs the side effects of entering each state: tones, notifications,
 * timers and teardown. Screens are reached in two ways: activities opened by intent action, and
 * numeric messages posted to a weakly held UI Handler. Two 45-second timers cover an unanswered
 * incoming call and a stalled outgoing dial, and video renderer work is posted to the main looper.
 */
package com.quarovex.freeppmobile.android.call;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.elvefen.faces.android.call.blue.BluetoothManager;
import com.quarovex.freeppmobile.android.config.DaemonConfig;
import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.entity.Calllog;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.manager.impl.CallLogManager;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.system.FreeppBroadcastProcessService;
import com.quarovex.freeppmobile.android.utility.DeviceUtil;
import com.quarovex.freeppmobile.android.utility.ExecutorUtil;
import com.quarovex.freeppmobile.android.utility.FileLog;
import com.quarovex.freeppmobile.android.utility.NetworkDetector;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.ScreenUtil;
import com.quarovex.freeppmobile.android.utility.WakeLockPhone;
import com.quarovex.freeppmobile.android.utility.e164.E164Util;
import com.quarovex.freeppmobile.jni.ViERenderer;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance serves call after call: mCurrentState returns to IDLE when each call ends, and
 * CurrentCall is cleared when the next event arrives in IDLE.
 */
public class StateMachine {

	private static final String TAG = StateMachine.class.getSimpleName();

	/**
	 * Number of voice-level readings in a row at 2 or below (event 60 while talking) before the
	 * voice-net tip is raised.
	 */
	private static final int VOICE_TIP_TIMES = 6;
	/**
	 * Message codes for looperHandler; both are handled on the main looper rather than on the
	 * thread that called process().
	 */
	private static final int VIDEO_INIT = 0;
	private static final int VIDEO_STOP_ENCODER = 1;
	/**
	 * Used by setAudioMode to switch between call mode and MODE_NORMAL and to force the
	 * speakerphone off.
	 */
	private AudioManager _audioManager;

	private Context mContext = null;
	/**
	 * Outgoing-call timeout. It is created when registration starts (in doReverseCall or on
	 * prepare result 54) and stopped on an early answer, on a hint or on IDLE.
	 */
	public DialTimer mDialTimer = null;

	/**
	 * Incoming-call timeout created in onIncomingFreePPCallDoNotify; it is stopped when the call
	 * is accepted or on IDLE.
	 */
	public AnswerTimer mAnswerTimer = null;
	// identify for thread safe
	private ReentrantLock lock = new ReentrantLock(true);
	/**
	 * Written only by switchState, which runs under the lock (from process() or the answer timer
	 * task). Volatile lets getCallState, restartCallUi and sendCurrentUiStateMessage read it from
	 * other threads without locking.
	 */
	private volatile State mCurrentState = State.IDLE;
	/**
	 * Notified each time the machine enters IDLE.
	 */
	private CallFinishedListener mCallFinishedListener = null;
	/**
	 * Shared by every DialTimer: start() does nothing while it is true, and the scheduled task
	 * returns early once stop() has cleared it.
	 */
	private volatile boolean mIsDialerTimerRunning = false;
	/**
	 * Held weakly so the machine never keeps a finished screen alive; updateUiState drops messages
	 * when it is unset or cleared.
	 */
	public WeakReference<Handler> mUiHandler; // UI activity handler
	/**
	 * Counts low voice-level readings in a row. It is reset at the start of each outgoing or
	 * incoming call and on any reading above 2.
	 */
	private AtomicInteger voiceNetCount = new AtomicInteger(0);

	private AtomicInteger videoNeetCount = new AtomicInteger(0);
	/**
	 * Held from the start to the end of each process() call so the CPU stays awake while an event
	 * is handled.
	 */
	private WakeLockPhone mLockCpu = new WakeLockPhone();
	private volatile boolean mIsAnswerTimerRunning = false;
	/**
	 * Bound to the main looper in the constructor. Video renderer setup and encoder stop are
	 * posted here.
	 */
	private Handler looperHandler;
	/**
	 * Handle of the most recent HTTP request. Each dial, find, prepare or ring query overwrites
	 * it, and cancelCallHttpRequest cancels it when the call goes IDLE.
	 */
	private CallHttpTread callHttpTread;
	public CallHttpKit callHttpKit;

	/**
	 * Static with a weak back-reference, so queued messages do not keep the StateMachine
	 * reachable; it runs on the looper given in the constructor.
	 */
	private static class HandlerMessage extends Handler {
		private WeakReference<StateMachine> mReference;

		HandlerMessage(Looper looper, StateMachine state) {
			super(looper);
			mReference = new WeakReference<StateMachine>(state);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The camera and both renderers are set up and the remote view is added before
			// configVideo() and startDecoder() run. UI message 9060300 is then posted only if the
			// machine is still reachable.
			case VIDEO_INIT:
				VideoOperator.setCamera();
				ViERenderer.CreateLocalRenderer(Freepp.context
						.getApplicationContext());
				SurfaceView mRemoteSurfaceView = ViERenderer
						.CreateRemoteRenderer(
								Freepp.context.getApplicationContext(), false);
				VideoOperator.addRemoteView(mRemoteSurfaceView);
				VideoOperator.configVideo();
				VideoOperator.startDecoder();
				if (mReference != null && mReference.get() != null) {
					mReference.get().updateUiState(9060300);
				}
				break;
			case VIDEO_STOP_ENCODER:
				VideoOperator.stopEncoder();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Freepp.context must be set before construction, because the audio service and the main
	 * looper both come from it. CallHttpKit gets this instance so it can report back.
	 */
	public StateMachine() {
		mContext = Freepp.context;
		_audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		looperHandler = new HandlerMessage(Freepp.context.getMainLooper(), this);
		callHttpKit = new CallHttpKit(this);
	}

	public State getCallState() {
		return mCurrentState;
	}

	/**
	 * Runs on the local executor so the caller is not blocked by the cancel. The field is read
	 * when the task runs, not when it is queued, and it is cleared afterwards so a later cancel
	 * finds nothing.
	 */
	private void cancelCallHttpRequest() {
		ExecutorUtil.getLocalExecurot().execute(new Runnable() {
			@Override
			public void run() {
				if (callHttpTread != null) {
					callHttpTread.cancel();
					callHttpTread = null;
				}
			}
		});
	}

	public void setCallFinishedListener(CallFinishedListener listener) {
		mCallFinishedListener = listener;
	}

	public void querySignal() {
		IaxOperator.querySignalLevel();
	}

	public void queryVideoSignla() {
		IaxOperator.queryVideoSignalLevel();
	}

	/**
	 * Convenience form that wraps the code in a pooled Message.
	 */
	private void updateUiState(int msgWhat) {
		Message msg = Message.obtain();
		msg.what = msgWhat;
		updateUiState(msg);
	}

	/**
	 * update the ui state
	 * 
	 * @param msg Identify the message
	 */
	private void updateUiState(Message msg) {
		// Messages are dropped without notice when no handler was set or the weak reference was
		// cleared.
		if (mUiHandler != null) {
			Handler handler = mUiHandler.get();
			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Reset the UI
	 */
	public void restartCallUi() {
		// Maps the current state to a screen. Every pre-talk state opens the preparing call UI,
		// RINGING opens the incoming UI, VIDEO opens the video UI, and TALKING picks the video or
		// voice screen from the CurrentCall flag. IDLE opens nothing.
		Intent intent = null;
		switch (mCurrentState) {
		case IDLE:
			Print.i(TAG, "Current call is IDLE");
			break;
		case REGISTERING:
		case READY:
		case CONNECTING:
		case FINDING:
		case RINGBACK:
		case HTTP_DIALING:
		case HTTP_PREPARE_CALL:
		case HINT:
			intent = new Intent("action.open.preparing.call.ui");
			break;
		case TALKING:
			if (CurrentCall.isVideoActivityShow()) {
				intent = new Intent("action.open.preparing.video.ui");
			} else {
				intent = new Intent("action.open.preparing.call.ui");
			}
			break;

		case RINGING:
			intent = new Intent("action.open.incoming.call.ui");
			break;
		case VIDEO:
			intent = new Intent("action.open.preparing.video.ui");
			break;
		default:
			Print.w(TAG, "Current call is " + mCurrentState);
			break;
		}
		if (intent != null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Update the current state in UI
	 */
	public void sendCurrentUiStateMessage() {
		// RINGING and VIDEO fall to default and send nothing; the six pre-connection states share
		// one code.
		switch (mCurrentState) {
		case IDLE:
			updateUiState(9060085);
			break;
		case TALKING:
			updateUiState(9060082);
			break;
		case HINT:
			updateUiState(9060081);
			break;
		case CONNECTING:
			updateUiState(9060090);
			break;
		case REGISTERING:
		case READY:
		case HTTP_DIALING:
		case HTTP_PREPARE_CALL:
		case FINDING:
		case RINGBACK:
			updateUiState(9060089);
			break;
		default:
			break;
		}
	}

	/**
	 * These commands act on the engine without changing state and without taking the lock. For
	 * 9021, a true flag sends 1 to mute and false sends 0; 9020 sends the event body as DTMF.
	 */
	public void control(ControlEvent event) {
		switch (event.getType()) {
		case 9021:
			// toggle the mi state
			boolean mute = event.getFlag();
			// Pass the mic state to iaxclient
			IaxOperator.setVeMute(mute ? 1 : 0);
			// Set the flag
			CurrentCall.setMute(mute);
			break;
		case 9020:
			IaxOperator.sendDtmf(event.getBody());
			break;
		default:
			break;

		}
	}

	public void process(CallEvent event) {
		// The fair lock serialises events from every thread as well as the answer timer task. The
		// wake lock is taken inside the locked region, and both are released in reverse order in
		// finally even if a handler throws. An event type that the current state's handler does
		// not list is ignored.
		lock.lock();
		mLockCpu.wake();
		try {
			switch (mCurrentState) {
			case REGISTERING:
				processOnRegisteringState(event);
				break;
			case HTTP_DIALING:
				processOnDialingState(event);
				break;
			case HTTP_PREPARE_CALL:
				processOnPrepareCallState(event);
				break;
			case TALKING:
				processOnTalkingState(event);
				break;
			case IDLE:
				processOnIdleState(event);
				break;
			case HINT:
				processOnHintState(event);
				break;
			case CONNECTING:
				processOnConnectingState(event);
				break;
			case RINGING:
				processOnRingingState(event);
				break;
			case FINDING:
				processOnFindingState(event);
				break;
			case RINGBACK:
				processOnRingbackState(event);
				break;
			case READY:
				processOnPreparingState(event);
				break;
			case VIDEO:
				processOnVideoState(event);
				break;
			default:
				break;
			}
		} finally {
			mLockCpu.release();
			lock.unlock();
		}

	}

	/**
	 * The new state is stored before its entry actions run, so callbacks such as onCallFinished,
	 * and getCallState, already see it. Entering HTTP_PREPARE_CALL, RINGING or FINDING clears the
	 * reject reason, so any reason has to be set after the switch, as the HINT paths do.
	 */
	private void switchState(State state) {
		FileLog.log(TAG, "Switch State: " + state.name());
		mCurrentState = state;
		switch (state) {
		case HTTP_DIALING:
			CallUtil.startRingback();
			break;
		case HTTP_PREPARE_CALL:
			CurrentCall.setRejectReason(null);
			CallUtil.showIncomingCallNotification(mContext, false);
			CallUtil.showTalkingNotification(mContext, true);
			break;
		case REGISTERING:
			break;
		case RINGING:
			CurrentCall.setRejectReason(null);
			CallUtil.showIncomingCallNotification(mContext, true);
			CallUtil.startRing();
			break;
		// Full teardown on every return to IDLE. Both timers are stopped and the listener is told.
		// Engine registration is stopped for outgoing calls, tones and notifications are cleared,
		// audio routing is reset, any pending HTTP request is cancelled, and the screen is turned
		// off.
		case IDLE:
			if (mDialTimer != null) {
				mDialTimer.stop();
			}
			if (mAnswerTimer != null) {
				mAnswerTimer.stop();
			}

			if (mCallFinishedListener != null) {
				mCallFinishedListener.onCallFinished();
			}

			if (CurrentCall.isCaller()) {
				IaxOperator.stopVeRegisteration();
			}

			CallUtil.stopRingback();
			CallUtil.stopRing();
			CallUtil.playHangUpMusic();
			CallUtil.showIncomingCallNotification(mContext, false);
			CallUtil.showTalkingNotification(mContext, false);
			CallUtil.showVideoNotification(mContext, false);
			fromTalkStateToIdle();
			cancelCallHttpRequest();
			ScreenUtil.getInstance().screenOff();
			break;

		case TALKING:
			// The talk start is stamped in wall-clock time for records and in elapsedRealtime as
			// the base for the on-screen timer, which clock changes do not affect.
			CurrentCall.setStartCallTime(System.currentTimeMillis());
			CurrentCall.setDisplayTimeBase(SystemClock.elapsedRealtime());
			CallUtil.stopRingback();
			if (CurrentCall.isCaller()) {
				IaxOperator.stopVeRegisteration();
			}
			IaxOperator.changeSoftVolume();
			updateUiState(9060082);
			break;
		case CONNECTING:
			CallUtil.showIncomingCallNotification(mContext, false);
			CallUtil.showTalkingNotification(mContext, true);
			CallUtil.stopRing();
			break;
		case HINT:
			if (mDialTimer != null) {
				mDialTimer.stop();
			}
			CallUtil.stopRingback();
			break;
		case FINDING:
			CurrentCall.setRejectReason(null);
			CallUtil.startRingback();
			CallUtil.showTalkingNotification(mContext, true);
			break;
		case RINGBACK:
			break;
		default:
			break;

		}
	}

	/**
	 * A callee starting with "*" is compared, without the star, against the account id; for
	 * example "*abc" matches id "abc". Any other string is converted to E.164 with the account
	 * country code and compared with the account number. The callee must be non-null.
	 */
	private boolean isSelfNumber(Account account, String callee) {
		if (callee.startsWith("*")) {
			if (account.freeppId.equals(callee.substring(1))) {
				return true;
			}
		} else {
			String e164Callee = E164Util.getInstance().convertToE164(callee,
					account.countryCode);
			if (account.number.equals(e164Callee)) {
				return true;
			}
		}
		return false;
	}

	private void processOnIdleState(CallEvent event) {
		// CurrentCall is cleared on every event received in IDLE, before any check, so the next
		// attempt does not see data from the previous call even when this attempt is abandoned.
		CurrentCall.clear();
		String ownNumber = DaemonConfig.getInstance().getString(
				"key.cur.account.e164", null);
		// Without a current account number or a country code, no call is handled, outgoing or
		// incoming; the event is only logged.
		if (TextUtils.isEmpty(ownNumber)) {
			FileLog.log_w(TAG, "OwnNumber was null, so give up call.");
			return;
		}
		Account account = AccountManager.getInstance().queryAccountFromDb(
				ownNumber);
		if (account == null || TextUtils.isEmpty(account.countryCode)) {
			FileLog.log_w(TAG, "Current ueser not register, so give up call.");
			return;
		}
		// The account and the caller id are set on the engine for every event that passes these
		// checks, before the event type is examined.
		CallUtil.setAccount(account);
		IaxOperator.setCallerId();
		switch (event.getType()) {
		// Event 30 places an outgoing call. It is dropped if the callee is the user's own number,
		// a system phone call is active, or there is no network.
		case 30:
			String countryCode = account.countryCode;

			String callee = event.getCalleeNumber();
			FileLog.log_w(TAG, "calleeNumber = " + callee);
			if (isSelfNumber(account, callee)) {
				FileLog.log_w(TAG, "This Number equals ownNumber, so give up call.");
				return;
			}
			if (CallUtil.isInSystemCall()) {
				FileLog.log_w(TAG, "Current is GSM Call, so give up call.");
				return;
			}

			if (!NetworkDetector.isNetworkAvaliable(mContext)) {
				FileLog.log_w(TAG, "The network was disconnect, so give up call.");
				return;
			}
			voiceNetCount.set(0);
			videoNeetCount.set(0);
			// Audio routing and the Bluetooth headset are switched to call mode before the call
			// path is chosen.
			fromIdleToTalkState();

			CurrentCall.setRejectReason(null);
			// A non-empty via always forces the forward path; otherwise isReverseCall picks the
			// path from the callee prefix.
			if (!TextUtils.isEmpty(event.getVia())) {// Forward call
				doForwardCall(event, countryCode);
			} else {// Reverse call or forward call
				// Start a reverse or forward call according to the callee
				// number
				if (isReverseCall(callee)) {
					doReverseCall(event, countryCode);
				} else {
					doForwardCall(event, countryCode);
				}
			}
			break;
		// Event 21 is an incoming call. During a system call it is rejected and logged as missed
		// instead of ringing.
		case 21:
			if (CallUtil.isInSystemCall()) {// In GSM call,so reject the call
				onIncomingFreePPCallDoReject(event,
						RejectReason.IN_SYS_CALL);
				break;
			}

			if (event.getCallerNumber() != null) {// Add Incoming number into
													// freepp address book
				ContactManagerImpl.getInstance().addFreeppNumber(
						event.getCallerNumber());
			}
			voiceNetCount.set(0);
			videoNeetCount.set(0);
			onIncomingFreePPCallDoNotify(event);
			break;
		default:
			break;
		}
	}

	private void processOnRegisteringState(CallEvent event) {
		switch (event.getType()) {
		// Event 11 reports the engine registration result. On success the HTTP dial uses the
		// callee E.164 number when one is known (flag true), otherwise the id, and passes the
		// caller RS stored in the prepare step. Entering HTTP_DIALING then starts the ringback
		// tone.
		case 11:
			if (event.getOpResult()) {
				if (null != CurrentCall.getCalleeE164Number()) {
					callHttpTread = callHttpKit.dial(true,
							CurrentCall.getCalleeE164Number(),
							CurrentCall.getCallId(),
							CurrentCall.getCallerRs());
				} else {
					callHttpTread = callHttpKit.dial(false,
							CurrentCall.getCalleeFreePPId(),
							CurrentCall.getCallId(),
							CurrentCall.getCallerRs());
				}
				switchState(State.HTTP_DIALING);
			} else {
				// With a via value, a failed registration ends the call at once and logs it as
				// outgoing; addCallLog turns that entry into type 4. Otherwise the hint screen is
				// shown with reason NETWORK.
				if (CurrentCall.getVia() != null) {
					addCallLog(2,
							CallUtil.getRemoteRawNumber(),
							System.currentTimeMillis(), 0,
							CurrentCall.getCallId());
					switchState(State.IDLE);
					quitCallPage();
					break;
				}
				switchState(State.HINT);
				CurrentCall.setRejectReason(RejectReason.NETWORK);
				updateUiState(9060081);
			}
			break;
		case 21:
			onIncomingFreePPCallDoReject(event, RejectReason.IN_FREEPP_CALL);
			break;
		// 42 falls through into 32, so the call page is closed and then the caller-side hang-up
		// runs.
		case 42:
			quitCallPage();
		case 32:
			doCallerHangupBeforeTalk();
			break;
		default:
			break;
		}
	}

	private void processOnPrepareCallState(CallEvent event) {
		switch (event.getType()) {
		case 21:
			onIncomingFreePPCallDoReject(event, RejectReason.IN_FREEPP_CALL);
			break;
		case 42:
			quitCallPage();
		case 32:
			doCallerHangupBeforeTalk();
			break;
		// Event 54 carries the prepare-call result. Either way the dial timeout starts and
		// registration begins. On success the callee's RS is stored as callerRs, used for
		// registration here and later passed to the HTTP dial in the registering state.
		case 54:
			mDialTimer = new DialTimer();
			mDialTimer.start();
			switchState(State.REGISTERING);
			if (event.getOpResult()) {
				CurrentCall.setRejectReason(null);
				CurrentCall.setCallerRs(event.getCalleeRs());
				IaxOperator.startVeRegisteration(event
						.getCalleeRs());
			} else {
				IaxOperator.startVeRegisteration();
			}
			break;
		default:
			break;
		}
	}

	private void processOnDialingState(CallEvent event) {
		switch (event.getType()) {
		case 21:
			onIncomingFreePPCallDoReject(event, RejectReason.IN_FREEPP_CALL);
			break;
		// Event 13 arrives when the engine is reached before the HTTP dial has finished. The dial
		// timeout is cancelled, the call is answered directly, and the state jumps to CONNECTING.
		// The broadcast service is told the E.164 callee when there is one.
		case 13:
			if (mDialTimer != null) {
				mDialTimer.stop();
			}
			mDialTimer = null;
			Print.i(TAG, "Shortcut!!!, Recieved Reverse Call before Dialing finish");
			IaxOperator.doVeAnser();
			switchState(State.CONNECTING);
			updateUiState(9060090);

			if (!TextUtils.isEmpty(CurrentCall.getCalleeE164Number())) {
				Intent i = new Intent(Freepp.context, FreeppBroadcastProcessService.class);
				i.setAction("action.new.call.sucess");
				i.putExtra("key.number", CurrentCall.getCalleeE164Number());
				Freepp.context.startService(i);
			}
			break;
		case 22:
			// Hang-ups that carry another call id are ignored here.
			if (event.getCallId().equals(CurrentCall.getCallId())) {
				onCallerReceiveHangupBeforeTalk(event);
			}
			break;
		case 42:
			quitCallPage();
		case 32:
			doCallerHangupBeforeTalk();
			break;
		case 52:
			// Event 52 is the HTTP dial result, and success moves to READY to wait for the engine.
			// The broadcast service is notified for E.164 callees in both outcomes, except on the
			// via and USER_UNAVAILABLE paths, which break out first.
			if (event.getOpResult()) {
				switchState(State.READY);

				if (!TextUtils.isEmpty(CurrentCall.getCalleeE164Number())) {
					Intent i = new Intent(Freepp.context, FreeppBroadcastProcessService.class);
					i.setAction("action.new.call.sucess");
					i.putExtra("key.number", CurrentCall.getCalleeE164Number());
					Freepp.context.startService(i);
				}
			} else {
				/*
				 * Forward call: log it, go back to idle and close the call
				 * page.
				 */
				if (CurrentCall.getVia() != null) {
					addCallLog(2,
							CallUtil.getRemoteRawNumber(),
							System.currentTimeMillis(), 0,
							CurrentCall.getCallId());
					switchState(State.IDLE);
					quitCallPage();
					break;
				}

				// USER_UNAVAILABLE ends the call without a call-log entry, and any other reason
				// shows the hint. The reason is set after switchState and before the UI message,
				// so the hint screen can read it.
				if (RejectReason.USER_UNAVAILABLE == event.getRejectReason()) {
					switchState(State.IDLE);
					quitCallPage();
					break;
				} else {
					switchState(State.HINT);
					CurrentCall.setRejectReason(event.getRejectReason());
					updateUiState(9060081);
				}

				if (event.getRejectReason() == RejectReason.NO_ANSWER
						|| event.getRejectReason() == RejectReason.OFFLINE) {

				} else if(event.getRejectReason() == RejectReason.REJECT){

				}

				if (!TextUtils.isEmpty(CurrentCall.getCalleeE164Number())) {
					Intent i = new Intent(Freepp.context, FreeppBroadcastProcessService.class);
					i.setAction("action.new.call.sucess");
					i.putExtra("key.number", CurrentCall.getCalleeE164Number());
					Freepp.context.startService(i);
				}

			}
			break;
		// Event 53: a via call is logged and closed. For other calls the hint is shown only when
		// the event reports success; otherwise nothing changes.
		case 53:
			if (CurrentCall.getVia() != null) {
				addCallLog(2,
						CallUtil.getRemoteRawNumber(), System.currentTimeMillis(), 0,
						CurrentCall.getCallId());
				quitCallPage();
				switchState(State.IDLE);
			} else {
				if (event.getOpResult()) {
					switchState(State.HINT);
					CurrentCall.setRejectReason(event.getRejectReason());
					updateUiState(9060081);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Paired with fromTalkStateToIdle, which the IDLE entry in switchState always calls, so the
	 * headset and audio mode are restored however the call ends.
	 */
	private void fromIdleToTalkState() {
		Print.i(TAG, "fromIdleToTalkState");
		BluetoothManager.getInstance().startBluetoothHeadset();
		setAudioMode(true);
	}

	private void fromTalkStateToIdle() {
		Print.i(TAG, "fromTalkStateToIdle");
		BluetoothManager.getInstance().stopBluetoothHeadset();
		setAudioMode(false);
	}

	private void setAudioMode(boolean isStartCall) {
		if (isStartCall) {
			_audioManager.setSpeakerphoneOn(false);

			// The user setting takes precedence over the device default mode; for example a stored
			// 3 maps to MODE_IN_COMMUNICATION. setMode is skipped when that mode is already
			// current.
			int configMode = DaemonConfig
					.getInstance()
					.getInt("key.user.audio.mode",
							DeviceUtil.getDeviceAudioMode());
			int mode = getAudiomodeByConfigMode(configMode);
			Print.d(TAG, "==========SetAudioMode============ mode = " + mode);
			if (mode == _audioManager.getMode()) {
				Print.w(TAG, "current mode is " + mode + ", so not set.");
				return;
			}
			Print.d(TAG, "Start setMode.");
			_audioManager.setMode(mode);
			Print.d(TAG, "End setMode.");

		} else {
			Print.d(TAG, "===========callEnd========");
			_audioManager.setMode(AudioManager.MODE_NORMAL);
			_audioManager.setSpeakerphoneOn(false);

		}
	}

	/**
	 * READY: the HTTP dial succeeded and the machine is waiting for the engine. Event 13 answers
	 * and moves to CONNECTING, just as the shortcut in the dialing state does.
	 */
	private void processOnPreparingState(CallEvent event) {
		switch (event.getType()) {
		case 13:
			if (mDialTimer != null) {
				mDialTimer.stop();
			}
			mDialTimer = null;
			IaxOperator.doVeAnser();
			switchState(State.CONNECTING);
			updateUiState(9060090);
			break;
		case 22:
			if (event.getCallId().equals(CurrentCall.getCallId())) {
				onCallerReceiveHangupBeforeTalk(event);
			}
			break;
		case 21:
			onIncomingFreePPCallDoReject(event, RejectReason.IN_FREEPP_CALL);
			break;
		case 42:
			quitCallPage();
		case 32:
			doCallerHangupBeforeTalk();
			break;
		case 53:
			if (CurrentCall.getVia() != null) {
				addCallLog(2,
						CallUtil.getRemoteRawNumber(), System.currentTimeMillis(), 0,
						CurrentCall.getCallId());
				quitCallPage();
				switchState(State.IDLE);
			} else {
				if (event.getOpResult()) {
					switchState(State.HINT);
					CurrentCall.setRejectReason(event.getRejectReason());
					updateUiState(9060081);
				}
			}
			break;
		default:
			break;
		}
	}

	private void processOnRingingState(CallEvent event) {
		switch (event.getType()) {
		case 21:
			onIncomingFreePPCallDoReject(event, RejectReason.IN_FREEPP_CALL);
			break;
		// Event 31 accepts the ringing call. CONNECTING is entered first, so the ring stops and
		// the talking notification replaces the incoming one. Then the answer timeout is
		// cancelled, call audio is routed, and the engine dials back to the caller's RS. The
		// extension carries the via as JSON, or the literal text "null" when there is none.
		case 31:
			switchState(State.CONNECTING);
			if (mAnswerTimer != null) {
				mAnswerTimer.stop();
			}
			mAnswerTimer = null;
			fromIdleToTalkState();
			if (!TextUtils.isEmpty(CurrentCall.getVia())) { // Forward
															// call
				IaxOperator.doVeDial(CurrentCall.getCallerFreePPId(),
						CurrentCall.getCallerRs(),
						CurrentCall.getCallerE164Number(),
						CurrentCall.getCallId(),
						buildExt(CurrentCall.getVia()));
			} else {
				IaxOperator.doVeDial(CurrentCall.getCallerFreePPId(),
						CurrentCall.getCallerRs(),
						CurrentCall.getCallerE164Number(),
						CurrentCall.getCallId(), "null");
			}
			updateUiState(9060084);
			break;
		case 22:
			// A hang-up with no call id is treated as matching the current call.
			if (event.getCallId() == null
					|| event.getCallId().equals(CurrentCall.getCallId())) {
				onCalleeReceiveHangupBeforeTalk(event);
			}
			break;
		// 42 falls through to 32: the incoming page is closed, and then the call is rejected and
		// logged as missed.
		case 42:
			quitInCallPage();
		case 32:
			doCalleeHangupBeforeTalk();
			break;
		default:
			break;
		}
	}

	private void processOnConnectingState(CallEvent event) {
		switch (event.getType()) {
		// In this state the engine call is already up, so it is hung up before the call is logged
		// as missed and closed.
		case 22:
			if (event.getCallId() == null
					|| event.getCallId().equals(CurrentCall.getCallId())) {
				IaxOperator.doVeHangup();
				onCalleeReceiveHangupBeforeTalk(event);
			}
			break;
		case 12:
			// Only the calling side vibrates on connect, and only while the
			// "key.is.viberate.in.calling" setting is true; an unset setting counts as true.
			if (CurrentCall.isCaller()) {
				boolean needVibrate = DaemonConfig.getInstance().getBoolean(
						"key.is.viberate.in.calling", true);
				if (needVibrate) {
					CallAudioHelper.getInstance().startInCallVibrate();
				}
			}
			switchState(State.TALKING);
			break;
		case 42:
			quitCallPage();
		case 32:
			doCalleeHangupBeforeTalk();
			break;
		case 21:
			onIncomingFreePPCallDoReject(event, RejectReason.IN_FREEPP_CALL);
			break;
		case 14:
			onCalleeReceiveHangupBeforeTalk(event);
			break;
		default:
			break;
		}
	}

	/**
	 * Wraps the via in a one-field JSON object with key oc; for example via "abc" gives
	 * {"oc":"abc"}. The value is inserted as it is.
	 */
	private String buildExt(String via) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"oc\":\"").append(via).append("\"}");
		return sb.toString();
	}

	private void processOnFindingState(CallEvent event) {
		switch (event.getType()) {
		case 21:
			onIncomingFreePPCallDoReject(event, RejectReason.IN_FREEPP_CALL);
			break;
		case 42:
			quitCallPage();
		case 32:
			doCallerHangupBeforeTalk();
			break;
		// Event 51 is the find result. On success the engine dials the callee RS: a via call sends
		// the E.164 number and the raw number with the via extension, while otherwise the id fills
		// both number fields. RINGBACK then waits for the engine.
		case 51:
			if (event.getOpResult()) {
				String calleeRs = event.getCalleeRs();
				Print.d(TAG, "calleeRsHost = " + calleeRs);
				if (!TextUtils.isEmpty(CurrentCall.getVia())) { // Forward
																// call
					IaxOperator.doVeDial(
							CurrentCall.getCalleeE164Number(),
							calleeRs,
							CurrentCall.getCalleeRawNumber(), "null",
							buildExt(CurrentCall.getVia()));
				} else {
					IaxOperator.doVeDial(
							CurrentCall.getCalleeFreePPId(),
							calleeRs,
							CurrentCall.getCalleeFreePPId(), "null",
							"null");
				}
				switchState(State.RINGBACK);
			} else {
				// USER_UNAVAILABLE closes the call without a log entry. Other failures are logged
				// as outgoing and shown as a hint with the event's reason.
				if (RejectReason.USER_UNAVAILABLE == event.getRejectReason()) {
					quitCallPage();
					switchState(State.IDLE);
				} else {
					addCallLog(2,
							CallUtil.getRemoteRawNumber(), System.currentTimeMillis(), 0,
							CurrentCall.getCallId());
					switchState(State.HINT);
					CurrentCall.setRejectReason(event.getRejectReason());
					updateUiState(9060081);
				}
			}
			break;
		default:
			break;
		}

	}

	private void processOnRingbackState(CallEvent event) {
		switch (event.getType()) {
		case 21:
			onIncomingFreePPCallDoReject(event, RejectReason.IN_FREEPP_CALL);
			break;
		// Event 12 means the remote side connected; 14 is handled as a remote hang-up before talk.
		case 12:
			switchState(State.TALKING);
			break;
		case 14:
			onCallerReceiveHangupBeforeTalk(event);
			break;
		case 42:
			quitCallPage();
		case 32:
			// An engine call exists in RINGBACK, so it is hung up before the caller-side cleanup.
			IaxOperator.doVeHangup();
			doCallerHangupBeforeTalk();
			break;
		default:
			break;
		}
	}

	private void processOnVideoState(CallEvent event) {
		switch (event.getType()) {
		// VIDEO handles only a remote video stop. It returns to the voice call screen and stops
		// the encoder directly on this thread.
		case 204:
			Print.i(TAG, "REMOTE  TYPE_VIDEO_REMOTE_STOP");
			Intent intent = new Intent(
					"action.open.preparing.call.ui");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);

			VideoOperator.stopEncoder();
			updateUiState(9060304);
			break;
		default:
			break;
		}
	}

	private void processOnTalkingState(CallEvent event) {
		Message msg;
		switch (event.getType()) {
		// 22, 32 and 14 share one path by fall-through. A remote hang-up (22) with a matching or
		// missing call id and a local hang-up (32) both hang up the engine; 14 skips that step.
		// All three then log the call according to the local role and go IDLE.
		case 22:
			/*
			 * If the call id does not match, do not process it.
			 */
			if (event.getCallId() != null
					&& !event.getCallId().equals(CurrentCall.getCallId())) {
				break;
			}
		case 32:
			IaxOperator.doVeHangup();
		case 14:
			if (CurrentCall.isCaller()) {
				doCallerHangupInTalk();
			} else {
				doCalleeHangupInTalk();
			}
			break;
		case 15:
			// Event 15 is a hold reported by the other side. It sets the hold window flag and
			// picks UI message 9060086 or 9060087; hold music plays only for point-to-point calls.
			boolean hold = event.getOpFlag();
			msg = new Message();
			if (hold) {
				CurrentCall.setShowHoldWindow(true);// to show the HoldWindow
				msg.what = 9060086; // to hold the call
			} else {
				msg.what = 9060087; // to restore the
									// conversation
				CurrentCall.setShowHoldWindow(false);
			}
			// if it is point to point call,maybe play the music
			if (event.isP2P()) {
				Print.i(TAG, "PTP HOLD Event.");
				if (hold) {
					CallUtil.playHoldingMusic(true);
				} else {
					CallUtil.playHoldingMusic(false);
				}
			} else {
				Print.i(TAG, "RELAY HOLD Event.");
			}
			updateUiState(msg);
			break;
		case 21:
			onIncomingFreePPCallDoReject(event, RejectReason.IN_FREEPP_CALL);
			break;
		// User hold (33) and auto hold (42/43) are tracked separately. The engine receives 1 when
		// the first of them starts and 0 only when the last one ends. For example, user hold
		// followed by auto hold sends 1 once, and releasing the user hold keeps the engine held
		// until event 43.
		case 33: {
			// update the call state
			CurrentCall.setUserHold(event.getOpFlag());
			if (CurrentCall.isUserHold()) {
				if (!CurrentCall.isAutoHold()) {
					IaxOperator.setVeHold(1);
				}
			} else {
				if (!CurrentCall.isAutoHold()) {
					IaxOperator.setVeHold(0);
				}
			}
		}
			break;
		case 42: {
			CurrentCall.setAutoHold(true);
			// tell iaxclient start to hold
			if (!CurrentCall.isUserHold()) {
				IaxOperator.setVeHold(1);
			}
			updateUiState(9060091);
		}
			break;
		case 43: {
			CurrentCall.setAutoHold(false);
			// tell iaxclient start to unhold
			if (!CurrentCall.isUserHold()) {
				IaxOperator.setVeHold(0);
			}
			updateUiState(9060092);
		}
			break;
		case 60: {
			// The level is always forwarded in arg1. With VOICE_TIP_TIMES at 6, six readings in a
			// row at 2 or below raise the tip, and each later low reading sends it again. One
			// reading of 3 or more resets the count and clears the tip.
			int target = event.getValue();
			Print.v(TAG, "Voice Leve = " + target);
			msg = new Message();
			msg.what = 9060100;
			msg.arg1 = target;
			updateUiState(msg);
			if (target <= 2) {
				int temp = voiceNetCount.incrementAndGet();
				if (VOICE_TIP_TIMES <= temp) {
					CurrentCall.setVoiceNetTip(true);
					updateUiState(9060305);
				}
			} else { // reset the flags and resart count
				voiceNetCount.set(0);
				CurrentCall.setVoiceNetTip(false);
				updateUiState(9060305);
			}
		}
			break;
		case 100:
			Message messages = new Message();
			messages.what = 9060200;
			updateUiState(messages);
			break;
		case 200: // When to setVideo
			// Event 200: after restoreSigin(), the renderer setup is posted to the main looper as
			// VIDEO_INIT instead of running on this thread. The decoder starts there, and the UI
			// receives 9060300 afterwards.
			VideoOperator.restoreSigin();
			looperHandler.sendEmptyMessage(VIDEO_INIT);
			break;
		case 201: // When to setVideoEnable
			// Local video start: the talking notification is swapped for the video one,
			// isFirstStartVideo is cleared, the encoder starts, the video screen opens, and the
			// engine video flag is set to 1.
			CallUtil.showTalkingNotification(mContext, false);
			CallUtil.showVideoNotification(mContext, true);
			CurrentCall.setVideoActivityShow(true);
			CurrentCall.isFirstStartVideo = false;
			VideoOperator.startEncoder();
			Intent intent = new Intent(
					"action.open.preparing.video.ui");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
			// to tell video activity start the video
			updateUiState(9060301);
			Print.i(TAG, "stateMachine got TYPE_VIDEO_UI_START msg");

			// We create vieo enable here.
			IaxOperator.setVideoEnableFlag(1);
			break;
		case 202: // remote send start msg
			// A remote start only marks remote video as on and opens the video screen; the encoder
			// and the engine flag are left unchanged.
			CurrentCall.setRemoteVideoState(true);
			updateUiState(9060303);
			CallUtil.showTalkingNotification(mContext, false);
			CallUtil.showVideoNotification(mContext, true);
			CurrentCall.setVideoActivityShow(true);
			Intent intent1 = new Intent(
					"action.open.preparing.video.ui");
			intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Print.i(TAG, "stateMachine got TYPE_VIDEO_REMOTE_START msg");
			mContext.startActivity(intent1);
			break;
		case 203:// local send stop msg to remote.
			// A local stop forces the encoder off at once, switches back to the voice notification
			// and screen, and sets the engine video flag to 0.
			VideoOperator.stopEncoderForce();
			CurrentCall.setRemoteVideoState(false);
			CallUtil.showVideoNotification(mContext, false);
			CallUtil.showTalkingNotification(mContext, true);
			CurrentCall.setVideoActivityShow(false);
			Intent intent2 = new Intent(
					"action.open.preparing.call.ui");
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent2);
			updateUiState(9060302);
			Print.i(TAG, "stateMachine got TYPE_VIDEO_UI_STOP msg");

			// We create video flag to disable.
			IaxOperator.setVideoEnableFlag(0);
			break;
		case 204:// remote send stop msg to local.
			// A remote stop posts the encoder stop to the main looper, while the remote flag,
			// notifications, engine flag and voice screen are updated here.
			looperHandler
					.sendEmptyMessage(VIDEO_STOP_ENCODER);
			CurrentCall.setRemoteVideoState(false);
			CallUtil.showVideoNotification(mContext, false);
			CallUtil.showTalkingNotification(mContext, true);
			updateUiState(9060304);
			CurrentCall.setVideoActivityShow(false);
			Intent intent3 = new Intent(
					"action.open.preparing.call.ui");
			intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Print.i(TAG, "stateMachine got TYPE_VIDEO_REMOTE_STOP msg");

			// We create video flag to disable.
			IaxOperator.setVideoEnableFlag(0);

			mContext.startActivity(intent3);
			break;
		case 205:
			// Records that the remote side cannot decode video and tells the UI.
			CurrentCall
					.changeRemoteVideoCapbility(VideoCapability.NO_DECOD);
			updateUiState(9060307);
			break;
		case 206:
			// The event payload is passed to the UI unchanged as msg.obj.
			Message msgsignal = Message.obtain();
			msgsignal.obj = event.getData();
			msgsignal.what = 9060308;
			updateUiState(msgsignal);
			break;
		default:
			break;

		}

	}

	private void processOnHintState(CallEvent event) {
		switch (event.getType()) {
		// From the hint screen, either hang-up event (32 or 42) closes the hint, logs the attempt
		// as outgoing and goes IDLE.
		case 32:
		case 42:
			updateUiState(9060088);
			addCallLog(2, CallUtil.getRemoteRawNumber(),
					System.currentTimeMillis(), 0, CurrentCall.getCallId());
			switchState(State.IDLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Callees starting with "*2", "*4", "*8" or "*6" take the forward path; everything else is a
	 * reverse call, plain numbers and other "*" ids alike. For example "*2123" gives false, while
	 * "0912345" and "*123" give true. The argument must be non-null.
	 */
	private boolean isReverseCall(String calleeRawNumber) {
		if (!calleeRawNumber.startsWith("*2")
				&& !calleeRawNumber.startsWith("*4")
				&& !calleeRawNumber.startsWith("*8")
				&& !calleeRawNumber.startsWith("*6")) {
			return true;
		}
		return false;
	}

	/**
	 * Sets up CurrentCall as the caller of a reverse call and opens the call screen. The callee is
	 * stored as an id (leading "*" removed) or as an E.164 number, and later steps use the E.164
	 * number when it is non-null, else the id. With prepare-call enabled, the HTTP prepare step
	 * runs first and its result (54) starts registration; otherwise registration and the dial
	 * timeout start here.
	 */
	private void doReverseCall(CallEvent event, String countryCode) {
		FileLog.log_w(TAG, "doReverseCall");
		String calleeRawNumber = event.getCalleeNumber();
		CurrentCall.setCalleeRawNumber(calleeRawNumber);
		if (calleeRawNumber.startsWith("*")) {
			String freeppId = new String(calleeRawNumber.substring(1));
			CurrentCall.setCalleeFreePPId(freeppId);
		} else {
			String e164Number = E164Util.getInstance().convertToE164(
					calleeRawNumber, countryCode);
			CurrentCall.setCalleeE164Number(e164Number);
		}
		CurrentCall.setReverseCall(true);
		CurrentCall.setCaller(true);
		CurrentCall.setStartCallTime(System.currentTimeMillis());
		CurrentCall.setCallTime(System.currentTimeMillis());
		CurrentCall.setCallId(CallUtil.getCallId());
		CurrentCall.setVia(event.getVia());
		Intent intent = new Intent("action.open.preparing.call.ui");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
		if (CallUtil.isEnablePreparCall()) {
			switchState(State.HTTP_PREPARE_CALL);
			FileLog.log(TAG, "START HTTP_PREPARE_CALL RS.");
			callHttpTread = callHttpKit.prepareCall(CurrentCall
					.getCalleeE164Number() == null ? CurrentCall
					.getCalleeFreePPId() : CurrentCall.getCalleeE164Number());
		} else {
			mDialTimer = new DialTimer();
			mDialTimer.start();
			switchState(State.REGISTERING);
			IaxOperator.startVeRegisteration();
		}
	}

	/**
	 * The find request key depends on the callee. With a via, it is the E.164 number and the via
	 * is sent along; a "*" callee is looked up by id, and other numbers by E.164 number without a
	 * via. The find result (51) is handled in FINDING.
	 */
	private void doForwardCall(CallEvent event, String countryCode) {
		FileLog.log_w(TAG, "doForwardCall");
		String calleeRawNumber = event.getCalleeNumber();
		CurrentCall.setCalleeRawNumber(calleeRawNumber);
		CurrentCall.setVia(event.getVia());
		if (!TextUtils.isEmpty(CurrentCall.getVia())) {
			String e164Number = E164Util.getInstance().convertToE164(
					calleeRawNumber, countryCode);
			CurrentCall.setCalleeE164Number(e164Number);
			// Find callee with the via value
			callHttpTread = callHttpKit.findCallee(e164Number,
					event.getVia());
		} else if (calleeRawNumber.startsWith("*")) {
			String freeppId = new String(calleeRawNumber.substring(1));
			CurrentCall.setCalleeFreePPId(freeppId);
			// Not use Via for Forward call
			callHttpTread = callHttpKit.findCallee(freeppId, null);
		} else {
			String e164Number = E164Util.getInstance()
					.convertToE164(calleeRawNumber, countryCode);
			CurrentCall.setCalleeE164Number(e164Number);
			// Not use Via for Forward call
			callHttpTread = callHttpKit.findCallee(e164Number, null);
		}
		CurrentCall.setReverseCall(false);
		CurrentCall.setCaller(true);
		CurrentCall.setStartCallTime(System.currentTimeMillis());
		CurrentCall.setCallTime(System.currentTimeMillis());
		CurrentCall.setCallId(CallUtil.getCallId());
		switchState(State.FINDING);
		Intent intent = new Intent("action.open.preparing.call.ui");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * Caller-side hang-up before talk. Via calls and forward calls are logged and closed. A
	 * reverse call with a matching call id only switches to the hint screen with the given reason,
	 * and the hint handler closes it later.
	 */
	private void onCallerReceiveHangupBeforeTalk(CallEvent event) {
		if (CurrentCall.getVia() != null) {
			addCallLog(2,
					CallUtil.getRemoteRawNumber(), System.currentTimeMillis(), 0,
					CurrentCall.getCallId());
			quitCallPage();
			switchState(State.IDLE);
		} else if (CurrentCall.isReverseCall()) {
			String callid = event.getCallId();
			if (callid.equals(CurrentCall.getCallId())) {
				switchState(State.HINT);
				CurrentCall.setRejectReason(event.getRejectReason());
				updateUiState(9060081);
			}
		} else {
			addCallLog(2,
					CallUtil.getRemoteRawNumber(), System.currentTimeMillis(), 0,
					CurrentCall.getCallId());
			quitCallPage();
			switchState(State.IDLE);
		}
	}

	/**
	 * Callee side: a missing or matching call id is logged as type 3 with a missed-call
	 * notification, and the incoming page closes before the return to IDLE.
	 */
	private void onCalleeReceiveHangupBeforeTalk(CallEvent event) {
		String callid = event.getCallId();
		if (callid == null || callid.equals(CurrentCall.getCallId())) {
			CallUtil.showMissedCallNotification(mContext, true,
					CallUtil.getRemoteE164Number());
			addCallLog(3, CallUtil.getRemoteRawNumber(),
					System.currentTimeMillis(), 0, CurrentCall.getCallId());
			quitInCallPage();
			switchState(State.IDLE);
		}

	}

	/**
	 * The answer timer is started before the state becomes RINGING. Entering RINGING clears the
	 * reject reason, starts the ring and shows the incoming notification.
	 */
	private void onIncomingFreePPCallDoNotify(CallEvent event) {
		ScreenUtil.getInstance().screenOn();
		mAnswerTimer = new AnswerTimer();
		mAnswerTimer.start();
		CurrentCall.setVia(event.getVia());
		CurrentCall.setReverseCall(true);
		CurrentCall.setCaller(false);
		CurrentCall.setCallerFreePPId(event.getCallerId());
		CurrentCall.setCallerE164Number(event.getCallerNumber());
		CurrentCall.setCallerRs(event.getCallerRs());
		CurrentCall.setCallId(event.getCallId());
		CurrentCall.setCallTime(System.currentTimeMillis());
		switchState(State.RINGING);
		Intent intent = new Intent("action.open.incoming.call.ui");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * Rejects a second incoming call that arrives while a call is in progress. Events carrying the
	 * current call id are ignored, so the active call is never rejected by this path. The reject
	 * push uses the number as received; only the logged and notified number is rewritten, for
	 * example "+889123" becomes "*123". A non-null call id is required.
	 */
	private void onIncomingFreePPCallDoReject(CallEvent event,
			RejectReason rejectReason) {
		String callerNumber = event.getCallerNumber();
		String callId = event.getCallId();
		if (callId.equals(CurrentCall.getCallId()))
			return;
		if (callerNumber != null) { // Add Incoming number into
									// freepp address book
			ContactManagerImpl.getInstance().addFreeppNumber(callerNumber);
		}

		CallUtil.pushCalleeRejectMessage(callerNumber, callId, rejectReason);
		if (callerNumber != null && callerNumber.startsWith("+889")) {
			callerNumber = "*"
					+ callerNumber.substring("+889".length());
		}
		addCallLog(3, callerNumber,
				System.currentTimeMillis(), 0, callId);
		CallUtil.showMissedCallNotification(mContext, true, callerNumber);
	}

	/**
	 * For reverse calls the callee is told of the cancel, keyed by the E.164 number or else the
	 * id. Every case is logged as outgoing (type 2) and ends in IDLE.
	 */
	private void doCallerHangupBeforeTalk() {
		if (CurrentCall.isReverseCall()) {
			CallUtil.pushCallerRejectMessage(CurrentCall
					.getCalleeE164Number() == null ? CurrentCall
					.getCalleeFreePPId() : CurrentCall.getCalleeE164Number(),
					CurrentCall.getCallId());
		}
		addCallLog(2, CallUtil.getRemoteRawNumber(),
				System.currentTimeMillis(), 0, CurrentCall.getCallId());
		switchState(State.IDLE);
		quitCallPage();
	}

	/**
	 * Callee declines before talk: reverse calls push a REJECT to the caller. The call is logged
	 * as type 3 with a missed-call notification before IDLE.
	 */
	private void doCalleeHangupBeforeTalk() {
		if (CurrentCall.isReverseCall()) {
			CallUtil.pushCalleeRejectMessage(CurrentCall
					.getCallerE164Number() == null ? CurrentCall
					.getCallerFreePPId() : CurrentCall.getCallerE164Number(),
					CurrentCall.getCallId(), RejectReason.REJECT);
		}
		addCallLog(3, CallUtil.getRemoteRawNumber(),
				System.currentTimeMillis(), 0, CurrentCall.getCallId());
		CallUtil.showMissedCallNotification(mContext, true,
				CallUtil.getRemoteE164Number());
		switchState(State.IDLE);
		quitCallPage();
	}

	private void quitCallPage() {
		updateUiState(9060085);
	}

	private void quitInCallPage() {
		updateUiState(9060083);
	}

	private void doCallerHangupInTalk() {
		// Duration is counted in ms from the call time set when the call was created; for example
		// 65400 ms is stored as 65 s by addCallLog. The log entry's start time is that call time.
		long duration = (System.currentTimeMillis() - CurrentCall.getCallTime());
		addCallLog(2, CallUtil.getRemoteRawNumber(),
				CurrentCall.getCallTime(), duration, CurrentCall.getCallId());
		switchState(State.IDLE);
		quitCallPage();
	}

	private void doCalleeHangupInTalk() {
		// The callee's entry has type 1 and uses the current time as its start; the duration is
		// measured the same way as for the caller.
		long duration = (System.currentTimeMillis() - CurrentCall.getCallTime());
		addCallLog(1, CallUtil.getRemoteRawNumber(),
				System.currentTimeMillis(), duration, CurrentCall.getCallId());
		quitCallPage();
		switchState(State.IDLE);
	}

	/**
	 * A call with a non-empty via is stored as type 4 whatever type is passed. Duration arrives in
	 * milliseconds and is stored as whole seconds, truncated; for example 1999 becomes 1.
	 */
	private void addCallLog(int type, String remoteNumber, long callTime,
			long duration, String callId) {
		Calllog callLog = new Calllog();
		if (TextUtils.isEmpty(CurrentCall.getVia())) { // Not Forward Call
			callLog.type = type;
		} else { // Forward Call
			callLog.type = 4;
			Print.w(TAG, "Insert Calllog type = "
					+ callLog.type);
		}
		callLog.number = remoteNumber;
		callLog.startTime = callTime;
		callLog.duration = duration / 1000L;
		callLog.from = "freepp";
		callLog.callid = callId;
		CallLogManager.getInstance().addFreeppCallLog(callLog);
	}

	/**
	 * Setting values 2 and 3 become the in-call and in-communication modes; any other value is
	 * passed to setMode unchanged.
	 */
	private int getAudiomodeByConfigMode(int configMode) {
		int mode = configMode;
		switch (configMode) {
		case 2:
			mode = AudioManager.MODE_IN_CALL;
			break;
		case 3:
			mode = AudioManager.MODE_IN_COMMUNICATION;
			break;
		default:
			break;

		}
		return mode;
	}

	/**
	 * One-shot ring timeout. Only a start() made while the shared flag is clear schedules a task.
	 */
	private class AnswerTimer {
		private Timer timer = null;

		public AnswerTimer() {
		}

		public void start() {
			if (!mIsAnswerTimerRunning) {
				timer = new Timer();
				mIsAnswerTimerRunning = true;
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The flag is shared by every AnswerTimer and stop() clears it, so a task
						// that fires after the call was answered or ended does nothing. This check
						// runs on the Timer thread while holding the state lock.
						lock.lock();
						try {
							if (!mIsAnswerTimerRunning)
								return;
							// This runs on the Timer thread, not inside process(), so the state
							// lock is taken here around the hang-up and the switch to IDLE. After
							// 45000 ms of ringing an unanswered incoming call is logged as missed
							// and closed.
							doCalleeHangupBeforeTalk();
							quitInCallPage();
						} finally {
							lock.unlock();
						}
					}
				}, 45000);
			}
		}

		/**
		 * Cancels the pending task and clears the shared flag, so a task that is already running
		 * returns without acting. start() must have created the timer first.
		 */
		public void stop() {
			timer.cancel();
			mIsAnswerTimerRunning = false;
		}
	}

	/**
	 * One-shot 45000 ms timeout for an outgoing call that has not connected. When it fires it does
	 * not change state itself. Reverse calls push a cancel to the callee, and an HTTP query for
	 * the callee's ring state is issued, keyed by the E.164 number when known, else by the id.
	 */
	private class DialTimer {
		private Timer timer = null;

		public DialTimer() {
		}

		public void start() {
			if (!mIsDialerTimerRunning) {
				timer = new Timer();
				mIsDialerTimerRunning = true;
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (!mIsDialerTimerRunning)
							return;
						if (CurrentCall.isReverseCall()) {
							CallUtil.pushCallerRejectMessage(CurrentCall
									.getCalleeE164Number() == null ? CurrentCall
									.getCalleeFreePPId() : CurrentCall
									.getCalleeE164Number(), CurrentCall
									.getCallId());
						}

						if (CurrentCall.getCalleeE164Number() != null) {
							callHttpTread = callHttpKit.queryCalleeRing(
									true, CurrentCall.getCalleeE164Number(),
									CurrentCall.getCallId());
						} else {
							callHttpTread = callHttpKit.queryCalleeRing(
									false, CurrentCall.getCalleeFreePPId(),
									CurrentCall.getCallId());
						}
					}
				}, 45000);
			}
		}

		/**
		 * Clears the shared flag as well as cancelling, so a task that fires late does nothing.
		 */
		public void stop() {
			timer.cancel();
			mIsDialerTimerRunning = false;
		}

	}

}
