/*
 * Shows one person's moments timeline as a pull-to-refresh list and lets the current user change
 * their timeline cover. initComponents resolves the owner and profile and, on other people's
 * pages, starts a server friendship check; initDatas then queries the newest page from the server
 * and fills the list from the local database straight away. Server answers and download or upload
 * events reach handleMessage while the activity is resumed, and many of them rerun updateDataList,
 * which rereads the database behind one header row. Each pull or bottom refresh arms a ten-second
 * timer that ends the indicators unless a database read cancels it first. Cover changes go through
 * the camera or gallery, a crop screen, a JPEG save and an upload.
 */
package com.elvefen.faces.android.ui.moments;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.bean.deleteFriend.ValidFriendshipBean;
import com.elvefen.faces.android.bean.deleteFriend.ValidFriendshipResponseBean;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.BaseMoment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.entity.moment.TopOfMoment;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.freeppdialog.FreeppAlertDialog;
import com.elvefen.faces.android.freeppdialog.FreeppDialogInterface;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.MomentManagerUiMessage;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.message.nim.MomentPushMessage;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.manager.nim.FileManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.mms.mass.MassActivity;
import com.elvefen.faces.android.ui.widget.PullRefrashListView;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.FreePPAsyncTask;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 朋友圈 Activity
 */
