/*
 * Runs one screen of a random video-chat match, from searching for a partner through the live call
 * and back to searching. When it opens, it registers with the relay and posts an apply request to
 * the server. It retries that request after errors, non-signalling replies and match timeouts
 * while the network is up, and closes when the network is down. The base call activity then drives
 * the UI: updateStatus stamps the connect time, changeConnectUi attaches the video surfaces and
 * shows the controls, and changeHoldState returns to the search view and applies again. Swiping,
 * cancelling and hanging up end the call; a swipe restarts VideoRandomCallActivity. Much shared
 * state lives in app config keys ("connect_time_5", "random_*"), and a private Handler on this
 * object schedules the delayed encoder start and the hiding of the control bar.
 */
package com.elvefen.faces.android.ui.mms.makefriend;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.OrientationEventListener;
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

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.quarovex.freeppsdk.FreeppSDK;
import com.quarovex.freeppstreamsdk.impl.FreeppStreamSDKImpl;
import com.elvefen.faces.android.R;
import com.elvefen.faces.android.call.CallUtil;
import com.elvefen.faces.android.call.CurrentCall;
import com.elvefen.faces.android.call.VideoOperator;
import com.elvefen.faces.android.call.VideoUtil;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.ad.videorandom.FreeppAdViewVideoRandom;
import com.elvefen.faces.android.ui.call.BaseCallActivity;
import com.elvefen.faces.android.ui.call.widget.RelativeVideoView;
import com.elvefen.faces.android.ui.mms.makefriend.ApplyRandomCallBean.ResponesVideo;
import com.elvefen.faces.android.ui.mms.makefriend.CancelRandomCallBean.ResponesCancelRandomCall;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.jni.ViESurfaceRenderer;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoRandomCallTwoActivity extends BaseCallActivity implements Handler.Callback,
		ViESurfaceRenderer.onTackPictureListener, View.OnClickListener {
	private static final String TAG = VideoRandomCallTwoActivity.class.getSimpleName();

	/**
	 * What values this Handler handles; each what value selects a case in handleMessage.
	 */
	private static final int CHECK_CONTROL_LAYOUT = 0;
	private static final int HIDE_CONTROL_LAYOUT = 1;
	private static final int LOCAL_SEND_VIDEO = 2;

	/**
	 * Milliseconds a caller waits before its encoder starts, and milliseconds the controls stay
	 * visible before they are hidden.
	 */
	private static final int START_LOCAL_VIDEO_DELAY_TIME = 500;
	private static final int HIDE_CONTROL_DELAY_TIME = 5000;

	private RelativeVideoView mRelativeVideoView;
	private RelativeLayout mRemoteVideoTipRL;
	private RelativeLayout mLocalVideoTipRL;
	private RelativeLayout mRemoteContainerView, mVideoControlLayout, mRootLayout;
	private View mHeaderView;

	private ImageView mSignalImage;
	private ImageView mIvSliding;
	private TextView mTv2;
	private TextView mTv5;
	private SurfaceView mRemoteSurfaceView;
	private SurfaceView mLocalSurfaceView;

	private LottieAnimationView mIvCameraoff, mIvAnim;
	private TextView mTvConnet, mTvName, mTvCountry, mTvSearch, mTvVideoCancel;
	private ImageView mIvHeadPortrait;
	private ImageView mIvHangup;
	private LinearLayout mLlSerach;

	private Chronometer mChronometer;

	/**
	 * Size of the small local preview. computeLocalWidthAndHeight sets these in onCreate before
	 * findView runs, because findView sizes the local tip from them.
	 */
	private int mLocalVideoWidth;
	private int mLocalVideoHeight;

	private String applyId;
	private OrientationEventListener orientationEventListener;
	private StringBuilder infor = new StringBuilder();

	/**
	 * Posts messages back to this activity's own handleMessage, so delayed steps run on the thread
	 * that created the activity.
	 */
	private Handler handler = new Handler(this);
	private FreeppAdViewVideoRandom mFreeppAdView;
	private Button mCloseAdButton;

    /**
     * Set to the newest instance in onCreate; next and pre use it as the context for their toasts.
     */
    public static VideoRandomCallTwoActivity instance;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Print.d(TAG, "onCreate");
        instance = this;
		// Keeps the screen on and lets the call show over the lock screen.
		int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		getWindow().addFlags(flags);
		setContentView(R.layout.activity_video_random_call);
		// Must run before findView, which reads the computed preview size.
		computeLocalWidthAndHeight();
		findView();

		// The ad view and its receiver are only set up when ads are enabled; onDestroy unregisters
		// the receiver only when mFreeppAdView was assigned here.
		if (FreeppAdViewVideoRandom.isEnableAdmob()) {
			mCloseAdButton = (Button) findViewById(R.id.btn_adview_close);
			mFreeppAdView = (FreeppAdViewVideoRandom) findViewById(R.id.freepp_ad_view_video_random);
			mFreeppAdView.registReceiver();
			// The close button only gets a listener on devices where isDeviceXDpi returns false.
			if (!mFreeppAdView.isDeviceXDpi()) {
				mCloseAdButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mFreeppAdView.closeAdView();
						mCloseAdButton.setVisibility(View.GONE);
					}
				});
			}
		}
	}

    /**
     * Swipe to skip to a new partner. Skipping is blocked for 5 s after showConnect stamps the
     * connect time. For example, a stamp of 1,000,000 ms and a swipe at 1,003,000 gives 3000,
     * which is not over 5000, so only a toast shows; at 1,006,000 the difference is 6000, so the
     * call is hung up and a fresh VideoRandomCallActivity starts. With no stamp stored, the swipe
     * always proceeds.
     */
    @Override
    public void next(View view) {
		long currentTimeMillis = System.currentTimeMillis();
		String temp = Freepp.getConfig().getString(
				"connect_time_5", "");
		// Long.parseLong throws on a stored value that is not a number; only showConnect writes
		// this key here, using currentTimeMillis.
		if (!TextUtils.isEmpty(temp)) {//连接成功的时间戳
			long connectTimestamp = Long.parseLong(temp);
			if (currentTimeMillis - connectTimestamp > 5000L) {
				Print.e(TAG, "next左滑: " + CurrentCall.getCallId());
                // Hangs up every call and resets audio before leaving, so the next screen starts
                // with no call and normal audio.
                FreeppSDK.getInstance().hangupCallAll();
                CallManager.getInstance().setAudioOutput(AudioManager.MODE_NORMAL);
                VideoOperator.restoreSigin();
                startActivity(new Intent(this, VideoRandomCallActivity.class));
                finish();
                // Must follow startActivity/finish to apply the slide-left transition.
                overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
			}else {
				Toast.makeText(instance, R.string.STRID_000_088, Toast.LENGTH_SHORT).show();
			}
		}else {
			Print.e(TAG, "next左滑: " + CurrentCall.getCallId());
            FreeppSDK.getInstance().hangupCallAll();
            CallManager.getInstance().setAudioOutput(AudioManager.MODE_NORMAL);
            VideoOperator.restoreSigin();
            startActivity(new Intent(this, VideoRandomCallActivity.class));
            finish();
            overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
		}
	}

	/**
	 * Same 5-second gate and teardown as next, but with the slide-right animations.
	 */
	@Override
	public void pre(View view) {
		long currentTimeMillis = System.currentTimeMillis();
		String temp = Freepp.getConfig().getString(
				"connect_time_5", "");
		if (!TextUtils.isEmpty(temp)) {//连接成功的时间戳
			long connectTimestamp = Long.parseLong(temp);
			if (currentTimeMillis - connectTimestamp > 5000L) {
				Print.e(TAG, "pre右滑: " + CurrentCall.getCallId());
                FreeppSDK.getInstance().hangupCallAll();
                CallManager.getInstance().setAudioOutput(AudioManager.MODE_NORMAL);
                VideoOperator.restoreSigin();
                startActivity(new Intent(this, VideoRandomCallActivity.class));
                finish();
                overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
			}else {
				Toast.makeText(instance,R.string.STRID_000_088, Toast.LENGTH_SHORT).show();
			}
		}else {
			Print.e(TAG, "pre右滑: " + CurrentCall.getCallId());
            FreeppSDK.getInstance().hangupCallAll();
            CallManager.getInstance().setAudioOutput(AudioManager.MODE_NORMAL);
            VideoOperator.restoreSigin();
            startActivity(new Intent(this, VideoRandomCallActivity.class));
            finish();
            overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
		}
	}

	/**
	 * Last frame delivered by the renderer's picture callback; the hangup click clears it.
	 */
	private Bitmap mBitmap;
	@Override
	public void onCallback(Bitmap bitmap) {
		this.mBitmap = bitmap;
		Print.v(TAG, "onCallback Bitmap");
	}

	/**
	 * Subscribes to UI events and registers for frames on every resume; onPause removes the frame
	 * listener again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		subEventCenter();
		ViESurfaceRenderer.setTackPictureListener(this);
		updateVideoControl();
	}

	/**
	 * When local video is already running, re-applies the stored camera choice to the stream SDK
	 * after a resume.
	 */
	private void updateVideoControl() {
		boolean isOn = CurrentCall.isLocalVideoStart();
		if (isOn) {
			FreeppStreamSDKImpl.getInstance().setCamera(VideoOperator.getCameraState());
		}
	}

	/**
	 * The search layout is set GONE only by showVideo, so GONE means a partner is connected and
	 * the call must be hung up. Audio restore and finishState run in both cases.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(mLlSerach.getVisibility() == View.GONE) {
			// 说明已经连接上了对方
			FreeppSDK.getInstance().hangupCallAll();
		}
		CallManager.getInstance().setAudioOutput(AudioManager.MODE_NORMAL);
		VideoOperator.restoreSigin();
		finishState();
		ViESurfaceRenderer.setTackPictureListener(null);
	}

	/**
	 * Repeats the onPause teardown, then drops the event subscriptions and the ad receiver, so it
	 * still works if the activity is destroyed without pausing.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mLlSerach.getVisibility() == View.GONE) {
			// 说明已经连接上了对方
			FreeppSDK.getInstance().hangupCallAll();
		}
		CallManager.getInstance().setAudioOutput(AudioManager.MODE_NORMAL);
		VideoOperator.restoreSigin();
		finishState();
		unSubEventCenter();
		if (mFreeppAdView != null) {
			mFreeppAdView.unregistReceiver();
		}

	}

	/**
	 * One callback object serves all three topics; the matching unsubscribe in onDestroy must use
	 * the same instance.
	 */
	private void subEventCenter() {
		UiEventCenter.subscribe("NIM_MESSAGE_TOPIC", m_messageCallBack);
		UiEventCenter.subscribe("NIM_GROUP_TOPIC", m_messageCallBack);
		UiEventCenter.subscribe("NIM_AVATAR_TOPIC", m_messageCallBack);
	}

	private void unSubEventCenter() {
		UiEventCenter.unSubscribe("NIM_MESSAGE_TOPIC", m_messageCallBack);
		UiEventCenter.unSubscribe("NIM_GROUP_TOPIC", m_messageCallBack);
		UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", m_messageCallBack);
	}

	/**
	 * Sets up video for the first entry into the call or a re-entry. On the first entry, the
	 * caller starts encoding after START_LOCAL_VIDEO_DELAY_TIME ms through LOCAL_SEND_VIDEO, and
	 * the callee marks remote video on and hides the remote tip. On re-entry, only the remote tip
	 * is hidden, and only if remote video already runs.
	 */
	private void initViewState() {
		FileLog.log(TAG, " is in video call ? " + CurrentCall.isInVideo());
		if (!CurrentCall.isInVideo()) {
			boolean isSender = CurrentCall.isVideoSender();
			FileLog.log(TAG, "initViewState() isSender = " + isSender);
			if (isSender) {
				handler.sendEmptyMessageDelayed(LOCAL_SEND_VIDEO, START_LOCAL_VIDEO_DELAY_TIME);
			} else {
				CurrentCall.setRemoteVideoState(true);
				mRemoteVideoTipRL.setVisibility(View.GONE);
			}
		} else {
			boolean isLocal = CurrentCall.isLocalVideoStart();
			FileLog.log(TAG, "initViewState() isLocalVideoStart = " + isLocal);
			CurrentCall.isLocalVideoStart();
			boolean isRemoteVideoStart = CurrentCall.isRemoteVideoStart();
			if (isRemoteVideoStart) {
				mRemoteVideoTipRL.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The camera switch is ignored until local video has started. The switch itself runs
			// on a new thread, off the UI thread.
			case R.id.video_switch:
				if (!CurrentCall.isLocalVideoStart()) {
					return;
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						VideoOperator.switchCamera();
					}
				}).start();
				break;
			// Full teardown in order: stop taking frames, unregister from the relay, drop the
			// frame, hang up, reset audio, clear call state, then close.
			case R.id.iv_hangup:
				ViESurfaceRenderer.setTackPictureListener(null);
				FreeppSDK.getInstance().UnregisterRS();
				mBitmap = null;
		        FreeppSDK.getInstance().hangupCallAll();
		        CallManager.getInstance().setAudioOutput(AudioManager.MODE_NORMAL);
				VideoOperator.restoreSigin();
		        finishState();
				finish();
				break;
		}
	}

	/**
	 * Returning false while finishing leaves the message unhandled, so delayed messages that
	 * arrive after finish touch no views.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (isFinishing()) {
			return false;
		}
		switch (msg.what) {
			case LOCAL_SEND_VIDEO:
				VideoOperator.startEncoder();
				mLocalVideoTipRL.setVisibility(View.GONE);
				break;
			// Cancels a pending auto-hide first, then shows the controls and arms a new 5 s hide.
			// If the controls are already visible, it stops after the cancel.
			case CHECK_CONTROL_LAYOUT:
				handler.removeMessages(HIDE_CONTROL_LAYOUT);
				if (mVideoControlLayout.getVisibility() == View.VISIBLE) {
					break;
				}
				show();
				initRelativeView();
				handler.sendEmptyMessageDelayed(HIDE_CONTROL_LAYOUT, HIDE_CONTROL_DELAY_TIME);
				break;
			case HIDE_CONTROL_LAYOUT:
				hide();
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * The signal icon map is built lazily on first use and read with the level as key. Nothing
	 * changes when the image view is missing or the map is empty.
	 */
	@Override
	protected void setSignalImage(int signalLevel) {
		if (mSignalImgMap == null) {
			generateSignalImgMap();
		}
		if (mSignalImage != null) {
			if (mSignalImgMap != null) {
				if (mSignalImgMap.size() > 0) {
					mSignalImage.setBackgroundResource(mSignalImgMap.get(signalLevel));
				}
			}
		}
	}

	/**
	 * Called by the base activity when the call connects: it switches to the video UI and
	 * refreshes the signal icon.
	 */
	@Override
	protected void changeConnectUi(int currentState) {
		Print.e(TAG, "changeRedialUi: ",null);
		showVideo();
		updateSignal();
	}

	@Override
	protected void changeToHangupUi(String reason) {
		Print.e(TAG, "changeToHangupUi: ",null);
	}

	@Override
	protected void changeRedialUi() {
		Print.e(TAG, "changeRedialUi: ",null);
	}

	/**
	 * Reached when the call goes on hold or the partner leaves; switchVideo returns to searching
	 * and applies for a new match.
	 */
	@Override
	protected void changeHoldState() {
		switchVideo();
		Print.e(TAG, "changeHoldState: ",null);
	}

	/**
	 * Stamps the connect time that gates next, pre and cancel.
	 */
	@Override
	protected void updateStatus(int currentState) {
		showConnect();
		Print.e(TAG, "updateStatus: ",null);
	}

	@Override
	protected void resetUi() {
		Print.e(TAG, "resetUi: ",null);
	}

	/**
	 * Sizes the local preview, starts the call timer from the shared base time, and moves the
	 * SDK's two SurfaceViews into this layout. A View can only have one parent, so each surface is
	 * first removed from any RelativeLayout it is still in; otherwise addView would throw.
	 */
	private void initView() {
		Print.d(TAG, "localVideoHeight = " + mLocalVideoHeight + ", localVideoWidth = " + mLocalVideoWidth);
		ViewGroup.LayoutParams lp = mRelativeVideoView.getLayoutParams();
		lp.width = mLocalVideoWidth;
		lp.height = mLocalVideoHeight;
		mRelativeVideoView.setLayoutParams(lp);
		mChronometer.setBase(CurrentCall.getDisplayTimeBase());
		mChronometer.start();

		mRemoteSurfaceView = (SurfaceView) CallManager.getInstance().getVideoRemoteDisplay();
		mLocalSurfaceView = (SurfaceView) CallManager.getInstance().getVideoLocalDisplay();
		if (mLocalSurfaceView != null) {
			ViewParent parent = mLocalSurfaceView.getParent();
			if (parent != null) {
				if (parent instanceof RelativeLayout) {
					Print.d(TAG, "Remove local view");
					((RelativeLayout)parent).removeView(mLocalSurfaceView);
				}
			}
			mLocalSurfaceView.setKeepScreenOn(true);
			// Puts the local surface above the remote surface so the small preview stays visible.
			mLocalSurfaceView.setZOrderMediaOverlay(true);
			mRelativeVideoView.addView(mLocalSurfaceView);
		} else {
			Print.e(TAG, "getVideoLocalDisplay return null!");
		}

		if (mRemoteSurfaceView != null) {
			ViewParent parent = mRemoteSurfaceView.getParent();
			if (parent != null) {
				if (parent instanceof RelativeLayout) {
					Print.d(TAG, "Remove remote view");
					((RelativeLayout)parent).removeView(mRemoteSurfaceView);
				}
			}
			mRemoteSurfaceView.setKeepScreenOn(true);
			mRemoteContainerView.addView(mRemoteSurfaceView);
		} else {
			Print.e(TAG, "getVideoRemoteDisplay return null!");
		}

		// Controls start visible, and a hide is scheduled HIDE_CONTROL_DELAY_TIME ms later.
		mRelativeVideoView.setControlLayoutShowing(true);
		handler.sendEmptyMessageDelayed(HIDE_CONTROL_LAYOUT, HIDE_CONTROL_DELAY_TIME);
	}

	/**
	 * Binds views, then starts the search. It registers "profileId+clientId" with the configured
	 * relay and plays the search animation. When online, it applies for a match, fills in partner
	 * details and wires the add and report buttons; when offline, it closes at once.
	 */
	private void findView() {
		mRemoteContainerView = (RelativeLayout) findViewById(R.id.removte_video);
		mRootLayout = (RelativeLayout) findViewById(R.id.root);

		// The header is inflated without a parent and added to the root layout; it stays hidden
		// until the call connects.
		mHeaderView = getLayoutInflater().inflate(R.layout.call_video_title, null);
		mRelativeVideoView = (RelativeVideoView) findViewById(R.id.local_video);
		mLocalVideoTipRL = (RelativeLayout) getLayoutInflater().inflate(R.layout.video_local_tip, null)
				.findViewById(R.id.local_video_tip);

		mRemoteVideoTipRL = (RelativeLayout) findViewById(R.id.remote_video_tip);
		mRemoteVideoTipRL.setVisibility(View.GONE);
		mRelativeVideoView.setOnClickListener(this);

		mSignalImage = (ImageView) mHeaderView.findViewById(R.id.video_signal);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mLocalVideoWidth, mLocalVideoHeight);
		mLocalVideoTipRL.setLayoutParams(params);
		mRootLayout.addView(mHeaderView);
		mHeaderView.setVisibility(View.GONE);

		Button mSwitchCameraButton = (Button) mHeaderView.findViewById(R.id.video_switch);
		// The camera switch is shown only when the remote client can decode, the device can
		// capture video and switching is supported.
		boolean cameraSwitchable = VideoUtil.isRemoteClientHaveDecode() && VideoUtil.deviceHaveVideoCapacity()
				&& VideoOperator.iSCanSupportSwitchCamera();
		if (cameraSwitchable) {
			mSwitchCameraButton.setVisibility(View.VISIBLE);
		} else {
			mSwitchCameraButton.setVisibility(View.GONE);
		}
		mSwitchCameraButton.setOnClickListener(this);
		Button mMinimizeButton = (Button) mHeaderView.findViewById(R.id.video_minimize);
		mMinimizeButton.setVisibility(View.GONE);
		mChronometer = (Chronometer) mHeaderView.findViewById(R.id.time);
		mChronometer.setVisibility(View.INVISIBLE);

		mVideoControlLayout = (RelativeLayout) findViewById(R.id.video_control);
		mIvSliding = (ImageView) findViewById(R.id.iv_sliding);
		mIvCameraoff = (LottieAnimationView) findViewById(R.id.iv_cameraoff_image);
		mTvConnet = (TextView) findViewById(R.id.tv_connet);
		mIvHeadPortrait = (ImageView) findViewById(R.id.iv_head_portrait);
		mTvName = (TextView) findViewById(R.id.tv_name);
		mTvCountry = (TextView) findViewById(R.id.tv_random_country);
		mIvHangup = (ImageView) findViewById(R.id.iv_hangup);
		mIvAdd = (ImageView) findViewById(R.id.iv_add);
		mIvRePort = (ImageView) findViewById(R.id.iv_report);
		mIvHangup.setOnClickListener(this);
		mTvSearch = (TextView) findViewById(R.id.tv_search);
		mTv5 = (TextView) findViewById(R.id.tv_5);
		mTv2 = (TextView) findViewById(R.id.tv_2);
		mTv5.setVisibility(View.GONE);
		mLlSerach = (LinearLayout) findViewById(R.id.ll_serach);
		mIvAnim = (LottieAnimationView) findViewById(R.id.iv_anim);
		mTvVideoCancel = (TextView) findViewById(R.id.tv_vide_cancel);
		clickListen();
		StringBuilder append = new StringBuilder().append(Util.getCurrentProfileId());
		String fromPid = append.append("+").append(Util.getClientID(Freepp.context)).toString();
		FreeppSDK.getInstance().RegisterRS(fromPid, Freepp.getConfig().getString("video_call_relay", ""));

		if(!mIvAnim.isAnimating()){
			mIvAnim.playAnimation();
		}

		if(HttpUtil.isInternetAvailable()){
			// A call already placed or answered opens this screen through the video call action:
			// it is no random match to apply for.
			if (!CallManager.INTENT_ANSWER_VIDEO_CALL.equals(getIntent().getAction())) {
				FileLog.log(TAG, "2  start random matching");
				RequestApplyRandomCall();
			}
			// Partner name, avatar URL and country are read from config; an empty URL falls back
			// to the default avatar.
			final String randomUrl = Freepp.getConfig().getString("random_url", "");
			final String randomName = Freepp.getConfig().getString("random_name", "");
			String country = Freepp.getConfig().getString("country", "");
			Print.e(TAG, "findView2:  random_name " + randomName);
			Print.e(TAG, "findView2:  random_url " + randomUrl);
			mTvName.setText(randomName);
			mTvCountry.setText(country);

			if (!TextUtils.isEmpty(randomUrl)) {
				Picasso.with(this)
						.load(randomUrl)
						.transform(new ImageUtil.CircleTransform())
						.error(R.drawable.sidebar_avatar_individual_default)
						.into(mIvHeadPortrait);
			} else {
				mIvHeadPortrait.setImageResource(R.drawable.sidebar_avatar_individual_default);
			}
			// Adding a friend is refused with a toast when the partner's pid is already in the
			// current friend set. Otherwise a profile is built from the partner's config values
			// and the request runs on the local executor, off the UI thread.
			mIvAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String random_fromPid = Freepp.getConfig().getString("random_fromPid", "");
					String currentProfileId = Util.getCurrentProfileId();
					Set<String> allFriendPidList = NIMFriendManager.getInstance().getCurrentFriendPidList(currentProfileId);
					if (allFriendPidList.contains(random_fromPid)) {
						Toast.makeText(VideoRandomCallTwoActivity.this,R.string.STRID_079_006, Toast.LENGTH_SHORT).show();
					} else {
						final FriendProfile randomFriendProfile = new FriendProfile();
						randomFriendProfile.setPid(random_fromPid);
						randomFriendProfile.setName(randomName);
						randomFriendProfile.setLocale("");
						randomFriendProfile.setAvatarUrl(randomUrl);
						randomFriendProfile.generateSortKey();
						if(HttpUtil.isInternetAvailable()){
							Toast.makeText(VideoRandomCallTwoActivity.this,R.string.STRID_078_002, Toast.LENGTH_SHORT).show();
							ExecutorUtil.getLocalExecutor().execute(new Runnable() {
								@Override
								public void run() {
									NIMFriendManager.getInstance().requestAddFriends(
											Util.getCurrentProfileId(),
											random_fromPid,
											randomFriendProfile, "", "nickname");
								}
							});
						}else{
							handleNoNetworkState();
						}
					}
				}
			});
			// Opens the feedback screen and closes this one, then hangs up and unregisters on a
			// separate thread.
			mIvRePort.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FeedbackAPI.openFeedbackActivity();
					finish();
					new Thread(new Runnable() {
						@Override
						public void run() {
							FreeppSDK.getInstance().hangupCallAll();
							FreeppSDK.getInstance().UnregisterRS();
						}
					}).start();

				}
			});
			// Audio is reset to normal mode while still searching.
			CallManager.getInstance().setAudioOutput(AudioManager.MODE_NORMAL);
			VideoOperator.restoreSigin();
		}else{
			finish();
		}
	}

	private ImageView mIvAdd,mIvRePort;

	private void show() {
		mVideoControlLayout.setVisibility(View.VISIBLE);
		mHeaderView.setVisibility(View.VISIBLE);
	}

	/**
	 * Besides hiding the bars, it widens the preview's drag range to the full height (0 to its own
	 * height), since no controls block the edges.
	 */
	private void hide(){
		mRelativeVideoView.setControlLayoutShowing(false);
		mRelativeVideoView.setMaxTop(mRelativeVideoView.getHeight());
		mRelativeVideoView.setMinTop(0);
		mVideoControlLayout.setVisibility(View.GONE);
		mHeaderView.setVisibility(View.GONE);
	}

	/**
	 * Clamps the preview between the header and the control bar. For example, with a header height
	 * of 120 and a top of 50, top becomes 120. With a bottom of 1700 and a control top of 1600,
	 * top moves up by 100. The drag range is then set from the header height to the preview height
	 * plus the control height plus 10.
	 */
	private void initRelativeView() {
		mRelativeVideoView.setControlLayoutShowing(true);
		mRelativeVideoView.init(false);
		int top = mRelativeVideoView.getTop();
		if (top < mHeaderView.getHeight()) {
			top = 0 + mHeaderView.getHeight();
		} else if (mRelativeVideoView.getBottom() > mVideoControlLayout.getTop()) {
			int temp = mVideoControlLayout.getTop() - mRelativeVideoView.getBottom();
			top = top + temp;
		} 
		mRelativeVideoView.setMaxTop(mRelativeVideoView.getHeight() + mVideoControlLayout.getHeight() + 10);
		mRelativeVideoView.setMinTop(mHeaderView.getHeight());
		mRelativeVideoView.invalidateView(null, mRelativeVideoView.getLeft(), top);
	}


	/**
	 * The preview width is 0.8/3 of the shorter screen side, and the height is 1.25 times the
	 * width. For example, on a 1080x1920 screen the shorter side is 1080, the width is 288 and the
	 * height is 360.
	 */
	private void computeLocalWidthAndHeight() {
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		int minLen = height <= width ? height : width;
		mLocalVideoWidth = (int) (minLen * 0.8 / 3);
		mLocalVideoHeight = (int)(mLocalVideoWidth * 1.25);
	}

	/**
	 * Cancel uses the same 5-second gate as the swipes. When allowed, it closes the screen, then
	 * sends the cancel request and the hangup/unregister on two separate threads, so neither waits
	 * for the other.
	 */
	private void clickListen() {
		mTvVideoCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long currentTimeMillis = System.currentTimeMillis();
				String temp = Freepp.getConfig().getString(
						"connect_time_5", "");
				if (!TextUtils.isEmpty(temp)) {//连接成功的时间戳
					long connectTimestamp = Long.parseLong(temp);
					if (currentTimeMillis - connectTimestamp > 5000L) {
						finish();
						new Thread(new Runnable() {
							@Override
							public void run() {
								RequestCancelRandomCall();
							}
						}).start();
						new Thread(new Runnable() {
							@Override
							public void run() {
								Print.e(TAG, "取消主动挂断：   " + CurrentCall.getCallId());
								FreeppSDK.getInstance().hangupCallAll();
								FreeppSDK.getInstance().UnregisterRS();
							}
						}).start();
					}else {
						Toast.makeText(VideoRandomCallTwoActivity.this, R.string.STRID_000_088, Toast.LENGTH_SHORT).show();
					}

				}else {
					finish();
					new Thread(new Runnable() {
						@Override
						public void run() {
							RequestCancelRandomCall();
						}
					}).start();
					new Thread(new Runnable() {
						@Override
						public void run() {
							Print.e(TAG, "取消主动挂断：   " + CurrentCall.getCallId());
							FreeppSDK.getInstance().hangupCallAll();
							FreeppSDK.getInstance().UnregisterRS();
						}
					}).start();
				}
			}
		});
	}

	/**
	 * Builds the nested request envelope: uid and token at the top, a "SIG" request carrying
	 * client id, a fresh tag and profile id, and an "ApplyRandomCall" command whose value holds
	 * the relay. A JSONException is only printed, and no request is sent.
	 */
	private void RequestApplyRandomCall() {
		try {
			JSONObject value_value = new JSONObject();
			value_value.put("relay", Freepp.getConfig().getString("video_call_relay", ""));

			JSONObject value_cmd = new JSONObject();
			value_cmd.put("type", "ApplyRandomCall");
			value_cmd.put("value", value_value);

			JSONObject value_sip = new JSONObject();
			value_sip.put("cid", Util.getClientID(Freepp.context));
			value_sip.put("tag", generateNextTag());
			value_sip.put("pid", Util.getCurrentProfileId());
			value_sip.put("cmd", value_cmd);

			JSONObject req_sip = new JSONObject();
			req_sip.put("type", "SIG");
			req_sip.put("value", value_sip);

			JSONObject json = new JSONObject();
			json.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			json.put("tok", Freepp.getConfig().getString("key.token", ""));
			json.put("req", req_sip);

			String jsonString = json.toString();

			request(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the envelope to the root request URL, tagged with this activity. Every reply handler
	 * returns early once the activity is finishing, which stops the retry chain after the screen
	 * closes.
	 */
	private void request(String json) {
		OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST)).tag(this)
				.upJson(json)
				.execute(new StringCallback() {
					@Override
					public void onSuccess(Response<String> response) {
						if (isFinishing()) {
							return;
						}
						FileLog.log(TAG, "2  onSuccess");
						FileLog.log(TAG, response.body());
						ResponesVideo respones = new Gson().fromJson(response.body(), ResponesVideo.class);
						ResponesVideo.RspBean rsp = respones.getRsp();
						// On "Success", the apply id is stored and the permission check runs with
						// call type 2; on "AlreadyApplied", only the id is stored. A non-"SIG"
						// reply counts as a failure and re-applies at once while the network is
						// up.
						if (rsp.getType().equals("SIG")) {
							ResponesVideo.RspBean.ValueBeanX value = rsp.getValue();
							if ("ApplyRandomCall.Success".equals(value.getRlt().getType())) {

								ResponesVideo.RspBean.ValueBeanX.RltBean.ValueBean value1 = value.getRlt().getValue();
								applyId = value1.getApplyId();
								checkMakeCallPermission(2);
							}else if ("ApplyRandomCall.AlreadyApplied".equals(value.getRlt().getType())) {

								ResponesVideo.RspBean.ValueBeanX.RltBean.ValueBean value1 = value.getRlt().getValue();
								applyId = value1.getApplyId();

								Print.toastForDebug("重复申请");

							}

						}else {
							if(!HttpUtil.isInternetAvailable()){
								finish();
								return;
							}
							FileLog.log(TAG, "2  onSuccess --- error ----   start");
							RequestApplyRandomCall();
						}

					}

					@Override
					public void onError(Response<String> response) {
						if (isFinishing()) {
							return;
						}
						FileLog.log(TAG, "2  onError");
						// A network error re-applies immediately with no delay or limit while the
						// network is reported up; once it is down, the screen closes.
						if(HttpUtil.isInternetAvailable()){
							FileLog.log(TAG, "2  onError --- start");
							RequestApplyRandomCall();
						}else{
							finish();
						}
					}
				});
	}

	/**
	 * Receives the UI event topics subscribed in subEventCenter and passes each message to
	 * processHandlerMsg. Returning false leaves the message unhandled.
	 */
	public class MessageCallBack implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			processHandlerMsg(msg);
			return false;
		}
	}

	private MessageCallBack m_messageCallBack = new MessageCallBack();

	void processHandlerMsg(Message msg) {
		switch (msg.what) {
			// A match timeout re-applies and shows the searching text again, or closes the screen
			// when offline.
			case MessageUiMessage.RANDOM_CALL_TIMEOUT:
				if(!HttpUtil.isInternetAvailable()){
					finish();
					return;
				}
				FileLog.log(TAG, "2 call_timeout ----   start");
				RequestApplyRandomCall();
				mTvSearch.setText(R.string.STRID_000_086);
				break;
			default:
				break;
		}
	}


	/**
	 * Same envelope as the apply request, but the command is "CancelRandomCall" with an empty
	 * value object.
	 */
	private void RequestCancelRandomCall() {

		try {
			JSONObject value_value = new JSONObject();
			JSONObject value_cmd = new JSONObject();
			value_cmd.put("type", "CancelRandomCall");
			value_cmd.put("value", value_value);
			JSONObject value_sip = new JSONObject();
			value_sip.put("cid", Util.getClientID(Freepp.context));
			value_sip.put("tag", generateNextTag());
			value_sip.put("pid", Util.getCurrentProfileId());
			value_sip.put("cmd", value_cmd);
			JSONObject req_sip = new JSONObject();
			req_sip.put("type", "SIG");
			req_sip.put("value", value_sip);
			JSONObject json = new JSONObject();
			json.put("uid", Freepp.getConfig().getString("key.user.id", ""));
			json.put("tok", Freepp.getConfig().getString("key.token", ""));
			json.put("req", req_sip);

			String body = json.toString();

			CancelRandomCall(body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Parses the cancel reply, but neither result type triggers any action, and errors are
	 * ignored; the screen is already finishing when this is sent.
	 */
	private void CancelRandomCall(String json) {
		OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST)).tag(this)
				.upJson(json)
				.execute(new StringCallback() {
					@Override
					public void onSuccess(Response<String> response) {
						ResponesCancelRandomCall respones = new Gson().fromJson(response.body(), ResponesCancelRandomCall.class);
						ResponesCancelRandomCall.RspBean rsp = respones.getRsp();
						if (rsp.getType().equals("SIG")) {
							ResponesCancelRandomCall.RspBean.ValueBeanX value = rsp.getValue();
							if ("CancelRandomCall.Success".equals(value.getRlt().getType())) {

							}else if ("CancelRandomCall.ApplyIdNotFound".equals(value.getRlt().getType())) {

							}

						}
					}

					@Override
					public void onError(Response<String> response) {
					}
				});
	}

	/**
	 * Records the call type first. It proceeds directly when audio and camera are both granted.
	 * Otherwise it asks for the denied ones with request code 50, or proceeds when the denied list
	 * comes back empty.
	 */
	public void checkMakeCallPermission(int callType) {
		CurrentCall.setCallType(callType);

		List<String> deniedPermissions = PermissionUtil.checkPermission(this, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		if (PermissionUtil.isPermissionGranted(this, Manifest.permission.RECORD_AUDIO)
				&& PermissionUtil.isPermissionGranted(this, Manifest.permission.CAMERA)) {
			makeCall(callType);
		} else {
			if(deniedPermissions.size() != 0){
				ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[deniedPermissions.size()]),
						50);
			}else{
				makeCall(callType);
			}
		}
	}


	/**
	 * Applies the call manager's audio mode, when one is set, to both the SDK parameter and the
	 * system AudioManager; the mode string must parse as an int.
	 */
	private void makeCall(int callType) {
		String audioMode = CallManager.getInstance().getAudioMode();
		Print.d(TAG, " audio mode = " + CallManager.getInstance().getAudioMode());
		if(audioMode != null){
			Print.d(TAG, "Random_MakeForwardCall() set audio mode before making a new call  ");
			FreeppSDK.getInstance().setParameter("key.audio.mode", audioMode);
			AudioManager manager = (AudioManager) Freepp.context.getSystemService(Context.AUDIO_SERVICE);
			manager.setMode(Integer.parseInt(audioMode));
		}
	}

	/**
	 * Reads the role assigned by the match from config. Only "Caller" places the forward call,
	 * from "pid+cid" of the partner to this device's own "pid+cid" through the assigned relay with
	 * type 2; "Callee" only logs.
	 */
	public void makeForword() {
		String fromPid = Freepp.getConfig().getString("random_fromPid","");
		String relay = Freepp.getConfig().getString("random_relay","");
		String cid = Freepp.getConfig().getString("random_cid","");
		String roler = Freepp.getConfig().getString("random_role","");

		if (roler.equals("Callee")) {
			Print.e(TAG, "makeCall: 被叫");

		} else if (roler.equals("Caller")) {
			Print.e(TAG, "makeCall: 主叫");
			FreeppSDK.getInstance().MakeForwardCall(fromPid+ "+" + cid, Util.getCurrentProfileId() + "+" + Util.getClientID(Freepp.context), relay, 2);
		}
	}


	/**
	 * Stores the current time under "connect_time_5"; next, pre and cancel compare against this
	 * stamp. It is the only writer of that key in this file.
	 */
	public void showConnect() {
		mTvSearch.setText(R.string.STRID_000_087);
		mTv5.setText("5");
		String timeMillis = String.valueOf(System.currentTimeMillis());
		Freepp.getConfig().put("connect_time_5",timeMillis);
	}

	/**
	 * Switches from searching to the live call: it hides the search views, shows the header,
	 * controls and preview, and attaches the surfaces through initView. The sliding hint shows
	 * only until "sliding_icon" is stored as 1, which happens on its first showing. It then marks
	 * the call as in video, swaps notifications, sets audio output 1 and starts the encoder if it
	 * is not yet enabled.
	 */
	public void showVideo() {
		mTv2.setText("2");
		mTv2.setVisibility(View.GONE);
		if(Freepp.getConfig().getInt("sliding_icon", -1) == 1){
			mIvSliding.setVisibility(View.GONE);
		}else {
			mIvSliding.setVisibility(View.VISIBLE);
			Freepp.getConfig().put("sliding_icon",1);
		}
		mHeaderView.setVisibility(View.VISIBLE);
		mRootLayout.setVisibility(View.VISIBLE);
		show();
		mLlSerach.setVisibility(View.GONE);
		mIvCameraoff.setVisibility(View.GONE);
		mTvConnet.setVisibility(View.GONE);
		mRelativeVideoView.setVisibility(View.VISIBLE);
		initView();
		String randomUrl = Freepp.getConfig().getString("random_url", "");
		String randomName = Freepp.getConfig().getString("random_name", "");
		String country = Freepp.getConfig().getString("country", "");
		Print.e(TAG, "findView:  random_name " + randomName);
		Print.e(TAG, "findView:  random_url " + randomUrl);
		mTvName.setText(randomName);
		mTvCountry.setText(country);

		if (!TextUtils.isEmpty(randomUrl)) {
			Picasso.with(this)
					.load(randomUrl)
					.transform(new ImageUtil.CircleTransform())
					.placeholder(R.drawable.sidebar_avatar_individual_default)
					.error(R.drawable.sidebar_avatar_individual_default)
					.into(mIvHeadPortrait);
		} else {
			mIvHeadPortrait.setImageResource(R.drawable.sidebar_avatar_individual_default);
		}
		// Runs after initView so the surfaces are attached before encoding starts, and before
		// setInVideo(true) so initViewState takes its first-entry branch.
		initViewState();
		CurrentCall.setInVideo(true);
		CallUtil.showTalkingNotification(this, false);
		CallUtil.showVideoNotification(this, true);
		CallManager.getInstance().setAudioOutput(1);
		if(!VideoOperator.isEnableEncoder()){
			Print.e(TAG, "startEncoder:       startEncoder");
			VideoOperator.startEncoder();
		}
	}

	/**
	 * Returns to the searching state after the partner is lost. It re-registers with the relay,
	 * shows the search layout, hides the preview and controls, then applies again, or closes when
	 * offline.
	 */
	private void switchVideo() {
		mTvSearch.setText(R.string.STRID_000_085);
		mTv5.setText("连接状态未变化");
		mTv2.setText("接通状态");
		mTv2.setVisibility(View.GONE);
		mHeaderView.setVisibility(View.GONE);
		StringBuilder append = new StringBuilder().append(Util.getCurrentProfileId());
		String fromPid = append.append("+").append(Util.getClientID(Freepp.context)).toString();
		FreeppSDK.getInstance().RegisterRS(fromPid, Freepp.getConfig().getString("video_call_relay", ""));
		mLlSerach.setVisibility(View.VISIBLE);
		mIvCameraoff.setVisibility(View.GONE);
		mTvConnet.setVisibility(View.GONE);
		mRelativeVideoView.setVisibility(View.GONE);
		hide();
		if(HttpUtil.isInternetAvailable()){
			FileLog.log(TAG, "2 Change status  ----   start");
			RequestApplyRandomCall();
		}else{
			finish();
		}
	}
}
