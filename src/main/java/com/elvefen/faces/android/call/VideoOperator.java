/*
 * Holds the static state for a call's video: encoder and decoder enable flags, the current camera
 * index, and the preview size and frame rate. startEncoder sets the encoder flag, goes back to the
 * front camera when switching is possible, and asks CallManager to start local video for the
 * current call. Of the stop methods, only stopEncoder tells CallManager and CurrentCall. setCamera
 * counts the device's cameras first, which sets mCurrentCam and the switch flag that startEncoder
 * and switchCamera read.
 */
package com.elvefen.faces.android.call;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.quarovex.freeppstreamsdk.impl.FreeppStreamSDKImpl;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;

import java.util.Iterator;

public class VideoOperator {

	private static final String TAG = "VideoOperator";
	/**
	 * Volatile, so a write on one thread is seen by readers on other threads.
	 */
	private static volatile boolean IS_ENABLE_ENCODER = false;
	private static volatile boolean IS_ENABLE_DECODER = false;

	public static final int DEV_VIDEO_INPUT = 4;
	public static final int DEV_VIDEO_OUTPUT = 3;
	public static final int DEV_VIDEO_BOTH = 5;
	public static final int DEV_VIDEO_STOP_ONLEY = 6;

	/**
	 * Camera indices passed to Camera.open and to the stream and call setCamera methods.
	 */
	private static final int CAMERABACK = 0;
	private static final int CAMERAFRONT = 1;
	private static int FRAME_RATE = 15;
	private static int mCurrentCam = CAMERAFRONT;

	private static boolean mIsCanSwitchCamera;

	/**
	 * Defaults to 176x144; computerCamerInfor overwrites these with the closest supported preview
	 * size.
	 */
	public static int mHeight = 144;

	public static int mWidth = 176;

	public static boolean isEnableEncoder() {
		return IS_ENABLE_ENCODER;
	}

	public static boolean isEnableDecoder() {
		return IS_ENABLE_DECODER;
	}

	public static void addRemoteView(SurfaceView surfaceView) {

	}

