/*
 * Shows a voice-recording hint, either as a PopupWindow over the caller's view or, on devices
 * where DeviceUtil reports no long-press support, as a reusable Dialog with a stop button. It
 * drives an AmrRecorder and listens to it. startRecord opens the window with a preparing spinner
 * and starts recording. When the recorder reports state 2, updateUi reveals the recording layouts
 * and a 20 ms Handler loop refreshes the countdown and progress ring. The loop checks the
 * 60-second cap and the remaining-storage limit until a dismiss method or a recorder stop ends it.
 * The context must be an Activity, because the sizing code casts it.
 */
package com.quarovex.freeppmobile.android.ui.mms;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.call.CallUtil;
import com.quarovex.freeppmobile.android.manager.impl.MmsManager;
import com.quarovex.freeppmobile.android.system.UiOtherOperator;
import com.quarovex.freeppmobile.android.ui.mms.widget.RecordingView;
import com.quarovex.freeppmobile.android.ui.mms.widget.RoundProgressBar;
import com.quarovex.freeppmobile.android.utility.AudioHelper;
import com.quarovex.freeppmobile.android.utility.DeviceUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.Util;

/**
 * Registers itself as the recorder's state listener, so recorder callbacks reach onStateChanged
 * and onError on this object.
 */
public class RecordPopupWindow implements Recorder.OnStateChangedListener {
    
    public static String TAG = RecordPopupWindow.class.getSimpleName();
    
    /**
     * MIME keys that choose the encoder branch in startRecord; the wildcard is only the initial
     * value before the constructor replaces it.
     */
    private static final String ANY_ANY = "*/*";
    private static final String AUDIO_MIME_3GPP = "audio/3gpp";
    private static final String AUDIO_MIME_ACC = "audio/acc";
    private static final String AUDIO_MIME_AMR = "audio/amr";
    
    /**
     * All three bit rates are equal, so RemainingTimeCalculator gets 5900 bits per second
     * whichever branch runs.
     */
    private static final int BITRATE_AMR = 5900; // bits/sec
    private static final int BITRATE_3GPP = 5900;
    private static final int BITRATE_ACC = 5900;
    
    private static int mOldCallState = 0;
    
    /**
     * Values stored in recordViewMode to say which window form is showing; 0 means neither, and
     * dismiss and dialogDismiss reset to it.
     */
    public static int mPopWindowMode = 1;
    public static int mDialogMode = 2;

    private RecordingView mVoiceAnimView;
    private ProgressBar m_perparedProgressBar;
    private RoundProgressBar m_recordProgressBar;
    private TextView m_timeText;
    private TextView m_messageText;
    private ImageView m_deleteImage;
    private RelativeLayout m_normalLayout;
    private LinearLayout m_camtalkLayout;
    private RelativeLayout m_recordLayout;
    private RelativeLayout m_timeLayout;
    private RelativeLayout m_messageLayout;
    private ImageView m_camtalkAlarm;
    private ImageView m_camtalkCancel;
    private RelativeLayout m_camtalkAlarmTextbg;
    private RelativeLayout m_camtalkCancelTextbg;
    private RelativeLayout m_camtalkAlarmbg;
    private RelativeLayout m_camtalkCancelbg;

    private DisplayMetrics dm = new DisplayMetrics();
    
    /**
     * The constructor sets this to AMR and nothing in this class reassigns it, so startRecord
     * takes its AMR branch.
     */
    private String mAudioMimeType = ANY_ANY;
    private int mAudioSourceType = MediaRecorder.AudioSource.MIC;
    
    private String mErrorUiMessage = null;
    boolean mSampleInterrupted = false;
    /**
     * -1 means no file-size limit; startRecord passes a limit to the calculator only when this
     * differs from -1.
     */
    private long mMaxFileSize = -1;
    private final Handler mHandler = new Handler();
    
