/*
 * Static wrapper around one FreePPJNI engine that starts and stops local capture (device code 4)
 * and remote rendering (code 3) for the call number mIaxNo. setVideoEngine and setIaxNo must come
 * first, because most engine calls return early while the engine is null or mIaxNo is negative.
 * setCamera picks the camera, then the supported frame rate and preview size nearest 15 fps and
 * 176x144; configVideo passes these on to the engine. The two static flags record what has been
 * started, so the normal stop calls act only once.
 */
package com.quarovex.freeppmobile.android.call;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceView;

import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.jni.FreePPJNI;

import java.util.List;

@SuppressLint("NewApi")
public class VideoOperator {

	private static final String TAG = VideoOperator.class.getSimpleName();
	/**
	 * Set by the start calls and cleared by the stops; restoreSigin clears both without telling
	 * the engine.
	 */
	private static volatile boolean IS_ENABLE_ENCODER = false;
	private static volatile boolean IS_ENABLE_DECODER = false;
	private static int FRAME_RATE = 15;
	
	public static final int DEV_VIDEO_INPUT=4;
	public static final int DEV_VIDEO_OUTPUT=3;
	public static final int DEV_VIDEO_BOTH=5;
	public static final int DEV_VIDEO_STOP_ONLEY=6;
	
	private static FreePPJNI mVideoEngine = null;

	/**
	 * Any negative value counts as unset for the guards in the engine-facing methods.
	 */
	private static volatile int mIaxNo = -1;
	
	public static void setVideoEngine(FreePPJNI engine) {
		mVideoEngine = engine;
	}

	public static boolean isEnableEncoder() {
		return IS_ENABLE_ENCODER;
	}

	public static boolean isEnableDecoder() {
		return IS_ENABLE_DECODER;
	}

	public static void setIaxNo(int x) {
		mIaxNo = x;
	}

	/**
	 * Stays 176x144 until computerCamerInfor replaces it with the closest supported preview size.
	 */
	public static int mWidth = 176;
	public static int mHeight = 144;

	private static final int CAMERABACK = 0x00;

	private static final int CAMERAFRONT = 0x01;

	/**
	 * getCameraInfo overwrites this: index 0 when there is one camera, index 1 otherwise.
	 */
	private static int mCurrentCam = CAMERAFRONT;
	
	private static boolean mIsCanSwitchCamera = false;

	/**
	 * On API level 8 or lower, only one camera is assumed, so the result is false there.
	 */
	public static boolean iSCanSupportSwitchCamera(){
		boolean ret = false;
		int 		mCameraNum=1;
		if ( android.os.Build.VERSION.SDK_INT >  8){
		 mCameraNum=Camera.getNumberOfCameras();
		if(mCameraNum>1){
			ret = true;
		}
		}
		return ret;
	}
	
	/**
	 * Toggles between index 1 and index 0 only while the encoder runs and getCameraInfo has found
	 * more than one camera.
	 */
	public static void switchCamera() {

		if (!IS_ENABLE_ENCODER) {
			Print.w(TAG, "ENCODER was not open.");
			return ;
		}

		if (mIsCanSwitchCamera) {
			if (CAMERAFRONT == mCurrentCam) {
				mVideoEngine.SetCamera(mIaxNo, CAMERABACK);
				mCurrentCam = CAMERABACK;
			} else {
				mVideoEngine.SetCamera(mIaxNo, CAMERAFRONT);
				mCurrentCam = CAMERAFRONT;
			}

		}
	}

	public static void configVideo() {
		if (mVideoEngine == null || mIaxNo < 0) {
			return;
		}
		
		Print.i(TAG, "mIaxNo = " + mIaxNo + ", mWidth = " + mWidth
				+ ", mHeight = " + mHeight + ", FRAME_RATE = " + FRAME_RATE);
		
		// Anything larger than 352x288 is capped to 352x288
		if (mWidth * mHeight > 101376) {
			// For example, 640x480 (307200) is sent as 352x288, while 176x144 (25344) is sent
			// unchanged.
			mVideoEngine.ConfigVideo(mIaxNo, 352, 288, FRAME_RATE, 1);
		} else {
			mVideoEngine.ConfigVideo(mIaxNo, mWidth, mHeight,
					FRAME_RATE, 1);
		}

	}

	public static void setRot() {

		if (mVideoEngine == null || mIaxNo < 0) {
			return;
		}

		// Rotation is always 0 here and is sent without mIaxNo.
		mVideoEngine.SetRotation(0);
	}

	/**
	 * The order matters: getCameraInfo chooses mCurrentCam, and computerCamerInfor then opens that
	 * camera.
	 */
	public static void setCamera() {
		if (mVideoEngine == null || mIaxNo < 0) {
			return;
		}
		getCameraInfo();
		computerCamerInfor();
	}

	public static void resetCamera() {
		if (mVideoEngine == null || mIaxNo < 0) {
			return;
		}
		Print.d(TAG, "resetCamera");
		mVideoEngine.SetCamera(mIaxNo, mCurrentCam);

	}

	public static void addRemoteView(SurfaceView remoteView) {
		if (mVideoEngine == null || mIaxNo < 0) {
			return;
		}

		mVideoEngine.AddRemoteRenderer(mIaxNo, remoteView);

	}

