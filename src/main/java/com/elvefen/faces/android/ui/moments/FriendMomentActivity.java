/*
 * Drives the moments timeline screen. Moments read from the local store through MomentsManager go
 * into dataList and are indexed by id in dataMap. They are shown through displayDataList, which
 * always begins with the rows built by initializeTopList. Pull and bottom refresh ask the server
 * for timelines; the replies arrive in handleMessage from the UiEventCenter topics subscribed in
 * onResume, and getDataFromDB then rereads the store and rebuilds the display list. If no reply
 * comes within 10 seconds, a Timer with RefreshHandler stops the spinners. The same class switches
 * between the open, friend and own timelines, runs the cover-image flow from gallery or camera
 * through cropping and upload, and scrolls the list around the reply keyboard and emoji board.
 */
package com.elvefen.faces.android.ui.moments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.BaseMoment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.entity.moment.TopOfMoment;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.freeppdialog.FreeppAlertDialog;
import com.elvefen.faces.android.freeppdialog.FreeppDialogInterface;
import com.elvefen.faces.android.http.FileUploadProgress;
import com.elvefen.faces.android.http.HttpUploadCallbackListener;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.MomentManagerUiMessage;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.message.nim.MomentPushMessage;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.manager.nim.FileManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.ui.ad.MomentAds.FreeppAdViewMoment;
import com.elvefen.faces.android.ui.ad.OnAdLoadListener;
import com.elvefen.faces.android.ui.base.ResizeLayout;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.widget.PullRefrashListView;
import com.elvefen.faces.android.ui.widget.TabGroup;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.ForwardingUtils;
import com.elvefen.faces.android.utility.FreePPAsyncTask;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.MultiMediaHelper;
import com.elvefen.faces.android.utility.NewFunctions;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handler.Callback receives the event-center messages in handleMessage. EmojiBoardStatusiblle
 * delivers emoji board changes to getEmojiBoardStatus, and OnAdLoadListener drives the ad close
 * button. HttpUploadCallbackListener feeds upload percentages to the progress dialog; it is
 * registered only between onResume and onPause.
 */
public class FriendMomentActivity extends BaseMomentsActivity implements android.os.Handler.Callback, BaseMomentsActivity.EmojiBoardStatusiblle, OnAdLoadListener, HttpUploadCallbackListener {

    /**
     * Request code constants. INTENT_RESULT_APPLY_CONV is matched in onActivityResult to scroll to
     * the top and reload after a post.
     */
    private static final int CHANGE_PROFILE_ID = 123;
    private static final int INTENT_RESULT_APPLY_CONV = 1;
    /**
     * Message codes for m_handler. VISIBLE shows the posting dialog and arms TIMEOUT, INVISIBLE
     * closes the dialog and disarms TIMEOUT. The arg1 that handleMessage attaches to INVISIBLE
     * messages is not read by m_handler.
     */
    protected static final int POST_PROGRESS_VISIBLE = 10;
    protected static final int POST_PROGRESS_INVISIBLE = 11;
    protected static final int POST_PROGRESS_TIMEOUT = 12;

    /**
     * Static switch read at the end of initComponents. While true, the open/friend tab group and
     * the first-use tip are hidden, and the profile name label is shown in their place.
     */
    public static boolean closeOpenFriedFunc = true;

