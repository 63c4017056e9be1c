/*
 * Abstract base for audio recorders: subclasses supply recording, sample and amplitude methods,
 * while this class keeps the state and forwards state changes and error codes to one optional
 * listener. mState is static, so its value is shared by every Recorder instance.
 */
package com.quarovex.freeppmobile.android.ui.mms;

import java.io.File;

public abstract class Recorder {

	static final String TAG = "Recorder";
	static final String SAMPLE_PREFIX = "mms_recording";
	
	public interface OnStateChangedListener {
		public void onStateChanged(int state);

		public void onError(int error);
	}

	// Errors
	public static final int NO_ERROR = 0;
	public static final int SDCARD_ACCESS_ERROR = 1;
	public static final int INTERNAL_ERROR = 2;
	public static final int UNSUPPORTED_FORMAT = 3;
	
	private OnStateChangedListener mOnStateChangedListener = null;
	
	public abstract long sampleStart();

	public abstract int audioLength();

	public abstract int progress();

	public abstract int sampleLength();

	public abstract File sampleFile();
	
	public abstract void startRecording(Object... objs);
	
	public abstract void stop();
	
	public abstract int getMaxAmplitude();
	
	public abstract void initRecordingParam();
	
	public void setOnStateChangedListener(OnStateChangedListener listener) {
		mOnStateChangedListener = listener;
	}
	
	// Recorder state
	public static final int IDLE_STATE = 1;
	public static final int RECORDING_STATE = 2;
	public static int mState = IDLE_STATE; 
	
	
	public int state() {
		return mState;
	}
	
	/**
	 * Notifies only on an actual change, so setting RECORDING_STATE twice fires one callback.
	 */
	protected void setState(int state) {
		if (state != mState) {
			mState = state;
			signalStateChanged(mState);
		}
	}
	
	protected void signalStateChanged(int state) {
		if (mOnStateChangedListener != null)
			mOnStateChangedListener.onStateChanged(state);
	}
	
	/**
	 * Passes one of the error codes above to the listener; with no listener set the error is
	 * dropped.
	 */
	protected void setError(int error) {
		if (mOnStateChangedListener != null)
			mOnStateChangedListener.onError(error);
	}
}
