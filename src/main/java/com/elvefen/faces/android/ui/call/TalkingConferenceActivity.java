/*
 * Runs the in-call screen of an audio conference: a grid of participants plus an invite cell, with
 * mute, speaker, hang-up and minimize controls. The member list comes from two paths that rebuild
 * the same pair of lists: a GetMeetingState HTTP request posted through OkGo, sent once at start
 * and then polled while the screen is resumed, and MEETING_UPDATE messages delivered through
 * UiEventCenter to processHandlerMsg. Both paths keep joined members in mMemberCall and members
 * plus outstanding invitees in overList, then install a fresh ConferenceAdapter that reads both
 * lists. A static handler ticks a static seconds counter into a static status label, and the
 * static instance, count and mHandler let handup end the call screen from outside the activity.
 */
package com.elvefen.faces.android.ui.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppsdk.FreeppSDK;
import com.elvefen.faces.android.R;
import com.elvefen.faces.android.bean.GetMeetingState.requestMeetingState;
import com.elvefen.faces.android.bean.GetMeetingState.responseMeetingState;
import com.elvefen.faces.android.call.CallUtil;
import com.elvefen.faces.android.call.CurrentCall;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.mms.MmsSelectActivity;
import com.elvefen.faces.android.ui.mms.MmsSelectSocendActivity;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class TalkingConferenceActivity extends BaseCallActivity implements View.OnClickListener {

    private static final String TAG = TalkingConferenceActivity.class.getSimpleName();
    /**
     * Elapsed call time in whole seconds, shared by the static timer handler and handup, which
     * resets it to 0; because it is static it keeps counting across activity instances until
     * handup runs.
     */
    public static long count = 0;
    /**
     * Ids of participants who have actually joined; the adapter uses membership here to decide
     * whether a cell shows the waiting overlay and animation.
     */
    private List<String> mMemberCall;
    private View mInfoView;
    private ImageView mSignalLevelImageView;
    /**
     * Static so the static updateTextView can write the elapsed time into it from the static
     * handler.
     */
    private static TextView mCallStatusTextView;
    /**
     * Speaker state chosen by handleSpeaker, 1 for on and 0 for off, passed to the audio routing
     * methods.
     */
    int speaker = 0;
    /**
     * 群组ID
     */
    private String m_GroupId;
    private String m_callId;
    private Chronometer mChronometer;
    private AudioManager audioManager;
    private View mOperationView = null;
    private String audioConferenceId;
    private String[] accounts;
    private List<String> invitee;
    private String[] accountsId;
    /**
     * Relay address taken from the latest GetMeetingState response and forwarded to the invite
     * screen.
     */
    private String relay;
    private ImageButton mHoldButton = null;
    private ImageButton mMuteButton = null;
    private ImageButton mSpeakerButton = null;
    /**
     * Read from the intent extra of the same name, defaulting to 3 when absent.
     */
    private int mediatype = 3;
    private ImageView mFriendAvatarIV = null;
    /**
     * 音频会议
     */
    private GridView mGridview;
    private ConferenceAdapter conferenceAdapter;
    /**
     * Every id shown in the grid: joined members first, then invitees not already among them, in
     * response order.
     */
    private ArrayList<String> overList;
    /**
     * Set in onCreate so the static handup can finish whichever conference screen is currently
     * open.
     */
    private static TalkingConferenceActivity instance;
    /**
     * 每秒更新通话时长
     */
    public static Handler mHandler = new Handler() {
        // Only what 0 is handled. Each tick adds one second, redraws the label, then clears the
        // whole queue before posting the next tick 1000 ms later, so a second
        // sendEmptyMessageDelayed (for example from another onCreate) cannot make two ticks run
        // per second.
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 0) {
                count++;
                updateTextView();
                Print.e(TAG, "count:   " + count);
                mHandler.removeCallbacksAndMessages(null);
                mHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };
    /**
     * 信息回调
     */
    private MessageCallBack m_messageCallBack = new MessageCallBack();


    private Handler handler = new Handler();
    /**
     * Polls the meeting state; it reposts itself 15000 ms ahead before sending the request, so
     * polling continues until onPause or onDestroy removes it from handler.
     */
    private Runnable task = new Runnable() {
        public void run() {
            handler.postDelayed(this, 15000);
            RequestGetMeetingState();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The video button is hidden because this screen handles audio conferences only.
        setContentView(R.layout.activity_many_people_call);
        instance = this;
        Intent intent = getIntent();
        LinearLayout hangupBtnLayout = (LinearLayout) findViewById(R.id.btn_hangup);
        ImageButton videoBtn = (ImageButton) findViewById(R.id.btn_video);
        videoBtn.setVisibility(View.GONE);

        // Both lists must exist before intentExtra, since it hands overList to the adapter and
        // sends the first request whose callback fills them.
        overList = new ArrayList<>();
        mMemberCall = new ArrayList<>();
        mInfoView = this.findViewById(R.id.layout_title);
        mSignalLevelImageView = (ImageView) mInfoView.findViewById(R.id.img_networkSignal);
        mCallStatusTextView = (TextView) mInfoView.findViewById(R.id.txt_callStatus);
        mCallStatusTextView.setVisibility(View.VISIBLE);

        mChronometer = (Chronometer) this.findViewById(R.id.chronometer_call);

        // The chronometer stays hidden; elapsed time is shown instead in mCallStatusTextView by
        // the static handler.
        mChronometer.setVisibility(View.GONE);


        mGridview = (GridView) this.findViewById(R.id.layout_contactInfo);

        intentExtra(intent);

        ImageView minScrBackBtn = (ImageView) this.findViewById(R.id.img_freepp_min);
        minScrBackBtn.setOnClickListener(this);

        mOperationView = this.findViewById(R.id.layout_oper);
        mMuteButton = (ImageButton) mOperationView.findViewById(R.id.btn_mute);
        mSpeakerButton = (ImageButton) mOperationView.findViewById(R.id.btn_speaker);
        mHoldButton = (ImageButton) mOperationView.findViewById(R.id.btn_hold);

        mSpeakerButton.setSelected(CallUtil.isSpeakerphoneOn());

        mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // 最后一格为邀请按钮
                if (position == mGridview.getChildCount() - 1) {
                    Intent intent = new Intent(TalkingConferenceActivity.this, MmsSelectSocendActivity.class);
                    ArrayList<String> others = new ArrayList<>(overList);
                    intent.putStringArrayListExtra("list", others);
                    // The current profile is removed from a copy of the list before the remaining
                    // slots are counted, so the user is not counted against the limit.
                    others.remove(Util.getCurrentProfileId());
                    // Remaining invite slots out of 9 for the whole grid, minus one more. Example:
                    // overList holds 4 ids including the current profile, so others keeps 3 after
                    // the removal and num = 9 - 3 - 1 = 5.
                    int num = (9 - others.size() - 1);
                    intent.putExtra("max_user_nums", num);
                    Print.e(TAG, "二次邀请传递的Rs_address:   " + relay);
                    intent.putExtra("relay", relay);

                    String grIdr = Freepp.getConfig().getString("onConferenceStateEvent_groupId", null);
                    Print.e(TAG, "RequestGetMeetingState: " + m_GroupId);
                    // The group id from the intent wins; when it is empty the id last stored in
                    // config under onConferenceStateEvent_groupId is sent instead.
                    if (!TextUtils.isEmpty(m_GroupId)) {
                        intent.putExtra("group_id", m_GroupId);
                    } else {
                        intent.putExtra("group_id", grIdr);
                    }
                    intent.putExtra("is_group", true);
                    startActivity(intent);

                }
            }

        });
        mGridview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming ACTION_MOVE stops the grid from scrolling while taps still reach the
                // item click listener.
                if (MotionEvent.ACTION_MOVE == event.getAction()) {
                    return true;
                }
                return false;
            }
        });
        // Starts the once-a-second timer that feeds updateTextView.
        mHandler.sendEmptyMessageDelayed(0, 1000);

        mMuteButton.setOnClickListener(this);
        mHoldButton.setOnClickListener(this);
        mSpeakerButton.setOnClickListener(this);
        hangupBtnLayout.setOnClickListener(this);
    }

    /**
     * 处理Intent
     *
     * @param intent
     */
    private void intentExtra(Intent intent) {
        // The adapter is only built when an intent is present, and the meeting state is requested
        // whether or not the accountsId extra was supplied.
        if (intent != null) {

            m_GroupId = intent.getStringExtra("group_id");
            mediatype = intent.getIntExtra("mediatype", 3);
            audioConferenceId = intent.getStringExtra("audio_conference_id");
            accounts = intent.getStringArrayExtra("accounts");
            accountsId = intent.getStringArrayExtra("accountsId");

            // A transparent selector removes the default highlight when a grid cell is pressed.
            mGridview.setSelector(new ColorDrawable(0));
            conferenceAdapter = new ConferenceAdapter(this, overList);
            mGridview.setAdapter(conferenceAdapter);

        }
        if (accountsId == null) {
            RequestGetMeetingState();

        } else {
            RequestGetMeetingState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscription is renewed on every resume but removed only in onDestroy, so updates also
        // arrive while the screen is paused.
        subEventCenter();
        hideProDlg();
        Log.e(TAG, "onResume: ");
        // The first poll runs 10 seconds after resume; the task then repeats itself every 15
        // seconds.
        handler.postDelayed(task, 10000);
        showSignalImg();


        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // CurrentCall's speaker flag is treated as the source of truth: when the system
        // speakerphone disagrees with it, the system setting and the button are brought into line
        // with the flag.
        if (audioManager.isSpeakerphoneOn() && !CurrentCall.isSpeakerOn()) {
            audioManager.setSpeakerphoneOn(false);
            mSpeakerButton.setSelected(false);
        } else if (!audioManager.isSpeakerphoneOn() && CurrentCall.isSpeakerOn()) {
            audioManager.setSpeakerphoneOn(true);
            mSpeakerButton.setSelected(true);
        }
    }

    private void subEventCenter() {
        /* 消息回调 */
        UiEventCenter.subscribe("NIM_MESSAGE_TOPIC", m_messageCallBack);
        UiEventCenter.subscribe("NIM_GROUP_TOPIC", m_messageCallBack);
        UiEventCenter.subscribe("NIM_AVATAR_TOPIC", m_messageCallBack);
    }

    private void unSubEventCenter() {
        UiEventCenter.unSubscribe("NIM_MESSAGE_TOPIC", m_messageCallBack);
        UiEventCenter.unSubscribe("NIM_GROUP_TOPIC", m_messageCallBack);
        UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", m_messageCallBack);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is not visible; onResume schedules it again.
        handler.removeCallbacks(task);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing with the same callback object used in subEventCenter detaches this screen
        // from the three topics.
        unSubEventCenter();
        handler.removeCallbacks(task);
    }


    private void resumeCall() {
        // Resetting the base to the current elapsed-realtime makes the chronometer count from
        // zero.
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.start();
        Print.e(TAG, "resumeCall: " + SystemClock.elapsedRealtime());
        mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {

            }
        });
    }

    @Override
    protected void setSignalImage(int level) {
        // The signal-level map is built lazily; level must be one of its keys, because the
        // looked-up value is unboxed straight into a resource id.
        if (mSignalImgMap == null) {
            generateSignalImgMap();
        }
        Print.e(TAG, "setSignalImage: ");
        mSignalLevelImageView.setBackgroundResource(mSignalImgMap.get(level).intValue());
    }

    @Override
    protected void changeConnectUi(int newCallState) {
        Print.e(TAG, "changeConnectUi: ");
        showSignalImg();
    }

    @Override
    protected void changeToHangupUi(String message) {
        // The base-class UI callbacks below only log here; the grid is driven by the polling
        // request and by meeting-update messages instead.
        Print.e(TAG, "changeToHangupUi: ");

    }

    @Override
    protected void changeRedialUi() {
        Print.e(TAG, "changeRedialUi: ");

    }

    @Override
    protected void changeHoldState() {
        Print.e(TAG, "changeHoldState: ");

    }

    @Override
    protected void updateStatus(int status) {
        Print.e(TAG, "updateStatus: ");

    }

    @Override
    protected void resetUi() {
        Print.e(TAG, "resetUi: ");

    }

    /**
     * 查询群组的状态
     */

    private void RequestGetMeetingState() {
        requestMeetingState requestMeetingState = new requestMeetingState();
        requestMeetingState.ReqBean reqBean = new requestMeetingState.ReqBean();
        requestMeetingState.ReqBean.ValueBeanX valueBeanX = new requestMeetingState.ReqBean.ValueBeanX();
        requestMeetingState.ReqBean.ValueBeanX.CmdBean cmdBean = new requestMeetingState.ReqBean.ValueBeanX.CmdBean();
        requestMeetingState.ReqBean.ValueBeanX.CmdBean.ValueBean valueBean = new requestMeetingState.ReqBean.ValueBeanX.CmdBean.ValueBean();

        requestMeetingState.setReq(reqBean);
        // Authentication comes from the stored token and user id; when either is missing an empty
        // string is sent.
        requestMeetingState.setTok(Freepp.getConfig().getString("key.token", ""));
        requestMeetingState.setUid(Freepp.getConfig().getString("key.user.id", ""));

        reqBean.setType("PFL");
        reqBean.setValue(valueBeanX);
        valueBeanX.setCid(Util.getClientID(Freepp.context));
        valueBeanX.setCmd(cmdBean);
        valueBeanX.setPid(Util.getCurrentProfileId());
        // Each request carries a fresh tag from generateNextTag.
        valueBeanX.setTag(generateNextTag());

        cmdBean.setType("GetMeetingState");
        cmdBean.setValue(valueBean);

        Print.e(TAG, "ConferenceStateID: " + m_GroupId);
        // Same group-id choice as the invite button: the intent value when non-empty, otherwise
        // the value stored by the conference-state event.
        if (!TextUtils.isEmpty(m_GroupId)) {
            valueBean.setGid(m_GroupId);
        } else {
            String grIdr = Freepp.getConfig().getString("onConferenceStateEvent_groupId", null);
            valueBean.setGid(grIdr);
            Print.e(TAG, "ConferenceStateID: " + grIdr);
        }

        String json = new Gson().toJson(requestMeetingState);
        request(json);
    }

    /**
     * 发送GetMeetingState请求并刷新成员列表
     */
    private void request(String str) {
        PostRequest<String> request =
                OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST)).tag(this).upJson(str);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {

                // The progress dialog is hidden on both success and error so a pending dialog
                // never outlives the request.
                BaseActivity.hideProDlg();
                responseMeetingState responseMeetingState = new Gson().fromJson(response.body(), com.elvefen.faces.android.bean.GetMeetingState.responseMeetingState.class);
                // InvalidToken and TokenNotFound only raise a toast and a log entry; the grid
                // keeps its previous contents.
                if (responseMeetingState.getRsp().getType().equals("InvalidToken") ||
                        responseMeetingState.getRsp().getType().equals("TokenNotFound")) {
                    Toast.makeText(TalkingConferenceActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                    FileLog.log(TAG, "GetMeetingState(TalkingConferenceActivity)异常:  " + response.getException());
                } else {
                    String response0 = responseMeetingState.getRsp().getValue().getRlt().getType();
                    if (response0.equals("GetMeetingState.Success")) {
                        // Both lists are emptied before refilling, so the grid reflects exactly
                        // this response with no leftovers from earlier polls.
                        mMemberCall.clear();
                        overList.clear();
                        /**
                         * 响应invitee
                         */
                        List<String> railee = responseMeetingState.getRsp().getValue().getRlt().getValue().getInvitee();

                        /**
                         * 成员的id：响应members
                         */
                        List<String> members = responseMeetingState.getRsp().getValue().getRlt().getValue().getMembers();

                        invitee = responseMeetingState.getRsp().getValue().getRlt().getValue().getInvitee();
                        relay = responseMeetingState.getRsp().getValue().getRlt().getValue().getRelay();

                        // Joined members are copied into mMemberCall before invitees are appended
                        // to members below, so mMemberCall holds only joined ids while overList
                        // also holds pending ones.
                        mMemberCall.addAll(members);

                        Print.e(TAG, "processHandlerMsg   接口更新 mMemberCall   : " + mMemberCall);
                        Print.e(TAG, "processHandlerMsg--OKGO    : " + members);
                        Print.e(TAG, "processHandlerMsg--OKGO    : " + railee);
                        /**
                         * 成员 members集合和invitee对比去重。
                         */
                        for (int i = 0; i < invitee.size(); i++) {
                            if (!members.contains(invitee.get(i))) {
                                members.add(invitee.get(i));
                            }
                        }

                        overList.addAll(members);

                        conferenceAdapter.RefreshList(overList);
                        // A new adapter is installed on each refresh so the grid rebuilds every
                        // cell, with column count and sizes recomputed from the new list length.
                        conferenceAdapter = new ConferenceAdapter(TalkingConferenceActivity.this, overList);
                        mGridview.setAdapter(conferenceAdapter);

                        Print.e(TAG, "onSuccess: " + members.size());

                    } else {
                        Toast.makeText(TalkingConferenceActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                        FileLog.log(TAG, "GetMeetingState(TalkingConferenceActivity)异常2:  " + response.getException());
                    }
                }

            }

            @Override
            public void onError(Response<String> response) {
                // Network failures reuse the same toast as a rejected token, and the grid is left
                // unchanged.
                BaseActivity.hideProDlg();
                Toast.makeText(TalkingConferenceActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                FileLog.log(TAG, "GetMeetingState(TalkingConferenceActivity)失败:  " + response.getException());
            }

        });

    }


