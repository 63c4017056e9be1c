package com.elvefen.faces.android.ui.mms;

import java.io.File;

/**
 * Base class for a recorder. State is kept in a static field, so every instance and its listeners
 * share a single recording state.
 */
public abstract class Recorder
{
    static final String TAG = "Recorder";

    static final String SAMPLE_PREFIX = "mms_recording";

    public static final int IDLE_STATE = 1;

    public static final int RECORDING_STATE = 2;

    /**
     * Static and public, so RecordPopupWindow.stopRecorderDialog reads it directly. A change made
     * through one instance is seen by all of them.
     */
    public static int mState = IDLE_STATE;

    /**
     * An interface for listeners to implement recording state changes. Called
     * whenever the state of the recorder changes, including when there's an
     * error.
     */
    public interface OnStateChangedListener
    {
        public void onStateChanged(int state);

        public void onError(int error);
    }

    public static final int NO_ERROR = 0x00;

    public static final int SDCARD_ACCESS_ERROR = 0x01;

    public static final int INTERNAL_ERROR = 0x02;

    public static final int UNSUPPORTED_FORMAT = 0x03;

    private OnStateChangedListener mOnStateChangedListener = null;

    /**
     * Sets a registered listener to be informed of state/error changes.
     */
    public void setOnStateChangedListener(OnStateChangedListener listener)
    {
        mOnStateChangedListener = listener;
    }

    /**
     * Starts/initiates a recording for the active recorder instance.
     */
    public abstract void startRecording(Object... objects);

    public abstract void initRecordingParam();

    /**
     * Stops the current recording.
     */
    public abstract void stop();

    /**
     * Returns the current recorder state.
     */
    public int state()
    {
        return mState;
    }

    /**
     * Returns the length of the audio recording.
     */
    public abstract int audioLength();

    /**
     * Returns the time at which the current recording started, in
     * milliseconds.
     */
    public abstract long sampleStart();

    /**
     * Returns a File object of the current or last sample file.
     */
    public abstract File sampleFile();

    /**
     * Returns the length of the current sample file.
     */
    public abstract int sampleLength();

    /**
     * Returns the maximum amplitude recorded.
     */
    public abstract int getMaxAmplitude();

    public abstract int progress();

    protected void setState(int state)
    {
        // A repeated state is dropped, so listeners get one callback per real transition. This
        // keeps the wake lock from being acquired twice.
        if (state == mState)
            return;

        mState = state;
        signalStateChanged(mState);
    }

    protected void signalStateChanged(int state)
    {
        if (mOnStateChangedListener != null)
            mOnStateChangedListener.onStateChanged(state);
    }

    /**
     * Errors go only to the listener and do not change mState. Subclasses must call setState
     * themselves to leave RECORDING_STATE.
     */
    protected void setError(int error)
    {
        if (mOnStateChangedListener != null)
            mOnStateChangedListener.onError(error);
    }

}
