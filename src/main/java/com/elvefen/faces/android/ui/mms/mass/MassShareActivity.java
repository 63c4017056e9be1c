/*
 * Lets the user pick friends and groups as recipients for a mass message, then passes the picks to
 * MassActivity. onCreate reads the intent mode, builds the views, attaches listeners and starts
 * loading. Database loads run on a QueryHandlerThread that is started on first use, and results
 * come back as messages to ShareHandler on the main thread, where processHandlerMsg refills the
 * lists the adapter was built with and refreshView redraws the shown tab. Friend searches run in
 * SearchAsyncTask on a locked copy of the friend list, while group searches filter in memory.
 * Picks made by tapping rows or by the select-all labels collect in mSelectedAllIDList and
 * mSelectedAllNames, which returnData sends on.
 */
package com.elvefen.faces.android.ui.mms.mass;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.db.dao.IndexedList;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.ContactUiMessage;
import com.elvefen.faces.android.manager.message.MmsUiMessage;
import com.elvefen.faces.android.manager.message.nim.GroupUiMessage;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.contact.SearchFunctionUtils;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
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
import com.elvefen.faces.android.utility.sortkey.FriendComparator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Three callbacks meet here: image-load notices refresh the list, handleMessage is the
 * Handler.Callback the activity passes to UiEventCenter.subscribe, and onClick serves the four
 * select-all and cancel labels.
 */
public class MassShareActivity extends BaseActivity implements ImageAsyncLoader.ImageLoadedCompleteDelayNotify, Handler.Callback, View.OnClickListener {
    /**
     * Intent extra naming the mode, one of the FUNC_ values; resolveIntent falls back to
     * FUNC_OUTSIDE_SHARE when it is absent.
     */
    public static final String INTENT_KEY_FUNC_TYPE = "com.elvefen.faces.func_type";
    /**
     * Read into mmid on entry; returnData reuses this key to carry the current profile id to
     * MassActivity and sends mmid under INTENT_KEY_ID.
     */
    public static final String INTENT_KEY_GROUP_ID = "group_id";
    public static final String INTENT_KEY_PROFILE_ID = "com.elvefen.faces.profile_id";
    /**
     * Id that device and rule modes use to decide which groups the group query keeps.
     */
    public static final String INTENT_KEY_ROBOT_ID = "com.elvefen.faces.robot_id";
    /**
     * Maximum selection count; when absent the value is -1, which leaves hasShareLimit false.
     */
    public static final String INTENT_KEY_SHARE_LIMIT = "com.elvefen.faces.share_limit";
    /**
     * Modes read from INTENT_KEY_FUNC_TYPE; FUNC_FORWARD and FUNC_INSIDE_SHARE also serve as the
     * two values of mSelectType.
     */
    public static final int FUNC_FORWARD = 1;
    public static final int FUNC_INSIDE_SHARE = 2;
    public static final int FUNC_OUTSIDE_SHARE = 3;
    public static final int FUNC_MOMENT_SHARE = 4;
    public static final int FUNC_DEVICE_SHARE = 5;
    public static final int FUNC_ADD_RULE = 6;
    public static final int FUNC_SHARE_RULE = 7;
    public static final String INTENT_KEY_OUTSIDE_SHARE_ISMUTIL = "key.outside.share.ismutil";
    private static final String INTENT_KEY_ID = "key.mass.id";
    public static final String INTENT_KEY_MAX_USER_NUMS = "max_user_nums";
    public static final String INTENT_KEY_SELECTED_USER_NAMES = "selected_user_names";
    public static final String INTENT_KEY_SELECTED_USER_FREEPPIDS = "selected_user_freeppids";
    public static final String INTENT_KEY_TITLE = "key.title";
    public static final String INTENT_NAME_NUMBER = "name_number";
    /**
     * what codes for QueryHandlerThread; because a type already queued is not queued again, each
     * code has at most one pending request.
     */
    private static final int QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO = 1;
    private static final int QUERY_TYPE_LOAD_VCARDS_INFO = 2;
    private static final int QUERY_TYPE_SEARCH = 3;
    private static final int QUERY_TYPE_ALLCONVS = 4;
    private static final int QUERY_TYPE_GROUP = 5;
    private static final int QUERY_TYPE_GROUP_SEARCH = 6;
    /**
     * Values of mOutSideShareType; onBackPressed tells the caller to hide its view only for
     * SHARE_TYPE_TEXT.
     */
    private static final int SHARE_TYPE_IMAGE = 1;
    private static final int SHARE_TYPE_TEXT = 2;
    private static final int INTENT_RESULT_APPLY_CONV = 1;
    private String TAG = MassShareActivity.class.getSimpleName();
    private IndexedList mConvsData;
    /**
     * Collects every friend search result and group list as they arrive; entries are appended on
     * each load and dropped only when initData creates a new list.
     */
    private IndexedList mFreePPContacts;
    /**
     * Groups shown in the group tab; the adapter is built with this object, so every load and
     * filter refills it in place.
     */
    private IndexedList mGroupData;
    /**
     * Full group list from the last group result handled by processHandlerMsg; FilterGroupByKey
     * searches it when mIsShareDevice is set.
     */
    private List<Group> mLoadedGroups = new ArrayList<Group>();
    /**
     * All friends of the current profile, sorted. It is locked on its own monitor because
     * SearchAsyncTask copies it on a worker thread while the main thread refills it.
     */
    private List<FriendProfile> m_friendlist;
    /**
     * Friends matching the current search text, before searchFriend applies its ID-type filter.
     */
    private List<FriendProfile> m_searchFriendlist;
    /**
     * Rows shown in the contact tab, the subset searchFriend keeps. It is passed to the adapter at
     * construction and only refilled in place; row clicks and select-all index into it.
     */
    private List<FriendProfile> massFriendlist;
    /**
     * Pids of the loaded friends, copied into each QUERY_TYPE_LOAD_VCARDS_INFO message.
     */
    private List<String> mE164numbers;
    private TextView mNoDataTV;
    private RadioButton mContactBnt;
    private RadioButton mgroupBnt;
    private RadioButton mConvBnt;
    private RadioGroup radioGroup;
    private ListView mListView;
    private MassShareAdapter mAdapter;
    private ProgressBar mProgressBar;
    private RelativeLayout mOpeLayout;
    private SearchEditText mSearchEditText;
    private Comparator<FriendProfile> mFriendComparator = new ItemComparatorFriend();
    private NIMFriendManager m_friendManager;
    private Button mNewConversation;
    /**
     * Last clicked pid in the contact tab; while non-empty, refreshView enables mSendBnt for that
     * tab.
     */
    private String mSelectedConvIdInContact = null;
    /**
     * Set when the first friend list arrives; switching back to the contact tab then redraws from
     * memory instead of querying again.
     */
    private boolean mFirstLoadContactsFinish = false;
    private String mSelectedConvIdInGroup = null;
    private boolean mFirstLoadGroupFinish = false;
    private boolean mIsSelectedConvGroup = false;
    private boolean mFirstLoadConvsFinish = false;
    private TextView mTvCheckFriendNumber;
    /**
     * Select-all and cancel labels for the two tabs; after any tab switch or label click exactly
     * one of the four is visible.
     */
    private TextView mTvAllFuture;
    private TextView mTvAllFutureGroup;
    private TextView mTvRadio;
    private TextView mTvRadioGroup;
    private TextView mTvTitle;
    private BackgroundColorSpan baColorSpan;
    /**
     * Main-thread target for results from the query thread and the search task; created in
     * initData before the first query so workers always have somewhere to post.
     */
    private ShareHandler mUiHandler;
    private String mProfileId = null;
    private SearchAsyncTask m_searchAsyncTask;
    private List<String> mOutSideShareFilePaths = new ArrayList<>();
    private String m_outSideShareText;
    private int mOutSideShareType = SHARE_TYPE_IMAGE;
    private AlertDialog mProcessDialog;
    /**
     * Tab being shown, TAG_CONTACT or TAG_GROUP; refreshView ignores calls for the other tab, and
     * the search box dispatches on it.
     */
    private int mCurrTag = TAG_CONTACT;
    /**
     * Mode from INTENT_KEY_FUNC_TYPE; the group query and onBackPressed branch on it.
     */
    private int mCurrFunc = FUNC_OUTSIDE_SHARE;
    /**
     * True from onResume until onStop; ShareHandler drops every message while it is false.
     */
    private boolean mIsWinOpen = false;
    private boolean mIsMutilShareImg = false;
    /**
     * Set for device and rule modes: it hides mOpeLayout and makes the group search use
     * mLoadedGroups.
     */
    private boolean mIsShareDevice = false;
    private Button mSendBnt;
    private Button mSendMultiBtn;
    /**
     * FUNC_FORWARD shows the single send button and any other value shows the multi-send layout;
     * resolveIntent sets it before initUI reads it.
     */
    private int mSelectType = FUNC_INSIDE_SHARE;
    private SelectedUserAdapter mSelectedUserAdapter;
    private List<String> mSelectedContactNames;
    private List<String> mSelectedGroupNames;
    private List<String> mSelectedFriendIDList;
    private List<String> mSelectedGroupIDList;
    /**
     * Combined recipients of both tabs, sent by returnData. The per-tab lists above record what
     * each tab added, so that tab's select-all and cancel labels can take out just their own part;
     * names and IDs are kept in parallel lists.
     */
    private List<String> mSelectedAllNames;
    private List<String> mSelectedAllIDList;
    /**
     * 0 before any use, 2 after the contact select-all and 1 after its cancel; it picks which
     * label the contact tab shows, and GroupFlag does the same for the group tab.
     */
    private int contactFlag = 0;
    private int GroupFlag = 0;
    /**
     * Value of INTENT_KEY_GROUP_ID from the launching intent, forwarded to MassActivity.
     */
    private String mmid;
    private ImageView iv;
    private ImageView iv2;
    private ImageView iv3;
    private ImageView iv4;