	/**
	 * Returns true only on API levels above 8 with more than one camera reported by
	 * Camera.getNumberOfCameras.
	 */
	public static boolean iSCanSupportSwitchCamera() {
		if (Build.VERSION.SDK_INT > 8) {
			if (Camera.getNumberOfCameras() > 1) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	public static void switchCamera() {
		if (!IS_ENABLE_ENCODER) {
			Print.w(TAG, "ENCODER was not open.");
			return;
		}

		// Toggles between the two indices, so a third camera is never selected.
		if (CAMERAFRONT == mCurrentCam) {
			FreeppStreamSDKImpl.getInstance().setCamera(CAMERABACK);
			mCurrentCam = CAMERABACK;
		} else {
			FreeppStreamSDKImpl.getInstance().setCamera(CAMERAFRONT);
			mCurrentCam = CAMERAFRONT;
		}
	}

	public static void setRot() {
	}

	public static void configVideo() {
		Print.i(TAG, "mWidth = " + mWidth + ", mHeight = " + mHeight + ", FRAME_RATE = " + FRAME_RATE);
		int width = mWidth;
		int height = mHeight;
	}

	/**
	 * getCameraInfo must run first so mCurrentCam reflects the camera count before it is handed to
	 * CallManager.
	 */
	public static void setCamera() {
		getCameraInfo();
		CallManager.getInstance().setCamera(mCurrentCam);
	}

	public static void resetCamera() {
		Print.d(TAG, "resetCamera");
	}

	private static void computerCamerInfor() {
		// Picks the preview frame rate closest to 15 and the preview size closest to QCIF (176x144)
		Camera camera = null;
		try {
			// Camera.open(int) needs API level 9, so older levels open the default camera.
			if (Build.VERSION.SDK_INT > 8)
				camera = Camera.open(mCurrentCam);
			else {
				camera = Camera.open();
			}
			if (camera != null) {
				Camera.Parameters arameters = camera.getParameters();
				Iterator<Integer> isstItor = arameters.getSupportedPreviewFrameRates().iterator();
				int distance = Integer.MAX_VALUE;
				while (isstItor.hasNext()) {
					Integer integer = isstItor.next();
					int currentInterval = Math.abs(integer.intValue() - 15);
					// Ties prefer the lower rate, whatever the list order: with 10 and 20 (both 5
					// away), 10 wins.
					if (currentInterval < distance) {
						FRAME_RATE = integer.intValue();
						distance = Math.abs(integer.intValue() - 15);
					} else if (currentInterval == distance && integer.intValue() < 15) {
						FRAME_RATE = integer.intValue();
					}
				}
				// Only a list with nothing below 15 can land here: if only 30 is supported, 30 is
				// closest and is then clamped to 15. An empty list leaves FRAME_RATE unchanged.
				if (FRAME_RATE > 15) {
					FRAME_RATE = 15;
				}

				distance = Integer.MAX_VALUE;
				Iterator<Camera.Size> sizeItor = arameters.getSupportedPreviewSizes().iterator();
				while (sizeItor.hasNext()) {
					Camera.Size size = (Camera.Size) sizeItor.next();
					Print.v(TAG, "width = " + size.width + ", height = " + size.height);
					// Compares pixel area, not the sides: 160x120 is 19200, which is 6144 below
					// 25344, and an exact 176x144 gives 0. Equal distances prefer the smaller
					// area.
					int preSize = size.width * size.height;
					int currentIterval = preSize - 176 * 144;
					if (Math.abs(currentIterval) < distance) {
						mHeight = size.height;
						mWidth = size.width;
						distance = Math.abs(currentIterval);
					} else if (Math.abs(currentIterval) == distance && preSize < 176 * 144) {
						mHeight = size.height;
						mWidth = size.width;
					}
				}
			} else {
				Print.e(TAG, "Camera is not found.");
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Released in finally so the camera is freed even after an exception.
			if (camera != null)
				camera.release();
		}
	}

	private static int getCameraInfo() {
		Print.d(TAG, "Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT);
		int mCameraNum = 1;
		// API level 8 or lower assumes one camera. Level 21 and up reads the CameraManager id list
		// and falls back to 2 if that throws. Any count other than 1, including 0, picks the front
		// camera and enables switching.
		if (Build.VERSION.SDK_INT <= 8) {
			mCameraNum = 1;
		} else if (Build.VERSION.SDK_INT >= 21) {
			// Freepp.context must be non-null here, since this line sits outside the try.
			CameraManager manager = (CameraManager) Freepp.context.getSystemService(Context.CAMERA_SERVICE);
			try {
				mCameraNum = manager.getCameraIdList().length;
			} catch (Exception e) {
				e.printStackTrace();
				mCameraNum = 2;
			}
		} else {
			mCameraNum = Camera.getNumberOfCameras();
		}
		Print.d(TAG, "mCameraNum : " + mCameraNum);

		if (mCameraNum == 1) {
			mIsCanSwitchCamera = false;
			mCurrentCam = CAMERABACK;
		} else {
			mIsCanSwitchCamera = true;
			mCurrentCam = CAMERAFRONT;
		}
		return mCurrentCam;

	}

	public static void stopVideoEngine() {
		stopDecoder();
	}

	public static void startDecoder() {
		IS_ENABLE_DECODER = true;
		Print.d(TAG, "begin startDecoder");
		Print.d(TAG, "end startDecoder");
	}

	public static void stopDecoder() {
		// Guarded, so repeated stops are no-ops.
		if (IS_ENABLE_DECODER) {
			IS_ENABLE_DECODER = false;
			Print.d(TAG, "begin stopDecoder");
			Print.d(TAG, "end stopDecoder");
		}
	}

	public static void startEncoder() {
		IS_ENABLE_ENCODER = true;
		Print.d(TAG, "begin startEncoder");
		// mIsCanSwitchCamera is set only by getCameraInfo, so it keeps its default false until
		// setCamera has run.
		if (mIsCanSwitchCamera) {
			mCurrentCam = CAMERAFRONT;
			resetCamera();
		}
		// Local video starts only when a call id exists, but the local video state is set to true
		// either way.
		if (!TextUtils.isEmpty(CurrentCall.getCallId())) {
			int ret = CallManager.getInstance().startLocalVideo(CurrentCall.getCallId());
			FileLog.log(TAG, " startLocalVideo ret=" + ret);
		}
		CurrentCall.setLocalVideoState(true);
	}

	public static void stopEncoder(int reason) {
		if (IS_ENABLE_ENCODER) {
			IS_ENABLE_ENCODER = false;
			Print.d(TAG, "begin stopEncoder");
			int ret = CallManager.getInstance().stopLocalVideo(CurrentCall.getCallId(), reason);
			FileLog.log(TAG, " stopEncoder ret=" + ret);
			Print.d(TAG, "end stopEncoder");
			CurrentCall.setLocalVideoState(false);
		}
	}

	/**
	 * Clears the flag without calling CallManager or updating CurrentCall.
	 */
	public static void stopEncoderOnly() {
		if (IS_ENABLE_ENCODER) {
			IS_ENABLE_ENCODER = false;
			Print.d(TAG, "begin stopEncoderOnly");
			Print.d(TAG, "end stopEncoderOnly");
		}
	}

	public static void stopEncoderForce() {
		Print.d(TAG, "begin stopEncoderForce");
		IS_ENABLE_ENCODER = false;
		Print.d(TAG, "end stopEncoderForce");
	}

	/**
	 * Clears both flags without stopping anything in CallManager.
	 */
	public static void restoreSigin() {
		IS_ENABLE_ENCODER = false;
		IS_ENABLE_DECODER = false;
	}

	public static int getCameraState() {
		return mCurrentCam;
	}
}
