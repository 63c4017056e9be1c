/*
 * Shows a camera preview and either takes a JPEG photo when the record button is tapped or records
 * an MP4 while it is held, then offers play, retry, OK or cancel. When the surface is created,
 * initCamera opens the camera, picks and caches the video, preview and picture sizes, applies the
 * parameters and starts the preview and the orientation listener. A long press hands the unlocked
 * camera to a MediaRecorder, and stopRecord stops the recorder, releases the camera and asks
 * MediaUtils for a thumbnail. The shared field path holds the newest video or photo file and is
 * returned as the "filename" extra on OK. mOrientation, kept by the orientation listener, sets the
 * JPEG rotation.
 */
package com.elvefen.faces.android.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.DeviceUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.ScreenUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * @title 视屏预览Activity
 */
public class VideoRecoderActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Orders camera sizes by height and then by width, both ascending, so 640x480 sorts before
	 * 720x480 and both before 1280x720. After sorting, the search for height 720 in initCamera
	 * finds the narrowest size with that height.
	 */
	public class CameraAscendSizeComparator implements
			Comparator<android.hardware.Camera.Size> {
		@Override
		public int compare(android.hardware.Camera.Size first,
				android.hardware.Camera.Size second) {
			if (first.height == second.height) {
				if (first.width == second.width)
					return 0;
				else if (first.width > second.width)
					return 1;
				else
					return -1;
			} else if (first.height > second.height)
				return 1;
			else
				return -1;
		}
	}

	private static final String TAG = VideoRecoderActivity.class
			.getSimpleName();

	/**
	 * Set by surfaceCreated and surfaceChanged, and reused by retry, camera switching and
	 * playback; it stays null until the surface exists.
	 */
	private SurfaceHolder mSurfaceHolder;

	private SurfaceView mSurfaceview;
	private ImageView mIvBack;
	private TakePhotoButton mBtnRecord;

	private Camera mCamera = null;

	/**
	 * Starts as the screen width, giving a square preview, and is then recomputed in initCamera
	 * from the chosen video size.
	 */
	private int surfaceviewHight;
	private MediaRecorder mRecorder;
	private MediaPlayer mMediaPlayer = null;
	private ImageView mBtnCameraSwitch;
	/**
	 * True from the start of startRecord until stopRecord; it keeps a second start or a stray stop
	 * from reaching the recorder, and it is reset if prepare fails.
	 */
	private boolean mStartedFlag = false;
	private boolean mIsPlay = false;

	private RelativeLayout mRLOk;
	private TextView mTxPlay;
	private TextView mTxRetry;
	private TextView mTxOk;
	private int timer = 0;
	private int maxSec = 10;
	/**
	 * Cleared while a capture is pending and set again by surfaceChanged or after a JPEG is saved,
	 * so only one takePicture runs at a time.
	 */
	private boolean safeToTakePicture = false;
	private int screenWidth;
	/**
	 * Passed to Camera.open as the camera id; it is toggled between the back and front facing
	 * constants, and 1 selects the front-camera rotation branches.
	 */
	private int cameraFacingCurrent = 0;
	private ImageView ivFlash;
	private LinearLayout llFlash;
	private TextView txFlashAuto;
	private TextView txFlashOpen;
	private TextView txFlashClose;
	private boolean llFlashShow = false;
	private LinearLayout mllTakeArea;
	private String flashMode = "auto";

	private RelativeLayout rlTakeControl;

	private TextView mTvRecordTip;

	private LinearLayout llTakeBtn;

	private LinearLayout llFlashArea;

	private TextView txCancel;

	private LinearLayout llPreview;

	private String imgPath;

	/**
	 * Written by startRecord with the video file and by jpegCallback with the photo file; read by
	 * playback and by the OK result.
	 */
	private String path;

	private OrientationEventListener mOrEventListener;

	private Context mContext;

	/**
	 * Device orientation snapped to 0, 90, 180 or 270 by the orientation listener.
	 */
	private int mOrientation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without camera hardware the activity finishes before any layout is set, so none of the
		// view fields are assigned.
		if (!DeviceUtil.checkCameraHardware()) {
			finish();
			return;
		}
		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// getStringExtra returns null when the intent has no "camera_path" extra; this value is
		// the destination of photos.
		mCameraPath = getIntent().getStringExtra("camera_path");
		setContentView(R.layout.activity_video_recoder);
		mContext = this;
		cameraFacingCurrent = 0;
		flashMode = "auto";
		llFlashShow = false;
		findViews();
	}

	private void findViews() {
		llTakeBtn = (LinearLayout) findViewById(R.id.ll_take_btn);
		rlTakeControl = (RelativeLayout) findViewById(R.id.rl_take_control);
		llFlashArea = (LinearLayout) findViewById(R.id.ll_flash_area);
		llPreview = (LinearLayout) findViewById(R.id.ll_preview);
		mSurfaceview = (SurfaceView) findViewById(R.id.mSurfaceview);
		// Makes the preview square (height equal to screen width) until initCamera knows the video
		// size; layout params are only reassigned when they differ.
		ViewGroup.LayoutParams lp = mSurfaceview.getLayoutParams();
		screenWidth = ScreenUtil.getInstance().getWidth();
		surfaceviewHight = screenWidth;
		if (lp.height != surfaceviewHight) {
			lp.height = surfaceviewHight;
			mSurfaceview.setLayoutParams(lp);
		}
		mBtnCameraSwitch = (ImageView) findViewById(R.id.mBtnCameraSwitch);
		mBtnCameraSwitch.setOnClickListener(this);
		ivFlash = (ImageView) findViewById(R.id.iv_flash);
		llFlash = (LinearLayout) findViewById(R.id.ll_flash);
		txFlashAuto = (TextView) findViewById(R.id.tx_flash_auto);
		txFlashOpen = (TextView) findViewById(R.id.tx_flash_open);
		txFlashClose = (TextView) findViewById(R.id.tx_flash_close);
		ivFlash.setOnClickListener(this);
		txFlashAuto.setOnClickListener(this);
		txFlashOpen.setOnClickListener(this);
		txFlashClose.setOnClickListener(this);
		txCancel = (TextView) findViewById(R.id.tx_cancel);
		txCancel.setOnClickListener(this);
		mllTakeArea = (LinearLayout) findViewById(R.id.ll_take_area);
		mTvRecordTip = (TextView) findViewById(R.id.mTvRecordTip);
		mBtnRecord = (TakePhotoButton) findViewById(R.id.mBtnRecord);
		mRLOk = (RelativeLayout) findViewById(R.id.rl_ok);
		mTxPlay = (TextView) findViewById(R.id.tx_play);
		mTxRetry = (TextView) findViewById(R.id.tx_retry);
		mTxRetry.setOnClickListener(this);
		mTxOk = (TextView) findViewById(R.id.tx_ok);
		mTxOk.setOnClickListener(this);
		mMediaPlayer = new MediaPlayer();
		SurfaceHolder holder = mSurfaceview.getHolder();
		holder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// Any failure while opening or configuring the camera finishes the activity.
				try {
					mSurfaceHolder = holder;
					initCamera(holder);
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				// Reapplies the JPEG rotation for the current orientation and allows captures from
				// then on.
				mSurfaceHolder = holder;
				updateCameraOrientation();
				safeToTakePicture = true;
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Recording is stopped before the camera is released because the recorder is using
				// that camera; releaseCamera does nothing if stopRecord already released it.
				stopRecord();
				releaseCamera();

			}
		});
		// Push buffers are what older platform versions need for a camera preview surface; newer
		// versions ignore this call.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// A tap takes a photo, a long press starts recording, and both releasing the button and
		// the listener's onFinish lead to stopRecord.
		mBtnRecord.setOnProgressTouchListener(new TakePhotoButton.OnProgressTouchListener() {
			@Override
			public void onClick(TakePhotoButton btn) {
				takePicture();
			}

			@Override
			public void onLongClickUp(TakePhotoButton btn) {
				onFinish();
			}

			@Override
			public void onFinish() {
				stopRecord();
			}

			@Override
			public void onProgressTime(int time) {

			}

			@Override
			public void onLongClick(TakePhotoButton btn) {
				mBtnRecord.start();
				startRecord();
			}
		});
		mTxPlay.setOnClickListener(this);
	}

	private CameraAscendSizeComparator ascendSizeComparator = new CameraAscendSizeComparator();
	private String mCameraPath = "";
	private String strCaptureFilePath = Environment.getExternalStorageDirectory().getPath()
			+ File.separator + "Video";
	private Camera.Size localPictureSize;
	private Camera.Size localvideoSize;
	private Camera.Size localPreviewSize;

	private void initCamera(SurfaceHolder holder) throws IOException {
		// Frees any camera already held, so reopening for a camera switch or a retry does not fail
		// because the device is in use.
		releaseCamera();
		mCamera = Camera.open(cameraFacingCurrent);
		// Sizes are chosen on the first open and cached. Switching cameras clears the cache, so
		// they are chosen again for the newly opened camera.
		if (localvideoSize == null) {
			List<Camera.Size> videoSizes = mCamera.getParameters()
					.getSupportedVideoSizes();
			Collections.sort(videoSizes, ascendSizeComparator);
			for (int i = 0; i < videoSizes.size(); i++) {
				android.hardware.Camera.Size size = videoSizes.get(i);
				Log.e(TAG, "videoSizes: width=" + size.width + "height="
						+ size.height);
			}

			// The code below requires at least one supported video size with a height of 720; it
			// takes the first one, which is the narrowest after sorting.
			for (android.hardware.Camera.Size size : videoSizes) {
				if (size.height == 720) {
					localvideoSize = size;
					break;
				}
			}
			Log.e(TAG,
					"localvideoSize: width=" + localvideoSize.width + "height="
							+ localvideoSize.height);
			// Camera sizes are landscape and the preview is rotated by 90 degrees, so the portrait
			// view height is the screen width times width/height. Multiplying first keeps the
			// precision: with screen width 1080 and 1280x720, 1080*1280/720 = 1920.
			surfaceviewHight = screenWidth * localvideoSize.width
					/ (localvideoSize.height);
			ViewGroup.LayoutParams lp = mSurfaceview.getLayoutParams();
			if (lp.height != surfaceviewHight) {
				lp.height = surfaceviewHight;
				mSurfaceview.setLayoutParams(lp);
			}
			ViewGroup.LayoutParams lpfl = llFlashArea.getLayoutParams();
			ViewGroup.LayoutParams lptl = mllTakeArea.getLayoutParams();
			// The take area gets the screen height left under a square of the screen width and the
			// flash bar; for example, 1920 - 1080 - 120 = 720.
			int hight = ScreenUtil.getInstance().getHeight() - screenWidth
					- lpfl.height;

			// New params replace the view's old ones and pin the take area to the bottom of its
			// RelativeLayout parent.
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
					screenWidth, hight);
			rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			mllTakeArea.setLayoutParams(rp);
		}
		if (localPreviewSize == null) {
			List<Camera.Size> previewSizes = mCamera.getParameters()
					.getSupportedPreviewSizes();
			Collections.sort(previewSizes, ascendSizeComparator);
			for (int i = 0; i < previewSizes.size(); i++) {
				android.hardware.Camera.Size size = previewSizes.get(i);
				Log.e(TAG, "previewSizes: width=" + size.width + "height="
						+ size.height);
			}

			// Preview and picture sizes are matched to the video size, exactly if possible and
			// otherwise by the nearest aspect ratio, so all three share a frame shape.
			localPreviewSize = getCloselyPreSize(localvideoSize.width,
					localvideoSize.height, previewSizes);
			Log.e(TAG,
					"localPreviewSize: width=" + localPreviewSize.width
							+ "height=" + localPreviewSize.height);
		}
		if (localPictureSize == null) {
			List<Camera.Size> pictureSizes = mCamera.getParameters()
					.getSupportedPictureSizes();
			Collections.sort(pictureSizes, ascendSizeComparator);
			for (int i = 0; i < pictureSizes.size(); i++) {
				android.hardware.Camera.Size size = pictureSizes.get(i);
				Log.e(TAG, "pictureSizes: width=" + size.width + "height="
						+ size.height);
			}
			localPictureSize = getCloselyPreSize(localvideoSize.width,
					localvideoSize.height, pictureSizes);
			Log.e(TAG,
					"localPictureSize: width=" + localPictureSize.width
							+ "height=" + localPictureSize.height);
		}

		// Shows the landscape sensor image upright in the portrait layout; the JPEG rotation is
		// set on its own below.
		mCamera.setDisplayOrientation(90);
		mCamera.setPreviewDisplay(holder);
		Camera.Parameters params = mCamera.getParameters();
		// The sensor is 90 degrees off from the device, so mOrientation 0 gives 90, 180 gives 270
		// and 270 wraps to 0. For the front camera 90 and 270 are swapped, so mOrientation 0 gives
		// 270.
		int rotation = mOrientation + 90 == 360 ? 0 : mOrientation + 90;
		if (cameraFacingCurrent == 1) {
			if (rotation == 90) {
				rotation = 270;
			} else if (rotation == 270) {
				rotation = 90;
			}
		}
		Log.e(TAG,
				"rotation=" + rotation + "mOrientation=" + mOrientation);
		params.setRotation(rotation);
		// flashMode keeps the user's last choice, so it still applies after a camera switch or a
		// reopen.
		params.setFlashMode(flashMode);
		params.setPreviewSize(localPreviewSize.width, localPreviewSize.height);
		params.setPictureSize(localPictureSize.width, localPictureSize.height);
		params.setPictureFormat(ImageFormat.JPEG);
		params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		mCamera.setParameters(params);
		mCamera.startPreview();
		mCamera.cancelAutoFocus();
		// Each call disables the previous listener, then creates and enables a new one.
		startOrientationChangeListener();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only playback stops here; the camera is released through surfaceDestroyed when the
		// surface goes away.
		stopPlay();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the recorder before the camera it uses, and disables the listener so no
		// orientation callbacks arrive after destruction.
		releaseMediaRecorder();
		releaseCamera();
		releaseMediaPlayer();
		if (mOrEventListener != null) {
			mOrEventListener.disable();
		}
	}

	private void startRecord() {
		if (!mStartedFlag) {
			if (mCamera != null) {
				// Unlocking lets MediaRecorder take over the camera; the camera is locked again if
				// prepare fails.
				mCamera.unlock();
			}
			mStartedFlag = true;
			mRLOk.setVisibility(View.INVISIBLE);
			mTxPlay.setVisibility(View.INVISIBLE);
			llTakeBtn.setVisibility(View.VISIBLE);
			rlTakeControl.setVisibility(View.VISIBLE);
			mRecorder = new MediaRecorder();
			mRecorder.reset();
			mRecorder.setCamera(mCamera);
			// MediaRecorder needs this order: sources, then output format, then encoders and video
			// settings, then output file and prepare; calling them out of order throws an
			// IllegalStateException.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mRecorder
					.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			CamcorderProfile mProfile = CamcorderProfile
					.get(CamcorderProfile.QUALITY_480P);
			// Records at the 720-height size chosen in initCamera; the bit rate is 2 * 1024 * 1024
			// = 2,097,152 bits per second.
			mRecorder.setVideoSize(localvideoSize.width, localvideoSize.height);
			Log.e(TAG, "vide Width=" + mProfile.videoFrameWidth
					+ "video Height=" + mProfile.videoFrameHeight);
			mRecorder.setVideoEncodingBitRate(2 * 1024 * 1024);
			// The hint is fixed by which camera is open (270 for the front, 90 for the back), not
			// by mOrientation, and tells players how to rotate the video.
			if (cameraFacingCurrent == 1) {
				mRecorder.setOrientationHint(270);
			} else {
				mRecorder.setOrientationHint(90);
			}
			// Recording is capped at 30 * 1000 ms, which is 30 seconds.
			mRecorder.setMaxDuration(30 * 1000);
			path = Environment.getExternalStorageDirectory().getPath() + File.separator + "Video";
			if (path != null) {
				File dir = new File(path);
				if (!dir.exists()) {
					// mkdir creates only the last directory level.
					dir.mkdir();
				}
				// The file name comes from getDate, so it changes each second.
				path = dir.getAbsolutePath() + "/" + getDate() + ".mp4";
				mRecorder.setOutputFile(path);
				try {
					mRecorder.prepare();
				} catch (IOException e) {
					e.printStackTrace();
					releaseMediaRecorder();
					if (mCamera != null) {
						mCamera.lock();
					}
					mStartedFlag = false;
					return;
				}
				mRecorder.start();
			}
		}
	}

	private void stopRecord() {
		if (mStartedFlag) {
			mStartedFlag = false;
			mRLOk.setVisibility(View.VISIBLE);
			mTxPlay.setVisibility(View.VISIBLE);
			llTakeBtn.setVisibility(View.INVISIBLE);
			rlTakeControl.setVisibility(View.INVISIBLE);
			// stop has to come before reset and release to finish the MP4 file; the camera is then
			// released too, so a retry has to reopen it.
			mRecorder.stop();
			mRecorder.reset();
			releaseMediaRecorder();
			releaseCamera();
			// Asks MediaUtils for a frame image of the new video and stores that file's path in
			// imgPath when it is delivered.
			MediaUtils
					.getImageForVideo(path,
							new MediaUtils.OnLoadVideoImageListener() {
								@Override
								public void onLoadImage(File file) {
									imgPath = file.getAbsolutePath();
								}
							});
		}
	}

	private void stopPlay() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
	}

	/**
	 * Plays the file in path on the same surface the preview used; the camera was released by
	 * stopRecord, so the surface is free for the player.
	 */
	private void playRecord() {
		mTxPlay.setVisibility(View.INVISIBLE);
		if (mMediaPlayer == null)
			mMediaPlayer = new MediaPlayer();
		// reset returns a reused player to the idle state so that setDataSource is accepted on
		// repeated plays.
		mMediaPlayer.reset();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setDisplay(mSurfaceHolder);
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mTxPlay.setVisibility(View.VISIBLE);
			}
		});
		// prepareAsync returns at once and playback starts only in onPrepared; when playback
		// completes, the play button is shown again.
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mMediaPlayer.start();
			}
		});
		try {
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			// Nulling the field makes playRecord build a fresh player next time.
			mMediaPlayer = null;
		}
	}

	private void releaseMediaRecorder() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// The preview is stopped before release; nulling the field is how the rest of the code
			// tells that the camera is closed.
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * 获取时间
	 */
	public String getDate() {
		// Calendar.MONTH is zero-based, hence the +1 below; HOUR is the 12-hour field, and the
		// numbers are joined without padding or separators, so the string's length varies.
		Calendar ca = Calendar.getInstance();
		int year = ca.get(Calendar.YEAR);
		int month = ca.get(Calendar.MONTH);
		int day = ca.get(Calendar.DATE);
		int minute = ca.get(Calendar.MINUTE);
		int hour = ca.get(Calendar.HOUR);
		int second = ca.get(Calendar.SECOND);
		return "" + year + (month + 1) + day + hour + minute + second;
	}

	private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
		}
	};
	private Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};

	/**
	 * Decodes the JPEG bytes and re-encodes them at quality 100 into mCameraPath, then points path
	 * at it, allows the next capture and shows the OK bar with play hidden. On any exception the
	 * stack trace is printed and the UI stays as it was.
	 */
	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
			Bitmap bitmap = null;
			try {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				File strCaptureFile = new File(mCameraPath);
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(strCaptureFile));
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
				bos.close();
				path = mCameraPath;
				safeToTakePicture = true;
				mRLOk.setVisibility(View.VISIBLE);
				mTxPlay.setVisibility(View.GONE);
				llTakeBtn.setVisibility(View.INVISIBLE);
				rlTakeControl.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Only the JPEG callback is passed. The flag is cleared right after the call, so taps made
	 * before the callback runs are ignored.
	 */
	private void takePicture() {
		if (mCamera != null) {
			try {
				if (safeToTakePicture) {
					mCamera.takePicture(null, null, jpegCallback);
					safeToTakePicture = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The preview callback converts one NV21 frame to a quality-80 JPEG, saves it under the Video
	 * directory with a getDate name, and then removes itself so that only one frame is saved.
	 */
	private void getPreViewImage() {
		mCamera.setErrorCallback(new Camera.ErrorCallback() {
			@Override
			public void onError(int error, Camera camera) {
				FileLog.log(TAG, error + "");
			}
		});
		mCamera.setPreviewCallback(new android.hardware.Camera.PreviewCallback() {

			@Override
			public void onPreviewFrame(byte[] data, android.hardware.Camera p1) {
				android.hardware.Camera.Size size = p1.getParameters()
						.getPreviewSize();
				try {
					YuvImage image = new YuvImage(data, ImageFormat.NV21,
							size.width, size.height, null);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					image.compressToJpeg(new Rect(0, 0, size.width,
							size.height), 80, stream);
					Bitmap bmp = BitmapFactory.decodeByteArray(
							stream.toByteArray(), 0, stream.size());
					String filepath = Environment.getExternalStorageDirectory().getPath()
							+ File.separator + "Video" + "/" + getDate()
							+ ".jpg";
					ImageUtil.saveBitmap(bmp, filepath);
					ImageUtil.safeReleaseBitmap(bmp);
					stream.close();
					mCamera.setPreviewCallback(null);
				} catch (Exception ex) {
				}
			}
		});
	}

	public void rotateMyBitmap(Bitmap bmp) {
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		Bitmap rotaBitmap = Bitmap.createBitmap(bmp.getWidth(),
				bmp.getHeight(), Bitmap.Config.ARGB_8888);
		rotaBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
				bmp.getHeight(), matrix, true);
	}

	/**
	 * Angles are snapped to the nearest quarter turn: 50 gives 90, 300 gives 270, 320 and 30 give
	 * 0, and ORIENTATION_UNKNOWN (-1) falls through to 0. The camera is only updated when the
	 * bucket changes.
	 */
	private void startOrientationChangeListener() {
		if (mOrEventListener != null) {
			mOrEventListener.disable();
		}
		mOrEventListener = new OrientationEventListener(mContext) {
			@Override
			public void onOrientationChanged(int rotation) {
				if (((rotation >= 0) && (rotation <= 45)) || (rotation > 315)) {
					rotation = 0;
				} else if ((rotation > 45) && (rotation <= 135)) {
					rotation = 90;
				} else if ((rotation > 135) && (rotation <= 225)) {
					rotation = 180;
				} else if ((rotation > 225) && (rotation <= 315)) {
					rotation = 270;
				} else {
					rotation = 0;
				}
				Log.e(TAG,
						"rotation=" + rotation + "mOrientation=" + mOrientation);
				if (rotation == mOrientation) {
					return;
				}
				mOrientation = rotation;
				updateCameraOrientation();
			}
		};
		mOrEventListener.enable();
	}

	/**
	 * Uses the same rotation mapping as initCamera; the null check covers callbacks that arrive
	 * after the camera was released.
	 */
	private void updateCameraOrientation() {
		if (mCamera != null) {
			Camera.Parameters pams = mCamera.getParameters();
			int rotation = mOrientation + 90 == 360 ? 0 : mOrientation + 90;
			if (cameraFacingCurrent == 1) {
				if (rotation == 90) {
					rotation = 270;
				} else if (rotation == 270) {
					rotation = 90;
				}
			}
			Log.e(TAG, "mCamera------------------"
					+ "rotation=" + rotation
					+ "mOrientation=" + mOrientation);
			pams.setRotation(rotation);
			mCamera.setDisplayOrientation(90);
			mCamera.setParameters(pams);
		}
	}

	private void updateMediaRecordeOrientation() {
		if (mRecorder != null) {
			int rotation = 180;
			if (cameraFacingCurrent == 1) {
				rotation = 180;
			}
			Log.e(TAG, "MediaRecorde-----------------------"
					+ "rotation=" + rotation + "mOrientation="
					+ mOrientation);
			mRecorder.setOrientationHint(180);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tx_ok:
			// the photo taken or the video recorded last
			setResult(Activity.RESULT_OK, new Intent().putExtra("filename", path));
			finish();
			break;
		case R.id.tx_retry:
			// After a video the camera was released by stopRecord, so it is reopened with the
			// cached sizes; after a photo it is still open but its preview stopped when the
			// picture was taken, so only the preview is restarted.
			releaseMediaPlayer();
			if (mCamera == null) {
				try {
					initCamera(mSurfaceHolder);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				mCamera.startPreview();
			}
			mRLOk.setVisibility(View.INVISIBLE);
			llTakeBtn.setVisibility(View.VISIBLE);
			rlTakeControl.setVisibility(View.VISIBLE);
			break;
		case R.id.tx_play:
			playRecord();
			break;
		case R.id.mBtnCameraSwitch:
			// The new value is the id that initCamera passes to Camera.open.
			if (cameraFacingCurrent == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraFacingCurrent = Camera.CameraInfo.CAMERA_FACING_FRONT;
			} else {
				cameraFacingCurrent = Camera.CameraInfo.CAMERA_FACING_BACK;
			}
			localvideoSize = null;
			localPreviewSize = null;
			localPictureSize = null;
			try {
				initCamera(mSurfaceHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case R.id.iv_flash:
			llFlashShow = !llFlashShow;
			if (llFlashShow) {
				llFlash.setVisibility(View.VISIBLE);
			} else {
				llFlash.setVisibility(View.GONE);
			}
			break;
		// Stores the mode, highlights the chosen option and closes the menu; an open camera gets
		// the mode at once, and otherwise initCamera applies it at the next open.
		case R.id.tx_flash_auto:
		case R.id.tx_flash_close:
		case R.id.tx_flash_open:
			if (v.getId() == R.id.tx_flash_open) {
				flashMode = Camera.Parameters.FLASH_MODE_ON;
				txFlashAuto.setTextColor(Color.parseColor("#FFFFFF"));
				txFlashClose.setTextColor(Color.parseColor("#FFFFFF"));
				txFlashOpen.setTextColor(Color.parseColor("#FFCC00"));
			} else if (v.getId() == R.id.tx_flash_close) {
				flashMode = Camera.Parameters.FLASH_MODE_OFF;
				txFlashAuto.setTextColor(Color.parseColor("#FFFFFF"));
				txFlashClose.setTextColor(Color.parseColor("#FFCC00"));
				txFlashOpen.setTextColor(Color.parseColor("#FFFFFF"));
			} else {
				flashMode = Camera.Parameters.FLASH_MODE_AUTO;
				txFlashAuto.setTextColor(Color.parseColor("#FFCC00"));
				txFlashClose.setTextColor(Color.parseColor("#FFFFFF"));
				txFlashOpen.setTextColor(Color.parseColor("#FFFFFF"));
			}
			llFlash.setVisibility(View.GONE);
			llFlashShow = false;
			if (mCamera != null) {
				Camera.Parameters params = mCamera.getParameters();
				params.setFlashMode(flashMode);
				mCamera.setParameters(params);
			}
			break;
		case R.id.tx_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	/**
	 * Returns an exact width-and-height match if there is one; otherwise it returns the size whose
	 * width/height ratio is nearest to the requested one, preferring the wider size on a tie. It
	 * returns null for an empty list.
	 */
	protected android.hardware.Camera.Size getCloselyPreSize(int screenWidth,
			int screenHeight, List<android.hardware.Camera.Size> preSizeList) {

		int ReqTmpWidth;
		int ReqTmpHeight;
			ReqTmpWidth = screenWidth;
			ReqTmpHeight = screenHeight;

		// 先查找preview中是否存在与surfaceview相同宽高的尺寸
		for (android.hardware.Camera.Size size : preSizeList) {
			if ((size.width == ReqTmpWidth) && (size.height == ReqTmpHeight)) {
				return size;
			}
		}

		// 得到与传入的宽高比最接近的size
		float reqRatio = ((float) ReqTmpWidth) / ReqTmpHeight;
		float curRatio, deltaRatio;
		float deltaRatioMin = Float.MAX_VALUE;
		android.hardware.Camera.Size retSize = null;

		for (android.hardware.Camera.Size size : preSizeList) {
			curRatio = ((float) size.width) / size.height;
			deltaRatio = Math.abs(reqRatio - curRatio);
			// && binds tighter than ||; the first size always passes the < test against
			// Float.MAX_VALUE, so retSize is never read while still null.
			if (deltaRatio < deltaRatioMin || deltaRatio == deltaRatioMin
					&& size.width > retSize.width) {
				deltaRatioMin = deltaRatio;
				retSize = size;
			}
		}

		return retSize;
	}
}
