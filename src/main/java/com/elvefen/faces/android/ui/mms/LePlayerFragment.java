/*
 * Plays a device's video stream in a panoramic video view, lets the user step through the devices
 * of a group, mute the sound and record the stream into the camera folder. Arguments give the
 * starting device, group, via and url. When no url is known, a switch command is sent through
 * DeviceManager, and the url arrives later in handleMessage, which caches it per device and plays
 * it. Every play passes through initData, which signs the url with the current time before handing
 * it to the view. Player events return through mVideoViewListener to handlePlayerEvent, which
 * drives the progress bar and error panel, while UI topic subscriptions last only from onResume to
 * onPause.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.DevicePushMessage;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.push.message.RxSignal;
import com.elvefen.faces.android.streaming.letv.MD5Utils;
import com.elvefen.faces.android.streaming.letv.VideoLayoutParams;
import com.elvefen.faces.android.streaming.letv.pano.PanoMobileVideoView;
import com.elvefen.faces.android.ui.base.BaseFragment;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ScreenUtil;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.NIMDeviceUtil;
import com.lecloud.sdk.videoview.VideoViewListener;
import com.lecloud.sdk.videoview.mobile.IMobileLiveVideoView;
import com.lecloud.sdk.videoview.mobile.MobileLiveVideoView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Handler.Callback so UiEventCenter can deliver group, device and message events to
 * handleMessage while subscribed, and IPlayer so a host can call show, hide and scale on it.
 */
public class LePlayerFragment extends BaseFragment implements View.OnClickListener, Handler.Callback,IPlayer{
    private static final String TAG = "LePlayerFragment";
    private static final String CUSTOMER_ID="YOUR_CUSTOMER_ID";
    private RelativeLayout videoContainer;
    private IMobileLiveVideoView videoView;
    private static final String SAMPLE_URL = "http://cache.utovr.com/201601131107187320.mp4";
    private LinearLayout mToolBarLayout;
    private View mMainView;
    /**
     * Zero means the baseline size is not yet measured; scale fills these from mMainView on its
     * first call and then keeps them as the reference size.
     */
    private int mOriginalHeight = 0;
    private int mOriginalWidth = 0;

    private ArrayList<BaseDevice> mDeviceList = new ArrayList<BaseDevice>();

    /**
     * Stream url per device rid, seeded from the arguments and from each command ack, so next and
     * last can replay a device without sending a new switch command.
     */
    private Map<String, String> mRidUrlMap = new HashMap<String, String>();

    private ImageView mIvVolume;
    private ImageView mIvRecord;
    private LinearLayout mLlRecordTime;
    private ImageView ivNext, ivLast;
    private ProgressBar mIvProgress;
    private LinearLayout mLlErrorMsg;

    /**
     * Position in mDeviceList of the device being shown; it starts at 0 and wraps around in
     * handleOnClickNext and handleOnClickLast.
     */
    private int mCurrentChannelIndex = 0;
    private boolean isScaledDown = false;

    private String mGid, mRid, mPlayUrl, mVia;

    /**
     * Tag returned by the latest sendSwitchCommand; ack and result messages are acted on only when
     * their tag equals it.
     */
    private int mPropTag;

