/*
 * Drives the voice call screen by reflecting the call state held in CallManager and CurrentCall
 * into one layout. As the inherited callbacks such as changeToPrepare, changeToTalkUi,
 * changeToHintUi and changeToHangupUi arrive, it switches between the dialing, connecting,
 * talking, hint, hold and hangup views. User actions go the other way: hangup, hold, mute, DTMF
 * digits, redial and the switch to video are passed to CallManager, while speaker and Bluetooth
 * routing go to AudioManager and the inherited Bluetooth helper. The caller's name and avatar come
 * from device contacts first and the vCard store second. Delayed messages on the inherited UI
 * handler, such as 111111 and 810527, are queued in onResume, updateSignalLevel and
 * changeToHangupUi. They are removed in onPause, before a redial and before the audio-mode prompt.
 */
package com.quarovex.freeppmobile.android.ui.call;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.call.CallAudioHelper;
import com.quarovex.freeppmobile.android.call.CallListener;
import com.quarovex.freeppmobile.android.call.CallManager;
import com.quarovex.freeppmobile.android.call.CallUtil;
import com.quarovex.freeppmobile.android.call.CurrentCall;
import com.quarovex.freeppmobile.android.call.HintFinishedListener;
import com.quarovex.freeppmobile.android.call.ProximityListener;
import com.quarovex.freeppmobile.android.call.ProximityManager;
import com.quarovex.freeppmobile.android.call.RejectReason;
import com.quarovex.freeppmobile.android.call.State;
import com.quarovex.freeppmobile.android.call.VideoOperator;
import com.quarovex.freeppmobile.android.call.VideoUtil;
import com.quarovex.freeppmobile.android.config.DaemonConfig;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.OutboundRuleData;
import com.quarovex.freeppmobile.android.entity.VcardUiEntity;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.manager.impl.OutboundManager;
import com.quarovex.freeppmobile.android.manager.impl.VcardManagerImpl;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.Navigator;
import com.quarovex.freeppmobile.android.ui.ad.FreeppAdView;
import com.quarovex.freeppmobile.android.ui.ad.OnAdLoadListener;
import com.quarovex.freeppmobile.android.utility.DeviceUtil;
import com.quarovex.freeppmobile.android.utility.ImageUtil;
import com.quarovex.freeppmobile.android.utility.Print;

import java.io.File;

import org.json.JSONObject;

public class CallActivity extends BaseCallActivity implements HintFinishedListener, ProximityListener, OnAdLoadListener {
    private static final String TAG = CallActivity.class.getSimpleName();
    private Context mContext = null;

    private View mRootView;
    private View mBgImageView = null;
    private View mInfoView = null;
    private View mContactView = null;
    private View mDialpadView = null;
    private View mOperationView = null;

    private TextView mCallStatusTextView = null;
    private EditText mDtmfNumberView = null;
    private ImageView mAvatarImageView = null;
    private View mRedialView = null;
    private TextView mHangupReasonTextView = null;
    private Button mRedialButton = null;
    private Button mSendMmsButton = null;
    private Button mGsmDialButton = null;
    private Button mGsmHangupButton = null;
    private TextView mNameTextView = null;

    private ToggleButton mDialpadButton = null;
    private ToggleButton mBlueToothButton = null;
    private ToggleButton mHoldButton = null;
    private ToggleButton mMuteButton = null;
    private ToggleButton mSpeakerButton = null;
    private ToggleButton mVideoStart;
    private View mHangupButton = null;

    private Chronometer mChronometer = null;
    private AudioManager mAudioManager = null;

    private ImageView mSignalLevelImageView;
    /**
     * E164 form of the remote number, used as the key for the contact, vCard, outbound, redial and
     * message lookups. mCallerRawNumber keeps the number as received and is only passed to the
     * system dialer intent.
     */
    private String mCallE164Number = null;
    private String mCallerRawNumber = null;
    private RelativeLayout avatarBg;

    private TextView mTip;
    private ImageView mFreeppLogo;
    private TextView mCallQuaily;
    private Button mCloseAdButton;
    private FreeppAdView mFreeppAdView;

    /**
     * Set once changeToHintUi has started the voice hint, so that repeated calls do not restart
     * it. Cleared in onCreate and onNewIntent so the next call delivered to this activity can show
     * its own hint.
     */
    private boolean isInHintState = false;
    /**
     * True only while updateHoldBtnState checks the hold button for an auto hold. It tells the
     * hold listener not to revert that programmatic change.
     */
    private boolean mSyncingHoldBtn = false;