    /**
     * Background looper thread that runs the database lookups; its handler is created on first
     * use, and each finished lookup is posted to mUiHandler.
     */
    private class QueryHandlerThread extends HandlerThread implements
            Handler.Callback {
        private Handler mQuerHandler;

        public QueryHandlerThread(String name) {
            super(name);
        }

        /**
         * The handler is created lazily; getLooper waits until the started thread has its looper,
         * so the thread must already have been started, as the outer startQuery does.
         */
        public void startQuery(int type) {
            if (mQuerHandler == null) {
                mQuerHandler = new Handler(getLooper(), this);
            }
            {
                // A type already waiting in the queue is not queued again, so several quick text
                // changes leave one pending search, and that search reads the box when it runs.
                if (!mQuerHandler.hasMessages(type)) {
                    Message msg = mQuerHandler.obtainMessage();
                    msg.what = type;

                    // The pids are copied into a new list, so the message carries the values as of
                    // this call even if mE164numbers is refilled later.
                    if (QUERY_TYPE_LOAD_VCARDS_INFO == type) {
                        List<String> contacts = new ArrayList<String>();
                        for (String ph : mE164numbers) {
                            String contact = ph;
                            contacts.add(contact);

                        }
                        msg.obj = contacts;
                    }
                    msg.sendToTarget();
                }
            }
        }

        @Override
        public boolean handleMessage(Message arg0) {
            switch (arg0.what) {
                case QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO:
                    Message msgContacts = mUiHandler.obtainMessage();
                    msgContacts.what = MmsUiMessage.SHARE_INIT_CONTACTS_DATA_FINISH;
                    // All friend profiles of the current profile, posted as
                    // SHARE_INIT_CONTACTS_DATA_FINISH.
                    msgContacts.obj = m_friendManager.queryAllFriendsProfile(Util.getCurrentProfileId());
                    msgContacts.sendToTarget();
                    break;
                case QUERY_TYPE_SEARCH:
                    List<FriendProfile> serachedContacts = new ArrayList<FriendProfile>();
                    // The text is read when the message runs, not when it was queued, so the
                    // latest input is searched.
                    String shouldSearch = mSearchEditText.getText().toString().trim();
                    runSearchTast(shouldSearch);
                    // no break: a search also reloads the group list
                case QUERY_TYPE_GROUP:
                    // Device share keeps only the groups missing from the list getGroupsByPid
                    // returns for the robot id.
                    if (mCurrFunc == FUNC_DEVICE_SHARE) {
                        Message msgGroup = mUiHandler.obtainMessage();
                        msgGroup.what = MmsUiMessage.SHARE_QUERY_GROUP_FINISH;
                        IndexedList grouplist = GroupManager.getInstance().queryGroupList();
                        IndexedList selectedList = new IndexedList();
                        List<String> groupids = GroupManager.getInstance().getGroupMemberDao().getGroupsByPid(getIntent().getStringExtra(INTENT_KEY_ROBOT_ID));
                        // Walks the full group list once and copies the groups that pass the
                        // mode's rule into a new list.
                        for (int i = 0; i < grouplist.size(); i++) {
                            Group g = (Group) grouplist.get(i);
                            if (!groupids.contains(g.getGroupId())) {
                                selectedList.add(g);
                            }
                        }
                        msgGroup.obj = selectedList;
                        msgGroup.sendToTarget();
                    } else if (mCurrFunc == FUNC_ADD_RULE || mCurrFunc == FUNC_SHARE_RULE) {
                        Message msgGroup = mUiHandler.obtainMessage();
                        msgGroup.what = MmsUiMessage.SHARE_QUERY_GROUP_FINISH;
                        IndexedList grouplist = GroupManager.getInstance().queryGroupList();
                        IndexedList selectedList = new IndexedList();
                        String objectid = getIntent().getStringExtra(INTENT_KEY_ROBOT_ID);
                        // When the id has ID type 13, only the groups listed for it are kept;
                        // otherwise the lookup is made with an empty id and the groups it lists
                        // are left out.
                        boolean isFreePp = Util.getIDType(objectid) == 13;
                        List<String> groupids = GroupManager.getInstance().getGroupMemberDao().getGroupsByPid(isFreePp ? objectid : "");
                        for (int i = 0; i < grouplist.size(); i++) {
                            Group g = (Group) grouplist.get(i);
                            if (isFreePp && groupids.contains(g.getGroupId())) {
                                selectedList.add(g);
                            } else if (!isFreePp && !groupids.contains(g.getGroupId())) {
                                selectedList.add(g);
                            }
                        }
                        msgGroup.obj = selectedList;
                        msgGroup.sendToTarget();
                    } else {
                        Message msgGroup = mUiHandler.obtainMessage();
                        msgGroup.what = MmsUiMessage.SHARE_QUERY_GROUP_FINISH;
                        // Other modes show the full group list with no filter.
                        msgGroup.obj = GroupManager.getInstance().queryGroupList();
                        msgGroup.sendToTarget();
                    }
                    break;
                // Hides the progress dialog that initData shows while group infos are requested,
                // then queues a group query.
                case GroupUiMessage.MSG_GET_GROUP_INFO_WHAT:
                    hideProDlg();
                    String code = arg0.getData().getString("key.request.code");
                    if (!TextUtils.equals("GetGroupInfo.Success", code)) {
                        hideProDlg();
                    }
                    startQuery(QUERY_TYPE_GROUP);
                    break;
            }
            // Returning false is harmless here, since the Handler is a plain Handler whose own
            // handleMessage does nothing.
            return false;
        }

    }

