/*
 * Shows an active video call by taking the shared local and remote SurfaceViews from ViERenderer,
 * moving them into this layout, and wiring header and footer controls for mute, camera switch,
 * screenshot, hangup and stopping video. A Handler bound to this activity toggles and auto-hides
 * the controls: a touch-up sends message 0, and message 1, posted five seconds later, hides them.
 * Message 111112 goes to mUiHandler on each resume and again one second after each signal update.
 * Screenshots save the latest frame passed to onCallback, and the frame listener is registered
 * only between onResume and onPause. The hangup and stop paths clear the listener and the frame
 * before finishing.
 */
package com.quarovex.freeppmobile.android.ui.call;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.call.CallAudioHelper;
import com.quarovex.freeppmobile.android.call.CallManager;
import com.quarovex.freeppmobile.android.call.CurrentCall;
import com.quarovex.freeppmobile.android.call.IaxOperator;
import com.quarovex.freeppmobile.android.call.State;
import com.quarovex.freeppmobile.android.call.VideoOperator;
import com.quarovex.freeppmobile.android.call.VideoUtil;
import com.elvefen.faces.android.call.blue.BluetoothManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.DeviceUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.SDCardUtil;
import com.quarovex.freeppmobile.jni.ViERenderer;
import com.quarovex.freeppmobile.jni.ViESurfaceRenderer;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class VideoCallActivity extends BaseCallActivity implements Handler.Callback, ViESurfaceRenderer.onTackPictureListener {
	private static final String TAG = VideoCallActivity.class.getSimpleName();
	
	public static final int FLAG_HOMEKEY_DISPATCHED = 0x80000000;
	
	private SurfaceView mLocalSurfaceView;
	private SurfaceView mRemoteSurfaceView;
	
	private RelativeLayout mRemoteContainerView;
	
	private RelativeLayout mRootLayout;
	
	/**
	 * Container for the local preview surface and its tip overlay; initView sizes it with width
	 * and height swapped.
	 */
	private RelativeVideoView local_video;
	private Chronometer mChronometer;
	
	/**
	 * Set in onCreate to 1.25 times mLocalVideoWidth, for example 360 when the width is 288.
	 */
	private int mLocalVideoHeight;
  
	private int mLocalVideoWidth;

	/**
	 * Created during construction, so its messages run on the main thread and reach handleMessage
	 * below: 0 toggles the controls and 1 hides them.
	 */
	private Handler handler = new Handler(this);
	private LinearLayout mute;
	private ImageView mSignal;
	private Button mScreenshot;
	private ImageView muteImage;
	/**
	 * Local copy of the mute state, seeded from CurrentCall in findView and flipped by the mute
	 * button before it is pushed to CallManager.
	 */
	private boolean isMute = false;
	private Toast mToast;
	/**
	 * Most recent frame from the renderer callback; the screenshot thread reads it, and hangup,
	 * stop video and onDestroy set it to null.
	 */
	private Bitmap mBitmap;
	private Button mScreenSwitch;
	private RelativeLayout local_video_tip;
	private TextView mCallQuality;
	/**
	 * Reused for the debug call-quality text so each update does not allocate a new builder.
	 */
	private StringBuilder infor = new StringBuilder();
	private TextView mNetWorkTip;
	private AudioManager mAudioManager;
	/**
	 * Speaker state before this screen changed it; when false, onResume turns the speaker on and
	 * onPause turns it off again.
	 */
	private boolean isSpeakerOn;
	private View header;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Print.d(TAG, "========VideoCallActivity onCreate");

		// When finish is called from onCreate, Android skips onStart and onResume, so the views
		// below are never looked up.
		if (null == Freepp.context) {
			finish();
		} else {
			// Lets the call appear over the lock screen and keeps the display on for the whole
			// call.
			getWindow()
					.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			this.setContentView(R.layout.call_video);
			
			int display_wight =  getWindowManager().getDefaultDisplay().getWidth(); 
			// Example: a display 1080 wide gives 1080 * 0.8 / 3 = 288 for the width and 288 * 1.25
			// = 360 for the height.
			mLocalVideoWidth = (int) (display_wight *0.8/3);
			mLocalVideoHeight = (int) (mLocalVideoWidth*1.25);
			
			// findView must run first because initView reads the views and the header it assigns.
			findView();
			initView();
			
			mAudioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
			
			// With a Bluetooth headset active, the speaker counts as already on, so onResume and
			// onPause leave the speakerphone alone.
			if(BluetoothManager.getInstance().isBlueHeaderStart()){
				isSpeakerOn =true;
			}else{
				isSpeakerOn = mAudioManager.isSpeakerphoneOn();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void initView() {
	
		Print.d(TAG, "localVideoHeight = " + mLocalVideoHeight + ", localVideoWidth = " + mLocalVideoWidth);
		// The surfaces are not attached in the idle case; onResume then finishes the activity.
		if (State.IDLE == CallManager.getInstance().getCallState()) {
			Print.w(TAG, "initView but call state was idle.");
		} else {
			// The width comes from the height value and the height from the width value, so the
			// 288 and 360 example gives a 360 by 288 landscape preview.
			ViewGroup.LayoutParams p = local_video.getLayoutParams();
			p.width = mLocalVideoHeight;
			p.height = mLocalVideoWidth;
			local_video.setLayoutParams(p);
			local_video_tip.setLayoutParams(new RelativeLayout.LayoutParams(mLocalVideoHeight,mLocalVideoWidth));
			// header was inflated without a parent in findView, so it joins the view tree only
			// here.
			mRootLayout.addView(header);
			
			Print.d(TAG, "=========================init view ==========================");
			// The base comes from CurrentCall, so the elapsed time continues rather than
			// restarting when this activity is recreated.
			mChronometer.setBase(CurrentCall.getDisplayTimeBase());
			mChronometer.start();
			

			// The renderer hands back the same surface each time, and it may still sit in an
			// earlier layout; addView throws if a view already has a parent, so it is detached
			// first.
			mLocalSurfaceView = ViERenderer.GetLocalView();
			ViewParent vp = mLocalSurfaceView.getParent();
			if (null != vp && vp instanceof RelativeLayout) {
				((RelativeLayout) vp).removeView(mLocalSurfaceView);
			}

			// Draws the local preview above the remote surface, which fills the background.
			mLocalSurfaceView.setZOrderMediaOverlay(true);
			local_video.addView(mLocalSurfaceView);
			// Added after the surface so the tip is drawn on top of the preview.
			local_video.addView(local_video_tip);
			
			mRemoteSurfaceView = ViERenderer.GetRemoteView();
			ViewParent vp1 = mRemoteSurfaceView.getParent();
			if (null != vp1) {
				if (vp1 instanceof RelativeLayout) {
					((RelativeLayout) vp1).removeView(mRemoteSurfaceView);
				}
			}

			mRemoteContainerView.addView(mRemoteSurfaceView);

			// auto-hide the controls after 5 seconds
			handler.sendEmptyMessageDelayed(1, 5000);
		}
	}
	
	private void hideLocalTipView(){
		local_video_tip.setVisibility(View.GONE);
	}
	
	private void hideRemoteTipView(){
		findViewById(R.id.remote_video_tip).setVisibility(View.GONE);
	} 

	@Override
	protected void updateSignalLevel(int lv) {
		super.updateSignalLevel(lv);
		updateVideoSignalLevel(lv);
	}

	/**
	 * Maps levels 0 to 6 onto four icons, for example 4 gives ic_call_signal_3; any other value
	 * leaves the icon unchanged. The next refresh is scheduled on every call until the activity is
	 * finishing.
	 */
	@Override
	public void updateVideoSignalLevel(int lv) {
		if (!isFinishing()) {
			int rId = -1;
			// schedule the next signal level refresh
			mUiHandler.sendEmptyMessageDelayed(111112,
					1000);
			switch (lv) {
			case 0:
				rId = R.drawable.ic_call_signal_1;
				break;
			case 1:
			case 2:
				rId = R.drawable.ic_call_signal_2;
				break;
			case 3:
			case 4:
				rId = R.drawable.ic_call_signal_3;
				break;
			case 5:
			case 6:
				rId = R.drawable.ic_call_signal_4;
				break;

			default:
				break;
			}

			// rId stays -1 only for levels outside 0 to 6.
			if (-1 != rId) {
				mSignal.setBackgroundResource(rId);
			}
		}
	}

	private void findView() {
		// Views inside header must be looked up through header, because it is not yet in the
		// activity's tree.
		mRemoteContainerView = (RelativeLayout) findViewById(R.id.removte_video);
		
		mRootLayout = (RelativeLayout) findViewById(R.id.root);
		header = getLayoutInflater().inflate(R.layout.call_video_title, null);
       
		local_video = (RelativeVideoView) findViewById(R.id.local_video);		
		// The tip is inflated from its own layout and attached to local_video in initView.
		local_video_tip = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.video_local_tip, null).findViewById(R.id.local_video_tip);
		
		// Tapping the preview starts the encoder only when it is off, hides the tip, and sets the
		// IAX video flag to 1.
		local_video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!VideoOperator.isEnableEncoder()) {
					local_video_tip.setVisibility(View.GONE);
					VideoOperator.startEncoder();
					IaxOperator.setVideoEnableFlag(1);
				}
			}
		});

		muteImage = (ImageView) header.findViewById(R.id.mute_image);
		isMute = CurrentCall.isMute();
		if (isMute) {
			muteImage.setImageResource(R.drawable.mute_selected);
		} else {
			muteImage.setImageResource(R.drawable.mute_normal);
		}

		mute = (LinearLayout) header.findViewById(R.id.mute);
		mute.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isMute = !isMute;
				if (isMute) {
					muteImage.setImageResource(R.drawable.mute_selected);
				} else {
					muteImage.setImageResource(R.drawable.mute_normal);
				}
				CallManager.getInstance().mute(isMute);
			}
		});
		
		mSignal = (ImageView) header.findViewById(R.id.video_signal);

		mScreenSwitch = (Button) header.findViewById(R.id.video_switch);
		// The switch button is shown only when the remote side can decode, this device can capture
		// video, and camera switching is supported.
		if (VideoUtil.isRemoteClientHaveDecod()&&VideoUtil.deviceHaveVideoCapacity()&&VideoOperator.iSCanSupportSwitchCamera()) {
			mScreenSwitch.setVisibility(View.VISIBLE);
			mScreenSwitch
			.setBackgroundResource(R.drawable.video_switch);
		} else {
			mScreenSwitch.setVisibility(View.GONE);
		}

		mScreenshot = (Button) header.findViewById(R.id.take_picture);
		mScreenshot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A screenshot needs started remote video, an SD card with free space, and a
				// captured frame. The disabled button guards against overlapping saves until the
				// background thread re-enables it.
				if (!CurrentCall.isRemoteVideoStart()) {
					Print.d(TAG, "remote client not translate video data.");
				} else if (!SDCardUtil
							.getExternalStorageCard() || !SDCardUtil.diskSpaceAvailable()) {
					Toast.makeText(VideoCallActivity.this, R.string.conv_send_mms_sd_error, Toast.LENGTH_SHORT).show();
				} else {
					if (null != mBitmap) {
						if (!mScreenshot.isEnabled()) {
							Print.d(TAG,
									"Pre screemshot was not complete.");
						} else {
							// Disabled here on the main thread; only the runnables posted back
							// through runOnUiThread enable it again.
							mScreenshot.setEnabled(false);
							CallAudioHelper.getInstance().playScreenShot();
							new Thread(new Runnable() {

								@Override
								public void run() {
									// Formatted with the US locale, so the digits in the name do
									// not depend on the device language.
									String fileName = (String) DateFormat.format(
											"FreePP_yyyyMMdd_hh-mm-ss",
											Calendar.getInstance(Locale.US));
									Print.d(TAG, "fileName = " + fileName);
									ContentResolver cr = getContentResolver();
									// Runs off the main thread because inserting into the media
									// store does disk and provider work; an empty or null result
									// is treated as failure.
									String url = MediaStore.Images.Media.insertImage(cr,
											mBitmap, fileName, "");
									Print.i(TAG, "store image url = " + url);
									// On failure a toast is shown and the button is enabled again.
									if (TextUtils.isEmpty(url)) {
										runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												if (null == mToast) {
													mToast = Toast
															.makeText(
																	VideoCallActivity.this,
																	R.string.STR_SCREEN_SHOT_FAILUREF,
																	Toast.LENGTH_SHORT);
												}
												mToast.show();
												mScreenshot.setEnabled(true);
											}
										});
									} else { 
										Intent intent = new Intent(
												Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
										Uri uri = Uri.fromFile(new File(url));
										intent.setData(uri);
										Print.i(TAG, "Begin send broadcaset");
										VideoCallActivity.this
												.sendBroadcast(intent);
										Print.i(TAG, "End send broadcaset");
									}

									Print.i(TAG, "Show toast.");
									// Posted after either branch, so the button is enabled again
									// whatever the outcome of the save.
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											if (null == mToast) {
												mToast = Toast
														.makeText(
																VideoCallActivity.this,
																R.string.STR_SCREEN_SHOT_SUCCESS,
																Toast.LENGTH_SHORT);

											}
											mToast.show();
											mScreenshot.setEnabled(true);
										}

									});
								}

							}).start();
						}
					}
				}
			
			}
		});
		mChronometer = (Chronometer) header.findViewById(R.id.time);
		// Ends the whole call: stops frame delivery and the local video before hanging up and
		// finishing.
		findViewById(R.id.call_hangup).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViESurfaceRenderer.setTackPictureListener(null);
				mBitmap = null;
				CallManager.getInstance().stopLocalVideo();
				CallManager.getInstance().hangup();
				
				finish();
			}
		});

		
		mScreenSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				VideoOperator.switchCamera();
			}
		});

		// Unlike hangup, this stops only the local video and leaves the screen; the call itself is
		// not hung up.
		View startVideo = findViewById(R.id.video_hangup);
		startVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViESurfaceRenderer.setTackPictureListener(null);
				mBitmap= null;
				CallManager.getInstance().stopLocalVideo();
				finish();
			}
		});
		
		mNetWorkTip = (TextView) findViewById(R.id.video_net_tip);

		mCallQuality = (TextView) findViewById(R.id.call_quality);
		// The quality text is visible only in debug builds, and onReciveCallQuqlity fills it only
		// then.
		if (!DeviceUtil.isDebug()) {
			mCallQuality.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Covers a call that ended while this screen was in the background.
		if (State.IDLE == CallManager.getInstance().getCallState()) {
			Print.w(TAG, "onResume() but call state was idle.");
			finish();
		} else {
			// Frames are delivered only while resumed; onPause removes the listener.
			ViESurfaceRenderer.setTackPictureListener(this);
			
			updateVideoControl();
			
			// isFirstStartVideo is set to true at the end of every resume, so a later resume with
			// the encoder running resets the camera unless other code clears the flag.
			if(VideoOperator.isEnableEncoder()){
				if(CurrentCall.isFirstStartVideo){
					Print.e(TAG, "Reset Camera.");
					VideoOperator.resetCamera();
				}else{
					Print.e(TAG, "Not Reset Camera.");
				}
				
				hideLocalTipView();
			}
			
			// Once remote video has arrived, its placeholder is removed and screenshots are
			// allowed.
			if(CurrentCall.isRemoteVideoStart()){
				hideRemoteTipView();
				mScreenshot.setEnabled(true);
			}
			
			if(!isSpeakerOn){
				mAudioManager.setSpeakerphoneOn(true);
			}
			
			CurrentCall.isFirstStartVideo =true;
			
			// start the signal level refresh
			mUiHandler.sendEmptyMessage(111112);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ViESurfaceRenderer.setTackPictureListener(null);
		// Turns the speaker off only in the case where onResume turned it on.
		if(!isSpeakerOn){
			mAudioManager.setSpeakerphoneOn(false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches not consumed by child views reach here; each release toggles the controls
		// through message 0.
		if (MotionEvent.ACTION_UP == event.getAction()) {
			handler.sendEmptyMessage(0);
		}
		return super.onTouchEvent(event);
	}

	private void show() {
		findViewById(R.id.video_control).setVisibility(View.VISIBLE);
		header.setVisibility(View.VISIBLE);
	}

	private void hide() {
		findViewById(R.id.video_control).setVisibility(View.GONE);
		header.setVisibility(View.GONE);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returns false once finishing, so no view work happens during teardown.
		if (isFinishing()) {
			return false;
		}
		switch (msg.what) {
		case 0:
			// Drops any pending auto-hide so it cannot hide controls the user just reopened; a new
			// five-second timer starts each time they are shown.
			handler.removeMessages(1);
			if (findViewById(R.id.video_control).getVisibility() == View.VISIBLE) {
				hide();
			} else {
				show();
				handler.sendEmptyMessageDelayed(1, 5000);
			}
			break;
		case 1:
			hide();
			break;

		default:
			break;
		}
		return true;
	}

	@Override
	protected void onReciverVideoStop() {
		super.onReciverVideoStop();
		Print.e(TAG, "onReciverVideoStop");
		ViESurfaceRenderer.setTackPictureListener(null);
		mBitmap = null;
		finish();
	}

	@Override
	public void changeToHoldUi(boolean isHold) {
	}

	@Override
	public void changeToHangupUi() {
		finish();
	}

	@Override
	protected void onReciveVideoNetState(boolean isPoor) {
		super.onReciveVideoNetState(isPoor);
		if (isPoor) {
			mNetWorkTip.setVisibility(View.VISIBLE);
		} else {
			mNetWorkTip.setVisibility(View.GONE);
		}
	}

	
	
	@Override
	protected void onReciveVoiceNetState(boolean isPoor) {
		super.onReciveVoiceNetState(isPoor);
		 if (isPoor) {
			 mNetWorkTip.setVisibility(View.VISIBLE);
         }else {
        	 mNetWorkTip.setVisibility(View.GONE);
         }
	}

	
	private void updateVideoControl() {
		// Hides the preview when either side lacks video support; nothing in this method shows it
		// again.
		if (!VideoUtil.isRemoteClientHaveDecod()||!VideoUtil.deviceHaveVideoCapacity()) {
			local_video.setVisibility(View.GONE);
		} 
		// Turns screenshots on once remote video has started, even if they were off before.
		if (!mScreenshot.isEnabled() && CurrentCall.isRemoteVideoStart()) {
			mScreenshot.setEnabled(true);
		}
	}

	@Override
	protected void onReciveVideoCapabyChange() {
		super.onReciveVideoCapabyChange();
		updateVideoControl();
	}

	@Override
	protected void onReciveCallQuqlity(String info) {
		super.onReciveCallQuqlity(info);
		if (DeviceUtil.isDebug() && !isFinishing()) {
			try {
				JSONObject jo = new JSONObject(info);
				double pklost = jo.getDouble("pklost");
				double avgspeed = jo.getDouble("avgspeed");
				int delay = jo.getInt("delay");
				double video_frac_lost = jo.getDouble("video_frac_lost");
				int video_cum_lost = jo.getInt("video_cum_lost");
				int video_delay = jo.getInt("video_delay");
				double video_send_bandwidth = jo
						.getDouble("video_send_bandwidth");
				double video_recv_bandwidth = jo
						.getDouble("video_recv_bandwidth");

				// Clears the reused builder so each update replaces the previous text.
				infor.setLength(0);
				infor.append("累计丢包率(音频) : ").append(pklost).append("%")
						.append("\n");
				infor.append("平均的速率(音频) : ").append(avgspeed / 1000.0)
						.append("kbps").append("\n");
				infor.append("平均往返时间(音频) : ").append(delay).append("ms")
						.append("\n");
				infor.append("瞬时丢包率（视频） : ").append(video_frac_lost)
						.append("%").append("\n");
				infor.append("累计丢包的个数（视频） : ").append(video_cum_lost)
						.append("个").append("\n");
				infor.append("平均往返时间(视频) : ").append(video_delay).append("ms")
						.append("\n");
				infor.append("发送的带宽（视频带RTP头字节） : ")
						.append(video_send_bandwidth / 1024.0).append("kbps")
						.append("\n");
				infor.append("接收的带宽（视频带RTP头字节） : ")
						.append(video_recv_bandwidth / 1024.0).append("kbps");

				mCallQuality.setText(infor);
			} catch (Exception e) {
				Print.w(TAG, info, e);
			}

		}
	}

	@Override
	public void onCallback(Bitmap bitmap) {
		mBitmap = bitmap;
		Print.v(TAG, "onCallback Bitmap");
	}

	@Override
	protected void onDestroy() {
		// Releases the last frame reference once the activity is gone.
		super.onDestroy();
		Print.i(TAG, "onDestroy");
		mBitmap = null;
	}
}