    /**
     * 1 means sound on and 0 means muted; setVolume reapplies it on every prepared event, so the
     * choice carries over to each new stream.
     */
    private int flagVolume = 1; // volume flag
    private int flagsPlayPause = 1; // 播放或者暂停
    /**
     * 1 means the next record tap starts recording, 0 means it ends it; handleOnClickRecord flips
     * it after each tap.
     */
    private int record = 1;
    private int mRecordState = 0; //VIDEO_RECORD_IDLE
    private static final int VIDEO_RECORD_IDLE = 0;
    private static final int VIDEO_RECORD_ING = 1;
    /**
     * Single Timer shared by every recording clock; onDestroy cancels it, and a cancelled
     * java.util.Timer accepts no new tasks.
     */
    private Timer timer = new Timer();
    private TimerTask timerTasks;
    /**
     * Full path of the latest recording file, written by getSaveVideoPath and read by endRecord
     * for the media scan.
     */
    private String savePath="";
    private String mRecordSavePath;
    private TextView mTvRecordTimer;
    private SimpleDateFormat mSimpleDateFormat;
    /**
     * True when the arguments carry a via but no group id; switch commands then target the via
     * with the group flag set.
     */
    private boolean mGroupOnly = false;
    private static final boolean PANO = true; // 是否全景视频
    /**
     * Every state event goes to the three handlers in order, and only handlePlayerEvent has a
     * body; the rate-list callback always answers with an empty string.
     */
    VideoViewListener mVideoViewListener = new VideoViewListener(){

        @Override
        public void onStateResult(int event, Bundle bundle) {
            handleVideoInfoEvent(event, bundle);
            handlePlayerEvent(event, bundle);
            handleLiveEvent(event, bundle);
        }

        @Override
        public String onGetVideoRateList(
                LinkedHashMap<String, String> infoMap) {
            return "";
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Print.d(TAG, "onCreate");
        // These settings go on the host activity's window; keep-screen-on stops the display from
        // sleeping while the stream plays.
        getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // getData runs here, before onCreateView, so mDeviceList is already filled when
        // initFindViewBy decides whether next and last are enabled.
        getData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Print.d(TAG, "onCreateView");
        mMainView = inflater.inflate(R.layout.fragment_le_player, null, false);
        // Views must be bound before initVideoView, which adds the player into videoContainer.
        initFindViewBy(mMainView);
        initVideoView();
        return mMainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Print.d(TAG, "onResume");
        // Paired with the unsubscribes in onPause, so handleMessage only receives events while the
        // fragment is resumed.
        UiEventCenter.subscribe("NIM_DEVICE_TOPIC", this);
        UiEventCenter.subscribe("NIM_GROUP_TOPIC", this);
        UiEventCenter.subscribe("NIM_MESSAGE_TOPIC", this);
        // The url is signed again here, giving a fresh timestamp on every resume; without a url,
        // playback waits for show or a command ack.
        if (videoView != null && !TextUtils.isEmpty(mPlayUrl)) {
            Print.d(TAG, "onResume play");
            mIvProgress.setVisibility(View.VISIBLE);
            mLlErrorMsg.setVisibility(View.GONE);
            initData(mPlayUrl);
            videoView.onResume();
            videoView.onStart();
        }
        // Picks up devices that joined the group while the fragment was not resumed.
        checkDeviceList();
    }

    @Override
    public void onPause() {
        super.onPause();
        Print.d(TAG, "onPause");
        UiEventCenter.unSubscribe("NIM_DEVICE_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_GROUP_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_MESSAGE_TOPIC", this);
        if (videoView != null) {
            videoView.onPause();
        }

        if (timerTasks != null) {
            // The shared Timer is purged when cancelling the task returns false, so it stays
            // usable for later recordings.
            if (!timerTasks.cancel()) {
                timerTasks.cancel();
                timer.purge();
            }
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Print.d(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Print.d(TAG, "onDestroy");
        // Ends the timer thread that drives the recording clock, then releases the player.
        timer.cancel();
        if (videoView != null) {
            videoView.onDestroy();
        }
    }

    /**
     * Signs everything after the first 41 characters of the trimmed url. For a 50-character url,
     * tmp is its last 9 characters, and the signature is MD5Utils.getPwd of tmp, the formatted
     * time and a constant suffix. A url shorter than 41 characters makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private void initData(String url) {
        String tmp = url.trim().substring(41);
        String time = DateUtil.getCurrentFormatString();
        String value = MD5Utils.getPwd(tmp + time + "YOUR_SIGN_SECRET");
        String value_10 = MD5Utils.getPwd(tmp + "_10" + time + "YOUR_SIGN_SECRET");
        String value_13 = MD5Utils.getPwd(tmp + "_13" + time + "YOUR_SIGN_SECRET");
        String value_16 = MD5Utils.getPwd(tmp + "_16" + time + "YOUR_SIGN_SECRET");
        String streamURL = "?tm=" + time + "&sign=" + value;
        String streamURL10 = "?tm=" + time + "&sign=" + value_10;
        String streamURL13 = "?tm=" + time + "&sign=" + value_13;
        String streamURL16 = "?tm=" + time + "&sign=" + value_16;
        // Only the signature without a suffix reaches the view as ?tm=...&sign=...; callers still
        // have to call onStart to begin playback.
        String liveUrl = url + streamURL;
        videoView.setDataSource(liveUrl);
    }

    private void initFindViewBy(View v){
        videoContainer = (RelativeLayout) v.findViewById(R.id.videoContainer);
        videoContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
        mToolBarLayout = (LinearLayout) v.findViewById(R.id.rl_tool_bar);
        ImageView ivClose = (ImageView) v.findViewById(R.id.iv_close);
        ImageView ivProto = (ImageView) v.findViewById(R.id.iv_navigator);
        mIvVolume = (ImageView) v.findViewById(R.id.iv_volume);
        mIvRecord = (ImageView) v.findViewById(R.id.iv_record);
        ivNext = (ImageView) v.findViewById(R.id.iv_next);
        ivLast = (ImageView) v.findViewById(R.id.iv_last);
        ivClose.setOnClickListener(this);
        ivProto.setOnClickListener(this);
        mIvVolume.setOnClickListener(this);
        mIvRecord.setOnClickListener(this);
        ivNext.setOnClickListener(this);
        ivLast.setOnClickListener(this);

        // Stepping between devices needs at least two of them; a null or single-entry list
        // disables both buttons.
        if (mDeviceList != null && mDeviceList.size() > 1) {
            ivNext.setEnabled(true);
            ivLast.setEnabled(true);
        } else {
            ivNext.setEnabled(false);
            ivLast.setEnabled(false);
        }

        mIvProgress = (ProgressBar) v.findViewById(R.id.iv_progress);
        mLlErrorMsg = (LinearLayout) v.findViewById(R.id.ll_error_msg);
        mLlRecordTime = (LinearLayout) v.findViewById(R.id.ll_record_time);
        mTvRecordTimer = (TextView) v.findViewById(R.id.tv_record_timer);
        TextView tvPlay = (TextView) v.findViewById(R.id.tv_again_play);
        tvPlay.setOnClickListener(this);
    }

    private void initVideoView() {
        // PANO selects panoramic playback, and the container is sized for a 16:9 picture.
        videoView = new PanoMobileVideoView(getContext(), CUSTOMER_ID,PANO);
        videoView.setVideoViewListener(mVideoViewListener);
        videoContainer.addView((View)videoView, VideoLayoutParams.computeContainerSize(getContext(),16,9));
    }

    /**
     * Reads the starting device, group, via and url from the arguments. The rid-to-url pair is
     * cached even when the url is null, and show then treats that empty url as a reason to send a
     * switch command. getParcelableArrayList can return null, which is why later code checks
     * mDeviceList.
     */
    private void getData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mRid = bundle.getString("robot_id");
            mGid = bundle.getString("group_id");
            mVia = bundle.getString("via");
            mPlayUrl = bundle.getString("source_id");
            mDeviceList = bundle.getParcelableArrayList("robot_list");
            mRidUrlMap.put(mRid, mPlayUrl);
            if (mDeviceList != null) {
                Print.d(TAG, "Url: " + mPlayUrl);
                Print.d(TAG, "mDevice size: " + mDeviceList.size());
            }

            if (TextUtils.isEmpty(mGid) && !TextUtils.isEmpty(mVia)) {
                mGroupOnly = true;
            }
        }
    }

    /**
     * Handles group membership and device command replies. It always returns false, so the event
     * is reported as not consumed.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MessageUiMessage.CONV_MEMBER_JOINED: // device joined the group
                String gid_add = msg.getData().getString("key.conversation.id");
                String rid_add = msg.getData().getString("key.member.id");
                // A new member is added only if it joins the group being shown, has ID type 13 and
                // its main robot reports the matching model string; the next and last buttons are
                // then re-evaluated.
                if (!TextUtils.isEmpty(mGid) && mGid.equals(gid_add)) {
                    if (Util.getIDType(rid_add) == 13) {
                        BaseDevice mDevice = DeviceManager.getInstance().getRobot(rid_add);
                        if (TextUtils.equals("WIPCG-216N", mDevice.getMainRobot().getType())) {
                            if (mDeviceList == null) {
                                mDeviceList = new ArrayList<BaseDevice>();
                            }
                            mDeviceList.add(mDevice);
                            if (mDeviceList != null && mDeviceList.size() > 1) {
                                ivNext.setEnabled(true);
                                ivLast.setEnabled(true);
                            } else {
                                ivNext.setEnabled(false);
                                ivLast.setEnabled(false);
                            }
                        }
                    }
                }
                break;

            case MessageUiMessage.CONV_MEMBER_LEFT: // member left the group
                String profileId = msg.getData().getString("key.profile.id");
                String gid = msg.getData().getString("key.conversation.id");
                String rid = msg.getData().getString("key.member.id");
                Print.d(TAG, "[CONV_MEMBER_LEFT]gid=" + gid + ", rid=" + rid);
                // Reacts only when the current profile is the one affected and the departing
                // member is the device being played. Playback pauses, the device leaves the list
                // and the url cache, and a non-cancellable alert is shown whose OK handler does
                // nothing beyond closing it.
                if (TextUtils.equals(profileId, Util.getCurrentProfileId())) {
                    if (!TextUtils.isEmpty(mGid) && mGid.equals(gid) && mRid.equals(rid)) {
                        if (this.videoView != null) {
                            videoView.onPause();
                        }
                        BaseDevice mDevice = DeviceManager.getInstance().getRobot(rid);
                        mDeviceList.remove(mDevice);
                        mRidUrlMap.remove(rid);
                        AlertDialog alertDialog = DialogFactory.createAlertDialogWithOK(getActivity(), getString(R.string.STRID_000_050),
                                getString(R.string.STRID_087_014), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                }
                break;

            case DevicePushMessage.PROP_COMMANDS_ACK: // command ack carrying the stream url
                RxSignal.CmdAck CmdAck = (RxSignal.CmdAck)msg.obj;
                // Replies to older requests are dropped by the tag check. The url is cached under
                // the rid the ack names, and doPlay either plays it or, if it is empty, asks the
                // host to close the player.
                if (CmdAck.getTag() == mPropTag) { // 相同的请求才进行处理
                    Print.d(TAG, DeviceManager.getInstance().getPropCommandName(mPropTag) + CmdAck.getCmdResultType());
                    mPlayUrl = CmdAck.getUrl();
                    Print.d(TAG, "Url: " + mPlayUrl);
                    mRidUrlMap.put(CmdAck.getRid(), mPlayUrl);
                    doPlay();
                }
                break;

            case DevicePushMessage.PROP_COMMANDS_RESULT: // command result
                RxSignal.Rlt rlt = (RxSignal.Rlt) msg.obj;
                Print.d(TAG, "cmdType : " + rlt.getCmdResultType()
                        + " type : " + rlt.getComponentResult().getType()
                        + " value : " + rlt.getComponentResult().getValue());
                if (rlt.getTag() == mPropTag) {
                    // The command name is removed from DeviceManager as it is read, so each result
                    // is announced in one toast.
                    String command_str = DeviceManager.getInstance().getAndRemovePropCommandName(mPropTag);
                    "Microphone".equals(command_str);
                    Print.toast(getResources().getString(R.string.STRID_087_013, command_str));
                }
                break;

            case DevicePushMessage.PROP_COMMANDS_ERROR: // command error
                // Unlike ack and result, errors are not tag-checked; arg1 maps to a message
                // resource, formatted with the name of the current command, which is removed too.
                int errorCode = msg.arg1;
                Print.toast(getString(NIMDeviceUtil.getErrorMsgIdByPropCommandError(errorCode),
                        DeviceManager.getInstance().getAndRemovePropCommandName(mPropTag)));
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                ((MsgListActivity) getActivity()).onPlayerItemClick();
                break;
            case R.id.iv_navigator:
                startMobilePlayActivity();
                break;
            case R.id.iv_volume:
                handleOnClickVolume();
                break;
            case R.id.iv_record :
                handleOnClickRecord();
                break;
            case R.id.iv_next:
                handleOnClickNext();
                break;
            case R.id.iv_last:
                handleOnClickLast();
                break;
            case R.id.tv_again_play:
                handleOnClickPlayAgain();
                break;
            default:
                break;
        }
    }


    /**
     * Event codes follow the comments beside each case. Each branch leaves the progress bar and
     * error panel in the state the user should see after that event.
     */
    private void handlePlayerEvent(int event, Bundle bundle) {
        switch (event) {
            // On prepared, playback starts, the stored mute choice is applied to the new stream,
            // and the spinner ends hidden.
            case 208: // play prepared
                //播放器准备完成
                Print.e(TAG, " play_prepared----播放器准备完成");
                mIvProgress.setVisibility(View.VISIBLE);
                if(videoView != null){
                    videoView.onStart();
                    setVolume();
                    mIvProgress.setVisibility(View.GONE);
                    if(mIvProgress.getVisibility()==View.VISIBLE){
                    }
                }
                break;
            case 210: // video size changed
                Print.e(TAG, " play_videosize_changed");
                if(videoView != null){
                    boolean isPanorama = videoView instanceof MobileLiveVideoView;
                }
                break;
            // On completion, the spinner ends hidden and the error panel appears, offering the
            // play-again button.
            case 202: // play completion
                Print.e(TAG, " play_completion----播放结束");
                mIvProgress.setVisibility(View.VISIBLE);
                if(mIvProgress.getVisibility()== View.VISIBLE){
                    mIvProgress.setVisibility(View.GONE);
                }
                mLlErrorMsg.setVisibility(View.VISIBLE);
                break;
            // On error, the spinner is hidden once the error panel is visible, and the view is
            // paused so it stops working on the failed stream.
            case 205: // play error
                Print.e(TAG, " play_error----播放错误");
                mIvProgress.setVisibility(View.VISIBLE);
                mLlErrorMsg.setVisibility(View.VISIBLE);

                if (mLlErrorMsg.getVisibility() == View.VISIBLE) {
                    mIvProgress.setVisibility(View.GONE);
                    videoView.onPause();
                }
                break;
            case 206: // buffering state
                // Bundle.getInt returns 0 when status_code is missing, which matches none of the
                // branches. 500004 shows the spinner; 500005 and 500006 hide it.
                int state = bundle.getInt("status_code");
                if(state == 500004)
                {
                    Print.e(TAG, " play_error----缓冲开始1");
                    mIvProgress.setVisibility(View.VISIBLE);
                }
                else if(state == 500005)
                {
                    mIvProgress.setVisibility(View.GONE);
                    Print.e(TAG, " play_error----缓冲结束2");
                    if (mLlErrorMsg.getVisibility() == View.VISIBLE) {
                        mLlErrorMsg.setVisibility(View.VISIBLE);
                    }
                }
                else if(state == 500006)
                {
                    mIvProgress.setVisibility(View.GONE);
                    if(mIvProgress.getVisibility()==View.VISIBLE){
                    }
                }
                break;

            case 7008:
                Print.e(TAG, " ad_error");
                break;

            default:
                break;
        }
    }

    private void handleVideoInfoEvent(int event, Bundle bundle) {
    }

    private void handleLiveEvent(int event, Bundle bundle) {
    }

    /**
     * Releases the player; show later sets the data source again through initData, so the view can
     * be reused after this call.
     */
    @Override
    public void hide() {
        if(videoView != null){
            videoView.onPause();
            videoView.stopAndRelease();
        }
    }

    /**
     * With a known url, show plays it at once. Otherwise it sends a switch command to the group,
     * or to the via when mGroupOnly is set, and playback starts when the matching
     * PROP_COMMANDS_ACK arrives.
     */
    @Override
    public void show() {
        if (videoView != null) {
            if (!TextUtils.isEmpty(mPlayUrl)) {
                initData(mPlayUrl);
                videoView.onStart();
            } else {
                if (!mGroupOnly) {
                    mPropTag = DeviceManager.getInstance().sendSwitchCommand(Util.getCurrentProfileId(),
                            mRid, mGid, false, "VideoStream", true);
                } else {
                    mPropTag = DeviceManager.getInstance().sendSwitchCommand(Util.getCurrentProfileId(),
                            mRid, mVia, true, "VideoStream", true);
                }
            }
        }
    }

    /**
     * Called from the command ack. An empty url leads to an alert whose OK closes the player
     * through the host activity.
     */
    private void doPlay() {
        if (!TextUtils.isEmpty(mPlayUrl)) {
            if (videoView != null) {
                initData(mPlayUrl);
                videoView.onStart();
            }
        } else {
            ((MsgListActivity) getActivity()).showAlertDialogWithOK(getString(R.string.STRID_053_001), getString(R.string.STRID_055_057), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MsgListActivity) getActivity()).onPlayerItemClick();
                }
            });
        }
    }

    @Override
    public void setUrl(String url) {
    }

    /**
     * Resizes the fragment's root view from its first measured size. With a baseline of 540x304, a
     * screen width of 1080 and a scale of 2.0, the width clamps to 1080, the toolbar shows and the
     * height clamps back to 304. At 0.5 the result is 270x152 and the toolbar is hidden. If the
     * view is not yet laid out, the baselines stay 0 and are measured again on the next call.
     */
    @Override
    public void scale(float scale) {
        if (mOriginalHeight == 0) {
            mOriginalHeight = mMainView.getHeight();
        }
        if (mOriginalWidth == 0) {
            mOriginalWidth = mMainView.getWidth();
        }
        int mCurrentWidth = (int)(mOriginalWidth * scale);
        int mCurrentHeight = (int)(mOriginalHeight * scale);

        // The toolbar is visible only when the video fills the screen width.
        if (mCurrentWidth >= ScreenUtil.getInstance().getWidth()) {
            mCurrentWidth = ScreenUtil.getInstance().getWidth();
            mToolBarLayout.setVisibility(View.VISIBLE);
        } else {
            mToolBarLayout.setVisibility(View.GONE);
        }

        // The height is capped at the baseline, so scaling up never makes the view taller than it
        // was first measured.
        if (mCurrentHeight > mOriginalHeight) {
            mCurrentHeight = mOriginalHeight;
        }

        ViewGroup.LayoutParams layoutParams = mMainView.getLayoutParams();
        layoutParams.width = mCurrentWidth;
        layoutParams.height = mCurrentHeight;

        mMainView.setLayoutParams(layoutParams);
    }

    @Override
    public boolean isScaledDown() {
        return isScaledDown;
    }

    @Override
    public void setScaledDown(boolean state) {
        isScaledDown = state;
    }

    /**
     * Passes on the same extra keys that getData reads from arguments, but without the via.
     */
    public void startMobilePlayActivity() {
        Intent intent = new Intent("com.quarovex.freeppmobile.android.action.play.streaming.ls");
        intent.putExtra("source_id", mPlayUrl);
        intent.putExtra("robot_id", mRid);
        intent.putExtra("group_id", mGid);
        startActivity(intent);
    }

    // 下一个点击事件
    private void handleOnClickNext() {
        // Advances with wraparound: with 3 devices, index 2 goes to 0. A cached url replays at
        // once; otherwise a switch command is sent to mGid and the ack starts playback. The player
        // is paused first so the previous stream stops while the next one loads.
        if (videoView != null ) {
            if (mDeviceList.size() >= 2) {
                videoView.onPause();
                mIvProgress.setVisibility(View.VISIBLE);
                mLlErrorMsg.setVisibility(View.GONE);

                if (mCurrentChannelIndex < (mDeviceList.size() - 1)) {
                    mCurrentChannelIndex++;
                } else {
                    mCurrentChannelIndex = 0;
                }
                mRid = mDeviceList.get(mCurrentChannelIndex).getMainRobot().getRid();
                if (mRidUrlMap.containsKey(mRid)) {
                    mPlayUrl = mRidUrlMap.get(mRid);
                    initData(mPlayUrl);
                    videoView.onStart();
                } else {
                    mPropTag = DeviceManager.getInstance().sendSwitchCommand(Util.getCurrentProfileId(),
                            mRid, mGid, false, "VideoStream", true);
                }
            }

        }
    }

    // 上一个事件
    private void handleOnClickLast() {
        // Steps back with wraparound: with 3 devices, index 0 goes to 2. Otherwise it follows the
        // same cache-or-command path as handleOnClickNext.
        if (videoView != null) {
            if (mDeviceList.size() >= 2) {
                videoView.onPause();
                mIvProgress.setVisibility(View.VISIBLE);
                mLlErrorMsg.setVisibility(View.GONE);
                if (mCurrentChannelIndex > 0) {
                    mCurrentChannelIndex--;
                } else {
                    mCurrentChannelIndex = mDeviceList.size() - 1;
                }
                mRid = mDeviceList.get(mCurrentChannelIndex).getMainRobot().getRid();
                if (mRidUrlMap.containsKey(mRid)) {
                    mPlayUrl = mRidUrlMap.get(mRid);
                    initData(mPlayUrl);
                    videoView.onStart();
                } else {
                    mPropTag = DeviceManager.getInstance().sendSwitchCommand(Util.getCurrentProfileId(),
                            mRid, mGid, false, "VideoStream", true);
                }
            }

        }
    }

    /**
     * Requests a fresh url, addressed the same way show chooses between group and via, and
     * releases the current player. The ack then goes through doPlay, which sets a newly signed
     * source.
     */
    private void handleOnClickPlayAgain() {
        mPropTag = DeviceManager.getInstance().sendSwitchCommand(Util.getCurrentProfileId(),
                mRid, mGroupOnly ? mVia : mGid, mGroupOnly, "VideoStream", true);
        mIvProgress.setVisibility(View.VISIBLE);
        mLlErrorMsg.setVisibility(View.GONE);
        videoView.stopAndRelease();
        videoContainer.postInvalidate();
    }

    /**
     * Adds any device DeviceManager lists for the group that is not already present, but only when
     * that list is at least as long as the current one; matching uses BaseDevice.equals.
     */
    private void checkDeviceList() {
        List<BaseDevice> mDeviceList2 = DeviceManager.getInstance().getDeviceListByGroupId(mGid);

        if (mDeviceList != null && mDeviceList2 != null && mDeviceList2.size() >= mDeviceList.size()) {
            for (BaseDevice item : mDeviceList2) {
                if (!mDeviceList.contains(item)) {
                    mDeviceList.add(item);
                }
            }
        }
    }

    //音量开关点击事件
    private void handleOnClickVolume(){
        // Flips flagVolume and the icon together, so setVolume can restore the same choice after
        // the next prepare.
        if(flagVolume == 1){
            mIvVolume.setImageResource(R.drawable.letvlive_volume_off_selecter);
            // Muting sets both volumes to 0. Unmuting sets both to 1.
            videoView.setVolume(0.0f, 0.0f);
            flagVolume = 0;
        }else if(flagVolume == 0){
            mIvVolume.setImageResource(R.drawable.letvlive_volume_on_selecter);
            videoView.setVolume(1.0f, 1.0f);
            flagVolume = 1;
        }
    }

    /**
     * 设置音量
     */
    private void setVolume() {
        // Runs on every prepared event so each new stream starts with the user's mute choice.
        if(flagVolume == 1){
            videoView.setVolume(1.0f, 1.0f);
            flagVolume = 1;
        }else if(flagVolume == 0){
            videoView.setVolume(0.0f, 0.0f);
            flagVolume = 0;
        }
    }

    //录制
    private void handleOnClickRecord(){

        // Taps alternate between start and stop through the record flag. Starting marks the state
        // as recording, shows the clock and begins streaming to a new file. A negative return from
        // startStreamer undoes the state, clock and icon.
        if(flagsPlayPause == 0){
            Print.toast("已暂停,不能录制");
        }else{
            if(record == 1) {
                if (videoView != null && mRecordState == VIDEO_RECORD_IDLE) {
                    mRecordState = VIDEO_RECORD_ING;
                    mIvRecord.setImageResource(R.drawable.btn_record_stop);
                    mLlRecordTime.setVisibility(View.VISIBLE);

                    // The task runs on the Timer thread, and the text update is posted to the UI
                    // thread. cnt goes up once per second from 0, so the label counts elapsed time
                    // from 00:00:00.
                    timerTasks = new TimerTask() {
                        int cnt = 0;

                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTvRecordTimer.setText(formatMiss(cnt++));
                                }
                            });
                        }
                    };
                    // Starts at once and repeats every 1000 ms on the shared timer.
                    timer.schedule(timerTasks, 0, 1000);
                    // Each call to getSaveVideoPath builds a new time-stamped name and overwrites
                    // savePath, so the name passed to startStreamer is the one endRecord later
                    // scans.
                    if(TextUtils.isEmpty(getSaveVideoPath())){
                        Print.toast("创建目录失败,不能调用开始录制。。。");
                        return;
                    }
                    int i = videoView.startStreamer(getSaveVideoPath(),"mp4");
                    if(i<0){
                        Print.toast("录制失败...");
                        timerTasks.cancel();
                        timerTasks = null;
                        mRecordState = VIDEO_RECORD_IDLE;
                        mLlRecordTime.setVisibility(View.GONE);
                        mIvRecord.setImageResource(R.drawable.btn_record);
                    }
                }
                record = 0;
            } else if(record == 0){
                endRecord();
                record = 1;
            }
        }


    }

    //结束录制
    private void endRecord(){
        // Acts only while a recording is running. It stops the clock and the streamer and toasts
        // the target folder. When the file exists, a media-scanner broadcast makes it visible to
        // gallery apps.
        if(videoView != null && mRecordState == VIDEO_RECORD_ING)
        {
            mRecordState = VIDEO_RECORD_IDLE;
            // Same cancel rule as in onPause: the Timer is purged when the task reports false.
            if (!timerTasks.cancel()) {
                timerTasks.cancel();
                timer.purge();
            }
            mIvRecord.setImageResource(R.drawable.btn_record);
            videoView.stopStreamer();
            mLlRecordTime.setVisibility(View.GONE);
            Print.toast(mRecordSavePath);
            File file = new File(savePath);
            if (file.exists()) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(file));
                getActivity().sendBroadcast(intent);
            } else{
                Print.d(TAG, "endRecord: err file");
            }
        }
    }

    /**
     * Turns a second count into hh:mm:ss with two-digit padding. For 3725, hour is 1 giving "01",
     * 3725 % 3600 = 125 gives minute 2 as "02" and second 5 as "05", so the result is "01:02:05".
     * Hours above 99 just print more digits.
     */
    private static String formatMiss(int j) {
        int hour = (j / 3600);
        String strHour;
        if (hour > 9) {
            strHour = hour + "";
        } else {
            strHour = "0" + hour;
        }
        int minute = (j % 3600) / 60;
        String strMinute;
        if (minute > 9) {
            strMinute = minute + "";
        } else {
            strMinute = "0" + minute;
        }

        int second = (j % 3600) % 60;
        String strSecond;
        if (second > 9) {
            strSecond = second + "";
        } else {
            strSecond = "0" + second;
        }
        return strHour + ":" + strMinute + ":" + strSecond;
    }

    /**
     * Builds a file path in a Camera folder under the public DCIM directory, creating the folder
     * when it is missing. If mkdirs fails it returns an empty string, which the caller treats as
     * failure. The file name is the current local time in the given pattern plus .mp4.
     */
    private String  getSaveVideoPath() {
        File saveFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        Print.d(TAG, saveFile.getAbsolutePath());
        mRecordSavePath = saveFile.getAbsolutePath() + File.separator + "Camera/";

        File videoPath = new File(mRecordSavePath);
        if (!videoPath.exists()) {
            if (!videoPath.mkdirs()) {
                Print.d(TAG, "创建目录失败");
                return "";
            }
        }
        mSimpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒", Locale.getDefault());
        savePath = mRecordSavePath + mSimpleDateFormat.format(new Date()) + ".mp4";
        return savePath;
    }
}