    /**
     * Started by the first startQuery and quit in onDestroy.
     */
    private QueryHandlerThread mQueryThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_mass);
        resolveIntent(savedInstanceState, getIntent());
        initUI();
        setListeners();
        initData();
    }

    @Override
    public void onBackPressed() {
        if (mCurrFunc == FUNC_OUTSIDE_SHARE) {
            if (mOutSideShareType == SHARE_TYPE_TEXT) {
                getIntent().putExtra(MainActivity.HIDE_VIEW, true);
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                getIntent().putExtra(MainActivity.HIDE_VIEW, false);
                setResult(RESULT_OK, getIntent());
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The window is marked open before subscribing, so events that arrive at once are
        // processed.
        mIsWinOpen = true;
        // The activity passes itself for three topics, and onPause removes the same three.
        UiEventCenter.subscribe("NIM_MESSAGE_TOPIC", this);

        UiEventCenter.subscribe("CONTACT_IN_EVENT_CENTER", this);
        UiEventCenter.subscribe("MMS_IN_EVENT_CENTER", this);
        ImageAsyncLoader.registerDelayListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UiEventCenter.unSubscribe("NIM_MESSAGE_TOPIC", this);

        UiEventCenter.unSubscribe("CONTACT_IN_EVENT_CENTER", this);
        UiEventCenter.unSubscribe("MMS_IN_EVENT_CENTER", this);
        // A progress dialog still showing is dismissed when the activity leaves the foreground.
        if (mProcessDialog != null) {
            mProcessDialog.dismiss();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared only here, so between onPause and onStop ShareHandler still delivers results.
        mIsWinOpen = false;
    }

    @Override
    protected void onDestroy() {
        // Quitting the looper discards any queries still queued; the field is nulled so a later
        // startQuery would start a new thread.
        if (mQueryThread != null) {
            mQueryThread.quit();
            mQueryThread = null;
        }
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Redraws only the tab passed in, and only if it is the one shown, so a load that finishes for
     * the hidden tab just stores its data until that tab opens. The send button follows whether
     * the tab has a clicked item.
     */
    void refreshView(int currentTag) {
        if (mCurrTag != currentTag) {
            return;
        }
        if (mCurrTag == TAG_CONTACT) {
            if (TextUtils.isEmpty(mSelectedConvIdInContact)) {
                mSendBnt.setEnabled(false);
            } else {
                mSendBnt.setEnabled(true);
            }
            mAdapter.setListData(TAG_CONTACT, mSelectedConvIdInContact);
            // Emptiness is judged on m_searchFriendlist, the search result before searchFriend
            // filters it.
            if (m_searchFriendlist.size() == 0) {
                mNoDataTV.setVisibility(View.VISIBLE);
                mNoDataTV.setText(R.string.STRID_051_017);
            } else {
                mNoDataTV.setVisibility(View.GONE);
            }
        } else if (mCurrTag == TAG_GROUP) {
            if (TextUtils.isEmpty(mSelectedConvIdInGroup)) {
                mSendBnt.setEnabled(false);
            } else {
                mSendBnt.setEnabled(true);
            }
            mAdapter.setListData(TAG_GROUP, mSelectedConvIdInGroup);
            if (mGroupData.size() == 0) {
                mNoDataTV.setVisibility(View.VISIBLE);
                mNoDataTV.setText(R.string.STRID_051_026);
            } else {
                mNoDataTV.setVisibility(View.GONE);
            }

        }
        mAdapter.notifyDataSetChanged();
        // The scroll goes through the handler, so it runs on a later main-loop pass after this
        // refresh and is skipped if the window is not open.
        mUiHandler.sendEmptyMessage(MmsUiMessage.SCROLL_LISTVIEW_TOP);
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadImageCompleteDelayNotify(int msgtype, List<ImageResult> arrayList) {
        if (msgtype == ImageRequest.TYPE_REQ_IMAGE_BY_FREEPPID || msgtype == ImageRequest.TYPE_REQ_HEADERIMG_BY_PHOTOID || msgtype == ImageRequest.TYPE_REQ_AVATAR_BY_FREEPPNUM || msgtype == ImageRequest.TYPE_REQ_SERVICEAVATAR_BY_IMGPATH) {
            mAdapter.notifyDataSetChanged();
        }
        if (msgtype == ImageRequest.TYPE_REQ_IMAGE_BY_FREEPPID) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts the query thread on first use so its looper exists before
     * QueryHandlerThread.startQuery asks for it.
     */
    private void startQuery(final int type) {
        if (mQueryThread == null) {
            mQueryThread = new QueryHandlerThread("QueryShareActivityThread");
            mQueryThread.start();
        }

        mQueryThread.startQuery(type);
    }

    private void initUI() {
        LinearLayout titleView = (LinearLayout) findViewById(R.id.title_bar);
        titleView.setBackgroundColor(ThemeUtils.getColorByIndex());
        mNoDataTV = (TextView) findViewById(R.id.share_emptyView);

        mListView = (ListView) findViewById(R.id.list);
        mProgressBar = (ProgressBar) findViewById(R.id.loadingbar);

        mOpeLayout = (RelativeLayout) findViewById(R.id.opelayout);
        mSearchEditText = (SearchEditText) findViewById(R.id.searchEditText);
        mNewConversation = (Button) findViewById(R.id.new_conversation);

        mTvCheckFriendNumber = (TextView) findViewById(R.id.tv_check_friend_number);
        mTvAllFuture = (TextView) findViewById(R.id.tv_all_future);
        mTvAllFutureGroup = (TextView) findViewById(R.id.tv_all_future_group);
        mTvRadio = (TextView) findViewById(R.id.tv_radio);
        mTvRadioGroup = (TextView) findViewById(R.id.tv_radio_group);

        mTvAllFuture.setOnClickListener(this);
        mTvRadio.setOnClickListener(this);
        mTvRadioGroup.setOnClickListener(this);
        mTvAllFutureGroup.setOnClickListener(this);
        // The counter starts at zero; STRID_001_007 is a format string filled with the combined
        // selection count here and after every change.
        String ckfrinumber = getString(R.string.STRID_001_007);
        String _frinumber = String.format(Locale.US, ckfrinumber, 0);
        mTvCheckFriendNumber.setText(_frinumber);
        mTvTitle = (TextView) findViewById(R.id.tv_title);


        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        mContactBnt = (RadioButton) findViewById(R.id.item_left);
        mContactBnt.setText(getString(R.string.STRID_030_002));
        mContactBnt.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
        mgroupBnt = (RadioButton) findViewById(R.id.item_mid);
        iv = (ImageView) findViewById(R.id.iv);
        iv2 = (ImageView) findViewById(R.id.iv2);
        iv3 = (ImageView) findViewById(R.id.iv3);
        iv4 = (ImageView) findViewById(R.id.iv4);

        iv2.setColorFilter(ThemeUtils.getColorByIndex());
        iv3.setColorFilter(ThemeUtils.getColorByIndex());
        mgroupBnt.setText(getString(R.string.STRID_055_009));
        mgroupBnt.setTextColor(ThemeUtils.getColorByIndex());

        // Checked before setListeners installs the change listener, so this marks the contact tab
        // without starting a load.
        mContactBnt.setChecked(true);
        mSendBnt = (Button) findViewById(R.id.item_send);
        findViewById(R.id.ivBack)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onBackPressed();
                            }
                        });

        mSendMultiBtn = (Button) findViewById(R.id.item_send_multi);
        mSendMultiBtn.setBackgroundColor(ThemeUtils.getColorByIndex());
        // FUNC_FORWARD uses the single send button; every other value uses the multi-send layout.
        if (mSelectType == FUNC_FORWARD) {
            mSendBnt.setVisibility(View.VISIBLE);
            findViewById(R.id.multi_layout).setVisibility(View.GONE);
        } else {
            mSendBnt.setVisibility(View.GONE);
            findViewById(R.id.multi_layout).setVisibility(View.VISIBLE);
        }
        // Device and rule modes hide mOpeLayout.
        if (mIsShareDevice) {
            mOpeLayout.setVisibility(View.GONE);
        } else {
            mOpeLayout.setVisibility(View.VISIBLE);
        }
        mNewConversation.setVisibility(View.GONE);
        int colorHighlight = getResources().getColor(
                R.color.trgb_fffff100);
        baColorSpan = new BackgroundColorSpan(
                colorHighlight);
        mSearchEditText.setFocusable(true);
    }

    private void setListeners() {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                // Re-checking the tab that is already current does nothing.
                if (((i == R.id.item_left) && (mCurrTag == TAG_CONTACT)) || ((i == R.id.item_mid) && (mCurrTag == TAG_GROUP)))
                    return;

                mOpeLayout.setVisibility(View.VISIBLE);
                mNewConversation.setVisibility(View.GONE);
                mNoDataTV.setVisibility(View.GONE);
                if (i == R.id.item_left) {
                    // mCurrTag is set before the search box is cleared, which matters because
                    // setText(null) fires afterTextChanged, and that dispatches on mCurrTag and so
                    // starts a friend search for the new tab.
                    mCurrTag = TAG_CONTACT;
                    iv.setVisibility(View.GONE);
                    iv4.setVisibility(View.GONE);
                    iv2.setVisibility(View.VISIBLE);
                    iv3.setVisibility(View.VISIBLE);
                    iv2.setColorFilter(ThemeUtils.getColorByIndex());
                    iv3.setColorFilter(ThemeUtils.getColorByIndex());

                    mContactBnt.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
                    mgroupBnt.setTextColor(ThemeUtils.getColorByIndex());
                    mSearchEditText.setFocusable(true);
                    mSearchEditText.setVisibility(View.VISIBLE);
                    mSearchEditText.setHint(getString(R.string.STRID_051_019));
                    // The first visit queries the database behind a progress bar; later visits
                    // redraw from the cached lists.
                    if (!mFirstLoadContactsFinish) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);
                    } else {
                        refreshView(TAG_CONTACT);
                    }
                    mTvTitle.setText(getString(R.string.STRID_050_024));
                    mSearchEditText.setText(null);
                    // contactFlag 0 or 1 shows the select-all label and 2 shows its cancel label;
                    // the group labels are hidden on this tab.
                    if (contactFlag == 1 || contactFlag == 0) {

                        mTvAllFuture.setVisibility(View.VISIBLE);
                        mTvRadio.setVisibility(View.GONE);
                        mTvAllFutureGroup.setVisibility(View.GONE);
                        mTvRadioGroup.setVisibility(View.GONE);
                    } else if (contactFlag == 2) {

                        mTvAllFuture.setVisibility(View.GONE);
                        mTvRadio.setVisibility(View.VISIBLE);
                        mTvAllFutureGroup.setVisibility(View.GONE);
                        mTvRadioGroup.setVisibility(View.GONE);
                    }

                } else if (i == R.id.item_mid) {

                    iv2.setVisibility(View.GONE);
                    iv3.setVisibility(View.GONE);
                    iv.setVisibility(View.VISIBLE);
                    iv4.setVisibility(View.VISIBLE);
                    iv.setColorFilter(ThemeUtils.getColorByIndex());
                    iv4.setColorFilter(ThemeUtils.getColorByIndex());
                    mgroupBnt.setTextColor(getResources().getColor(R.color.trgb_ffffffff));
                    mContactBnt.setTextColor(ThemeUtils.getColorByIndex());

                    // As on the contact tab, the tab is set before setText(null), whose
                    // afterTextChanged then filters groups with an empty key and so shows them
                    // all.
                    mCurrTag = TAG_GROUP;
                    mSearchEditText.setFocusable(true);
                    mSearchEditText.setVisibility(View.VISIBLE);
                    mSearchEditText.setHint(getString(R.string.STRID_051_025));
                    if (!mFirstLoadGroupFinish) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        startQuery(QUERY_TYPE_GROUP);
                    } else {
                        refreshView(TAG_GROUP);
                    }
                    mTvTitle.setText(getString(R.string.STRID_001_005));
                    mSearchEditText.setText(null);
                    // GroupFlag 0 or 1 shows the group select-all label and 2 shows its cancel
                    // label.
                    if (GroupFlag == 1 || GroupFlag == 0) {

                        mTvAllFuture.setVisibility(View.GONE);
                        mTvRadio.setVisibility(View.GONE);
                        mTvAllFutureGroup.setVisibility(View.VISIBLE);
                        mTvRadioGroup.setVisibility(View.GONE);
                    } else if (GroupFlag == 2) {
                        mTvAllFuture.setVisibility(View.GONE);
                        mTvRadio.setVisibility(View.GONE);
                        mTvAllFutureGroup.setVisibility(View.GONE);
                        mTvRadioGroup.setVisibility(View.VISIBLE);
                    }

                }

            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click toggles the row: a selected ID is removed from the combined lists, and
                // an unselected one is added to both the tab's lists and the combined lists.
                if (mCurrTag == TAG_CONTACT) {
                    if (massFriendlist != null && position < massFriendlist.size()) {

                        FriendProfile profile = massFriendlist.get(position);

                        if (mSelectedAllIDList.contains(profile.getPid())) {
                            mSelectedAllNames.remove(Util.getNameOrAlias(profile.getItemId(), Util.getCurrentProfileId()));
                            mSelectedAllIDList.remove(profile.getPid());

                        } else {
                            // A new item is refused only when the combined list already holds more
                            // than shareLimit IDs; in the contact tab the click is ignored without
                            // a message.
                            if (hasShareLimit) {
                                if (mSelectedAllIDList.size() > shareLimit) {
                                    return;
                                }
                            }
                            mSelectedFriendIDList.add(profile.getPid());
                            mSelectedContactNames.add(Util.getNameOrAlias(profile.getItemId(), Util.getCurrentProfileId()));
                            mSelectedAllIDList.add(profile.getPid());
                            mSelectedAllNames.add(Util.getNameOrAlias(profile.getItemId(), Util.getCurrentProfileId()));

                        }

                        // The clicked item is recorded as the tab's current ID whether it was
                        // added or removed.
                        mSelectedConvIdInContact = profile.getPid();
                        mAdapter.setSelectedConvId(mSelectedConvIdInContact);
                        mAdapter.notifyDataSetChanged();

                    } else {
                        return;
                    }
                } else if (mCurrTag == TAG_GROUP) {

                    if (mGroupData != null && position < mGroupData.size()) {
                        Group g = (Group) mGroupData.get(position);

                        if (mSelectedAllIDList.contains(g.getGroupId())) {
                            mSelectedAllNames.remove(g.getGroupName());
                            mSelectedAllIDList.remove(g.getGroupId());
                        } else {
                            // Same limit rule as for contacts, but here an alert names the limit.
                            if (hasShareLimit) {
                                if (mSelectedAllIDList.size() > shareLimit) {
                                    exceedLimitDialog();
                                    return;
                                }
                            }
                            mSelectedGroupIDList.add(g.getGroupId());
                            mSelectedGroupNames.add(g.getGroupName());
                            mSelectedAllIDList.add(g.getGroupId());
                            mSelectedAllNames.add(g.getGroupName());
                        }
                        mSelectedConvIdInGroup = g.getGroupId();
                        mAdapter.setSelectedConvId(mSelectedConvIdInGroup);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        return;
                    }
                }
                // The counter always shows the combined count of both tabs; for example, two
                // friends and one group give 3.
                int _nunber = mSelectedAllIDList.size();
                String ckfrinumber = getString(R.string.STRID_001_007);
                String _frinumber = String.format(Locale.US, ckfrinumber, _nunber);
                mTvCheckFriendNumber.setText(_frinumber);

            }
        });

        // The cursor stays hidden until the box is tapped.
        mSearchEditText.setCursorVisible(false);

        mSearchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchEditText.setCursorVisible(true);
            }
        });
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Friends are searched on the query thread; groups are filtered right away in
                // memory.
                if (mCurrTag == TAG_CONTACT) {
                    startQuery(QUERY_TYPE_SEARCH);
                } else if (mCurrTag == TAG_GROUP) {
                    String shouldSearch = s.toString();
                    FilterGroupByKey(shouldSearch);
                }
            }
        });

        mSendMultiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // returnData opens MassActivity with the combined recipients, or shows an alert
                // when there are none.
                mSendBnt.setEnabled(false);
                returnData();
            }
        });

    }

    private boolean m_reselectTag = false;

    /**
     * Resets tab and load state and creates the lists the adapter and handlers share; it must run
     * after initUI, whose mListView receives the adapter.
     */
    private void initData() {
        mFirstLoadContactsFinish = false;
        mSelectedConvIdInContact = null;
        mFirstLoadGroupFinish = false;
        mSelectedConvIdInGroup = null;
        mCurrTag = TAG_CONTACT;
        m_friendManager = NIMFriendManager.getInstance();
        mUiHandler = new ShareHandler(this);
        m_searchFriendlist = new ArrayList<FriendProfile>();
        m_friendlist = new ArrayList<FriendProfile>();
        massFriendlist = new ArrayList<FriendProfile>();
        mE164numbers = new ArrayList<String>();
        mGroupData = new IndexedList();

        // The adapter is built with massFriendlist and mGroupData, which the rest of the activity
        // only refills in place and never reassigns.
        mAdapter = new MassShareAdapter(this, massFriendlist, mGroupData, mSelectType);

        mListView.setAdapter(mAdapter);
        // When online, a progress dialog shows while all group infos are requested; hideProDlg
        // runs in the query thread's MSG_GET_GROUP_INFO_WHAT case and on each search result.
        if (HttpUtil.isInternetAvailable()) {
            showProDlg(getString(R.string.STRID_000_047));
            GroupManager.getInstance().requestGetAllGroupInfos();
        } else {
            handleNoNetworkState();
        }
        // mCurrTag was just set to TAG_CONTACT, so this starts the friend load.
        if (mCurrTag == TAG_CONTACT) {
            startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);
        } else if (mCurrTag == TAG_GROUP) {
            startQuery(QUERY_TYPE_GROUP);
        } else {
            startQuery(QUERY_TYPE_ALLCONVS);
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // These lists are created after the first query is queued; results arrive only as messages
        // handled later on this main thread, and the click handlers that use the lists fire later
        // still.
        this.mSelectedContactNames = new ArrayList<String>();
        this.mSelectedFriendIDList = new ArrayList<String>();
        this.mSelectedGroupIDList = new ArrayList<String>();
        this.mSelectedGroupNames = new ArrayList<String>();
        this.mSelectedAllNames = new ArrayList<String>();
        this.mSelectedAllIDList = new ArrayList<String>();
        mFreePPContacts = new IndexedList();
    }

    /**
     * Maps the mode to a selection style: FUNC_INSIDE_SHARE and FUNC_ADD_RULE use the single send
     * button, and every other mode, FUNC_FORWARD and unknown values included, uses the multi
     * layout. Device, add-rule and share-rule modes also set mIsShareDevice.
     */
    private void resolveIntent(Bundle savedInstanceState, Intent intent) {
        mCurrFunc = intent.getIntExtra(INTENT_KEY_FUNC_TYPE, FUNC_OUTSIDE_SHARE);
        mmid = intent.getStringExtra(INTENT_KEY_GROUP_ID);
        String title = intent.getStringExtra(INTENT_KEY_TITLE);
        if (mCurrFunc == FUNC_INSIDE_SHARE) {
            // mProfileId is read only for inside share.
            mProfileId = intent.getStringExtra(INTENT_KEY_PROFILE_ID);
            mSelectType = FUNC_FORWARD;
        } else if (mCurrFunc == FUNC_OUTSIDE_SHARE) {
            // Only outside share reads the multi-image flag.
            mIsMutilShareImg = intent.getBooleanExtra(INTENT_KEY_OUTSIDE_SHARE_ISMUTIL, false);
            mSelectType = FUNC_INSIDE_SHARE;
        } else if (mCurrFunc == FUNC_MOMENT_SHARE) {

            mSelectType = FUNC_INSIDE_SHARE;
        } else if (mCurrFunc == FUNC_DEVICE_SHARE) {
            mSelectType = FUNC_INSIDE_SHARE;
            String oid = intent.getStringExtra(INTENT_KEY_ROBOT_ID);
            mIsShareDevice = true;
        } else if (mCurrFunc == FUNC_ADD_RULE) {

            mSelectType = FUNC_FORWARD;
            mIsShareDevice = true;
        } else if (mCurrFunc == FUNC_SHARE_RULE) {
            mSelectType = FUNC_INSIDE_SHARE;
            mIsShareDevice = true;
        } else {
            mSelectType = FUNC_INSIDE_SHARE;
        }
        // -1 means no limit; any other value, zero included, turns the check on.
        shareLimit = intent.getIntExtra(INTENT_KEY_SHARE_LIMIT, -1);
        if (shareLimit != -1) {
            hasShareLimit = true;
        }
        // A supplied title replaces the tab switcher: the title shows, the radio group turns
        // invisible but keeps its space, and the contact button is disabled, so only the contact
        // tab is used.
        if (!TextUtils.isEmpty(title)) {
            findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_title)).setText(title);
            findViewById(R.id.radioGroup).setVisibility(View.INVISIBLE);
            findViewById(R.id.item_left).setEnabled(false);
        }
    }

    /**
     * Tab ids held in mCurrTag and passed to refreshView and the adapter.
     */
    static final int TAG_CONTACT = 1;
    static final int TAG_GROUP = 3;
    /**
     * Meaningful only when hasShareLimit is set.
     */
    private int shareLimit;
    private boolean hasShareLimit = false;

    /**
     * Opens MassActivity with the combined picks, where names and IDs are each joined by
     * ConvMsgUtil.joinProfileIds, plus the name count, the current profile id and mmid; this
     * activity stays open.
     */
    private void returnData() {
        Intent intent = new Intent(MassShareActivity.this, MassActivity.class);
        if (mSelectedAllIDList.size() != 0) {
            String selectednames = ConvMsgUtil.joinProfileIds(mSelectedAllNames);
            String selectedids = ConvMsgUtil.joinProfileIds(mSelectedAllIDList);

            intent.putExtra(INTENT_KEY_SELECTED_USER_NAMES, (selectednames));
            intent.putExtra(INTENT_KEY_SELECTED_USER_FREEPPIDS, (selectedids));
            // The name count travels as a string; three picks give "3".
            intent.putExtra(INTENT_NAME_NUMBER, "" + mSelectedAllNames.size());
            intent.putExtra(INTENT_KEY_GROUP_ID, Util.getCurrentProfileId());
            intent.putExtra(INTENT_KEY_ID, (mmid));
            startActivity(intent);
        } else {
            showAlertDialogWithOK(getString(R.string.STRID_000_046), getString(R.string.STRID_053_006), null);
        }
    }

    /**
     * Main-thread handling of the results the query thread and the search task post to
     * ShareHandler.
     */
    void processHandlerMsg(Message msg) {
        Bundle data = msg.getData();
        String id = null;
        if (data != null) {
            id = data.getString("key.conversation.id");

        }
        switch (msg.what) {

            case MmsUiMessage.SPEC_GET_INFO:
            case MmsUiMessage.SPEC_GET_HEADER_IMG:
            case MmsUiMessage.CONV_GET_INFO:
            case MmsUiMessage.CONV_JOIN_USER:
            case MmsUiMessage.CONV_LEAVE_USER:
            case MmsUiMessage.MSG_RECEIVE_MMS:
            case MmsUiMessage.PROCESS_BATCH_MMS_AND_MMG:
            case MmsUiMessage.SYNC_GROUP_CONVINFO_AND_USERINFO:
                startQuery(QUERY_TYPE_ALLCONVS);
                break;
            case MmsUiMessage.IMAGE_COMPRESS_SUCCESS:
            case MmsUiMessage.IMAGE_COMPRESS_FAILED:
                if (mProcessDialog != null) {
                    mProcessDialog.dismiss();
                }
                // A failed compression shows a message and closes the screen; success only
                // dismisses the dialog.
                if (msg.what == MmsUiMessage.IMAGE_COMPRESS_FAILED) {
                    Print.toast(getString(R.string.STRID_050_094));
                    this.finish();
                }
                break;

            // Copies the friends under the list's lock so a search copy never sees the list half
            // refilled, records their pids and sorts them. It then queues the vcard and search
            // queries and builds the shown rows at once from the full list.
            case MmsUiMessage.SHARE_INIT_CONTACTS_DATA_FINISH: {
                synchronized (m_friendlist) {
                    m_friendlist.clear();
                    mE164numbers.clear();
                    List<FriendProfile> tempContacts = (List<FriendProfile>) msg.obj;
                    if (tempContacts != null && tempContacts.size() > 0) {
                        for (FriendProfile ph : tempContacts) {
                            m_friendlist.add(ph);
                            mE164numbers.add(ph.getPid());
                        }
                    }
                    Collections.sort(m_friendlist, new ItemComparatorFriend());
                }
                mFirstLoadContactsFinish = true;
                startQuery(QUERY_TYPE_LOAD_VCARDS_INFO);
                startQuery(QUERY_TYPE_SEARCH);
                searchFriend(m_friendlist);
                break;
            }
            // Search result: the full match list is sorted and kept, searchFriend narrows it to
            // the shown rows, and the matches are appended to mFreePPContacts.
            case MmsUiMessage.SHARE_QUERY_FINISH:
                hideProDlg();
                m_searchFriendlist.clear();
                m_searchFriendlist.addAll((List<FriendProfile>) msg.obj);
                Collections.sort(m_searchFriendlist,
                        new ItemComparatorFriend());
                searchFriend(m_searchFriendlist);
                mFreePPContacts.addAll((List<FriendProfile>) msg.obj);
                refreshView(TAG_CONTACT);
                break;

            // Group result: replaces the shown groups and mLoadedGroups, which FilterGroupByKey
            // searches in device and rule modes, then redraws if the group tab is showing.
            case MmsUiMessage.SHARE_QUERY_GROUP_FINISH:
                mGroupData.clear();
                mLoadedGroups.clear();
                IndexedList grouplist = (IndexedList) msg.obj;
                Collections.sort(grouplist, new FriendComparator());
                if (grouplist != null && grouplist.size() > 0) {
                    mGroupData.addAll(grouplist);
                    mFreePPContacts.addAll(grouplist);
                    for (int i = 0; i < grouplist.size(); i++) {
                        mLoadedGroups.add((Group) grouplist.get(i));
                    }
                }
                // Marked loaded even for an empty list, so reopening the tab does not query again.
                mFirstLoadGroupFinish = true;
                refreshView(TAG_GROUP);
                break;
            case MmsUiMessage.SCROLL_LISTVIEW_TOP:
                mListView.setSelection(0);
                break;

            default:
                break;

        }
    }

    /**
     * Rebuilds massFriendlist in place from the given list, keeping the input order and only the
     * items whose item id has ID type 5.
     */
    private void searchFriend(List<FriendProfile> faceses) {
        Print.e(TAG, "m_searchFriendlist" + faceses);
        massFriendlist.clear();
        for (int i = 0; i < faceses.size(); i++) {

            if (Util.getIDType(faceses.get(i).getItemId()) == 5) {
                massFriendlist.add(faceses.get(i));
            }
        }
        Print.e(TAG, "massFriendlist" + massFriendlist);
    }

    boolean isWinOpen() {
        return mIsWinOpen;
    }

    /**
     * Orders friends for display: empty names last, names that start with a digit or are +
     * followed by digits after all others, and the rest in case-insensitive order. For example
     * ["123", "bob", "", "Al"] sorts to ["Al", "bob", "123", ""].
     */
    public static class ItemComparatorFriend implements Comparator<FriendProfile> {
        @Override
        public int compare(FriendProfile lhs, FriendProfile rhs) {
            String lhsname = lhs.getItemName();
            String rhsname = rhs.getItemName();
            // Two empty names compare equal, and one empty name sorts after the other; this check
            // also keeps isStartWithNumber from reading the first character of an empty string.
            if (TextUtils.isEmpty(lhsname) || TextUtils.isEmpty(rhsname)) {
                return TextUtils.isEmpty(lhsname) == TextUtils.isEmpty(rhsname) ? 0 : (TextUtils.isEmpty(lhsname) ? 1 : -1);
            }
            boolean isStartWithLhs = isStartWithNumber(lhsname);
            boolean isStartWithRhs = isStartWithNumber(rhsname);
            if (isStartWithLhs && !isStartWithRhs) {
                return 1;
            } else if (!isStartWithLhs && isStartWithRhs) {
                return -1;
            } else {
                return lhsname.compareToIgnoreCase(rhsname);
            }

        }

    }

    /**
     * Resolves the activity through a weak reference when a message is delivered and passes it to
     * processHandlerMsg only while the window is open; otherwise the message is dropped, not
     * retried.
     */
    class ShareHandler extends Handler {
        private WeakReference<MassShareActivity> mContext;

        public ShareHandler(MassShareActivity context) {
            mContext = new WeakReference<MassShareActivity>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mContext != null && mContext.get() != null) {
                MassShareActivity mActivity = mContext.get();
                if (!mActivity.isWinOpen()) {
                    return;
                }
                mActivity.processHandlerMsg(msg);
            }
        }

    }

    @Override
    public boolean handleMessage(Message arg0) {
        Bundle data = arg0.getData();
        if (data != null) {
            data.getString("key.conversation.id");
        }
        switch (arg0.what) {
            case ContactUiMessage.CONTACT_DATA_CHANGED:
                // Changed friend data triggers a full reload of the friend list.
                startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);
                break;
            // Here the shown rows are built before sorting, so massFriendlist keeps the order of
            // the incoming result.
            case MmsUiMessage.SHARE_QUERY_FINISH: {
                m_searchFriendlist.clear();
                List<FriendProfile> filterFrds = (List<FriendProfile>) arg0.obj;
                if (filterFrds != null && filterFrds.size() > 0) {
                    m_searchFriendlist.addAll(filterFrds);
                }
                searchFriend(m_searchFriendlist);
                Collections.sort(m_searchFriendlist,
                        new ItemComparatorFriend());
                refreshView(TAG_CONTACT);
                break;
            }
            case MmsUiMessage.SCROLL_LISTVIEW_TOP:
                mListView.setSelection(0);
                break;
            // Same refill as in processHandlerMsg, but massFriendlist is left for the queued
            // search result to rebuild.
            case MmsUiMessage.SHARE_INIT_CONTACTS_DATA_FINISH: {
                synchronized (m_friendlist) {
                    m_friendlist.clear();
                    mE164numbers.clear();
                    List<FriendProfile> tempContacts = (List<FriendProfile>) arg0.obj;
                    if (tempContacts != null && tempContacts.size() > 0) {
                        for (FriendProfile ph : tempContacts) {
                            m_friendlist.add(ph);
                            mE164numbers.add(ph.getPid());
                        }
                    }
                    Collections.sort(m_friendlist, new ItemComparatorFriend());
                }
                mFirstLoadContactsFinish = true;
                startQuery(QUERY_TYPE_LOAD_VCARDS_INFO);
                startQuery(QUERY_TYPE_SEARCH);
                break;
            }
            case MmsUiMessage.SPEC_GET_INFO:
            case MmsUiMessage.SPEC_GET_HEADER_IMG:
            case MmsUiMessage.CONV_GET_INFO:
            case MmsUiMessage.CONV_JOIN_USER:
            case MmsUiMessage.CONV_LEAVE_USER:
            case MmsUiMessage.MSG_RECEIVE_MMS:
            case MmsUiMessage.PROCESS_BATCH_MMS_AND_MMG:
            case MmsUiMessage.SYNC_GROUP_CONVINFO_AND_USERINFO:
                startQuery(QUERY_TYPE_ALLCONVS);
                break;
            case MmsUiMessage.IMAGE_COMPRESS_SUCCESS:
            case MmsUiMessage.IMAGE_COMPRESS_FAILED:
                if (mProcessDialog != null) {
                    mProcessDialog.dismiss();
                }
                if (arg0.what == MmsUiMessage.IMAGE_COMPRESS_FAILED) {
                    Print.toast(getString(R.string.STRID_050_094));
                    this.finish();
                }
                break;

            // Unlike processHandlerMsg, this refills only mGroupData and leaves mLoadedGroups and
            // mFreePPContacts as they were.
            case MmsUiMessage.SHARE_QUERY_GROUP_FINISH: {
                mFirstLoadGroupFinish = true;
                mGroupData.clear();
                IndexedList dataList = (IndexedList) arg0.obj;
                if (dataList != null && dataList.size() > 0) {
                    mGroupData.addAll(dataList);
                }
                refreshView(TAG_GROUP);
                break;
            }

            // An arg1 of 0 requeries conversations; any other value is shown through Print.toast.
            case MessageUiMessage.CONV_APPLY:
                if (mProcessDialog != null) {
                    mProcessDialog.dismiss();
                }
                if (arg0.arg1 == 0) {
                    startQuery(QUERY_TYPE_ALLCONVS);
                } else {
                    Print.toast(arg0.arg1);
                }
                break;
        }

        return false;
    }

    /**
     * Cancels a search still running before starting one for the new text, so only one
     * SearchAsyncTask is tracked at a time.
     */
    public void runSearchTast(String trim) {
        if (m_searchAsyncTask != null) {
            m_searchAsyncTask.cancel(true);
            m_searchAsyncTask = null;
        }
        m_searchAsyncTask = new SearchAsyncTask();
        m_searchAsyncTask.execute(trim);
    }

    class SearchAsyncTask extends FreePPAsyncTask<String, Void, List<FriendProfile>> {

        /**
         * Sorts the matches and posts them as SHARE_QUERY_FINISH through mUiHandler, so they reach
         * processHandlerMsg and are dropped if the window is not open.
         */
        @Override
        protected void onPostExecute(List<FriendProfile> faces) {
            Collections.sort(faces, new ItemComparatorFriend());
            Print.i(TAG, "Task Find = " + faces.size());
            Message msgContacts = mUiHandler.obtainMessage();
            msgContacts.what = MmsUiMessage.SHARE_QUERY_FINISH;
            msgContacts.obj = faces;
            msgContacts.sendToTarget();
            super.onPostExecute(faces);
        }

        @Override
        protected List<FriendProfile> doInBackground(String... params) {
            Print.i(TAG, "Task Search = " + params[0]);
            // The search runs on a copy taken under the list's lock, since the UI thread clears and
            // refills m_friendlist when friends are reloaded.
            List<FriendProfile> friends;
            synchronized (m_friendlist) {
                friends = new ArrayList<FriendProfile>(m_friendlist);
            }
            return SearchFunctionUtils.searchFriend(friends, params[0], false);
        }
    }

    /**
     * Groups come from the manager's current groups, or in device and rule modes from the last
     * loaded list, not from mGroupData. The key is matched
     * case-insensitively as a substring, so an empty key keeps every group.
     */
    public void FilterGroupByKey(String key) {
        Collection<Group> mgroup = mIsShareDevice ? mLoadedGroups : GroupManager.getInstance().getCurrentGroups().values();
        IndexedList indexedlist = new IndexedList();
        for (Group g : mgroup) {
            if (g.getGroupName().toLowerCase().contains(key.toLowerCase())) {
                indexedlist.add(g);
            }
        }
        // mGroupData is refilled in place because it is the object the adapter was built with;
        // refreshView then redraws only if the group tab is shown.
        mGroupData.clear();
        mGroupData.addAll(indexedlist);
        refreshView(TAG_GROUP);
    }

    @Override
    public void onClick(View view) {
        String ckfrinumber = getString(R.string.STRID_001_007);
        int number = 0;
        String _frinumber = null;
        switch (view.getId()) {
            case R.id.tv_all_future://联系人所有好友
                contactFlag = 2;
                mTvRadio.setVisibility(View.VISIBLE);
                mTvAllFuture.setVisibility(View.GONE);
                mTvAllFutureGroup.setVisibility(View.GONE);
                mTvRadioGroup.setVisibility(View.GONE);
                mSelectedAllNames.removeAll(mSelectedContactNames);
                mSelectedAllIDList.removeAll(mSelectedFriendIDList);
                mSelectedContactNames.clear();
                mSelectedFriendIDList.clear();

                // Every row in massFriendlist is picked; five shown friends plus two picked groups
                // give a count of 7. Only shown rows are picked, so an active search limits the
                // selection.
                for (int i = 0; i < massFriendlist.size(); i++) {

                    FriendProfile profile = massFriendlist.get(i);
                    mSelectedFriendIDList.add(profile.getPid());
                    mSelectedContactNames.add(Util.getNameOrAlias(profile.getItemId(), Util.getCurrentProfileId()));
                    mSelectedConvIdInContact = profile.getPid();
                    mAdapter.setSelectedConvId(mSelectedConvIdInContact);
                }
                mSelectedAllIDList.addAll(mSelectedFriendIDList);

                mSelectedAllNames.addAll(mSelectedContactNames);

                // The adapter receives the whole combined list to mark the selected rows.
                mAdapter.setSelectedConvId(mSelectedAllIDList);
                mAdapter.notifyDataSetChanged();
                number = mSelectedAllIDList.size();
                _frinumber = String.format(Locale.US, ckfrinumber, number);
                mTvCheckFriendNumber.setText(_frinumber);

                break;
            case R.id.tv_radio://联系人取消全选

                contactFlag = 1;
                mTvAllFuture.setVisibility(View.VISIBLE);
                mTvRadio.setVisibility(View.GONE);
                mTvAllFutureGroup.setVisibility(View.GONE);
                mTvRadioGroup.setVisibility(View.GONE);
                mSelectedAllIDList.removeAll(mSelectedFriendIDList);
                mSelectedAllNames.removeAll(mSelectedContactNames);
                mSelectedContactNames.clear();
                mSelectedFriendIDList.clear();
                for (int i = 0; i < massFriendlist.size(); i++) {
                    FriendProfile profile = massFriendlist.get(i);
                    mSelectedFriendIDList.remove(Util.getNameOrAlias(profile.getItemId(), Util.getCurrentProfileId()));
                    mSelectedContactNames.remove(profile.getPid());
                    mSelectedConvIdInContact = profile.getPid();
                    mAdapter.setSelectedConvIdFriend(mSelectedConvIdInContact);

                }

                mAdapter.setSelectedConvId(mSelectedAllIDList);
                mAdapter.notifyDataSetChanged();
                number = mSelectedAllIDList.size();
                _frinumber = String.format(Locale.US, ckfrinumber, number);
                mTvCheckFriendNumber.setText(_frinumber);
                break;

            case R.id.tv_all_future_group://群组所有成员
                GroupFlag = 2;
                mTvRadioGroup.setVisibility(View.VISIBLE);
                mTvAllFutureGroup.setVisibility(View.GONE);
                mTvRadio.setVisibility(View.GONE);
                mTvAllFuture.setVisibility(View.GONE);
                mSelectedAllNames.removeAll(mSelectedGroupNames);
                mSelectedAllIDList.removeAll(mSelectedGroupIDList);
                mSelectedGroupNames.clear();
                mSelectedGroupIDList.clear();
                // Only the groups now in mGroupData are picked, so a group search narrows the
                // selection.
                for (int j = 0; j < mGroupData.size(); j++) {
                    Group g = (Group) mGroupData.get(j);
                    mSelectedGroupIDList.add(g.getGroupId());
                    mSelectedGroupNames.add(g.getGroupName());

                    mSelectedConvIdInGroup = g.getGroupId();
                    mAdapter.setSelectedConvId(mSelectedConvIdInGroup);

                }
                mSelectedAllIDList.addAll(mSelectedGroupIDList);
                mSelectedAllNames.addAll(mSelectedGroupNames);
                mAdapter.setSelectedConvId(mSelectedAllIDList);
                mAdapter.notifyDataSetChanged();
                number = mSelectedAllIDList.size();
                _frinumber = String.format(Locale.US, ckfrinumber, number);
                mTvCheckFriendNumber.setText(_frinumber);
                break;

            case R.id.tv_radio_group://取消群组所有成员

                GroupFlag = 1;
                mTvRadioGroup.setVisibility(View.GONE);
                mTvAllFutureGroup.setVisibility(View.VISIBLE);
                mTvRadio.setVisibility(View.GONE);
                mTvAllFuture.setVisibility(View.GONE);
                mSelectedAllIDList.removeAll(mSelectedGroupIDList);
                mSelectedAllNames.removeAll(mSelectedGroupNames);
                mSelectedGroupIDList.clear();

                for (int k = 0; k < mGroupData.size(); k++) {

                    Group g = (Group) mGroupData.get(k);
                    mSelectedGroupNames.remove(g.getGroupName());
                    mSelectedGroupIDList.remove(g.getGroupId());

                    mSelectedConvIdInGroup = g.getGroupId();
                    mAdapter.setSelectedConvIdFriend(mSelectedConvIdInGroup);

                }
                mAdapter.setSelectedConvId(mSelectedAllIDList);
                mAdapter.notifyDataSetChanged();
                number = mSelectedAllIDList.size();
                _frinumber = String.format(Locale.US, ckfrinumber, number);
                mTvCheckFriendNumber.setText(_frinumber);
                break;

            default:
                break;
        }
    }
    /**
     * Alert whose message is STRID_051_031 formatted with shareLimit; its OK button only closes
     * it.
     */
    private void exceedLimitDialog(){
        DialogFactory.createAlertDialogWithOK(this, "", getString(R.string.STRID_051_031, shareLimit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    /**
     * True when the first character is a digit or the whole string is + followed by digits: "7up"
     * passes the first check, "+8613" the second, and "+86a" fails both. Callers must pass a
     * non-empty string, since the first character is read before any emptiness check.
     */
    public static boolean isStartWithNumber(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher("" + str.charAt(0));
        return isNum.matches() ? true : (!(TextUtils.isEmpty(str)) && java.util.regex.Pattern.matches("^\\+\\d+$", str));
    }
}