public class UserMomentActivity extends BaseMomentsActivity
        implements Handler.Callback, ImageAsyncLoader.ImageLoadedCompleteDelayNotify {
    private String TAG = UserMomentActivity.class.getSimpleName();

    public static final String STR_EXTRA_REFRESH_MOMENT = "refresh_moment_flag";
    /**
     * Request code for the detail screen opened from a list tap; onActivityResult pairs it with
     * result code 88 to reload only the moment whose id comes back.
     */
    public static final int REQUEST_CODE_MOMENT_DETAILS = 5;
    /**
     * Its value 2 is the same request code that onActivityResult compares against as a literal for
     * the return from posting a moment.
     */
    public static final int MONT_DTL_REQ_CODE = 2;
    public static final int CONT_DTL_REQ_CODE = 3;
    /**
     * PULL_REFRESH and BOTTOM_REFRESH serve both as the mode argument of getDataFromServer and as
     * the what-code that the refresh timer posts to RefreshHandler.
     */
    private final int PULL_REFRESH = 0;
    private final int BOTTOM_REFRESH = 1;
    /**
     * Chooses the mode of getDataFromDB: true appends rows older than the oldest one shown, false
     * rebuilds the list from the newest. getDataFromServer sets it and onNewIntent clears it.
     */
    private boolean isBottomRefresh = false;

    private PullRefrashListView m_pullRefrashListView;
    private UserMomentAdapter m_dataAdapter;
    /**
     * Backing list handed to the adapter at creation; afterwards it is only changed in place
     * (clear, add, remove) and followed by notifyDataSetChanged, with the header row at index 0
     * and Moment rows after it.
     */
    private List<BaseMoment> m_dataList;//存放ListView数据
    private List<BaseMoment> noFriendList;//存放无好友
    /**
     * Header rows kept apart so they can be copied to the front of m_dataList after each reset;
     * after resetList and initializeTopList it holds one TopOfMoment.
     */
    private List<BaseMoment> m_topList;//存放ListView头部数据
    /**
     * Create time of the last Moment row; getDataFromDB passes it to the moments manager in bottom
     * mode so the next page starts where the list ends.
     */
    private String m_currentOldestMomentTime;
    private boolean m_refreshUIFlag = false;
    private boolean isFriend = false;// 好友

    /**
     * 发朋友圈的界面
     */
    private View m_sendMomentView;//发朋友圈的界面
    private FrameLayout m_shadowFrameLayout;//阴影层
    /**
     * A java.util.Timer cannot schedule again once cancelled, which is why getDataFromDB creates a
     * fresh one right after each cancel.
     */
    private Timer refreshTimer = new Timer();
    private String profileId;// 朋友圈主人profile id
    private MyProfile m_profile;
    /**
     * Sent to the timeline query as the boolean momentFlag == 0 and to the detail screen as an
     * extra; it starts from the intent extra and the friendship check may later overwrite it.
     */
    private int momentFlag = 0;//朋友圈是否可见  0 可见  1 不可见
    private int flag = 0; // 非双向好友时为1
    private String timelineType = "all";//朋友圈标记，目前一直使用all，即查询所有。
    /**
     * Starts true in initComponents and drops to false once the profile-search message arrives in
     * handleMessage.
     */
    private boolean isNeedSearchProfile;

    /**
     * Built during construction, so it is tied to the thread that creates the activity; timer
     * tasks post to it instead of touching the list view from the timer thread.
     */
    private RefreshHandler refreshHandler = new RefreshHandler();
    private TextView tvPrfileName;// 朋友显示
    /**
     * Holds the latest decoded camera, gallery or cropped image; the crop branch compresses it to
     * the cover file.
     */
    private Bitmap currentBitmap;
    private AlertDialog m_progressDialog;

    /**
     * Permission request codes: the camera one asks for camera and storage, the photo one for
     * storage only; onRequestPermissionsResult resumes the matching flow.
     */
    private final int READ_PERMISSION_FROM_CAMERA = 44;//拍照权限请求码
    private final int READ_PERMISSION_FROM_PHOTO = 55;//从图库选取照片请求码
    /**
     * Has the same value, 222, as the literal request code used each time the camera is launched.
     */
    private static final int CAMERA_RESULT_CUT = 222;//拍照并进行裁剪的请求码
    private static final int SELECT_PIC_TO_CUT = 111;//选取图片并进行裁剪的请求码

    /**
     * Request code for the crop screen; its result is not read from the returned intent but from a
     * static cropped bitmap on the application class.
     */
    private static final int CUT_OVER = 333;//裁剪完毕
    private static final int CHANGE_PROFILE_ID = 123;

    /**
     * Image URI given to the crop screen: a MediaStore content URI when the camera photo is found
     * in the media store, otherwise a file URI.
     */
    private Uri photoUriInMedia;
    private Uri mPhotoOnSDCardUri;//拍照后保存照片的保存位置
    /**
     * Built in onCreate as the cover directory path plus the owner id, so each owner has one cover
     * file that every crop overwrites.
     */
    private File mPhotoPath;//裁剪后照片保存路径
    private File mPhotoFile;//拍照后照片保存位置,对应路径SDK公共路径DIRECTORY_PICTURES
    /**
     * Public Pictures directory, created in onCreate when missing; camera photos are written here
     * under timestamped names.
     */
    private File mSystemPhotoFilePath;
    /**
     * Canonical path of the saved crop, passed to the file manager upload with the type "cover".
     */
    private String cropImagePath = "";
    private ImageButton ibAddFriend;// 添加好友按钮
    /**
     * Last moment time from the latest timeline answer; when it is null or empty, a bottom refresh
     * sends no query and only the fallback timer ends the footer.
     */
    private String mLastMntTime = null;
    /**
     * False after a timeline answer without a last-moment time; only then does an empty database
     * read turn off further bottom loading.
     */
    private boolean hasDataFromServer = true; //服务器端是否有额外的数据

    /**
     * Returns the owner id, which onNewIntent and the send-moment result can replace while the
     * activity lives.
     */
    public String getProfileIdOfCurrentPage() {
        return profileId;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_moments);

        // Must run first: it sets profileId, m_profile and m_dataList, which the cover path and
        // the item-click listener below depend on.
        initComponents();

        if (m_profile == null || TextUtils.isEmpty(m_profile.getPid())) {
            finish();
        }

        // Cover file path per owner, for example the cover directory followed by the owner id.
        mPhotoPath = new File(SDCardUtil.MOMENTS_COVER_PATH + profileId);
        mSystemPhotoFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!mSystemPhotoFilePath.exists()) {
            mSystemPhotoFilePath.mkdirs();
        }
        m_pullRefrashListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Print.i(TAG, "m_pullRefrashListView onItemChecked position = " + position);
                //加和去掉两个头部条目，即正确的list的下标的计算。
                int m_dataListIndex = position - 2;
                if (m_dataListIndex >= m_dataList.size() || m_dataListIndex < 0) {
                    return;
                }
                // Only Moment rows open details; header and placeholder rows fail the instanceof
                // check and the tap does nothing.
                if ((m_dataListIndex + 1) < m_dataList.size() && m_dataList.get(m_dataListIndex + 1)
                        instanceof Moment) {

                    Moment temp = (Moment) m_dataList.get(m_dataListIndex + 1);
                    // Moments whose status is 0 do not open the detail screen.
                    if (temp.getMomentStatus()== 0) {
                        return;
                    }
                    //跳转到Moment Details Activity
                    Intent intent = new Intent(UserMomentActivity.this, MomentDetailActivity.class);
                    intent.putExtra("moment_base", temp);
                    intent.putExtra("momentFlag", momentFlag);
                    intent.putExtra("auto_play", true);
                    // The detail screen reports back through onActivityResult with this request
                    // code, where result 88 reloads that one moment.
                    UserMomentActivity.this.startActivityForResult(intent, REQUEST_CODE_MOMENT_DETAILS);
                }
            }
        });

        initDatas();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused activity shows a new owner: the id is read again (falling back to the current
        // user), the list is rebuilt from the database, and then the server is queried.
        if (intent != null) {
            profileId = intent.getStringExtra("freepp_id");
            if (profileId == null) {
                profileId = Util.getCurrentProfileId();
            }
            isBottomRefresh = false;
            initializeData();
            getDataFromDB();
            // PULL_REFRESH queries from the current time, so later answers rebuild the list for
            // the new owner.
            getDataFromServer(PULL_REFRESH);
        }
    }

    @Override
    protected void onPause() {
        // Event topic subscriptions are paired with onResume, so handleMessage only sees events
        // while the activity is in the foreground.
        super.onPause();

        UiEventCenter.unSubscribe("MOMENTS_MANAGER_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_FILE_TOPIC", this);

        //停止音频播放
        MomentsAudioHelper.getInstance().stopAudio();
        m_dataAdapter.resetAudioView();
        //暂停视频播放
        JCVideoPlayer.releaseAllVideos();
    }

    @Override
    public void onBackPressed() {
        // When the video player consumes the back press, for example to leave full screen, the
        // activity stays open.
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        UiEventCenter.subscribe("MOMENTS_MANAGER_TOPIC", this);
        UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
        UiEventCenter.subscribe("NIM_FILE_TOPIC", this);
    }

    /**
     * Sends the newest-page server query (current time, last argument true), then shows cached
     * rows at once; the server answer arrives later as QUERY_TIMELINES. No fallback timer is armed
     * on this path.
     */
    private void initDatas() {

        MomentsManager.getInstance().requestQueryTimelines(
                Util.getCurrentProfileId(),
                getProfileIdOfCurrentPage(),
                timelineType,
                momentFlag == 0,
                DateUtil.getCurrentTime(), true);

        // isBottomRefresh is false here, so getDataFromDB takes its rebuild path and the list
        // starts with the header row.
        initializeData();
        getDataFromDB();
        if (m_dataAdapter != null) {
            m_dataAdapter.notifyDataSetChanged();
        }

        m_shadowFrameLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private RelativeLayout rlTitleBar;

    /**
     * Resolves the page owner, builds the title, list, adapter and menus, and wires the refresh
     * listeners; onCreate expects m_profile and the lists to be set once it returns.
     */
    private void initComponents() {
        rlTitleBar = (RelativeLayout) findViewById(R.id.rl_navigation_bar);
        rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
        if (getIntent() != null) {
            profileId = getIntent().getStringExtra("freepp_id");
            momentFlag = getIntent().getIntExtra("momentFlag", 0);
            if (profileId == null) {
                profileId = Util.getCurrentProfileId();
            }
        }
        isNeedSearchProfile = true;
        // Treated as a friend when no id was given, when the page is the current user's own, or
        // when the friend manager already holds a friend setting for this owner.
        isFriend = TextUtils.isEmpty(profileId) || TextUtils.equals(profileId, Util.getCurrentProfileId())
                || NIMFriendManager.getInstance().isFriendSettingExist(Util.getCurrentProfileId(), profileId);

        m_profile = NIMProfileManager.getInstance().getProfileDao().getProfile(profileId);
        // Owners missing from the profile table fall back to a profile built from group member
        // info.
        if (m_profile == null) {
            m_profile = new MyProfile(GroupManager.getInstance().getGroupMemberInfoDao().getSingleMemberProfile(profileId));
        }
        // The friendship check runs only for other people's pages; its answer may change
        // momentFlag after initDatas has already sent its first query, so only later queries use
        // the new value.
        if (!Util.getCurrentProfileId().equals(m_profile.getPid())) {
            requestValidFriend();
        }

        if (m_profile != null && !TextUtils.isEmpty(m_profile.getPid())) {
            tvPrfileName = (TextView) findViewById(R.id.tv_profile_name);
            // On the user's own page the title text is left as the layout sets it.
            if (!Util.getCurrentProfileId().equals(m_profile.getPid())) {
                String name = Util.getNameOrAlias(m_profile.getPid(), Util.getCurrentProfileId());
                // An alias or name from Util.getNameOrAlias takes priority; the profile's own name
                // is used when that is empty.
                if (!TextUtils.isEmpty(name)) {
                    tvPrfileName.setText(name);
                } else {
                    tvPrfileName.setText(m_profile.getName());
                }
            }
        }

        m_dataList = new ArrayList<>();
        noFriendList = new ArrayList<>();
        m_topList = new ArrayList<>();
        m_pullRefrashListView = (PullRefrashListView) findViewById(R.id.lv_message);
        m_pullRefrashListView.setArrowRes(R.drawable.anim_moment_refresh);
        m_pullRefrashListView.setRefreshAnim(R.drawable.anim_moment_refresh);
        m_pullRefrashListView.hideListHeader();
        m_shadowFrameLayout = (FrameLayout) findViewById(R.id.fl_shadow);
        setShadowFrameLayout(m_shadowFrameLayout);
        //发朋友圈相关
        m_sendMomentView = findViewById(R.id.root_send_moment);
        LinearLayout m_menuLayout = (LinearLayout) findViewById(R.id.ll_moment_menu);
        m_menuLayout.setBackgroundColor(ThemeUtils.getColorByIndex());
        createMomentSendView(m_sendMomentView);
//      返回键
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button m_addButton = (Button) findViewById(R.id.btn_add);
        // The add button is visible only when the page owner is the current user.
        if (Util.getCurrentProfileId().equals(profileId)) {
            m_addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    m_sendMomentView.setVisibility(View.VISIBLE);
                }
            });
            m_addButton.setVisibility(View.VISIBLE);
        } else {
            m_addButton.setVisibility(View.GONE);
        }
        //发送朋友圈
        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_isShowKeyboard || m_isShowEmojiView) {
                    hideReplyView();
                }
                if (m_sendMomentView.getVisibility() == View.GONE) {
                    m_sendMomentView.setAnimation(AnimationUtils.loadAnimation(UserMomentActivity.this,
                            R.anim.moment_menu_push_in));
                    m_sendMomentView.setVisibility(View.VISIBLE);
                    m_shadowFrameLayout.setAnimation(AnimationUtils.loadAnimation(UserMomentActivity.this,
                            R.anim.moment_menu_shadow_alpha_in));
                    m_shadowFrameLayout.setVisibility(View.VISIBLE);
                } else {
                    m_sendMomentView.setAnimation(AnimationUtils.loadAnimation(UserMomentActivity.this,
                            R.anim.moment_menu_push_out));
                    m_sendMomentView.setVisibility(View.GONE);
                    m_shadowFrameLayout.setAnimation(AnimationUtils.loadAnimation(UserMomentActivity.this,
                            R.anim.moment_menu_shadow_alpha_out));
                    m_shadowFrameLayout.setVisibility(View.GONE);
                }
            }
        });


        // The adapter receives the same list and list view used here, so every later change to
        // m_dataList must be followed by notifyDataSetChanged.
        m_dataAdapter = new UserMomentAdapter(
                UserMomentActivity.this,
                m_dataList,
                m_pullRefrashListView);

        m_pullRefrashListView.setAdapter(m_dataAdapter);
        // The adapter also serves as the list's scroll listener.
        m_pullRefrashListView.setCustOnScroolListener(m_dataAdapter);

        m_pullRefrashListView.setonRefreshListener(new PullRefrashListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The header indicator is ended right after the query is sent, without waiting for
                // the answer; the timer armed in getDataFromServer ends it again later.
                getDataFromServer(PULL_REFRESH);
                m_pullRefrashListView.onRefreshComplete();
            }
        });

        m_pullRefrashListView.setonRefreshBottomListener(new PullRefrashListView.OnRefreshBottomListener() {

            @Override
            public void onRefreshBottom() {
                // Bottom loading goes through getDataFromServer, which flags bottom mode so the
                // next database read appends instead of rebuilding.
                getDataFromServer(BOTTOM_REFRESH);
            }
        });
    }

    /**
     * Sends a timeline query for the given mode and arms a ten-second fallback that ends both
     * refresh indicators if no database read cancels the timer first.
     */
    private void getDataFromServer(int refresh) {
        switch (refresh) {
            case PULL_REFRESH:
                isBottomRefresh = false;
                // Querying from the current time with the last argument true asks for the newest
                // page.
                MomentsManager.getInstance().requestQueryTimelines(
                        Util.getCurrentProfileId(),
                        getProfileIdOfCurrentPage(),
                        timelineType,
                        momentFlag == 0,
                        DateUtil.getCurrentTime(), true);

                // Fallback: if no answer is processed within 10 000 ms, RefreshHandler ends the
                // header and footer indicators; getDataFromDB cancels this task when data arrives.
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (m_pullRefrashListView != null) {
                            refreshHandler.sendEmptyMessage(PULL_REFRESH);
                        }
                    }
                }, 10000);
                break;
            case BOTTOM_REFRESH:
                isBottomRefresh = true;
                // Querying from the last moment time with false asks for the page after it;
                // without a known time no request goes out, yet the timer below still ends the
                // footer.
                if (!TextUtils.isEmpty(mLastMntTime)) {
                    MomentsManager.getInstance().requestQueryTimelines(
                            Util.getCurrentProfileId(),
                            getProfileIdOfCurrentPage(),
                            timelineType,
                            momentFlag == 0,
                            mLastMntTime,
                            false);
                }

                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (m_pullRefrashListView != null) {
                            // Posts PULL_REFRESH even in bottom mode; RefreshHandler handles both
                            // codes the same way, so the result is identical.
                            refreshHandler.sendEmptyMessage(PULL_REFRESH);
                        }
                    }
                }, 10000);
                break;
        }
    }

    /**
     * Clears the rows without notifying the adapter; callers add the header and notify afterwards.
     */
    private void resetList() {
        m_dataList.clear();
        m_topList.clear();
    }

    /**
     * Builds the single TopOfMoment header for the owner and appends it, so it becomes row 0 of
     * m_dataList.
     */
    private void initializeTopList() {
        List<BaseMoment.MomentType> topMomentTypeList = new ArrayList<>();
        TopOfMoment topOfMoment = new TopOfMoment();
        topMomentTypeList.add(BaseMoment.MomentType.TOP);
        topOfMoment.setMomentTypes(topMomentTypeList);
        topOfMoment.setProfileId(profileId);
        m_topList.add(topOfMoment);
        m_dataList.addAll(m_topList);
    }

    /**
     * 创建删除了好友的朋友圈
     */
    private void createNotEacnOtherFriendView() {
        m_pullRefrashListView.setHasMoreData(false);
        m_dataList.clear();
        BaseMoment baseMoment = new BaseMoment();
        List<BaseMoment.MomentType> topMomentTypeList = new ArrayList<>();
        topMomentTypeList.add(BaseMoment.MomentType.MOMENT_NOT_EACH_OTHER_FRIEND);
        baseMoment.setMomentTypes(topMomentTypeList);
        m_topList.add(baseMoment);
        m_dataList.addAll(m_topList);
        m_dataAdapter.notifyDataSetChanged();
    }

    /* ********************************
    **** the show of the data list ****
    *********************************
     */
    private void initializeData() {
        resetList();
        initializeTopList();
    }

    /**
     * Rereads the database, records the oldest shown time, then sets the footer to state 1 while
     * more data is expected and state 2 otherwise.
     */
    private void updateDataList() {
        getDataFromDB();
        // A size above 1 means at least one row follows the header; the last row is read only when
        // it is a Moment.
        if ((m_dataList != null) && (m_dataList.size() > 1)
                && (m_dataList.get(m_dataList.size() - 1) instanceof Moment)) {
            // The oldest time is read from the last row when that row is a Moment.
            m_currentOldestMomentTime = ((Moment) m_dataList.get(m_dataList.size() - 1)).getCreateTime();
        }
        //根据是否还有更多数据设置底部状态
        if (m_pullRefrashListView.hasMoreData()) {
            m_pullRefrashListView.onRefreshBottomComplete(1);
        } else {
            m_pullRefrashListView.onRefreshBottomComplete(2);
        }
    }

    /**
     * Loads cached moments for the owner: in bottom mode from the oldest shown time, otherwise
     * from an empty time, then appends or rebuilds accordingly.
     */
    private void getDataFromDB() {
        ArrayList<Moment> moments = null;
        if (isBottomRefresh) {
            // For example, with rows [header, moment created at t1, moment created at t2], bottom
            // mode passes t2, appends what comes back, and stores the new last row's time.
            moments = (ArrayList<Moment>) MomentsManager.getInstance().getMomentsOfSomeone(m_currentOldestMomentTime, profileId);
        } else {
            moments = (ArrayList<Moment>) MomentsManager.getInstance().getMomentsOfSomeone("", profileId);
        }
        // Display names are prepared from the fetched moments before the adapter is notified.
        buildDisplayNameMap(moments);
        // A non-empty result marks more data as available; the last row is then a Moment, so the
        // cast on the oldest time holds.
        if (moments != null && moments.size() > 0) {
            m_pullRefrashListView.setHasMoreData(true);
            if (isBottomRefresh) {
                m_dataList.addAll(moments);
                m_currentOldestMomentTime = ((Moment) m_dataList.get(m_dataList.size() - 1)).getCreateTime();
            } else {
                // In rebuild mode the list is reset to the header before the moments are added, so
                // repeated reads do not duplicate rows.
                initializeData();
                m_dataList.addAll(moments);
                m_currentOldestMomentTime = ((Moment) m_dataList.get(m_dataList.size() - 1)).getCreateTime();
            }
            Print.e(TAG, "删除好友：moment数据库数据 ：" + m_dataList.size());
        } else {
            // An empty result turns off bottom loading only when the last server answer carried no
            // last-moment time.
            if (!hasDataFromServer) {
                m_pullRefrashListView.setHasMoreData(false);
            }
        }
        m_dataAdapter.notifyDataSetChanged();

        // Every database read stops the pending fallback task and replaces the cancelled timer,
        // because a cancelled Timer cannot schedule new tasks.
        refreshTimer.cancel();
        refreshTimer = new Timer();
    }

    /* ********************************
    **** HANDLE MESSAGES          ****
    *********************************
     */
    @Override
    public boolean handleMessage(Message msg) {
        Bundle dataBundle = msg.getData();
        Print.i(TAG, "-------------------handleMessages---------------------");
        switch (msg.what) {
            case MomentPushMessage.QUERY_TIMELINES:
                Print.i(TAG, "-------------------QUERY_TIMELINES---------------------");
                // Reset for each answer, so a reply without the key leaves bottom refresh with no
                // time to query from.
                mLastMntTime = null;
                if (msg.getData().get("key.last.moment.time") != null) {
                    mLastMntTime = msg.getData().get("key.last.moment.time").toString();
                    m_pullRefrashListView.setHasMoreData(true);
                    hasDataFromServer = true;
                } else {
                    hasDataFromServer = false;
                }
                updateDataList();
                break;
            case NIMProfileUiMessage.MSG_SEARCH_PROFILE_FOR_MOMENT_WHAT:
                Print.i(TAG, "-------------------MSG_SEARCH_PROFILE_FOR_MOMENT_WHAT---------------------");
                isNeedSearchProfile = false;
                m_dataAdapter.notifyDataSetChanged();
                break;
            case MomentManagerUiMessage.WHAT_MOMENTS_REFRESH:
                Print.i(TAG, "-------------------WHAT_MOMENTS_REFRESH---------------------");
                // Refreshes only when the creator id in msg.obj matches this page's owner; events
                // about other people's moments are ignored.
                String createProfileId = msg.obj.toString();
                if (!TextUtils.isEmpty(createProfileId)) {
                    if (createProfileId.equals(profileId)) {
                        updateDataList();
                    }
                }
                break;
            case MomentManagerUiMessage.WHAT_MOMENTS_DELETE:
                Print.i(TAG, "-------------------WHAT_MOMENTS_DELETE---------------------");
                // Rebuilds the list from the header down so that removed moments drop out of the
                // display.
                resetList();
                initializeTopList();
                updateDataList();
            case MomentManagerUiMessage.WHAT_MOMENT_ATTACH_DOWNLOAD_COMPLETE:
                Print.i(TAG, "-------------------WHAT_MOMENT_ATTACH_DOWNLOAD_COMPLETE---------------------");
                m_dataAdapter.notifyDataSetChanged();
                break;
            case MomentManagerUiMessage.WHAT_MOMENTS_PLAY_VIDEO:
                Print.i(TAG, "-------------------WHAT_MOMENTS_PLAY_VIDEO---------------------");
                updateDataList();
                break;
            case MomentManagerUiMessage.WHAT_MOMENTS_THUMB_DOWNLOADED:
            case MomentManagerUiMessage.WHAT_MOMENTS_IMAGE_DOWNLOADED:
                updateDataList();
                break;
            // The upload result arrives as a String in msg.obj; "UploadFile.Success" redraws the
            // list, and anything else shows a failure toast.
            case MomentManagerUiMessage.WHAT_MOMENTS_COVER_UPLOAD:
                Print.i(TAG, "-------------------WHAT_MOMENTS_COVER_UPLOAD---------------------");
                hideProDlg();
                String result = (String) msg.obj;
                if (result.equals("UploadFile.Success")) {
                    m_dataAdapter.notifyDataSetChanged();
                } else {
                    Print.toast(getResources().getString(R.string.STRID_067_056));
                }
                break;
            // Creation and modification both reread the database.
            case MomentManagerUiMessage.WHAT_MOMENTS_CREATE:
            case MomentManagerUiMessage.WHAT_MOMENTS_MODIFY:
                Print.i(TAG, "-------------------WHAT_MOMENTS_CREATE---------------------");
                updateDataList();

                break;
            case MomentPushMessage.GET_TIMELINES:
                Print.i(TAG, "-------------------GET_TIMELINES---------------------");
                updateDataList();
                break;
            // Shows the not-friends placeholder and hides the footer, so the bottom-loading
            // control no longer appears.
            case MomentManagerUiMessage.WHAT_MOMENTS_NOT_EACH_OTHER_FRIEND:
                createNotEacnOtherFriendView();
                m_pullRefrashListView.hideListFooter();
                break;
            case MomentManagerUiMessage.WHAT_MOMENTS_PRIVACY:
                m_pullRefrashListView.hideListFooter();
                break;
            // A failed request sets the footer to state 0.
            case MomentManagerUiMessage.WHAT_MOMENTS_REQUEST_FAIL:
                m_pullRefrashListView.onRefreshBottomComplete(0);
                break;
            case MomentManagerUiMessage.WHAT_MOMENTS_PLAY_AUDIO:
                Print.i(TAG, "-------------------WHAT_MOMENTS_PLAY_AUDIO---------------------");
                // Without RECORD_AUDIO permission it only asks for it and plays nothing; with it,
                // the list is reread and the attachment's moment is played.
                if(!PermissionUtil.isPermissionGranted(this, Manifest.permission.RECORD_AUDIO)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 33);
                } else {
                    Attachment attac = (Attachment) msg.obj;
                    updateDataList();
                    m_dataAdapter.playAudio(attac.getMomentId());
                }
                break;
            // A finished file upload carries the new cover URL in the message bundle.
            case FilePushMessage.MSG_UPLOAD_WHAT:
                handleUpLoadMntCover(dataBundle);
                break;

        }
        return false;
    }

    /**
     * 从二级页面中获取的评论或者其他，更新界面
     *
     * @param intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // 在二级界面返回后通过moment id更新朋友圈界面
        if (requestCode == REQUEST_CODE_MOMENT_DETAILS) {
            if (resultCode == 88) {
                Print.d(TAG,"----------moment有改动,更新list------------------");
                if (intent != null) {
                    String moment_id = intent.getStringExtra("moment_id");
                    updateOneMomentAll(moment_id);
                }
            }
        }

        if (requestCode == 2) {
            Print.d(TAG,
                    "----------Send moment after , update UI------------------");
            if (intent != null) {
                // The owner id is taken from the returned extra and falls back to the current user
                // when absent.
                profileId = intent.getStringExtra("freepp_id");
            }
            if (profileId == null) {
                profileId = Util.getCurrentProfileId();
            }
            if (resultCode == MomentPostTextActivity.RESULT_MOMENT_SEND) {
                // An edit result (modify or modify-fail) reloads only the edited moment by id; any
                // other send rebuilds the list and scrolls to the top through
                // LocateListViewItemTask.
                int exitFlag = intent.getIntExtra("exitFlag", 0);
                if (exitFlag == MomentManagerUiMessage.WHAT_MOMENTS_MODIFY
                        || exitFlag == MomentManagerUiMessage.WHAT_MOMENTS_MODIFY_FAIL) {
                    String msgMomentId = intent.getStringExtra("momentId");
                    updateOneMomentAll(msgMomentId);
                } else {
                    resetList();
                    initializeTopList();
                    updateDataList();
                    if (resultCode == MomentPostTextActivity.RESULT_MOMENT_SEND) {
                        new LocateListViewItemTask().start(0);
                    }
                }
            }
            return;
        }
        if (resultCode == 3) {
            m_refreshUIFlag = intent.getBooleanExtra("", false);
        }
        if (requestCode == CAMERA_RESULT_CUT && resultCode == RESULT_OK) {
            // mPhotoFile was set when the camera was launched; the file is scanned into the media
            // store before the lookup below.
            mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);
            FileUtil.scanMediaFile(this,mPhotoOnSDCardUri);
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            //更新到媒体库后，查询mPhotoFile在媒体库中的位置，紧接着启动裁剪页面
            Cursor query = getContentResolver().query(uri, null, "_display_name=?",
                    new String[]{mPhotoFile.getName()}, null);
            if (query != null && query.getCount() > 0) {
                query.moveToLast();
                photoUriInMedia = ContentUris.withAppendedId(uri, query.getLong(0));
            } else {
                photoUriInMedia = Uri.fromFile(mPhotoFile);
            }
            if (query != null) {
                query.close();
            }
            // A failed decode leaves currentBitmap holding its previous image.
            try {
                currentBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUriInMedia);
            } catch (IOException e) {
                e.printStackTrace();
            }
            //开始裁剪
            Intent intent1 = new Intent(UserMomentActivity.this, MomentCropImageActivity.class);
            intent1.putExtra("IMAGE_URI", photoUriInMedia.toString());
            startActivityForResult(intent1, CUT_OVER);
        } else if (requestCode == CUT_OVER && resultCode == RESULT_OK) {//保存裁剪图片
            if (intent != null) {
                // The progress dialog shown here is closed either by the upload message handler or
                // by handleNoNetworkState.
                showProDlg(null);
                currentBitmap = Freepp.cropped;
                Print.i(TAG, "mPhotoPath = " + mPhotoPath);
                File file = new File(mPhotoPath.getAbsolutePath());
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    // Saved at JPEG quality 50 into the per-owner cover file, overwriting any
                    // earlier crop.
                    currentBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);//把裁剪后的图片压缩保存为JPEG
                    fos.flush();
                    fos.close();//关闭流
                    Print.i(TAG, "file.getCanonicalPath() = " + file
                            .getCanonicalPath());
                    cropImagePath = file.getCanonicalPath();
                    //动态扫描更新一下新保存的裁切图片到图库
                    MediaScannerConnection.scanFile(this, new String[]{file.toString()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    Print.i("ExternalStorage", "Scanned " + path + ":");
                                    Print.i("ExternalStorage", "-> uri=" + uri);
                                }
                            });
                    // With a network connection the crop is uploaded as the current user's cover;
                    // without one, the no-network path closes the dialog and shows an error.
                    if (HttpUtil.isInternetAvailable()) {//如果设备有网络,裁剪图片上传至云端
                        FileManager.getInstance().uploadFile(Util.getCurrentProfileId(), cropImagePath, "cover", null);
                    } else {//如果设备没网络, 平滑处理
                        handleNoNetworkState();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == SELECT_PIC_TO_CUT && resultCode == RESULT_OK) {
            // Resolves the picked URI to a file path through the DATA column; if no path is found,
            // the image is decoded straight from the URI stream instead.
            photoUriInMedia = intent.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(photoUriInMedia, filePathColumn, null, null, null);
            String picturePath_new = null;
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex >= 0 && cursor.moveToFirst()) {
                    picturePath_new = cursor.getString(columnIndex);
                }
                cursor.close();
            }
            if (picturePath_new != null) {
                File file = new File(picturePath_new);
                photoUriInMedia = Uri.fromFile(file);
                try {
                    currentBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUriInMedia);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                currentBitmap = getBitmapFromInputStream(photoUriInMedia);
            }
            //开始裁剪
            Intent intent1 = new Intent(UserMomentActivity.this, MomentCropImageActivity.class);
            intent1.putExtra("IMAGE_URI", photoUriInMedia.toString());
            startActivityForResult(intent1, CUT_OVER);
        }
    }

    /**
     * Replaces the first row whose moment id matches with a fresh copy from the moments manager,
     * keeping its position; an empty id or an unmatched id changes nothing.
     */
    private void updateOneMomentAll(String moment_id) {
        if (!TextUtils.isEmpty(moment_id)) {
            Moment one = MomentsManager.getInstance().getMoment(moment_id);
            for (int i = 0; i < m_dataList.size(); i++) {
                BaseMoment thisOne = m_dataList.get(i);
                if (thisOne instanceof Moment) {
                    if (moment_id.equals(((Moment) thisOne).getMomentId())) {
                        m_dataList.remove(i);
                        m_dataList.add(i, one);
                        m_dataAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == READ_PERMISSION_FROM_CAMERA) {
            // Only the permissions still missing were requested, so the array can hold one result
            // (for example, camera already granted and only storage asked for) or two; both
            // branches launch the camera the same way.
            if (grantResults.length == 1) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Print.d(TAG, "takingPhoto---mPhotoPath: " + mPhotoPath);
                    try {
                        Intent intentCrem = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);//打开系统相机的Action
                        mPhotoFile = new File(mSystemPhotoFilePath, getPhotoFileName());//用当前时间给取得的图片命名
                        if (!mPhotoFile.exists()) {
                            mPhotoFile.createNewFile();
                        }
                        // From API 24 a file uri cannot be passed to another app, so a
                        // FileProvider content uri is used; only the older branch passes
                        // mPhotoOnSDCardUri to the camera.
                        if (android.os.Build.VERSION.SDK_INT >= 24) {
                            Uri contentUri = FileProvider.getUriForFile(Freepp.context,
                                    Freepp.context.getPackageName() + ".android7.fileprovider", mPhotoFile);
                            intentCrem.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                        } else {
                            mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);
                            Print.d(TAG, "mPhotoOnSDCardUri: " + mPhotoOnSDCardUri);
                            //指定照片保存路径
                            intentCrem.putExtra(MediaStore.EXTRA_OUTPUT,
                                    mPhotoOnSDCardUri);
                        }
                        // 222 equals CAMERA_RESULT_CUT, so the photo returns to the camera branch
                        // of onActivityResult.
                        startActivityForResult(intentCrem, 222);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // On denial the user is offered the settings dialog and is also shown a toast.
                    showGoSettingDialog(getString(R.string.STRID_000_050), getString(R.string.STRID_998_025));
                    Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Print.d(TAG, "takingPhoto---mPhotoPath: " + mPhotoPath);
                    try {
                        Intent intentCrem = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);//打开系统相机的Action
                        mPhotoFile = new File(mSystemPhotoFilePath, getPhotoFileName());//用当前时间给取得的图片命名
                        if (!mPhotoFile.exists()) {
                            mPhotoFile.createNewFile();
                        }
                        if (android.os.Build.VERSION.SDK_INT >= 24) {
                            Uri contentUri = FileProvider.getUriForFile(Freepp.context,
                                    Freepp.context.getPackageName() + ".android7.fileprovider", mPhotoFile);
                            intentCrem.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                        } else {
                            mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);
                            Print.d(TAG, "mPhotoOnSDCardUri: " + mPhotoOnSDCardUri);
                            //指定照片保存路径
                            intentCrem.putExtra(MediaStore.EXTRA_OUTPUT,
                                    mPhotoOnSDCardUri);
                        }
                        startActivityForResult(intentCrem, 222);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showGoSettingDialog(getString(R.string.STRID_000_050), getString(R.string.STRID_998_025));
                    Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == READ_PERMISSION_FROM_PHOTO) {
            // Once storage access is granted, the same gallery chooser is opened as in
            // changeCover.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //从图库选取图片
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType("image/*");
                Intent chooser = Intent.createChooser(i, Freepp.context.getString(R.string.STRID_058_004));
                //为了进一步裁剪结果,所以结果不直接符给当前Activity进行二次裁剪
                startActivityForResult(chooser, SELECT_PIC_TO_CUT);
            } else {
                Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void addFriend() {
        showProgressDialog();
        JSONArray friendList = new JSONArray();
        JSONObject friend = new JSONObject();
        try {
            Print.e(TAG, "add friend freepp id : " + profileId);
            friend.put("friend_id", profileId);
            friend.put("mark_name", "");
            friendList.put(friend);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FriendProfile profile = new FriendProfile();
        profile.setPid(profileId);
        profile.setNickname("");

    }

    /**
     * Shows the shared progress dialog, which a touch outside it does not close.
     */
    private void showProgressDialog() {
        m_progressDialog = DialogFactory.createProgressDlg(this,
                getString(R.string.STRID_000_047));
        m_progressDialog.setCanceledOnTouchOutside(false);
        m_progressDialog.show();
    }

    private void hideProgressDialog() {
        if (m_progressDialog != null) {
            m_progressDialog.dismiss();
        }
    }

    @Override
    public void onLoadImageCompleteDelayNotify(int what, List<ImageResult> list) {

        for(ImageResult imageResult : list) {
            Print.d(TAG, "----------onLoadImageComplete------------------" +
                    "key : " + imageResult.key + "         type : " + imageResult.type);
            View v = imageResult.getView();
            if (v == null) {
                continue;
            }
            if (v instanceof ImageView) {
                ImageView imageView = (ImageView) v;
                if (imageResult.getBitmap() != null) {
                    imageView.setImageDrawable(imageResult.newDrawable(UserMomentActivity.this));
                }
            }
        }
    }

    /**
     * True only when the owner id is in the current user's friend id set from the friend manager.
     */
    public boolean isUserMyFriend() {
        Set<String> stringList = NIMFriendManager.getInstance().getCurrentFriendPidList(Util.getCurrentProfileId());

        if (stringList.contains(profileId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moment cover change
     */
    public void changeCover() {
        FreeppAlertDialog.Builder builder = new FreeppAlertDialog.Builder(this);
        String[] items = {
                getResources().getString(R.string.STRID_024_019),
                getResources().getString(R.string.STRID_024_018),
                getResources().getString(R.string.STRID_000_002)
        };

        builder.setItems(items, new FreeppDialogInterface.OnClickListener() {

            @Override
            public void onClick(FreeppDialogInterface dialog, int which) {

                List<String> permissionList = new ArrayList<>();
                switch (which) {
                    case 0:
                        permissionList = PermissionUtil.checkPermission(UserMomentActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionList.size() != 0) {
                            // Breaking out after the request still reaches dialog.dismiss below,
                            // so the menu closes while the permission prompt shows.
                            ActivityCompat.requestPermissions(UserMomentActivity.this, permissionList.toArray(new String[permissionList.size()]), READ_PERMISSION_FROM_PHOTO);
                            break;
                        }

                        //从图库选取图片
                        Intent i = new Intent(Intent.ACTION_PICK);
                        i.setType("image/*");
                        Intent chooser = Intent.createChooser(i, Freepp.context.getString(R.string.STRID_058_004));
                        //为了进一步裁剪结果,所以结果不直接符给当前Activity进行二次裁剪
                        startActivityForResult(chooser, SELECT_PIC_TO_CUT);
                        break;
                    case 1:
                        /**
                         * return permissin not grant
                         */
                        permissionList = PermissionUtil.checkPermission(UserMomentActivity.this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionList.size() != 0) {
                            ActivityCompat.requestPermissions(UserMomentActivity.this, permissionList.toArray(new String[permissionList.size()]), READ_PERMISSION_FROM_CAMERA);
                            break;
                        }
                        Print.d(TAG, "takingPhoto---mSystemPhotoFilePath: " + mSystemPhotoFilePath);
                        try {
                            Intent intentCrem = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);//打开系统相机的Action
                            // A timestamped name keeps each photo from overwriting earlier ones in
                            // the Pictures directory.
                            mPhotoFile = new File(mSystemPhotoFilePath, getPhotoFileName());//用当前时间给取得的图片命名
                            if (!mPhotoFile.exists()) {
                                mPhotoFile.createNewFile();
                            }
                            // Same version split as in onRequestPermissionsResult: a FileProvider
                            // content URI from API 24, a file URI below it.
                            if (Build.VERSION.SDK_INT >= 24) {
                                Uri contentUri = FileProvider.getUriForFile(Freepp.context,
                                        Freepp.context.getPackageName() + ".android7.fileprovider", mPhotoFile);
                                intentCrem.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                            } else {
                                mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);
                                Print.d(TAG, "mPhotoOnSDCardUri: " + mPhotoOnSDCardUri);
                                //指定照片保存路径
                                intentCrem.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoOnSDCardUri);
                            }
                            startActivityForResult(intentCrem, 222);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                }
                dialog.dismiss();
            }
        });
        FreeppAlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }
    /**
     * 更改封面拍照时保存的文件名
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "'" + getResources().getString(R.string.STRID_000_039) + "'" + "_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    /**
     * Returns null when the URI cannot be opened, and BitmapFactory.decodeStream also yields null
     * for data it cannot decode.
     */
    private Bitmap getBitmapFromInputStream(Uri photoUri) {
        Bitmap bm = null;
        try {
            //建立File的输入流
            InputStream inputStream = getContentResolver().openInputStream(photoUri);
            bm = BitmapFactory.decodeStream(inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bm;
    }

    @Override
    public void handleNoNetworkState() {
        Print.d(TAG, "handleNoNetworkState()");
        hideProDlg();
        showErrorAlertDialog(getResources().getString(R.string.STRID_999_098), "No Network", null);
    }

    /**
     * Stores the uploaded cover URL in the current user's profile record (not the page owner's),
     * then redraws the list so the header shows the new cover.
     */
    private void handleUpLoadMntCover(Bundle data) {
        String code = data.getString("key.request.code");
        String id = data.getString("key.id");
        Print.d(TAG, "code=" + code + ", id=" + id);
        String url = data.getString("key.url");
        Print.i(TAG, "MNT cover url =" + url);

        //更新数据库profile的MntCoverUrl字段
        MyProfile myProfile = NIMProfileManager.getInstance().getProfileDao().getProfile(Util.getCurrentProfileId());
        myProfile.setMomentCoverUrl(url);
        NIMProfileManager.getInstance().getProfileDao().updateProfile(myProfile.getPid(), myProfile);

        //刷新改变后的封面
        m_dataAdapter.notifyDataSetChanged();
        hideProDlg();
    }

    /*
     * 判断是否是未删除好友
     */

    private String validBean;//检验好友关系实体类

    /**
     * Builds the nested friendship request: token and user id from config, request type PFL,
     * client id, current profile id and a new tag, plus a ValidFriendship command naming the page
     * owner; Gson turns it into JSON.
     */
    private void requestValidFriend() {

        ValidFriendshipBean validFriendshipBean = new ValidFriendshipBean();
        ValidFriendshipBean.ReqBean reqBean = new ValidFriendshipBean.ReqBean();
        ValidFriendshipBean.ReqBean.ValueBeanX valueBeanX = new ValidFriendshipBean.ReqBean.ValueBeanX();
        ValidFriendshipBean.ReqBean.ValueBeanX.CmdBean cmdBean = new ValidFriendshipBean.ReqBean.ValueBeanX.CmdBean();
        ValidFriendshipBean.ReqBean.ValueBeanX.CmdBean.ValueBean valueBean = new ValidFriendshipBean.ReqBean.ValueBeanX.CmdBean.ValueBean();

        validFriendshipBean.setTok(Freepp.getConfig().getString("key.token", ""));
        validFriendshipBean.setUid(Freepp.getConfig().getString("key.user.id", ""));
        validFriendshipBean.setReq(reqBean);

        reqBean.setType("PFL");
        reqBean.setValue(valueBeanX);
        valueBeanX.setCid(Util.getClientID(Freepp.context));
        valueBeanX.setPid(Util.getCurrentProfileId());
        valueBeanX.setTag(MassActivity.generateNextTag());
        valueBeanX.setCmd(cmdBean);

        cmdBean.setType("ValidFriendship");
        cmdBean.setValue(valueBean);
        valueBean.setPid(profileId);
        Gson gson = new Gson();
        validBean = gson.toJson(validFriendshipBean);

        validHttp(validBean);

    }

    private void validHttp(String validBean) {

        // Posts the JSON asynchronously to the root endpoint; tagging the request with the
        // activity lets OkGo cancel it by tag.
        OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST)).tag(this)
                .upJson(validBean)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        hideProDlg();
                        Gson gson = new Gson();
                        // A body containing "The request content was" is logged instead of parsed;
                        // otherwise the result type sets momentFlag to 0 for Success and to 1 for
                        // the three partial or missing friendship types.
                        if (!response.body().contains("The request content was")) {
                            ValidFriendshipResponseBean validFriendshipResponseBean = gson.fromJson(response.body(), ValidFriendshipResponseBean.class);
                            if (validFriendshipResponseBean.getRsp().getValue().getRlt() != null) {
                                String type = validFriendshipResponseBean.getRsp().getValue().getRlt().getType();
                                if (type.equals("ValidFriendship.Success")) {
                                    momentFlag = 0;
                                } else if ("ValidFriendship.ExistForwardFriendship".equals(type)) {
                                    momentFlag = 1;
                                } else if ("ValidFriendship.ExistBackwardFriendship".equals(type)) {
                                    momentFlag = 1;
                                } else if ("ValidFriendship.NotExistDoubleFriendship".equals(type)) {
                                    // Only NotExistDoubleFriendship also sets flag to 1.
                                    momentFlag = 1;
                                    flag = 1;
                                }
                            } else {
                                // A response without a result object changes no flag and is only
                                // logged.
                                FileLog.log(TAG, "ValidFriendship(UserMomentActivity)异常:  " + response.getException());
                            }
                        } else {
                            FileLog.log(TAG, "ValidFriendship(UserMomentActivity)异常2:  " + response.getException());
                        }

                    }

                    @Override
                    public void onError(Response<String> response) {
                        // On a failed request the flags keep their current values; the user gets a
                        // toast and the error is logged.
                        hideProDlg();
                        Toast.makeText(UserMomentActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                        FileLog.log(TAG, "ValidFriendship(UserMomentActivity)失败:  " + response.getException());
                    }
                });
    }

    /**
     * Runs on the thread that created it, so timer tasks can end the refresh indicators there;
     * both refresh codes end header and footer, and any other code ends only the header.
     */
    private class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PULL_REFRESH:
                    m_pullRefrashListView.onRefreshComplete();
                    m_pullRefrashListView.onRefreshBottomComplete(-1);
                    break;
                case BOTTOM_REFRESH:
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
     * Scrolls the list to a stored position after a background step that only returns 1;
     * onActivityResult uses it with position 0 after a new moment is sent.
     */
    private class LocateListViewItemTask extends FreePPAsyncTask<Integer, Integer, Integer> {

        /* *
         * Back up the Postion of the current Screen.
         */
        private int m_position;

        /* *
         * Cancel this task.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /* *
         * Start this task.
         */
        public void start(int position) {
            // The position must be stored before execute, because onPostExecute reads it once the
            // task completes; the 0 passed to execute is not used by doInBackground.
            m_position = position;
            execute(0);
        }

        /** {@inheritDoc} **/
        @Override
        protected Integer doInBackground(Integer... arg0) {
            return 1;
        }

        /** {@inheritDoc} **/
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
//      Postion the ListView.
            m_pullRefrashListView.setSelection(m_position);
        }
    }
}