	/**
	 * Opens the chosen camera only to read its parameters, and the finally block releases it on
	 * every path. An exception mid-way can leave the frame rate updated but the size unchanged.
	 */
	private static void computerCamerInfor() {

		Camera camera = null;

		try {
			if (Build.VERSION.SDK_INT > 8) {
				camera = Camera.open(mCurrentCam);
			} else {
				camera = Camera.open();
			}

			if (camera == null) {
				Print.e(TAG, "Camera is not found.");
				return;
			}
			
			Camera.Parameters parameters = camera.getParameters();
			List<Integer> frameRates = parameters
					.getSupportedPreviewFrameRates();
			int baseFps = 15;
			int fpsdifference = Integer.MAX_VALUE;
			// Nearest to 15 wins, and on a tie the lower rate wins in either order; for example,
			// rates 10, 20 and 30 give 10. An empty list keeps the previous FRAME_RATE.
			for (Integer frameRate : frameRates) {
				if (Math.abs(frameRate - baseFps) < fpsdifference) {
					FRAME_RATE = frameRate;
					fpsdifference = Math.abs(frameRate - baseFps);
				} else if (Math.abs(frameRate - baseFps) == fpsdifference) {
					if (frameRate < baseFps) {
						FRAME_RATE = frameRate;
					}

				}

			}
			
			// For example, a camera offering only 30 ends up with 15.
			if(FRAME_RATE > 15){
				FRAME_RATE = 15;
			}
			
			int base_resolution = 144*176;
			
			int difference = Integer.MAX_VALUE;
			
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			// Applies the same nearest-with-lower-tie rule to area against 25344; for example,
			// 160x120 (off by 6144) beats 320x240 (off by 51456).
			for (Camera.Size size : sizes) {
				Print.v(TAG, "width = " + size.width + ", height = "
						+ size.height);
				int area = size.width * size.height;
				if (Math.abs(area - base_resolution) < difference) {
					mHeight = size.height;
					mWidth = size.width;
					difference = Math.abs(area - base_resolution);
				} else if (Math.abs(area - base_resolution) == difference) {
					if (area < base_resolution) {
						mHeight = size.height;
						mWidth = size.width;
					}
				}
			}
 
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (camera != null) {
				camera.release();
			}
		}

	}

	/**
	 * One camera selects the back index and turns switching off. Any other count, including the
	 * API-8 fallback only when the count is 1, selects the front index and allows switching.
	 */
	private static int getCameraInfo() {
		int mCameraNum=1;
		if ( android.os.Build.VERSION.SDK_INT >  8){
		 mCameraNum=Camera.getNumberOfCameras();
		}
		if (mCameraNum == 1) {
			mIsCanSwitchCamera = false;
			mCurrentCam = CAMERABACK;
		} else {
			mIsCanSwitchCamera = true;
			mCurrentCam = CAMERAFRONT;
		}

		return mCurrentCam;
	}

	/**
	 * Stops the decoder before the encoder; each stop does nothing unless its flag is set.
	 */
	public static void stopVideoEngine() {
		stopDecoder();
		stopEncoder();
	}

	public static void startDecoder() {

		if (mVideoEngine == null || mIaxNo < 0) {
			return;
		}
		
		IS_ENABLE_DECODER = true;
		Print.d(TAG, "begin startDecoder");
		mVideoEngine.StartVideo(mIaxNo, DEV_VIDEO_OUTPUT);
		Print.d(TAG, "end startDecoder");
	}

	public static void stopDecoder() {
		
		if (mVideoEngine == null || mIaxNo < 0) {
			return;
		}
		
		if (IS_ENABLE_DECODER) {
			IS_ENABLE_DECODER = false;
			Print.d(TAG, "begin stopDecoder");
			mVideoEngine.StopVideo(mIaxNo, DEV_VIDEO_OUTPUT);
			Print.d(TAG, "end stopDecoder");
		}

	}

	public static void startEncoder() {
		if (mVideoEngine == null || mIaxNo < 0) {
			return;
		}
		IS_ENABLE_ENCODER = true;
		Print.d(TAG, "begin startEncoder");
		
		// When switching is possible, each start returns to the front camera and pushes it to the
		// engine before capture begins.
		if(mIsCanSwitchCamera){
			mCurrentCam = CAMERAFRONT;
			resetCamera();
			
		}
		
		mVideoEngine.StartVideo(mIaxNo, DEV_VIDEO_INPUT);
		Print.d(TAG, "end startEncoder");

	}

	public static void stopEncoder() {
		if (mVideoEngine == null || mIaxNo < 0) {
			return;
		}

		if (IS_ENABLE_ENCODER) {
			IS_ENABLE_ENCODER = false;
			Print.d(TAG, "begin stopEncoder");
			mVideoEngine.StopVideo(mIaxNo, DEV_VIDEO_INPUT);
			Print.d(TAG, "end stopEncoder");
		}

	}
	/**
	 * Clears the same encoder flag as stopEncoder but sends device code 6 instead of 4.
	 */
	public static void stopEncoderOnly() {
		if (mVideoEngine == null || mIaxNo < 0) {
			return;
		}

		if (IS_ENABLE_ENCODER) {
			IS_ENABLE_ENCODER = false;
			Print.d(TAG, "begin stopEncoderOnly");
			mVideoEngine.StopVideo(mIaxNo, DEV_VIDEO_STOP_ONLEY);
			Print.d(TAG, "end stopEncoderOnly");
		}

	}
	
	/**
	 * Unlike stopEncoder, sends the stop even when the flag is already false.
	 */
	public static void stopEncoderForce() {
		if (mVideoEngine == null || mIaxNo < 0) {
			return;
		}
		Print.d(TAG, "begin stopEncoderForce");
		IS_ENABLE_ENCODER = false;
		mVideoEngine.StopVideo(mIaxNo, DEV_VIDEO_INPUT);
		Print.d(TAG, "end stopEncoderForce");

	}
	
	/**
	 * Resets only the local flags, so the following stop calls become no-ops until a start sets
	 * them again.
	 */
	public static void restoreSigin(){
		IS_ENABLE_ENCODER = false;
		IS_ENABLE_DECODER = false;
	}
}