/**
 * 列表视图
 */
class ViewHolder {
    /**
     * Holds the views of one grid cell so a recycled cell can be rebound without repeating
     * findViewById.
     */
    ImageView mIvConPhone;
    ImageView mlLConPhone;
    TextView mTvGroupSuper;
    ImageView mIvMeetingAnim;
    TextView mTvMeetingName;
}

/**
 * Inner adapter that reads the activity's mGridview and mMemberCall directly while drawing each
 * cell; overList1 is the list it draws from.
 */
class ConferenceAdapter extends BaseAdapter {

    private final Context mContext;
    ArrayList<String> overList1;

    public ConferenceAdapter(Context context, ArrayList<String> overList1) {
        mContext = context;
        this.overList1 = overList1;
    }

    @Override
    public int getCount() {
        // One extra cell beyond the ids for the invite button, so an empty list still shows that
        // button.
        return overList1.size() + 1;

    }

    @Override
    public Object getItem(int position) {
        return overList1.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        View view = convertView;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.call_contact_conferen, null);

            viewHolder.mIvConPhone = (ImageView) view.findViewById(R.id.img_contactPhoto);
            viewHolder.mlLConPhone = (ImageView) view.findViewById(R.id.ll_contant_phone);
            viewHolder.mTvGroupSuper = (TextView) view.findViewById(R.id.fl_group_supernatant);
            viewHolder.mIvMeetingAnim = (ImageView) view.findViewById(R.id.iv_meeting_anim);
            viewHolder.mTvMeetingName = (TextView) view.findViewById(R.id.tv_meeting_name);

