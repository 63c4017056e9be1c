/*
 * Records a voice clip from the microphone into a timestamped file, then lets the user play it
 * back, delete it, or return its path to the calling activity as a result. One integer state,
 * m_cur_control, decides which buttons are visible and which auto-stop check the time label loop
 * runs, and only refreshVolCtrolView writes it. Every periodic update (wave, progress ring, time
 * label) is a Runnable reposted on one Handler; resetVolView cancels all four, and the stop paths
 * call it before releaseAboutMedia nulls the player and recorder. The clip file is deleted when
 * the activity is destroyed unless the send button was pressed, and permissions are checked again
 * on every resume.
 */
package com.elvefen.faces.android.ui.moments;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppsdk.util.DeviceUtil;
import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.mms.AmrRecorder;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ScreenUtil;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The activity is its own click listener for all seven buttons, so onClick dispatches by view id,
 * and it is the player's completion listener, so onCompletion ends playback.
 */
public class MomentPostAudioActivity extends BaseActivity implements View.OnClickListener,
        MediaPlayer.OnCompletionListener {

    private static final String TAG = MomentPostAudioActivity.class.getSimpleName();
    
    private final int READ_PERMISSION_FROM_AUDIO = 0x21;
    
    /**
     * Placeholder texts for the total and current time labels; "/02:00" matches VOL_MAX_LENGTH,
     * since 120000 ms is two minutes.
     */
    private static final String TIMELIMIT_DEFAULTSTR = "/02:00";
    private static final String CURTIME_DEFAULTSTR = "00:00";

    /**
     * Control states; each value from CONTROL_INIT to CONTROL_DEL selects one button layout in
     * refreshVolCtrolView, while CONTROL_DEFAULT has no case there and only holds until onCreate
     * sets CONTROL_INIT.
     */
    private static final int CONTROL_DEFAULT = 0;
    private static final int CONTROL_INIT = 1;
    private static final int CONTROL_RECORD_ING = 2;
    private static final int CONTROL_RECORD_END = 3;
    private static final int CONTROL_PLAY_ING = 4;
    private static final int CONTROL_PLAY_END = 5;
    private static final int CONTROL_DEL = 6;

    private int m_cur_control = CONTROL_DEFAULT;


    /**
     * Repost intervals in milliseconds: the time label updates every 200 ms, the progress ring
     * every 20 ms and the recorder wave every 200 ms.
     */
    private static final int TEXTVIEW_FREQUENCY = 200;
    /**
     * The sum VOL_MAX_LENGTH + VOL_MAX_FLOAT, 120000 + 800 = 120800 ms, is used as the recorder's
     * max duration, the progress ring maximum and the auto-stop threshold, so a clip can run 800
     * ms past the displayed two-minute limit.
     */
    private static final int VOL_MAX_LENGTH = 120000;
    private static final int VOL_MAX_FLOAT = 800;
    private static final int VOL_PROGESS_FREQUENCY = 20;
    private static final int VOL_WAVE_FREQUENCY = 200;

    private ImageButton m_recordButn; /* Start Record */
    private ImageButton m_recordStopButn; /* Stop Record */
    private ImageButton m_sendButn; /* Send record */
    private ImageButton m_playButn; /* Start play */
    private ImageButton m_playstopButn; /* Stop play */
    private ImageButton m_delButn; /* Del record file */
    private RelativeLayout rlTitleBar;

    
    private ImageView m_backButn;

    private MediaPlayer m_mediaPlayer;
    private MediaRecorder m_mediaRecorder;
    
    private AmrRecorder mRecorder;
    
    /**
     * Path of the current clip, or null when none exists; startRecord sets it, delFile clears it,
     * sendRecord returns it, and delRecordAndBack checks whether it is empty to decide whether to
     * ask before leaving.
     */
    private String m_recordFilePath;

    private VolProgressView m_volProgressView; /* progress bar being added around
                                                * record/play button */

    private VolWaveView m_volVolWaveView; /* wave view */

    private TextView m_curTimeTextView; /* Current time */
    private TextView m_totalTimeTextView; /* Current record file time length */

    
    private Visualizer mVisualizer;
    /**
     * Set only by the send button; onDestroy keeps the clip file only when this is true.
     */
    private boolean m_usefulFile;
    
    private String m_recordedLengthStr;

    /**
     * All four timer Runnables are posted to this single Handler, so they run on the thread that
     * created the activity and resetVolView can cancel them together.
     */
    private Handler m_handler = new Handler();
    /**
     * m_startTime is the wall-clock start of recording or playback in ms; m_curTime is the elapsed
     * ms written by each time label tick, and stopRecord reads it to reject clips shorter than one
     * second.
     */
    private long m_startTime;
    private long m_curTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.moment_post_audio_activity);
        // Views must be found before listeners are attached and before the reset calls touch them;
        // releaseAboutMedia does nothing here because no player or recorder exists yet, and
        // CONTROL_INIT leaves only the record button showing.
        findView();
        setListener();
        resetVolView();
        resetTimeText();
        releaseAboutMedia();
        refreshVolCtrolView(CONTROL_INIT);
    }

    /**
     * Stores the new state and shows exactly the buttons valid in it; recording and playing call
     * screenOn, the init and end states call screenOff, and CONTROL_DEL changes neither the play
     * buttons nor the screen.
     */
    private void refreshVolCtrolView(int status) {
        m_cur_control = status;
        Print.i(TAG, "refreshVolCtrolView  status = " + m_cur_control);
        switch (m_cur_control) {
            case CONTROL_INIT:// Init
                ScreenUtil.getInstance().screenOff();
                m_recordButn.setVisibility(View.VISIBLE);
                m_recordStopButn.setVisibility(View.GONE);
                m_playButn.setVisibility(View.GONE);
                m_playstopButn.setVisibility(View.GONE);
                m_delButn.setVisibility(View.GONE);
                m_sendButn.setVisibility(View.GONE);
                break;
            case CONTROL_RECORD_ING:// record ing
                ScreenUtil.getInstance().screenOn();
                m_playButn.setVisibility(View.GONE);
                m_playstopButn.setVisibility(View.GONE);
                m_recordButn.setVisibility(View.GONE);
                m_recordStopButn.setVisibility(View.VISIBLE);
                m_delButn.setVisibility(View.GONE);
                m_sendButn.setVisibility(View.GONE);
                break;
            case CONTROL_RECORD_END:// record end
                ScreenUtil.getInstance().screenOff();
                m_playButn.setVisibility(View.VISIBLE);
                m_playstopButn.setVisibility(View.GONE);
                m_recordButn.setVisibility(View.GONE);
                m_recordStopButn.setVisibility(View.GONE);
                m_delButn.setVisibility(View.VISIBLE);
                m_sendButn.setVisibility(View.VISIBLE);
                break;
            case CONTROL_PLAY_ING:// play ing
                ScreenUtil.getInstance().screenOn();
                m_playButn.setVisibility(View.GONE);
                m_playstopButn.setVisibility(View.VISIBLE);
                m_recordButn.setVisibility(View.GONE);
                m_recordStopButn.setVisibility(View.GONE);
                m_delButn.setVisibility(View.VISIBLE);
                m_sendButn.setVisibility(View.VISIBLE);
                break;
            case CONTROL_PLAY_END:// play end
                ScreenUtil.getInstance().screenOff();
                m_playButn.setVisibility(View.VISIBLE);
                m_playstopButn.setVisibility(View.GONE);
                m_recordButn.setVisibility(View.GONE);
                m_recordStopButn.setVisibility(View.GONE);
                m_delButn.setVisibility(View.VISIBLE);
                m_sendButn.setVisibility(View.VISIBLE);
                break;
            case CONTROL_DEL:// Del
                m_recordButn.setVisibility(View.GONE);
                m_recordStopButn.setVisibility(View.GONE);
                m_delButn.setVisibility(View.VISIBLE);
                m_sendButn.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Restores the "00:00" and "/02:00" texts and makes the total label visible again, since
     * stopRecord hides it after a successful recording.
     */
    private void resetTimeText() {
        m_totalTimeTextView.setVisibility(View.VISIBLE);
        m_curTimeTextView.setText(CURTIME_DEFAULTSTR);
        m_totalTimeTextView.setText(TIMELIMIT_DEFAULTSTR);
    }

    private void setListener() {
        m_recordButn.setOnClickListener(this);
        m_recordStopButn.setOnClickListener(this);
        m_sendButn.setOnClickListener(this);
        m_playButn.setOnClickListener(this);
        m_playstopButn.setOnClickListener(this);
        m_delButn.setOnClickListener(this);
        m_backButn.setOnClickListener(this);
    }

    /**
     * Views are cast to their expected types, the title bar takes the current theme color, and
     * both time labels use a font loaded from assets.
     */
    private void findView() {
        rlTitleBar = (RelativeLayout) findViewById(R.id.relativeLayout1);
        rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
        m_curTimeTextView = (TextView) findViewById(R.id.time_counter);
        m_totalTimeTextView = (TextView) findViewById(R.id.time_counter_limit);
        m_recordButn = (ImageButton) findViewById(R.id.momn_audio_record_btn);
        m_recordStopButn = (ImageButton) findViewById(R.id.momn_audio_record_stop_btn);
        m_sendButn = (ImageButton) findViewById(R.id.momn_audio_record_send_btn);
        m_playButn = (ImageButton) findViewById(R.id.momn_audio_play_btn);
        m_playstopButn = (ImageButton) findViewById(R.id.momn_audio_stopplay_btn);
        m_delButn = (ImageButton) findViewById(R.id.momn_audio_del_btn);
        m_backButn = (ImageView) findViewById(R.id.momn_back_btn);

        m_volProgressView = (VolProgressView) findViewById(R.id.volprogressview);
        m_volVolWaveView = (VolWaveView) findViewById(R.id.volwaveview);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/record_count.otf");
        m_curTimeTextView.setTypeface(tf);
        m_totalTimeTextView.setTypeface(tf);
    }
    
    /**
     * Each loop is held in a field so the same Runnable instance can be both reposted and removed
     * with removeCallbacks.
     */
    private Runnable m_updataRecoderDataTimer = new Runnable() {
        
        @Override
        public void run() {
            updataRecoderData();
        }
    };
 
    /**
     * Polls the recorder's peak amplitude every 200 ms, feeds it to the wave view and reposts
     * itself; if the recorder is already null it shows an error toast and the loop ends.
     */
    private void updataRecoderData() {
        if (null != m_mediaRecorder) {
            int vol = m_mediaRecorder.getMaxAmplitude();
            m_volVolWaveView.updataVolValues(vol);
            m_handler.postDelayed(m_updataRecoderDataTimer, VOL_WAVE_FREQUENCY);
        } else {
            Toast.makeText(this, R.string.STRID_998_020, Toast.LENGTH_SHORT).show();
        }
    }

    private Runnable m_updataPlayDataTimer = new Runnable() {

        @Override
        public void run() {
            updataWaveData();
        }
    };

    /**
     * Used only on SDK 8 and below, where no Visualizer is created; each tick passes null to the
     * wave view, and the loop stops once releaseAboutMedia has nulled the player.
     */
    private void updataWaveData() {
        if (null != m_mediaPlayer) {
            m_volVolWaveView.updataVolValues(null);
            m_handler.postDelayed(m_updataPlayDataTimer, VOL_WAVE_FREQUENCY);
        }
    }

    private Runnable m_updataProgressDataTimer = new Runnable() {

        @Override
        public void run() {
            updataProgressData();
        }
    };

    /**
     * Every 20 ms, sets the ring to the elapsed ms; for example, 30 s into a recording it shows
     * 30000 of 120800. The loop ends only when resetVolView removes the callback.
     */
    private void updataProgressData() {
        if (null != m_volProgressView) {
            m_volProgressView.setCurPosition(System.currentTimeMillis() - m_startTime);
            m_handler.postDelayed(m_updataProgressDataTimer, VOL_PROGESS_FREQUENCY);
            Print.i(
                    TAG,
                    "updataProgressData   Cur=" + m_volProgressView.getCurPosition() + "/"
                            + m_volProgressView.getMaxPositon());
        }
    }

    private Runnable m_updataTextViewDataTimer = new Runnable() {

        @Override
        public void run() {
            updataTextViewData();
        }
    };
    /**
     * Formats elapsed time as mm:ss; for example, 75400 ms gives 75 s and "01:15". Recording stops
     * on its own at 120800 ms, and playback stops once elapsed time passes the player's duration.
     * Both stop cases return without reposting.
     */
    private void updataTextViewData() {
        m_curTime = System.currentTimeMillis() - m_startTime;
        long time = m_curTime / 1000;
        String timeStr = String.format("%02d", time / 60) + ":" + String.format("%02d", time % 60);
        m_curTimeTextView.setText(timeStr);

        if (m_cur_control == CONTROL_RECORD_ING && m_curTime >= VOL_MAX_LENGTH + VOL_MAX_FLOAT) {
            /* Record is over, auto stop */
            stopRecord();
            return;
        }

        if (m_cur_control == CONTROL_PLAY_ING && m_curTime > m_mediaPlayer.getDuration()) {
            /* Play is over, auto stop */
            stopPlay();
            return;
        }

        m_handler.postDelayed(m_updataTextViewDataTimer, TEXTVIEW_FREQUENCY);
    }

    /**
     * Cancels the play, record, progress and text loops before resetting both views, so no pending
     * tick redraws them after the reset.
     */
    private void resetVolView() {
        m_handler.removeCallbacks(m_updataPlayDataTimer);
        m_handler.removeCallbacks(m_updataRecoderDataTimer);
        m_handler.removeCallbacks(m_updataProgressDataTimer);
        m_handler.removeCallbacks(m_updataTextViewDataTimer);
        m_volProgressView.resetView();
        m_volVolWaveView.resetView();
    }
    
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.momn_audio_record_btn: {
                /* Start Record */
                startRecord();
            }
                break;
            case R.id.momn_audio_play_btn: {
                /* Start play */
                startPlay();
            }
                break;
            case R.id.momn_audio_record_stop_btn: {
                /* Stop Record */
                stopRecord();
            }
                break;
            case R.id.momn_audio_stopplay_btn: {
                /*stop play audio */
                stopPlay();
            }
                break;
            case R.id.momn_audio_del_btn: {
                /* delete record */
                delRecord();
            }
                break;
            case R.id.momn_audio_record_send_btn: {
                // The flag is set before sendRecord finishes the activity, so onDestroy keeps the
                // file that is handed back.
                m_usefulFile = true;
                sendRecord();
            }
                break;
            case R.id.momn_back_btn: {
                delRecordAndBack();
            }
                break;
        }
    }

    /**
     * Returns the clip path under the key "audio_filePath" as the RESULT_OK data; setResult
     * delivers it to whichever activity started this one for a result, regardless of the component
     * named in the intent.
     */
    private void sendRecord() {
        Intent intent = new Intent(this, MomentPostTextActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("audio_filePath", m_recordFilePath);
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /* Stop play audio */
    private void stopPlay() {
        // Acts only while a player exists, so a second call does nothing; visualizer capture is
        // turned off before the timers are cancelled and the player is released.
        if (null != m_mediaPlayer) {

            if (Build.VERSION.SDK_INT > 8) {
                mVisualizer.setEnabled(false);
                mVisualizer.setDataCaptureListener(null, 0, true, false);
            }
            resetVolView();

            releaseAboutMedia();

            refreshVolCtrolView(CONTROL_PLAY_END);
        }
    }

    /* Start Play record audio */
    private void startPlay() {
        // Reuses the player after reset or creates one, prepares it synchronously from the clip
        // file, and uses its duration for both the ring maximum and the total label; for example,
        // 83000 ms gives "/01:23". Each listed exception is only printed, leaving the state and
        // buttons unchanged.
        try {
            m_startTime = 0;
            m_curTime = 0;
            m_curTimeTextView.setText(CURTIME_DEFAULTSTR);
            m_totalTimeTextView.setVisibility(View.VISIBLE);
            if (null == m_mediaPlayer) {

                m_mediaPlayer = new MediaPlayer();
            } else {
                m_mediaPlayer.reset();
            }
            m_mediaPlayer.setDataSource(m_recordFilePath);
            m_mediaPlayer.prepare();
            m_mediaPlayer.setOnCompletionListener(this);
			if (Build.VERSION.SDK_INT > 8) {
            // The Visualizer attaches to the player's audio session, so it must be created after
            // prepare and before start.
            mVisualizer = new Visualizer(m_mediaPlayer.getAudioSessionId());
            mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            // Captures at half the maximum rate with the waveform off and FFT on, passing each FFT
            // byte array to the wave view; this replaces the timer loop used on older SDKs.
            mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                    m_volVolWaveView.updataVolValues(fft);
                }

                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, false, true);
            mVisualizer.setEnabled(true);
			}

            m_volProgressView.setMaxPostion(m_mediaPlayer.getDuration());
            
            int length = m_mediaPlayer.getDuration() / 1000;
            Print.i(TAG, "MeidaPlayer Duration = " + m_mediaPlayer.getDuration());
            m_recordedLengthStr = "/" + String.format("%02d", length / 60) + ":" + String.format("%02d", length % 60);
            m_totalTimeTextView.setText(m_recordedLengthStr);
            m_mediaPlayer.start();
            // The start time is taken right after start so the label and ring track actual
            // playback.
            m_startTime = System.currentTimeMillis();
			if (Build.VERSION.SDK_INT <= 8) {
            updataWaveData();
			}
            updataProgressData();

            updataTextViewData();
            refreshVolCtrolView(CONTROL_PLAY_ING);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /* Stop Record audio */
    private void stopRecord() {
        // Timers are cancelled before the recorder is released. Because m_curTime comes from the
        // last label tick, it can lag by up to 200 ms: under 1000 ms the clip is deleted and the
        // screen returns to CONTROL_INIT, otherwise the total label is hidden and
        // CONTROL_RECORD_END is shown.
        resetVolView();
        releaseAboutMedia();
        if (m_curTime < 1000) {
            /* less than one second, ignore */
            Toast.makeText(this, getString(R.string.STRID_067_023), Toast.LENGTH_SHORT).show();
            delFile();
            resetTimeText();
            refreshVolCtrolView(CONTROL_INIT);
        } else {
            m_totalTimeTextView.setVisibility(View.GONE);
            refreshVolCtrolView(CONTROL_RECORD_END);
        }
    }

    /* Start record audio */
    private void startRecord() {
        // Requires external storage and creates the record directory if missing. The file name is
        // the directory plus the current ms plus a suffix: AAC with ".mp3" by default, or AMR_WB
        // with another suffix for one device model. The MediaRecorder setters run in its required
        // order: source, format, encoder, output, prepare, start. IllegalStateException must be
        // caught before its superclass RuntimeException.
        try {
            if (!SDCardUtil.getExternalStorageCard()) {
                Print.w(TAG, "No SD Card,Check");
                Toast.makeText(this, getString(R.string.STRID_998_019), Toast.LENGTH_SHORT).show();
                return;
            }
            resetTimeText();
            m_recordFilePath = null;
            
            m_startTime = 0;
            m_curTime = 0;
            File f = new File(SDCardUtil.MOMENTS_AUDIOS_RECORD_PATH);
            if (!f.exists()) {
                f.mkdirs();
            }
            m_recordFilePath = SDCardUtil.MOMENTS_AUDIOS_RECORD_PATH + System.currentTimeMillis();
            if (null == m_mediaRecorder) {
                m_mediaRecorder = new MediaRecorder();
            } else {
                m_mediaRecorder.reset();
            }
            m_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            int audioEncoder = MediaRecorder.AudioEncoder.AAC;
            String posFix = ".mp3";
            if ("d530".equalsIgnoreCase(DeviceUtil.getDeviceModel().trim())) {
                posFix = ".xxx";
                audioEncoder = MediaRecorder.AudioEncoder.AMR_WB;
            }
            m_recordFilePath += posFix;
            File recordFile = new File(m_recordFilePath);
            Log.i(TAG, "Record File Path = " + m_recordFilePath);
            m_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            m_mediaRecorder.setAudioEncoder(audioEncoder);
            m_mediaRecorder.setOutputFile(recordFile.getAbsolutePath());
            m_mediaRecorder.setMaxDuration(VOL_MAX_LENGTH + VOL_MAX_FLOAT);
            m_mediaRecorder.prepare();
            m_volProgressView.setMaxPostion(VOL_MAX_LENGTH + VOL_MAX_FLOAT);
            m_mediaRecorder.start();
            // Timing starts after the recorder has started, and the three loops are then started
            // once each.
            m_startTime = System.currentTimeMillis();
            updataRecoderData();
            updataProgressData();
            updataTextViewData();
            refreshVolCtrolView(CONTROL_RECORD_ING);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.STRID_998_020, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.STRID_998_020, Toast.LENGTH_SHORT).show();
        }

    }


    /* Delete record and init view */
    private void delRecord() {
        // Playback is stopped first so the player is released before the dialog opens; the clip is
        // deleted only on OK, and the null cancel listener leaves it intact.
        if (CONTROL_PLAY_ING == m_cur_control) {
            stopPlay();
        }
        showAlertDialogWithOKAndCancel(getString(R.string.STRID_050_008), getString(R.string.STRID_067_039),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delFile();
                        resetVolView();
                        resetTimeText();
                        refreshVolCtrolView(CONTROL_INIT);
                    }
                }, null);
    }

    /* Delete all and back to previous activity */
    private void delRecordAndBack() {
        // Used by both the back button and onBackPressed. With no clip the activity finishes at
        // once; otherwise OK stops any ongoing recording, releasing the recorder, and then deletes
        // the file before finishing.
        if (CONTROL_PLAY_ING == m_cur_control) {
            stopPlay();
        }
        if (TextUtils.isEmpty(m_recordFilePath)) {
            finish();
            return;
        }
        showAlertDialogWithOKAndCancel(getString(R.string.STRID_000_050), getString(R.string.STRID_067_024),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (CONTROL_RECORD_ING == m_cur_control) {
                            stopRecord();
                        }
                        delFile();
                        finish();
                    }
                }, null);
    }

    /* Delete current record */
    private void delFile() {
        // Clearing the path makes repeated calls do nothing and tells later empty-path checks that
        // no clip exists.
        if (null != m_recordFilePath) {
            File f = new File(m_recordFilePath);
            if (f.exists()) {
                f.delete();
            }
            m_recordFilePath = null;
        }
    }

    @Override
    protected void onPause() {
        // Playback is only stopped and the clip kept, whereas a recording in progress is discarded
        // entirely; if stopRecord already discarded a clip under one second, the following calls
        // repeat the reset and delFile finds no path.
        if (CONTROL_PLAY_ING == m_cur_control) {
            stopPlay();
        } else if (CONTROL_RECORD_ING == m_cur_control) {
            stopRecord();
            resetTimeText();
            delFile();
            refreshVolCtrolView(CONTROL_INIT);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // If RECORD_AUDIO or WRITE_EXTERNAL_STORAGE is missing, this calls onBackPressed, which
        // runs delRecordAndBack and finishes at once when there is no clip.
        super.onResume();
        if (!checkPermission()) {
            onBackPressed();
            Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Keeps the file only when it was sent; any other clip is removed as the activity goes
        // away.
        if (!m_usefulFile && !TextUtils.isEmpty(m_recordFilePath)) {
            delFile();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        delRecordAndBack();
    }

    /**
     * Each object is released and its field nulled, so later calls and later null checks treat it
     * as gone; the player is stopped first only if it is playing, and an IllegalStateException is
     * swallowed.
     */
    private void releaseAboutMedia() {
        try {
            if (null != m_mediaPlayer) {
                if (m_mediaPlayer.isPlaying()) {
                    m_mediaPlayer.stop();
                }
                m_mediaPlayer.reset();
                m_mediaPlayer.release();
                m_mediaPlayer = null;
            }

            if (null != m_mediaRecorder) {
                m_mediaRecorder.reset();
                m_mediaRecorder.release();
                m_mediaRecorder = null;
            }
			
			if (Build.VERSION.SDK_INT > 8) {
            if (null != mVisualizer) {
                mVisualizer.setEnabled(false);
                mVisualizer.release();
                mVisualizer = null;
            }
            }
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Called by the player when playback ends; it repeats stopPlay's teardown of visualizer
     * capture, timers and player, then shows the play-end buttons.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Print.i(TAG, "onCompletion");
        if (Build.VERSION.SDK_INT > 8) {
            mVisualizer.setEnabled(false);
            mVisualizer.setDataCaptureListener(null, 0, true, false);
        }
        resetVolView();
        releaseAboutMedia();
        refreshVolCtrolView(CONTROL_PLAY_END);
    }

    /**
     * Treats any non-empty list returned for the two permissions as failure, and a null or empty
     * list as granted.
     */
    private boolean checkPermission() {
        List<String> list = PermissionUtil.checkPermission(this, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (list != null && list.size() > 0) {
            return false;
        } else {
            return true;
        }
    }
}
