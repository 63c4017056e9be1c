/*
 * Drives one MediaRecorder at a time through startRecording and stop, and reports through the base
 * Recorder's state and error setters. A start first stops any running recording and resets the
 * timing fields. It then creates the temp file and configures, prepares and starts the recorder; a
 * failure at any step sets an error and leaves mRecorder null. The start time, taken once
 * recording begins, feeds audioLength, progress and the final mSampleLength that stop computes.
 */
package com.elvefen.faces.android.ui.mms;

import android.media.MediaRecorder;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;

import java.io.File;
import java.io.IOException;

/**
 * The recorder of voice messages: records from the given audio source with MediaRecorder into a
 * new sample file in the app's cache. startRecording takes (output format, file extension, audio
 * source, audio encoder); with no arguments it records AAC from the microphone into an ".m4a" file.
 * Lengths are in whole seconds.
 */
public class AmrRecorder extends Recorder {

	private MediaRecorder mRecorder = null;
	private File mSampleFile = null;
	/**
	 * Wall-clock milliseconds when recording began; 0 means no recording has started since the
	 * last reset.
	 */
	private long mSampleStart = 0;
	/**
	 * Length in whole seconds of the last stopped recording, truncated, so 2.9 s gives 2.
	 */
	private int mSampleLength = 0;

	@Override
	public void startRecording(Object... objects) {
		int outputFormat = MediaRecorder.OutputFormat.MPEG_4;
		String extension = ".m4a";
		int audioSource = MediaRecorder.AudioSource.MIC;
		int audioEncoder = MediaRecorder.AudioEncoder.AAC;
		// With fewer than four arguments all of them are ignored and the defaults stay. The casts
		// throw ClassCastException if the argument types differ.
		if (objects != null && objects.length >= 4) {
			outputFormat = (Integer) objects[0];
			extension = (String) objects[1];
			audioSource = (Integer) objects[2];
			audioEncoder = (Integer) objects[3];
		}
		// Stopping first finishes any earlier recording and releases its recorder before the
		// timing fields are reset.
		stop();
		initRecordingParam();

		try {
			File dir = Freepp.context.getCacheDir();
			mSampleFile = File.createTempFile(SAMPLE_PREFIX, extension, dir);
		} catch (IOException e) {
			setError(SDCARD_ACCESS_ERROR);
			return;
		}

		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(audioSource);
			mRecorder.setOutputFormat(outputFormat);
			mRecorder.setAudioEncoder(audioEncoder);
			mRecorder.setOutputFile(mSampleFile.getAbsolutePath());
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException | RuntimeException e) {
			Print.e(TAG, "startRecording failed: " + e);
			setError(INTERNAL_ERROR);
			// reset and release free the native recorder after a failed configure or start; the
			// temp file created above is left in place.
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
			return;
		}
		mSampleStart = System.currentTimeMillis();
		setState(RECORDING_STATE);
	}

	@Override
	public void initRecordingParam() {
		mSampleStart = 0;
		mSampleLength = 0;
	}

	@Override
	public void stop() {
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// Stopping right after the start leaves no valid file.
			Print.w(TAG, "stop: " + e);
		}
		mRecorder.release();
		mRecorder = null;
		// Guarded so a stop without a start timestamp keeps the previous length instead of
		// measuring from zero.
		if (mSampleStart > 0) {
			mSampleLength = (int) ((System.currentTimeMillis() - mSampleStart) / 1000);
		}
		setState(IDLE_STATE);
	}

	@Override
	public int audioLength() {
		// While recording, the length is counted live from the start time; after stop it is the
		// stored mSampleLength.
		if (mRecorder != null && mSampleStart > 0) {
			return (int) ((System.currentTimeMillis() - mSampleStart) / 1000);
		}
		return mSampleLength;
	}

	@Override
	public long sampleStart() {
		return mSampleStart;
	}

	@Override
	public File sampleFile() {
		return mSampleFile;
	}

	@Override
	public int sampleLength() {
		return mSampleLength;
	}

	@Override
	public int getMaxAmplitude() {
		return mRecorder == null ? 0 : mRecorder.getMaxAmplitude();
	}

	@Override
	public int progress() {
		// While recording this equals audioLength. Outside RECORDING_STATE it is 0, while
		// audioLength still returns the last length.
		return mState == RECORDING_STATE ? (int) ((System.currentTimeMillis() - mSampleStart) / 1000) : 0;
	}
}