            view.setTag(viewHolder);
        } else {

            viewHolder = (ViewHolder) convertView.getTag();
        }


        // Cells are sized as squares from the screen width: more than 3 ids switch the grid to 3
        // columns, otherwise 2. Example: width 1080 with 4 ids gives 3 columns of 360-pixel cells;
        // with 3 ids, 2 columns of 540.
        int width = ((Activity) viewHolder.mTvGroupSuper.getContext()).getWindowManager().getDefaultDisplay().getWidth();
        ViewGroup.LayoutParams vp = viewHolder.mTvGroupSuper.getLayoutParams();
        if (overList1.size() > 3) {
            mGridview.setNumColumns(3);
            vp.width = vp.height = width / 3;
            viewHolder.mTvGroupSuper.setLayoutParams(vp);
        } else {
            mGridview.setNumColumns(2);
            vp.width = vp.height = width / 2;
            viewHolder.mTvGroupSuper.setLayoutParams(vp);

        }
        // Marks the overlay visible on the last member cell; the membership check further down
        // sets the final visibility for every member cell.
        if (position == overList1.size() - 1) {
            viewHolder.mTvGroupSuper.setVisibility(View.VISIBLE);
        }
        int width1 = ((Activity) viewHolder.mlLConPhone.getContext()).getWindowManager().getDefaultDisplay().getWidth();
        ViewGroup.LayoutParams vp1 = viewHolder.mlLConPhone.getLayoutParams();
        if (overList1.size() > 3) {
            mGridview.setNumColumns(3);
            vp1.width = vp1.height = width1 / 3;
            viewHolder.mlLConPhone.setLayoutParams(vp1);
        } else {
            mGridview.setNumColumns(2);
            vp1.width = vp1.height = width1 / 2;
            viewHolder.mlLConPhone.setLayoutParams(vp1);

        }
        // Every cell gets the animation background; it is started only for members who have not
        // joined yet.
        viewHolder.mIvMeetingAnim.setBackgroundResource(R.drawable.anim_meeting_update);
        final AnimationDrawable drawable = (AnimationDrawable) viewHolder.mIvMeetingAnim.getBackground();
        // position equal to the list size is the invite cell: it shows the add icon on a dashed
        // background and hides the name, overlay and animation.
        if (position == overList1.size()) {

            viewHolder.mIvConPhone.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.navbar_btn_newcontact_p));
            viewHolder.mlLConPhone.setBackgroundResource(R.drawable.shape_dash_line);
            viewHolder.mTvGroupSuper.setVisibility(View.GONE);
            viewHolder.mIvMeetingAnim.setVisibility(View.GONE);
            viewHolder.mTvMeetingName.setVisibility(View.GONE);
            // When the invite cell falls at index 9, nine ids already fill the grid, so the invite
            // button is hidden rather than offering a tenth slot.
            if (position == 9) {
                viewHolder.mIvConPhone.setVisibility(View.GONE);
                viewHolder.mlLConPhone.setVisibility(View.GONE);
            }

        } else {

            Print.e(TAG, "getView   mMemberCall: " + mMemberCall.size());
            // Ids in mMemberCall have joined and are drawn plainly; the rest are invitees, drawn
            // with the overlay and a looping animation.
            if (mMemberCall.contains(overList1.get(position))) {
                viewHolder.mTvGroupSuper.setVisibility(View.GONE);
                viewHolder.mIvMeetingAnim.setVisibility(View.GONE);
            } else {
                viewHolder.mTvGroupSuper.setVisibility(View.VISIBLE);
                viewHolder.mIvMeetingAnim.setVisibility(View.VISIBLE);
                drawable.setOneShot(false);
                drawable.start();
            }
            String name = Util.getNameOrAlias(overList1.get(position), Util.getCurrentProfileId());
            // When no name or alias is found for the id, a fixed string resource is shown instead.
            if (name== null){
                viewHolder.mTvMeetingName.setText(R.string.STRID_050_067);
            } else {
                viewHolder.mTvMeetingName.setText(name);
            }
            File file = new File(AvatarManager.getAvatarPath(overList1.get(position)));
            Print.e(TAG, "头像地址:  " + file);
            // Picasso loads the avatar file into the cell, falling back to the default grid avatar
            // both while loading and when the file cannot be loaded.
            Picasso.with(Freepp.context).load(file)
                    .placeholder(R.drawable.concall_avatar_individual_default_grid9)
                    .error(R.drawable.concall_avatar_individual_default_grid9)
                    .into(viewHolder.mlLConPhone);

        }
        return view;

    }

    /**
     * Replaces the list reference only; it does not notify the grid, so callers install a new
     * adapter afterwards to redraw.
     */
    public void RefreshList(ArrayList<String> data) {
        this.overList1 = data;
        Print.e("", "RefreshList: " + this.overList1.size());

    }
}

