/*
 * Lets the user pick members of a group conversation and start a group audio conference with them.
 * On create, the intent's group id, member limit and reselect flag are read, and a background
 * HandlerThread loads the group's member profiles, leaving out the current user. The loaded list
 * is posted to a UI Handler, which fills the contact index and then queues a search task that
 * filters the index by the search text and refreshes the visible list. Tapping a row toggles that
 * profile id in one selection list shared by both adapters, and the horizontal grid of chosen
 * avatars is resized to match. The OK button adds stored participants to the selection and joins a
 * conference on a worker thread. UI messages that arrive while the activity is stopped are copied,
 * held, and replayed in onResume.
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
import com.elvefen.faces.android.call.CurrentCall;
import com.elvefen.faces.android.db.dao.Indexable;
import com.elvefen.faces.android.db.dao.IndexedList;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.GroupMemberProfile;
import com.elvefen.faces.android.entity.nim.GroupMemberSetting;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.FriendUiMessage;
import com.elvefen.faces.android.manager.message.MmsUiMessage;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.contact.SearchFunctionUtils;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.mms.conv.SelectFriendListAdapter;
import com.elvefen.faces.android.ui.mms.conv.SelectedUserAdapter;
import com.elvefen.faces.android.ui.widget.SearchEditText;
import com.elvefen.faces.android.utility.FreePPAsyncTask;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;
import com.lzy.okgo.OkGo;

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
 * Implements the image-loader callback so that finished avatar loads redraw both lists. Implements
 * Handler.Callback so that it can be subscribed to UiEventCenter topics with this as the receiver.
 */