    /**
     * Resets the hint guard before the base class handles the new intent, so a reused activity
     * treats the incoming call as fresh.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Print.i(TAG, "onNewIntent");
        isInHintState = false;
        super.onNewIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Print.i(TAG, "========CallActivity onCreate");
        super.onCreate(savedInstanceState);
        // Keeps the screen on and shows this window over the lock screen, dismissing the keyguard,
        // so the call controls are reachable without unlocking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.call);
        mContext = this;
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // initViews must run first: setListeners and checkVideoBtn dereference the views it looks
        // up. initViews itself needs mAudioManager, assigned just above, to seed the speaker
        // toggle.
        initViews();
        setListeners();
        checkVideoBtn();
        isInHintState = false;

        // init adMob
        if (FreeppAdView.isEnableAdmob()) {
            // The close button and ad view are looked up only when AdMob is enabled. Otherwise
            // mFreeppAdView stays null, which onDestroy checks before unregistering.
            mCloseAdButton = (Button) findViewById(R.id.btn_adview_close);

            mFreeppAdView = (FreeppAdView) findViewById(R.id.contact_freepp_ad_view);
            // The receiver registered here is paired with unregistReceiver in onDestroy.
            mFreeppAdView.registReceiver();
            mFreeppAdView.loadAd();

            // The close button gets a click handler only when isDeviceXDpi is false. Tapping it
            // closes the ad and hides the button itself.
            if (!mFreeppAdView.isDeviceXDpi()) {
                mCloseAdButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFreeppAdView.closeAdView();
                        mCloseAdButton.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        Print.i(TAG, "========CallActivity onResume");
        super.onResume();
        // A call that is already idle when the screen resumes has nothing to show, so the activity
        // finishes at once and skips the proximity and handler setup below.
        if (State.IDLE == CallManager.getInstance().getCallState()) {
            Print.w(TAG, "onResume() but call state was idle.");
            finish();
        } else {
            ProximityManager.getInstance().registerListener(this);
            // Sends 111111 immediately. updateSignalLevel re-queues the same code one second
            // later, and onPause removes it.
            mUiHandler.sendEmptyMessage(111111);
            // The voice-net tip takes precedence over the hold window, so at most one of 9060305
            // and 9060086 is queued, each one second later.
            if (CurrentCall.isVoiceNetTip()) {
                mUiHandler.sendEmptyMessageDelayed(9060305, 1000);
            } else if (CurrentCall.isShowHoldWindow()) {
                mUiHandler.sendEmptyMessageDelayed(9060086, 1000);
            }
        }
    }

    /**
     * Stops proximity callbacks and restores normal brightness through lightScreen, so a screen
     * dimmed by dimScreen does not stay black when the activity returns. Removing 111111 stops the
     * signal refresh loop until onResume restarts it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ProximityManager.getInstance().unregisterListener();
        lightScreen();
        mUiHandler.removeMessages(111111);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ad view exists only when AdMob was enabled in onCreate, hence the null check.
        if (mFreeppAdView != null) {
            mFreeppAdView.unregistReceiver();
        }
    }

    /**
     * Resolves every view the state callbacks use. Children of the info, contact and operation
     * containers are searched inside those containers. The speaker and Bluetooth toggles are
     * seeded from the current audio state before setListeners attaches their listeners, so these
     * setChecked calls do not change any routing.
     */
    private void initViews() {
        mRootView = findViewById(R.id.call_root);

        mBgImageView = findViewById(R.id.layout_call);
        mChronometer = (Chronometer) findViewById(R.id.chronometer_call);
        mHangupButton = findViewById(R.id.btn_hangup);
        mHangupReasonTextView = (TextView) findViewById(R.id.txt_reject_reason);

        mInfoView = findViewById(R.id.layout_title);
        mSignalLevelImageView = (ImageView) mInfoView.findViewById(R.id.img_networkSignal);
        mCallStatusTextView = (TextView) mInfoView.findViewById(R.id.txt_callStatus);
        mContactView = findViewById(R.id.layout_contactInfo);

        mAvatarImageView = (ImageView) mContactView.findViewById(R.id.img_contactPhoto);
        mNameTextView = (TextView) mContactView.findViewById(R.id.txt_name);

        mDialpadView = findViewById(R.id.layout_dialpad);
        mDtmfNumberView = (EditText) findViewById(R.id.editor_redialedNumber);

        mOperationView = findViewById(R.id.layout_oper);
        mMuteButton = (ToggleButton) mOperationView.findViewById(R.id.btn_mute);
        mSpeakerButton = (ToggleButton) mOperationView.findViewById(R.id.btn_speaker);
        mBlueToothButton = (ToggleButton) mOperationView.findViewById(R.id.btn_bluetooth);
        mHoldButton = (ToggleButton) mOperationView.findViewById(R.id.btn_hold);
        mDialpadButton = (ToggleButton) mOperationView.findViewById(R.id.btn_dialpad);
        mSpeakerButton.setChecked(mAudioManager.isSpeakerphoneOn());

        mBlueToothButton.setChecked(mBluManager.isBlueHeaderStart());
        updateBlueBtnState();

        mRedialView = findViewById(R.id.layout_redial_bar);
        mRedialButton = (Button) findViewById(R.id.btn_redial);
        mSendMmsButton = (Button) findViewById(R.id.btn_voice);

        mGsmDialButton = (Button) findViewById(R.id.btn_gsm_dial);
        mGsmHangupButton = (Button) findViewById(R.id.btn_gsm_hangup);

        mVideoStart = (ToggleButton) findViewById(R.id.btn_videostart);
        // Starts local video through CallManager and closes this voice screen.
        mVideoStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallManager.getInstance().startLocalVideo();
                finish();
            }
        });
        mTip = (TextView) findViewById(R.id.tip);
        mFreeppLogo = (ImageView) findViewById(R.id.img_freeppLogo);
        mCallQuaily = (TextView) findViewById(R.id.call_quality);
        // The quality line is only visible in debug builds, matching onReciveCallQuqlity, which
        // fills it only when DeviceUtil.isDebug is true.
        if (!DeviceUtil.isDebug()) {
            mCallQuaily.setVisibility(View.GONE);
        }
        showContactInfo();
        avatarBg = (RelativeLayout) findViewById(R.id.lay_avatar);
    }

    private void setListeners() {
        // One listener instance serves all twelve keypad buttons and tells them apart by view id.
        DialpadKeyListener dialpadListener = new DialpadKeyListener();
        mDialpadView.findViewById(R.id.one).setOnClickListener(dialpadListener);
        mDialpadView.findViewById(R.id.two).setOnClickListener(dialpadListener);
        mDialpadView.findViewById(R.id.three).setOnClickListener(dialpadListener);
        mDialpadView.findViewById(R.id.four).setOnClickListener(dialpadListener);
        mDialpadView.findViewById(R.id.five).setOnClickListener(dialpadListener);
        mDialpadView.findViewById(R.id.six).setOnClickListener(dialpadListener);
        mDialpadView.findViewById(R.id.seven).setOnClickListener(dialpadListener);
        mDialpadView.findViewById(R.id.eight).setOnClickListener(dialpadListener);
        mDialpadView.findViewById(R.id.nine).setOnClickListener(dialpadListener);
        mDialpadView.findViewById(R.id.star).setOnClickListener(dialpadListener);
        mDialpadView.findViewById(R.id.zero).setOnClickListener(dialpadListener);
        mDialpadView.findViewById(R.id.pound).setOnClickListener(dialpadListener);

        mHangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallManager.getInstance().hangup();
            }
        });

        mGsmDialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the raw remote number to the activity that answers this action, then
                // closes the call screen.
                Intent intent = new Intent("action.remind.system.call");
                intent.putExtra("key.mobile.number", mCallerRawNumber);
                mContext.startActivity(intent);
                finish();
            }
        });

        mGsmHangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the call and closes the screen in one step, unlike mHangupButton, which
                // only calls hangup.
                CallManager.getInstance().hangup();
                finish();
            }
        });

        mRedialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the 810527 message queued by changeToHangupUi before dialing again, so
                // it is not delivered after the new dial starts. If dial returns false the screen
                // closes; otherwise restoreUi is asked to bring the call UI back.
                mUiHandler.removeMessages(810527);
                if (!CallManager.getInstance().dial(mCallE164Number, CurrentCall.getVia())) {
                    finish();
                } else {
                    CallManager.getInstance().restoreUi();
                }
            }
        });

        mSendMmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens messaging for the E164 number and closes the call screen.
                Navigator.navigateToMessage(mContext, mCallE164Number);
                finish();
            }
        });

        // The mute listener is a named class because changeToTalkUi detaches it and attaches a new
        // instance around its own setChecked call.
        mMuteButton.setOnCheckedChangeListener(new MuteButtonListener());
        mSpeakerButton.setOnCheckedChangeListener(new SpeakerButtonListener());
        mBlueToothButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning Bluetooth on disables the speaker toggle and unchecks it. The uncheck
                // fires SpeakerButtonListener with false, which switches the speakerphone off
                // before the headset starts. Turning Bluetooth off re-enables the speaker toggle
                // but leaves it unchecked.
                if (isChecked) {
                    mSpeakerButton.setEnabled(false);
                    mSpeakerButton.setChecked(false);
                    mBluManager.startBluetoothHeadset();
                } else {
                    mSpeakerButton.setEnabled(true);
                    mBluManager.stopBluetoothHeadset();
                }
            }
        });

        mDialpadButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The keypad replaces the contact view and hides the info bar and chronometer.
                // INVISIBLE keeps their layout space, while GONE on the contact view releases it.
                // Closing the keypad clears the typed DTMF digits.
                if (isChecked) {
                    mInfoView.setVisibility(View.INVISIBLE);
                    mContactView.setVisibility(View.GONE);
                    mDialpadView.setVisibility(View.VISIBLE);
                    mChronometer.setVisibility(View.INVISIBLE);
                    mDtmfNumberView.setVisibility(View.VISIBLE);
                } else {
                    mDtmfNumberView.setVisibility(View.INVISIBLE);
                    mInfoView.setVisibility(View.VISIBLE);
                    mContactView.setVisibility(View.VISIBLE);
                    mDialpadView.setVisibility(View.GONE);
                    mDtmfNumberView.getText().clear();
                    mChronometer.setVisibility(View.VISIBLE);
                }
            }
        });
        mHoldButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Outside an auto hold, the new checked state is forwarded to CallManager.hold.
                // During an auto hold a user tap is reverted so the button keeps showing the hold.
                // The revert is skipped while mSyncingHoldBtn is set, so updateHoldBtnState's own
                // setChecked(true) is not undone. The video button is refreshed in every case
                // because any hold disables video.
                if (!CurrentCall.isAutoHold()) {
                    CallManager.getInstance().hold(isChecked);
                } else if (!mSyncingHoldBtn) {
                    buttonView.setChecked(!isChecked);
                }
                updateVideoBtnState();
            }
        });
    }

    /**
     * Runs once from onCreate. If the server disallows video or the device lacks video capacity,
     * the video button and its divider are removed and the hold button takes the bottom-left
     * background to close the row. Later checks in updateVideoBtnState only enable or disable the
     * button.
     */
    private void checkVideoBtn() {
        boolean allowVideo = VideoUtil.isServerAllowUseVideo() && VideoUtil.deviceHaveVideoCapacity();
        if (!allowVideo) {
            mVideoStart.setVisibility(View.GONE);
            findViewById(R.id.line_2_1).setVisibility(View.GONE);
            mHoldButton.setBackgroundResource(R.drawable.bg_btn_call_bottom_left);
        }
    }

    /**
     * For an auto hold, setChecked(true) is wrapped in mSyncingHoldBtn so the listener neither
     * calls hold nor reverts the change. For a user hold or no hold the value is set directly. If
     * that changes the checked state, the listener forwards it to CallManager.hold.
     */
    private void updateHoldBtnState() {
        if (CurrentCall.isAutoHold()) {
            mSyncingHoldBtn = true;
            mHoldButton.setChecked(true);
            mSyncingHoldBtn = false;
        } else if (CurrentCall.isUserHold()) {
            mHoldButton.setChecked(true);
        } else {
            mHoldButton.setChecked(false);
        }
    }

    /**
     * Has three outcomes. With no headset, the Bluetooth toggle is unchecked and disabled and the
     * speaker is enabled. With an active headset, Bluetooth is checked and the speaker is disabled
     * and unchecked. With a headset that is present but not started, Bluetooth is enabled but
     * unchecked and the speaker is enabled.
     */
    private void updateBlueBtnState() {
        if (mBluManager.isHaveBlueHeader()) {
            mBlueToothButton.setEnabled(true);
            if (mBluManager.isBlueHeaderStart()) {
                mBlueToothButton.setChecked(true);
                mSpeakerButton.setEnabled(false);
                mSpeakerButton.setChecked(false);
            } else {
                mSpeakerButton.setEnabled(true);
                mBlueToothButton.setChecked(false);
            }
        } else {
            mSpeakerButton.setEnabled(true);
            mBlueToothButton.setChecked(false);
            mBlueToothButton.setEnabled(false);
        }
    }

    private void updateVideoBtnState() {
        // The video button is enabled only when every condition holds: the decoder is enabled, the
        // server allows video, the remote client has a decoder, the device has video capacity,
        // there is no auto or user hold, and no hold window is shown. For example, a call that
        // passes the first four checks but is on user hold ends disabled at the fifth branch.
        if (VideoOperator.isEnableDecoder()) {
            if (!VideoUtil.isServerAllowUseVideo()) {
                mVideoStart.setEnabled(false);
            } else if (!VideoUtil.isRemoteClientHaveDecod()) {
                mVideoStart.setEnabled(false);
            } else if (!VideoUtil.deviceHaveVideoCapacity()) {
                mVideoStart.setEnabled(false);
            } else if (CurrentCall.isAutoHold()) {
                mVideoStart.setEnabled(false);
            } else if (CurrentCall.isUserHold()) {
                mVideoStart.setEnabled(false);
            } else if (CurrentCall.isShowHoldWindow()) {
                mVideoStart.setEnabled(false);
            } else {
                mVideoStart.setEnabled(true);
            }

        } else {
            mVideoStart.setEnabled(false);
        }
    }

    /**
     * Ad-load callback that shows the ad close button; closeAdButton below hides it.
     */
    @Override
    public void showAdButton() {
        mCloseAdButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void closeAdButton() {
        mCloseAdButton.setVisibility(View.GONE);
    }

    /**
     * The name starts as the raw remote number. It is replaced by the contact's display name, or
     * by the vCard nickname when no contact matches, and an empty name keeps the number.
     * changeToTalkUi calls this again, so the name and avatar are refreshed once the call
     * connects.
     */
    private void showContactInfo() {
        String raw = CallUtil.getRemoteRawNumber();
        mCallerRawNumber = CallUtil.getRemoteRawNumber();
        mCallE164Number = CallUtil.getRemoteE164Number();
        Contact contact = ContactManagerImpl.getInstance().queryContactByNumber(mCallE164Number);

        mNameTextView.setText(raw);

        // No contact: without a vCard the default avatar is shown. A vCard with a photo uses its
        // HD bitmap with rounded corners. If that bitmap is null, the avatar is left as it was.
        if (contact == null) {
            VcardUiEntity entity = VcardManagerImpl.getInstances().getVcardUiEntity(mCallE164Number);
            if (entity == null) {
                mAvatarImageView.setImageResource(R.drawable.ic_call_contact_photo);
            } else {
                String nickName = entity.getNickname();
                if (!TextUtils.isEmpty(nickName)) {
                    mNameTextView.setText(nickName);
                }

                if (entity.isHavePhoto()) {
                    Bitmap bmp = VcardManagerImpl.getInstances().getVcardHDBitmap(mCallE164Number);
                    if (bmp != null) {
                        Drawable drawable = ImageUtil.cutImgToRoundCorner(this, bmp);
                        mAvatarImageView.setImageDrawable(drawable);
                    }
                }

            }
        } else {
            String name = contact.getDisplayName();
            if (!TextUtils.isEmpty(name)) {
                mNameTextView.setText(name);
            }

            // A contact's photo is read from the contacts provider first, with the vCard HD bitmap
            // as the fallback. When both are null, or rounding returns null, the avatar is left
            // unchanged.
            Bitmap bmp = getPhoto(contact.getPhotoId());
            if (bmp == null) {
                bmp = VcardManagerImpl.getInstances().getVcardHDBitmap(mCallE164Number);
            }

            if (bmp != null) {
                Bitmap bm = ImageUtil.toRoundBitmap(bmp);
                if (bm != null) {
                    mAvatarImageView.setImageBitmap(bm);
                }
            }
        }

        // A non-empty via sets the dialing status and shows the outbound rule's saved logo when
        // that file exists, or the default saving-call drawable when it does not. An empty via
        // leaves the status and logo untouched.
        String via = CurrentCall.getVia();
        if (!TextUtils.isEmpty(via)) {
            mCallStatusTextView.setText(R.string.STR_CALL_DIALING);
            OutboundRuleData data = OutboundManager.getInstance().getOutboundRuleData(via);
            if (data != null) {
                if (new File(data.getLogoSavePath()).exists()) {
                    mFreeppLogo.setImageBitmap(BitmapFactory.decodeFile(data.getLogoSavePath()));
                } else {
                    mFreeppLogo.setImageResource(R.drawable.saving_call_normal);
                }
            } else {
                mFreeppLogo.setImageResource(R.drawable.saving_call_normal);
            }
        }
    }

    /**
     * Returns null for ids of zero or below, when no row matches, when the blob is null, or on
     * OutOfMemoryError while decoding. BitmapFactory.decodeByteArray also yields null for bytes it
     * cannot decode. The finally block closes the cursor on every return path, including the early
     * returns inside the try.
     */
    private Bitmap getPhoto(long photoIp) {
        if (photoIp <= 0) {
            return null;
        }

        Cursor cursor = null;
        Bitmap bitmap = null;
        final String[] COLUMNS = { Photo.PHOTO };
        try {
            // Reads only the Photo.PHOTO column of the Data row whose _ID equals the given id, so
            // the blob is column 0.
            cursor = this.getContentResolver().query(Data.CONTENT_URI, COLUMNS, Photo._ID + "=" + photoIp, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    try {
                        byte[] data = cursor.getBlob(0);
                        if (data == null) {
                            return null;
                        }
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    } catch (OutOfMemoryError e) {
                        Print.w("ImageAsyncLoader", "load contact photo OutOfMemoryError", e);
                        return null;
                    }
                    return bitmap;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Get the string description displayed on UI based on the reject reason.
     */
    public String getHintString(RejectReason hintType) {
        int resId;
        // NORMAL returns an empty string without a resource lookup, IN_SYS_CALL and IN_FREEPP_CALL
        // share one message, and any reason not listed falls to the generic system text. Switching
        // on a null enum throws, so callers pass a non-null reason, as changeToHangupUi checks.
        switch (hintType) {
        case NORMAL:
            return "";
        case NO_ANSWER:
            resId = R.string.STR_VOICE_NO_ANSWER;
            break;
        case REJECT:
            resId = R.string.STR_VOICE_CALLEE_BUSY;
            break;
        case IN_SYS_CALL:
        case IN_FREEPP_CALL:
            resId = R.string.STR_VOICE_CALLEE_ON_TALKING;
            break;
        case NETWORK:
            resId = R.string.STR_CALL_CANNOT_CONNECT;
            break;
        case OFFLINE:
            resId = R.string.STR_CALL_CALLEE_OFFLINE;
            break;
        case UNFREEPP:
            resId = R.string.STR_CALL_CALLEE_NOT_FREEPP;
            break;
        case SERVER_BUSY:
            resId = R.string.STR_SYSTEM_BUSY_TIP;
            break;
        default:
            resId = R.string.STR_CALL_SYSTEM;
            break;
        }

        return getText(resId).toString();
    }

    @Override
    public void updateSignalLevel(int lv) {
        // While the activity is not finishing, 111111 is re-queued one second ahead, so the
        // refresh repeats until onPause removes it. Levels map 0 to one bar, 1–2 to two, 3–4 to
        // three and 5–6 to four. For example, lv 4 gives ic_call_signal_3, while a level outside
        // 0–6 keeps rId at -1 and leaves the icon unchanged.
        if (!isFinishing()) {
            mUiHandler.sendEmptyMessageDelayed(111111, 1000);

            int rId = -1;
            switch (lv) {
            case 0:
                rId = R.drawable.ic_call_signal_1;
                break;
            case 1:
            case 2:
                rId = R.drawable.ic_call_signal_2;
                break;
            case 3:
            case 4:
                rId = R.drawable.ic_call_signal_3;
                break;
            case 5:
            case 6:
                rId = R.drawable.ic_call_signal_4;
                break;
            }

            if (-1 != rId) {
                mSignalLevelImageView.setImageResource(rId);
            }
        }
    }

    @Override
    public void changeToTalkUi() {
        Print.i(TAG, "changeToTalkUi");
        showContactInfo();
        mChronometer.setVisibility(View.VISIBLE);
        // A display base of 0 means no start time is stored, so counting begins now. A nonzero
        // base keeps the elapsed time counted from that stored point instead of restarting at
        // zero.
        mChronometer.setBase(CurrentCall.getDisplayTimeBase() == 0 ? SystemClock.elapsedRealtime() : CurrentCall.getDisplayTimeBase());
        mChronometer.start();

        mCallStatusTextView.setText(R.string.STR_TELE_TALKING);
        mSignalLevelImageView.setVisibility(View.VISIBLE);

        mOperationView.setVisibility(View.VISIBLE);
        // A checked speaker toggle is applied again 250 ms later through pendingSetSpeakerOn.
        if (mSpeakerButton.isChecked()) {
            pendingSetSpeakerOn();
        }
        mMuteButton.setEnabled(true);
        mDialpadButton.setEnabled(true);
        mHoldButton.setEnabled(true);
        // Hold, video and Bluetooth states are synced after the buttons are enabled, so their
        // checked and enabled values reflect CurrentCall and the headset.
        updateHoldBtnState();
        updateVideoBtnState();
        updateBlueBtnState();

        mSignalLevelImageView.setVisibility(View.VISIBLE);

        // The listener is detached first because MuteButtonListener flips the mute in CallManager
        // on any change. Syncing the toggle to CurrentCall.isMute with it attached would invert
        // the actual mute state.
        mMuteButton.setOnCheckedChangeListener(null);
        mMuteButton.setChecked(CurrentCall.isMute());
        mMuteButton.setOnCheckedChangeListener(new MuteButtonListener());

        avatarBg.setBackgroundResource(R.drawable.bg_call_avatar_incall);
    }

    /**
     * Called when the voice hint finishes playing; the call is then hung up through CallManager.
     */
    @Override
    public void onPlayFinished(RejectReason reason) {
        Print.d(TAG, "onReciver onPlayFinished.");
        CallManager.getInstance().hangup();
    }

    /**
     * Posts speakerphone-on to the UI handler with a 250 ms delay, not setting it immediately.
     */
    private void pendingSetSpeakerOn() {
        mUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAudioManager.setSpeakerphoneOn(true);
            }
        }, 250);
    }

    @Override
    public void changeToHintUi() {
        // Guarded by isInHintState, so only the first call per activity start or new intent plays
        // the hint. This activity is passed as the HintFinishedListener, so onPlayFinished hangs
        // up once playback ends. The in-call controls stay visible but disabled.
        if (isInHintState) {
            Print.i(TAG, "Current state was hint.");
        } else {
            isInHintState = true;
            CallAudioHelper.getInstance().startVoiceHints(CurrentCall.getRejectReason(), this);
            mChronometer.setVisibility(View.INVISIBLE);
            mInfoView.setVisibility(View.VISIBLE);
            mCallStatusTextView.setText(R.string.STR_CALL_DIALING);
            mOperationView.setVisibility(View.VISIBLE);
            if (mSpeakerButton.isChecked()) {
                pendingSetSpeakerOn();
            }
            mMuteButton.setEnabled(false);
            mDialpadButton.setEnabled(false);
            mVideoStart.setEnabled(false);
            mHoldButton.setEnabled(false);
        }
    }

    @Override
    public void changeToHoldUi(boolean isHold) {
        Print.i(TAG, "changeToHoldUi = " + isHold);
        // The hold tip and the poor-network tip share mTip. Leaving hold therefore hides any
        // network tip too, and the video button is re-evaluated either way.
        if (isHold) {
            if (mTip.getVisibility() != View.VISIBLE) {
                mTip.setVisibility(View.VISIBLE);
            }
            mTip.setText(R.string.STR_CALL_HOLD);
        } else {
            mTip.setVisibility(View.GONE);
        }
        updateVideoBtnState();
    }

    @Override
    public void changeToHangupUi() {
        Print.i(TAG, "changeToHangupUi");
        // Restores the info layout, closes the keypad and clears its digits, stops the chronometer
        // at the final time and hides the hangup button.
        mContactView.setVisibility(View.VISIBLE);
        mChronometer.setVisibility(View.VISIBLE);
        mInfoView.setVisibility(View.VISIBLE);
        mDialpadView.setVisibility(View.GONE);
        mOperationView.setVisibility(View.INVISIBLE);
        mSignalLevelImageView.setVisibility(View.INVISIBLE);
        mDtmfNumberView.getText().clear();
        mDtmfNumberView.setVisibility(View.INVISIBLE);

        mChronometer.stop();
        mHangupButton.setVisibility(View.INVISIBLE);

        avatarBg.setBackgroundResource(R.drawable.bg_call_avatar_hangup);

        mCallStatusTextView.setText(R.string.STR_TELE_HANG_UP);
        RejectReason rejReason = CurrentCall.getRejectReason();
        // NO_ANSWER, REJECT, IN_SYS_CALL, IN_FREEPP_CALL, NETWORK, OFFLINE and SERVER_BUSY show
        // the redial bar and queue 810527 after 3 s. The redial and message buttons appear only if
        // a vCard exists for the number. UNFREEPP shows the GSM dial and hangup buttons instead,
        // with 5 s. Any other reason, or none, queues 810527 after 1 s. For example, OFFLINE with
        // a known vCard shows STR_CALL_CALLEE_OFFLINE, redial and message, then 810527 after 3000
        // ms.
        if (rejReason != null) {
            mHangupReasonTextView.setVisibility(View.VISIBLE);
            mHangupReasonTextView.setText(getHintString(rejReason));
            switch (rejReason) {
            case NO_ANSWER:
            case REJECT:
            case IN_SYS_CALL:
            case IN_FREEPP_CALL:
            case NETWORK:
            case OFFLINE:
            case SERVER_BUSY:
                mRedialView.setVisibility(View.VISIBLE);

                if (VcardManagerImpl.getInstances().isExist(mCallE164Number)) {
                    mRedialButton.setVisibility(View.VISIBLE);
                    mSendMmsButton.setVisibility(View.VISIBLE);
                } else {
                    mGsmDialButton.setVisibility(View.GONE);
                    mGsmHangupButton.setVisibility(View.GONE);
                }
                mUiHandler.sendEmptyMessageDelayed(810527, 3 * 1000);
                break;
            case UNFREEPP:

                mRedialView.setVisibility(View.VISIBLE);

                mRedialButton.setVisibility(View.GONE);
                mSendMmsButton.setVisibility(View.GONE);
                mGsmDialButton.setVisibility(View.VISIBLE);
                mGsmHangupButton.setVisibility(View.VISIBLE);
                mUiHandler.sendEmptyMessageDelayed(810527, 5 * 1000);
                break;
            default:
                mUiHandler.sendEmptyMessageDelayed(810527, 1 * 1000);
                break;
            }
        } else {
            mUiHandler.sendEmptyMessageDelayed(810527, 1 * 1000);
        }

        // recover audio mode
        mBluManager.stopBluetoothHeadset();
        // Stops the Bluetooth headset and turns off the speakerphone so the next audio use starts
        // from the default route.
        mAudioManager.setSpeakerphoneOn(false);

        // 显示音频模式选择提示
        if (CurrentCall.getDuration() > 1500 && DaemonConfig.getInstance().getBoolean("key.show.audio.mode.dialog", true)) {
            // Clearing the flag before launching means the prompt appears at most once while the
            // flag stays false. Removing 810527 and finishing here hands control to the prompt
            // activity. The intent is started through Freepp.context rather than this finishing
            // activity, with FLAG_ACTIVITY_NEW_TASK set.
            DaemonConfig.getInstance().put("key.show.audio.mode.dialog", false);
            mUiHandler.removeMessages(810527);
            finish();
            Intent intent = new Intent("action.remind.audio.mode.setting");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Freepp.context.startActivity(intent);
        }
    }

    @Override
    public void changeToPrepare() {
        // Dialing layout: the speaker toggle mirrors the current AudioManager state, and mute,
        // keypad, video and hold stay disabled until changeToTalkUi enables them. It also hides
        // the redial bar and hang-up reason that changeToHangupUi may have shown.
        mChronometer.setVisibility(View.INVISIBLE);
        mHangupButton.setVisibility(View.VISIBLE);
        mInfoView.setVisibility(View.VISIBLE);
        mCallStatusTextView.setText(R.string.STR_CALL_DIALING);
        mSignalLevelImageView.setVisibility(View.INVISIBLE);
        mOperationView.setVisibility(View.VISIBLE);
        mSpeakerButton.setChecked(mAudioManager.isSpeakerphoneOn());
        mMuteButton.setEnabled(false);
        mDialpadButton.setEnabled(false);
        mVideoStart.setEnabled(false);
        mHoldButton.setEnabled(false);

        mRedialView.setVisibility(View.GONE);
        mHangupReasonTextView.setVisibility(View.GONE);
    }

    @Override
    public void changeToConnecting() {
        // Same disabled controls as changeToPrepare but with the connecting status, and it leaves
        // the redial bar and reason text alone.
        mChronometer.setVisibility(View.INVISIBLE);
        mHangupButton.setVisibility(View.VISIBLE);
        mInfoView.setVisibility(View.VISIBLE);
        mCallStatusTextView.setText(R.string.STR_TELE_CONNECTING);
        mSignalLevelImageView.setVisibility(View.INVISIBLE);
        mOperationView.setVisibility(View.VISIBLE);
        mSpeakerButton.setChecked(mAudioManager.isSpeakerphoneOn());
        mMuteButton.setEnabled(false);
        mDialpadButton.setEnabled(false);
        mVideoStart.setEnabled(false);
        mHoldButton.setEnabled(false);
    }

    @Override
    public void dimScreen() {
        // Sets FLAG_FULLSCREEN, hides the background image and paints the root black. The changed
        // attributes only apply once written back with setAttributes. lightScreen undoes each
        // step.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        mBgImageView.setVisibility(View.INVISIBLE);
        mRootView.setBackgroundColor(Color.BLACK);
        getWindow().setAttributes(attrs);
    }

    @Override
    public void lightScreen() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        mBgImageView.setVisibility(View.VISIBLE);
        mRootView.setBackgroundColor(Color.TRANSPARENT);
        getWindow().setAttributes(attrs);
    }

    @Override
    public void onBluetoothHeadsetConnected(boolean isConnected) {
        // Headset connects and disconnects re-evaluate both the Bluetooth and speaker toggles.
        updateBlueBtnState();
    }

    @Override
    public void onReciverVideoStart() {
        finish();
    }

    @Override
    protected void onReciverVideoInit() {
        updateVideoBtnState();
    }

    @Override
    protected void onReciverGsmHoldChanged(boolean isHold) {
        // The base class handles the GSM hold change first; then the hold and video buttons are
        // re-synced with CurrentCall.
        super.onReciverGsmHoldChanged(isHold);
        updateHoldBtnState();
        updateVideoBtnState();
    }

    @Override
    protected void onReciveVoiceNetState(boolean isPoor) {
        super.onReciveVoiceNetState(isPoor);
        // While the hold window is shown, network reports are ignored entirely. Otherwise hold and
        // video are re-synced, then mTip shows the poor-network text or is hidden. Any hold keeps
        // mTip as it is, so the hold tip is not overwritten.
        if (CurrentCall.isShowHoldWindow()) {
            Print.w(TAG, "current call was hold, so onReciveVoiceNetState do nothing. isPoor = " + isPoor);
        } else {
            updateHoldBtnState();
            updateVideoBtnState();
            Print.d(TAG, "onReciveVoiceNetState = " + isPoor);
            if (isPoor) {
                if (CurrentCall.isAutoHold() || CurrentCall.isUserHold()) {
                    Print.w(TAG, "current call was hold, so onReciveVoiceNetState do nothing.");
                } else {
                    if (mTip.getVisibility() != View.VISIBLE) {
                        mTip.setVisibility(View.VISIBLE);
                    }
                    mTip.setText(R.string.STR_NETWORK_POOR_HANG_UP_REDIAL);
                }
            } else {
                if (CurrentCall.isAutoHold() || CurrentCall.isUserHold()) {
                    Print.w(TAG, "current call was hold, so onReciveVoiceNetState do nothing.");
                } else {
                    mTip.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Reused for each quality report and cleared with setLength(0) before appending.
     */
    private StringBuilder infor = new StringBuilder();

    @Override
    protected void onReciveCallQuqlity(String info) {
        super.onReciveCallQuqlity(info);
        // Only debug builds parse the report. Values are read from the keys pklost, avgspeed and
        // delay, and avgspeed is divided by 1000 for kbps, so 32000 shows as 32.0kbps. A missing
        // key or malformed JSON throws inside the try and is logged with the raw text.
        if (DeviceUtil.isDebug()) {
            if (!isFinishing()) {
                try {
                    JSONObject jo = new JSONObject(info);
                    double pklost = jo.getDouble("pklost");

                    double avgspeed = jo.getDouble("avgspeed");

                    int delay = jo.getInt("delay");

                    infor.setLength(0);
                    infor.append("累计丢包率(音频) : ").append(pklost).append("%").append("\n");
                    infor.append("平均的速率(音频) : ").append(avgspeed / 1000).append("kbps").append("\n");
                    infor.append("平均往返时间(音频) : ").append(delay).append("ms");

                    mCallQuaily.setText(infor);
                } catch (Exception e) {
                    Print.w(TAG, info, e);
                }
            }
        }

    }

    /**
     * Ignores isChecked and inverts the mute recorded in CurrentCall, so the toggle stays correct
     * only while it changes in step with that state.
     */
    private class MuteButtonListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CallManager.getInstance().mute(!CurrentCall.isMute());
        }
    }

    private class SpeakerButtonListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Enabling the speaker stops the Bluetooth headset first so audio does not go to both.
            // Disabling it only turns the speakerphone off.
            if (isChecked) {
                mBluManager.stopBluetoothHeadset();
            }

            mAudioManager.setSpeakerphoneOn(isChecked);
        }
    }

    /**
     * Each keypad tap echoes the digit into the DTMF field and sends the same character as DTMF
     * through CallManager. Views with other ids are ignored.
     */
    private class DialpadKeyListener implements View.OnClickListener {
        /**
         * A synthetic ACTION_DOWN is sent into the EditText so the digit is typed at its cursor as
         * if from a hardware key.
         */
        private void keyPressed(int keyCode) {
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            mDtmfNumberView.onKeyDown(keyCode, event);
        }

        @Override
        public void onClick(View v) {
            CallListener cm = CallManager.getInstance();
            switch (v.getId()) {
            case R.id.one:
                keyPressed(KeyEvent.KEYCODE_1);
                cm.sendDtmf("1");
                break;
            case R.id.two:
                keyPressed(KeyEvent.KEYCODE_2);
                cm.sendDtmf("2");
                break;
            case R.id.three:
                keyPressed(KeyEvent.KEYCODE_3);
                cm.sendDtmf("3");
                break;
            case R.id.four:
                keyPressed(KeyEvent.KEYCODE_4);
                cm.sendDtmf("4");
                break;
            case R.id.five:
                keyPressed(KeyEvent.KEYCODE_5);
                cm.sendDtmf("5");
                break;
            case R.id.six:
                keyPressed(KeyEvent.KEYCODE_6);
                cm.sendDtmf("6");
                break;
            case R.id.seven:
                keyPressed(KeyEvent.KEYCODE_7);
                cm.sendDtmf("7");
                break;
            case R.id.eight:
                keyPressed(KeyEvent.KEYCODE_8);
                cm.sendDtmf("8");
                break;
            case R.id.nine:
                keyPressed(KeyEvent.KEYCODE_9);
                cm.sendDtmf("9");
                break;
            case R.id.star:
                keyPressed(KeyEvent.KEYCODE_STAR);
                cm.sendDtmf("*");
                break;
            case R.id.zero:
                keyPressed(KeyEvent.KEYCODE_0);
                cm.sendDtmf("0");
                break;
            case R.id.pound:
                keyPressed(KeyEvent.KEYCODE_POUND);
                cm.sendDtmf("#");
                break;
            }
        }
    }
}
