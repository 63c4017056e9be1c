/*
 * Shows a voice-recording hint popup above a caller-supplied screen position, starts an audio
 * recorder, and animates a countdown and round progress bar while recording lasts. The constructor
 * creates an AmrRecorder, registers this object as its state listener and inflates the hint
 * layout. startRecord pauses other audio, shows the popup with a "preparing" spinner, then starts
 * the recorder with settings chosen by mAudioMimeType. The recorder's state callbacks hold or
 * release a wake lock and call updateUi, which reveals the recording views and starts
 * updateTimerView; that method re-posts itself on mHandler every 20 ms while the recorder stays in
 * RECORDING_STATE. Recording ends through dismiss, dialogDismiss, stopRecorderDialog, the
 * 60-second time limit or the remaining-time calculator, and each of these stops the recorder.
 */
package com.elvefen.faces.android.ui.mms;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarovex.freeppsdk.util.DeviceUtil;
import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.mms.widget.RecordingView;
import com.elvefen.faces.android.ui.mms.widget.RoundProgressBar;
import com.elvefen.faces.android.utility.AudioHelper;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

public class RecordPopupWindow implements Recorder.OnStateChangedListener
{
    public static String TAG = "RecordPopupWindow";
    
    /**
     * Limit in milliseconds (60000). It is the progress bar maximum, and divided by 1000 it gives
     * the 60-second start value of the countdown text.
     */
    public static final int mMaxRecordTime = 60 * 1000;
    
    /**
     * Popup size in pixels, computed by handlePopScreen or handleDialogScreen from the display
     * size and orientation.
     */
    private int mPopupWindowHeight;
    
    private int mPopupWindowWidth;
    
    /**
     * Value stored in recordViewMode once the popup is shown. The dismiss methods reset the mode
     * to 0.
     */
    public static int mPopWindowMode = 1;
    
    public static int mDialogMode = 2;
    
    // PopupWindow
    PopupWindow mPopupWindow;
    
    // PopupWindow root view
    ViewGroup mRootView;
    
    private View mView;
    
    private DisplayMetrics dm = new DisplayMetrics();
    
    // 录音动画
    private RecordingView mVoiceAnimView;
    
    // 录音进度条
    private RoundProgressBar m_recordProgressBar;
    
    // 录音时长显示区域
    private TextView m_timeText;
    
    // 提示录音消息显示区域
    private TextView m_messageText;
    
    // 录音从准备到开始的过渡进度条
    private ProgressBar m_perparedProgressBar;
    
    // 取消录音删除图标
    private ImageView m_deleteImage;
    
    /**
     * Created in the constructor as an AmrRecorder. Its state() reads the static Recorder.mState,
     * so that state is shared by every Recorder instance.
     */
    private Recorder mRecorder;
    
    /**
     * Screen-dim wake lock. onStateChanged acquires it when recording starts and releases it on
     * any other state.
     */
    private PowerManager.WakeLock mWakeLock;
    
    private static final String ANY_ANY = "*/*";
    
    private static final String AUDIO_MIME_3GPP = "audio/3gpp";
    
    private static final String AUDIO_MIME_AMR = "audio/amr";
    
    private static final String AUDIO_MIME_ACC = "audio/acc";
    
    /**
     * Selects the branch in startRecord. The constructor replaces this default with
     * AUDIO_MIME_AMR; the ANY_ANY value itself would make startRecord throw.
     */
    private String mAudioMimeType = ANY_ANY;
    
    private int mAudioSourceType = MediaRecorder.AudioSource.MIC;
    
    /**
     * Passed to RemainingTimeCalculator.setBitRate when recording starts, so the calculator can
     * turn the remaining space into remaining time.
     */
    private static final int BITRATE_AMR = 5900; // bits/sec
    
    private static final int BITRATE_3GPP = 5900; // bits/sec
    
    private static final int BITRATE_ACC = 5900; // bits/sec
    