private void showSignalImg() {

    // The signal image is hidden and updateSignal is then left to refresh the signal state.
    this.mSignalLevelImageView.setVisibility(View.GONE);
    updateSignal();
}


@Override
public void onClick(View v) {
    int id = v.getId();
    // The mute and speaker buttons are routed here as well as hang-up; the hold button has a
    // listener but no branch, so its clicks do nothing.
    if (id == R.id.btn_hangup) {// 挂断
        hangup();
    } else if (id == R.id.btn_mute) {// 麦克静音
        muteCall();
    } else if (id == R.id.btn_speaker) {// 外放
        handleSpeaker();
    } else if (id == R.id.img_freepp_min) {
        //获取最小化悬浮框窗口
        mUiHandler.removeMessages(7);
        // Drops pending UI messages of what 7 before moving the task to the background; the
        // activity stays alive, so the call and timer continue.
        moveTaskToBack(true);
    }
}

@Override
public void next(View view) {

}

@Override
public void pre(View view) {

}

private void hangup() {
    // The conference id is read from config under ConferenceStateID, not from the intent's
    // audio_conference_id, and passed to the SDK's hangupCall before the screens are torn down.
    String conferenceId = Freepp.getConfig().getString("ConferenceStateID", null);
    Print.e(TAG, "手动挂断ConferenceId:  " + conferenceId);
    FreeppSDK.getInstance().hangupCall(conferenceId);

    handup();
}