    private String TAG = FriendMomentActivity.class.getSimpleName();
    private final int PULL_REFRESH = 0;
    private final int BOTTOM_REFRESH = 1;
    private final int MOMENT_TEXT_COLOR[] = {R.color.color_btn_moment_one, R.color.color_btn_moment_two, R.color.color_btn_moment_three, R.color.color_btn_moment_four, R.color.color_btn_moment_five, R.color.color_btn_moment_six,
            R.color.color_btn_moment_seven};
    private TextView mRedDot;
    /**
     * UI-thread handler for the reply box and the posting progress dialog. Other classes reach it
     * through getM_handler. Code 0 hides the reply box and is sent by the keyboard listener when
     * the keyboard closes with the reply box still up.
     */
    private android.os.Handler m_handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    m_replyRootLinearLayout.setVisibility(View.GONE);
                    break;
                case POST_PROGRESS_VISIBLE:
                    showProgressDialog();
                    // Arms a fallback of 120000 ms (two minutes) so the dialog cannot stay up
                    // forever if no create or modify result ever arrives.
                    m_handler.sendEmptyMessageDelayed(POST_PROGRESS_TIMEOUT, 120000L);
                    break;
                case POST_PROGRESS_INVISIBLE:
                    closeProgressDialog();
                    // Drops the pending timeout so it cannot close a progress dialog opened later
                    // for another post.
                    m_handler.removeMessages(POST_PROGRESS_TIMEOUT);
                    break;
                case POST_PROGRESS_TIMEOUT:
                    closeProgressDialog();
                    break;
                default:
                    break;
            }
        }
    };

    //main data
    private MomentAdapter m_dataAdapter;

    private RelativeLayout rlTitleBar;

    private PullRefrashListView m_pullRefrashListView;
    /**
     * Moments of the current timeline in the order the store returned them. Bottom loads append to
     * it, and any other load replaces it.
     */
    private ArrayList<BaseMoment> dataList;//from database
    /**
     * Backing list of the adapter. It must be rebuilt as topList followed by dataList, so index 0
     * is always the TopOfMoment row. onActivityResult depends on this when it casts element 0.
     */
    private ArrayList<BaseMoment> displayDataList;// top items followed by dataList
    /**
     * Maps moment id to the instance held in dataList, so download events can find the row to
     * refresh. It is only cleared on full reloads, never on single removals.
     */
    private HashMap<String, BaseMoment> dataMap;//for update moment

    private RelativeLayout tab0;
    private RelativeLayout tab1;
    private LinearLayout tab2;

    private TextView tab0Dot;
    private TextView tab1Dot;
    private TextView tab2Dot;

    private TabGroup tabGroup;

    private TextView tvOpen;
    private TextView tvFriend;
    private TextView tvMy;

    private TextView tvPrfileName;

    /**
     * Static reference set in onCreate so other classes can reach the running screen; nothing here
     * clears it.
     */
    public static FriendMomentActivity instance = null;

    private ResizeLayout m_rootView;
    /**
     * Header rows that precede the moments: the TopOfMoment row, and optionally a send-failure
     * row.
     */
    private ArrayList<BaseMoment> topList;
    /**
     * Schedules the 10-second refresh timeouts. getDataFromDB cancels it and creates a new one,
     * because a cancelled java.util.Timer throws on any further schedule call.
     */
    private Timer refreshTimer = new Timer();
    /**
     * Selected tab. It starts at 1 (friend) and is changed only by switchMoment. Value 2 pairs
     * with UserMomentAdapter, and values 0 and 1 pair with FriendMomentAdapter.
     */
    private int currentMomentFlag = 1;//0 - Open, 1- Friend, 2- User
    /**
     * Timeline name sent to MomentsManager. A post's publicType of "all" corresponds to this being
     * "open".
     */
    private String timelineType = "friend";//open or friend

    private LinearLayout mLlMomentIlluEmpty;
    private LinearLayout mLlSendMoment;
    private LinearLayout mLlQrcode;
    private LinearLayout mLlAddFriend;
    private TextView mNoConvDataTV;

    private boolean isBottomRefresh;
    private FrameLayout m_hideKeyBoardFrameLayout;
    private FrameLayout m_shadowFrameLayout;
    private View m_sendMomentView;
    private FrameLayout flMomentNotifyLayout;
    private TextView txtMomentRedDot;
    private View mRootShowMoment;
    /**
     * Distance the list was scrolled up when the keyboard first opened, so the reply box sits
     * above it. The same distance is scrolled back on close, and a negative value means no
     * scroll-back is done.
     */
    private int m_firstScrollY;
    /**
     * Extra scroll used when switching between the keyboard and the emoji board. It is reset to 0
     * in onPause together with m_firstScrollY.
     */
    private int m_switchScrollY;

    /**
     * Created on the UI thread with the activity, so Timer tasks posting to it land back on the UI
     * thread where list views may be touched.
     */
    private RefreshHandler refreshHandler = new RefreshHandler();
    private Button mBtnAdd;
    private Button mCloseAdButton;
    private FreeppAdViewMoment mFreeppAdView;
    /**
     * File chosen for sharing, consumed and reset in onActivityResult for request code 2. A path
     * ending in "mp4" is forwarded together with sharedVideoImagePath.
     */
    public String sharedImagePath = "";
    public String sharedVideoImagePath = "";
    private String cropImagePath = "";
    private boolean show_dot_flag = false;
    /**
     * createTime of the last moment read from the store. It is the cursor for bottom loads from
     * the store, and the fallback cursor for server requests.
     */
    private String m_currentOldestMomentTime;
    /**
     * Cursor from the server's last timeline reply, preferred over m_currentOldestMomentTime for
     * bottom requests. It is cleared on tab switches and at the start of each QUERY_TIMELINES
     * reply.
     */
    private String mLastMntTime = null;
    private Context mContext;
    /**
     * Set to true by code outside this class before it opens the big picture viewer. The next
     * onResume then skips the server request and the reload once, and clears the flag.
     */
    public boolean fromViewBigPictureActivity = false;

    /**
     * True until the open tab is first selected. That first switch also fires a server request,
     * because the store may hold nothing for that timeline yet.
     */
    private boolean openFirst = true;
    private final int READ_PERMISSION_FROM_CAMERA_MOMENT = 555;
    private Handler myHandler = new Handler();
    /**
     * False when the last timeline reply carried no next cursor. An empty store read then marks
     * the list as having no more data.
     */
    private boolean hasDataFromServer = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initComponents creates the lists and the adapter, initializeData puts the
        // top rows in, and getDataFromDB adds stored moments before the bottom footer state is
        // set.
        super.onCreate(savedInstanceState);
        System.currentTimeMillis();

        setContentView(R.layout.activity_moments_main);
        mContext = this;
        instance = this;
        initComponents();
        initializeData();
        getDataFromDB();
        isBottomRefresh = false;
        m_pullRefrashListView.setHasMoreData(true);
        updateBottomRefreshUI();
        // With nothing stored yet, the header is shown in its loading state until the first server
        // reply reloads the list.
        if (dataList.size() == 0) {
            setLoadingDataUI();
        }

        // The ad view exists only when AdMob is enabled. It registers a receiver that onDestroy
        // unregisters, which is why onDestroy checks mFreeppAdView for null.
        if (FreeppAdViewMoment.isEnableAdmob()) {
            mCloseAdButton = (Button) findViewById(R.id.btn_adview_close);
            mFreeppAdView = (FreeppAdViewMoment) findViewById(R.id.mms_freepp_ad_view_moment);
            mFreeppAdView.registReceiver();
            mFreeppAdView.loadAd();

            // The close button gets a click handler only when isDeviceXDpi is false.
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
     * Puts the list header into the state PullRefrashListView numbers 2 and redraws it. onCreate
     * calls this only when the store gave no moments.
     */
    private void setLoadingDataUI() {
        m_pullRefrashListView.setState(2);
        m_pullRefrashListView.changeHeaderViewByState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the menu dot, the notification dot and both tab dots from the persisted
        // config flags, which may have changed while paused.
        check_red_dot();
        mBtnAdd.setBackgroundResource(R.drawable.navbar_btn_add_n);

        // If the list was left in state 4, both the top refresh and the bottom refresh are ended
        // before new requests start.
        if (m_pullRefrashListView.getState() == 4) {
            m_pullRefrashListView.onRefreshComplete();
            m_pullRefrashListView.onRefreshBottomComplete(1);
        }
        // Refreshes from the current time. Own-timeline mode queries by the user's own profile id
        // for both profile arguments; the other modes fetch the selected timeline.
        if (!fromViewBigPictureActivity) {
            if (m_dataAdapter instanceof UserMomentAdapter) {
                MomentsManager.getInstance().requestQueryTimelines(Util.getCurrentProfileId(), Util.getCurrentProfileId(), timelineType, true, DateUtil.getCurrentTime(), true);
            } else {
                MomentsManager.getInstance().requestGetTimelines(Util.getCurrentProfileId(), timelineType, DateUtil.getCurrentTime());
            }
        }
        // Subscriptions route moment, profile and file events to handleMessage while the screen is
        // visible. onPause removes exactly these three topics and the upload listener.
        UiEventCenter.subscribe("MOMENTS_MANAGER_TOPIC", this);
        UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
        UiEventCenter.subscribe("NIM_FILE_TOPIC", this);
        NIMHttpCallbackManager.getInstance().registUpLoadListener(this);
        NewFunctions.hideNewFunction(16);

        // The reload below is skipped once after returning from the picture viewer, so list
        // position and loaded pages stay as they were.
        if (fromViewBigPictureActivity) {
            fromViewBigPictureActivity = false;
        } else {
            fromViewBigPictureActivity = false;
            // if fail moment response successfully, should remove the item in list view. 
            if (!MomentsManager.getInstance().existFailMoments(Util.getCurrentProfileId()) && topList.size() > 1 && displayDataList.get(1).getMomentTypes().contains(BaseMoment.MomentType.MOMENT_SEND_FAIL)) {
                topList.remove(1);
            }

            // Rereads as many stored moments as are shown now, then marks this profile's moment
            // notifications as seen.
            updateCurrentData();
            MomentsManager.getInstance().resetReceiveMomentNotification(Util.getCurrentProfileId());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        UiEventCenter.unSubscribe("MOMENTS_MANAGER_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_FILE_TOPIC", this);
        NIMHttpCallbackManager.getInstance().unregistUpLoadListener(this);
        // Audio and video are stopped on pause. Any download clicks still queued are forgotten, so
        // a finished download does not start playback on a hidden screen.
        MomentsAudioHelper.getInstance().stopAudio();
        m_dataAdapter.resetAudioView();

        m_clickDownloadingAudioMomentList.clear();
        // Scroll offsets are reset because the reply box and keyboard are closed here. Stale
        // values would scroll the list wrongly on the next open.
        m_firstScrollY = 0;
        m_switchScrollY = 0;
        hideReplyView();
        m_shadowFrameLayout.setVisibility(View.GONE);
        m_sendMomentView.setVisibility(View.GONE);
        MomentsManager.getInstance().resetReceiveMomentNotification(Util.getCurrentProfileId());
        JCVideoPlayer.releaseAllVideos();
    }

    @Override
    public void onBackPressed() {
        // Lets the video player consume Back, for example to leave full screen, before the
        // activity handles it.
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mFreeppAdView != null) {
            mFreeppAdView.unregistReceiver();
        }
    }

    /**
     * Builds all views and listeners and creates the four data collections. It must run before
     * initializeData and getDataFromDB, which assume those collections exist.
     */
    private void initComponents() {
        setEmojiBoardStatusiblle(this);
        rlTitleBar = (RelativeLayout) findViewById(R.id.rl_navigation_bar);
        rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
        mRedDot = (TextView) findViewById(R.id.menu_red_dot);

        tvPrfileName = (TextView) findViewById(R.id.tv_profile_name);
        dataMap = new HashMap<String, BaseMoment>();
        dataList = new ArrayList<BaseMoment>();
        displayDataList = new ArrayList<BaseMoment>();
        topList = new ArrayList<BaseMoment>();

        m_rootView = (ResizeLayout) findViewById(R.id.root);
        // Scrolls the list so the tapped item's reply box stays above the keyboard, and undoes the
        // scroll when the keyboard and emoji board close.
        m_rootView.setKeyBoardStatusListener(new ResizeLayout.KeyBoardStatusListener() {

            @Override
            public void getKeyBoardStatus(boolean isShowKeyboard, int keyBoardHeight) {
                if (isShowKeyboard) {
                    // On first show the emoji board is sized to the keyboard height, so switching
                    // to it does not change the layout height.
                    if (m_isFirstShowKeyboard) {
                        ViewGroup.LayoutParams layoutParams = m_emojiLayout.getLayoutParams();
                        layoutParams.height = keyBoardHeight;
                        m_emojiLayout.setLayoutParams(layoutParams);
                        m_emojiLayout.invalidate();
                        // Space below the tapped item = root height − its Y. Scroll = reply box
                        // height + keyboard height − that space. Example: root 1920, item at 1200,
                        // box 150, keyboard 800 gives 150 + 800 − 720 = 230 px up.
                        int rootViewHeight = m_rootView.getRootView().getHeight() - getClickedViewY();
                        int replyBoxHeight = m_replyRootLinearLayout.getHeight();
                        int emojiBoardHeight = keyBoardHeight;
                        m_firstScrollY = replyBoxHeight + emojiBoardHeight - rootViewHeight;
                        m_pullRefrashListView.smoothScrollBy(m_firstScrollY, 200);
                    } else {
                        m_pullRefrashListView.smoothScrollBy(-m_switchScrollY, 200);
                    }
                } else {
                    // When the keyboard closes because the emoji board is opening, the reply box
                    // stays up and the board is shown instead.
                    if (m_isShowEmojiView) {
                        showEmoji();
                    } else {
                        if (m_replyRootLinearLayout.getVisibility() == View.VISIBLE) {
                            m_handler.sendEmptyMessage(0);
                        }
                        // A negative first offset means the item was already high enough and
                        // nothing was scrolled, so there is nothing to undo.
                        if (m_firstScrollY < 0) {
                            return;
                        }
                        m_pullRefrashListView.smoothScrollBy(-m_firstScrollY, 200);
                    }
                }
            }
        });
        m_pullRefrashListView = (PullRefrashListView) findViewById(R.id.lv_message);
        m_pullRefrashListView.setArrowRes(R.drawable.moment_anim_refreshing_01);
        m_pullRefrashListView.setRefreshAnim(R.drawable.anim_moment_refresh);

        m_hideKeyBoardFrameLayout = (FrameLayout) findViewById(R.id.rl_hide_keyboard);
        m_shadowFrameLayout = (FrameLayout) findViewById(R.id.fl_shadow);
        setShadowFrameLayout(m_shadowFrameLayout);
        createEmojiEditText(findViewById(R.id.root_emoji_edittext), m_hideKeyBoardFrameLayout);
        m_sendMomentView = findViewById(R.id.root_send_moment);
        LinearLayout momentMenuLinearLayout = (LinearLayout) findViewById(R.id.ll_moment_menu);
        momentMenuLinearLayout.setBackgroundColor(ThemeUtils.getColorByIndex());
        createMomentSendView(m_sendMomentView);
        findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.openDrawer();
            }
        });

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The send menu view doubles as a backdrop: tapping it while open slides the menu and
        // shadow out and restores the add button icon.
        m_sendMomentView.setOnClickListener(new View.OnClickListener() {//To hide send moment menu view
            @Override
            public void onClick(View v) {
                if (m_sendMomentView.getVisibility() == View.VISIBLE) {
                    m_sendMomentView.setAnimation(AnimationUtils.loadAnimation(FriendMomentActivity.this, R.anim.moment_menu_push_out));
                    m_sendMomentView.setVisibility(View.GONE);

                    m_shadowFrameLayout.setAnimation(AnimationUtils.loadAnimation(FriendMomentActivity.this, R.anim.moment_menu_shadow_alpha_out));
                    m_shadowFrameLayout.setVisibility(View.GONE);
                    mBtnAdd.setBackgroundResource(R.drawable.navbar_btn_add_n);
                }
            }
        });

        //add moment
        mBtnAdd = (Button) findViewById(R.id.btn_add);
        // Toggles the send menu. Writing MOMENT_OPEN_TIP = 1 hides the first-use tip now and also
        // on later launches, since initComponents checks that key.
        mBtnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // To show send moment menu view 

                Freepp.getConfig().put("MOMENT_OPEN_TIP", 1);
                mNoConvDataTV.setVisibility(View.GONE);
                // An open reply box or emoji board is closed first so the menu does not open on
                // top of the keyboard.
                if (m_isShowKeyboard || m_isShowEmojiView) {
                    hideReplyView();
                }
                if (m_sendMomentView.getVisibility() == View.GONE) {
                    m_sendMomentView.setAnimation(AnimationUtils.loadAnimation(FriendMomentActivity.this, R.anim.moment_menu_push_in));
                    m_sendMomentView.setVisibility(View.VISIBLE);
                    m_shadowFrameLayout.setAnimation(AnimationUtils.loadAnimation(FriendMomentActivity.this, R.anim.moment_menu_shadow_alpha_in));
                    m_shadowFrameLayout.setVisibility(View.VISIBLE);
                    mBtnAdd.setBackgroundResource(R.drawable.navbar_btn_close_n);
                } else {
                    m_sendMomentView.setAnimation(AnimationUtils.loadAnimation(FriendMomentActivity.this, R.anim.moment_menu_push_out));
                    m_sendMomentView.setVisibility(View.GONE);
                    m_shadowFrameLayout.setAnimation(AnimationUtils.loadAnimation(FriendMomentActivity.this, R.anim.moment_menu_shadow_alpha_out));
                    m_shadowFrameLayout.setVisibility(View.GONE);
                    mBtnAdd.setBackgroundResource(R.drawable.navbar_btn_add_n);
                }
            }
        });

        // The screen always starts with the friend-style adapter; switchMoment swaps in
        // UserMomentAdapter for the own tab. The adapter also listens to scrolling.
        m_dataAdapter = new FriendMomentAdapter(FriendMomentActivity.this, displayDataList, m_pullRefrashListView);
        m_pullRefrashListView.setAdapter(m_dataAdapter);
        if (m_dataAdapter instanceof FriendMomentAdapter) {
            FriendMomentAdapter adapter = (FriendMomentAdapter) m_dataAdapter;
            m_pullRefrashListView.setCustOnScroolListener(adapter);
        } else if (m_dataAdapter instanceof UserMomentAdapter) {
            UserMomentAdapter adapter = (UserMomentAdapter) m_dataAdapter;
            m_pullRefrashListView.setCustOnScroolListener(adapter);
        }
        m_pullRefrashListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Item clicks only do something in own-timeline mode; in friend mode the adapter's
                // own row views handle taps.
                if (m_dataAdapter instanceof FriendMomentAdapter) {//only click my moment list item, the item can be clicked.
                    return;
                }

                Print.i(TAG, "m_pullRefrashListView onItemChecked position = " + position);

                // Returns unless 2 ≤ position ≤ size + 1. The next check narrows this to 2 ≤
                // position ≤ size.
                if (position - 2 < 0 || position - 2 > displayDataList.size() - 1) {
                    return;
                }

                // Position p maps to index p − 1, so the TopOfMoment row at index 0 never opens.
                // For example, with 5 rows, position 3 opens index 2, and position 6 is skipped.
                if (position - 1 < displayDataList.size()) {
                    if (displayDataList.get(position - 1) instanceof Moment) {
                        Moment m = (Moment) displayDataList.get(position - 1);
                        // Moments whose status is 0 do not open the detail screen.
                        if (m.getMomentStatus() != 0) {
                            Intent intent = new Intent(mContext, MomentDetailActivity.class);
                            intent.putExtra("moment_base", m);
                            startActivity(intent);
                        }
                    }
                }
            }
        });
        // Both gestures only send a server request; the list reloads from the store when the reply
        // event reaches handleMessage.
        m_pullRefrashListView.setonRefreshListener(new PullRefrashListView.OnRefreshListener() {
            public void onRefresh() {
                getDataFromServer(PULL_REFRESH);
            }
        });
        m_pullRefrashListView.setonRefreshBottomListener(new PullRefrashListView.OnRefreshBottomListener() {
            @Override
            public void onRefreshBottom() {
                getDataFromServer(BOTTOM_REFRESH);
            }
        });
        mNoConvDataTV = (TextView) findViewById(R.id.txt_no_conv);
        // The tip shows until the add button has been pressed once, since only that button writes
        // the key.
        if (Freepp.getConfig().getInt("MOMENT_OPEN_TIP", 0) == 0) {
            mNoConvDataTV.setVisibility(View.VISIBLE);
        } else {
            mNoConvDataTV.setVisibility(View.GONE);
        }

        //get notification
        flMomentNotifyLayout = (FrameLayout) findViewById(R.id.flMomentNotifyLayout);
        flMomentNotifyLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, MomentNotifyActivity.class);
                mContext.startActivity(intent);
            }
        });
        txtMomentRedDot = (TextView) findViewById(R.id.txt_moment_red_dot);
        // The notification entry's dot is shown while MomentsManager reports any unseen timeline
        // events.
        updateMessageCount();

        tab0 = (RelativeLayout) findViewById(R.id.tab0);
        tab1 = (RelativeLayout) findViewById(R.id.tab1);
        tab2 = (LinearLayout) findViewById(R.id.tab2);

        tab0Dot = (TextView) findViewById(R.id.tab0_dot);
        tab1Dot = (TextView) findViewById(R.id.tab1_dot);
        tab2Dot = (TextView) findViewById(R.id.tab2_dot);

        tabGroup = (TabGroup) findViewById(R.id.tabGroup);

        tvOpen = (TextView) findViewById(R.id.tvOpen);

        tvFriend = (TextView) findViewById(R.id.tvFriend);
        tvMy = (TextView) findViewById(R.id.tvMy);
        // Styles the selected tab bold at 20sp and the other at 17sp, and clears the selected
        // tab's new-moment dot together with its persisted flag. switchTab repeats the same
        // styling later.
        currentMomentFlag = getCurrentMomentFlag();
        if (currentMomentFlag == 0) {
            tab0Dot.setVisibility(View.INVISIBLE);
            Freepp.getConfig().put("MOMENTS_PUBLICTYPE_ALL_REFRESH", false);
            tvOpen.getPaint().setFakeBoldText(true);
            tvOpen.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tvFriend.getPaint().setFakeBoldText(false);
            tvFriend.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        } else if (currentMomentFlag == 1) {
            tab1Dot.setVisibility(View.INVISIBLE);
            Freepp.getConfig().put("MOMENTS_PUBLICTYPE_FRIEND_REFRESH", false);
            tvFriend.getPaint().setFakeBoldText(true);
            tvFriend.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tvOpen.getPaint().setFakeBoldText(false);
            tvOpen.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        }
        tabGroup.select(currentMomentFlag);
        tabGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                switchTab(id);
            }
        });
        // Overrides the tip visibility chosen above, so with the switch on the tip never shows.
        if (closeOpenFriedFunc) {
            mNoConvDataTV.setVisibility(View.GONE);
            tabGroup.setVisibility(View.GONE);
            tvPrfileName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the server request for a gesture and arms a 10-second fallback that stops the spinners
     * if no reply reloads the list first.
     */
    private void getDataFromServer(int type) {
        switch (type) {
            case PULL_REFRESH:
                // A pull always asks from the current time. Clearing isBottomRefresh makes the
                // next store read replace the list rather than append.
                isBottomRefresh = false;
                if (m_dataAdapter instanceof UserMomentAdapter) {
                    MomentsManager.getInstance().requestQueryTimelines(Util.getCurrentProfileId(), Util.getCurrentProfileId(), timelineType, true, DateUtil.getCurrentTime(), true);
                } else {
                    MomentsManager.getInstance().requestGetTimelines(Util.getCurrentProfileId(), timelineType, DateUtil.getCurrentTime());
                    // The tab being refreshed no longer needs its new-moment dot, so both the dot
                    // and its persisted flag are cleared.
                    if (timelineType.equals("open")) {
                        tab0Dot.setVisibility(View.INVISIBLE);
                        Freepp.getConfig().put("MOMENTS_PUBLICTYPE_ALL_REFRESH", false);
                    } else if (timelineType.equals("friend")) {
                        tab1Dot.setVisibility(View.INVISIBLE);
                        Freepp.getConfig().put("MOMENTS_PUBLICTYPE_FRIEND_REFRESH", false);
                    }
                }
                // Runs on the Timer thread, so it only posts to refreshHandler. getDataFromDB
                // cancels this task when a reply arrives within 10 s.
                refreshTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        refreshHandler.sendEmptyMessage(0);
                    }
                }, 10000);
                break;
            case BOTTOM_REFRESH:
                isBottomRefresh = true;
                // prefer the last moment time from the server, else the oldest loaded moment
                String lastTime = mLastMntTime;
                // When neither cursor is set, no request is sent and only the timeout ends the
                // bottom spinner.
                if (TextUtils.isEmpty(lastTime)) {
                    lastTime = m_currentOldestMomentTime;
                }
                if (!TextUtils.isEmpty(lastTime)) {
                    if (m_dataAdapter instanceof UserMomentAdapter) {
                        MomentsManager.getInstance().requestQueryTimelines(Util.getCurrentProfileId(), Util.getCurrentProfileId(), timelineType, true, lastTime, false);
                    } else {
                        MomentsManager.getInstance().requestGetTimelines(Util.getCurrentProfileId(), timelineType, lastTime);
                    }
                }
                refreshTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        refreshHandler.sendEmptyMessage(1);
                    }
                }, 10000);
                break;
            default:
                break;
        }
    }

    /**
     * Empties every collection and cursor and re-enables paging. The top rows must be added again
     * afterwards, as initializeData does.
     */
    private void resetList() {
        m_pullRefrashListView.setHasMoreData(true);
        m_clickDownloadingAudioMomentList.clear();
        m_currentOldestMomentTime = "";
        dataMap.clear();
        dataList.clear();
        displayDataList.clear();
        topList.clear();
    }

    /**
     * Rebuilds topList as the TopOfMoment row for the current profile. A send-failure row follows
     * only when editing is off, the friend adapter is active and the store has failed moments. The
     * rows are appended to displayDataList without clearing it, so callers clear it first.
     */
    private void initializeTopList() {
        TopOfMoment moment = new TopOfMoment();
        List<BaseMoment.MomentType> list = new ArrayList<BaseMoment.MomentType>();
        list.add(BaseMoment.MomentType.TOP);
        moment.setMomentTypes(list);
        moment.setProfileId(Util.getCurrentProfileId());
        topList.clear();
        topList.add(moment);
        if (!FriendMomentItem.supportEditMoment && m_dataAdapter instanceof FriendMomentAdapter && MomentsManager.getInstance().existFailMoments(Util.getCurrentProfileId())) {
            BaseMoment failMoment = new BaseMoment();
            List<BaseMoment.MomentType> failList = new ArrayList<BaseMoment.MomentType>();
            failList.add(BaseMoment.MomentType.MOMENT_SEND_FAIL);
            failMoment.setMomentTypes(failList);
            topList.add(failMoment);
        }
        displayDataList.addAll(topList);
    }

    private void initializeData() {
        resetList();
        initializeTopList();
    }

    /**
     * Sets the footer to 1 while more data may exist and 2 once paging has stopped, as hasMoreData
     * reports.
     */
    private void updateBottomRefreshUI() {
        if (m_pullRefrashListView.hasMoreData()) {
            m_pullRefrashListView.onRefreshBottomComplete(1);
        } else {
            m_pullRefrashListView.onRefreshBottomComplete(2);
        }
    }

    /**
     * Reloads as many moments of the current timeline from the database as are loaded now
     */
    public void updateCurrentData() {
        // The current count is requested so a reload keeps the same number of loaded rows. For
        // example, 40 loaded rows reread the newest 40.
        int nCount = dataList.size();
        ArrayList<Moment> newList = (ArrayList<Moment>) MomentsManager.getInstance().getSomeOfMoments(Util.getCurrentProfileId(), "", nCount, timelineType);
        // On an empty or null result the lists keep their rows. Only the adapter is notified, so a
        // single deletion that empties the timeline leaves the old rows in place.
        if (newList != null && newList.size() > 0) {
            buildDisplayNameMap(newList);
            dataList.clear();
            displayDataList.clear();
            initializeTopList();
            dataList.addAll(newList);
            displayDataList.addAll(dataList);

            for (int i = 0; i < newList.size(); i++) {
                dataMap.put(newList.get(i).getMomentId(), newList.get(i));
            }
            // The cursor moves to the last returned moment, so the next bottom read continues
            // after it.
            m_currentOldestMomentTime = newList.get(newList.size() - 1).getCreateTime();
        }
        m_dataAdapter.notifyDataSetChanged();
    }

    public void updateTranslate() {
        m_dataAdapter.notifyDataSetChanged();
    }

    /**
     * Copies each old item's collapse state onto the new item at the same index. oldList must hold
     * Moment objects and be at least as long as newList, or the cast or get throws.
     */
    private void syncDataStatus(ArrayList<BaseMoment> oldList, ArrayList<Moment> newList) {
        for (int i = 0; i < newList.size(); i++) {
            newList.get(i).setCurCollableState(((Moment) oldList.get(i)).getCurCollableState());
        }
    }

    /**
     * Both listener methods hide the close button.
     */
    @Override
    public void showAdButton() {
        mCloseAdButton.setVisibility(View.GONE);
    }

    @Override
    public void closeAdButton() {
        mCloseAdButton.setVisibility(View.GONE);
    }

    /**
     * Reloads from the store and ends the pull spinner. Server reply events use it after fresh
     * data has been written.
     */
    private void loadNewestData() {
        getDataFromDB();
        m_pullRefrashListView.onRefreshComplete();
    }

    private void loadHistoryData() {
        getDataFromDB();
    }

    /**
     * Reads stored moments into dataList and rebuilds displayDataList, updates the footer and
     * cancels pending refresh timeouts. A bottom refresh appends moments older than the cursor;
     * otherwise the list is replaced from the newest moment.
     */
    private void getDataFromDB() {
        List<Moment> moments = null;
        if (isBottomRefresh) {
            if (m_dataAdapter instanceof UserMomentAdapter) {
                moments = MomentsManager.getInstance().getMomentsOfSomeone(m_currentOldestMomentTime, Util.getCurrentProfileId());
            } else {
                moments = MomentsManager.getInstance().getMoments(Util.getCurrentProfileId(), m_currentOldestMomentTime, timelineType);
            }
        } else {
            dataList.clear();
            dataMap.clear();
            if (m_dataAdapter instanceof UserMomentAdapter) {
                moments = MomentsManager.getInstance().getMomentsOfSomeone("", Util.getCurrentProfileId());
            } else {
                moments = MomentsManager.getInstance().getMoments(Util.getCurrentProfileId(), "", timelineType);
            }
        }

        // A null result leaves the lists, the footer and the timeout timer as they were.
        if (moments == null) {
            return;
        }
        // Copied so the list added below is independent of the collection MomentsManager returned.
        List<Moment> newMomentsList = new ArrayList<Moment>(moments);
        if (newMomentsList.size() > 0) {
            buildDisplayNameMap(newMomentsList);

            dataList.addAll(newMomentsList);
            for (int i = 0; i < newMomentsList.size(); i++) {
                dataMap.put(newMomentsList.get(i).getMomentId(), newMomentsList.get(i));
            }
            m_currentOldestMomentTime = newMomentsList.get(newMomentsList.size() - 1).getCreateTime();
        } else {
            // An empty store read ends paging only when the server also gave no next cursor.
            // Otherwise more pages may still arrive from later requests.
            if (!hasDataFromServer) {
                m_pullRefrashListView.setHasMoreData(false);
            }
        }
        displayDataList.clear();
        initializeTopList();
        displayDataList.addAll(dataList);
        updateBottomRefreshUI();
        m_dataAdapter.notifyDataSetChanged();
        // Any pending 10-second timeout is dropped, since this reload already settled the list. A
        // new Timer is needed because a cancelled one rejects further tasks.
        refreshTimer.cancel();
        refreshTimer = new Timer();
    }

    /**
     * Refreshes one row after an attachment event. The stored moment's attachments are copied onto
     * the instance in dataMap, and the row's view is redrawn in place instead of notifying the
     * whole adapter.
     */
    private void updateOneOfMoment(String momentId) {
        Moment resultMoment = MomentsManager.getInstance().getMoment(momentId);
        List<Moment> tempList = new ArrayList<Moment>();
        tempList.add(resultMoment);
        buildDisplayNameMap(tempList);
        // Moments that are not loaded here are ignored; the display name lookup above has already
        // been queued for them.
        if (!dataMap.containsKey(momentId)) {
            return;
        }
        Moment oldMoment = (Moment) dataMap.get(momentId);
        if (resultMoment != null && resultMoment.getAttachList() != null && resultMoment.getAttachList().size() > 0) {
            oldMoment.setAttachList(resultMoment.getAttachList());
        }
        // A row that is playing media is preferred over the content view of the same id. With
        // neither on screen there is nothing to redraw.
        MomentItem viewFromPlaying = (MomentItem) m_dataAdapter.getCurrentPlayingView().get(momentId);
        MomentItem viewFromContent = (MomentItem) m_dataAdapter.getContentViews().get(momentId);
        MomentItem viewHolder;
        if (viewFromPlaying != null) {
            viewHolder = viewFromPlaying;
        } else {
            viewHolder = viewFromContent;
        }
        if (viewHolder == null) {
            return;
        } else {
            viewHolder.setItemContent(resultMoment, m_dataAdapter);
        }
    }

    /**
     * Copies fresh attachments onto the loaded instance without redrawing any row. The full image
     * is then found when the moment is next shown.
     */
    private void updateOneOfMomentForImage(String momentId) {
        Moment resultMoment = MomentsManager.getInstance().getMoment(momentId);
        List<Moment> tempList = new ArrayList<Moment>();
        tempList.add(resultMoment);
        buildDisplayNameMap(tempList);
        if (!dataMap.containsKey(momentId)) {
            return;
        }
        Moment oldMoment = (Moment) dataMap.get(momentId);
        if (resultMoment != null && resultMoment.getAttachList() != null && resultMoment.getAttachList().size() > 0) {
            oldMoment.setAttachList(resultMoment.getAttachList());
        }
    }

    private void updateMessageCount() {
        int count = MomentsManager.getInstance().getDisplayTimelineEventCount();
        if (count == 0) {
            txtMomentRedDot.setVisibility(View.INVISIBLE);
        } else {
            txtMomentRedDot.setVisibility(View.VISIBLE);
        }
    }

    public PullRefrashListView getPullRefrashListView() {
        return m_pullRefrashListView;
    }

    //UI event call back 
    @Override
    public boolean handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case NIMProfileUiMessage.MSG_SEARCH_PROFILE_FOR_MOMENT_WHAT:
                Print.i(TAG, "-------------------MSG_SEARCH_PROFILE_WHAT---------------------");
                Bundle bundle1 = msg.getData();
                String requestCode = bundle1.getString("key.request.code");
                // Fetched profiles are cached by pid so rows can show names, then the whole list
                // redraws.
                if (requestCode.equals("SearchProfile.Success")) {
                    ArrayList<BaseProfile> profiles = bundle.getParcelableArrayList("key.data");
                    for (BaseProfile profile : profiles) {
                        getAllBaseProfile().put(profile.getPid(), profile);
                    }
                    m_dataAdapter.notifyDataSetChanged();
                }
                break;
            case FilePushMessage.MSG_UPLOAD_WHAT:
                Print.i(TAG, "-------------------MSG_UPLOAD---------------------");
                handleUpLoadMntCover(bundle);
                break;
            case MomentManagerUiMessage.WHAT_MOMENTS_REFRESH:
                Print.i(TAG, "-------------------WHAT_MOMENTS_REFRESH---------------------");
                updateMessageCount();
                // Reloads only when the refresh is for the profile now in use. A top refresh also
                // clears the selected tab's new-moment dot.
                String profileId = msg.obj.toString();
                if (!TextUtils.isEmpty(profileId) && profileId.equals(Util.getCurrentProfileId())) {
                    if (!isBottomRefresh) {
                        if (currentMomentFlag == 0) {
                            tab0Dot.setVisibility(View.INVISIBLE);
                            Freepp.getConfig().put("MOMENTS_PUBLICTYPE_ALL_REFRESH", false);
                        } else if (currentMomentFlag == 1) {
                            tab1Dot.setVisibility(View.INVISIBLE);
                            Freepp.getConfig().put("MOMENTS_PUBLICTYPE_FRIEND_REFRESH", false);
                        }
                    }
                    loadNewestData();
                }
                break;
            case MomentManagerUiMessage.WHAT_MOMENTS_HISTORY:
                Print.i(TAG, "-------------------WHAT_MOMENTS_HISTORY---------------------");
                // History arrived, so the flag is cleared before the reload; the store read
                // therefore replaces the list rather than appending.
                isBottomRefresh = false;
                loadHistoryData();
                break;
            case MomentManagerUiMessage.WHAT_TIMELINE_CHANGE:
                Print.i(TAG, "-------------------WHAT_TIMELINE_CHANGE---------------------");
                updateMessageCount();
                int event_code = (Integer) msg.obj;
                // During a bottom refresh, event code 0 moves the store cursor by −60 × 240 =
                // −14400 in the units DateUtil.getAdjustedISOTime uses. The next bottom read then
                // starts further back.
                if (isBottomRefresh && event_code == 0) {
                    m_currentOldestMomentTime = DateUtil.getAdjustedISOTime(m_currentOldestMomentTime, -60 * 240);
                }
                break;
            case MomentManagerUiMessage.WHAT_MOMENT_ATTACH_DOWNLOAD_COMPLETE:
                Print.i(TAG, "-------------------WHAT_MOMENT_ATTACH_DOWNLOAD_COMPLETE---------------------");
                Attachment attach = (Attachment) msg.obj;
                // Audio downloads redraw only their row, so a playing item keeps its view; other
                // types refresh the whole list.
                if (attach.getMine().contains("audio")) {
                    updateOneOfMoment(attach.getMomentId());
                } else {
                    m_dataAdapter.notifyDataSetChanged();
                }
                break;
            case MomentManagerUiMessage.WHAT_MOMENTS_REQUEST_FAIL:
                Print.i(TAG, "-------------------WHAT_MOMENTS_REQUEST_FAIL---------------------");
                Boolean isForMoreMoment = (Boolean) msg.obj;
                // When more moments were requested, the list reloads from the store and the footer
                // gets code 0. A failed top refresh ends the spinner and shows a toast instead.
                if (isForMoreMoment != null && isForMoreMoment) {
                    loadHistoryData();
                    m_pullRefrashListView.onRefreshBottomComplete(0);
                } else {
                    m_pullRefrashListView.onRefreshComplete();
                    Toast.makeText(this, R.string.STRID_067_026, Toast.LENGTH_SHORT).show();
                }
                break;

            case MomentManagerUiMessage.WHAT_MOMENTS_PLAY_AUDIO:
                Print.i(TAG, "-------------------WHAT_MOMENTS_PLAY_AUDIO---------------------");
                // A missing RECORD_AUDIO permission is requested under code 33, and playback below
                // goes ahead without waiting for the result.
                List<String> params = PermissionUtil.checkPermission(this, Manifest.permission.RECORD_AUDIO);
                if (params.size() != 0) {
                    ActivityCompat.requestPermissions(this, params.toArray(new String[params.size()]), 33);
                }

                // The row is redrawn and the list reloaded before playing, so the adapter works on
                // rows that hold the downloaded file.
                Attachment attached = (Attachment) msg.obj;
                updateOneOfMoment(attached.getMomentId());
                loadNewestData();
                if (m_dataAdapter instanceof FriendMomentAdapter) {
                    FriendMomentAdapter adapter = (FriendMomentAdapter) m_dataAdapter;
                    adapter.playAudio(attached.getMomentId());
                }
                break;

            case MomentManagerUiMessage.WHAT_MOMENTS_DELETE:
                Print.i(TAG, "-------------------WHAT_MOMENTS_DELETE---------------------");
                updateCurrentData();
                break;
            case MomentManagerUiMessage.WHAT_MOMENTS_COVER_UPLOAD:
                Print.i(TAG, "-------------------WHAT_MOMENTS_COVER_UPLOAD---------------------");
                hideProDlg();
                String url = (String) msg.obj;
                if (url.equals("UploadFile.Success")) {
                    m_dataAdapter.notifyDataSetChanged();
                } else {
                    Print.toast(getResources().getString(R.string.STRID_067_056));
                }
                break;
            case MomentManagerUiMessage.WHAT_MOMENTS_CREATE:
                Print.i(TAG, "-------------------WHAT_MOMENTS_CREATE---------------------");
                // Posts go through m_handler so the progress dialog closes in order with any
                // pending show or timeout messages.
                Message hide = Message.obtain();
                hide.what = POST_PROGRESS_INVISIBLE;
                hide.arg1 = msg.what;
                m_handler.sendMessage(hide);
                // A new post is fetched from the server from the current time; the list itself
                // reloads when that reply arrives.
                if (m_dataAdapter instanceof UserMomentAdapter) {
                    MomentsManager.getInstance().requestQueryTimelines(Util.getCurrentProfileId(), Util.getCurrentProfileId(), timelineType, true, DateUtil.getCurrentTime(), true);
                } else {
                    MomentsManager.getInstance().requestGetTimelines(Util.getCurrentProfileId(), timelineType, DateUtil.getCurrentTime());
                }
                break;
            case MomentManagerUiMessage.WHAT_MOMENTS_CREATE_FAIL:
                Print.i(TAG, "-------------------WHAT_MOMENTS_HISTORY---------------------");
                Message msgTemp = Message.obtain();
                msgTemp.what = POST_PROGRESS_INVISIBLE;
                msgTemp.arg1 = msg.what;
                m_handler.sendMessage(msgTemp);
                // Removes the failed moment from dataList by id, then rebuilds the display list
                // with fresh top rows. initializeTopList adds the failure row when the store now
                // has failed moments.
                isBottomRefresh = false;
                initializeTopList();
                for (int i = 0; i < dataList.size(); i++) {
                    Moment tempMoment = (Moment) dataList.get(i);
                    Moment m = (Moment) msg.obj;
                    if (m == null) {
                        break;
                    }
                    if (tempMoment.getMomentId().equals(m.getMomentId())) {
                        dataList.remove(i);
                        break;
                    }
                }
                displayDataList.clear();
                initializeTopList();
                displayDataList.addAll(dataList);
                updateBottomRefreshUI();
                m_dataAdapter.notifyDataSetChanged();
                break;
            case MomentManagerUiMessage.WHAT_MOMENTS_MODIFY:
                Print.i(TAG, "-------------------WHAT_MOMENTS_MODIFY---------------------");
                Message hideMessage = Message.obtain();
                hideMessage.what = POST_PROGRESS_INVISIBLE;
                hideMessage.arg1 = msg.what;
                m_handler.sendMessage(hideMessage);

                // Only displayDataList gets the updated object at the same index. dataList and
                // dataMap keep the old instance until the next full reload.
                String momentId = (String) msg.obj;
                if (!TextUtils.isEmpty(momentId)) {
                    Moment tempMoment = MomentsManager.getInstance().getMoment(momentId);
                    for (int i = 0; i < displayDataList.size(); i++) {
                        BaseMoment m = displayDataList.get(i);
                        if (m instanceof Moment && momentId.equals(((Moment) m).getMomentId())) {
                            displayDataList.remove(i);
                            displayDataList.add(i, tempMoment);
                            m_dataAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            case MomentManagerUiMessage.WHAT_MOMENTS_MODIFY_FAIL:
                // only hides the posting progress
                Message hideProgress = Message.obtain();
                hideProgress.what = POST_PROGRESS_INVISIBLE;
                hideProgress.arg1 = msg.what;
                m_handler.sendMessage(hideProgress);
                break;
            case MomentManagerUiMessage.WHAT_MOMENTS_THUMB_DOWNLOADED:
                Print.i(TAG, "-------------------WHAT_MOMENTS_THUMB_DOWNLOADED---------------------");
                Attachment attach2 = (Attachment) msg.obj;
                if (attach2 == null) {
                    break;
                }
                updateOneOfMoment(attach2.getMomentId());
                break;
            case MomentManagerUiMessage.WHAT_MOMENTS_IMAGE_DOWNLOADED:
                Print.i(TAG, "-------------------WHAT_MOMENTS_THUMB_DOWNLOADED---------------------");
                Attachment attach3 = (Attachment) msg.obj;
                if (attach3 == null) {
                    break;
                }
                updateOneOfMomentForImage(attach3.getMomentId());
                break;
            case MomentManagerUiMessage.WHAT_MOMENTS_DELETE_STOP_AUDIO:
                // stop audio
                MomentsAudioHelper.getInstance().stopAudio();
                break;
            case MomentManagerUiMessage.WHAT_MOMENTS_PUBLICTYPE_REFRESH:
                // new moment received for another timeline
                String publicType = msg.obj.toString();
                if (!TextUtils.isEmpty(publicType)) {
                    if (publicType.equals("all") && !timelineType.equals("open")) {
                        tab0Dot.setVisibility(View.VISIBLE);
                    } else if (publicType.equals("friend") && !timelineType.equals("friend")) {
                        tab1Dot.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case NIMProfileUiMessage.MSG_UN_READ_RED_DOT_WHAT:
                // red dot check
                check_red_dot();
                break;
            case MomentManagerUiMessage.WHAT_MOMENTS_PLAY_VIDEO:
                Print.i(TAG, "-------------------WHAT_MOMENTS_PLAY_VIDEO---------------------");

                Attachment attachment5 = (Attachment) msg.obj;
                updateOneOfMoment(attachment5.getMomentId());
                loadNewestData();
                break;
            case MomentPushMessage.GET_TIMELINES:
                Print.i(TAG, "-------------------GET_TIMELINES---------------------");
                // A reply with a cursor re-enables paging and stores it for the next bottom
                // request. A reply without one sets hasDataFromServer to false, so an empty store
                // read stops paging.
                if (msg.getData().get("key.last.moment.time") != null && mLastMntTime != msg.getData().get("key.last.moment.time")) {
                    mLastMntTime = (String) msg.getData().get("key.last.moment.time").toString();
                    m_pullRefrashListView.setHasMoreData(true);
                    hasDataFromServer = true;
                } else {
                    hasDataFromServer = false;
                }
                loadNewestData();
                break;
            case MomentPushMessage.QUERY_TIMELINES:
                Print.i(TAG, "-------------------QUERY_TIMELINES---------------------");
                // Own-timeline replies first drop the old cursor, so a reply without one leaves
                // bottom requests to use the store cursor.
                mLastMntTime = null;
                if (msg.getData().get("key.last.moment.time") != null) {
                    mLastMntTime = (String) msg.getData().get("key.last.moment.time").toString();
                    m_pullRefrashListView.setHasMoreData(true);
                    hasDataFromServer = true;
                } else {
                    hasDataFromServer = false;
                }
                loadNewestData();
                break;
        }

        return false;
    }

    /**
     * Handles results from the post screen, the camera, the crop screen, the gallery and sharing.
     * The crop result starts the cover upload whose reply later arrives as
     * FilePushMessage.MSG_UPLOAD_WHAT.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INTENT_RESULT_APPLY_CONV) {
            Print.d(TAG, "----------Send moment after , update UI------------------");
            // Scrolls to the top in onPostExecute and reloads the list so the new post is visible.
            LocateListViewItemTask locateTask = new LocateListViewItemTask();
            locateTask.start(0);
            loadNewestData();
        } else if (MultiMediaHelper.CAMERA_RESULT == requestCode && resultCode == RESULT_OK) {
            // After a camera shot the file is scanned into the media store and sent to the crop
            // screen, whose result comes back as CUT_OVER.
            FileUtil.scanMediaFile(this, mPhotoOnSDCardUri);
            Print.d(TAG, "PhotoOnSDCardUri:" + mPhotoOnSDCardUri);
            Intent intentCrop = new Intent(FriendMomentActivity.this, MomentCropImageActivity.class);
            intentCrop.putExtra("IMAGE_URI", mPhotoOnSDCardUri.toString());
            startActivityForResult(intentCrop, CUT_OVER);
        } else if (CUT_OVER == requestCode && resultCode == RESULT_OK) {
            if (data != null) {
                showProDlg(null);
                // The cropped bitmap is handed over through the static Freepp.cropped rather than
                // the intent; data is only checked for null.
                Bitmap bitMap = Freepp.cropped;
                Bitmap cropped = Freepp.cropped;
                // Millisecond-based name keeps each saved cover distinct in the shared image
                // folder. It is written as JPEG at quality 50.
                String cropName = String.valueOf(System.currentTimeMillis()) + ".jpg";
                String filePath = SDCardUtil.EXTERNAL_ROOT_IMAGE_PATH;
                File folder = new File(filePath);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                File file = new File(filePath + cropName);
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    cropped.compress(Bitmap.CompressFormat.JPEG, 50, out);
                    out.flush();
                    out.close();
                    Print.i(TAG, "file.getCanonicalPath() = " + file.getCanonicalPath());
                    cropImagePath = file.getCanonicalPath();
                    // Registers the new file with the media store; the callback only logs the path
                    // and the URI.
                    MediaScannerConnection.scanFile(this, new String[] { file.toString() }, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                    Print.i("ExternalStorage", "Scanned " + path + ":");
                                    Print.i("ExternalStorage", "-> uri=" + uri);
                                }
                            });

                    // Online, the first row shows the local image at once and the file is uploaded
                    // as "cover". Offline, handleNoNetworkState hides the progress and shows an
                    // error.
                    if (HttpUtil.isInternetAvailable()) {
                        ImageUtil.cleanImageLoaderCache(cropImagePath);//clean cached profile cover
                        TopOfMoment top = (TopOfMoment) displayDataList.get(0);
                        top.setBackgroundImagePath(cropImagePath);
                        Print.i(TAG, "MNT cover local path =" + cropImagePath);
                        FileManager.getInstance().uploadFile(Util.getCurrentProfileId(), cropImagePath, "cover", null);
                    } else {
                        handleNoNetworkState();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (SELECT_PIC_TO_CUT == requestCode && resultCode == RESULT_OK) {
            photoUriInMedia = data.getData();
            FileUtil.scanMediaFile(this, photoUriInMedia);
            // Resolves the picked content URI to a file path through the DATA column. When that
            // works the file URI is cropped; otherwise the original content URI is passed on.
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(photoUriInMedia, proj, null, null, null);
            String photoPath = null;
            if (cursor != null) {
                int index = cursor.getColumnIndex(proj[0]);
                if (index >= 0 && cursor.moveToFirst()) {
                    photoPath = cursor.getString(index);
                }
                cursor.close();
            }
            if (photoPath != null) {
                mPhotoFile = new File(photoPath);
                photoUriInMedia = Uri.fromFile(mPhotoFile);
            }
            Intent intentCrop = new Intent(FriendMomentActivity.this, MomentCropImageActivity.class);
            intentCrop.putExtra("IMAGE_URI", photoUriInMedia.toString());
            startActivityForResult(intentCrop, CUT_OVER);
        } else if (-1 == resultCode && requestCode == 2) {
            // The path is cleared before forwarding so a later result for code 2 cannot send the
            // same file again.
            if (!sharedImagePath.isEmpty()) {
                String path = sharedImagePath;
                sharedImagePath = "";
                if (path.endsWith("mp4")) {
                    ForwardingUtils.handleOnMomentShareResult(this, requestCode, resultCode, data, path, sharedVideoImagePath);
                } else {
                    ForwardingUtils.handleOnMomentShareResult(this, requestCode, resultCode, data, path);
                }
            }
        } else if (requestCode == 2 && resultCode == MomentPostTextActivity.RESULT_MOMENT_SEND) {
            Print.d(TAG, "----------Send moment after , update UI------------------");
            // After posting, the friend view jumps to the tab matching the post's visibility and
            // clears that tab's dot and flag.
            if (m_dataAdapter instanceof FriendMomentAdapter) {
                String publicType = data.getStringExtra("publicType");
                if (!publicType.isEmpty()) {
                    if (publicType.equals("all")) {
                        switchTab(R.id.tab0);
                        tab0Dot.setVisibility(View.INVISIBLE);
                        Freepp.getConfig().put("MOMENTS_PUBLICTYPE_ALL_REFRESH", false);
                    } else if (publicType.equals("friend")) {
                        switchTab(R.id.tab1);
                        tab1Dot.setVisibility(View.INVISIBLE);
                        Freepp.getConfig().put("MOMENTS_PUBLICTYPE_FRIEND_REFRESH", false);
                    }
                }
            }
            int momentEvent = data.getIntExtra("exitFlag", 0);
            // moment created or deleted
            if (momentEvent == MomentManagerUiMessage.WHAT_MOMENTS_CREATE || momentEvent == MomentManagerUiMessage.WHAT_MOMENTS_CREATE_FAIL) {
                LocateListViewItemTask locateTask = new LocateListViewItemTask();
                locateTask.start(0);
                isBottomRefresh = false;
                loadNewestData();
            }
        }
    }

    /**
     * Does no work in the background and only calls setSelection in onPostExecute, so the scroll
     * is applied after the calls that follow start().
     */
    private class LocateListViewItemTask extends FreePPAsyncTask<Integer, Integer, Integer> {

        private int m_position;

        public void start(int position) {
            m_position = position;
            execute(0);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            m_pullRefrashListView.setSelection(m_position);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The camera path needs storage and camera. With one result that grant must hold, and with
        // two or more the first two must both be granted; otherwise the settings dialog and a
        // toast appear.
        if (requestCode == READ_PERMISSION_FROM_CAMERA) {//camera and permission required
            if (grantResults.length == 1) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Print.d(TAG, "takingPhoto---mPhotoPath: " + mPhotoPath);
                    // Each capture overwrites the same per-profile file, whose URI is kept for the
                    // CAMERA_RESULT branch of onActivityResult.
                    mPhotoFile = new File(SDCardUtil.MOMENTS_COVER_PATH + Util.getCurrentProfileId() + ".jpg");
                    mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);
                    MultiMediaHelper.startWithCamera(this, mPhotoOnSDCardUri);
                } else {
                    showGoSettingDialog(getString(R.string.STRID_000_050), getString(R.string.STRID_998_025));
                    Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
                }

            } else {
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Print.d(TAG, "takingPhoto---mPhotoPath: " + mPhotoPath);
                    mPhotoFile = new File(SDCardUtil.MOMENTS_COVER_PATH + Util.getCurrentProfileId() + ".jpg");
                    mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);
                    MultiMediaHelper.startWithCamera(this, mPhotoOnSDCardUri);
                } else {
                    showGoSettingDialog(getString(R.string.STRID_000_050), getString(R.string.STRID_998_025));
                    Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == READ_PERMISSION_FROM_PHOTO) {//select photo from system gallery
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intentPick = new Intent(Intent.ACTION_PICK);
                intentPick.setType("image/*");
                Intent wrapperIntent = Intent.createChooser(intentPick, "Choose picture");
                startActivityForResult(wrapperIntent, SELECT_PIC_TO_CUT);
            } else {
                Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * CUT_OVER is the crop screen's request code, and SELECT_PIC_TO_CUT is the gallery's. The two
     * permission codes are matched in onRequestPermissionsResult.
     */
    static final private int CUT_OVER = 333;
    static final private int SELECT_PIC_TO_CUT = 111;
    private final int READ_PERMISSION_FROM_CAMERA = 44;
    private final int READ_PERMISSION_FROM_PHOTO = 55;
    private Uri photoUriInMedia;
    private Uri mPhotoOnSDCardUri;
    private File mPhotoFile;
    private File mPhotoPath;
    private File mSystemPhotoFilePath;

    /**
     * Keeps the tapped item above the emoji board when it opens, and scrolls back when it closes.
     */
    @Override
    public void getEmojiBoardStatus(boolean isShow, int keyboardHeight) {
        if (isShow) {
            if (m_isFirstShowKeyboard) {
                m_isFirstShowKeyboard = false;
                int rootViewHeight = m_rootView.getRootView().getHeight() - getClickedViewY();
                m_switchScrollY = keyboardHeight - rootViewHeight - m_firstScrollY;
                m_switchScrollY = 0;
                m_pullRefrashListView.smoothScrollBy(m_switchScrollY, 200);
            } else {
                m_pullRefrashListView.smoothScrollBy(m_switchScrollY, 200);
            }
        } else {
            // The scroll is undone only when the keyboard is not also up. With m_switchScrollY at
            // 0, closing after a first offset of 230 scrolls back 230.
            if (m_firstScrollY < 0) {
                return;
            }
            if (!m_isShowKeyboard) {
                if (-m_switchScrollY > m_firstScrollY) {
                    return;
                }
                m_pullRefrashListView.smoothScrollBy(-(m_firstScrollY + m_switchScrollY), 200);
            }
        }
    }

    /**
     * Offers gallery, camera or the third choice, which only closes the dialog. Without needed
     * permissions, the request goes out and the action resumes in onRequestPermissionsResult.
     */
    public void changeCover() {
        FreeppAlertDialog.Builder builder = new FreeppAlertDialog.Builder(this);
        String[] chageUserphotoWay = { this.getResources().getString(R.string.STRID_024_019), this.getResources().getString(R.string.STRID_024_018),
                this.getResources().getString(R.string.STRID_000_002) };
        builder.setItems(chageUserphotoWay, new FreeppDialogInterface.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(FreeppDialogInterface dialog, int which) {
                List<String> params = new ArrayList<>();
                switch (which) {
                    case 0:
                        params = PermissionUtil.checkPermission(FriendMomentActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (params.size() != 0) {
                            ActivityCompat.requestPermissions(FriendMomentActivity.this, params.toArray(new String[params.size()]), READ_PERMISSION_FROM_PHOTO);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("image/*");
                            Intent wrapperIntent = Intent.createChooser(intent, Freepp.context.getString(R.string.STRID_058_004));
                            FriendMomentActivity.this.startActivityForResult(wrapperIntent, SELECT_PIC_TO_CUT);
                        }
                        break;
                    case 1:
                        // Below Android M permissions are granted at install, so the camera opens
                        // without any check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            params = PermissionUtil.checkPermission(FriendMomentActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
                            if (params.size() != 0) {
                                ActivityCompat.requestPermissions(FriendMomentActivity.this.getParent(), params.toArray(new String[params.size()]), READ_PERMISSION_FROM_CAMERA);
                            } else {
                                Print.d(TAG, "takingPhoto---mSystemPhotoFilePath: " + mSystemPhotoFilePath);
                                try {
                                    mPhotoFile = new File(SDCardUtil.MOMENTS_COVER_PATH + Util.getCurrentProfileId() + ".jpg");
                                    // The target file is created ahead of the camera intent.
                                    // Failures are only printed and the camera still starts with
                                    // the same URI.
                                    if (!mPhotoFile.exists()) {
                                        mPhotoFile.createNewFile();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);

                                MultiMediaHelper.startWithCamera(FriendMomentActivity.this, mPhotoOnSDCardUri);
                            }
                        } else {
                            Print.d(TAG, "takingPhoto---mSystemPhotoFilePath: " + mSystemPhotoFilePath);
                            mPhotoFile = new File(SDCardUtil.MOMENTS_COVER_PATH + Util.getCurrentProfileId() + ".jpg");

                            mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);

                            MultiMediaHelper.startWithCamera(FriendMomentActivity.this, mPhotoOnSDCardUri);
                        }

                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        FreeppAlertDialog betDialog = builder.create();
        betDialog.setCanceledOnTouchOutside(true);
        betDialog.show();
    }

    /**
     * Decodes the image behind a content URI. Returns null when the stream cannot be opened.
     */
    private Bitmap getBitmapFromInputStream(Uri uriInMedia) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uriInMedia));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Closes the progress dialog that the cover flow opened before showing the no-network error.
     */
    @Override
    public void handleNoNetworkState() {
        Print.d(TAG, "handleNoNetworkState()");
        hideProDlg();
        showErrorAlertDialog(getResources().getString(R.string.STRID_999_098), "No Network", null);
    }

    /**
     * The name is a localized prefix, quoted as a literal, then _yyyyMMdd_HHmmss from the current
     * time, then .jpg.
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'" + getResources().getString(R.string.STRID_000_039) + "'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    /**
     * Each dot mirrors a persisted flag: un.read.red.dot for the menu, and the two public-type
     * refresh flags for the open and friend tabs.
     */
    private void check_red_dot() {
        show_dot_flag = Freepp.getConfig().getBoolean("un.read.red.dot", false);
        if (show_dot_flag) {
            mRedDot.setVisibility(View.VISIBLE);
        } else {
            mRedDot.setVisibility(View.INVISIBLE);
        }

        updateMessageCount();

        if (Freepp.getConfig().getBoolean("MOMENTS_PUBLICTYPE_ALL_REFRESH", false)) {
            tab0Dot.setVisibility(View.VISIBLE);
        } else {
            tab0Dot.setVisibility(View.INVISIBLE);
        }

        if (Freepp.getConfig().getBoolean("MOMENTS_PUBLICTYPE_FRIEND_REFRESH", false)) {
            tab1Dot.setVisibility(View.VISIBLE);
        } else {
            tab1Dot.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The code and the id are only logged. The URL is stored as the current profile's cover and
     * saved, then the list redraws and the progress closes.
     */
    private void handleUpLoadMntCover(Bundle bundle) {
        String requestCode = bundle.getString("key.request.code");
        String fileId = bundle.getString("key.id");
        Print.d(TAG, "code=" + requestCode + ", id=" + fileId);
        String url = bundle.getString("key.url");
        Print.i(TAG, "MNT cover url =" + url);
        MyProfile profile = NIMProfileManager.getInstance().getProfileDao().getProfile(Util.getCurrentProfileId());
        profile.setMomentCoverUrl(url);
        NIMProfileManager.getInstance().getProfileDao().updateProfile(profile.getPid(), profile);
        m_dataAdapter.notifyDataSetChanged();
        hideProDlg();
    }

    /**
     * Switches tabs by id: 0 open, 1 friend, 2 own. Adapters are swapped only when crossing
     * between own and the other two, and the list reloads from the store. A repeat of the current
     * id does nothing.
     */
    public void switchMoment(int id) {
        if (currentMomentFlag != id) {
            switch (id) {
                case 0:
                case 1:
                    if (id == 0) {
                        tab0Dot.setVisibility(View.INVISIBLE);
                        Freepp.getConfig().put("MOMENTS_PUBLICTYPE_ALL_REFRESH", false);
                    } else if (id == 1) {
                        tab1Dot.setVisibility(View.INVISIBLE);
                        Freepp.getConfig().put("MOMENTS_PUBLICTYPE_FRIEND_REFRESH", false);
                    }

                    // Coming from the own tab, the friend adapter is restored on the same
                    // displayDataList.
                    if (currentMomentFlag == 2) {
                        m_dataAdapter = new FriendMomentAdapter(mContext, displayDataList, m_pullRefrashListView);
                        m_pullRefrashListView.setAdapter(m_dataAdapter);
                    }
                    if (id == 0) {
                        timelineType = "open";
                    } else if (id == 1) {
                        timelineType = "friend";
                    }
                    boolean needRefresh = false;
                    // The first visit to the open tab also requests that timeline from the server
                    // and re-enables paging, since the store may still be empty.
                    if (openFirst && timelineType.equals("open")) {
                        openFirst = false;
                        needRefresh = true;
                        if (m_dataAdapter instanceof UserMomentAdapter) {
                            MomentsManager.getInstance().requestQueryTimelines(Util.getCurrentProfileId(), Util.getCurrentProfileId(), timelineType, true, DateUtil.getCurrentTime(), true);
                        } else {
                            MomentsManager.getInstance().requestGetTimelines(Util.getCurrentProfileId(), timelineType, DateUtil.getCurrentTime());
                        }
                    }

                    // Top read with no server cursor, so the list restarts from the newest stored
                    // moment of the new timeline.
                    isBottomRefresh = false;
                    mLastMntTime = null;
                    getDataFromDB();
                    if (needRefresh) {
                        m_pullRefrashListView.setHasMoreData(true);
                        updateBottomRefreshUI();
                    }
                    m_pullRefrashListView.setSelection(0);
                    break;
                case 2:
                    // Own tab keeps the current timelineType. Its adapter gets an emptied display
                    // list, which getDataFromDB refills with the top rows and the user's own
                    // moments.
                    if (currentMomentFlag != 0 && currentMomentFlag != 1)
                        break;
                    displayDataList.clear();
                    m_dataAdapter = new UserMomentAdapter(mContext, displayDataList, m_pullRefrashListView);
                    m_pullRefrashListView.setAdapter(m_dataAdapter);
                    isBottomRefresh = false;
                    m_pullRefrashListView.setHasMoreData(true);
                    m_pullRefrashListView.smoothScrollToPosition(0);
                    mLastMntTime = null;
                    getDataFromDB();
                    m_dataAdapter.notifyDataSetChanged();
                    break;
            }
            currentMomentFlag = id;
        }
    }

    /**
     * A new progress dialog replaces the reference on each call; uploadCallBackListener writes
     * percentages into its message view.
     */
    public void showProgressDialog() {
        m_progressDialog = DialogFactory.createProgressDlg(this, getString(R.string.STRID_067_015) + "...");
        m_progressDialog.setCanceledOnTouchOutside(false);
        m_progressDialog.show();
    }

    public void closeProgressDialog() {
        if (m_progressDialog != null) {
            m_progressDialog.dismiss();
        }
    }

    public String getTimelineType() {
        return timelineType;
    }

    public Handler getM_handler() {
        return m_handler;
    }

    public int getCurrentMomentFlag() {
        return currentMomentFlag;
    }

    /** switch tab with registered tab id, and there're three tabs - open moment, friend moment and my moment 
     * @param id which tab is in scope
     */
    private void switchTab(int id) {

        switch (id) {
            case R.id.tab0:
                tvOpen.getPaint().setFakeBoldText(true);
                tvOpen.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                tvFriend.getPaint().setFakeBoldText(false);
                tvFriend.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                tabGroup.select(0);
                switchMoment(0);
                break;
            case R.id.tab1:
                tvFriend.getPaint().setFakeBoldText(true);
                tvFriend.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                tvOpen.getPaint().setFakeBoldText(false);
                tvOpen.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                tabGroup.select(1);
                switchMoment(1);
                break;
            case R.id.tab2:
                tabGroup.select(2);
                switchMoment(2);
                break;
        }
    }

    /**
     * ColorStateList uses the first state set a view matches, so order matters. Pressed or
     * selected enabled views get pressed, enabled focused ones get focused, and other enabled ones
     * get normal. Disabled ones get focused, then unable if the window has focus, and the empty
     * set makes normal the fallback.
     */
    private ColorStateList createColorStateList(int normal, int pressed, int focused, int unable) {
        int[] colors = new int[] { pressed, pressed, focused, normal, focused, unable, normal };
        int[][] states = new int[7][];
        states[0] = new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled };
        states[1] = new int[] { android.R.attr.state_selected, android.R.attr.state_enabled };
        states[2] = new int[] { android.R.attr.state_enabled, android.R.attr.state_focused };
        states[3] = new int[] { android.R.attr.state_enabled };
        states[4] = new int[] { android.R.attr.state_focused };
        states[5] = new int[] { android.R.attr.state_window_focused };
        states[6] = new int[] {};
        ColorStateList colorList = new ColorStateList(states, colors);
        return colorList;
    }

    private AlertDialog m_progressDialog;

    /**
     * Runs on the UI thread for the 10-second Timer fallbacks. Codes 0 and 1 both end the top
     * spinner and give the footer code −1.
     */
    private class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    m_pullRefrashListView.onRefreshComplete();
                    m_pullRefrashListView.onRefreshBottomComplete(-1);
                    break;
                case 1:
                    m_pullRefrashListView.onRefreshComplete();
                    m_pullRefrashListView.onRefreshBottomComplete(-1);
                    break;
                default:
                    m_pullRefrashListView.onRefreshComplete();
                    break;
            }
        }

    }

    /**
     * Shows upload progress in the dialog's message. Values are capped at 99, so 100 shows "99%"
     * until the dialog closes on the result event.
     */
    @Override
    public void uploadCallBackListener(FileUploadProgress progress) {
        if (m_progressDialog != null) {
            TextView txtTitle = (TextView) m_progressDialog.findViewById(R.id.message);
            int compelete = progress.getPercentage();
            if (compelete > 99) {
                compelete = 99;
            }
            txtTitle.setText(getString(R.string.STRID_067_015) + "... " + String.valueOf(compelete) + "%");
        }
    }

    /**
     * Runnable that reloads from the store and ends the pull spinner when run.
     */
    class MyRunable implements Runnable {

        @Override
        public void run() {
            loadNewestData();
        }

    }
}
