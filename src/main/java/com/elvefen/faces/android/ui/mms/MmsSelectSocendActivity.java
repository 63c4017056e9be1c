/*
 * An activity that lets the user pick more group members and start a second conference with them.
 * onCreate reads the intent and starts a background query thread, which loads the group's member
 * profiles for m_convId and posts them to the UI handler. The UI handler stores them in
 * mFreePPContacts and queues a search. SearchAsyncTask filters that set by the search text and
 * posts the result back, and refreshView then drops accounts already in resultAccounts before it
 * shows the rest. Picks are kept in mSelectedFriendIDList, which both adapters read, and the OK
 * button passes them to the SDK's joinConference on a worker thread.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppsdk.FreeppSDK;
import com.elvefen.faces.android.R;
import com.elvefen.faces.android.bean.GetMeetingState.requestMeetingState;
import com.elvefen.faces.android.bean.GetMeetingState.responseMeetingState;
import com.elvefen.faces.android.call.CurrentCall;
import com.elvefen.faces.android.db.dao.Indexable;
import com.elvefen.faces.android.db.dao.IndexedList;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.GroupMemberProfile;
import com.elvefen.faces.android.entity.nim.GroupMemberSetting;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.FriendUiMessage;
import com.elvefen.faces.android.manager.message.MmsUiMessage;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.call.TalkingConferenceActivity;
import com.elvefen.faces.android.ui.contact.SearchFunctionUtils;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.mms.conv.SelectFriendListAdapter;
import com.elvefen.faces.android.ui.mms.conv.SelectedUserAdapter;
import com.elvefen.faces.android.ui.widget.SearchEditText;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.FreePPAsyncTask;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * While resumed, the activity registers itself with UiEventCenter under the avatar topic. Its
 * handleMessage reacts to avatar updates and friend refresh messages. The image loader callback
 * refreshes both adapters.
 */
public class MmsSelectSocendActivity extends BaseActivity implements ImageAsyncLoader.ImageLoadedCompleteDelayNotify, Handler.Callback {

    /* 日志标志 */
    private static final String TAG = "MmsSelectSocendActivity";
    /**
     * Intent extra keys. resolveIntent reads the reselect flag, the maximum count and the group id
     * from these, and also the literal keys "relay", "list" and "selectFlag".
     */
    public static final String INTENT_KEY_SELECTED_USER_FREEPPIDS = "selected_user_freeppids";
    public static final String INTENT_KEY_MAX_USER_NUMS = "max_user_nums";
    public static final String INTENT_KEY_SELECTED_USER_NAMES = "selected_user_names";
    public static final String INTENT_KEY_SELECTED_USER_NUMS = "selected_user_nums";
    public static final String INTENT_KEY_GROUP_ID = "group_id";
    public static final String INTENT_KEY_SELECT_NEW_ADMIN_FLAG = "select_new_admin_flag";
    public static final String INTENT_KEY_RESELECT_FLAG = "reselect_flag";
    /**
     * Item clicks and member loading both remove this value from mSelectedFriendIDList, so neither
     * leaves it in the list beside real picks.
     */
    public static final String SELECTED_DEFAULT_HEADERIMG = "+1";
    /**
     * These query types are used as Message.what on the query thread. startQuery does not queue a
     * type that is already pending, so a burst of text changes gives only one search.
     */
    private static final int QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO = 1;
    private static final int QUERY_TYPE_SEARCH = 2;
    private NIMFriendManager mfriendManager;
    private QueryHandlerThread mQueryThread;
    private LinearLayout mNoDataLayout;
    private TextView mNoDataTV;
    private ProgressBar mProgressBar;
    /**
     * Every loaded member profile. Search reads it as its source, and SelectedUserAdapter also
     * gets it.
     */
    private IndexedList mFreePPContacts;
    private ListView mListView;
    /**
     * The rows that are shown. SelectFriendListAdapter holds this same list, so refreshView clears
     * and refills it in place and never assigns a new one.
     */
    private List<FriendProfile> mFriendData;
    /**
     * Scratch copy that refreshView uses while it filters the incoming list.
     */
    private List<FriendProfile> mFriendDataNew;