/**
 * Static so it can end the call screen without a reference to it: it finishes the selection and
 * conference screens if open, stops the timer and resets count, then notifies MessageManager with
 * the stored group id.
 */
public static void handup() {
    if (MmsSelectActivity.instance != null) {
        MmsSelectActivity.instance.finish();
    }
    if (TalkingConferenceActivity.instance != null) {
        TalkingConferenceActivity.instance.finish();

    }

    Print.e(TAG, "handup: " + mHandler);
    if (mHandler != null) {
        // Removing every queued message stops the self-reposting tick; count is zeroed so the next
        // call starts at 00:00.
        mHandler.removeCallbacksAndMessages(null);
        count = 0;
        Print.e(TAG, "计时器count: " + count);
    }
    String onConfComId = Freepp.getConfig().getString("onConferenceStateEvent_groupId", null);
    MessageManager messageManager = MessageManager.getInstance();
    messageManager.NotificationHangUp(onConfComId);
}

/**
 * Accepts only 0 (earpiece) or 1 (speaker): any other value returns -11 and leaves audio
 * untouched, while a valid value switches the speakerphone and returns 0.
 */
public int setAudioOutput(int audiooutput) {
    Print.i(TAG, "setAudioOutput device = " + audiooutput);
    int ret = -11;
    if (0 != audiooutput && 1 != audiooutput) {
        Print.w(TAG, "setAudioOutput paramert error device = " + audiooutput);
        return ret;
    }

    AudioManager am = (AudioManager) Freepp.context.getSystemService(Context.AUDIO_SERVICE);
    if (1 == audiooutput) {
        am.setSpeakerphoneOn(true);
    } else {
        if (0 == audiooutput) {
            am.setSpeakerphoneOn(false);
        }
    }

    return 0;
}

