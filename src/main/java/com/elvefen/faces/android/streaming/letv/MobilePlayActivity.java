/*
 * Plays a signed live video stream from a device and adds mute, pause, local MP4 recording,
 * quality switching and a remote snapshot command. onCreate reads the stream id from the intent,
 * builds one signed query per stream variant, creates the video view and loads the default
 * variant; the player's state callbacks then drive a spinner, an error panel and which controls
 * are enabled. Portrait and landscape have separate control sets that share the int flags
 * flagVolume, flagsPlayPause and record, and each orientation change re-applies those flags to the
 * controls now on screen. Recording writes the video view's streamer into a timestamped file under
 * DCIM/Camera and asks the media scanner to index it when it ends. Device command replies and
 * conversation membership changes arrive through handleMessage.
 */
package com.elvefen.faces.android.streaming.letv;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.MessageOfText;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.DevicePushMessage;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.push.message.RxSignal;
import com.elvefen.faces.android.streaming.letv.pano.PanoMobileVideoView;
import com.elvefen.faces.android.ui.Navigator;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.NIMDeviceUtil;
import com.lecloud.sdk.videoview.VideoViewListener;
import com.lecloud.sdk.videoview.mobile.IMobileLiveVideoView;
import com.lecloud.sdk.videoview.mobile.MobileLiveVideoView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the click listener for every control and as the Handler.Callback object passed to
 * UiEventCenter.subscribe in onCreate; both subscriptions are removed in onDestroy.
 */
public class MobilePlayActivity extends Activity implements View.OnClickListener, Handler.Callback {
    private static final String TAG = MobilePlayActivity.class.getSimpleName();
    private RelativeLayout videoContainer;
    /**
     * Built once in initView. Every playback, volume and recording call goes through it, and it is
     * cast to View to be added to videoContainer and resized, so the implementation must also be a
     * View.
     */
    private IMobileLiveVideoView videoView;
    private TextView mBtnSmooth, mBtnStandard, mBtnHdv, mBtnHerpainting;
    private Chronometer mTvTranscribeTimer, mTvTranscribeTimer1;
    private int mPlayMode;  //播放模式直播、VOD点播、本地播放
    private Bundle mBundle;
    private String mPlayUrl;
    private boolean mPano;  // 是否全景
    private RelativeLayout mRlNull, mTitleBar;
    private ImageView mIvVolume, mIvPlayPause, mIvRecording, mIvVolume1, mIvPlayPause1, mIvRecording1, mIvIco, mIvRedIcon, mIvFullScreen, mIvBack;
    private LinearLayout mRlButtonFunction, mLlHerPainting, mLlHerPainting1, mLlResolution, mRlLetvLive, mTvZhibo;
    private FrameLayout mFl;
    private boolean mHasSkin = true; // 默认是有皮肤的
    /**
     * Passed unchanged to whichever video view constructor initView chooses.
     */
    private String customerId = "YOUR_CUSTOMER_ID";
    private ProgressBar mIvProgress;
    private LinearLayout mLlErrorMsg, mLlRecordTime;
    private TextView mTvRecordTimer, mTvHerPainting;
    /**
     * Only stopTimer touches this timer, cancelling and clearing it; the recording counter runs on
     * timer1.
     */
    private Timer timer = null;
    private static final int VIDEO_RECORD_IDLE = 0;
    private static final int VIDEO_RECORD_ING = 1;
    /**
     * Tracks whether the streamer is writing a file. A start click moves it to VIDEO_RECORD_ING;
     * endRecord, endRecord1, a failed start or player event 202 (through recoverVideoState) return
     * it to VIDEO_RECORD_IDLE.
     */
    private int mRecordState = VIDEO_RECORD_IDLE;
    /**
     * Directory part of the recording path (DCIM/Camera/), set by getSaveVideoPath; endRecord
     * shows it in a toast.
     */
    private String mRecordSavePath;
    private long mRecordTime;
    private SimpleDateFormat mSimpleDateFormat;
    private TimerTask timerTask;
    /**
     * The per-second counter task of the current recording, scheduled on timer1. Each start click
     * creates a new one, so its count restarts at zero for every recording.
     */
    TimerTask timerTasks;
    /**
     * 1 means sound on and 0 means muted. SetVolume, SettingVolume, the landscape volume click and
     * both orientation layouts read it.
     */
    public int flagVolume = 1;
    /**
     * 1 means playing and 0 means paused by the user or by player event 202; onResume, onPause and
     * the rotation code all restore playback from it.
     */
    public int flagsPlayPause = 1;
    /**
     * 1 means the next record click starts a recording, 0 means it ends one. It is kept apart from
     * mRecordState, which says whether the streamer really started.
     */
    public int record = 1;
    private ImageView mBtnCapture, mBtnCapture1;
    /**
     * Full path of the file name that getSaveVideoPath produced most recently; the
     * end-of-recording paths scan this file.
     */
    String savePath = "";
    private Button mBtnScreenShots;
    /**
     * Timestamp from DateUtil shared by all four signatures and replaced on every initData call.
     */
    private String currentFormatString;
    private String deviceID;
    /**
     * pull_sign belongs to the unsuffixed stream and pull_sign_10, _13 and _16 to the stream names
     * with those suffixes; each is a "?tm=...&sign=..." query appended to the URL.
     */
    private String pull_sign;
    private String pull_sign_10;
    private String pull_sign_13;
    private String pull_sign_16;
    /**
     * Holds the localized label of the chosen quality (one of STRID_090_004 to STRID_090_007), so
     * Resolution() and the highlight code compare label strings rather than an id.
     */
    private String currentResolution;
    /**
     * Created once in initFindViewBy and reused for every recording counter. A cancelled
     * java.util.Timer accepts no further tasks, so it must stay live as long as recordings can be
     * started.
     */
    private Timer timer1;
    private int mEventCode;
    public static final String DATA = "data";