    private SearchEditText mSearchEditText;
    private SelectFriendListAdapter mAdapter;
    /**
     * mSelectedContactNames and mSelectedFriendIDList are updated together and removed by value,
     * not by index. Both adapters hold mSelectedFriendIDList by reference.
     */
    private List<String> mSelectedContactNames;
    private List<String> mSelectedFriendIDList;
    /**
     * Profile ids that are skipped when members load, or preselected in reselect mode.
     * resolveIntent starts it empty.
     */
    private List<String> mExistedContacts;
    private Handler mUiHandler;
    private ImageButton mBackBtn;
    private Button mOkBnt;
    private SearchAsyncTask m_searchAsyncTask;
    /**
     * 0 means no limit on picks; see the check in the item click handler.
     */
    private int mUserMaxCnt;
    private HorizontalScrollView mHScrollView;
    private LinearLayout mSelectedUserLinearLayout;
    private SelectedUserAdapter mSelectedUserAdapter;
    private GridView mGridView;
    /**
     * Pixel width of one avatar cell and the gap after it. They size the grid and the scroll
     * target.
     */
    private int mGridViewWidth;
    private int mGridViewHSpecing;
    private String m_convId;
    /**
     * True from onResume until onStop. While it is false, the UI handler stores copies of incoming
     * messages in mPendingMsgs instead of handling them.
     */
    private boolean mIsWinOpen = false;
    private List<Message> mPendingMsgs = new ArrayList<Message>();
    private boolean m_reselectTag = false;
    private boolean toSelectNewAdmin = false;
    /**
     * Read from the "relay" extra and passed unchanged to joinConference.
     */
    private String relay;
    /**
     * Picking this id shows a reminder dialog, but the pick still goes through.
     */
    private String mRulePeopleID = "8ce6adeb-e795-4630-9769-7d479e04a8de";
    /**
     * Static and volatile so other classes and threads can read it. Here it is only set to false,
     * when the join returns an empty id.
     */
    public static volatile boolean isTalking = false;
    /**
     * Accounts already in the meeting, from the "list" extra. request() can add more to it.
     * refreshView calls size() and contains() on it, so the extra must be present.
     */
    private List<String> resultAccounts;
    private String selectFlag;
    /**
     * Set in onCreate and not cleared in this class. Code outside this class can use it to reach
     * inHide or finsh.
     */
    public static MmsSelectSocendActivity instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: listeners need the views from initUI, and initData starts the member
        // query, which reads m_convId set by resolveIntent.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mms_select);
        instance = this;
        initUI();
        setListeners();
        resolveIntent(savedInstanceState, getIntent());
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // UI messages that arrived while the activity was stopped are replayed here in arrival
        // order, then the list is cleared so none runs twice.
        mIsWinOpen = true;
        for (Message pending : mPendingMsgs) {
            mUiHandler.sendMessage(pending);
        }
        mPendingMsgs.clear();