public class MmsSelectActivity extends BaseActivity implements ImageAsyncLoader.ImageLoadedCompleteDelayNotify,
        Handler.Callback {
    private static final String TAG = MmsSelectActivity.class.getSimpleName();
    public static final String INTENT_KEY_GROUP_ID = "group_id";

    public static final String INTENT_KEY_SELECTED_USER_NAMES = "selected_user_names";
    public static final String INTENT_KEY_SELECTED_USER_NUMS = "selected_user_nums";
    public static final String INTENT_KEY_SELECTED_USER_FREEPPIDS = "selected_user_freeppids";
    /**
     * Read into mUserMaxCnt with a default of 0. The click listener treats 0 as no limit.
     */
    public static final String INTENT_KEY_MAX_USER_NUMS = "max_user_nums";
    /**
     * Read into m_reselectTag. It decides whether members already in mExistedContacts are skipped
     * or preselected when the list loads.
     */
    public static final String INTENT_KEY_RESELECT_FLAG = "reselect_flag";
    public static final String INTENT_KEY_SELECT_NEW_ADMIN_FLAG = "select_new_admin_flag";

    /**
     * These two values are the message what codes on the query thread's handler. That handler
     * keeps at most one queued message of each code.
     */
    private static final int QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO = 1;
    private static final int QUERY_TYPE_SEARCH = 2;

    private ListView mListView;
    private TextView mNoDataTV;
    private LinearLayout mNoDataLayout;
    private ProgressBar mProgressBar;
    private SearchEditText mSearchEditText;

    /**
     * Rows shown by the ListView adapter. The list is cleared and refilled in place by
     * refreshView, because mAdapter holds this same instance.
     */
    private List<FriendProfile> mFriendData; // 搜索数据
    /**
     * Names of selected members, added and removed in step with mSelectedFriendIDList. Removal is
     * by value, so it drops the first equal name.
     */
    private List<String> mSelectedContactNames;
    /**
     * Selected profile ids. Both adapters hold this instance, so every change is followed by
     * notifyDataSetChanged and setGridViewParams.
     */
    private List<String> mSelectedFriendIDList;
    /**
     * Every loaded group member, rebuilt on each load. SearchAsyncTask reads it on a background
     * thread as the source for filtering.
     */
    private IndexedList mFreePPContacts;

    /**
     * Selecting this profile id shows an informational dialog through DeleteRuleRemind, and the
     * selection still goes ahead.
     */
    private String mRulePeopleID = "8ce6adeb-e795-4630-9769-7d479e04a8de";

    private ImageButton mBackBtn;

    private Button mOkBnt;

    private HorizontalScrollView mHScrollView;
    private LinearLayout mSelectedUserLinearLayout;
    private com.elvefen.faces.android.ui.mms.conv.SelectedUserAdapter mSelectedUserAdapter;
    private SelectFriendListAdapter mAdapter;
    /**
     * Upper bound on selected members plus existing contacts. Zero disables the check.
     */
    private int mUserMaxCnt;

    private QueryHandlerThread mQueryThread;
    /**
     * Placeholder id. It is removed from the selection before real ids are added and again on each
     * load, so it is not counted or sent.
     */
    public static final String SELECTED_DEFAULT_HEADERIMG = "+1";
    private Handler mUiHandler;
    /**
     * Set to false from the conference worker thread when joining fails. It is volatile so that
     * the write is seen by other threads.
     */
    public static volatile boolean isTalking = false;

    private NIMFriendManager mfriendManager;

    private String m_convId;
    /**
     * True between onResume and onStop. While it is false, SelectGrouopMemberHandler holds
     * messages instead of processing them.
     */
    private boolean mIsWinOpen = false;
    /**
     * Copies of UI messages received while the window was closed, in arrival order.
     */
    private List<Message> mPendingMsgs = new ArrayList<Message>();
    private boolean m_reselectTag = false;
    /**
     * The latest search task. runSearchTast cancels it before starting another.
     */
    private SearchAsyncTask m_searchAsyncTask;

    /**
     * Width of one avatar cell in pixels, read from a dimension resource in initData.
     */
    private int mGridViewWidth;
    /**
     * Horizontal spacing between avatar cells in pixels, used together with mGridViewWidth to size
     * the grid.
     */
    private int mGridViewHSpecing;
    private List<String> resultAccounts;
    private GridView mGridView;


    private boolean toSelectNewAdmin = false;
    private String selectFlag;

    /**
     * Starts empty in resolveIntent. Its size counts toward mUserMaxCnt, and members found in it
     * are skipped on load unless reselecting.
     */
    private List<String> mExistedContacts;
    /**
     * Static reference to the most recently created activity, assigned in onCreate.
     */
    public static MmsSelectActivity instance;

    public void inHide() {
        MmsSelectActivity.this.hideProDlg();
    }

    public void finsh() {
        MmsSelectActivity.this.finish();
    }

    /**
     * The order matters. Views must exist before listeners are set, and resolveIntent must fill
     * m_convId and mExistedContacts before initData starts the member query that reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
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
        mIsWinOpen = true;
        // Replays held messages now that mIsWinOpen is true, so the handler processes them instead
        // of holding them again.
        for (Message pending : mPendingMsgs) {
            mUiHandler.sendMessage(pending);
        }
        // Clears the held list after replaying, so the same messages are not sent a second time on
        // the next resume.
        mPendingMsgs.clear();
        // The subscription covers only the resumed period. onPause removes it.
        UiEventCenter.subscribe("NIM_AVATAR_TOPIC", this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here on, the UI handler holds messages instead of touching views that are not
        // shown.
        mIsWinOpen = false;
    }

    @Override
    protected void onDestroy() {
        // Quits the query looper so that queued load and search messages are dropped. The field is
        // set to null so that a later startQuery would build a new thread.
        if (mQueryThread != null) {
            mQueryThread.quit();
            mQueryThread = null;
        }

        super.onDestroy();
        // Cancels OkGo requests tagged with this activity.
        OkGo.getInstance().cancelTag(this);
    }

    @Override
    protected void finalize() throws Throwable {
        Print.d(TAG, "finalize -- executed.");
        super.finalize();
    }

    @Override
    public void onLoadImageCompleteDelayNotify(int msgId, List<ImageResult> resultSet) {
        switch (msgId) {
        case ImageRequest.TYPE_REQ_IMAGE_BY_FREEPPID:
            mAdapter.notifyDataSetChanged();
            mSelectedUserAdapter.notifyDataSetChanged();
            break;
        }
    }

    private void initUI() {
        RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rl_title_bar);
        rlTitle.setBackgroundColor(ThemeUtils.getColorByIndex());

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getString(R.string.STRID_051_010));

        ImageButton title_menu = (ImageButton) findViewById(R.id.btn_title_menu);
        title_menu.setVisibility(View.INVISIBLE);

        mBackBtn = (ImageButton) findViewById(R.id.btn_title_back);
        mBackBtn.setVisibility(View.VISIBLE);

        mListView = (ListView) findViewById(R.id.list);
        mNoDataTV = (TextView) findViewById(R.id.select_contact_emptyView);
        mNoDataLayout = (LinearLayout) findViewById(R.id.contact_empty_layout);
        mProgressBar = (ProgressBar) findViewById(R.id.loadingContactBar01);
        mSearchEditText = (SearchEditText) findViewById(R.id.searchEditText);
        mOkBnt = (Button) findViewById(R.id.mms_add_newsession);
        mOkBnt.setBackgroundColor(ThemeUtils.getColorByIndex());
        // The OK label starts as the OK string followed by a count of 0, formatted with Locale.US
        // so the digits are always ASCII.
        mOkBnt.setText(String.format(Locale.US, "%s(0)", getString(R.string.STRID_000_001)));

        mHScrollView = (HorizontalScrollView) findViewById(R.id.h_scrollview);
        mSelectedUserLinearLayout = (LinearLayout) findViewById(R.id.selected_linearlayout);

        mGridView = (GridView) findViewById(R.id.selected_gridview);
    }

    /**
     * Lays the selection out as a single row. The width is the count × (cell width + spacing), and
     * there is one column per id. For example, 3 ids with a 48 px cell and 8 px spacing give 168
     * px and 3 columns. isDelay queues a scroll-to-end through the UI handler, so it runs in a
     * later message.
     */
    private void setGridViewParams(boolean isDelay) {
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) mGridView.getLayoutParams();
        linearParams.width = mSelectedFriendIDList.size() * (mGridViewWidth + mGridViewHSpecing);
        mGridView.setLayoutParams(linearParams);
        mGridView.setNumColumns(mSelectedFriendIDList.size());
        if (isDelay) {
            // scroll the selected users to the end
            mUiHandler.sendEmptyMessage(MmsUiMessage.SELECTED_CONTACT_GRIDVIEW_LAST);
        }
    }

    private void setListeners() {
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int index, long arg3) {
                // Ignores positions past the current data, which can happen if a tap lands after
                // the list has shrunk.
                if (mFriendData == null || index >= mFriendData.size())
                    return;

                ImageView checkImg = (ImageView) view.findViewById(R.id.selectedimg);
                FriendProfile friendProfile = mFriendData.get(index);
                // A selected row is deselected. An unselected row is added after the limit check.
                if (mSelectedFriendIDList.contains(friendProfile.getPid())) {
                    mSelectedContactNames.remove(friendProfile.getName());
                    mSelectedFriendIDList.remove(friendProfile.getPid());
                    checkImg.setImageResource(R.drawable.message_management_btn_check_1_n);
                    checkImg.getDrawable().setColorFilter(ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);
                    mSelectedUserAdapter.notifyDataSetChanged();
                    setGridViewParams(false);
                } else {
                    // Counts the new pick together with the current and existing contacts. With a
                    // max of 5, 3 selected and 1 existing gives 3+1+1=5, which is allowed, while 4
                    // selected gives 6 and shows the limit toast.
                    if (mUserMaxCnt != 0
                            && (mSelectedFriendIDList.size() + mExistedContacts.size() + 1) > mUserMaxCnt) {
                        Print.toast(getString(R.string.STRID_051_011));
                        return;
                    }
                    // delete the server friend remind
                    DeleteRuleRemind(friendProfile.getPid());
                    // Drops the placeholder before adding, so the grid and the count show only
                    // real members.
                    mSelectedFriendIDList.remove(SELECTED_DEFAULT_HEADERIMG);
                    mSelectedFriendIDList.add(friendProfile.getPid());
                    mSelectedContactNames.add(friendProfile.getName());
                    checkImg.setImageResource(R.drawable.message_management_btn_check_1_h);
                    checkImg.getDrawable().setColorFilter(ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);
                    mSelectedUserAdapter.notifyDataSetChanged();
                    // Passing true scrolls the avatar row to its end, so the newly added member is
                    // visible.
                    setGridViewParams(true);
                }
                // Updates the count shown on the OK button after either branch.
                refreshOKButton(m_reselectTag);
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }

            @Override
            public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
            }
        });

        // The cursor stays hidden until the field is tapped.
        mSearchEditText.setCursorVisible(false);
        mSearchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchEditText.setCursorVisible(true);
            }
        });

        mSearchEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Each edit queues a search on the query thread. startQuery skips queuing if a
                // search message is already waiting, so bursts of typing collapse into one pending
                // search.
                startQuery(QUERY_TYPE_SEARCH);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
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
     * Shows a dialog only when the selected id equals mRulePeopleID, and returns it. For any other
     * id it returns null and does nothing.
     */
    private AlertDialog DeleteRuleRemind(String selectFriend) {
        if (selectFriend.equals(mRulePeopleID)) {
            AlertDialog dialog = new AlertDialog.Builder(MmsSelectActivity.this)
                    .setTitle("")
                    .setMessage(getString(R.string.STRID_050_151_1))
                    .setPositiveButton(getString(R.string.STRID_000_001), null)
                    .setPositiveButton(getString(R.string.STRID_000_001), null)
                    .show();
            return dialog;
        } else {
            return null;
        }
    }

    /**
     * OK button action. The button is disabled first so that repeated taps do not start a second
     * join. An empty selection shows an alert instead.
     */
    private void DeleteGroupFriend() {
        mOkBnt.setEnabled(false);
        if (mSelectedFriendIDList.size() != 0) {
            if (HttpUtil.isInternetAvailable()) {
                showProDlg(getString(R.string.STRID_000_043));
                String custormID = Util.getClientID(Freepp.context);
                String user = Util.getCurrentProfileId();
                // The conference id is the current profile id and the client id joined with "+".
                String meetingID = user + "+" + custormID;

                // The callee list is taken from the selection before stored participants are
                // appended below, so arr holds only the picked members.
                final String[] arr = ConvMsgUtil.joinProfileIds(mSelectedFriendIDList).split(",");
                Print.e(TAG, "dst arr count = " + arr.length);

                String s = NIMProfileManager.getInstance().getRelayList().toString();
                String r = s.replace("\"", "");
                // Strips quotes from the relay list's string form and keeps the text between the
                // first "[" and "]". For example, ["a","b"] becomes [a,b] and then a,b.
                final String rs_address = r.substring(r.indexOf("[") + 1, r.indexOf("]"));

                // append the originals
                String participants = Freepp.getConfig().getString("participants", null);
                if (!TextUtils.isEmpty(participants)) {
                    // Removes the first and last characters (the brackets), splits on commas, and
                    // removes each element's first and last characters (its quotes). For example,
                    // ["p1","p2"] yields p1 and p2. These ids are appended to the shared selection
                    // list.
                    String split = participants.substring(1, participants.length() - 1);
                    String[] cc = split.split(",");
                    Print.e(TAG, "split:   " + cc);
                    for (int i = 0; i < cc.length; i++) {
                        String g = cc[i].substring(1, cc[i].length() - 1);

                        mSelectedFriendIDList.add(g);
                    }
                }

                // arrs holds both the picked members and the stored participants, and it goes to
                // CallManager as the meeting member lists.
                final String[] arrs = ConvMsgUtil.joinProfileIds(mSelectedFriendIDList).split(",");
                Print.e(TAG, "dst arr count arrs = " + arrs.length);

                // The timeout parameter is set before the join call so that it applies to this
                // conference.
                FreeppSDK.getInstance().setParameter("conf_timeout", "15");
                final String confId = meetingID;
                // The join and the CallManager setup run on a new thread, off the main thread.
                // Results that touch the UI go back through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String audioConferenceId = FreeppSDK.getInstance().joinConference(arr, confId, m_convId, 3,
                                rs_address, arr, "");
                        Print.e(TAG, "RS地址: " + s);
                        CallManager.getInstance().setMeetingValse(3, audioConferenceId, arrs, arrs, m_convId,
                                MmsSelectActivity.this);

                        CurrentCall.setCallType(3);
                        Print.e(TAG, "audioConferenceId : ~~~~~~    " + audioConferenceId);
                        // An empty conference id is treated as failure: the flag is cleared, a
                        // toast is shown, the dialog is hidden and the screen closes.
                        if (TextUtils.isEmpty(audioConferenceId)) {
                            isTalking = false;
                            // toasts and dialogs need the main thread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MmsSelectActivity.this, R.string.STRID_088_006, Toast.LENGTH_SHORT).show();
                                    hideProDlg();
                                    finish();
                                }
                            });
                            return;
                        }

                        // A returned id equal to the current profile id gets a different toast,
                        // then the same hide and finish.
                        if (audioConferenceId.equals(Util.getCurrentProfileId())) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MmsSelectActivity.this, R.string.STRID_998_020, Toast.LENGTH_SHORT).show();
                                    hideProDlg();
                                    finish();
                                }
                            });
                        }
                    }
                }).start();
            } else {
                Print.toast("No Network");
            }
        } else {
            showAlertDialogWithOK(getString(R.string.STRID_000_046), getString(R.string.STRID_053_006), null);
        }
    }

    private List<FriendProfile> test() {

        for (int i = 0; i < mFriendData.size(); i++) {
            if (resultAccounts.contains(mFriendData.get(i).getPid())) {
                mFriendData.remove(i);
            }
        }
        return mFriendData;
    }

    /**
     * Reads the reselect flag, the limit (defaulting to 0), the group id and selectFlag.
     * mExistedContacts is always created empty here, and savedInstanceState is not read.
     */
    private void resolveIntent(Bundle savedInstanceState, Intent intent) {
        m_reselectTag = intent.getBooleanExtra(INTENT_KEY_RESELECT_FLAG, false);
        mUserMaxCnt = intent.getIntExtra(INTENT_KEY_MAX_USER_NUMS, 0);
        m_convId = intent.getStringExtra(INTENT_KEY_GROUP_ID);
        mExistedContacts = new ArrayList<String>();

        selectFlag = intent.getStringExtra("selectFlag");

    }

    /**
     * The lists are created once, before the adapters that hold them. Later code only mutates
     * them, so replacing any of these fields would detach it from its adapter.
     */
    private void initData() {
        mfriendManager = NIMFriendManager.getInstance();

        // The handler is built on the main thread here, so every UI message it receives runs on
        // the main thread.
        mUiHandler = new SelectGrouopMemberHandler(this);
        mFriendData = new ArrayList<FriendProfile>();
        mSelectedContactNames = new ArrayList<String>();
        mSelectedFriendIDList = new ArrayList<String>();
        mFreePPContacts = new IndexedList();
        mAdapter = new SelectFriendListAdapter(this, mSelectedFriendIDList, mFriendData, false);
        mListView.setAdapter(mAdapter);
        mSelectedUserAdapter = new com.elvefen.faces.android.ui.mms.conv.SelectedUserAdapter(this, mSelectedFriendIDList, mFreePPContacts);
        mGridView.setAdapter(mSelectedUserAdapter);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Dimension values are in pixels and are truncated to int for the width arithmetic in
        // setGridViewParams.
        mGridViewWidth = (int) (getResources().getDimension(R.dimen.selectuser_gridview_headerimage_width));
        mGridViewHSpecing = (int) (getResources().getDimension(R.dimen.selectuser_gridview_horizontalspace));

        mProgressBar.setVisibility(View.VISIBLE);
        startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);

    }

    private void showSelectNewAdminDialog() {
        if (toSelectNewAdmin) {
            AlertDialog dialog = DialogFactory.createAlertDialogWithOK(MmsSelectActivity.this, null,
                    Freepp.context.getString(R.string.STRID_050_103), null);

            if (dialog != null) {
                dialog.show();
            }
        }
    }

    /**
     * Creates and starts the query thread on first use. start() must come before startQuery,
     * because the thread's handler needs its looper.
     */
    private void startQuery(int type) {
        if (mQueryThread == null) {
            mQueryThread = new QueryHandlerThread("QueryMmsSelectActivityThread");
            mQueryThread.start();
        }
        mQueryThread.startQuery(type);
    }

    /**
     * Runs member loading and search dispatch on its own looper, so group lookups stay off the
     * main thread.
     */
    private class QueryHandlerThread extends HandlerThread implements Handler.Callback {
        private Handler mQuerHandler;

        public QueryHandlerThread(String name) {
            super(name);
        }

        public void startQuery(int type) {
            // The handler is created lazily on the first request. getLooper waits until the
            // started thread's looper exists.
            if (mQuerHandler == null) {
                mQuerHandler = new Handler(getLooper(), this);
            }
            // Skips queuing when a message of the same type is already waiting, so duplicate
            // requests are merged.
            if (!mQuerHandler.hasMessages(type)) {
                Message msg = mQuerHandler.obtainMessage();
                msg.what = type;
                msg.sendToTarget();
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO: {
                List<FriendProfile> friendList = new ArrayList<FriendProfile>();
                ConcurrentHashMap<String, GroupMemberSetting> conProfiles = GroupManager
                        .getInstance()
                        .getCurrentGroupMemberSettingsByGid(m_convId);
                if (conProfiles != null) {
                    // Copies the group's concurrent map, so removing the current user does not
                    // change the map owned by GroupManager.
                    Map<String, GroupMemberSetting> conProfilesM = new HashMap<String, GroupMemberSetting>(
                            conProfiles);
                    conProfilesM.remove(Util.getCurrentProfileId());
                    Map<String, GroupMemberProfile> mGroupMemberProfiles = GroupManager
                            .getInstance()
                            .getCurrentGroupMemberProfilesByGid(m_convId);
                    for (GroupMemberSetting setting : conProfilesM.values()) {
                        String pid = setting.getMemberProfileId();
                        // Members with no id, or of the excluded id type, are skipped. Only
                        // members that also have an entry in the group's profile map become rows.
                        if (TextUtils.isEmpty(pid) || Util.getIDType(pid) == 13) {
                            continue;
                        }
                        if (mGroupMemberProfiles != null
                                && mGroupMemberProfiles.get(pid) != null) {
                            friendList.add(new FriendProfile(
                                    (BaseProfile) mGroupMemberProfiles.get(setting.getMemberProfileId()), null));
                        }
                    }
                    // The built list is handed to the UI handler, and the contact index is filled
                    // on the main thread.
                    Message refreshMsg = mUiHandler.obtainMessage();
                    refreshMsg.what = MmsUiMessage.SELECTED_TOTAL_CONTACTS_DATA_FINISH;
                    refreshMsg.obj = friendList;
                    refreshMsg.sendToTarget();
                    break;
                }
            }
            // without group member settings, fall through to a search

            case QUERY_TYPE_SEARCH: {
                // Trims the search text. An all-blank field searches with an empty string.
                String search = mSearchEditText.getText().toString().trim();
                runSearchTast(search);
            }
            break;
            }
            return false;
        }
    }

    /**
     * Rebuilds the visible rows from a search result, leaving out three id types, and sorts them
     * with ItemComparatorFriend. Scrolling to the top is queued as a message. When no rows remain,
     * the empty text view is shown.
     */
    private void refreshView(List<FriendProfile> friendData) {
        mFriendData.clear();
        if (friendData != null && friendData.size() > 0) {
            for (int i = 0; i < friendData.size(); i++) {
                if (Util.getIDType(friendData.get(i).getPid()) != 23
                        && Util.getIDType(friendData.get(i).getPid()) != 13
                        && Util.getIDType(friendData.get(i).getPid()) != 17) {
                    FriendProfile friendProfile = friendData.get(i);
                    mFriendData.add(friendProfile);
                    Print.e(TAG, "刷新列表数据:   " + "服务器人删除了");
                }
            }
            if (mFriendData != null) {
                Collections.sort(mFriendData, new ItemComparatorFriend());
            }
        }
        mAdapter.notifyDataSetChanged();
        mUiHandler.sendEmptyMessage(MmsUiMessage.SCROLL_LISTVIEW_TOP);
        mProgressBar.setVisibility(View.GONE);

        if (mFriendData.size() == 0) {
            mNoDataTV.setVisibility(View.VISIBLE);
            mNoDataLayout.setVisibility(View.GONE);
        } else {
            mNoDataTV.setVisibility(View.GONE);
            mNoDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the main thread for each UI message that reaches it while the window is open.
     */
    void processHandlerMsg(Message msg) {
        switch (msg.what) {
        case MmsUiMessage.SELECTED_TOTAL_CONTACTS_DATA_FINISH:

            // Clears the index before refilling it, so members who have left the group disappear
            // on reload.
            mFreePPContacts.clear();
            List<FriendProfile> friendList = (List<FriendProfile>) msg.obj;
            mSelectedFriendIDList.remove(SELECTED_DEFAULT_HEADERIMG);
            if (friendList != null && friendList.size() > 0) {
                for (FriendProfile profile : friendList) {
                    // Members already in mExistedContacts are skipped when not reselecting. When
                    // reselecting, they are preselected and still indexed.
                    if (mExistedContacts.contains(profile.getPid())) {
                        if (!m_reselectTag)
                            continue;
                        else {
                            mSelectedContactNames.add(profile.getName());
                            mSelectedFriendIDList.add(profile.getPid());
                            // Removed from the existing list once selected, so the member is not
                            // counted twice against mUserMaxCnt.
                            mExistedContacts.remove(profile.getPid());
                        }
                    }
                    mFreePPContacts.add(profile);
                }
            }

            setGridViewParams(true);

            refreshOKButton(m_reselectTag);

            // After loading, a search runs with the current text to fill the visible list, since
            // the index alone is not shown.
            startQuery(QUERY_TYPE_SEARCH);
            break;
        case MmsUiMessage.SELECTED_CONTACT_QUERY_FINISH:
            refreshView((List<FriendProfile>) msg.obj);
            break;
        case MmsUiMessage.SCROLL_LISTVIEW_TOP:
            mListView.setSelection(0);
            break;
        case MmsUiMessage.SELECTED_CONTACT_GRIDVIEW_LAST:
            // Scroll distance is the row width minus one cell and its spacing, minus the visible
            // width. For example, with a 600 px row, a 48 px cell, 8 px spacing and a 400 px view,
            // this gives 144. Zero or a negative value leaves the scroll where it is.
            final int offset = mSelectedUserLinearLayout.getMeasuredWidth()
                    - mGridViewWidth
                    - mGridViewHSpecing
                    - mHScrollView.getMeasuredWidth();
            if (offset > 0) {
                mHScrollView.scrollTo(offset, 0);
            }
            break;
        }
    }

    /**
     * Read by SelectGrouopMemberHandler to decide whether to hold or process a message.
     */
    boolean isWinOpen() {
        return mIsWinOpen;
    }

    /**
     * Receives UiEventCenter messages while subscribed. A friend refresh reloads the members, and
     * the numeric case reads a profile id from the bundle under "key.id".
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case FriendUiMessage.MSG_REFRESH_FRIEND_WHAT:
            startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);
            break;
        case 9170010:
            Bundle bundle = msg.getData();
            final String pid = bundle.getString("key.id");
            File thumbFile = new File(AvatarManager.getAvatarThumbPath(pid));
            // After 300 ms, each adapter is redrawn only if that id is selected or currently
            // shown, which avoids redraws for unrelated ids.
            mListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mSelectedFriendIDList.contains(pid)) {
                        mSelectedUserAdapter.notifyDataSetChanged();
                    }
                    for (FriendProfile profile : mFriendData) {
                        if (pid.equals(profile.getPid())) {
                            mAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }, 300);
            break;
        }

        return false;
    }

    /**
     * Cancels the previous task before starting one, so only the task for the latest search string
     * is kept.
     */
    public void runSearchTast(String search) {
        if (m_searchAsyncTask != null) {
            m_searchAsyncTask.cancel(true);
            m_searchAsyncTask = null;
        }

        m_searchAsyncTask = new SearchAsyncTask();

        String[] params = new String[1];
        params[0] = search;
        m_searchAsyncTask.execute(params);
    }

    /**
     * doInBackground copies the index into a plain list and filters it by the search string.
     * onPostExecute posts the result to the UI handler, where refreshView shows it.
     */
    class SearchAsyncTask extends FreePPAsyncTask<String, Void, List<FriendProfile>> {

        @Override
        protected void onPostExecute(List<FriendProfile> result) {
            Print.i(TAG, "Task Find = " + result.size());
            Message mess = mUiHandler.obtainMessage();
            mess.what = MmsUiMessage.SELECTED_CONTACT_QUERY_FINISH;
            mess.obj = result;
            mess.sendToTarget();

            super.onPostExecute(result);
        }

        @Override
        protected List<FriendProfile> doInBackground(String... params) {
            Print.i(TAG, "Task Search = " + params[0]);
            List<FriendProfile> friendListForSearch = new ArrayList<FriendProfile>();
            // Every indexed element is cast to FriendProfile. processHandlerMsg only adds
            // FriendProfile objects to the index.
            for (Iterator iter = mFreePPContacts.iterator(); iter.hasNext();) {
                Indexable element = (Indexable) iter.next();
                friendListForSearch.add((FriendProfile) element);
            }

            return SearchFunctionUtils.searchFriend(friendListForSearch, params[0], false);
        }

    }

    class SelectGrouopMemberHandler extends Handler {
        private WeakReference<MmsSelectActivity> mContext;

        public SelectGrouopMemberHandler(MmsSelectActivity _activity) {
            mContext = new WeakReference<MmsSelectActivity>(_activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The weak reference lets a destroyed activity be collected while messages are still
            // queued. Messages that arrive after stop are held and replayed in onResume.
            if (mContext == null || mContext.get() == null)
                return;

            MmsSelectActivity activity = (MmsSelectActivity) mContext.get();
            if (!activity.isWinOpen()) {
                // Stores a copy because the original message is recycled after dispatch returns.
                // onResume resends the copy.
                activity.mPendingMsgs.add(Message.obtain(msg));
                return;
            }

            activity.processHandlerMsg(msg);

        }
    }

    /**
     * The label shows the OK string with the selection size, for example "%s(3)" with three ids
     * selected.
     */
    private void refreshOKButton(boolean isEnable) {
        int selected = mSelectedFriendIDList.size();
        mOkBnt.setText(String.format(Locale.US, "%s(%d)", getString(R.string.STRID_000_001), selected));
        if (isEnable) {
            mOkBnt.setEnabled(true);
        } else {
            mOkBnt.setEnabled(true);
        }
    }

    /**
     * Orders names as follows: non-empty names come before empty ones, names that start with a
     * digit or consist of "+" and digits come last among the non-empty ones, and everything else
     * is compared without case. For example, "bob", "Alice", "9x", "" sorts to Alice, bob, 9x, "".
     */
    public static class ItemComparatorFriend implements Comparator<FriendProfile> {

        /**
         * Sort by item name, names starting with a number last; empty names sort after all others
         */
        @Override
        public int compare(FriendProfile beanA, FriendProfile beanB) {
            // Sets a system-wide property on every comparison. Empty names sort after all others,
            // which keeps it from throwing on null or empty input.
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            String nameA = beanA.getItemName();
            String nameB = beanB.getItemName();

            boolean isEmptyA = TextUtils.isEmpty(nameA);
            boolean isEmptyB = TextUtils.isEmpty(nameB);
            if (isEmptyA || isEmptyB) {
                return isEmptyA == isEmptyB ? 0 : (isEmptyA ? 1 : -1);
            }

            boolean isFirstNumA = isStartWithNumber(nameA);
            boolean isFirstNumB = isStartWithNumber(nameB);

            if (isFirstNumA && !isFirstNumB) {
                return 1;
            } else if (!isFirstNumA && isFirstNumB) {
                return -1;
            } else {
                return nameA.compareToIgnoreCase(nameB);
            }
        }

        /**
         * Matches the first character alone against [0-9]*, so any leading digit gives true.
         * Otherwise the result is true only if the whole string is "+" followed by digits, so
         * "+123" is true and "+12a" is false. compare only calls it with non-empty names.
         */
        public static boolean isStartWithNumber(String str) {
            Pattern p = Pattern.compile("[0-9]*");
            Matcher m = p.matcher("" + str.charAt(0));
            if (m.matches()) {
                return true;
            } else if (TextUtils.isEmpty(str) || !Pattern.matches("^\\+\\d+$", str)) {
                return false;
            } else {
                return true;
            }
        }
    }

}
