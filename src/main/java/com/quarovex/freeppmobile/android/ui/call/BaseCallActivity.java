/*
 * Base for the in-call screens. It turns call events from CallManager and BluetoothManager into
 * calls on overridable UI hooks. onCreate builds the UiHandler and gets the audio service. Each
 * onResume either closes the screen, when the call is already idle, or binds that handler to both
 * managers and asks CallManager to redraw the current call state. Subclasses must implement
 * changeToHangupUi and changeToHoldUi; every other hook does nothing unless overridden.
 */
package com.quarovex.freeppmobile.android.ui.call;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.quarovex.freeppmobile.android.call.CallManager;
import com.quarovex.freeppmobile.android.call.CurrentCall;
import com.quarovex.freeppmobile.android.call.State;
import com.elvefen.faces.android.call.blue.BluetoothManager;
import com.quarovex.freeppmobile.android.utility.AnalyticsUtil;
import com.quarovex.freeppmobile.android.utility.Print;

import java.lang.ref.WeakReference;

public abstract class BaseCallActivity extends Activity{

	/**
	 * Taken from the runtime class, so log lines name the concrete subclass.
	 */
	private   String TAG = this.getClass().getSimpleName();
	protected UiHandler mUiHandler = null;
	/**
	 * Codes this class sends to its own handler. Each query code triggers a CallManager signal
	 * query. MSG_DELAY_CLOSE_ACTIVITY finishes the screen when handled, so sending it delayed
	 * closes the screen after that delay.
	 */
	public static final int MSG_QUERY_SIGNAL_LEVEL = 111111;
	public static final int MSG_QUERY_VIDEO_SIGNAL_LEVEL = 111112;
	public static final int MSG_DELAY_CLOSE_ACTIVITY = 810527;
	private AudioManager mAudioManager;
	protected BluetoothManager mBluManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBluManager = BluetoothManager.getInstance();
		mUiHandler = new UiHandler(this);
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsUtil.onResume(this);
		// Checked on every resume, not only on create, so a screen brought back after the call
		// ended closes instead of showing stale state.
		if(State.IDLE == CallManager.getInstance().getCallState()){
		    Print.w(TAG,"onResume() but call state was idle.");
			finish();
		} else {
			Print.d(TAG,"ControlSoundStream = "+CurrentCall.ControlSoundStreamType);
			// Makes hardware volume keys adjust the stream the current call plays on, rather than
			// the ringer or media stream.
			setVolumeControlStream(CurrentCall.ControlSoundStreamType);
			mBluManager.bindUiHandler(mUiHandler);
			// The handler is bound before restoreUi, so the events restoreUi sends to redraw the
			// screen have a handler to arrive at.
			CallManager.getInstance().bindUi(mUiHandler);
			CallManager.getInstance().restoreUi();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsUtil.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Returning true without calling super swallows these keys, so Back cannot leave the call
		// screen.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_SEARCH:
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// When isBlueHeaderStart() is true, volume keys get default handling. Otherwise they
			// step the call stream one notch and show the system volume panel.
			if(BluetoothManager.getInstance().isBlueHeaderStart()){
				ret = super.onKeyDown(keyCode, event);
			} else {
				mAudioManager.adjustStreamVolume(CurrentCall.ControlSoundStreamType, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if(BluetoothManager.getInstance().isBlueHeaderStart()){
				ret = super.onKeyDown(keyCode, event);
			} else {
				mAudioManager.adjustStreamVolume(CurrentCall.ControlSoundStreamType, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}
	
	/**
	 * Required hooks. The other hooks below are empty, so a subclass reacts only to the events it
	 * overrides.
	 */
	public abstract void changeToHangupUi();
	public abstract void changeToHoldUi(boolean isHoldMe);

	protected void updateSignalLevel(int lv){}
	protected void updateVideoSignalLevel(int lv){}
	protected void onBluetoothHeadsetConnected(boolean isConnected){}
	protected void changeToPrepare(){}
	protected void onReciveVoiceNetState(boolean isTip){}
	protected void onReciveVideoNetState(boolean isTip){}
	protected void changeToConnecting(){}
	protected void changeToHintUi(){}
	protected void changeToTalkUi(){}
	protected void onReciveVideoCapabyChange(){}
	protected void onReciverGsmHoldChanged(boolean isGsmHoldMe){}
	protected void onReciverVideoStart(){}
	protected void onReciverVideoInit(){}
	protected void onReciverVideoStop(){}
	protected void onReciveCallQuqlity(String quality){}
	
	static class UiHandler extends Handler {
		/**
		 * A weak reference, so a handler passed to the managers does not on its own keep a
		 * destroyed activity reachable.
		 */
		private final WeakReference<BaseCallActivity> context;

		UiHandler(BaseCallActivity c) {
			context = new WeakReference<BaseCallActivity>(c);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			BaseCallActivity activity = context.get();
			// Messages arriving after the activity is gone or finishing are dropped, so no hook
			// runs on a dying screen.
			if (null == activity|| activity.isFinishing()) {
				return;
			}
			
			// message codes posted by CallManager and BluetoothManager
			switch (msg.what) {
			case 9060100:
                activity.updateSignalLevel(msg.arg1);
                break;
            case 9060101:
            	activity.updateVideoSignalLevel(msg.arg1);
            	break;
			case MSG_QUERY_SIGNAL_LEVEL:
				// Clears any queued copies first, so a burst of requests collapses into one
				// querySignal call.
				removeMessages(MSG_QUERY_SIGNAL_LEVEL);
				CallManager.getInstance().querySignal();
				break;
			case MSG_QUERY_VIDEO_SIGNAL_LEVEL:
				removeMessages(MSG_QUERY_VIDEO_SIGNAL_LEVEL);
				CallManager.getInstance().querySignal();
				break;
			case 527:
				activity.onBluetoothHeadsetConnected(false);
				break;
			case 1981:
				activity.onBluetoothHeadsetConnected(true);
				break;
			case 9060089:
				activity.changeToPrepare();
				break;
			case 9060081:
				activity.changeToHintUi();
				break;
			case 9060082:
				activity.changeToTalkUi();
				// Example: code 9060082 switches to the talk UI and then queues
				// MSG_QUERY_SIGNAL_LEVEL. That later clears duplicates and calls querySignal.
				sendEmptyMessage(MSG_QUERY_SIGNAL_LEVEL);
				break;
			case 9060305:
				activity.onReciveVoiceNetState(CurrentCall.isVoiceNetTip());
				// falls through
			case 9060306:
				activity.onReciveVideoNetState(CurrentCall.isVoiceNetTip());
				break;
			case 9060090:
				activity.changeToConnecting();
				break;
			case 9060086:
				activity.changeToHoldUi(true);
				break;
			case 9060087:
				activity.changeToHoldUi(false);
				break;
			case 9060083:
			case 9060085:
			case 9060088:
				activity.changeToHangupUi();
				break;
			case MSG_DELAY_CLOSE_ACTIVITY:
				activity.finish();
				break;
			case 9060307:
				activity.onReciveVideoCapabyChange();
				break;
			case 9060091:
				activity.onReciverGsmHoldChanged(true);
				break;
			case 9060092:
				activity.onReciverGsmHoldChanged(false);
				break;
			case 9060300:
				activity.onReciverVideoInit();
				break;
			case 9060303:
				activity.onReciverVideoStart();
				break;
			case 9060304:
				activity.onReciverVideoStop();
				break;
			case 9060308:
				// The quality text comes from msg.obj via toString, so a sender of 9060308 must
				// attach an object.
				String quality =  msg.obj.toString();
				activity.onReciveCallQuqlity(quality);
				break;
			default:
				break;
			}
		}
	}

}