    private RemainingTimeCalculator mRemainingTimeCalculator;
    /**
     * Cap in milliseconds, used both as the progress ring's maximum and as the threshold in
     * recordTimeOutOfBoundsCheck.
     */
    public static final int mMaxRecordTime = 60 * 1000;
    /**
     * 0 while nothing is shown, otherwise mPopWindowMode or mDialogMode, as set in
     * lunchRecordWindow.
     */
    private int recordViewMode = 0;
    PopupWindow mPopupWindow;
    ViewGroup mRootView;
    private View mView;
    private int mPopupWindowWidth;
    private int mPopupWindowHeight;
    private OnNotSupportLongPressListener listener;
    private Context mContext;    
    private Recorder mRecorder;
    private PowerManager.WakeLock mWakeLock;
    private Dialog dialog;
    private boolean m_isCamtalk = false;

    /**
     * Order matters here: the recorder must exist before findItemViews hands it to the animation
     * view, and updateUi needs both the recorder and the inflated views. The wake lock is only
     * acquired and released in onStateChanged.
     */
    public RecordPopupWindow(Context context, ViewGroup root) {
        
        super();
        mContext = context;
        mRootView = root;
        mRecorder = new AmrRecorder();
        mRecorder.setOnStateChangedListener(this);
        mRemainingTimeCalculator = new RemainingTimeCalculator();
        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                "RecordPopupWindow");
        mAudioMimeType = AUDIO_MIME_AMR;
        findItemViews();
        updateUi();
    }

    /**
     * Inflates the hint layout once and keeps it in mView; the popup and the dialog both display
     * this same view tree.
     */
    private void findItemViews() {
        
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.voice_rcd_hint_window, null);
        m_recordLayout = (RelativeLayout) mView.findViewById(R.id.layout_voice_rcd);
        m_timeLayout = (RelativeLayout) mView.findViewById(R.id.layout_voice_time);
        m_messageLayout = (RelativeLayout) mView.findViewById(R.id.layout_voice_message);
        mVoiceAnimView = (RecordingView) mView.findViewById(R.id.voice_animview_conv);
        m_recordProgressBar = (RoundProgressBar) mView.findViewById(R.id.roundpgbar_voice_rcd_time);
        m_timeText = (TextView) mView.findViewById(R.id.tv_voice_time);
        m_messageText = (TextView) mView.findViewById(R.id.tv_voice_message);
        m_perparedProgressBar = (ProgressBar) mView.findViewById(R.id.voice_progressBar_perpared_conv);
        m_deleteImage = (ImageView) mView.findViewById(R.id.iv_voice_delete);
        m_normalLayout = (RelativeLayout) mView.findViewById(R.id.layout_normal);
        m_camtalkLayout = (LinearLayout) mView.findViewById(R.id.layout_camtalk);
        m_camtalkAlarm = (ImageView) mView.findViewById(R.id.iv_camtalk_alarm);
        m_camtalkCancel = (ImageView) mView.findViewById(R.id.iv_camtalk_cancel);
        m_camtalkAlarmTextbg = (RelativeLayout) mView.findViewById(R.id.layout_camtalk_alarm_bottom_press);
        m_camtalkCancelTextbg = (RelativeLayout) mView.findViewById(R.id.layout_camtalk_cancel_bottom_press);
        m_camtalkAlarmbg = (RelativeLayout) mView.findViewById(R.id.layout_camtalk_alarm_press);
        m_camtalkCancelbg = (RelativeLayout) mView.findViewById(R.id.layout_camtalk_cancel_press);
        // The animation view reads from the recorder directly, so it must be given the same
        // instance that records.
        mVoiceAnimView.setRecorder(mRecorder);
    
    }
    
    
    /**
     * Chooses which set of moveRect codes setRecordChange understands: 0, 1, 3 and 4 when true, or
     * 0, 1 and 2 when false.
     */
    public void isRecordCamtalk(boolean flag){
        
        m_isCamtalk = flag;
    }
    
    /**
     * Restyles the hint for a drag position code. Codes outside each mode's set are ignored.
     */
    public void setRecordChange(int moveRect){
        
        // Acts only after the preparing spinner is gone, which happens when updateUi sees
        // recording state 2. Calls made while the window is still preparing have no effect.
        if (m_perparedProgressBar.getVisibility() == ProgressBar.GONE) {
            
            if (m_isCamtalk) {
                
                // Code 0 returns to the normal layout with the record ring and time visible, and
                // resets every camtalk highlight to transparent and normal icons.
                if (moveRect == 0) {
                    
                    m_normalLayout.setVisibility(View.VISIBLE);
                    m_camtalkLayout.setVisibility(View.GONE);
                    m_deleteImage.setVisibility(View.GONE);
                    m_recordLayout.setVisibility(View.VISIBLE);
                    m_timeLayout.setVisibility(View.VISIBLE);
                    m_messageLayout.setBackgroundResource(R.color.trgb_00000000);
                    m_camtalkAlarm.setImageResource(R.drawable.icon_record_camtalk_normal);
                    m_camtalkCancel.setImageResource(R.drawable.icon_record_delete_normal);
                    m_camtalkAlarmTextbg.setBackgroundResource(R.color.trgb_00000000);
                    m_camtalkCancelTextbg.setBackgroundResource(R.color.trgb_00000000);
                    m_camtalkAlarmbg.setBackgroundResource(R.color.trgb_00000000);
                    m_camtalkCancelbg.setBackgroundResource(R.color.trgb_00000000);
                    
                } else if (moveRect == 1) {
                    
                    // Code 1 swaps to the camtalk layout with neither button highlighted;
                    // visibility changes only when needed, so repeated calls just reset
                    // backgrounds and icons.
                    if (m_normalLayout.getVisibility() == View.VISIBLE) {
                        
                        m_normalLayout.setVisibility(View.GONE);
                    }
                    if (m_camtalkLayout.getVisibility() == View.GONE) {
                        
                        m_camtalkLayout.setVisibility(View.VISIBLE);
                        
                    }
                    m_camtalkAlarmTextbg.setBackgroundResource(R.color.trgb_00000000);
                    m_camtalkCancelTextbg.setBackgroundResource(R.color.trgb_00000000);
                    m_camtalkAlarmbg.setBackgroundResource(R.color.trgb_00000000);
                    m_camtalkCancelbg.setBackgroundResource(R.color.trgb_00000000);
                    m_camtalkAlarm.setImageResource(R.drawable.icon_record_camtalk_normal);
                    m_camtalkCancel.setImageResource(R.drawable.icon_record_delete_normal);
                    
                } else if (moveRect == 3){
                    
                    // Code 3 highlights the alarm button's backgrounds and icon while clearing the
                    // cancel button's.
                    if (m_normalLayout.getVisibility() == View.VISIBLE) {
                        
                        m_normalLayout.setVisibility(View.GONE);
                    }
                    if (m_camtalkLayout.getVisibility() == View.GONE) {
                        
                        m_camtalkLayout.setVisibility(View.VISIBLE);
                        
                    }
                    m_camtalkAlarmTextbg.setBackgroundResource(R.drawable.bg_record_text_alarm_press);
                    m_camtalkAlarmbg.setBackgroundResource(R.drawable.bg_record_layout_press);
                    m_camtalkCancelTextbg.setBackgroundResource(R.color.trgb_00000000);
                    m_camtalkCancelbg.setBackgroundResource(R.color.trgb_00000000);
                    m_camtalkAlarm.setImageResource(R.drawable.icon_record_camtalk_press);
                    m_camtalkCancel.setImageResource(R.drawable.icon_record_delete_normal);
                    
                } else if (moveRect == 4) {
                    
                    // Code 4 is the mirror of code 3: the cancel side gets the press backgrounds
                    // and the replay icon, and the alarm side is cleared.
                    if (m_normalLayout.getVisibility() == View.VISIBLE) {
                        
                        m_normalLayout.setVisibility(View.GONE);
                    }
                    if (m_camtalkLayout.getVisibility() == View.GONE) {
                        
                        m_camtalkLayout.setVisibility(View.VISIBLE);
                        
                    }
                    m_camtalkAlarmTextbg.setBackgroundResource(R.color.trgb_00000000);
                    m_camtalkAlarmbg.setBackgroundResource(R.color.trgb_00000000);
                    m_camtalkCancelTextbg.setBackgroundResource(R.drawable.bg_record_text_cancel_press);
                    m_camtalkCancelbg.setBackgroundResource(R.drawable.bg_record_layout_press);
                    m_camtalkAlarm.setImageResource(R.drawable.icon_record_camtalk_normal);
                    m_camtalkCancel.setImageResource(R.drawable.icon_record_delete_replay);
                    
                }
                
            } else {
                
                // Without camtalk, code 0 restores the ring and time, and codes 1 and 2 hide them
                // in favour of the delete image.
                if (moveRect == 0) {
                    
                    m_normalLayout.setVisibility(View.VISIBLE);
                    m_camtalkLayout.setVisibility(View.GONE);
                    m_deleteImage.setVisibility(View.GONE);
                    m_recordLayout.setVisibility(View.VISIBLE);
                    m_timeLayout.setVisibility(View.VISIBLE);
                    m_messageLayout.setBackgroundResource(R.color.trgb_00000000);
                } else if (moveRect == 1) {
                    
                    // Code 1 hides the record ring (still taking space, being INVISIBLE) and
                    // removes the time row, showing the delete icon unhighlighted.
                    m_normalLayout.setVisibility(View.VISIBLE);
                    m_camtalkLayout.setVisibility(View.GONE);
                    m_deleteImage.setVisibility(View.VISIBLE);
                    m_recordLayout.setVisibility(View.INVISIBLE);
                    m_timeLayout.setVisibility(View.GONE);
                    m_deleteImage.setImageResource(R.drawable.icon_record_delete_normal);
                    m_messageLayout.setBackgroundResource(R.color.trgb_00000000);
                } else if (moveRect == 2){
                    
                    // Code 2 matches code 1 but uses the replay icon and puts the cancel-press
                    // background behind the message text.
                    m_normalLayout.setVisibility(View.VISIBLE);
                    m_camtalkLayout.setVisibility(View.GONE);
                    m_deleteImage.setVisibility(View.VISIBLE);
                    m_recordLayout.setVisibility(View.INVISIBLE);
                    m_timeLayout.setVisibility(View.GONE);
                    m_deleteImage.setImageResource(R.drawable.icon_record_delete_replay);
                    m_messageLayout.setBackgroundResource(R.drawable.bg_record_text_cancel_press);
                }
            }
        }
    }
    
    /**
     * Only recording state 2 changes layout: it undoes what showAtLocation set up for preparing,
     * and resets the ring to 0 of mMaxRecordTime. Every call then runs updateTimerView, which
     * starts the refresh loop while recording.
     */
    private void updateUi() {
        
        switch (mRecorder.state()) {
            case 2: // recording
                m_perparedProgressBar.setVisibility(ProgressBar.GONE);
                m_recordLayout.setVisibility(RelativeLayout.VISIBLE);
                m_timeLayout.setVisibility(RelativeLayout.VISIBLE);
                m_messageLayout.setVisibility(RelativeLayout.VISIBLE);
                m_recordProgressBar.setMax(mMaxRecordTime);
                m_recordProgressBar.setProgress(0);
                break;
            default:
                break;
        }
        updateTimerView();
        mVoiceAnimView.invalidate();
    }
    
    /**
     * Callers use this to learn whether the popup, the dialog or neither is currently in use.
     */
    public int getRecordViewMode() {
        
        return recordViewMode;
    }

    /**
     * Whole-second cap, used to clamp the elapsed seconds in updateTimerView.
     */
    private int getRecordMaxDuration() {
        return 60;
    }
    
    public void setOnNotSupportLongPressListener(OnNotSupportLongPressListener listener){
        this.listener = listener;
    }
    
    /**
     * Sends the music-service command broadcast with command pause, so a music player listening
     * for it stops before the microphone opens.
     */
    private void pauseAudioInSystem() {
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        mContext.sendBroadcast(i);
    }
    
    /**
     * Stops any in-app audio playback, then resets the time label to the full duration ("60" plus
     * the trimmed zero-second resource text) and empties the ring. After that it opens the dialog
     * or the popup.
     */
    private void lunchRecordWindow(View v, int[] recordLocation){
        
        if (AudioHelper.getInstance().isPlaying()) {
            AudioHelper.getInstance().stopAudioPlayer();
        }
        
        String mm = mContext.getResources().getString(R.string.STR_TOTAL_VOICEMESSAGE_RECORDTIME_SECOND, 0);
        m_timeText.setText(mMaxRecordTime / 1000 + mm.trim());
        m_recordProgressBar.setProgress(0);
        // The device check picks the form: the dialog carries its own stop button, while the popup
        // depends on the caller ending the press.
        if (DeviceUtil.isNotSupportLongPress()) {
            showUnSupportLongTouchDialog();
            recordViewMode = mDialogMode;
        } else {
            handlePopScreen();
            // Created fresh on each start with wrap-content size, replacing any earlier popup
            // reference.
            mPopupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            showAtLocation(v, recordLocation);
            recordViewMode = mPopWindowMode;
        }
    }
    
    /**
     * Does nothing while an in-app talk or a system call is active. Otherwise it opens the window
     * first, so the preparing spinner shows until the recorder reports state 2.
     */
    public void startRecord(View v, int[] recordLocation){
        
        if (! UiOtherOperator.isFreePPTalk() && ! CallUtil.isInSystemCall()) {
            pauseAudioInSystem();
            lunchRecordWindow(v, recordLocation);
            if (AUDIO_MIME_AMR.equals(mAudioMimeType)) {
                int mAudioEncoder = MediaRecorder.AudioEncoder.AMR_NB;
                String extension = ".faa";
                // The model check only swaps the encoder to wide-band AMR and the file extension;
                // the output format passed stays AMR_NB.
                if ("d530".equalsIgnoreCase(DeviceUtil.getDeviceModel().trim())) {
                    mAudioEncoder = MediaRecorder.AudioEncoder.AMR_WB;
                    extension = ".xxx";
                }
                mRemainingTimeCalculator.setBitRate(BITRATE_AMR);
                mRecorder.startRecording(MediaRecorder.OutputFormat.AMR_NB,
                        extension, mAudioSourceType, mAudioEncoder);
            } else if (AUDIO_MIME_3GPP.equals(mAudioMimeType)) {
                int mAudioEncoder = MediaRecorder.AudioEncoder.AMR_NB;
                String extension = ".3gpp";
                mRemainingTimeCalculator.setBitRate(BITRATE_3GPP);
                mRecorder.startRecording(MediaRecorder.OutputFormat.THREE_GPP,
                        extension, mAudioSourceType, mAudioEncoder);
            } else if (AUDIO_MIME_ACC.equals(mAudioMimeType)) {
                mRemainingTimeCalculator.setBitRate(BITRATE_ACC);
                mRecorder.startRecording();
            } else {
                throw new IllegalArgumentException(
                        "Invalid output file type requested");
            }
            // The sample file passed in exists only after startRecording, so this step must follow
            // it.
            if (mMaxFileSize != -1) {
                mRemainingTimeCalculator.setFileSizeLimit(
                        mRecorder.sampleFile(), mMaxFileSize);
            }
        }
    }
    
    /**
     * Computes a square popup side in pixels from screen size and orientation. Portrait uses three
     * fifths of the shorter side, e.g. 720x1280 gives 720*3/5 = 432. Square and unknown
     * orientations keep the area-based default.
     */
    private void handlePopScreen() {
        Display display = ((Activity) mContext).getWindowManager()
                .getDefaultDisplay();
        int screenHeight = display.getHeight();
        int screenWidth = display.getWidth();
        Print.i(TAG, String.format("current phone dpi=(w:%d|h:%d)",
                screenWidth, screenHeight));
        // default size
        mPopupWindowHeight = 275;
        mPopupWindowWidth = 275;
        // 1184*720 = 852480 pixels; screens at least that large start from 375 instead of 275.
        if (1184 * 720 <= screenWidth * screenHeight) {
            mPopupWindowHeight = 375;
            mPopupWindowWidth = 375;
        }
        int orientation = ((Activity) mContext).getResources()
                .getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // PORTRAIT
                mPopupWindowHeight = mPopupWindowWidth = (screenHeight < screenWidth ? screenHeight
                        : screenWidth) * 3 / 5;
                break;
            case Configuration.ORIENTATION_SQUARE:
                break;
            // Landscape: a height between 240 and 480 or a width between 320 and 800 (bounds
            // exclusive) gives 190. Otherwise, larger screens keep the default, and any screen
            // failing both tests gets 150.
            case Configuration.ORIENTATION_LANDSCAPE:
                // LANDSCAPE
                if (((screenHeight < 480 && screenHeight > 240) || (screenWidth < 800 && screenWidth > 320))) {
                    mPopupWindowHeight = 190;
                    mPopupWindowWidth = 190;
                } else if ((screenHeight > 240 && screenWidth > 320)) {
                    // large screen keeps the default size
                } else {
                    mPopupWindowHeight = 150;
                    mPopupWindowWidth = 150;
                }
                break;
            default:

        }
        Print.i(TAG, String.format("PopupWindow Width:%d|Height:%d",
                mPopupWindowWidth, mPopupWindowHeight));
    }
    
    /**
     * recordLocation is an on-screen position whose index 1 is the y coordinate; the popup is
     * centred horizontally and lifted above it.
     */
    private void showAtLocation(View v,int[] recordLocation){
        // The y offset subtracts a 150 margin converted by Util.px2dip, the anchor view's height
        // and the popup's height from the recorded y.
        mPopupWindow.showAtLocation(v, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                recordLocation[1] - Util.px2dip(mContext, 150) - v.getHeight() - mPopupWindow.getHeight());
        // Puts the window in its preparing look: content hidden, spinner shown. updateUi reverses
        // this once recording begins, and setRecordChange stays inactive until then.
        m_recordLayout.setVisibility(RelativeLayout.GONE);
        m_timeLayout.setVisibility(RelativeLayout.GONE);
        m_messageLayout.setVisibility(RelativeLayout.GONE);
        m_perparedProgressBar.setVisibility(ProgressBar.VISIBLE);
    }
    
    /**
     * Builds the dialog on first use and afterwards only shows it again, so the stop button is
     * added to the layout a single time.
     */
    private void showUnSupportLongTouchDialog() {
        if (dialog != null) {
            dialog.show();
        } else {
            dialog = new Dialog(mContext, R.style.dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The Back key cancels the recording through stopRecorderDialog. Returning false lets
            // the dialog's own key handling still run.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode,
                        KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        stopRecorderDialog();
                    }
                    return false;
                }
            });
            // The stop button goes into the inflated hint view's voice container, wrapped in a
            // vertical layout filling the width.
            LinearLayout layout = (LinearLayout) mView
                    .findViewById(R.id.layout_mms_conv_voice);
            Button button = new Button(mContext);
            button.setText(mContext.getResources().getString(
                    R.string.STR_VSMS_PALY_STOP));
            button.setBackgroundResource(R.drawable.mms_bnt_bg);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogDismiss();
                    if (listener != null) {
                        listener.onRecordDialogDismiss();
                    }
                }
            });
            LinearLayout ll = new LinearLayout(mContext);
            ll.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.addView(button, lp);
            layout.addView(ll);
            // Must run before setContentView, because it sets the width and height passed there.
            handleDialogScreen();
            dialog.setContentView(mView, new LinearLayout.LayoutParams(
                    mPopupWindowWidth, mPopupWindowHeight));
            WindowManager.LayoutParams wl = dialog
                    .getWindow().getAttributes();
            // Applies 80% window opacity to the dialog.
            wl.alpha = 0.8f;
            dialog.getWindow().setAttributes(wl);
            dialog.show();
        }
    }

    /**
     * Dialog sizes are taller than wide to leave room for the stop button. The default is 275 by
     * 320.
     */
    private void handleDialogScreen() {
        mPopupWindowHeight = 320;
        mPopupWindowWidth = 275;
        Display display = ((Activity) mContext).getWindowManager()
                .getDefaultDisplay();
        int screenHeight = display.getHeight();
        int screenWidth = display.getWidth();
        Print.i(TAG, String.format("current phone dpi=(w:%d|h:%d)",
                screenWidth, screenHeight));
        int orientation = ((Activity) mContext).getResources()
                .getConfiguration().orientation;
        switch (orientation) {
            // Portrait: width is three fifths of the shorter side and height adds a tenth of it,
            // e.g. 720 wide gives 432 by 432+72 = 504.
            case Configuration.ORIENTATION_PORTRAIT:
                // PORTRAIT
                mPopupWindowWidth = (screenHeight < screenWidth ? screenHeight
                        : screenWidth) * 3 / 5;
                mPopupWindowHeight = mPopupWindowWidth
                        + (screenHeight < screenWidth ? screenHeight
                                : screenWidth) / 10;
                break;
            case Configuration.ORIENTATION_SQUARE:
                break;
            // Landscape uses the same screen tests as handlePopScreen, giving 180x220 or 150x170;
            // larger screens keep the default.
            case Configuration.ORIENTATION_LANDSCAPE:
                // LANDSCAPE
                if (((screenHeight < 480 && screenHeight > 240) || (screenWidth < 800 && screenWidth > 320))) {
                    mPopupWindowWidth = 180;
                    mPopupWindowHeight = 220;
                } else if ((screenHeight > 240 && screenWidth > 320)) {
                    // large screen keeps the default size
                } else {
                    mPopupWindowWidth = 150;
                    mPopupWindowHeight = 170;
                }
                break;
            default:

        }
        Print.i(TAG, String.format("PopupWindow Width:%d|Height:%d",
                mPopupWindowWidth, mPopupWindowHeight));

    }
    
    /**
     * Does nothing if no popup was ever created. Otherwise it also stops the timer loop and the
     * recorder and marks no window in use; the sample file is kept.
     */
    public void dismiss() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mHandler.removeCallbacks(mUpdateTimer);
            mRecorder.stop();
            recordViewMode = 0;
        }
    }

    /**
     * Dialog counterpart of dismiss, with the same stop-and-reset steps.
     */
    public void dialogDismiss() {
        if (dialog != null) {
            dialog.dismiss();
            mHandler.removeCallbacks(mUpdateTimer);
            mRecorder.stop();
            recordViewMode = 0;
        }
    }
    
    /**
     * Cancel path used by the dialog's Back key: unlike dismiss, it removes the recorded file.
     */
    public void stopRecorderDialog() {
        // while recording, a cancelled record throws its file away
        if (Recorder.mState == 2 && mRecorder.sampleFile() != null
                && mRecorder.sampleFile().exists()) {
            // Reads the static Recorder.mState rather than this instance's state(). After
            // deleting, initRecordingParam resets the recorder's recording values.
            mRecorder.sampleFile().delete();
            mRecorder.initRecordingParam();
        }
        // Both windows are closed if they exist, and each closes the timer loop and stops the
        // recorder.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mHandler.removeCallbacks(mUpdateTimer);
            mRecorder.stop();
        }
        if (dialog != null) {
            dialog.dismiss();
            mHandler.removeCallbacks(mUpdateTimer);
            mRecorder.stop();
        }

    }
    
    /**
     * Returns false before the first popup is created, and also in dialog mode.
     */
    public boolean getPopupWindowStatue() {
        if (mPopupWindow != null) {
            return mPopupWindow.isShowing();
        }
        return false;
    }

    /**
     * Returns null while the recorder has no sample file.
     */
    public String getRecordFilePath() {
        return mRecorder.sampleFile() != null ? mRecorder.sampleFile()
                .getAbsolutePath() : null;
    }

    public void setTip(String content, boolean isShow) {
    }

    public void setRecordMessage(String content) {
        m_messageText.setText(content);
    }

    public void setpopupSize(){
    }

    public void changeRecordIcon(boolean isAlarm){
    }
    
    /**
     * Both length getters pass through to the recorder's own values.
     */
    public int getAudioLength() {
        return mRecorder.audioLength();
    }
    
    /**
     * Uses -1 instead of 0 when the recorder reports no sample length.
     */
    public int getRecordDuration() {
        if (mRecorder.sampleLength() == 0) {
            return -1;
        } else {
            Print.i(TAG, "mRecorder.sampleLength():"+mRecorder.sampleLength());
            return mRecorder.sampleLength();
        }
    }

    /**
     * Maps recorder error codes 1 to 3 to message strings; any other code leaves the windows open
     * and shows nothing.
     */
    @Override
    public void onError(int error) {
        
        Resources res = mContext.getResources();
        String message = null;
        switch (error) {
            case 1: // sd card access
                message = res.getString(R.string.STR_MMS_CLASSIC_ERROR_SDCARD_ACCESS);
                break;
            case 2: // internal
                message = res.getString(R.string.STR_MMS_CLASSIC_ERROR_APP_INTERNAL);
                break;
            case 3: // unsupported format
                message = res.getString(R.string.STR_MMS_CLASSIC_ERROR_APP_UNSUPPORTED);
                break;
            default:
                break;
        }
        // With a message, both window forms are closed before the toast goes through MmsManager.
        if (message != null) {
            if (mPopupWindow != null) {
                mPopupWindow.dismiss();
            }
            if(dialog != null){
                dialog.dismiss();
            }
            MmsManager.getInstance().showToastMsg(mContext, message);
        }
    }

    /**
     * State 2 clears the interruption flag and stored error text and acquires the screen-dim wake
     * lock. Any other state releases the lock, but only if it is held, since releasing a lock that
     * is not held throws.
     */
    @Override
    public void onStateChanged(int state) {
        Print.d(TAG, "onStateChanged:"+state);
        if (state == 2) {
            mSampleInterrupted = false;
            mErrorUiMessage = null;
        }

        if (state == 2) {
            mWakeLock.acquire();
        } else if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        updateUi();
    }
    
    /**
     * One tick of the refresh loop. It posts itself again every 20 ms while the recorder is in
     * state 2, so it stops once the state changes or a dismiss removes mUpdateTimer.
     */
    private void updateTimerView() {
        if (mRecorder.state() == 2) {
            // Elapsed milliseconds since the recorder's sample start drive the ring directly,
            // matching the mMaxRecordTime maximum set in updateUi.
            int recTime = (int) (System.currentTimeMillis() - mRecorder.sampleStart());
            m_recordProgressBar.setProgress(recTime);
            int iPercent = recTime / 1000;
            // Elapsed whole seconds, clamped to 60, are formatted through the seconds resource.
            // E.g. 12,345 ms gives 12.
            String mm = mContext.getResources().getString(R.string.STR_TOTAL_VOICEMESSAGE_RECORDTIME_SECOND, (iPercent > getRecordMaxDuration() ? getRecordMaxDuration() : iPercent));
            // The formatted text is parsed back with Integer.valueOf, which throws
            // NumberFormatException unless it is a bare number. The countdown is 60 minus that
            // value, padded to two digits, e.g. 60-12 gives "48".
            String  time = String.valueOf((60 - Integer.valueOf(mm).intValue()));
            mm = String.format("%02d", Integer.valueOf(time));
            m_timeText.setText(mm.trim());
            // Runs the duration cap before the storage check on each tick.
            recordTimeOutOfBoundsCheck();
            updateTimeRemaining();
            // Reposted after the checks, so a tick that stops the recorder still queues one more
            // run. That run then exits because the state is no longer 2.
            mHandler.postDelayed(mUpdateTimer, 20); 
        }
    }

    /**
     * When the calculator reports no remaining time, recording is flagged as interrupted and
     * stopped. Limit code 2 stores the storage-full message, code 1 leaves any earlier message,
     * and other codes clear it.
     */
    private void updateTimeRemaining() {
        if (mRemainingTimeCalculator.timeRemaining() <= 0) {
            mSampleInterrupted = true;
            int limit = mRemainingTimeCalculator.currentLowerLimit();
            switch (limit) {
                case 1:
                    break;
                case 2:
                    mErrorUiMessage = mContext.getResources().getString(R.string.STR_MMS_CLASSIC_STORAGE_IS_FULL);
                    break;
                default:
                    mErrorUiMessage = null;
                    break;
            }
            mRecorder.stop();
        }
    }
    
    /**
     * Once 60,000 ms have passed since the sample start, it closes whichever window form the
     * device uses, using the same device test as lunchRecordWindow.
     */
    private void recordTimeOutOfBoundsCheck() {
        if (mRecorder != null
                && (System.currentTimeMillis() - mRecorder.sampleStart()) >= mMaxRecordTime) {
            if(DeviceUtil.isNotSupportLongPress()){
                dialogDismiss();                
            }else {
                dismiss();
            }
            // The recorder's parameters are reset only when a listener is registered, after that
            // listener has been told the dialog ended.
            if(listener != null){
                listener.onRecordDialogDismiss();
                if (mRecorder != null) {
                    mRecorder.initRecordingParam();
                }
            }
        }
    }
    
    /**
     * Callback for the end of a recording window; it runs from the dialog's stop button and from
     * the duration cap.
     */
    interface OnNotSupportLongPressListener{
        public void onRecordDialogDismiss();
    }
    
    /**
     * Single reusable runnable, so removeCallbacks with this reference cancels any pending tick.
     */
    Runnable mUpdateTimer = new Runnable() {
            @Override
            public void run() { updateTimerView(); }
        };
}
