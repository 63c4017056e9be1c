/*
 * Shared base for in-call screens. It works out both parties' profiles from the current call and
 * registers a weakly held handler with the call manager. The handler turns the manager's messages
 * into UI updates that subclasses draw through abstract hooks. Each message carries a CallUiState
 * code in what and a detail in arg1. A signal refresh reposts itself every five seconds until
 * finishState removes it. Call end either finishes at once, shows a hang-up screen that closes
 * after eight seconds, or hands off to a one-time audio mode reminder.
 */
package com.elvefen.faces.android.ui.call;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.call.CallUtil;
import com.elvefen.faces.android.call.CurrentCall;
import com.elvefen.faces.android.call.VideoOperator;
import com.elvefen.faces.android.config.DaemonConfig;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.DeviceUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseCallActivity extends BaseActivity {
    private static final String TAG = BaseCallActivity.class.getSimpleName();
    /**
     * Remote video event codes sit on separate bits (1, 65536, 131072), so no two of them are
     * equal.
     */
    protected static final int REMOTE_VIDEO_START = 1;
    protected static final int REMOTE_CHANGE_AUDIO = 1 << 16;
    protected static final int REMOTE_VIDEO_STOP = 1 << 17;
    protected static final int REMOTE_VIDEO_DEDAULT = -1;

    protected static final String IS_SENDER = "isSender";
    protected static final int SECOND_BASE = 1000;
    protected static final int MINUTE_BASE = SECOND_BASE * 60;// 60s = 1min
    protected static final int HOUR_BASE = MINUTE_BASE * 60;// 60min = 1h
    /**
     * Timings in milliseconds: signal refresh every 5000, hang-up screen held for 8000, and 1500
     * as the elapsed threshold above which the audio mode reminder may appear.
     */
    private static final int UPDATE_TIME = 5 * SECOND_BASE;
    private static final int REDIAL_TIME = 8 * SECOND_BASE;
    private static final int CALL_DURATION = SECOND_BASE + 500;
    private GestureDetector mGestureDetector;
    protected UiHandler mUiHandler = null;
    /**
     * Static, so every instance shares one map, and each onCreate replaces it.
     */
    protected static Map<Integer, Integer> mSignalImgMap;
    protected BaseProfile mFriendProfile;
    protected BaseProfile mMyProfile;

    /**
     * These values are used as Message.what by UiHandler, which routes each one to a single
     * activity method.
     */
    public class CallUiState {
        public static final int IDLE = 0;
        public static final int CONNECT = 1;
        public static final int HOLD = 2;
        public static final int RESUME = 3;
        public static final int OUTGOING = 4;
        public static final int CALL_END = 5;
        public static final int REDIAL_END = 6;
        public static final int UPDATE_SIGNAL = 7;
        public static final int REDIAL = 8;
        public static final int REMOTE_VIDEO_EVENT = 9;
    }

    /**
     * Holds the activity through a WeakReference, so delayed messages such as UPDATE_SIGNAL and
     * REDIAL_END do not keep a destroyed activity reachable.
     */
    static class UiHandler extends Handler {
        private final WeakReference<BaseCallActivity> context;

        UiHandler(final BaseCallActivity activity) {
            this.context = new WeakReference<BaseCallActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            BaseCallActivity activity = context.get();
            Print.e(TAG, "hack  ： " + activity);
            // A collected activity, or one already finishing, gets no further UI work, so late
            // delayed messages are dropped here.
            if (activity == null) {
                return;
            }
            if (activity.isFinishing()) {
                Print.e(TAG, "成功");
                return;
            }

            FileLog.log(TAG, "handler-------status: " + msg.what);
            switch (msg.what) {
                case CallUiState.IDLE:

                    break;
                case CallUiState.CONNECT:
                    // Audio, vibration and notification state is set before the subclass redraws
                    // with the same arg1.
                    activity.setConnectedParams(msg.arg1);
                    activity.changeConnectUi(msg.arg1);
                    break;
                case CallUiState.HOLD:
                    // The hold flag is recorded in CurrentCall before the subclass redraws, so
                    // changeHoldState can read it.
                    CurrentCall.setRemoteUserHold(true);
                    activity.changeHoldState();
                    break;
                case CallUiState.RESUME:
                    activity.updateStatus(R.string.STRID_083_004);
                    break;
                case CallUiState.OUTGOING:
                    activity.updateStatus(R.string.STRID_083_001);
                    break;
                case CallUiState.CALL_END:
                    activity.handleCallEnd(msg.arg1);
                    break;
                case CallUiState.REDIAL_END:
                    activity.finishState();
                    break;
                case CallUiState.UPDATE_SIGNAL:
                    // updateSignal posts the next UPDATE_SIGNAL itself, so one message keeps the
                    // refresh loop running.
                    activity.updateSignal();
                    break;
                case CallUiState.REDIAL:
                    activity.changeRedialUi();
                    break;
                case CallUiState.REMOTE_VIDEO_EVENT:
                    activity.onRemoteVideoEvent(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The signal map and profiles are ready before the handler is handed to CallManager and
        // can start delivering messages.
        generateSignalImgMap();
        getFriendAndMyProfile();
        mUiHandler = new UiHandler(this);
        CallManager.getInstance().setUiHandler(mUiHandler);
        mUiHandler.removeMessages(CallUiState.UPDATE_SIGNAL);
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Worked example: a fling from x=400 to x=250 with velocityX -900 and little
                // vertical drift passes both guards, travels 150 px right to left and calls next.
                // More than 100 px of vertical drift, or under 150 px/s horizontal speed, consumes
                // the gesture with no action.
                if (e1 == null || e2 == null) {
                    return false;
                }
                if (Math.abs(e1.getRawY() - e2.getRawY()) > 100) {
                    return true;
                }

                if (Math.abs(velocityX) < 150) {
                    return true;
                }

                if (e1.getRawX() - e2.getRawX() > 100) {
                    next(null);
                    return true;
                } else if (e2.getRawX() - e1.getRawX() > 100) {
                    pre(null);
                    return true;
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, call and search are swallowed while this screen is up.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
            case KeyEvent.KEYCODE_CALL:
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                Print.i(TAG, " MANUFACTURER = " + Util.getManufacturer() + ", model = " + Util.getDeviceModel());
                // these devices keep their own volume key handling
                if (Util.getManufacturer().equals("sony") && Util.getDeviceModel().equals("l36h")
                        || Util.getManufacturer().equals("xiaomi")) {
                    return super.onKeyDown(keyCode, event);
                }
                // Adjusts the voice-call stream with the system volume UI; returning true keeps
                // default key handling from also acting.
                CallUtil.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Print.i(TAG, " MANUFACTURER = " + Util.getManufacturer() + ", model = " + Util.getDeviceModel());
                if (Util.getManufacturer().equals("sony") && Util.getDeviceModel().equals("l36h")
                        || Util.getManufacturer().equals("xiaomi")) {
                    return super.onKeyDown(keyCode, event);
                }
                CallUtil.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * @fn generateSignalImgMap
     * @brief generate the sigal image map
     * @return void
     */
    protected void generateSignalImgMap() {
        // Levels 3 and 4 share one icon, as do 5 and 6; a level outside 0–6 has no entry, so a
        // lookup for it returns null.
        mSignalImgMap = new HashMap<Integer, Integer>();

        // the key is the call quality level, the value is the signal icon
        mSignalImgMap.put(0, R.drawable.call_ico_signal_0);
        mSignalImgMap.put(1, R.drawable.call_ico_signal_1);
        mSignalImgMap.put(2, R.drawable.call_ico_signal_2);
        mSignalImgMap.put(3, R.drawable.call_ico_signal_3);
        mSignalImgMap.put(4, R.drawable.call_ico_signal_3);
        mSignalImgMap.put(5, R.drawable.call_ico_signal_4);
        mSignalImgMap.put(6, R.drawable.call_ico_signal_4);
    }

    /**
     * @fn getFriendAndMyProfile
     * @brief get the friend and my profile
     * @return void
     */
    private void getFriendAndMyProfile() {
        // Which raw number counts as the friend depends on whether this side placed the call. The
        // caller's name hint goes only with the caller's profile. The log below reads both names,
        // so both lookups must return non-null profiles.
        if (!CurrentCall.isCaller()) {
            mFriendProfile = NIMProfileManager.getInstance().getProfileByPid(CurrentCall.getCallerRawNumber(), CurrentCall.getCallerName());
            mMyProfile = NIMProfileManager.getInstance().getProfileByPid(CurrentCall.getCalleeRawNumber(), "");
        } else {
            mFriendProfile = NIMProfileManager.getInstance().getProfileByPid(CurrentCall.getCalleeRawNumber(), "");
            mMyProfile = NIMProfileManager.getInstance().getProfileByPid(CurrentCall.getCallerRawNumber(), CurrentCall.getCallerName());
        }
        FileLog.log(
                TAG,
                "Call Id : " + CurrentCall.getCallId() + " friendProfile name : " + mFriendProfile.getName() + " myProfile name : "
                        + mMyProfile.getName());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every touch goes to the fling detector, yet the default result is still returned, so
        // fling detection never consumes the event.
        mGestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Print.d(TAG, "onDestroy");
        // Unregisters this activity's handler, so CallManager stops posting call state to it.
        CallManager.getInstance().removeUiHandler(mUiHandler);
    }

    /**
     * @fn handleCallEnd
     * @brief handle the call end event
     * @param reason
     *            : the reason of call end
     * @return void
     */
    protected void handleCallEnd(int reason) {
        // Steps in order: reset audio and UI, clear notifications, then pick one exit. Reason 20
        // with error shows a toast and finishes at once; resetParams skips resetUi for it. Another
        // error shows the hang-up text and schedules REDIAL_END after 8000 ms. A non-error reason
        // finishes, with a toast when it is 6. A call past 1500 elapsed with the reminder flag
        // still set goes to the audio mode reminder instead.
        FileLog.log(TAG, "handleCallEnd-------reason: " + reason);
        resetParams(reason);
        VideoOperator.restoreSigin();

        CallUtil.showTalkingNotification(this, false);
        CallUtil.showOutgoingCallNotification(this, false);

        Print.d(TAG, "CurrentCall.getElapsedRealtime() : " + CurrentCall.getElapsedRealtime());

        if (CurrentCall.getElapsedRealtime() > CALL_DURATION
                && DaemonConfig.getInstance().getBoolean("key.show.audio.mode.dialog", true)) {
            showAudioModeDialog();
        } else {
            if (CallManager.getInstance().isError(reason)) {
                if (reason == 20) {
                    Toast.makeText(this, getResources().getString(R.string.STRID_083_038), Toast.LENGTH_SHORT).show();
                    finishState();
                } else {
                    changeToHangupUi(CallManager.getInstance().getErrorString(reason));
                    mUiHandler.sendEmptyMessageDelayed(CallUiState.REDIAL_END, REDIAL_TIME);
                }
            } else {
                if (reason == 6) {
                    Toast.makeText(this, getResources().getString(R.string.STRID_083_038), Toast.LENGTH_SHORT).show();
                }
                finishState();
            }
        }
    }

    /**
     * The speaker always goes off. Audio channels 2 and 3 also restore MODE_NORMAL. The UI is
     * reset unless the reason is 20.
     */
    private void resetParams(int reason) {
        CallUtil.setSpeakerphoneOn(false);
        if (DeviceUtil.getAudioChannel() == 2 || DeviceUtil.getAudioChannel() == 3) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            Context c = Freepp.context;

            am.setMode(AudioManager.MODE_NORMAL);
        }
        if (20 != reason) {
            resetUi();
        }
    }

    /**
     * @fn finishState
     * @brief finish the call state
     * @return void
     */
    protected void finishState() {
        // Removing the pending refresh stops the five-second loop. A queued REDIAL_END is left,
        // but the handler drops it once the activity is finishing.
        mUiHandler.removeMessages(CallUiState.UPDATE_SIGNAL);
        finish();
    }

    private void showAudioModeDialog() {
        // Storing false first means the reminder shows only once; later call ends take the other
        // branch.
        DaemonConfig.getInstance().put("key.show.audio.mode.dialog", false);
        // This exit replaces the delayed close, so a pending REDIAL_END is cancelled.
        mUiHandler.removeMessages(CallUiState.REDIAL_END);
        Intent intent = new Intent("com.quarovex.freeppmobile.android.remind.audio.mode.setting");
        // The activity is started from Freepp.context rather than from this activity, which
        // Android allows only with FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Freepp.context.startActivity(intent);
        finishState();
    }

    protected abstract void setSignalImage(int signalValue);

    protected abstract void updateStatus(int statueStrId);

    protected abstract void changeConnectUi(int type);

    protected abstract void changeHoldState();

    protected abstract void changeToHangupUi(String reason);

    protected abstract void changeRedialUi();

    protected abstract void resetUi();

    public abstract void pre(View v);

    public abstract void next(View v);

    /**
     * @fn updateSignal
     * @brief update the signal icon
     * @return void
     */
    protected void updateSignal() {
        int signalValue;
        if (TextUtils.isEmpty(CurrentCall.getCallId())) {
            // With no current call id, the quality level is read for the conference call id stored
            // in config, which is null when none is stored.
            String conferenceStateCallID = Freepp.getConfig().getString("ConferenceStatecallID", null);
            signalValue = CallManager.getInstance().getCallQualityLevel(conferenceStateCallID);
        } else {
            signalValue = CallManager.getInstance().getCallQualityLevel(CurrentCall.getCallId());
        }

        Print.d(TAG, "The current signal value : " + signalValue);

        // only the low 16 bits carry the call quality level
        signalValue = signalValue & 0xFFFF;

        Print.d(TAG, "The current calvalue : " + signalValue);

        // Example: a raw value of 0x00030005 is masked to 5, which the map ties to
        // call_ico_signal_4.
        setSignalImage(signalValue);

        // Reposts itself, so refreshing continues every 5000 ms until finishState removes it.
        mUiHandler.sendEmptyMessageDelayed(CallUiState.UPDATE_SIGNAL, UPDATE_TIME);
    }

    /**
     * Does nothing by default; a subclass can override it to act on the arg1 of
     * REMOTE_VIDEO_EVENT.
     */
    protected void onRemoteVideoEvent(int num) {

    }

    private void setConnectedParams(int arg) {
        // On the calling side, ringback stops on every connect message, whatever the arg.
        if (CurrentCall.isCaller()) {
            CallUtil.stopRingback();
        }

        // An arg of 1 stops the holding music and clears the remote hold flag. Any other arg may
        // start vibration, resets the display time base to now and shows the talking notification.
        // Vibration depends on a per-profile config key keyed by this side's own raw number.
        if (arg == 1) {
            CallUtil.playHoldingMusic(false);
            CurrentCall.setRemoteUserHold(false);
        } else {
            String profileId = CurrentCall.isCaller() ? CurrentCall.getCallerRawNumber() : CurrentCall.getCalleeRawNumber();
            boolean isNeedVibrate = Freepp.getConfig().getBoolean("key.answered.vibration_" + profileId, false);
            if (isNeedVibrate) {
                CallUtil.startInCallVibrate();
            }
            CurrentCall.setDisplayTimeBase(SystemClock.elapsedRealtime());
            CallUtil.showTalkingNotification(Freepp.context, true);
        }
    }

}