        // Subscribes only while in the foreground; onPause unsubscribes.
        UiEventCenter.subscribe("NIM_AVATAR_TOPIC", this);
    }

    /**
     * Public hook that dismisses the progress dialog for callers that hold this activity.
     */
    public void inHide() {
        hideProDlg();

    }

    @Override
    protected void onPause() {
        super.onPause();
        UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsWinOpen = false;
    }

    @Override
    protected void onDestroy() {
        // Quitting the looper drops any queued query. The field is set to null, so a later
        // startQuery would build a new thread.
        if (null != mQueryThread) {
            mQueryThread.quit();
            mQueryThread = null;
        }
        super.onDestroy();
    }

    @Override
    protected void finalize() throws Throwable {
        Print.d(TAG, "finalize -- executed.");
        super.finalize();
    }

    /**
     * Looks up the views and applies the theme color to the title bar and OK button. The OK label
     * starts with a count of 0.
     */
    private void initUI() {
        ((RelativeLayout) findViewById(R.id.rl_title_bar)).setBackgroundColor(ThemeUtils.getColorByIndex());
        ((TextView) findViewById(R.id.title)).setText(getString(R.string.STRID_051_010));
        ((ImageButton) findViewById(R.id.btn_title_menu)).setVisibility(View.INVISIBLE);
        mBackBtn = (ImageButton) findViewById(R.id.btn_title_back);
        mBackBtn.setVisibility(View.VISIBLE);

        mListView = (ListView) findViewById(R.id.list);
        mNoDataTV = (TextView) findViewById(R.id.select_contact_emptyView);
        mNoDataLayout = (LinearLayout) findViewById(R.id.contact_empty_layout);
        mProgressBar = (ProgressBar) findViewById(R.id.loadingContactBar01);
        mSearchEditText = (SearchEditText) findViewById(R.id.searchEditText);
        mOkBnt = (Button) findViewById(R.id.mms_add_newsession);
        mOkBnt.setBackgroundColor(ThemeUtils.getColorByIndex());
        mOkBnt.setText(String.format(Locale.US, "%s(0)", getString(R.string.STRID_000_001)));

        mHScrollView = (HorizontalScrollView) findViewById(R.id.h_scrollview);
        mSelectedUserLinearLayout = (LinearLayout) findViewById(R.id.selected_linearlayout);
        mGridView = (GridView) findViewById(R.id.selected_gridview);
    }

    /**
     * Lays the picked avatars out as one row inside the horizontal scroll view. For example, 3
     * picks with 48 px cells and 8 px gaps give a width of 3 × 56 = 168 px and 3 columns.
     */
    private void setGridViewParams(boolean needDelay) {
        LinearLayout.LayoutParams glp = (LinearLayout.LayoutParams) mGridView.getLayoutParams();
        // 重新计算GridView的宽度
        glp.width = (mSelectedFriendIDList.size()) * (mGridViewWidth + mGridViewHSpecing);
        mGridView.setLayoutParams(glp);
        mGridView.setNumColumns(mSelectedFriendIDList.size());
        // The scroll runs later, as a UI message, so the grid has been measured at its new width
        // by then.
        if (needDelay) {
            // 发消息让ScrollView滚到最末尾
            mUiHandler.sendEmptyMessage(MmsUiMessage.SELECTED_CONTACT_GRIDVIEW_LAST);
        }
    }

    /**
     * After the default handling, opens TalkingConferenceActivity and closes this screen, the same
     * as the title back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(MmsSelectSocendActivity.this, TalkingConferenceActivity.class);
        startActivity(intent);
        finish();
        Print.e(TAG, "onBackPressed: 物理返回键");

    }

    private void setListeners() {

        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Print.e(TAG, "onClick: 返回按钮");
                Intent intent = new Intent(MmsSelectSocendActivity.this, TalkingConferenceActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Toggles the pick state of a row and keeps the check image, the avatar grid and the OK
        // count in step.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores clicks on positions that no longer exist after the list was refilled.
                if (mFriendData == null || position >= mFriendData.size()) {
                    return;
                }

                ImageView chosenImg = (ImageView) view.findViewById(R.id.selectedimg);
                FriendProfile selectedProfile = mFriendData.get(position);

                boolean isSelected = mSelectedFriendIDList.contains(selectedProfile
                        .getPid());
                if (isSelected) {
                    mSelectedContactNames.remove(selectedProfile.getName());
                    mSelectedFriendIDList.remove(selectedProfile.getPid());
                    chosenImg.setImageResource(R.drawable.message_management_btn_check_1_n);
                    chosenImg.getDrawable().setColorFilter(ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);
                    mSelectedUserAdapter.notifyDataSetChanged();
                    setGridViewParams(false);
                } else {
                    // Blocks a new pick once picks plus existing contacts would pass the limit.
                    // With a limit of 9 and no existing contacts, an 8th pick gives 8+0+1 = 9 and
                    // is allowed; a 10th gives 10 > 9 and is refused.
                    if (mUserMaxCnt != 0 && mSelectedFriendIDList.size() + mExistedContacts.size() + 1 > mUserMaxCnt) {
                        Print.toast(getString(R.string.STRID_051_011));
                        return;
                    }

                    // Shows a reminder for the special id only. The pick goes ahead either way.
                    DeleteRuleRemind(selectedProfile.getPid());
                    mSelectedFriendIDList.remove(SELECTED_DEFAULT_HEADERIMG);
                    mSelectedFriendIDList.add(selectedProfile.getPid());
                    mSelectedContactNames.add(selectedProfile.getName());
                    chosenImg.setImageResource(R.drawable.message_management_btn_check_1_h);
                    chosenImg.getDrawable().setColorFilter(ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);
                    mSelectedUserAdapter.notifyDataSetChanged();
                    // Scrolls to the end only when a pick is added, so the new avatar can be seen;
                    // a removal keeps the current scroll position.
                    setGridViewParams(true);
                }

                refreshOKButton(m_reselectTag);
            }

        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        // The cursor stays hidden until the field is tapped.
        mSearchEditText.setCursorVisible(false);
        mSearchEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSearchEditText.setCursorVisible(true);
            }
        });

        mSearchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit queues a search on the query thread, which reads the current text
                // when the search runs.
                startQuery(QUERY_TYPE_SEARCH);
            }
        });

        mOkBnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteGroupFriend();
            }
        });
    }

    /**
     * Shows a one-button alert only when the key equals mRulePeopleID. Returns the shown dialog or
     * null; the caller does not use it.
     */
    private AlertDialog DeleteRuleRemind(String key) {
        if (key.equals(mRulePeopleID)) {
            return new AlertDialog.Builder(MmsSelectSocendActivity.this)
                    .setTitle("").setMessage(getString(R.string.STRID_050_151_1))
                    .setPositiveButton(getString(R.string.STRID_000_001), null)
                    .setPositiveButton(getString(R.string.STRID_000_001), null)
                    .show();
        } else {
            return null;
        }
    }

    /**
     * Handler for the OK button. With picks and a network, it builds the participant lists and
     * joins a conference on a worker thread; with no picks, it shows an alert.
     */
    private void DeleteGroupFriend() {

        // Disabled at once so repeated taps cannot start a second join. Only refreshOKButton
        // enables it again, on the next pick change or member load.
        mOkBnt.setEnabled(false);

        if (mSelectedFriendIDList.size() != 0) {

            if (HttpUtil.isInternetAvailable()) {
                //二次会议

                showProDlg(getString(R.string.STRID_000_047));
                // arr holds only the ids picked on this screen. It is taken before the current
                // user and config participants are added, and it is passed to joinConference as
                // the invitee list.
                String ids = ConvMsgUtil.joinProfileIds(mSelectedFriendIDList);

                final String[] arr = ids.split(",");
                Print.e(TAG, "dst arr count = " + arr.length);

                // This changes the shared selection list, so the adapters and the OK count will
                // include the current user too.
                mSelectedFriendIDList.add(Util.getCurrentProfileId());

                // The parsing expects a bracketed list of quoted ids separated by commas with no
                // spaces. For example, ["a","b"] is trimmed to "a","b", split into two parts, and
                // each part is stripped of its first and last characters, giving a and b.
                String participants = Freepp.getConfig().getString("participants", null);
                if (!TextUtils.isEmpty(participants)) {
                    String str = participants.substring(1, participants.length() - 1);

                    String[] split = str.split(",");
                    Log.e(TAG, "split:   " + split);

                    for (int j = 0; j < split.length; j++) {
                        String s = split[j];

                        String substring = s.substring(1, s.length() - 1);
                        mSelectedFriendIDList.add(substring);
                    }
                }
                // arrs is the full list: picks, current user and config participants. It goes to
                // CallManager.
                ids = ConvMsgUtil.joinProfileIds(mSelectedFriendIDList);
                final String[] arrs = ids.split(",");
                Print.e(TAG, "dst arrs count = " + arrs.length);

                // The SDK calls run on a new thread, and the outcome is posted back through
                // runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FreeppSDK.getInstance().setParameter("conf_timeout", "15");
                        String clientId = Util.getClientID(Freepp.context);
                        // The caller id joins the profile id and client id with a plus sign; for
                        // example, p1 and c9 give "p1+c9".
                        String caller = Util.getCurrentProfileId() + "+" + clientId;

                        String confId = FreeppSDK.getInstance().joinConference(arr, caller, m_convId, 3, relay, arr, "");

                        // Records the new meeting in CallManager, with arrs for both member
                        // arguments, before the result is checked.
                        CallManager.getInstance().setMeetingValse(3, confId, arrs, arrs, m_convId, MmsSelectSocendActivity.this);

                        CurrentCall.setCallType(3);
                        Print.e(TAG, "audioConferenceId : ~~~~~~    " + confId);

                        // Both branches call Toast, startActivity and the dialog helpers, so they
                        // run on the main thread. A confId that is neither empty nor the current
                        // profile id does nothing here, so the progress dialog stays up.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An empty id sends the user back to TalkingConferenceActivity. An
                                // id equal to the current profile id only closes this screen.
                                if (TextUtils.isEmpty(confId)) {
                                    isTalking = false;
                                    Toast.makeText(MmsSelectSocendActivity.this, R.string.STRID_088_006, Toast.LENGTH_SHORT).show();
                                    hideProDlg();
                                    Intent intent = new Intent(MmsSelectSocendActivity.this, TalkingConferenceActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else if (confId.equals(Util.getCurrentProfileId())) {
                                    Toast.makeText(MmsSelectSocendActivity.this, R.string.STRID_998_020, Toast.LENGTH_SHORT).show();
                                    hideProDlg();
                                    finish();
                                }
                            }
                        });
                    }
                }).start();
            } else {
                // Without a network the dialog is not shown and the button stays disabled.
                Print.toast("No Network");
            }
        } else {
            showAlertDialogWithOK(getString(R.string.STRID_000_046), getString(R.string.STRID_053_006), null);
        }
    }

    /**
     * Public wrapper around finish() for code outside this class.
     */
    public void finsh() {
        finish();
    }

    /**
     * Missing extras fall back to: reselect off, limit 0 (no limit), and null for the group id,
     * relay, account list and selectFlag.
     */
    private void resolveIntent(Bundle savedInstanceState, Intent intent) {
        m_reselectTag = intent.getBooleanExtra(INTENT_KEY_RESELECT_FLAG, false);
        mUserMaxCnt = intent.getIntExtra(INTENT_KEY_MAX_USER_NUMS, 0);
        m_convId = intent.getStringExtra(INTENT_KEY_GROUP_ID);
        relay = intent.getStringExtra("relay");
        resultAccounts = intent.getStringArrayListExtra("list");
        mExistedContacts = new ArrayList<String>();

        selectFlag = intent.getStringExtra("selectFlag");
    }

    /**
     * The lists are created before the adapters that wrap them. After this they are only changed
     * in place, so the adapters always see the current contents.
     */
    private void initData() {

        mfriendManager = NIMFriendManager.getInstance();
        mUiHandler = new SelectGrouopMemberHandler(this);
        mFriendData = new ArrayList<FriendProfile>();
        mFriendDataNew = new ArrayList<FriendProfile>();
        mSelectedContactNames = new ArrayList<String>();
        mSelectedFriendIDList = new ArrayList<String>();
        mFreePPContacts = new IndexedList();
        mAdapter = new SelectFriendListAdapter(this, mSelectedFriendIDList, mFriendData, false);
        mListView.setAdapter(mAdapter);
        mSelectedUserAdapter = new SelectedUserAdapter(this, mSelectedFriendIDList, mFreePPContacts);
        mGridView.setAdapter(mSelectedUserAdapter);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Dimensions are cut to whole pixels for the grid width and scroll arithmetic.
        mGridViewWidth = (int) getResources().getDimension(R.dimen.selectuser_gridview_headerimage_width);
        mGridViewHSpecing = (int) getResources().getDimension(R.dimen.selectuser_gridview_horizontalspace);

        mProgressBar.setVisibility(View.VISIBLE);

        // First member load. The result shows up through SELECTED_TOTAL_CONTACTS_DATA_FINISH, and
        // the progress bar is hidden in refreshView.
        startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);

    }


    /**
     * Shows a one-button alert only when toSelectNewAdmin is set.
     */
    private void showSelectNewAdminDialog() {

        if (toSelectNewAdmin) {
            AlertDialog dialog = DialogFactory.createAlertDialogWithOK(MmsSelectSocendActivity.this, null, Freepp.context.getString(R.string.STRID_050_103), null);
            if (null != dialog) {
                dialog.show();
            }
        }
    }

    /**
     * Creates and starts the query thread on first use, so its looper exists before startQuery
     * needs it.
     */
    private void startQuery(final int type) {
        if (null == mQueryThread) {
            mQueryThread = new QueryHandlerThread("QueryMmsSelectActivityThread");
            mQueryThread.start();
        }
        mQueryThread.startQuery(type);
    }

    private class QueryHandlerThread extends HandlerThread implements Handler.Callback {
        private Handler mQuerHandler;

        public QueryHandlerThread(String name) {
            super(name);
        }

        /**
         * The handler is built lazily on the thread's looper; getLooper waits until the started
         * thread has prepared it. The hasMessages check combines requests of the same type that
         * are still pending.
         */
        public void startQuery(int type) {
            if (null == mQuerHandler) {
                mQuerHandler = new Handler(getLooper(), this);
            }
            if (!mQuerHandler.hasMessages(type)) {
                Message msg = mQuerHandler.obtainMessage();
                msg.what = type;
                msg.sendToTarget();
            }
        }

        /**
         * Runs on the query thread. The load case turns group member settings into FriendProfiles.
         * It skips the current user, empty ids, one id type, and members with no profile, then
         * posts the list to the UI handler.
         */
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO:
                    List<FriendProfile> profileList = new ArrayList<FriendProfile>();
                    ConcurrentHashMap<String, GroupMemberSetting> con0 = GroupManager.getInstance().getCurrentGroupMemberSettingsByGid(m_convId);
                    if (con0 != null) {
                        // Copying into a plain HashMap means removing the current user does not
                        // change GroupManager's map.
                        Map<String, GroupMemberSetting> con = new HashMap<>(con0);
                        con.remove(Util.getCurrentProfileId());
                        ConcurrentHashMap<String, GroupMemberProfile> ppProfile = GroupManager.getInstance().getCurrentGroupMemberProfilesByGid(m_convId);
                        for (GroupMemberSetting data : con.values()) {
                            String profileId1 = data.getMemberProfileId();

                            if (TextUtils.isEmpty(profileId1) || Util.getIDType(profileId1) == 13) {
                                continue;
                            }
                            // If no profile map exists, no member is added, and an empty list is
                            // posted.
                            if (ppProfile != null) {
                                GroupMemberProfile profile = ppProfile.get(profileId1);
                                if (profile == null) {
                                    continue;
                                }
                                profileList.add(new FriendProfile(ppProfile.get(data.getMemberProfileId()), null));
                            }
                        }
                        Message msg0 = mUiHandler.obtainMessage();
                        // group members loaded
                        msg0.what = MmsUiMessage.SELECTED_TOTAL_CONTACTS_DATA_FINISH;
                        msg0.obj = profileList;
                        msg0.sendToTarget();
                        break;
                    }
                    // no member settings: fall through to the search
                case QUERY_TYPE_SEARCH:
                    String keyStr = mSearchEditText.getText().toString().trim();
                    runSearchTast(keyStr);
                    break;
                default:
                    break;
            }

            // Returning false means the message is not marked as handled by this callback.
            return false;
        }
    }

    /**
     * Shows search results without accounts already in the meeting or some id types. This changes
     * the given list. For example, data [A,B,C] with B in resultAccounts becomes [A,C]; if C has
     * type 17, only A reaches mFriendData, which is then sorted.
     */
    private void refreshView(List<FriendProfile> data) {

        mFriendDataNew.clear();
        mFriendData.clear();

        Print.e(TAG, "refreshView: " + data.size());
        Print.e(TAG, "refreshView: " + mFriendDataNew.size());
        Print.e(TAG, "refreshView: " + resultAccounts.size());

        if (data != null && data.size() > 0) {
            mFriendDataNew.addAll(data);
            data.clear();

            for (int i = 0; i < mFriendDataNew.size(); i++) {

                String pid = mFriendDataNew.get(i).getPid();
                if (!resultAccounts.contains(pid)) {
                    data.add(mFriendDataNew.get(i));
                }
            }

            for (int i = 0; i < data.size(); i++) {
                if (Util.getIDType(data.get(i).getPid()) != 23 && Util.getIDType(data.get(i).getPid()) != 13 && Util.getIDType(data.get(i).getPid()) != 17) {

                    mFriendData.add(data.get(i));
                    Print.e(TAG, "刷新列表数据--二次邀请:   服务器人删除了");
                }
            }
            if (null != mFriendData) {
                Collections.sort(mFriendData, new ItemComparatorFriend());
            }
        }
        Print.e(TAG, "refreshView: " + mFriendData.size());
        // The adapter is notified before the scroll message is sent, so the scroll to the top uses
        // the new rows.
        mAdapter.notifyDataSetChanged();
        // scroll the list back to the top
        mUiHandler.sendEmptyMessage(MmsUiMessage.SCROLL_LISTVIEW_TOP);
        mProgressBar.setVisibility(View.GONE);
        // An empty result shows the no-data text; the no-data layout stays hidden in both cases.
        if (mFriendData.size() == 0) {
            mNoDataTV.setVisibility(View.VISIBLE);
            mNoDataLayout.setVisibility(View.GONE);
        } else {
            mNoDataTV.setVisibility(View.GONE);
            mNoDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Built on the UI thread in initData with the default constructor, so it runs on the main
     * looper.
     */
    class SelectGrouopMemberHandler extends Handler {
        private WeakReference<MmsSelectSocendActivity> mContext = null;

        public SelectGrouopMemberHandler(MmsSelectSocendActivity context) {
            mContext = new WeakReference<MmsSelectSocendActivity>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The handler holds the activity only weakly. Messages that arrive after the activity
            // is collected are dropped; those that arrive while it is stopped are held and
            // replayed in onResume.
            if (null == mContext || null == mContext.get()) {
                return;
            }
            MmsSelectSocendActivity context = mContext.get();
            if (!context.isWinOpen()) {
                // A copy is needed because the original message is recycled once handleMessage
                // returns.
                context.mPendingMsgs.add(Message.obtain(msg));
                return;
            }
            context.processHandlerMsg(msg);
        }

    }

    /**
     * Runs on the main thread for each UI message, only while the activity is open.
     */
    void processHandlerMsg(Message msg) {
        switch (msg.what) {
            // group members loaded
            case MmsUiMessage.SELECTED_TOTAL_CONTACTS_DATA_FINISH:
                // In normal mode, existing contacts are left out. In reselect mode, they are moved
                // into the selection and out of mExistedContacts, so a later load does not pick
                // them twice.
                mFreePPContacts.clear();
                List<FriendProfile> objList = (List<FriendProfile>) msg.obj;
                mSelectedFriendIDList.remove(SELECTED_DEFAULT_HEADERIMG);
                if (objList != null && objList.size() > 0) {
                    for (FriendProfile profile : objList) {
                        if (mExistedContacts.contains(profile.getPid())) {
                            if (!m_reselectTag) {
                                continue;
                            } else {
                                mSelectedContactNames.add(profile.getName());
                                mSelectedFriendIDList.add(profile.getPid());
                                mExistedContacts.remove(profile.getPid());
                            }
                        }
                        mFreePPContacts.add(profile);
                    }
                }
                //当GridView没有画出来就对它设置参数，会造成Exception
                setGridViewParams(true);

                refreshOKButton(m_reselectTag);
                // The search is queued after mFreePPContacts is refilled, because SearchAsyncTask
                // reads that set as its source.
                startQuery(QUERY_TYPE_SEARCH);
                break;
            // scroll the list back to the top
            case MmsUiMessage.SCROLL_LISTVIEW_TOP:
                mListView.setSelection(0);
                break;
            // scroll the selected users to the end
            case MmsUiMessage.SELECTED_CONTACT_GRIDVIEW_LAST:
                // Scroll offset = content width − one cell − gap − viewport width. For example,
                // 600 − 48 − 8 − 360 = 184. When the content fits, the value is zero or less and
                // no scroll happens.
                int pos = mSelectedUserLinearLayout.getMeasuredWidth() - mGridViewWidth - mGridViewHSpecing
                        - mHScrollView.getMeasuredWidth();
                if (pos > 0) {
                    mHScrollView.scrollTo(pos, 0);
                }
                break;
            // search results ready
            case MmsUiMessage.SELECTED_CONTACT_QUERY_FINISH:
                refreshView((List<FriendProfile>) msg.obj);
                break;
            default:
                break;
        }
    }

    boolean isWinOpen() {
        return mIsWinOpen;
    }

    /**
     * Searches a copy of mFreePPContacts in the background. Every entry is cast to FriendProfile,
     * so the set must hold only FriendProfiles.
     */
    class SearchAsyncTask extends FreePPAsyncTask<String, Void, List<FriendProfile>> {
        @Override
        protected List<FriendProfile> doInBackground(String... params) {
            Print.i(TAG, "Task Search = " + params[0]);
            List<FriendProfile> sourceData = new ArrayList<FriendProfile>();
            for (Iterator iterator = mFreePPContacts.iterator(); iterator.hasNext(); ) {
                Indexable indexable = (Indexable) iterator.next();
                FriendProfile profile = (FriendProfile) indexable;
                sourceData.add(profile);
            }
            return SearchFunctionUtils.searchFriend(sourceData, params[0], false);
        }

        @Override
        protected void onPostExecute(List<FriendProfile> result) {
            if (null != result) {
                Collections.sort(result, new ItemComparatorFriend());
            }
            Print.i(TAG, "Task Find = " + result.size());
            Message msg = mUiHandler.obtainMessage();
            msg.what = MmsUiMessage.SELECTED_CONTACT_QUERY_FINISH;
            msg.obj = result;
            msg.sendToTarget();
            super.onPostExecute(result);
        }
    }

    /**
     * Only loads by id refresh both adapters, so new avatars are drawn.
     */
    @Override
    public void onLoadImageCompleteDelayNotify(int msgId, List<ImageResult> results) {
        if (msgId == ImageRequest.TYPE_REQ_IMAGE_BY_FREEPPID) {
            mAdapter.notifyDataSetChanged();
            mSelectedUserAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Names that do not start with a number come first, then names that do; within each group the
     * order is case-insensitive. Empty names go last. For example, "bob", "Alice", "3x" and ""
     * sort as Alice, bob, 3x, "".
     */
    public static class ItemComparatorFriend implements Comparator<FriendProfile> {
        @Override
        public int compare(FriendProfile lhs, FriendProfile rhs) {
            String lItem = lhs.getItemName();
            String rItem = rhs.getItemName();
            // Empty names sort after all others and are equal to each other.
            if (TextUtils.isEmpty(lItem) || TextUtils.isEmpty(rItem)) {
                return TextUtils.isEmpty(lItem) == TextUtils.isEmpty(rItem) ? 0 : (TextUtils.isEmpty(lItem) ? 1 : -1);
            }
            boolean isLContactFlags = isStartWithNumber(lItem);
            boolean isRContactFlags = isStartWithNumber(rItem);

            if (isLContactFlags && !isRContactFlags) {
                return 1;
            } else if (!isLContactFlags && isRContactFlags) {
                return -1;
            }
            return lItem.compareToIgnoreCase(rItem);
        }

        /**
         * True when the first character is a digit, or when the whole name is a plus sign followed
         * by digits; "+123" is true only through the second test. The name must not be empty,
         * which compare checks before calling.
         */
        public static boolean isStartWithNumber(String userName) {
            char firstChar = userName.charAt(0);
            Pattern pattern = Pattern.compile("[0-9]*");
            Matcher isNum = pattern.matcher(firstChar + "");
            if (isNum.matches()) {
                return true;
            }
            if (!TextUtils.isEmpty(userName) && Pattern.matches("^\\+\\d+$", userName)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Runs for events from the UiEventCenter subscription and returns false in every case.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // avatar updated
            case 9170010: {
                Bundle data = msg.getData();
                // After 300 ms, the grid is refreshed only if the id is picked, and the list only
                // if the id is among the shown rows.
                final String key = data.getString("key.id");
                File thumbFile = new File(AvatarManager.getAvatarThumbPath(key));

                mListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mSelectedFriendIDList.contains(key)) {
                            mSelectedUserAdapter.notifyDataSetChanged();
                        }
                        for (FriendProfile profile : mFriendData) {
                            if (key.equals(profile.getPid())) {
                                mAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }, 300);

            }
            break;
            // contacts changed
            case FriendUiMessage.MSG_REFRESH_FRIEND_WHAT:
                // A friend change reloads members, which in turn starts a new search.
                startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);
                break;
            default: {
            }
            return false;
        }
        return false;
    }

    /**
     * Cancels and replaces the previous task, so only the newest search task is kept in
     * m_searchAsyncTask.
     */
    public void runSearchTast(String mFindKey) {
        if (null != m_searchAsyncTask) {
            m_searchAsyncTask.cancel(true);
            m_searchAsyncTask = null;
        }
        m_searchAsyncTask = new SearchAsyncTask();
        m_searchAsyncTask.execute(mFindKey);
    }

    /**
     * Shows the pick count in the label, for example "…(3)", and enables the button in both
     * branches.
     */
    private void refreshOKButton(boolean recreate) {
        int size = mSelectedFriendIDList.size();
        mOkBnt.setText(String.format(Locale.US, "%s(%d)", getString(R.string.STRID_000_001), size));

        if (recreate) {
            mOkBnt.setEnabled(true);
        } else {
            mOkBnt.setEnabled(true);
        }
    }

    /**
     * Builds the nested GetMeetingState request: token and user id at the top, client id, profile
     * id and a new tag in the value, and the group id in the command. The group id is m_convId, or
     * the configured "groupId" when m_convId is empty. The request is then serialized with Gson
     * and posted.
     */
    private void RequestGetMeetingState() {

        requestMeetingState pam = new requestMeetingState();
        requestMeetingState.ReqBean reqBean = new requestMeetingState.ReqBean();
        requestMeetingState.ReqBean.ValueBeanX valueBeanX = new requestMeetingState.ReqBean.ValueBeanX();
        requestMeetingState.ReqBean.ValueBeanX.CmdBean cmdBean = new requestMeetingState.ReqBean.ValueBeanX.CmdBean();
        requestMeetingState.ReqBean.ValueBeanX.CmdBean.ValueBean cValueBean = new requestMeetingState.ReqBean.ValueBeanX.CmdBean.ValueBean();
        pam.setReq(reqBean);
        pam.setTok(Freepp.getConfig().getString("key.token", ""));
        pam.setUid(Freepp.getConfig().getString("key.user.id", ""));

        reqBean.setType("PFL");
        reqBean.setValue(valueBeanX);

        valueBeanX.setCid(Util.getClientID(Freepp.context));
        valueBeanX.setCmd(cmdBean);
        valueBeanX.setPid(Util.getCurrentProfileId());
        valueBeanX.setTag(generateNextTag());

        cmdBean.setType("GetMeetingState");
        cmdBean.setValue(cValueBean);

        String groupId = Freepp.getConfig().getString("groupId", null);
        Print.e(TAG, "RequestGetMeetingState: " + groupId);
        Print.e(TAG, "RequestGetMeetingState: " + m_convId);
        if (!TextUtils.isEmpty(m_convId)) {
            cValueBean.setGid(m_convId);
        } else {

            cValueBean.setGid(groupId);
        }
        String reqtContent = new Gson().toJson(pam);

        request(reqtContent);

    }

    /**
     * Posts the JSON and tags the request with this activity. Both callbacks hide the progress
     * dialog first.
     */
    private void request(String reqtContent) {
        ((PostRequest) ((PostRequest) OkGo.post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST)).tag(this)).upJson(reqtContent)).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                hideProDlg();
                responseMeetingState state = new Gson().fromJson(response.body(), responseMeetingState.class);
                // On success, invitees not yet in members are appended, and then all of them are
                // added to resultAccounts. For example, members [a,b] with invitee [b,c] add a, b
                // and c. refreshView uses them from its next run.
                if (state.getRsp().getValue().getRlt().getType().equals("GetMeetingState.Success")) {
                    List<String> members = state.getRsp().getValue().getRlt().getValue().getMembers();
                    List<String> invitee = state.getRsp().getValue().getRlt().getValue().getInvitee();

                    if (invitee.size() == 0) {

                        resultAccounts.addAll(members);
                    } else {
                        for (int i = 0; i < invitee.size(); i++) {
                            if (!members.contains(invitee.get(i))) {
                                members.add(invitee.get(i));
                            }
                        }
                        resultAccounts.addAll(members);
                    }

                    Print.e(TAG, "onSuccess: " + resultAccounts.size());
                } else {
                    Toast.makeText(MmsSelectSocendActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                    FileLog.log(TAG, "GetMeetingState异常:  " + response.getException());
                }
            }

            @Override
            public void onError(Response<String> response) {
                hideProDlg();
                Toast.makeText(MmsSelectSocendActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                FileLog.log(TAG, "GetMeetingState失败:  " + response.getException());
            }
        });
    }
}