public static boolean isXiaoMi() {
    // True when the lowercased manufacturer string contains the text checked here; handleSpeaker
    // uses it to pick the audio routing path.
    return Util.getManufacturer().toLowerCase().indexOf("xiaomi") != -1;
}

private void handleSpeaker() {
    FileLog.log(TAG, "  Action Speaker,  speaker : " + CurrentCall.isSpeakerOn());


    // Flips CurrentCall's speaker flag and the button together, recording the new state in speaker
    // as 1 or 0 for the routing call.
    if (CurrentCall.isSpeakerOn()) {
        CurrentCall.setIsSpeakerOn(false);
        mSpeakerButton.setSelected(false);
        speaker = 0;
    } else {
        CurrentCall.setIsSpeakerOn(true);
        mSpeakerButton.setSelected(true);
        speaker = 1;
    }
    // 小米设备需另行设置通话模式
    if (isXiaoMi()) {
        setSpeakerphoneOn(speaker);
    } else {
        setAudioOutput(speaker);
    }
}

/**
 * Uses the audioManager field, which is only assigned in onResume, so this must not run before the
 * screen has resumed. Turning the speaker off also switches the audio mode to
 * MODE_IN_COMMUNICATION before routing back to the earpiece.
 */
private void setSpeakerphoneOn(int audiooutput) {
    if (1 == audiooutput) {
        Print.e(TAG, "setAudioOutput setSpeakerphoneOn = true");
        audioManager.setSpeakerphoneOn(true);
        boolean res = audioManager.isSpeakerphoneOn();
        Print.e(TAG, "setAudioOutput res = " + res);
    } else {
        if (0 == audiooutput) {
            Print.e(TAG, "setAudioOutput setSpeakerphoneOn = false");
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
            boolean res = audioManager.isSpeakerphoneOn();
            Print.e(TAG, "setAudioOutput res = " + res);
        }
    }
}

