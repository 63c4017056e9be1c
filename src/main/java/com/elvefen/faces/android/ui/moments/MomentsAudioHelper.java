/*
 * One process-wide instance owns at most one MediaPlayer and one Visualizer, and startAudio always
 * stops the previous playback first, so a new row silences the old one. While playing, a
 * main-thread Runnable rewrites the time text every 200 ms from the wall-clock time since start,
 * and the Visualizer feeds FFT bytes to the wave view. Completion and a failed start both go
 * through stopAudio. The setters let a rebound row take over the time text, wave view and callback
 * of the running playback.
 */
package com.elvefen.faces.android.ui.moments;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.Print;

/**
 * Plays one moment's audio attachment at a time for the moment lists. The row that shows the
 * playing moment hands over its time text and wave view; the time text counts down the seconds
 * left and the wave view follows the sound. The row's callback is told when playback ends.
 */
public class MomentsAudioHelper implements MediaPlayer.OnCompletionListener {

    private static final String TAG = MomentsAudioHelper.class.getSimpleName();
    /**
     * Milliseconds between rewrites of the time text.
     */
    private static final int TEXTVIEW_FREQUENCY = 200;

    /**
     * The row showing the playing moment; told when the audio has played to its end.
     */
    public interface AudioCallback {
        void setOnCompletionListener();
    }

    private static MomentsAudioHelper instance;

    /**
     * Bound to the main looper so the countdown touches views on the UI thread whatever thread
     * calls startAudio.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private MediaPlayer m_mediaPlayer;
    private Visualizer m_visualizer;
    private TextView m_timeTextView;
    private ColumnAudioPlayerView m_audioPlayerView;
    private AudioCallback m_audioCallback;
    private int m_duration;
    private long m_startTime;

    private MomentsAudioHelper() {
    }

    /**
     * Synchronized so two threads asking at once get the same instance.
     */
    public static synchronized MomentsAudioHelper getInstance() {
        if (instance == null) {
            instance = new MomentsAudioHelper();
        }
        return instance;
    }

    /**
     * Stops whatever is playing and plays the file at path; duration is the attachment's length in
     * seconds, counted down in timeTextView.
     */
    public void startAudio(String path, int duration, TextView timeTextView, ColumnAudioPlayerView playerView,
            AudioCallback callback) {
        // Runs before the fields change, so it resets the previous row's wave view rather than the
        // new one's.
        stopAudio();
        m_duration = duration;
        m_timeTextView = timeTextView;
        m_audioPlayerView = playerView;
        m_audioCallback = callback;
        try {
            m_mediaPlayer = new MediaPlayer();
            m_mediaPlayer.setDataSource(path);
            // prepare is synchronous; a bad path or file throws here and lands in the catch.
            m_mediaPlayer.prepare();
            m_mediaPlayer.setOnCompletionListener(this);
            startVisualizer();
            m_mediaPlayer.start();
            // Taken right after start so the countdown begins at the full duration.
            m_startTime = System.currentTimeMillis();
            m_handler.post(m_updateTimeTask);
        } catch (Exception e) {
            Print.w(TAG, "startAudio -- play failed. info=" + e.getMessage());
            // Releases the half-built player and visualizer, so isPlaying turns false.
            stopAudio();
        }
    }

    private void startVisualizer() {
        try {
            m_visualizer = new Visualizer(m_mediaPlayer.getAudioSessionId());
            // Index 1 of the range is the largest capture size the device allows.
            m_visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            m_visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                    if (m_audioPlayerView != null) {
                        m_audioPlayerView.updateVolValues(fft);
                    }
                }

                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, false, true);
            m_visualizer.setEnabled(true);
        } catch (Exception e) {
            // Without a visualizer the audio still plays; the wave view stays flat.
            Print.w(TAG, "startVisualizer -- no visualizer. info=" + e.getMessage());
            m_visualizer = null;
        }
    }

    /**
     * Stops and releases the player; the wave view is cleared. Does nothing when idle.
     */
    public void stopAudio() {
        // Removed first so the countdown stops writing once the player is gone; the time text
        // keeps its last value.
        m_handler.removeCallbacks(m_updateTimeTask);
        if (m_visualizer != null) {
            m_visualizer.setEnabled(false);
            m_visualizer.release();
            m_visualizer = null;
        }
        if (m_mediaPlayer != null) {
            try {
                // stop throws IllegalStateException when the player never started, e.g. after
                // setDataSource failed; release still runs.
                m_mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Print.w(TAG, "stopAudio -- player was not started");
            }
            m_mediaPlayer.release();
            m_mediaPlayer = null;
        }
        if (m_audioPlayerView != null) {
            m_audioPlayerView.resetView();
        }
    }

    public boolean isPlaying() {
        // True from startAudio's try block until stopAudio, including the moment before start, not
        // only while sound is heard.
        return m_mediaPlayer != null;
    }

    /**
     * The seconds left of the playing audio as mm:ss; the whole duration when nothing plays.
     */
    public String getCurrentPlayTime() {
        int left = m_duration;
        if (isPlaying()) {
            // Whole elapsed seconds are subtracted: duration 30 after 12.5 s leaves 18; Math.max
            // keeps the value at 0 if playback outlasts the duration.
            left = m_duration - (int) ((System.currentTimeMillis() - m_startTime) / 1000);
        }
        return DateUtil.getStandardTime(Math.max(left, 0));
    }

    public TextView getTimeTextView() {
        return m_timeTextView;
    }

    public void setTimeTextView(TextView timeTextView) {
        m_timeTextView = timeTextView;
    }

    public void setAudioPlayerView(ColumnAudioPlayerView audioPlayerView) {
        m_audioPlayerView = audioPlayerView;
    }

    public void setAudioCallback(AudioCallback audioCallback) {
        m_audioCallback = audioCallback;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stops first so the callback sees isPlaying false.
        stopAudio();
        if (m_audioCallback != null) {
            m_audioCallback.setOnCompletionListener();
        }
    }

    private final Runnable m_updateTimeTask = new Runnable() {
        @Override
        public void run() {
            if (m_timeTextView != null) {
                m_timeTextView.setText(getCurrentPlayTime());
            }
            // Reposts itself every 200 ms until stopAudio removes it.
            m_handler.postDelayed(this, TEXTVIEW_FREQUENCY);
        }
    };
}
