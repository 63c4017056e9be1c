/*
 * Runs the screen for an active voice call. It draws the call UI from the shared static
 * CurrentCall state, reacts to the base class's callbacks for connect, hold, hangup, redial and
 * signal changes, and passes the user's mute, hold, speaker, DTMF, video, hangup and redial
 * actions to CallManager. onCreate inflates the layout, then initViews binds the views and
 * disables the controls until the call connects, setListeners wires the dialpad, and checkIncoming
 * resumes an already answered call with its elapsed timer. CurrentCall holds the mute, hold and
 * speaker flags and the timer base, so each handler updates that flag first and then mirrors it on
 * a button. The "callType" extra, read only when outbound is enabled, picks either a dialpad
 * layout or a video layout.
 */
package com.elvefen.faces.android.ui.call;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.call.CallEvent;
import com.elvefen.faces.android.call.CallUtil;
import com.elvefen.faces.android.call.CurrentCall;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.manager.ProximityListener;
import com.elvefen.faces.android.manager.ProximityManager;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.Navigator;
import com.elvefen.faces.android.ui.ad.videorandom.FreeppAdViewVideoRandom;
import com.elvefen.faces.android.ui.notification.INotificationManager;
import com.elvefen.faces.android.ui.outbound.CallListener;
import com.elvefen.faces.android.ui.outbound.OutboundManager;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.NetworkDetector;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.util.concurrent.TimeUnit;

public class TalkingActivity extends BaseCallActivity implements View.OnClickListener, ProximityListener {

    private static final String TAG = TalkingActivity.class.getSimpleName();

    /**
     * Assigned in initViews before initUiState runs, because initSpeakerState can reach
     * setSpeakerphoneOn, which uses this field; onPause also uses it to reset the audio mode.
     */
    private AudioManager audioManager;

    /**
     * holdCall reads this value and does nothing while it is 1.
     */
    private int isConference = 0;

    /**
     * Last routing chosen by handleSpeaker, 1 for loudspeaker and 0 for receiver; initSpeakerState
     * uses its own local with the same name instead.
     */
    int speaker = 0;

    private View mBgImageView = null;

    private View mInfoView = null;

    private View mContactView = null;

    private View mOperationView = null;
    private View mLlSelf = null;

    private View mDialpadView = null;
    private EditText mDtmfNumberView = null;

    private View mRedialView = null;

    private TextView mCallStatusTextView = null;

    private ImageView mFriendAvatarIV = null;
    private TextView mFriendNameTV = null;
    private ImageView mMyAvatarIV = null;
    private TextView mMyNameTV = null;

    private ImageView mSignalLevelImageView;

    private Chronometer mChronometer = null;

    private ImageButton mVideoButton = null;
    private ImageButton mHoldButton = null;
    private ImageButton mMuteButton = null;
    private ImageButton mSpeakerButton = null;

    private ToggleButton mDialpadButton = null;
    private View mHangupButton = null;

    private Button mRedialButton = null;
    private Button mVoiceMessageButton = null;
    private Button mExitButton = null;

    private TextView mErrorTextView = null;

    private ImageView mMinImageView;

    private View mRootView;

    private int currVolume = 0;

    /**
     * Intent extra "callType". When outbound is enabled, null or empty leaves the video and
     * dialpad visibility as they are, "0" shows the dialpad and hides video and the minimise icon,
     * and any other value shows video and hides the dialpad.
     */
    private String callType;

    /**
     * Both ad fields are set only in onResume when ads are enabled, which is why onPause checks
     * the ad view for null.
     */
    private Button mCloseAdButton;

    private FreeppAdViewVideoRandom mFreeppAdView;

    private ImageView logoIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Print.d(TAG, "onCreate");

        // Lets the call screen appear over the lock screen and dismiss the keyguard, and keeps the
        // display on while the call screen is up.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_talking);

        // initViews must run first: setListeners and checkIncoming use the view fields it binds,
        // and it also reads callType, which the later UI branches depend on.
        initViews();
        setListeners();
        checkIncoming();

        FileLog.log(TAG, "current audio mode : " + CallManager.getInstance().getAudioMode());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Print.d(TAG, "onResume");

        // 4096: call state idle
        if (CallManager.CallState.IDLE == CallManager.getInstance().getCurrentCallState()) {
            Print.w(TAG, "onResume() but call state was idle.");
            finish();
            return;
        }

        // Notifications stay in vibrate mode while this screen is visible; onPause switches them
        // back to normal.
        INotificationManager.getInstance().setGlobalNotificationMode(INotificationManager.GLOBAL_RING_SETTING.VIBRATE);

        ProximityManager.getInstance().registerListener(this);