    private String mErrorUiMessage = null;
    
    /**
     * Set true by updateTimeRemaining when the calculator reports no time left. Cleared when the
     * recorder reports RECORDING_STATE again.
     */
    boolean mSampleInterrupted = false;
    
    /**
     * -1 means no file size limit. Any other value is handed to the calculator after recording
     * starts.
     */
    private long mMaxFileSize = -1;
    
    private RemainingTimeCalculator mRemainingTimeCalculator;
    
    /**
     * Created on the constructing thread, so the timer runnable and its view updates run on that
     * thread's looper.
     */
    private final Handler mHandler = new Handler();
    
    private static int mOldCallState;
    
    /**
     * Entry point for the 20 ms timer loop. Each run calls updateTimerView, which posts this
     * runnable again while recording.
     */
    Runnable mUpdateTimer = new Runnable()
    {
        @Override
        public void run()
        {
            updateTimerView();
        }
    };
    
    // This is the parent Activity
    private Context mContext;
    
    /**
     * The context is later cast to Activity in handlePopScreen, so it must be an Activity for the
     * popup path. The order matters: the recorder must exist before findItemViews hands it to the
     * animation view, and the views must exist before updateUi touches them.
     */
    public RecordPopupWindow(Context context, ViewGroup rootView)
    {
        mContext = context;
        mRootView = rootView;
        // Initial record instance
        mRecorder = new AmrRecorder();
        
        mRecorder.setOnStateChangedListener(this);
        
        mRemainingTimeCalculator = new RemainingTimeCalculator();
        
        PowerManager pm = (PowerManager) context
            .getSystemService(Context.POWER_SERVICE);
        
        // Tag "RecordPopupWindow". This lock is held only between the recorder's RECORDING and
        // non-RECORDING callbacks.
        mWakeLock = pm
            .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "RecordPopupWindow");
    