private void muteCall() {
    FileLog.log(TAG, " Action Mute, mute : " + CurrentCall.isMute());
    boolean isMute = CurrentCall.isMute();
    int muteAction;
    // Toggles mute; the action sent to the SDK's ctrlConference is 1 when muting and 2 when
    // unmuting, together with the current call id and profile id.
    if (isMute) {
        CurrentCall.setMute(false);
        mMuteButton.setSelected(false);
        muteAction = 2;
    } else {
        CurrentCall.setMute(true);
        mMuteButton.setSelected(true);
        muteAction = 1;
    }
    Print.e(TAG, "muteCall: " + CurrentCall.getCallId());
    FreeppSDK.getInstance().ctrlConference(CurrentCall.getCallId(), muteAction, Util.getCurrentProfileId());
}

/**
 * 截获客户端通知
 *
 * @param msg
 */
void processHandlerMsg(Message msg) {
    Bundle cData = msg.getData();
    String convId = cData == null ? null
            : cData.getString("key.conversation.id");
    Print.e(TAG, "processHandlerMsg: " + convId);
    switch (msg.what) {
        case MessageUiMessage.MEETING_UPDATE:
            // When no group id arrived with the intent, the id stored by the conference-state
            // event is adopted and kept for later calls.
            if (TextUtils.isEmpty(m_GroupId)) {
                String groupID = Freepp.getConfig().getString("onConferenceStateEvent_groupId", null);
                m_GroupId = groupID;
            }
            // Only updates for this conference's group are applied; messages for other
            // conversations are logged and ignored.
            if (m_GroupId != null && m_GroupId.equals(convId)) {
                Print.e(TAG, "processHandlerMsg: 通知·····更新多方通话界面");
                overList.clear();
                mMemberCall.clear();
                // The extras carry the same invitee and member lists as the HTTP response and are
                // merged the same way, members first, with invitees added only when not already
                // present.
                List<String> mInvitee = msg.getData().getStringArrayList("meetting.update.invitee");
                List<String> mMemberslist = msg.getData().getStringArrayList("meetting.update.members");
                mMemberCall.addAll(mMemberslist);
                Print.e(TAG, "processHandlerMsg: " + mInvitee);
                Print.e(TAG, "processHandlerMsg    mMemberCall   : " + mMemberCall);
                Print.e(TAG, "processHandlerMsg: " + mMemberslist);
                for (int i = 0; i < mInvitee.size(); i++) {
                    if (!mMemberslist.contains(mInvitee.get(i))) {
                        mMemberslist.add(mInvitee.get(i));
                    }
                }
                overList.addAll(mMemberslist);

                conferenceAdapter.RefreshList(overList);
                conferenceAdapter = new ConferenceAdapter(this, overList);
                mGridview.setAdapter(conferenceAdapter);
            } else {
                Print.e(TAG, "TalkingConferenceActivity   processHandlerMsg: 不是同一群组");
            }
            break;
        default:
            break;

    }
}

private static void updateTextView() {

    // count * SECOND_BASE is formatted as milliseconds since the epoch in GMT, so the output reads
    // as an elapsed duration. From HOUR_BASE on it uses HH:mm:ss, below it mm:ss; for example a
    // product of 75,000 ms prints 01:15.
    if (count * SECOND_BASE >= HOUR_BASE)
    {

        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        String time = simpleDateFormat.format(count * SECOND_BASE);
        mCallStatusTextView.setText(time);
    } else {
        SimpleDateFormat minuteFormat = new SimpleDateFormat("mm:ss");
        minuteFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        CharSequence sysTimeStr = minuteFormat.format(count * SECOND_BASE);
        mCallStatusTextView.setText(String.valueOf(sysTimeStr));
    }


}

/**
 * Receives messages from the three subscribed UiEventCenter topics and passes each to
 * processHandlerMsg, returning false so it does not claim the message as handled.
 */
class MessageCallBack implements Handler.Callback {
    @Override
    public boolean handleMessage(Message msg) {
        processHandlerMsg(msg);
        return false;
    }
}

}