    /**
     * Order matters: initFindView sets deviceID, which initData hashes into the signatures, and
     * initData must run before initView because initVideoView appends pull_sign to the first
     * source. initFindViewBy must bind the views before initView and onResume use them.
     */
    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        // The activity is registered as the receiver for these two topics; handleMessage switches
        // on device command replies and conversation member-left, and onDestroy removes both
        // registrations.
        UiEventCenter.subscribe("NIM_DEVICE_TOPIC", this);
        UiEventCenter.subscribe("NIM_MESSAGE_TOPIC", this);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // FLAG_KEEP_SCREEN_ON keeps the display awake for as long as this window exists, whether
        // or not the video is playing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_play);
        //拿到 传递过来的值，初始化播放器的状态，添加回调等
        initFindView();
        initFindViewBy();
        initData();
        initView();
        getData();
    }

    /**
     * Binds every control, wires most of them to onClick, creates timer1 and starts the blinking
     * recording dot. Both orientations' controls are bound here, and their visibility is set later
     * in portCode and LandCode.
     */
    private void initFindViewBy() {
        mTitleBar = (RelativeLayout) findViewById(R.id.title_bar);
        mTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
        LinearLayout mLlBack = (LinearLayout) findViewById(R.id.ll_back);
        mLlBack.setOnClickListener(this);
        mIvVolume = (ImageView) findViewById(R.id.iv_volume);
        mIvVolume.setOnClickListener(this);
        mIvPlayPause = (ImageView) findViewById(R.id.iv_play_pause);
        mIvPlayPause.setOnClickListener(this);
        mIvRecording = (ImageView) findViewById(R.id.iv_recording);
        mIvRecording.setOnClickListener(this);
        mTvZhibo = (LinearLayout) findViewById(R.id.zhibo);
        mTvTranscribeTimer = (Chronometer) findViewById(R.id.tv_transcribe_time);
        mTvTranscribeTimer1 = (Chronometer) findViewById(R.id.tv_transcribe_time1);
        timer1 = new Timer();
        mIvFullScreen = (ImageView) findViewById(R.id.iv_full_screen);
        mIvFullScreen.setOnClickListener(this);
        mLlRecordTime = (LinearLayout) findViewById(R.id.ll_record_time);
        mTvRecordTimer = (TextView) findViewById(R.id.tv_record_timer);
        mLlHerPainting = (LinearLayout) findViewById(R.id.ll_her_painting);
        mLlHerPainting.setOnClickListener(this);
        mTvHerPainting = (TextView) findViewById(R.id.tv_her_painting);
        mIvIco = (ImageView) findViewById(R.id.iv_ico);
        mLlHerPainting1 = (LinearLayout) findViewById(R.id.ll_her_painting1);
        mLlResolution = (LinearLayout) findViewById(R.id.ll_resolution);
        mBtnSmooth = (TextView) findViewById(R.id.btn_smooth);
        mBtnSmooth.setOnClickListener(this);
        mBtnStandard = (TextView) findViewById(R.id.btn_standard);
        mBtnStandard.setOnClickListener(this);
        mBtnHdv = (TextView) findViewById(R.id.btn_hdv);
        mBtnHdv.setOnClickListener(this);
        mBtnHerpainting = (TextView) findViewById(R.id.btn_herpainting);
        mBtnHerpainting.setOnClickListener(this);
        mLlErrorMsg = (LinearLayout) findViewById(R.id.ll_error_msg);
        mLlErrorMsg.setOnClickListener(this);
        mIvBack = (ImageView) findViewById(R.id.ivBack1);
        mIvBack.setOnClickListener(this);
        mRlLetvLive = (LinearLayout) findViewById(R.id.rl_letv_live);
        // Alpha ranges from 0 to 255, so 40 makes the landscape control bar background about 16%
        // opaque (40 / 255 ≈ 0.16).
        mRlLetvLive.getBackground().setAlpha(40);
        mIvVolume1 = (ImageView) findViewById(R.id.iv_volume1);
        mIvVolume1.setOnClickListener(this);
        mIvPlayPause1 = (ImageView) findViewById(R.id.iv_play_pause1);
        mIvPlayPause1.setOnClickListener(this);
        mIvRecording1 = (ImageView) findViewById(R.id.iv_recording1);
        mIvRecording1.setOnClickListener(this);
        mRlButtonFunction = (LinearLayout) findViewById(R.id.rl_button_function);
        mRlNull = (RelativeLayout) findViewById(R.id.rl_null);
        mIvProgress = (ProgressBar) findViewById(R.id.iv_progress);
        mIvRedIcon = (ImageView) findViewById(R.id.iv_red_icon);
        // Needs mIvRedIcon, which is assigned on the line above.
        RedIcon();
        mFl = (FrameLayout) findViewById(R.id.fl);
        mBtnCapture = (ImageView) findViewById(R.id.btn_capture);
        mBtnCapture.setOnClickListener(this);
        mBtnCapture1 = (ImageView) findViewById(R.id.btn_capture1);
        mBtnCapture1.setOnClickListener(this);
    }

    //    录制时候的闪烁
    private void RedIcon() {
        // Fades the dot from opaque to invisible over 800 ms and then back in reverse, forever, so
        // one full blink takes 1.6 s. The animation runs from creation on and does not depend on
        // the recording state.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(800);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        mIvRedIcon.setAnimation(alphaAnimation);
        alphaAnimation.start();
    }

    /**
     * Sets the play mode to the one value initView checks and takes the stream URL from the
     * source_id extra. deviceID is the trimmed copy used only in signatures, while the URLs use
     * mPlayUrl as given; a missing or empty extra leaves deviceID null.
     */
    private void initFindView() {
        mPlayMode = 0x2713;
        mPlayUrl = getIntent().getStringExtra("source_id");
        if (!TextUtils.isEmpty(mPlayUrl))
            deviceID = mPlayUrl.trim();
    }

    /**
     * Each signature is MD5Utils.getPwd over the stream name, the timestamp and two fixed strings;
     * for the _13 variant the input is deviceID + "_13" + tm followed by those strings, and the
     * query becomes "?tm=" + tm + "&sign=" + hash. tm comes from the current time, so callers
     * rerun this before each new setDataSource to load a freshly signed URL.
     */
    private void initData() {
        currentFormatString = DateUtil.getCurrentFormatString();
        String md5 = MD5Utils.getPwd(deviceID + currentFormatString + "YOUR_SECRET_KEY" + "lecloud");
        String md10 = MD5Utils.getPwd((deviceID + "_10" + currentFormatString) + "YOUR_SECRET_KEY" + "lecloud");
        String md13 = MD5Utils.getPwd((deviceID + "_13" + currentFormatString) + "YOUR_SECRET_KEY" + "lecloud");
        String md16 = MD5Utils.getPwd((deviceID + "_16" + currentFormatString) + "YOUR_SECRET_KEY" + "lecloud");
        pull_sign = "?tm=" + currentFormatString + "&sign=" + md5;
        pull_sign_10 = "?tm=" + currentFormatString + "&sign=" + md10;
        pull_sign_13 = "?tm=" + currentFormatString + "&sign=" + md13;
        pull_sign_16 = "?tm=" + currentFormatString + "&sign=" + md16;
        // Resets the chosen quality to the STRID_090_004 label on every call, so any code that
        // keeps a different quality must assign currentResolution after calling initData.
        currentResolution = getString(R.string.STRID_090_004);
    }

    private String mGid;
    private String mRid;

    /**
     * Reads the robot and group ids that sendCaptureCommand and the CONV_MEMBER_LEFT branch of
     * handleMessage use. The local mBundle hides the field of the same name, which stays null.
     */
    private void getData() {
        Bundle mBundle = getIntent().getExtras();
        mRid = mBundle.getString("robot_id");
        mGid = mBundle.getString("group_id");
    }

    /**
     * mPano is set to false right before the ternary, so MobileLiveVideoView is the class built
     * here.
     */
    private void initView() {
        mPano = false;
        // 0x2713 is the value initFindView stores, so this branch runs on every create.
        if (mPlayMode == 0x2713) {
            setComponentVisible();
            videoView = mPano ? new PanoMobileVideoView(this, customerId, false) : new MobileLiveVideoView(this, customerId);
        }
        initVideoView();
    }

    VideoViewListener mVideoViewListener = new VideoViewListener() {
        // Every state callback goes to all three handlers in turn; only handlePlayerEvent acts on
        // any event.
        @Override
        public void onStateResult(int event, Bundle bundle) {
            handleVideoInfoEvent(event, bundle);
            handlePlayerEvent(event, bundle);
            handleLiveEvent(event, bundle);
        }

        // Returns an empty string for the offered rate list; quality changes in this class go
        // through setDataSource with suffixed URLs instead.
        @Override
        public String onGetVideoRateList(LinkedHashMap<String, String> linkedHashMap) {
            return "";
        }
    };

    /**
     * Registers the listener before the view is added and given its first source, so state events
     * from that first load reach handlePlayerEvent. The size comes from
     * VideoLayoutParams.computeContainerSize with a 16:9 ratio, the same call portCode makes after
     * rotation.
     */
    private void initVideoView() {
        videoView.setVideoViewListener(mVideoViewListener);
        videoContainer = (RelativeLayout) findViewById(R.id.videoContainer);
        videoContainer.addView((View) videoView, VideoLayoutParams.computeContainerSize
                (this, 16, 9));
        // The unsuffixed stream with pull_sign is the default, matching the STRID_090_004 label
        // that initData sets in currentResolution.
        String playUrl = mPlayUrl + pull_sign;
        videoView.setDataSource(playUrl);
    }

    private void setComponentVisible() {
        if (!mHasSkin) {
            return;
        }
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    /**
     * Restores the state the user left. With flagsPlayPause at 0 the view is held paused and both
     * play icons show; with 1 the spinner shows, the controls are disabled until player event 208
     * or status 500005/500006 enables them, and the view is resumed and started. SetVolume then
     * re-applies the mute flag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            if (flagsPlayPause == 0) {
                videoView.onPause();
                mIvPlayPause1.setImageResource(R.drawable.letvlive_play_land_selecter);
                mIvPlayPause.setImageResource(R.drawable.letvlive_play_selecter);
            } else if (flagsPlayPause == 1) {
                mIvProgress.setVisibility(View.VISIBLE);
                mIvProgressGone();
                mLlErrorMsg.setVisibility(View.GONE);
                videoView.onResume();
                videoView.onStart();
                mIvPlayPause1.setImageResource(R.drawable.letvlive_pause_land_selecter);
                mIvPlayPause.setImageResource(R.drawable.letvlive_pause_selecter);
            }

            SetVolume();
        }
    }

    /**
     * Leaves the spinner unchanged and only disables volume, both record buttons and the quality
     * selector while the spinner is visible, so it is called right after the spinner is made
     * visible.
     */
    private void mIvProgressGone() {
        if (mIvProgress.getVisibility() == View.VISIBLE) {
            mIvVolume.setEnabled(false);
            mIvVolume1.setEnabled(false);
            mIvRecording.setEnabled(false);
            mIvRecording1.setEnabled(false);
            mLlHerPainting.setEnabled(false);
        }
    }

    /**
     * ResolutionPlayPauseHome acts only when already paused. The view is paused in every case, and
     * no end-of-recording method is called here, so an active streamer is not stopped on pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ResolutionPlayPauseHome();
        if (videoView != null) {
            stopTimer();
            videoView.onPause();
            SetVolume();
        }
    }

    /**
     * Unsubscribes first, then cancels timer1 so no counter task keeps posting text updates, then
     * stops the timer field and releases the video view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        UiEventCenter.unSubscribe("NIM_MESSAGE_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_DEVICE_TOPIC", this);
        timer1.cancel();
        if (videoView != null) {
            stopTimer();
            videoView.onDestroy();
        }

    }

    /**
     * Landscape goes to LandCode and portrait to portCode; any other orientation value changes
     * nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏
           LandCode();
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {// 竖屏
           portCode();
        }
    }

    /**
     * Shows the title bar and portrait controls, hides the landscape bar, leaves fullscreen and
     * resizes the view to 16:9. It then re-applies the shared flags to the portrait widgets,
     * because volume, play and record clicks in landscape only update the landscape icons.
     */
    private void portCode() {
        mTitleBar.setVisibility(View.VISIBLE);
        mRlLetvLive.setVisibility(View.GONE);
        mIvBack.setVisibility(View.GONE);
        mIvFullScreen.setVisibility(View.VISIBLE);
        mTvTranscribeTimer.setVisibility(View.VISIBLE);
        mTvTranscribeTimer1.setVisibility(View.GONE);
        mRlButtonFunction.setVisibility(View.VISIBLE);
        mRlNull.setVisibility(View.VISIBLE);
        Port();
        ((View) videoView).setLayoutParams(VideoLayoutParams.computeContainerSize(this, 16, 9));
        if (flagVolume == 1) {
            videoView.setVolume(1, 1);
            mIvVolume.setImageResource(R.drawable.letvlive_volume_on_selecter);
        } else if (flagVolume == 0) {
            videoView.setVolume(0, 1);
            mIvVolume.setImageResource(R.drawable.letvlive_volume_off_selecter);
        }

        // Play state is re-applied only when the error panel is hidden; with the error panel up,
        // the view is left as the error handling left it.
        if (mLlErrorMsg.getVisibility() == View.GONE) {
            if (flagsPlayPause == 0) {
                mIvPlayPause.setImageResource(R.drawable.letvlive_play_selecter);
                videoView.onPause();
                mRecordTime = SystemClock.elapsedRealtime();
            } else if (flagsPlayPause == 1) {
                mIvPlayPause.setImageResource(R.drawable.letvlive_pause_selecter);
                videoView.onStart();
                mLlErrorMsg.setVisibility(View.GONE);
            }
        }
        // If a recording was active (record 0), rotating ends the current streamer file (and
        // has it scanned) and starts a new one. getSaveVideoPath names files to the second.
        if (record == 0) {
            if (videoView != null) {
                if (mRecordState == VIDEO_RECORD_ING) {
                    mIvRecording.setImageResource(R.drawable.letvlive_live_off_selecter);
                    mLlRecordTime.setVisibility(View.VISIBLE);
                    // Kept before getSaveVideoPath runs, because that call overwrites savePath
                    // with the new file's name.
                    String endedPath = savePath;
                    // An empty path means DCIM/Camera could not be created; returning here happens
                    // before stopStreamer, so the current file keeps recording.
                    if (TextUtils.isEmpty(getSaveVideoPath())) {
                        Print.toast(this, getString(R.string.STRID_090_008));
                        return;
                    }
                    // The current file is stopped before it is scanned, and a new streamer then
                    // starts on a newly named file.
                    videoView.stopStreamer();
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(endedPath))));
                    // This second getSaveVideoPath call builds the name again and stores it in
                    // savePath, so savePath names the file actually passed to startStreamer.
                    int result = videoView.startStreamer(getSaveVideoPath(), "mp4");
                    // A negative result counts as a failed start: the state returns to idle and
                    // the start icon returns, while record stays 0.
                    if (result < 0) {
                        Print.toast(this, getString(R.string.STRID_090_009));
                        mRecordState = VIDEO_RECORD_IDLE;
                        mLlRecordTime.setVisibility(View.GONE);
                        mIvRecording.setImageResource(R.drawable.letvlive_live_on_selecter);
                    }
                }
            }
        } else if (record == 1) {
            // With record at 1 and the streamer idle, the streamer is stopped again and the file
            // last named in savePath is scanned if it exists; this runs on every rotation to
            // portrait.
            if (videoView != null && mRecordState == VIDEO_RECORD_IDLE) {
                mIvRecording.setImageResource(R.drawable.letvlive_live_on_selecter);
                videoView.stopStreamer();
                mLlRecordTime.setVisibility(View.GONE);
                File fileshow = new File(savePath);
                if (fileshow.exists()) {
                    Intent intent1 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(fileshow);
                    intent1.setData(uri);
                    sendBroadcast(intent1);
                } else {
                    Print.d(TAG, "endRecord: err file");
                }
            }
        }
    }

    /**
     * Landscape counterpart of portCode: hides the title bar and portrait controls, goes
     * fullscreen through Land, lets the view take the size from computeContainerSize(this), then
     * re-applies volume, play state and recording to the landscape widgets.
     */
    private void LandCode() {
        mTitleBar.setVisibility(View.GONE);
        mRlLetvLive.setVisibility(View.VISIBLE);
        mTvTranscribeTimer.setVisibility(View.GONE);
        mIvBack.setVisibility(View.VISIBLE);
        mIvFullScreen.setVisibility(View.GONE);
        mRlButtonFunction.setVisibility(View.GONE);
        mRlNull.setVisibility(View.GONE);
        mTvTranscribeTimer1.setVisibility(View.VISIBLE);
        Land();
        ((View) videoView).setLayoutParams(VideoLayoutParams.computeContainerSize(this));

        if (flagVolume == 1) {
            videoView.setVolume(1, 1);
            mIvVolume1.setImageResource(R.drawable.letvlive_volume_on_land_selecter);
        } else if (flagVolume == 0) {
            videoView.setVolume(0, 1);
            mIvVolume1.setImageResource(R.drawable.letvlive_volume_off_land_selecter);
        }
        if (mLlErrorMsg.getVisibility() == View.GONE) {
            if (flagsPlayPause == 0) {
                mIvPlayPause1.setImageResource(R.drawable.letvlive_play_land_selecter);
                videoView.onPause();
                mRecordTime = SystemClock.elapsedRealtime();
            } else if (flagsPlayPause == 1) {
                mIvPlayPause1.setImageResource(R.drawable.letvlive_pause_land_selecter);
                videoView.onStart();
                mLlErrorMsg.setVisibility(View.GONE);
            }
        }
        if (record == 0) {
            if (videoView != null) {
                if (mRecordState == VIDEO_RECORD_ING) {
                    mIvRecording1.setImageResource(R.drawable.letvlive_live_off_land_selecter);
                    // Kept before getSaveVideoPath overwrites savePath, so the file that just
                    // ended is the one scanned.
                    String endedPath = savePath;
                    if (TextUtils.isEmpty(getSaveVideoPath())) {
                        Print.toast(this, getString(R.string.STRID_090_008));
                        return;
                    }
                    videoView.stopStreamer();
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(endedPath))));
                    // As in portCode, the repeated getSaveVideoPath call sets savePath to the name
                    // passed to startStreamer.
                    int result = videoView.startStreamer(getSaveVideoPath(), "mp4");
                    if (result < 0) {
                        Print.toast(this, getString(R.string.STRID_090_009));
                        mRecordState = VIDEO_RECORD_IDLE;
                        mLlRecordTime.setVisibility(View.GONE);
                        mIvRecording1.setImageResource(R.drawable.letvlive_live_on_land_selecter);
                    }
                }
            }
        } else if (record == 1) {
            // Same idle cleanup as in portCode, updating the landscape record icon instead.
            if (videoView != null && mRecordState == VIDEO_RECORD_IDLE) {
                mIvRecording1.setImageResource(R.drawable.letvlive_live_on_land_selecter);
                videoView.stopStreamer();
                mLlRecordTime.setVisibility(View.GONE);

                File fileshow = new File(savePath);
                if (fileshow.exists()) {
                    Intent intent1 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(fileshow);
                    intent1.setData(uri);
                    sendBroadcast(intent1);
                } else {
                    Print.d(TAG, "endRecord: err file");
                }
            }
        }
    }

    private void handleVideoInfoEvent(int event, Bundle bundle) {
        switch (event) {

            default:
                break;
        }

    }

    private Bundle mVideoBundle;

    /**
     * Switches on the SDK's raw event ints; each branch sets the spinner, the error panel and
     * whether the volume, record and quality controls are enabled. After 202 and 205 the play
     * icons show, so the next play click goes through the error-panel branch of SettingPlayPause.
     */
    private void handlePlayerEvent(int event, Bundle bundle) {
        switch (event) {
            // Resets the recording state through recoverVideoState, shows the error panel and sets
            // flagsPlayPause to 0, so onResume and rotations keep the view paused.
            case 202:
                recoverVideoState();
                // The spinner is shown and then hidden inside this block, so the net effect is a
                // hidden spinner with the controls disabled.
                mIvProgress.setVisibility(View.VISIBLE);
                if (mIvProgress.getVisibility() == View.VISIBLE) {
                    mIvProgress.setVisibility(View.GONE);
                    mIvVolume.setEnabled(false);
                    mIvVolume1.setEnabled(false);
                    mIvRecording.setEnabled(false);
                    mIvRecording1.setEnabled(false);
                    mLlHerPainting.setEnabled(false);
                }
                mLlErrorMsg.setVisibility(View.VISIBLE);
                flagsPlayPause = 0;
                mIvPlayPause.setImageResource(R.drawable.letvlive_play_selecter);
                mIvPlayPause1.setImageResource(R.drawable.letvlive_play_land_selecter);
                break;
            // Keeps the event bundle only when the view is the non-panoramic live view.
            case 210:
                if (videoView != null) {
                    if (videoView instanceof MobileLiveVideoView) {
                        mVideoBundle = bundle;

                    }
                }
                break;
            // Swaps the visible quality selector from mLlHerPainting1 to mLlHerPainting, starts
            // the view and enables the controls; the spinner is shown and hidden in the same call,
            // so it ends hidden.
            case 208:
                mLlHerPainting1.setVisibility(View.GONE);
                mLlHerPainting.setVisibility(View.VISIBLE);
                mIvProgress.setVisibility(View.VISIBLE);
                if (videoView != null) {
                    videoView.onStart();
                    mIvProgress.setVisibility(View.GONE);
                    if (mIvProgress.getVisibility() == View.GONE) {
                        mIvVolume.setEnabled(true);
                        mIvVolume1.setEnabled(true);
                        mIvRecording.setEnabled(true);
                        mIvRecording1.setEnabled(true);
                        mLlHerPainting.setEnabled(true);
                    }
                }

                break;
            // Shows the error panel and the alternate selector, disables the controls and shows
            // play icons in both orientations; unlike 202, flagsPlayPause is left as it was.
            case 205:
                Print.e(TAG, " play_error----播放错误");
                mIvProgress.setVisibility(View.VISIBLE);
                mLlHerPainting1.setVisibility(View.VISIBLE);
                mLlHerPainting.setVisibility(View.GONE);
                mLlErrorMsg.setVisibility(View.VISIBLE);
                mIvProgressGone();
                if (mLlErrorMsg.getVisibility() == View.VISIBLE) {
                    mIvProgress.setVisibility(View.GONE);
                    mIvVolume.setEnabled(false);
                    mIvVolume1.setEnabled(false);
                    mIvRecording.setEnabled(false);
                    mIvRecording1.setEnabled(false);
                    mLlHerPainting.setEnabled(false);
                    mIvPlayPause.setImageResource(R.drawable.letvlive_play_selecter);
                    mIvPlayPause1.setImageResource(R.drawable.letvlive_play_land_selecter);
                }
                mIvPlayPause.setImageResource(R.drawable.letvlive_play_selecter);
                mIvPlayPause1.setImageResource(R.drawable.letvlive_play_land_selecter);

                break;
            // The bundle's status_code chooses the sub-case; any other code changes nothing.
            case 206:
                int info = bundle.getInt("status_code");
                // Shows the spinner, disables the controls and ends a running recording through
                // endRecord, after which record is 1.
                if (info == 500004) {
                    Print.e(TAG, " play_error----缓冲开始1");
                    mIvProgress.setVisibility(View.VISIBLE);
                    mIvProgressGone();
                    if (record == 0) {
                        endRecord();
                        record = 1;
                    }
                    if (record == 0) {
                        endRecord1();
                        record = 1;
                    }
                } else if (info == 500005) {
                    mIvProgress.setVisibility(View.GONE);
                    Print.e(TAG, " play_error----缓冲结束2");
                    if (mLlErrorMsg.getVisibility() == View.VISIBLE) {
                        mIvProgress.setVisibility(View.GONE);
                        mIvVolume.setEnabled(false);
                        mIvVolume1.setEnabled(false);
                        mIvRecording.setEnabled(false);
                        mIvRecording1.setEnabled(false);
                        mLlHerPainting.setEnabled(false);
                        mFl.setEnabled(false);
                        mLlErrorMsg.setVisibility(View.VISIBLE);
                    } else {
                        mIvVolume.setEnabled(true);
                        mIvVolume1.setEnabled(true);
                        mIvRecording.setEnabled(true);
                        mIvRecording1.setEnabled(true);
                        mLlHerPainting.setEnabled(true);
                    }
                } else if (info == 500006) {
                    // Hides the spinner and enables the controls whatever the error panel shows.
                    mIvProgress.setVisibility(View.GONE);
                    if (mIvProgress.getVisibility() == View.GONE) {
                        mIvVolume.setEnabled(true);
                        mIvVolume1.setEnabled(true);
                        mIvRecording.setEnabled(true);
                        mIvRecording1.setEnabled(true);
                        mLlHerPainting.setEnabled(true);
                    }
                }
                break;
            case 7008:
                break;
            default:
                break;
        }
    }

    private void handleLiveEvent(int event, Bundle bundle) {
    }

    /**
     * Stops both chronometers and sets their base to the current time, so once started again they
     * count from 00:00.
     */
    private void TimeReSet() {
        mTvTranscribeTimer.stop();
        mTvTranscribeTimer.setBase(SystemClock.elapsedRealtime());
        mTvTranscribeTimer1.stop();
        mTvTranscribeTimer1.setBase(SystemClock.elapsedRealtime());
    }

    private void videoStartTime() {
        videoView.onStart();
    }

    int miss = 0;
    int miss1;

    /**
     * 时间格式转换
     */
    public static String FormatMiss(int miss) {
        // Splits a second count into zero-padded hours, minutes and seconds. For example, 3725
        // gives 3725 / 3600 = 1, (3725 % 3600) / 60 = 125 / 60 = 2 and 125 % 60 = 5, so
        // "01:02:05"; hours above 99 print with more digits, so 360000 gives "100:00:00".
        String hh = miss / 3600 > 9 ? miss / 3600 + "" : "0" + miss / 3600;
        String mm = (miss % 3600) / 60 > 9 ? (miss % 3600) / 60 + "" : "0" + (miss % 3600) / 60;
        String ss = (miss % 3600) % 60 > 9 ? (miss % 3600) % 60 + "" : "0" + (miss % 3600) % 60;
        return hh + ":" + mm + ":" + ss;
    }

    /**
     * Same split as FormatMiss through String.format with %02d, for example 59 gives "00:00:59"
     * and 3600 gives "01:00:00".
     */
    private String getStringTime(int recordTime) {
        int hour = recordTime / 3600;
        int min = recordTime % 3600 / 60;
        int second = recordTime % 60;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, min, second);
    }

    /**
     * Called for player event 202: stops the timer field, marks recording idle and restores both
     * start icons. The streamer, the timer1 counter and the record flag are left as they are.
     */
    private void recoverVideoState() {
        stopTimer();
        mRecordState = VIDEO_RECORD_IDLE;
        mIvRecording.setImageResource(R.drawable.letvlive_live_on_selecter);
        mIvRecording1.setImageResource(R.drawable.letvlive_live_on_land_selecter);
    }

    /**
     * The null check lets this run any number of times; it acts only on the timer field, never on
     * timer1.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * One dispatcher for every clickable control. The portrait and landscape versions of volume,
     * play/pause and record change the same flags, but each updates only its own orientation's
     * icon; portCode and LandCode bring the other set up to date on rotation.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_volume://音量
                SettingVolume();
                break;
            case R.id.iv_play_pause://播放暂停
                SettingPlayPause();
                break;
            case R.id.iv_recording://录制
                RecordingLive();
                break;
            // Requests the opposite orientation; the layout switch for the new orientation happens
            // in onConfigurationChanged.
            case R.id.iv_full_screen://全屏
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {// 竖屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            // Same toggle as SettingVolume, but it updates the landscape icon; setVolume(0, 1)
            // mutes and setVolume(1, 1) restores the sound.
            case R.id.iv_volume1://音量横屏
                if (flagVolume == 1) {
                    videoView.setVolume(0, 1);
                    mIvVolume1.setImageResource(R.drawable.letvlive_volume_off_land_selecter);
                    flagVolume = 0;
                } else if (flagVolume == 0) {
                    videoView.setVolume(1, 1);
                    mIvVolume1.setImageResource(R.drawable.letvlive_volume_on_land_selecter);
                    flagVolume = 1;
                }
                break;
            // Landscape counterpart of SettingPlayPause: it ends a recording through endRecord1
            // and mostly updates the landscape icon.
            case R.id.iv_play_pause1://播放暂停横屏
                if (mLlErrorMsg.getVisibility() == View.GONE) {
                    if (flagsPlayPause == 1) {
                        mIvPlayPause1.setImageResource(R.drawable.letvlive_play_land_selecter);
                        videoView.onPause();
                        flagsPlayPause = 0;
                        if (record == 0) {
                            endRecord1();
                            record = 1;
                        }
                        mTvTranscribeTimer.stop();
                        mTvTranscribeTimer1.stop();
                        mRecordTime = SystemClock.elapsedRealtime();
                        SetVolume();
                    } else if (flagsPlayPause == 0) {
                        // initData also resets currentResolution to STRID_090_004, so Resolution()
                        // below loads the unsuffixed stream.
                        initData();
                        mIvProgress.setVisibility(View.VISIBLE);
                        mIvProgressGone();
                        mIvPlayPause1.setImageResource(R.drawable.letvlive_pause_land_selecter);
                        videoContainer.postInvalidate();
                        mLlErrorMsg.setVisibility(View.GONE);
                        Resolution();
                        SetVolume();
                        flagsPlayPause = 1;
                    }
                } else if (mLlErrorMsg.getVisibility() == View.VISIBLE) {
                    mIvProgress.setVisibility(View.VISIBLE);
                    mIvProgressGone();
                    initData();
                    mIvPlayPause.setImageResource(R.drawable.letvlive_pause_selecter);
                    mIvPlayPause1.setImageResource(R.drawable.letvlive_pause_land_selecter);
                    videoContainer.postInvalidate();
                    mLlErrorMsg.setVisibility(View.GONE);
                    Resolution();
                    SetVolume();
                }
                break;
            // Landscape counterpart of RecordingLive, updating mIvRecording1 and ending through
            // endRecord1.
            case R.id.iv_recording1://录制横屏
                if (flagsPlayPause == 0) {
                    Print.toast(this, getString(R.string.STRID_090_010));
                } else if (record == 1) {
                    if (videoView != null) {
                        if (mRecordState == VIDEO_RECORD_IDLE) {
                            mRecordState = VIDEO_RECORD_ING;
                            mIvRecording1.setImageResource(R.drawable.letvlive_live_off_land_selecter);
                            mLlRecordTime.setVisibility(View.VISIBLE);
                            // TimerTask.run executes on the Timer's own thread, so the text update
                            // is posted to the UI thread. cnt lives in this task, so the first
                            // tick shows 00:00:00 and each new recording starts again at zero.
                            timerTasks = new TimerTask() {
                                int cnt = 0;

                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mTvRecordTimer.setText(FormatMiss(cnt++));
                                        }
                                    });
                                }
                            };
                            // Runs once right away and then every 1000 ms on the shared timer1.
                            timer1.schedule(timerTasks, 0, 1000);
                            // An empty path means the directory could not be made; the return
                            // skips both startStreamer and the record = 0 below.
                            if (TextUtils.isEmpty(getSaveVideoPath())) {
                                Print.toast(this, getString(R.string.STRID_090_008));
                                return;
                            }
                            int result = videoView.startStreamer(getSaveVideoPath(), "mp4");
                            if (result < 0) {
                                Print.toast(this, getString(R.string.STRID_090_009));
                                mRecordState = VIDEO_RECORD_IDLE;
                                mLlRecordTime.setVisibility(View.GONE);
                                mIvRecording1.setImageResource(R.drawable.letvlive_live_on_land_selecter);
                            }
                        }
                    }
                    // record becomes 0 after any start attempt that reaches this line, so the next
                    // click calls endRecord1, which does nothing unless mRecordState is still
                    // VIDEO_RECORD_ING.
                    record = 0;
                } else if (record == 0) {
                    endRecord1();
                    record = 1;
                }
                break;
            // The four quality buttons run one sequence: re-sign, show the spinner and disable
            // controls, set the label after initData (which would otherwise reset it), close the
            // panel, retry and load the suffixed URL, re-apply mute and resume if paused. This one
            // uses the _16 suffix with pull_sign_16.
            case R.id.btn_hdv://超清
                initData();
                mIvProgress.setVisibility(View.VISIBLE);
                mIvProgressGone();
                currentResolution = getString(R.string.STRID_090_007);
                mIvIco.setImageResource(R.drawable.ico_leshlive_quality_arrow_n);
                mLlResolution.setVisibility(View.GONE);
                mLlErrorMsg.setVisibility(View.GONE);
                videoView.retry();
                videoView.setDataSource(mPlayUrl + "_16" + pull_sign_16);
                SetVolume();
                ResolutionPlayPause();


                break;
            // Same sequence with the _13 suffix and pull_sign_13.
            case R.id.btn_standard://高清
                initData();
                mIvProgress.setVisibility(View.VISIBLE);
                mIvProgressGone();
                currentResolution = getString(R.string.STRID_090_006);
                mIvIco.setImageResource(R.drawable.ico_leshlive_quality_arrow_n);
                mLlResolution.setVisibility(View.GONE);
                mLlErrorMsg.setVisibility(View.GONE);
                videoView.retry();
                videoView.setDataSource(mPlayUrl + "_13" + pull_sign_13);
                SetVolume();
                ResolutionPlayPause();
                break;
            // Same sequence with the _10 suffix and pull_sign_10.
            case R.id.btn_smooth://流畅
                initData();
                mIvProgress.setVisibility(View.VISIBLE);
                mIvProgressGone();
                currentResolution = getString(R.string.STRID_090_005);
                mIvIco.setImageResource(R.drawable.ico_leshlive_quality_arrow_n);
                mLlResolution.setVisibility(View.GONE);
                mLlErrorMsg.setVisibility(View.GONE);
                videoView.retry();
                videoView.setDataSource(mPlayUrl + "_10" + pull_sign_10);
                SetVolume();
                ResolutionPlayPause();

                break;
            // Same sequence with no suffix and pull_sign, the source initVideoView starts with.
            case R.id.btn_herpainting://自适应
                initData();
                mIvProgress.setVisibility(View.VISIBLE);
                mIvProgressGone();
                currentResolution = getString(R.string.STRID_090_004);
                mIvIco.setImageResource(R.drawable.ico_leshlive_quality_arrow_n);
                mLlResolution.setVisibility(View.GONE);
                mLlErrorMsg.setVisibility(View.GONE);
                videoView.retry();
                videoView.setDataSource(mPlayUrl + pull_sign);
                SetVolume();
                ResolutionPlayPause();
                break;
            // Acts only in landscape, where it shows or hides the control bar, the back icon and
            // the quality selector together.
            case R.id.fl://横屏下的标题栏
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏
                    if (mRlLetvLive.getVisibility() == View.VISIBLE) {
                        mRlLetvLive.setVisibility(View.GONE);
                        mIvBack.setVisibility(View.GONE);
                        mLlHerPainting.setVisibility(View.GONE);
                    } else if (mRlLetvLive.getVisibility() == View.GONE) {
                        mRlLetvLive.setVisibility(View.VISIBLE);
                        mIvBack.setVisibility(View.VISIBLE);
                        mLlHerPainting.setVisibility(View.VISIBLE);
                    }
                }
                break;
            // Opens or closes the quality panel. On open, the button matching currentResolution
            // gets the trgb_ff39b100 color and the others trgb_ffffffff; a label matching none of
            // the four leaves the colors as they were.
            case R.id.ll_her_painting://自适应
                if (mLlResolution.getVisibility() == View.GONE) {
                    mLlResolution.setVisibility(View.VISIBLE);
                    mIvIco.setImageResource(R.drawable.device_ico_playstyle_arrow_w_n);
                    String currentResolution = this.currentResolution;
                    if (TextUtils.equals(getString(R.string.STRID_090_005), currentResolution)) {
                        mBtnSmooth.setTextColor(getResources().getColor(R.color.trgb_ff39b100));
                        mBtnStandard.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
                        mBtnHdv.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
                        mBtnHerpainting.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
                    } else if (TextUtils.equals(getString(R.string.STRID_090_006), currentResolution)) {
                        mBtnSmooth.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
                        mBtnHdv.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
                        mBtnHerpainting.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
                        mBtnStandard.setTextColor(getResources().getColor(R.color.trgb_ff39b100));
                    } else if (TextUtils.equals(getString(R.string.STRID_090_007), currentResolution)) {
                        mBtnHdv.setTextColor(getResources().getColor(R.color.trgb_ff39b100));
                        mBtnSmooth.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
                        mBtnHerpainting.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
                        mBtnStandard.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
                    } else if (TextUtils.equals(getString(R.string.STRID_090_004), currentResolution)) {
                        mBtnHerpainting.setTextColor(getResources().getColor(R.color.trgb_ff39b100));
                        mBtnHdv.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
                        mBtnSmooth.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
                        mBtnStandard.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
                    }
                } else {
                    mLlResolution.setVisibility(View.GONE);
                    mIvIco.setImageResource(R.drawable.ico_leshlive_quality_arrow_n);
                }
                break;
            case R.id.ll_back://标题栏
                onBackPressed();
                break;
            // Both capture buttons send the same snapshot command.
            case R.id.btn_capture:
            case R.id.btn_capture1:
                sendCaptureCommand();
                break;
            // Like the full-screen button, this requests the opposite orientation rather than
            // closing the screen.
            case R.id.ivBack1://返回
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {// 竖屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
        }

    }

    //    分辨率周期 时候的暂停
    private void ResolutionPlayPause() {
        // After a quality change, resumes playback if it was paused and sets the pause icons in
        // both orientations; while playing, it changes nothing.
        if (flagsPlayPause == 0) {
            mIvPlayPause1.setImageResource(R.drawable.letvlive_pause_land_selecter);
            mIvPlayPause.setImageResource(R.drawable.letvlive_pause_selecter);
            videoView.onStart();
            flagsPlayPause = 1;
        }
    }

    //    Home键返回
    private void ResolutionPlayPauseHome() {
        // Called from onPause; if the user had paused, it pauses the view again and shows the play
        // icons in both orientations.
        if (flagsPlayPause == 0) {
            videoView.onPause();
            mIvPlayPause1.setImageResource(R.drawable.letvlive_play_land_selecter);
            mIvPlayPause.setImageResource(R.drawable.letvlive_play_selecter);
        }
    }

    /**
     * Shows a progress dialog, sends a Snapshot button command for this robot and group, and keeps
     * the returned tag in mPropTag; handleMessage hides the dialog when an ack or result with that
     * tag arrives, or on any command error. A text message naming the device is also sent to the
     * robot's conversation.
     */
    private void sendCaptureCommand() {
        showProDlg();
        mPropTag = DeviceManager.getInstance().sendButtonCommand(
                Util.getCurrentProfileId(), mRid, mGid, false,
                "Snapshot", null);

        String deviceName = DeviceManager.getInstance().getRobotName(mRid, getString(R.string.STRID_050_067));
        String content = getString(R.string.STRID_050_131, deviceName);
        MessageOfText msg = MessageOfText.buildSendTextMsg(mRid, content, mRid, Util.getCurrentProfileId());
        MessageManager.getInstance().sendMms(msg, "");
    }

    private AlertDialog mProgressDialog;

    /**
     * Dismisses a dialog that is still showing before creating a new one, so repeated captures do
     * not stack dialogs and mProgressDialog refers to the one on screen.
     */
    private void showProDlg() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        mProgressDialog = DialogFactory.createProgressDlg(this, null);
        mProgressDialog.show();
    }

    private void hideProDlg() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Tag of the latest capture command only; a reply carrying the tag of an earlier request does
     * not match and is ignored.
     */
    private int mPropTag;

    /**
     * Returns false for every message. Ack and result act only when their tag equals mPropTag; an
     * error hides the dialog whatever its tag and reports the command name stored for mPropTag.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case DevicePushMessage.PROP_COMMANDS_ACK: {
                RxSignal.CmdAck cmdAck = (RxSignal.CmdAck) msg.obj;
                if (cmdAck.getTag() == mPropTag) {
                    hideProDlg();
                    Print.d(TAG, DeviceManager.getInstance().getPropCommandName(mPropTag) + (cmdAck.getCmdResultType()));
                }
                break;
            }
            case DevicePushMessage.PROP_COMMANDS_RESULT: {
                RxSignal.Rlt rlt = (RxSignal.Rlt) msg.obj;
                Print.d(TAG, "cmdType : " + rlt.getCmdResultType() + " type : " + rlt.getComponentResult().getType()
                        + " value : " + rlt.getComponentResult().getValue());
                if (rlt.getTag() == mPropTag) {
                    hideProDlg();
                    // The ack path only reads the stored command name, while this path and the
                    // error path also remove it.
                    String cmdName = DeviceManager.getInstance().getAndRemovePropCommandName(mPropTag);
                    Print.toast(getResources().getString(R.string.STRID_087_013, cmdName));
                }
                break;
            }
            case DevicePushMessage.PROP_COMMANDS_ERROR: {
                hideProDlg();
                int propCommandError = msg.arg1;
                int errorMsgId = NIMDeviceUtil.getErrorMsgIdByPropCommandError(propCommandError);
                String cmdName = DeviceManager.getInstance().getAndRemovePropCommandName(mPropTag);
                Print.toast(getString(errorMsgId, cmdName));
                break;
            }
            // Acts only when the current profile left this activity's group and the departing
            // member is the robot shown; playback pauses and a dialog that cannot be cancelled
            // offers one button that opens the group manager.
            case MessageUiMessage.CONV_MEMBER_LEFT: {
                String leftGid = msg.getData().getString("key.conversation.id");
                String leftRid = msg.getData().getString("key.member.id");
                String leftPid = msg.getData().getString("key.profile.id");
                Print.d(TAG, "[CONV_MEMBER_LEFT]gid=" + leftGid + ", rid=" + leftRid + ", pid=" + leftPid);
                // mGid is checked for empty before use but mRid is not, so robot_id must have been
                // present in the intent.
                if (TextUtils.equals(leftPid, Util.getCurrentProfileId()) && !TextUtils.isEmpty(mGid) && mGid.equals(leftGid)) {
                    if (mRid.equals(leftRid)) {
                        videoView.onPause();
                        // Copied into a final local so the anonymous listener can capture it.
                        final String gid = leftGid;
                        AlertDialog dialog = DialogFactory.createAlertDialogWithOK(this, getString(R.string.STRID_000_050), getString(R.string.STRID_087_014),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Navigator.navigateToGroupManager(MobilePlayActivity.this, gid);
                                    }
                                });
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                }
                break;
            }
        }
        return false;
    }

    //    录制点击事件
    private void RecordingLive() {
        // Refuses to record while paused. With record at 1 and the streamer idle it starts the
        // counter, names a file and starts the streamer; with record at 0 it ends the recording
        // through endRecord.
        if (flagsPlayPause == 0) {
            Print.toast(this, getString(R.string.STRID_090_010));
        } else if (record == 1) {
            if (videoView != null) {
                if (mRecordState == VIDEO_RECORD_IDLE) {
                    mRecordState = VIDEO_RECORD_ING;
                    mIvRecording.setImageResource(R.drawable.letvlive_live_off_selecter);
                    mLlRecordTime.setVisibility(View.VISIBLE);
                    timerTasks = new TimerTask() {
                        int cnt = 0;

                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTvRecordTimer.setText(FormatMiss(cnt++));
                                }
                            });
                        }
                    };
                    timer1.schedule(timerTasks, 0, 1000);
                    // An empty path means DCIM/Camera could not be created; returning here skips
                    // startStreamer and leaves record at 1.
                    if (TextUtils.isEmpty(getSaveVideoPath())) {
                        Print.toast(this, getString(R.string.STRID_090_008));
                        return;
                    }
                    int result = videoView.startStreamer(getSaveVideoPath(), "mp4");
                    // A negative result counts as a failed start; the state goes back to idle, but
                    // record still becomes 0 below.
                    if (result < 0) {
                        Print.toast(this, getString(R.string.STRID_090_009));
                        mRecordState = VIDEO_RECORD_IDLE;
                        mLlRecordTime.setVisibility(View.GONE);
                        mIvRecording.setImageResource(R.drawable.letvlive_live_on_selecter);
                    }
                }
            }
            record = 0;
        } else if (record == 0) {
            endRecord();
            record = 1;
        }
    }

    //    播放——暂停 点击事件
    private void SettingPlayPause() {
        // The error panel decides the branch. With it hidden, flagsPlayPause toggles between
        // pausing (which also ends a recording and stops both chronometers) and restarting from a
        // freshly signed source; with it shown, a click always restarts and leaves flagsPlayPause
        // unchanged.
        if (mLlErrorMsg.getVisibility() == View.GONE) {
            if (flagsPlayPause == 1) {
//            pause
                mIvPlayPause.setImageResource(R.drawable.letvlive_play_selecter);
                videoView.onPause();
                flagsPlayPause = 0;
                if (record == 0) {
                    endRecord();
                    record = 1;
                }
                mTvTranscribeTimer.stop();
                mTvTranscribeTimer1.stop();
                mRecordTime = SystemClock.elapsedRealtime();
                SetVolume();
            } else if (flagsPlayPause == 0) {
//            start
                mIvProgress.setVisibility(View.VISIBLE);
                mIvProgressGone();
                // initData resets currentResolution to STRID_090_004, so Resolution() below loads
                // the unsuffixed stream.
                initData();
                mIvPlayPause.setImageResource(R.drawable.letvlive_pause_selecter);
                videoContainer.postInvalidate();
                mLlErrorMsg.setVisibility(View.GONE);
                Resolution();
                SetVolume();
                flagsPlayPause = 1;
            }
        } else if (mLlErrorMsg.getVisibility() == View.VISIBLE) {
            mIvProgress.setVisibility(View.VISIBLE);
            mIvProgressGone();
            initData();
            mIvPlayPause.setImageResource(R.drawable.letvlive_pause_selecter);
            mIvPlayPause1.setImageResource(R.drawable.letvlive_pause_land_selecter);
            mLlErrorMsg.setVisibility(View.GONE);
            videoContainer.postInvalidate();
            mLlErrorMsg.setVisibility(View.GONE);
            Resolution();
            SetVolume();
        }
    }

    //    分辨率选择播放
    private void Resolution() {
        // Maps the label to a source: STRID_090_005 loads _10, STRID_090_006 loads _13,
        // STRID_090_007 loads _16 and STRID_090_004 loads the unsuffixed stream, each with its own
        // signature so the signed name matches the URL. A label matching none of them loads
        // nothing.
        String currentResolution = this.currentResolution;
        if (TextUtils.equals(getString(R.string.STRID_090_005), currentResolution)) {
            videoView.setDataSource(mPlayUrl + "_10" + pull_sign_10);
        } else if (TextUtils.equals(getString(R.string.STRID_090_006), currentResolution)) {
            videoView.setDataSource(mPlayUrl + "_13" + pull_sign_13);
        } else if (TextUtils.equals(getString(R.string.STRID_090_007), currentResolution)) {
            videoView.setDataSource(mPlayUrl + "_16" + pull_sign_16);
        } else if (TextUtils.equals(getString(R.string.STRID_090_004), currentResolution)) {
            videoView.setDataSource(mPlayUrl + pull_sign);
        }
    }

    //    声音开关
    private void SettingVolume() {
        // Portrait volume toggle; it flips flagVolume and updates only the portrait icon.
        if (flagVolume == 1) {
            mIvVolume.setImageResource(R.drawable.letvlive_volume_off_selecter);
            videoView.setVolume(0, 1);
            flagVolume = 0;
        } else if (flagVolume == 0) {
            mIvVolume.setImageResource(R.drawable.letvlive_volume_on_selecter);
            videoView.setVolume(1, 1);
            flagVolume = 1;
        }

    }

    //    切换后也记得有声音
    private void SetVolume() {
        // Re-applies flagVolume without changing it or any icon; called after pause, resume,
        // rotation and source changes.
        if (flagVolume == 1) {
            videoView.setVolume(1, 1);
        } else if (flagVolume == 0) {
            videoView.setVolume(0, 1);
        }
    }

    /**
     * Acts only while the streamer is recording: marks it idle, stops the counter, restores the
     * portrait start icon, stops the streamer and asks the media scanner to index savePath if that
     * file exists. The toast shows only the directory, mRecordSavePath.
     */
    private void endRecord() {
        if (videoView != null && mRecordState == VIDEO_RECORD_ING) {
            mRecordState = VIDEO_RECORD_IDLE;
            // timerTasks.cancel() stops the counter; timer1 itself is cancelled only when that
            // call returns false.
            if (!timerTasks.cancel()) {
                timerTasks.cancel();
                timer1.cancel();
            }
            mIvRecording.setImageResource(R.drawable.letvlive_live_on_selecter);
            videoView.stopStreamer();
            mLlRecordTime.setVisibility(View.GONE);
            Print.toast(this, mRecordSavePath);

            File fileshow = new File(savePath);
            if (fileshow.exists()) {
                Intent intent1 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(fileshow);
                intent1.setData(uri);
                sendBroadcast(intent1);
            } else {
                Print.d(TAG, "endRecord: err file");
            }
        }
    }

    /**
     * Same steps as endRecord, except that the landscape icon mIvRecording1 is restored.
     */
    private void endRecord1() {
        if (videoView != null && mRecordState == VIDEO_RECORD_ING) {
            mRecordState = VIDEO_RECORD_IDLE;
            if (!timerTasks.cancel()) {
                timerTasks.cancel();
                timer1.cancel();
            }
            mIvRecording1.setImageResource(R.drawable.letvlive_live_on_land_selecter);
            videoView.stopStreamer();
            mLlRecordTime.setVisibility(View.GONE);
            Print.toast(this, mRecordSavePath);

            File fileshow = new File(savePath);
            if (fileshow.exists()) {
                Intent intent1 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(fileshow);
                intent1.setData(uri);
                sendBroadcast(intent1);
            } else {
                Print.d(TAG, "endRecord: err file");
            }
        }
    }


    //    获取保存路径
    private String getSaveVideoPath() {
        // Creates DCIM/Camera/ under public external storage if missing and returns an empty
        // string if mkdirs fails. Otherwise it names the file from the current local time to the
        // second plus .mp4 and stores it in savePath, so two calls in different seconds give
        // different names.
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        Print.d(TAG, file.getAbsolutePath());
        mRecordSavePath = file.getAbsolutePath() + File.separator + "Camera/";
        File flie = new File(mRecordSavePath);
        if (!flie.exists()) {
            if (flie.mkdirs()) {

            } else {
                Print.d(TAG, "创建目录失败");
                return "";
            }
        }
        // A new formatter on every call; the pattern puts unit characters and a space between
        // fields, so file names contain a space and non-ASCII characters.
        mSimpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒", Locale.getDefault());
        savePath = mRecordSavePath + mSimpleDateFormat.format(new Date()) + ".mp4";
        return savePath;
    }

    /**
     * 设置竖屏
     */

    private void Port() {
        // Clears FLAG_FULLSCREEN in the window attributes and removes FLAG_LAYOUT_NO_LIMITS,
        // undoing what Land sets.
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // 取消全屏
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * 设置横屏
     */

    private void Land() {
        // Sets FLAG_FULLSCREEN and adds FLAG_LAYOUT_NO_LIMITS so the landscape video can fill the
        // whole display; Port reverses both on return to portrait.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // 全屏
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }


}