        // Set default record audio format
        mAudioMimeType = AUDIO_MIME_AMR;
        // Must run before updateUi, which dereferences the view fields this call fills.
        findItemViews();
        updateUi();
    }
    
    /**
     * Inflates the hint layout with no parent and caches every child view used by setRecordChange,
     * updateUi and the timer. The layout must contain all the listed ids, or later calls fail on
     * null views.
     */
    private void findItemViews()
    {
    	mView = (
    			(LayoutInflater) mContext
    				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
    					.inflate(R.layout.voice_rcd_hint_window, null);
    	m_recordLayout = (RelativeLayout)mView.findViewById(R.id.layout_voice_rcd);
    	m_timeLayout = (RelativeLayout)mView.findViewById(R.id.layout_voice_time);
    	m_messageLayout = (RelativeLayout)mView.findViewById(R.id.layout_voice_message);
        mVoiceAnimView = (RecordingView)mView.findViewById(R.id.voice_animview_conv);
        m_recordProgressBar = (RoundProgressBar)mView.findViewById(R.id.roundpgbar_voice_rcd_time);
        m_timeText = (TextView)mView.findViewById(R.id.tv_voice_time);
        m_messageText = (TextView)mView.findViewById(R.id.tv_voice_message);
        m_perparedProgressBar = (ProgressBar)mView.findViewById(R.id.voice_progressBar_perpared_conv);
        m_deleteImage = (ImageView)mView.findViewById(R.id.iv_voice_delete);
        m_normalLayout = (RelativeLayout)mView.findViewById(R.id.layout_normal);
        m_camtalkLayout = (LinearLayout)mView.findViewById(R.id.layout_camtalk);
        m_camtalkAlarm = (ImageView)mView.findViewById(R.id.iv_camtalk_alarm);
        m_camtalkCancel = (ImageView)mView.findViewById(R.id.iv_camtalk_cancel);
        m_camtalkAlarmTextbg = (RelativeLayout)mView.findViewById(R.id.layout_camtalk_alarm_bottom_press);
        m_camtalkCancelTextbg = (RelativeLayout)mView.findViewById(R.id.layout_camtalk_cancel_bottom_press);
        m_camtalkAlarmbg = (RelativeLayout)mView.findViewById(R.id.layout_camtalk_alarm_press);
        m_camtalkCancelbg = (RelativeLayout)mView.findViewById(R.id.layout_camtalk_cancel_press);
        // The animation view reads from this recorder while it draws. updateUi invalidates it on
        // each state change.
        mVoiceAnimView.setRecorder(mRecorder);
    }
    private RelativeLayout m_recordLayout;
    private RelativeLayout m_timeLayout;
    private RelativeLayout m_messageLayout;
    /**
     * Chooses between the two branches of setRecordChange. It only affects later calls, not the
     * views already shown.
     */
    public void isRecordCamtalk(boolean isCamtalk)
    {
    	m_isCamtalk = isCamtalk;
    }
    
    public void setTip(String tip, boolean isCancel)
    {
    }
    
    private RelativeLayout m_camtalkAlarmTextbg;
    private RelativeLayout m_camtalkCancelTextbg;
    private RelativeLayout m_camtalkAlarmbg;
    private RelativeLayout m_camtalkCancelbg;
    public void changeRecordIcon(boolean isCancel)
    {
    }
    private LinearLayout m_camtalkLayout;
    private RelativeLayout m_normalLayout;
    private ImageView m_camtalkAlarm;
    private ImageView m_camtalkCancel;
    private boolean m_isCamtalk = false;
    /**
     * Switches the popup between visual modes. Calls are ignored while the preparing spinner is
     * still visible, that is, until updateUi handles RECORDING_STATE. In camtalk mode: 0 is the
     * normal view, 1 is the camtalk panel with nothing highlighted, 3 highlights the alarm item
     * and 4 highlights the cancel item. Otherwise: 0 is the normal view, 1 shows the delete icon,
     * and 2 shows the highlighted delete icon with a pressed message background. Any other mode
     * value changes nothing.
     */
    public void setRecordChange(int mode)
    {	
    	if (m_perparedProgressBar.getVisibility() != View.GONE)
    	{
    		return;
    	}
    	if (m_isCamtalk)
    	{
    		// Mode 0 restores the layout and also resets every camtalk highlight, so a later
    		// switch to mode 1 starts from neutral images.
    		if (mode == 0)
        	{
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
        	} else if (mode == 1)
        	{
        		// Visibility is changed only when it differs, and the highlight backgrounds are
        		// reset on each call.
        		if (m_normalLayout.getVisibility() == View.VISIBLE)
    			{
    				m_normalLayout.setVisibility(View.GONE);
    			}
    			if (m_camtalkLayout.getVisibility() == View.GONE)
    			{
    				m_camtalkLayout.setVisibility(View.VISIBLE);
    			}
    			m_camtalkAlarmTextbg.setBackgroundResource(R.color.trgb_00000000);
                m_camtalkCancelTextbg.setBackgroundResource(R.color.trgb_00000000);
                m_camtalkAlarmbg.setBackgroundResource(R.color.trgb_00000000);
                m_camtalkCancelbg.setBackgroundResource(R.color.trgb_00000000);
                m_camtalkAlarm.setImageResource(R.drawable.icon_record_camtalk_normal);
                m_camtalkCancel.setImageResource(R.drawable.icon_record_delete_normal);
        	} else if (mode == 3)
        	{
        		if (m_normalLayout.getVisibility() == View.VISIBLE)
    			{
    				m_normalLayout.setVisibility(View.GONE);
    			}
    			if (m_camtalkLayout.getVisibility() == View.GONE)
    			{
    				m_camtalkLayout.setVisibility(View.VISIBLE);
    			}
    			m_camtalkAlarmTextbg.setBackgroundResource(R.drawable.bg_record_text_alarm_press);
                m_camtalkAlarmbg.setBackgroundResource(R.drawable.bg_record_layout_press);
                m_camtalkCancelTextbg.setBackgroundResource(R.color.trgb_00000000);
                m_camtalkCancelbg.setBackgroundResource(R.color.trgb_00000000);
                m_camtalkAlarm.setImageResource(R.drawable.icon_record_camtalk_press);
                m_camtalkCancel.setImageResource(R.drawable.icon_record_delete_normal);
        	} else if (mode == 4)
        	{
        		if (m_normalLayout.getVisibility() == View.VISIBLE)
    			{
    				m_normalLayout.setVisibility(View.GONE);
    			}
    			if (m_camtalkLayout.getVisibility() == View.GONE)
    			{
    				m_camtalkLayout.setVisibility(View.VISIBLE);
    			}
    			m_camtalkAlarmTextbg.setBackgroundResource(R.color.trgb_00000000);
                m_camtalkAlarmbg.setBackgroundResource(R.color.trgb_00000000);
                m_camtalkCancelTextbg.setBackgroundResource(R.drawable.bg_record_text_cancel_press);
                m_camtalkCancelbg.setBackgroundResource(R.drawable.bg_record_layout_press);
                m_camtalkAlarm.setImageResource(R.drawable.icon_record_camtalk_normal);
                m_camtalkCancel.setImageResource(R.drawable.icon_record_delete_replay);
        	}
    	} else
    	{
    		if (mode == 0)
        	{
        		m_normalLayout.setVisibility(View.VISIBLE);
        		m_camtalkLayout.setVisibility(View.GONE);
        		m_deleteImage.setVisibility(View.GONE);
        		m_recordLayout.setVisibility(View.VISIBLE);
        		m_timeLayout.setVisibility(View.VISIBLE);
                m_messageLayout.setBackgroundResource(R.color.trgb_00000000);
        	} else if (mode == 1)
        	{
        		m_normalLayout.setVisibility(View.VISIBLE);
    			m_camtalkLayout.setVisibility(View.GONE);
    			m_deleteImage.setVisibility(View.VISIBLE);
    			// INVISIBLE keeps the record area's space in the layout, while the time area is
    			// removed with GONE.
    			m_recordLayout.setVisibility(View.INVISIBLE);
    			m_timeLayout.setVisibility(View.GONE);
    			m_deleteImage.setImageResource(R.drawable.icon_record_delete_normal);
    			m_messageLayout.setBackgroundResource(R.color.trgb_00000000);
        	} else if (mode == 2)
        	{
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
    /**
     * Returns 0 while nothing is shown and mPopWindowMode (1) after the popup has been displayed.
     */
    public int getRecordViewMode()
    {
    	return recordViewMode;
    }
    
    /**
     * Notified when recording is ended by the 60-second limit. After the callback the recorder's
     * parameters are reset.
     */
    public interface OnNotSupportLongPressListener
    {
        public void onRecordDialogDismiss();
    }
    
    private OnNotSupportLongPressListener listener;
    
    public void setOnNotSupportLongPressListener(
        OnNotSupportLongPressListener resultListener)
    {
        listener = resultListener;
    }
    
    /**
     * IDLE_STATE leaves the views as they are. RECORDING_STATE swaps the preparing spinner for the
     * record, time and message areas and resets the bar to 0 out of 60000. updateTimerView is
     * called on every state, but it only acts and re-posts while recording.
     */
    private void updateUi()
    {
        switch (mRecorder.state())
        {
            case Recorder.IDLE_STATE:
            	
                break;
            case Recorder.RECORDING_STATE:
            {
            	m_perparedProgressBar.setVisibility(View.GONE);
    			m_recordLayout.setVisibility(View.VISIBLE);
    			m_timeLayout.setVisibility(View.VISIBLE);
    			m_messageLayout.setVisibility(View.VISIBLE);
                m_recordProgressBar.setMax(mMaxRecordTime);
                m_recordProgressBar.setProgress(0);
                break;
            }
        
        }
        
        updateTimerView();
        mVoiceAnimView.invalidate();
    }
    
    /**
     * Sends the common music-service command broadcast asking listening players to pause, so their
     * audio does not compete with the microphone.
     */
    private void pauseAudioInSystem() {
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("doCommand", "pause");
        mContext.sendBroadcast(intent);
    }
    
    /**
     * function to launc record icon window.
     * 
     * @param bottomView
     *            , the root layout view
     */
    private void lunchRecordWindow(View bottomView, int[] location)
    {
        if (AudioHelper.getInstance().isPlaying())
        {
            AudioHelper.getInstance().stopAudioPlayer();
        }
        String recordTimeCount = mContext.getResources().getString(
            R.string.STRID_000_045, 0);
        // The text is "60" followed by the trimmed resource string formatted with 0.
        m_timeText.setText(mMaxRecordTime / 1000 + recordTimeCount.trim());
        m_recordProgressBar.setProgress(0);
        if (!DeviceUtil.isNotSupportLongPress())
        {
        	handlePopScreen();
        	mPopupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.WRAP_CONTENT,
        			ViewGroup.LayoutParams.WRAP_CONTENT);
        	showAtLocation(bottomView,location);
        	recordViewMode = mPopWindowMode;
        }
        
    }
    
    public void setRecordMessage(String msg)
    {
        m_messageText.setText(msg);
    }
    
    /**
     * 0 means no popup is shown. It is set to mPopWindowMode when the popup is displayed and reset
     * to 0 by dismiss and dialogDismiss.
     */
    private int recordViewMode = 0x00;
    /**
     * function to start recording
     * 
     * @param bottomView
     *            root layout view
     */
    public void startRecord(View bottomView, int[] location)
    {        
        // Pausing happens before the window opens and before the recorder starts.
        pauseAudioInSystem();
        lunchRecordWindow(bottomView, location);
        
        // Despite the AMR name, this branch asks the recorder for MPEG_4 output with a ".mp3"
        // suffix and encoder value 3. The arguments are passed through the varargs startRecording
        // and read by the recorder subclass.
        if (AUDIO_MIME_AMR.equals(mAudioMimeType))
        {
            String recordEncode = ".mp3";
            int encodeType = 3;
            // A single device model, compared case-insensitively after trimming, gets encoder
            // value 2 and the ".xxx" suffix instead.
            if ("d530".equalsIgnoreCase(DeviceUtil.getDeviceModel().trim()))
            {
                encodeType = 2;
                recordEncode = ".xxx";
            }
            mRemainingTimeCalculator.setBitRate(BITRATE_AMR);
            mRecorder.startRecording(MediaRecorder.OutputFormat.MPEG_4,
                recordEncode, mAudioSourceType, encodeType);
        } else if (AUDIO_MIME_3GPP.equals(mAudioMimeType))
        {
            mRemainingTimeCalculator.setBitRate(BITRATE_3GPP);
            mRecorder.startRecording(MediaRecorder.OutputFormat.THREE_GPP,
                ".3gpp", mAudioSourceType, MediaRecorder.AudioEncoder.AMR_NB);
        } else if (AUDIO_MIME_ACC.equals(mAudioMimeType))
        {
            mRemainingTimeCalculator.setBitRate(BITRATE_ACC);
            mRecorder.startRecording();
        } else
        {
            // Reached for any type other than the three known ones, for example the ANY_ANY
            // default if the constructor had not replaced it.
            throw new IllegalArgumentException(
                "Invalid output file type requested");
        }
        
        // Applied after startRecording, because the sample file the limit is measured against
        // exists only once recording has begun.
        if (mMaxFileSize != -1)
        {
            mRemainingTimeCalculator.setFileSizeLimit(mRecorder.sampleFile(),
                mMaxFileSize);
        }
    }
    
    /**
     * 60000 / 1000 = 60 seconds. updateTimerView clamps the elapsed seconds to this value.
     */
    private int getRecordMaxDuration()
    {
        return mMaxRecordTime / 1000;
    }
    
    /**
     * Starts at 275 px, or 375 px when the display area height*width is at least 852480. Portrait
     * mode overrides this with 3/5 of the shorter side, for example 720x1280 gives 432. In
     * landscape, a height between 240 and 480 or a width between 320 and 800 (exclusive) gives
     * 190. Otherwise, if both are larger the area-based size is kept, and if neither holds the
     * size is 150.
     */
    private void handlePopScreen()
    {
        Display display = ((Activity) mContext).getWindowManager()
            .getDefaultDisplay();
        int height = display.getHeight();
        int width = display.getWidth();
        Print.i(TAG, String.format("current phone dpi=(w:%d|h:%d)", width,
            height));
        
        mPopupWindowHeight = 275;
        mPopupWindowWidth = 275;
        if (852480 <= (height * width))
        {
            mPopupWindowHeight = 375;
            mPopupWindowWidth = 375;
        }
        
        switch (((Activity) mContext).getResources().getConfiguration().orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                // Integer math: multiplying before dividing keeps precision, for example 480 * 3 /
                // 5 = 288.
                mPopupWindowHeight = mPopupWindowWidth = ((height < width) ? height : width) * 3 / 5;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if ((height < 480 && height > 240) || (width < 800 && width > 320))
                {
                    mPopupWindowHeight = 190;
                    mPopupWindowWidth = 190;
                }
                else if ((height > 240 && width > 320))
                {
                } else
                {
                    mPopupWindowHeight = 150;
                    mPopupWindowWidth = 150;
                }
                break;
        }
        Print.i(TAG, String.format("PopupWindow Width:%d|Height:%d",
            mPopupWindowWidth,
            mPopupWindowHeight));
    }
    public void setpopupSize(){
    }
    /**
     * Anchors the popup at top-center, with its y offset taken from the caller's location[1] minus
     * a converted 150, the parent height and the popup height. The record views are hidden and the
     * spinner is shown until the RECORDING state callback reaches updateUi.
     */
    private void showAtLocation(View parent, int[] location){
    	mPopupWindow.showAtLocation(parent,Gravity.TOP | Gravity.CENTER_HORIZONTAL,0,location[1] - Util.px2dip(mContext,150)-parent.getHeight() - mPopupWindow.getHeight());
    	m_recordLayout.setVisibility(View.GONE);
		m_timeLayout.setVisibility(View.GONE);
		m_messageLayout.setVisibility(View.GONE);
        m_perparedProgressBar.setVisibility(View.VISIBLE);
    }
    
    /**
     * Dialog-size variant. Portrait width is 3/5 of the shorter side and the height adds a tenth
     * of that side, so 720x1280 gives 432 x 504. Landscape uses 180x220 or 150x170 by the same
     * range tests as handlePopScreen, and otherwise keeps 275x320.
     */
    private void handleDialogScreen(){
    	mPopupWindowHeight = 320;
    	mPopupWindowWidth = 275;
    	Display display = ((Activity) mContext).getWindowManager()
                .getDefaultDisplay();
    	int height = display.getHeight();
        int width = display.getWidth();
        Print.i(TAG, String.format("current phone dpi=(w:%d|h:%d)", width,height));
        switch (((Activity) mContext).getResources().getConfiguration().orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                mPopupWindowWidth = ((height < width) ? height : width) * 3 / 5;
                mPopupWindowHeight = mPopupWindowWidth + ((height < width) ? height : width)/10;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if ((height < 480 && height > 240) || (width < 800 && width > 320))
                {
                    mPopupWindowWidth = 180;
                    mPopupWindowHeight = 220;
                }
                else if ((height > 240 && width > 320))
                {
                } else
                {
                    mPopupWindowWidth = 150;
                    mPopupWindowHeight = 170;
                }
                break;
        }
        Print.i(TAG, String.format("PopupWindow Width:%d|Height:%d",
            mPopupWindowWidth,
            mPopupWindowHeight));
        
        
    }
    /**
     * Acts only when a popup was created. When long press is unsupported no popup exists, and this
     * call does not stop the recorder. The timer callbacks are removed before the recorder is
     * stopped, so no queued update touches the views after the window closes.
     */
    public void dismiss()
    {
        if (mPopupWindow != null)
        {
            mPopupWindow.dismiss();
            mHandler.removeCallbacks(mUpdateTimer);
            mRecorder.stop();
            recordViewMode = 0x00;
        }
    }
    
    /**
     * Unlike dismiss, this always removes the timer and stops the recorder, whether or not a
     * dialog exists.
     */
    public void dialogDismiss()
    {
        if (dialog != null)
        {
            dialog.dismiss();
        }
        mHandler.removeCallbacks(mUpdateTimer);
        mRecorder.stop();
        recordViewMode = 0x00;
    }
    
    /**
     * Treats the stop as a cancel. If the shared static state says recording, the sample file is
     * deleted and the recorder parameters are reset before the windows close. Each window that
     * exists is then dismissed, with its own timer removal and recorder stop.
     */
    public void stopRecorderDialog()
    {
        if (Recorder.mState == Recorder.RECORDING_STATE)
        {
            if (mRecorder.sampleFile() != null && mRecorder.sampleFile().exists())
            {
                mRecorder.sampleFile().delete();
                mRecorder.initRecordingParam();
            }
        }
        if (mPopupWindow != null)
        {
            mPopupWindow.dismiss();
            mHandler.removeCallbacks(mUpdateTimer);
            mRecorder.stop();
        }
        if (dialog != null)
        {
            dialog.dismiss();
            mHandler.removeCallbacks(mUpdateTimer);
            mRecorder.stop();
        }
    }
    
    /**
     * True only when the popup has been created and is currently showing. It is false before the
     * first startRecord and after dismiss.
     */
    public boolean getPopupWindowStatue()
    {
        if (mPopupWindow != null)
        {
            if (mPopupWindow.isShowing())
            {
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return false;
        }
    }
    
    /**
     * Returns null when the recorder has no sample file, otherwise the file's absolute path.
     */
    public String getRecordFilePath()
    {
        if (mRecorder.sampleFile() == null)
        {
            return null;
        } else
        {
            return mRecorder.sampleFile().getAbsolutePath();
        }
    }
    
    public int getAudioLength()
    {
        return mRecorder.audioLength();
    }
    
    // Record audio duration
    public int getRecordDuration()
    {
        // A sample length of 0 is reported as -1, so callers can tell an empty recording from a
        // real length.
        if (mRecorder.sampleLength() == 0)
        {
            return -1;
        } else
        {
        	Print.i(TAG, "mRecorder.sampleLength():"+mRecorder.sampleLength());
            return mRecorder.sampleLength();
        }
    }
    
    /**
     * Maps the recorder's error codes to string resources. NO_ERROR or any unknown code leaves
     * message null, so nothing is dismissed or shown. For a known error, whichever windows exist
     * are closed and a toast is shown.
     */
    @Override
    public void onError(int error)
    {
        Resources res = mContext.getResources();
        String message = null;
        switch (error)
        {
            case Recorder.SDCARD_ACCESS_ERROR:
                message = res.getString(R.string.STRID_998_019);
                break;
            case Recorder.INTERNAL_ERROR:
                message = res.getString(R.string.STRID_998_020);
                break;
            case Recorder.UNSUPPORTED_FORMAT:
                message = res.getString(R.string.STRID_998_021);
                break;
        }
        
        if (message != null)
        {
            if (mPopupWindow != null)
            {
                mPopupWindow.dismiss();
            }
            
            if (dialog != null)
            {
                dialog.dismiss();
            }
            Print.toast(message);
        }
        
    }
    
    /**
     * Recorder.setState signals only on an actual change, so a RECORDING callback acquires the
     * wake lock once per start. The release is guarded by isHeld because other states can arrive
     * without a prior acquire, for example the idle state. The UI is refreshed after the lock is
     * handled.
     */
    @Override
    public void onStateChanged(int state)
    {
        Print.d(TAG, "onStateChanged:" + state);
    	if (state == Recorder.RECORDING_STATE)
        {
            mSampleInterrupted = false;
            mErrorUiMessage = null;
        }
        if (state == Recorder.RECORDING_STATE)
        {
            mWakeLock.acquire();
        } else
        {
            if (mWakeLock.isHeld())
            {
                mWakeLock.release();
            }
        }
        
        updateUi();
    }
    
    /**
     * Returns until at least 60000 ms have passed since sampleStart. For example, a start at 10000
     * and now 70000 gives 60000, which is not less than the limit, so the window closes. The
     * dismiss method is chosen by long-press support, and the recorder parameters are reset only
     * when a listener is registered.
     */
    private void recordTimeOutOfBoundsCheck()
    {
        if ((mRecorder == null)
            || (System.currentTimeMillis() - mRecorder.sampleStart()) < mMaxRecordTime)
        {
            return;
        }
        
        if (DeviceUtil.isNotSupportLongPress())
        {
            dialogDismiss();
        } else
        {
            dismiss();
        }
        
        if (listener != null)
        {
            listener.onRecordDialogDismiss();
            if (mRecorder != null)
            {
                mRecorder.initRecordingParam();
            }
        }
    }
    
    /**
     * While recording, elapsed milliseconds drive the bar directly. Whole seconds are clamped to
     * 60, formatted through the string resource, and parsed back with Integer.valueOf, so the
     * resource must produce a bare integer. The text is 60 minus that value in two digits: 12345
     * ms gives 12 and then "48". The limit and remaining-space checks may stop recording before
     * the next 20 ms post.
     */
    private void updateTimerView()
    {
        if (mRecorder.state() == Recorder.RECORDING_STATE)
        {
            int nowTime = (int) (System.currentTimeMillis() - mRecorder.sampleStart());
            m_recordProgressBar.setProgress(nowTime);
            int curRecordTime = nowTime / 1000;
            String recordTimeCount = mContext.getResources().getString(
                R.string.STRID_000_045,
                ((curRecordTime > getRecordMaxDuration()) ? getRecordMaxDuration()
                    : curRecordTime));
            
            recordTimeCount = String.format(
                "%02d",
                mMaxRecordTime / 1000 - Integer.valueOf(recordTimeCount));
            m_timeText.setText(recordTimeCount.trim());
            
            recordTimeOutOfBoundsCheck();
            
            updateTimeRemaining();
            mHandler.postDelayed(mUpdateTimer, 20);
        }
        
    }
    
    /**
     * A result of zero or less marks the sample interrupted and stops the recorder. Lower limit 2
     * sets the error message; limit 1 leaves any earlier message unchanged; any other value clears
     * it.
     */
    private void updateTimeRemaining()
    {
        long t = mRemainingTimeCalculator.timeRemaining();
        
        if (t <= 0)
        {
            mSampleInterrupted = true;
            
            int limit = mRemainingTimeCalculator.currentLowerLimit();
            switch (limit)
            {
                case 1:
                    break;
                case 2:
                    mErrorUiMessage = mContext.getResources().getString(
                        R.string.STRID_998_018);
                    break;
                default:
                    mErrorUiMessage = null;
                    break;
            }
            
            mRecorder.stop();
            
            return;
        }
    }
    
    private void showUnSupportLongTouchDialog()
    {
    }
    
    /**
     * Checked by dialogDismiss, stopRecorderDialog and onError. Each of them skips the dialog when
     * it is null.
     */
    private Dialog dialog;
    
}