        // Brings the system speakerphone into line with CurrentCall's flag, which wins. For
        // example, if the system speaker is on but the flag is off, the speaker is switched off
        // and the button deselected. If the two already agree, nothing changes.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager.isSpeakerphoneOn() && !CurrentCall.isSpeakerOn()) {
            audioManager.setSpeakerphoneOn(false);
            mSpeakerButton.setSelected(false);
        } else if (!audioManager.isSpeakerphoneOn() && CurrentCall.isSpeakerOn()) {
            audioManager.setSpeakerphoneOn(true);
            mSpeakerButton.setSelected(true);
        }
        // The ad view is looked up, registered and loaded on every resume; the close button gets
        // its listener only when isDeviceXDpi returns false.
        if (FreeppAdViewVideoRandom.isEnableAdmob()) {
            mCloseAdButton = (Button) findViewById(R.id.btn_adview_close);
            mFreeppAdView = (FreeppAdViewVideoRandom) findViewById(R.id.freepp_ad_view_video_random);
            mFreeppAdView.registReceiver();
            mFreeppAdView.loadAd();
            if (!mFreeppAdView.isDeviceXDpi()) mCloseAdButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mFreeppAdView.closeAdView();
                    mCloseAdButton.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Restores full brightness, normal audio mode and normal notification behaviour so that
     * leaving the screen does not leave the device dimmed, routed for a call, or vibrate-only. The
     * proximity listener and the ad's network receiver are dropped to match their registration in
     * onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        lightScreen();
        audioManager.setMode(AudioManager.MODE_NORMAL);

        INotificationManager.getInstance().setGlobalNotificationMode(INotificationManager.GLOBAL_RING_SETTING.NORMAL);

        ProximityManager.getInstance().unregisterListener();
        if (mFreeppAdView != null) {
            mFreeppAdView.unregistReceiver();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Print.d(TAG, "---onNewIntent()---");
    }

    @Override
    public void onClick(View v) {

        // Routes each button to its action; the dialpad toggle is not handled here, because it
        // uses the checked-change listener set in setListeners.
        switch (v.getId()) {
            case R.id.btn_video:
                // Passes true because this side asked for video; a remote video event passes false
                // instead (see onRemoteVideoEvent).
                videoCall(true);
                break;
            case R.id.btn_mute:
                muteCall();
                break;
            case R.id.btn_speaker:
                handleSpeaker();
                break;
            case R.id.btn_hold:
                holdCall();
                break;
            case R.id.img_freepp_min:
                // Drops any queued handler message with what 7, then moves the whole task behind
                // other tasks; the activity itself is not finished.
                mUiHandler.removeMessages(7);
                moveTaskToBack(true);
                break;
            case R.id.btn_hangup:
                hangup();
                break;
            case R.id.btn_redial:
                redial();
                break;
            case R.id.btn_voice:
                // Clears queued handler messages with what 6, opens messaging for the other party,
                // then ends through the base class's finishState.
                mUiHandler.removeMessages(6);
                Navigator.navigateToMessage(this, mFriendProfile.getPid(), true);
                finishState();
                break;
            case R.id.btn_exit:
                mUiHandler.removeMessages(6);
                this.finish();
                break;
        }
    }

    @Override
    public void dimScreen() {
        // Exact reverse of lightScreen: adds the fullscreen flag, hides the background view and
        // paints the root black. The window attributes must be written back for the flag change to
        // take effect.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        mBgImageView.setVisibility(View.INVISIBLE);
        mRootView.setBackgroundColor(Color.BLACK);
        getWindow().setAttributes(params);
    }

    @Override
    public void lightScreen() {
        // Clears the fullscreen flag, shows the background again and makes the root transparent.
        // onPause calls this so the screen is never left dark.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        mBgImageView.setVisibility(View.VISIBLE);
        mRootView.setBackgroundColor(Color.TRANSPARENT);
        getWindow().setAttributes(params);
    }

    @Override
    protected void changeConnectUi(int isHold) {
        // Runs when the call connects. A callee id shorter than 25 characters with no hyphen is
        // looked up in the device contacts, and the raw id is shown if no display name is found.
        // Any other id goes through the name-or-alias lookup. Unlike showContactInfo, this path
        // does not null-check the id.
        String freepid = CurrentCall.getCalleeFreePPId();
        if (freepid.length() < 25 && !freepid.contains("-")) {
            String contactId = Util.getContactId(Freepp.context, freepid);
            String conName = Util.getDisplayName(Freepp.context, contactId);
            if (TextUtils.isEmpty(conName)) {
                mFriendNameTV.setText(freepid);
            } else {
                mFriendNameTV.setText(conName);
            }
        } else {
            mFriendNameTV.setText(Util.getNameOrAlias(mFriendProfile.getPid(), mMyProfile.getPid()));
        }
        Print.e(TAG, "showContactInfo: " + freepid);
        CallUtil.showMyName(mMyProfile, mMyNameTV);
        mChronometer.setVisibility(View.VISIBLE);
        mCallStatusTextView.setText(R.string.STRID_083_004);

        // Records two clocks. The wall-clock start time is kept, while the display base uses
        // elapsedRealtime, the same clock the chronometer and resumeCall count against.
        CurrentCall.setStartCallTime(System.currentTimeMillis());
        CurrentCall.setDisplayTimeBase(SystemClock.elapsedRealtime());

        // Enables the controls to match the layout chosen in initUiState: with callType "0" video
        // stays disabled and the dialpad is enabled; in every other branch the dialpad keeps its
        // disabled state.
        if (OutboundManager.getInstance().isOuboundEnabled()) {
            if (TextUtils.isEmpty(callType)) {
                mMinImageView.setVisibility(View.VISIBLE);
                mVideoButton.setEnabled(true);
                mMuteButton.setEnabled(true);
                mHoldButton.setEnabled(true);
            } else if (callType.equals("0")) {
                mMinImageView.setVisibility(View.INVISIBLE);
                mVideoButton.setEnabled(false);
                mMuteButton.setEnabled(true);
                mHoldButton.setEnabled(true);
                mDialpadButton.setEnabled(true);
            } else {
                mMinImageView.setVisibility(View.VISIBLE);
                mVideoButton.setEnabled(true);
                mMuteButton.setEnabled(true);
                mHoldButton.setEnabled(true);
            }
        } else {
            mMinImageView.setVisibility(View.VISIBLE);
            mVideoButton.setEnabled(true);
            mMuteButton.setEnabled(true);
            mHoldButton.setEnabled(true);
        }
        showSignalImg();
        // A held call shows the hold text and leaves the chronometer stopped; otherwise the timer
        // starts from the base recorded above.
        if (isHold == 1) {
            updateHoldText();
        } else {
            mChronometer.setBase(CurrentCall.getDisplayTimeBase());
            mChronometer.start();
        }
    }

    @Override
    protected void changeHoldState() {
        updateHoldText();
    }

    @Override
    protected void updateStatus(int id) {
        mCallStatusTextView.setText(id);
    }

    @Override
    protected void changeToHangupUi(String message) {
        // Replaces the operation bar with the redial bar and shows the supplied message, keeping
        // the contact, timer and title visible.
        mContactView.setVisibility(View.VISIBLE);
        mChronometer.setVisibility(View.VISIBLE);
        mInfoView.setVisibility(View.VISIBLE);
        mOperationView.setVisibility(View.GONE);
        mRedialView.setVisibility(View.VISIBLE);
        mErrorTextView.setText(message);
    }

    @Override
    protected void changeRedialUi() {
        // Returns to the pre-connect look: waiting status, hidden timer, and controls disabled
        // again by initUiState.
        mCallStatusTextView.setText(R.string.STRID_083_003);
        mChronometer.setVisibility(View.INVISIBLE);
        initUiState();
    }

    @Override
    protected void resetUi() {
        mChronometer.stop();
        mCallStatusTextView.setText(R.string.STRID_083_005);
    }

    @Override
    protected void setSignalImage(int level) {
        // The level-to-drawable map is built on first use and reused after that; the level is used
        // directly as the map key.
        if (mSignalImgMap == null) {
            generateSignalImgMap();
        }
        mSignalLevelImageView.setBackgroundResource(mSignalImgMap.get(level));
    }

    @Override
    protected void onRemoteVideoEvent(int type) {
        super.onRemoteVideoEvent(type);
        // Only type 1 reacts here: it opens the video screen with this side marked as not the
        // sender.
        if (1 == type) {
            this.videoCall(false);
        }
    }

    private void initViews() {
        // Views inside the title, contact, operation and redial containers are looked up within
        // those containers rather than across the whole window.
        mRootView = findViewById(R.id.call_root);
        mBgImageView = findViewById(R.id.layout_call);
        mChronometer = (Chronometer) findViewById(R.id.chronometer_call);
        mHangupButton = findViewById(R.id.btn_hangup);

        mInfoView = findViewById(R.id.layout_title);
        mSignalLevelImageView = (ImageView) mInfoView.findViewById(R.id.img_networkSignal);
        mCallStatusTextView = (TextView) mInfoView.findViewById(R.id.txt_callStatus);

        mContactView = findViewById(R.id.layout_contactInfo);
        mFriendAvatarIV = (ImageView) mContactView.findViewById(R.id.img_contactPhoto);
        mFriendNameTV = (TextView) mContactView.findViewById(R.id.txt_name);

        mOperationView = findViewById(R.id.layout_oper);
        mRedialView = findViewById(R.id.layout_redial_bar);
        mVideoButton = (ImageButton) mOperationView.findViewById(R.id.btn_video);
        mMuteButton = (ImageButton) mOperationView.findViewById(R.id.btn_mute);
        mSpeakerButton = (ImageButton) mOperationView.findViewById(R.id.btn_speaker);
        mHoldButton = (ImageButton) mOperationView.findViewById(R.id.btn_hold);
        mDialpadButton = (ToggleButton) mOperationView.findViewById(R.id.btn_keyboard);

        mDialpadView = findViewById(R.id.layout_dialpad);
        mDtmfNumberView = (EditText) findViewById(R.id.editor_redialedNumber);

        mRedialButton = (Button) mRedialView.findViewById(R.id.btn_redial);
        mVoiceMessageButton = (Button) mRedialView.findViewById(R.id.btn_voice);
        mExitButton = (Button) mRedialView.findViewById(R.id.btn_exit);
        mErrorTextView = (TextView) mRedialView.findViewById(R.id.txt_error);
        mMinImageView = (ImageView) findViewById(R.id.img_freepp_min);
        // This initial selection comes from CallUtil, but initUiState later overwrites it from
        // CurrentCall's speaker flag.
        mSpeakerButton.setSelected(CallUtil.isSpeakerphoneOn());
        mMyNameTV = (TextView) findViewById(R.id.txt_call_myself);
        mMyAvatarIV = (ImageView) findViewById(R.id.img_call_myself);
        logoIV = (ImageView) findViewById(R.id.img_joinMe_logo);
        mLlSelf = findViewById(R.id.layout_self);
        
        // Read before initUiState at the end of this method, because that method branches on it.
        callType = getIntent().getStringExtra("callType");

        mVideoButton.setOnClickListener(this);
        mMuteButton.setOnClickListener(this);
        mHoldButton.setOnClickListener(this);
        mSpeakerButton.setOnClickListener(this);
        mHangupButton.setOnClickListener(this);

        mRedialButton.setOnClickListener(this);
        mVoiceMessageButton.setOnClickListener(this);
        mExitButton.setOnClickListener(this);
        mMinImageView.setOnClickListener(this);

        showContactInfo();

        // Must be set before initUiState, because the speaker setup below can use this field.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        initUiState();
    }

    private void setListeners() {
        // One listener instance serves all twelve keys and tells them apart by view id.
        DialpadKeyListener keyListener = new DialpadKeyListener();

        mDialpadView.findViewById(R.id.one).setOnClickListener(keyListener);
        mDialpadView.findViewById(R.id.two).setOnClickListener(keyListener);
        mDialpadView.findViewById(R.id.three).setOnClickListener(keyListener);
        mDialpadView.findViewById(R.id.four).setOnClickListener(keyListener);
        mDialpadView.findViewById(R.id.five).setOnClickListener(keyListener);
        mDialpadView.findViewById(R.id.six).setOnClickListener(keyListener);
        mDialpadView.findViewById(R.id.seven).setOnClickListener(keyListener);
        mDialpadView.findViewById(R.id.eight).setOnClickListener(keyListener);
        mDialpadView.findViewById(R.id.nine).setOnClickListener(keyListener);
        mDialpadView.findViewById(R.id.star).setOnClickListener(keyListener);
        mDialpadView.findViewById(R.id.zero).setOnClickListener(keyListener);
        mDialpadView.findViewById(R.id.pound).setOnClickListener(keyListener);

        // Checking the toggle hides the title, contact, self view and timer and shows the keypad
        // and digit field; unchecking restores them and clears the digits typed so far.
        mDialpadButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mInfoView.setVisibility(View.INVISIBLE);
                    mContactView.setVisibility(View.GONE);
                    mLlSelf.setVisibility(View.GONE);
                    mDialpadView.setVisibility(View.VISIBLE);
                    mChronometer.setVisibility(View.INVISIBLE);
                    mDtmfNumberView.setVisibility(View.VISIBLE);
                } else {
                    mDtmfNumberView.setVisibility(View.INVISIBLE);
                    mInfoView.setVisibility(View.VISIBLE);
                    mContactView.setVisibility(View.VISIBLE);
                    mLlSelf.setVisibility(View.VISIBLE);
                    mDialpadView.setVisibility(View.GONE);
                    mDtmfNumberView.getText().clear();
                    mChronometer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Each key does two things: it echoes its character into the digit field and sends the same
     * character as DTMF through CallManager.
     */
    private class DialpadKeyListener implements View.OnClickListener {

        /**
         * Builds a synthetic ACTION_DOWN event so the EditText inserts the character as if it had
         * been typed.
         */
        private void keyPressed(int keyCode) {
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            mDtmfNumberView.onKeyDown(keyCode, event);
        }

        @Override
        public void onClick(View v) {
            CallListener mgr = CallManager.getInstance();
            switch (v.getId()) {
                case R.id.one:
                    keyPressed(KeyEvent.KEYCODE_1);
                    mgr.sendDtmf("1");
                    break;
                case R.id.two:
                    keyPressed(KeyEvent.KEYCODE_2);
                    mgr.sendDtmf("2");
                    break;
                case R.id.three:
                    keyPressed(KeyEvent.KEYCODE_3);
                    mgr.sendDtmf("3");
                    break;
                case R.id.four:
                    keyPressed(KeyEvent.KEYCODE_4);
                    mgr.sendDtmf("4");
                    break;
                case R.id.five:
                    keyPressed(KeyEvent.KEYCODE_5);
                    mgr.sendDtmf("5");
                    break;
                case R.id.six:
                    keyPressed(KeyEvent.KEYCODE_6);
                    mgr.sendDtmf("6");
                    break;
                case R.id.seven:
                    keyPressed(KeyEvent.KEYCODE_7);
                    mgr.sendDtmf("7");
                    break;
                case R.id.eight:
                    keyPressed(KeyEvent.KEYCODE_8);
                    mgr.sendDtmf("8");
                    break;
                case R.id.nine:
                    keyPressed(KeyEvent.KEYCODE_9);
                    mgr.sendDtmf("9");
                    break;
                case R.id.star:
                    keyPressed(KeyEvent.KEYCODE_STAR);
                    mgr.sendDtmf("*");
                    break;
                case R.id.zero:
                    keyPressed(KeyEvent.KEYCODE_0);
                    mgr.sendDtmf("0");
                    break;
                case R.id.pound:
                    keyPressed(KeyEvent.KEYCODE_POUND);
                    mgr.sendDtmf("#");
                    break;
            }
        }
    }

    private void showContactInfo() {
        // Uses the same contact lookup rule as changeConnectUi, but it skips the lookup when the
        // callee id is null and passes the current profile id to the alias lookup.
        if (null != mFriendProfile) {
            String freepid = CurrentCall.getCalleeFreePPId();
            if (freepid != null && freepid.length() < 25 && !freepid.contains("-")) {
                String contactId = Util.getContactId(Freepp.context, freepid);
                String conName = Util.getDisplayName(Freepp.context, contactId);
                if (TextUtils.isEmpty(conName)) {
                    mFriendNameTV.setText(freepid);
                } else {
                    mFriendNameTV.setText(conName);
                }
            } else {
                mFriendNameTV.setText(Util.getNameOrAlias(mFriendProfile.getPid(), Util.getCurrentProfileId()));
            }
            Print.e(TAG, "showContactInfo: " + freepid);
        }
        if (null != mFriendProfile) {
            // An avatar is loaded only when its URL is not blank after trimming. The thumbnail
            // path is stored as both the view's default tag and its img_path tag before ImageUtil
            // shows or downloads the image.
            if (mFriendProfile.getAvatarUrl() != null && mFriendProfile.getAvatarUrl().trim().length() > 0) {
                mFriendAvatarIV.setTag(AvatarManager.getAvatarThumbPath(mFriendProfile.getPid()));
                mFriendAvatarIV.setTag(R.id.img_path, AvatarManager.getAvatarThumbPath(mFriendProfile.getPid()));
                ImageUtil.showOrDownloadAvatar(TAG, mFriendAvatarIV, mFriendProfile);
            }
        }

        CallUtil.showMyName(mMyProfile, mMyNameTV);

        // The user's own avatar follows the same rule.
        if (null != mMyProfile) {
            if (mMyProfile.getAvatarUrl() != null && mMyProfile.getAvatarUrl().trim().length() > 0) {
                mMyAvatarIV.setTag(AvatarManager.getAvatarThumbPath(mMyProfile.getPid()));
                mMyAvatarIV.setTag(R.id.img_path, AvatarManager.getAvatarThumbPath(mMyProfile.getPid()));
                ImageUtil.showOrDownloadAvatar(TAG, mMyAvatarIV, mMyProfile);
            }
        }
    }

    /**
     * Stores the sender flag in CurrentCall before the video screen starts, so that screen can
     * read it. The intent is started from the application context, which is why it needs
     * FLAG_ACTIVITY_NEW_TASK. This screen then finishes.
     */
    private void videoCall(boolean isSender) {
        FileLog.log(TAG, "Action video");
        Intent intent = new Intent("com.quarovex.freeppmobile.android.open.answer.video.call.ui");
        CurrentCall.setIsVideoSender(isSender);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Freepp.context.startActivity(intent);
        finish();
    }

    /**
     * Only mirrors CurrentCall's mute flag on the button; nothing is sent to CallManager.
     */
    private void initMuteState() {
        FileLog.log(TAG, " The mute state : " + CurrentCall.isMute());
        if (CurrentCall.isMute()) {
            mMuteButton.setSelected(true);
        } else {
            mMuteButton.setSelected(false);
        }
    }

    /**
     * Toggles mute. The CurrentCall flag and the button flip first, then CallManager receives 1
     * for muted and 0 for unmuted. For example, if the call is muted, the flag becomes false and 0
     * is sent.
     */
    private void muteCall() {
        FileLog.log(TAG, " Action Mute, mute : " + CurrentCall.isMute());
        int mute = 1;
        if (CurrentCall.isMute()) {
            CurrentCall.setMute(false);
            mMuteButton.setSelected(false);
            mute = 0;
        } else {
            CurrentCall.setMute(true);
            mMuteButton.setSelected(true);
        }
        CallManager.getInstance().muteCall(CurrentCall.getCallId(), mute);
    }

    /**
     * Mirrors the user-hold flag on the button only.
     */
    private void initHoldState() {
        if (CurrentCall.isUserHold()) {
            mHoldButton.setSelected(true);
        } else {
            mHoldButton.setSelected(false);
        }
    }

    /**
     * Toggles hold the same way as muteCall, sending 1 to hold and 0 to resume, then refreshes the
     * status text. Nothing changes while isConference is 1.
     */
    private void holdCall() {
        FileLog.log(TAG, " Action Hold, isConference : " + isConference + " hold : " + CurrentCall.isUserHold());
        if (isConference == 1) {
            FileLog.log(TAG, " Action hold but in conference then return.");
            return;
        }

        int hold = 1;
        if (CurrentCall.isUserHold()) {
            CurrentCall.setUserHold(false);
            mHoldButton.setSelected(false);
            hold = 0;
        } else {
            CurrentCall.setUserHold(true);
            mHoldButton.setSelected(true);
        }
        CallManager.getInstance().holdCall(CurrentCall.getCallId(), hold);
        updateHoldText();
    }

    /**
     * Disables the four call controls until changeConnectUi or resumeCall enables them. If
     * outbound is enabled and callType is empty, only the minimise icon visibility is set. "0"
     * shows the dialpad and hides video and the minimise icon. Any other value, or outbound
     * disabled, shows video and hides the dialpad. Speaker routing is applied last.
     */
    private void initUiState() {
        mVideoButton.setEnabled(false);
        mDialpadButton.setEnabled(false);
        mMuteButton.setEnabled(false);
        mHoldButton.setEnabled(false);
        if (OutboundManager.getInstance().isOuboundEnabled()) {
            if (TextUtils.isEmpty(callType)) {
                mMinImageView.setVisibility(View.VISIBLE);
            } else if (callType.equals("0")) {
                mMinImageView.setVisibility(View.INVISIBLE);
                mVideoButton.setVisibility(View.GONE);
                mDialpadButton.setVisibility(View.VISIBLE);
            } else {
                mMinImageView.setVisibility(View.VISIBLE);
                mVideoButton.setVisibility(View.VISIBLE);
                mDialpadButton.setVisibility(View.GONE);
            }
        } else {
            mMinImageView.setVisibility(View.VISIBLE);
            mVideoButton.setVisibility(View.VISIBLE);
            mDialpadButton.setVisibility(View.GONE);
        }
        mOperationView.setVisibility(View.VISIBLE);
        mRedialView.setVisibility(View.GONE);

        initSpeakerState();
    }

    /**
     * Applies CurrentCall's speaker flag to the button and the audio route; the local variable
     * shadows the field, which stays as it was.
     */
    private void initSpeakerState() {
        Print.d(TAG, "speaker : " + CurrentCall.isSpeakerOn());

        int speaker = 1;
        if (CurrentCall.isSpeakerOn()) {
            mSpeakerButton.setSelected(true);
        } else {
            mSpeakerButton.setSelected(false);
            speaker = 0;
        }
        // Devices matched by isXiaoMi go through setSpeakerphoneOn, which also sets the audio mode
        // when switching to the receiver; all other devices use setAudioOutput.
        if (isXiaoMi()) {
            setSpeakerphoneOn(speaker);
        } else {
            setAudioOutput(speaker);
        }
    }

    /**
     * Case-insensitive substring test on the manufacturer string, so any manufacturer value that
     * contains the token matches, not only an exact name.
     */
    public static boolean isXiaoMi() {
        return (Util.getManufacturer().toLowerCase().indexOf("xiaomi") != -1);
    }

    /**
     * Toggles the speaker flag in CurrentCall and stores the new routing in the speaker field
     * before applying it with the same device split as initSpeakerState.
     */
    private void handleSpeaker() {
        FileLog.log(TAG, "  Action Speaker,  speaker : " + CurrentCall.isSpeakerOn());

        if (CurrentCall.isSpeakerOn()) {
            CurrentCall.setIsSpeakerOn(false);
            mSpeakerButton.setSelected(false);
            speaker = 0;
        } else {
            CurrentCall.setIsSpeakerOn(true);
            mSpeakerButton.setSelected(true);
            speaker = 1;
        }
        if (isXiaoMi()) {
            setSpeakerphoneOn(speaker);
        } else {
            setAudioOutput(speaker);
        }
    }

    // device: 0 = receiver, 1 = loudspeaker
    public int setAudioOutput(int device) {
        Print.i(TAG, "setAudioOutput device = " + device);
        // Any value other than 0 or 1 returns -11 and leaves the routing unchanged; success
        // returns 0. The audio service is fetched from the application context rather than from
        // the field.
        if (device != 0 && 1 != device) {
            Print.w(TAG, "setAudioOutput paramert error device = " + device);
            return -11;
        }
        AudioManager audioManager = (AudioManager) Freepp.context.getSystemService(
                Context.AUDIO_SERVICE);

        if (1 == device) {
            audioManager.setSpeakerphoneOn(true);
        } else if (device == 0) {
            audioManager.setSpeakerphoneOn(false);
        }

        return 0;
    }

    /**
     * Switching to the receiver first sets MODE_IN_COMMUNICATION and then turns the speaker off;
     * switching to the speaker leaves the mode alone. Any other value does nothing. Each branch
     * reads the state back only to log it.
     */
    private void setSpeakerphoneOn(int device) {
        if (1 == device) {
            Print.e(TAG, "setAudioOutput setSpeakerphoneOn = true");
            audioManager.setSpeakerphoneOn(true);

            boolean res = audioManager.isSpeakerphoneOn();
            Print.e(TAG, "setAudioOutput res = " + res);
        } else if (device == 0) {
            Print.e(TAG, "setAudioOutput setSpeakerphoneOn = false");
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
            boolean res = audioManager.isSpeakerphoneOn();
            Print.e(TAG, "setAudioOutput res = " + res);
        }
    }

    private void checkIncoming() {
        // If this side is the callee and the display base is still 0, the call has not connected
        // yet: the method shows the waiting status, hides the timer and signal, and returns early.
        if (!CurrentCall.isCaller()) {

            if (CurrentCall.getDisplayTimeBase() == 0) {
                mCallStatusTextView.setText(R.string.STRID_083_003);
                mChronometer.setVisibility(View.INVISIBLE);
                mSignalLevelImageView.setVisibility(View.INVISIBLE);
                return;
            } else {
                mChronometer.setVisibility(View.VISIBLE);
            }
        } else {
            // If this side is the caller, the hangup button is made clickable and the audio mode
            // is set from configuration before the state check below.
            mCallStatusTextView.setText(R.string.STRID_083_003);
            mChronometer.setVisibility(View.INVISIBLE);
            mHangupButton.setClickable(true);

            CallManager.getInstance().setAudioModeByConfig();
        }
        mSignalLevelImageView.setVisibility(View.INVISIBLE);
        int state = CallManager.getInstance().getCurrentCallState();
        // Only an answered call is resumed, which restores the elapsed timer and controls and then
        // applies the hold text.
        if (CallManager.CallState.ANSWERED == state) {
            resumeCall();
            updateHoldText();
        }
    }

    private void hangup() {
        FileLog.log(TAG, "Action Hangup");
        // finishState runs even when hangupCall reports failure, so the screen always leaves after
        // a hangup tap.
        if (!CallManager.getInstance().hangupCall(CurrentCall.getCallId())) {
            FileLog.log(TAG, "Action Hangup fail.");
        }
        finishState();
    }

    private void redial() {
        FileLog.log(TAG, "Action Redial");

        // Clears queued handler messages with what 6 before dialling again.
        mUiHandler.removeMessages(6);

        if (NetworkDetector.isNetworkAvailable(this)) {
            // Places the call, then sends a redial event carrying both parties' ids and names; the
            // second argument is "0" when callType is "0" and "1" in every other case, including
            // null. Without a network, only a toast is shown.
            CallManager.getInstance().makeCall(mFriendProfile, 1);

            // The current user's profile is taken from the local profile map by the current
            // profile id and cast to MyProfile.
            MyProfile myProfile = (MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles()
                    .get(Util.getCurrentProfileId());
            if ("0".equals(callType)) {
                CallManager.getInstance().processEvent(
                        CallEvent.createUiReDialEvent(CurrentCall.getCallId(),
                                mFriendProfile.getPid(), mFriendProfile.getName(), myProfile
                                        .getName(), myProfile.getPid(), 1), "0");
            } else {
                CallManager.getInstance().processEvent(
                        CallEvent.createUiReDialEvent(CurrentCall.getCallId(),
                                mFriendProfile.getPid(), mFriendProfile.getName(), myProfile
                                        .getName(), myProfile.getPid(), 1), "1");
            }
        } else {
            Print.toast(getResources().getString(R.string.STRID_000_049));
        }

    }

    private void showSignalImg() {
        mSignalLevelImageView.setVisibility(View.VISIBLE);
        updateSignal();
    }

    /**
     * Splits the time since the display base into hours, minutes and seconds. For example,
     * 3,725,000 ms gives 1 h, then 125,000 ms gives 2 min, then 5,000 ms gives 5 s.
     */
    private void resumeCall() {
        long calldisplaytime = SystemClock.elapsedRealtime()
                - CurrentCall.getDisplayTimeBase();
        long hour = TimeUnit.MILLISECONDS.toHours(calldisplaytime);
        long minute = TimeUnit.MILLISECONDS.toMinutes(calldisplaytime
                - TimeUnit.HOURS.toMillis(hour));
        long second = TimeUnit.MILLISECONDS.toSeconds(calldisplaytime
                - TimeUnit.HOURS.toMillis(hour) - TimeUnit.MINUTES.toMillis(minute));
        Print.d(TAG, "hour : " + hour + " miniute : " + minute + " second : " + second);

        showSignalImg();

        // When less than one second has passed, all three parts are 0 and only the signal icon
        // changes; the talking UI and timer stay as they were.
        if (((0 != hour) || (0 != minute) || (0 != second))) {
            mChronometer.setVisibility(View.VISIBLE);
            mCallStatusTextView.setText(R.string.STRID_083_004);

            if (OutboundManager.getInstance().isOuboundEnabled()) {
                if (TextUtils.isEmpty(callType)) {
                    mMinImageView.setVisibility(View.VISIBLE);
                    mVideoButton.setEnabled(true);
                    mVideoButton.setVisibility(View.VISIBLE);
                    mDialpadButton.setVisibility(View.GONE);
                    mMuteButton.setEnabled(true);
                    mHoldButton.setEnabled(true);
                } else if (callType.equals("0")) {
                    mMinImageView.setVisibility(View.INVISIBLE);
                    mVideoButton.setEnabled(false);
                    mVideoButton.setVisibility(View.GONE);
                    mDialpadButton.setVisibility(View.VISIBLE);
                    mMuteButton.setEnabled(true);
                    mHoldButton.setEnabled(true);
                    mDialpadButton.setEnabled(true);
                } else {
                    mMinImageView.setVisibility(View.VISIBLE);
                    mVideoButton.setEnabled(true);
                    mVideoButton.setVisibility(View.VISIBLE);
                    mDialpadButton.setVisibility(View.GONE);
                    mMuteButton.setEnabled(true);
                    mHoldButton.setEnabled(true);
                }
            } else {
                mMinImageView.setVisibility(View.VISIBLE);
                mVideoButton.setEnabled(true);
                mVideoButton.setVisibility(View.VISIBLE);
                mDialpadButton.setVisibility(View.GONE);
                mMuteButton.setEnabled(true);
                mHoldButton.setEnabled(true);
            }
            initHoldState();
            initMuteState();

            // Rebuilds the elapsed time from the three parts using the base class's HOUR_BASE,
            // MINUTE_BASE and SECOND_BASE factors, then subtracts it from now so the chronometer
            // continues from where the call is.
            long temp = HOUR_BASE * hour + MINUTE_BASE * minute + SECOND_BASE * second;
            mChronometer.setBase(SystemClock.elapsedRealtime() - temp);
            mChronometer.start();
        }
    }

    private void updateHoldText() {
        // If either side is holding, the hold status is shown and video is disabled. Otherwise the
        // talking status returns and the video and dialpad layout for callType is applied again.
        // Mute and hold enablement are not touched here.
        if (!CurrentCall.isUserHold() && !CurrentCall.isRemoteUserHold()) {
            mCallStatusTextView.setText(R.string.STRID_083_004);
            if (OutboundManager.getInstance().isOuboundEnabled()) {
                if (TextUtils.isEmpty(callType)) {
                    mMinImageView.setVisibility(View.VISIBLE);
                    mVideoButton.setEnabled(true);
                    mVideoButton.setVisibility(View.VISIBLE);
                    mDialpadButton.setVisibility(View.GONE);
                } else if (callType.equals("0")) {
                    mMinImageView.setVisibility(View.INVISIBLE);
                    mVideoButton.setEnabled(false);
                    mVideoButton.setVisibility(View.GONE);
                    mDialpadButton.setVisibility(View.VISIBLE);
                } else {
                    mMinImageView.setVisibility(View.VISIBLE);
                    mVideoButton.setEnabled(true);
                    mVideoButton.setVisibility(View.VISIBLE);
                    mDialpadButton.setVisibility(View.GONE);
                }
            } else {
                mMinImageView.setVisibility(View.VISIBLE);
                mVideoButton.setEnabled(true);
                mVideoButton.setVisibility(View.VISIBLE);
                mDialpadButton.setVisibility(View.GONE);
            }
        } else {
            mCallStatusTextView.setText(R.string.STRID_083_010);
            mVideoButton.setEnabled(false);
        }
    }

    /**
     * Only logs after the base class tears down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Print.i(TAG, "onDestroy");
    }

    /**
     * Required by the base type; this screen does nothing on pre or next.
     */
    @Override
    public void pre(View view) {
    }

    @Override
    public void next(View view) {
    }

    /**
     * Both finish overrides only add a log line after the platform behaviour has run.
     */
    @Override
    public void finishAffinity() {
        super.finishAffinity();
        Print.d(TAG, "[finishAffinity]");
    }

    @Override
    public void finishAndRemoveTask() {
        super.finishAndRemoveTask();
        Print.d(TAG, "finishAndRemoveTask");
    }

}
