/*
 * Lets the user pick friends and the main robots of devices for a conversation, with the
 * candidates in a searchable list and the picks as a horizontal strip of avatar cells. The pick is
 * either returned as joined ids and names or used to invite new members into a group. Loading runs
 * on a HandlerThread that queries friend profiles and posts them to the UI handler. There, device
 * robots are merged in, existing members are seeded as picks, and a search is queued whose
 * AsyncTask result refills the list. Every UI-bound message passes through SelectContactHandler,
 * which holds messages while the window is stopped and lets onResume replay them. Picked ids are
 * one list handed to both adapters and always end in the SELECTED_DEFAULT_HEADERIMG placeholder;
 * names are kept in a parallel list.
 */
package com.elvefen.faces.android.ui.mms.conv;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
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

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.db.dao.Indexable;
import com.elvefen.faces.android.db.dao.IndexedList;
import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.BaseRobot;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.FriendUiMessage;
import com.elvefen.faces.android.manager.message.MmsUiMessage;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.ui.base.BaseListActivity;
import com.elvefen.faces.android.ui.contact.FriendActivity;
import com.elvefen.faces.android.ui.contact.SearchFunctionUtils;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.widget.SearchEditText;
import com.elvefen.faces.android.utility.FreePPAsyncTask;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Image-load notices refresh both adapters, and handleMessage receives the events of the topic
 * subscribed in onResume.
 */
public class SelectContactListActivity extends BaseListActivity
    implements ImageAsyncLoader.ImageLoadedCompleteDelayNotify, Handler.Callback {

    /**
     * Assigned in onCreate to the most recently created activity.
     */
    public static SelectContactListActivity instance;
    private static final String TAG = SelectContactListActivity.class.getSimpleName();

    private Button mOkBnt;
    /**
     * Picked ids in pick order, followed by SELECTED_DEFAULT_HEADERIMG as the final entry, so the
     * number of real picks is size minus one.
     */
    private List<String> mSelectedFriendIDList;
    public static final String INTENT_KEY_SELECTED_USER_FREEPPIDS = "selected_user_freeppids";
    public static final String INTENT_KEY_SELECTED_USER_NAMES = "selected_user_names";
    public static final String INTENT_KEY_SELECTED_USER_NUMS = "selected_user_nums";
    public static final String INTENT_KEY_EXIST_USER_NUMS = "exist_user_nums";
    public static final String INTENT_KEY_GROUP_ID = "group_id";
    public static final String INTENT_KEY_RESELECT_FLAG = "reselect_flag";
    public static final String INTENT_KEY_MAX_USER_NUMS = "max_user_nums";
    public static final String KEY_NEW_CONV = "key.new.conv";
    /**
     * Placeholder id kept as the last entry of mSelectedFriendIDList; taps on its grid cell are
     * ignored, and it is stripped before results are built.
     */
    public static final String SELECTED_DEFAULT_HEADERIMG = "+1";

    /**
     * Names parallel to the real ids in mSelectedFriendIDList, without a placeholder, so a grid
     * position indexes both lists alike.
     */
    private List<String> mSelectedContactNames;
    private HorizontalScrollView mHScrollView;
    private LinearLayout mSelectedUserLinearLayout;
    private GridView mGridView;
    private SelectedUserAdapter mSelectedUserAdapter;
    private String m_convId;
    /**
     * Cell width and horizontal spacing read from dimension resources; together they size the grid
     * and compute the scroll offset.
     */
    private int mGridViewWidth;
    private int mGridViewHSpecing;
    private ImageButton mBackBtn;
    /**
     * Reselect mode: existing members start picked, and OK stays enabled even with zero picks, so
     * every member can be cleared.
     */
    private boolean m_reselectTag = false;
    private SelectFriendListAdapter mAdapter;

    private TextView mNoDataTV;
    private LinearLayout mNoDataLayout;
    private ListView mListView;
    private ProgressBar mProgressBar;

    /**
     * Created lazily by startQuery and quit in onDestroy.
     */
    private QueryHandlerThread mQueryThread;
    private Handler mUiHandler;
    private NIMFriendManager mfriendManager;
    private SearchEditText mSearchEditText;
    private SearchAsyncTask m_searchAsyncTask;
    /**
     * Candidates after loading (friends plus device robots, minus excluded existing members);
     * SearchAsyncTask filters this and the grid adapter is given it.
     */
    private IndexedList mFreePPContacts;

    // friend data
    private List<FriendProfile> mFriendProfileList;
    /**
     * Rows currently shown by the list adapter; each refresh clears and refills it rather than
     * replacing the object.
     */
    private List<FriendProfile> mFriendData;
    /**
     * Ids already in the conversation, parsed from the intent; never null after resolveIntent,
     * which supplies an empty list when the extra is missing.
     */
    private List<String> mExistedContacts;
    private static final int GET_FRIENDS_LIST_OK = 1000;
    private String selectFlag;
    /**
     * Upper bound on members; 0 means no limit.
     */
    private int mUserMaxCnt;

    private static final int QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO = 1;
    private static final int QUERY_TYPE_SEARCH = 2;

    /**
     * True from onResume until onStop; while false, SelectContactHandler parks messages in
     * mPendingMsgs.
     */
    private boolean mIsWinOpen = false;
    private List<Message> mPendingMsgs = new ArrayList<Message>();

    /**
     * In a new conversation, the profile with the fixed id that is pinned to the top of the list
     * and cannot be unpicked.
     */
    private FriendProfile mRulerProfile = null;
    private boolean mNewConv = false;

    private Comparator<IItem> friendComparator = new FriendActivity.ItemComparatorFriend();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views must exist before listeners attach, and the intent must be read before initData,
        // because mNewConv is passed to the list adapter there.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mms_select_members);

        instance = this;

        initUI();
        setListeners();
        resolveIntent(savedInstanceState, getIntent());
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before replaying, so the re-sent copies are processed by the handler
        // rather than parked again.
        mIsWinOpen = true;
        for (Message pending : mPendingMsgs) {
            mUiHandler.sendMessage(pending);
        }
        mPendingMsgs.clear();
        UiEventCenter.subscribe("NIM_AVATAR_TOPIC", this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Avatar events are received only between onResume and onPause.
        UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared in onStop rather than onPause, so messages still reach the views while the
        // window is paused but visible.
        mIsWinOpen = false;
    }

    @Override
    protected void onDestroy() {
        // Setting the field to null lets a later startQuery build a fresh thread instead of using
        // a quit one.
        if (mQueryThread != null) {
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

    @Override
    public void onLoadImageCompleteDelayNotify(int arg0, List<ImageResult> arg1) {
        // Only results of images requested by id refresh the two adapters; other request types are
        // ignored.
        if (arg0 == ImageRequest.TYPE_REQ_IMAGE_BY_FREEPPID) {
            mAdapter.notifyDataSetChanged();
            mSelectedUserAdapter.notifyDataSetChanged();
        }
    }

    // /////////////////
    // Private methods
    private void initUI() {

        RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.rl_title_bar);
        titleBar.setBackgroundColor(ThemeUtils.getColorByIndex());

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.STRID_051_010));

        findViewById(R.id.menu_red_dot).setVisibility(View.GONE);
        ((ImageButton) findViewById(R.id.btn_title_menu)).setVisibility(View.INVISIBLE);

        mBackBtn = (ImageButton) findViewById(R.id.btn_title_back);
        mBackBtn.setVisibility(View.VISIBLE);
        mListView = (ListView) getListView();
        mNoDataTV = (TextView) findViewById(R.id.select_contact_emptyView);
        mNoDataLayout = (LinearLayout) findViewById(R.id.contact_empty_layout);
        mProgressBar = (ProgressBar) findViewById(R.id.loadingContactBar01);
        mSearchEditText = (SearchEditText) findViewById(R.id.searchEditText);
        mOkBnt = (Button) findViewById(R.id.mms_add_newsession);
        mOkBnt.setBackgroundColor(ThemeUtils.getColorByIndex());
        // The label starts at zero picks; refreshOKButton rewrites it as "label(n)" after every
        // change.
        mOkBnt.setText(String.format(Locale.US, "%s(%d)", getString(R.string.STRID_000_001), 0));
        mOkBnt.setEnabled(false);
        mHScrollView = (HorizontalScrollView) findViewById(R.id.h_scrollview);
        mSelectedUserLinearLayout = (LinearLayout) findViewById(R.id.selected_linearlayout);
        mGridView = (GridView) findViewById(R.id.selected_gridview);
    }

    private void setGridViewParams(boolean isMove) {
        // One column per entry, placeholder included, so the grid forms a single row as wide as
        // all cells. For example, three entries with 100-pixel cells and 20-pixel spacing give a
        // width of 360, and the HorizontalScrollView scrolls across it.
        ViewGroup.LayoutParams params = (LinearLayout.LayoutParams) mGridView.getLayoutParams();
        params.width = mSelectedFriendIDList.size() * (mGridViewWidth + mGridViewHSpecing);
        mGridView.setLayoutParams(params);
        mGridView.setNumColumns(mSelectedFriendIDList.size());
        // The scroll is posted through the UI handler instead of being done inline, so it runs
        // after this call returns and reads the measured widths then.
        if (isMove) {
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

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a stale position after the list has shrunk.
                if (mSelectedFriendIDList == null || position >= mSelectedFriendIDList.size()) {
                    return;
                }
                String id_remove = mSelectedFriendIDList.get(position);
                // In a new conversation the pinned profile stays picked.
                if (mNewConv && "1f7b1ad7-4af4-4ac6-975e-56f06ac1bdca".equals(id_remove)) {
                    return;
                }
                // Removal by position keeps names and ids aligned because the placeholder is last
                // and has no name entry.
                if (!id_remove.equals(SELECTED_DEFAULT_HEADERIMG)) {
                    mSelectedContactNames.remove(position);
                    mSelectedFriendIDList.remove(position);
                    mAdapter.notifyDataSetChanged();
                    mSelectedUserAdapter.notifyDataSetChanged();
                    setGridViewParams(false);
                    refreshOKButton(m_reselectTag);
                }

            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mFriendData == null || position >= mFriendData.size()) {
                    return;
                }
                ImageView imageView = (ImageView) view.findViewById(R.id.selectedimg);
                FriendProfile fpro = mFriendData.get(position);
                if (mNewConv && "1f7b1ad7-4af4-4ac6-975e-56f06ac1bdca".equals(fpro.getPid())) {
                    return;
                }
                // A tap toggles: a picked row is unpicked and its check icon reset; otherwise the
                // row is added, subject to the limit.
                if (mSelectedFriendIDList.contains(fpro.getPid())) {
                    mSelectedContactNames.remove(fpro.getName());
                    mSelectedFriendIDList.remove(fpro.getPid());
                    imageView.setImageResource(R.drawable.message_management_btn_check_1_n);
                    imageView.getDrawable().setColorFilter(ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);
                    mSelectedUserAdapter.notifyDataSetChanged();
                    setGridViewParams(false);
                } else {

                    // The size includes the placeholder, and 1 is added for the new pick. With a
                    // limit of 5, two existing members and two picks (size 3), 3 + 2 + 1 = 6
                    // exceeds 5, so the tap is refused.
                    if (mUserMaxCnt != 0 && mSelectedFriendIDList.size() + mExistedContacts.size() + 1 > mUserMaxCnt) {
                        Print.toast(getString(R.string.STRID_051_011));
                        return;
                    }
                    // The placeholder is removed and re-appended around the new id, so it stays
                    // the final entry.
                    mSelectedFriendIDList.remove(SELECTED_DEFAULT_HEADERIMG);
                    mSelectedFriendIDList.add(fpro.getPid());
                    mSelectedFriendIDList.add(SELECTED_DEFAULT_HEADERIMG);
                    mSelectedContactNames.add(fpro.getName());
                    imageView.setImageResource(R.drawable.message_management_btn_check_1_h);
                    imageView.getDrawable().setColorFilter(ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);
                    mSelectedUserAdapter.notifyDataSetChanged();
                    // Only additions scroll the strip to its end; removals resize it without
                    // scrolling.
                    setGridViewParams(true);

                }
                refreshOKButton(m_reselectTag);
            }

        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        mSearchEditText.setCursorVisible(false);
        mSearchEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSearchEditText.setCursorVisible(true);
            }
        });

        TextWatcher TextChange = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box reloads the full list on a background thread; any text filters at
                // once on the UI thread.
                searchFriendWithName(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        };
        mSearchEditText.addTextChangedListener(TextChange);

        mOkBnt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The placeholder is dropped before counting, so only real picks are joined into
                // the result.
                mSelectedFriendIDList.remove(SELECTED_DEFAULT_HEADERIMG);
                // Zero picks proceed only in reselect mode; otherwise the activity finishes with
                // RESULT_CANCELED.
                if (mSelectedFriendIDList.size() > 0 || (mSelectedFriendIDList.size() == 0 && m_reselectTag)) {
                    String contactNameStr = ConvMsgUtil.joinProfileIds(mSelectedContactNames);
                    String mStrFreepp_Ids = ConvMsgUtil.joinProfileIds(mSelectedFriendIDList);
                    intent.putExtra(INTENT_KEY_SELECTED_USER_NAMES, contactNameStr);
                    intent.putExtra(INTENT_KEY_SELECTED_USER_FREEPPIDS, mStrFreepp_Ids);

                    // With a selectFlag extra, nothing is returned. Only the value "1" together
                    // with a group found under m_convId shows a progress dialog and invites the
                    // parsed ids. Any other case returns without finishing.
                    if (selectFlag != null) {
                        Group group = GroupManager.getInstance().getCurrentGroups().get(m_convId);
                        List<String> freepp_idList = ConvMsgUtil.parseProfileIds(mStrFreepp_Ids);
                        if (group == null || !selectFlag.equals("1")) {
                            return;
                        } else {
                            DialogFactory.createProgressDlg(SelectContactListActivity.this, null).show();
                            GroupManager.getInstance().inviteNewMember(freepp_idList, m_convId);
                        }
                    } else {
                        // Without selectFlag, the caller receives the comma-joined names and ids
                        // under the two intent keys.
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }

            }
        });

    }

    private List<IItem> getFriendListDatasFromDB() {

        // the total FriendList
        List<IItem> totalAll = new ArrayList<IItem>();
        // The cached profile list (friends only, no devices) is preferred; the query branch runs
        // only when the cache field is null.
        if (mFriendProfileList != null) {
            totalAll.addAll(mFriendProfileList);
        } else {
            List<FriendProfile> friendList = mfriendManager.queryAllFriendsProfile(Util.getCurrentProfileId());

            // get device list
            List<BaseDevice> deviceList = DeviceManager.getInstance().getDeviceListWithRobot();
            // combine FriendList and deviceList
            mFriendProfileList.addAll(friendList);
            totalAll.addAll(friendList);
            totalAll.addAll(deviceList);
        }
        // sort by final name
        Collections.sort(totalAll, friendComparator);

        return totalAll;
    }

    private void resolveIntent(Bundle savedInstanceState, Intent intent) {
        // All options come from the launching intent; the savedInstanceState argument is not read
        // here.
        m_reselectTag = getIntent().getBooleanExtra(INTENT_KEY_RESELECT_FLAG, false);

        mUserMaxCnt = getIntent().getIntExtra(INTENT_KEY_MAX_USER_NUMS, 0);
        mNewConv = getIntent().getBooleanExtra(KEY_NEW_CONV, false);

        m_convId = intent.getStringExtra(INTENT_KEY_GROUP_ID);
        selectFlag = intent.getStringExtra("selectFlag");
        String data = getIntent().getStringExtra(INTENT_KEY_EXIST_USER_NUMS);
        if (!TextUtils.isEmpty(data)) {
            // The extra holds joined ids that parseProfileIds splits back into a list.
            mExistedContacts = ConvMsgUtil.parseProfileIds(data);
        } else {
            mExistedContacts = new ArrayList<String>();
        }
    }

    private void initData() {
        mfriendManager = NIMFriendManager.getInstance();
        // The handler is created on the UI thread here, before any query can post to it.
        mUiHandler = new SelectContactHandler(this);

        mFriendData = new ArrayList<FriendProfile>();
        mFriendProfileList = new ArrayList<FriendProfile>();

        mSelectedContactNames = new ArrayList<String>();
        mSelectedFriendIDList = new ArrayList<String>();
        // The placeholder is seeded first so the grid shows its add cell before any data loads.
        mSelectedFriendIDList.add(SELECTED_DEFAULT_HEADERIMG);
        mFreePPContacts = new IndexedList();

        // Both adapters are given the same list objects this activity mutates, and every mutation
        // is followed by notifyDataSetChanged.
        mAdapter = new SelectFriendListAdapter(this, mSelectedFriendIDList, mFriendData, mNewConv);
        mListView.setAdapter(mAdapter);

        mSelectedUserAdapter = new SelectedUserAdapter(this, mSelectedFriendIDList, mFreePPContacts);
        mGridView.setAdapter(mSelectedUserAdapter);

        // Calculate GridView width and HorizontalSpace
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Dimensions are converted to whole pixels, truncating any fraction.
        mGridViewWidth = (int) getResources().getDimension(R.dimen.selectuser_gridview_headerimage_width);
        mGridViewHSpecing = (int) getResources().getDimension(R.dimen.selectuser_gridview_horizontalspace);
        mProgressBar.setVisibility(View.VISIBLE);
        startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);

    }

    /**
     * The query thread is created and started lazily on first use.
     */
    private void startQuery(int query) {
        if (mQueryThread == null) {
            mQueryThread = new QueryHandlerThread("QuerySelectContactListActivityThread");
            mQueryThread.start();
        }
        mQueryThread.startQuery(query);

    }

    private void refreshFriendListDatasOnUI(List<FriendProfile> totalAll) {
        // Clears the shown rows before either branch refills them.
        mFriendData.clear();

        hideProDlg();

        // When the box holds text, the fresh full list is ignored and the current keyword is
        // filtered again, so the rows match what the user typed.
        if (!TextUtils.isEmpty(mSearchEditText.getText())) {
            // get keyword from mSearchEditText
            String keyword = mSearchEditText.getText().toString();
            // filter synchronously so the list reflects the keyword right away
            searchFriendWithName(keyword);
        } else {
            if (mAdapter == null) {
                startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);
            }
            // The same list is copied into mFriendData and also passed to setList.
            mFriendData.addAll(totalAll);

            // return result and notify list view.
            mAdapter.setList(totalAll);
            mAdapter.notifyDataSetChanged();
        }

    }

    public void searchFriendWithName(String word) {
        // An empty keyword does not filter; it reloads everything off the UI thread and posts
        // GET_FRIENDS_LIST_OK to refreshFriendListDatasOnUI.
        if (TextUtils.isEmpty(word)){
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    List<IItem> totalAll = getFriendListDatasFromDB();

                    Message msg = new Message();
                    msg.what = GET_FRIENDS_LIST_OK;
                    msg.obj = totalAll;

                    mUiHandler.sendMessage(msg);
                }
            }).start(); 
            
            return;
        }
        List<FriendProfile> totalFriendProfileList = new ArrayList<FriendProfile>();
        if (mFriendProfileList != null) {
            totalFriendProfileList.addAll(mFriendProfileList);
        } else {
            totalFriendProfileList = NIMFriendManager.getInstance().queryAllFriendsProfile(Util.getCurrentProfileId());
        }
        List<BaseDevice> deviceList = DeviceManager.getInstance().getDeviceListWithRobot();
        List<FriendProfile> totalProfileList = new ArrayList<FriendProfile>();

        // Matching is a case-insensitive substring test. For example, the keyword "Ann" becomes
        // "ann" and matches "Joanna" through "joanna".
        for (FriendProfile fpro : totalFriendProfileList) {
            String nameForSearch = Util.getNameOrAliasForSearch(fpro);
            String name = nameForSearch.toLowerCase();

            String word_lower = word.toLowerCase();

            if (name.contains(word_lower)) {
                totalProfileList.add(fpro);
            }
        }
        for (BaseDevice dvc : deviceList) {

            // A device matches on its alias when one is set, otherwise on its item name. Only
            // devices with a main robot are added, wrapped as FriendProfile.
            if (!TextUtils.isEmpty(dvc.getAlias())) {
                String alias = dvc.getAlias().toLowerCase();
                String word_lower = word.toLowerCase();
                if (alias.contains(word_lower)) {
                    BaseRobot robot = dvc.getMainRobot();
                    if (robot != null) {
                        totalProfileList.add(new FriendProfile(robot));
                    }
                }
            } else {
                String name = dvc.getItemName().toLowerCase();
                String word_lower = word.toLowerCase();
                if (name.contains(word_lower)) {
                    BaseRobot robot = dvc.getMainRobot();
                    if (robot != null) {
                        totalProfileList.add(new FriendProfile(robot));
                    }
                }
            }

        }

        // WARNING: mFriendData is used in adapter. we should clear data in it manually.
        mFriendData.clear();
        mFriendData.addAll(totalProfileList);
        // Sorting happens after devices are mixed in, so robots and friends interleave by the
        // comparator's order.
        Collections.sort(mFriendData, friendComparator);

        mAdapter.setList(mFriendData);
        mAdapter.notifyDataSetChanged();
    }

    private void refreshView(List<FriendProfile> result) {
        // Rows are replaced, not merged, on every search result.
        mFriendData.clear();
        if (result != null && result.size() > 0) {
            mFriendData.addAll(result);
            mFriendProfileList.addAll(result);
            // In a new conversation the pinned profile is removed, the rest sorted, and it is
            // reinserted at index 0, so it stays first regardless of name.
            if (mNewConv && mRulerProfile != null) {
                mFriendData.remove(mRulerProfile);
                Collections.sort(mFriendData, friendComparator);
                mFriendData.add(0, mRulerProfile);
            } else {
                Collections.sort(mFriendData, friendComparator);
            }
        }
        mAdapter.notifyDataSetChanged();
        // Scrolling is posted to the handler so it happens after the adapter change is handled.
        mUiHandler.sendEmptyMessage(MmsUiMessage.SCROLL_LISTVIEW_TOP);
        mProgressBar.setVisibility(View.GONE);
        // Both branches hide mNoDataLayout; only the text view toggles with emptiness.
        if (mFriendData.size() == 0) {
            mNoDataTV.setVisibility(View.VISIBLE);
            mNoDataLayout.setVisibility(View.GONE);
        } else {
            mNoDataTV.setVisibility(View.GONE);
            mNoDataLayout.setVisibility(View.GONE);
        }
    }

    /*
     * AsyncTask to search on background.
     */
    class SearchAsyncTask extends FreePPAsyncTask<String, Void, List<FriendProfile>> {
        @Override
        protected void onPostExecute(List<FriendProfile> result) {
            // Applies the same pin-to-top ordering as refreshView before handing the list over.
            if (mNewConv && mRulerProfile != null) {
                result.remove(mRulerProfile);
                Collections.sort(result, friendComparator);
                result.add(0, mRulerProfile);
            } else {
                Collections.sort(result, friendComparator);
            }

            Print.i(TAG, "Task Find = " + result.size());
            // The result goes through the UI handler instead of calling refreshView directly, so
            // it is held if the window is stopped.
            Message msg = mUiHandler.obtainMessage();
            msg.what = MmsUiMessage.SELECTED_CONTACT_QUERY_FINISH;
            msg.obj = result;
            msg.sendToTarget();
            super.onPostExecute(result);
        }

        @Override
        protected List<FriendProfile> doInBackground(String... params) {
            Print.i(TAG, "Task Search = " + params[0]);
            List<FriendProfile> friendList = new ArrayList<FriendProfile>();
            // A snapshot of the loaded candidates is copied into a list of FriendProfile for
            // SearchFunctionUtils.
            for (Indexable indexable : mFreePPContacts) {
                friendList.add((FriendProfile) indexable);
            }
            return SearchFunctionUtils.searchFriend(friendList, params[0], false);
        }

    }

    /*
     * HandlerThread that loads the freepp_friends information. The load operation may cost time,
     * so it runs on a separated thread to avoid UI blocking.
     */
    private class QueryHandlerThread extends HandlerThread implements Handler.Callback {

        private Handler mQuerHandler;

        public QueryHandlerThread(String name) {
            super(name);
        }

        public void startQuery(int query_type) {
            if (mQuerHandler == null) {
                // getLooper waits until the thread's looper is ready, so the handler is bound to
                // this thread and runs queries off the UI thread.
                mQuerHandler = new Handler(getLooper(), this);
            }
            // A query type that is already queued is not queued twice, so repeated refresh
            // requests collapse into one.
            if (!mQuerHandler.hasMessages(query_type)) {
                Message msg = mQuerHandler.obtainMessage();
                msg.what = query_type;
                msg.sendToTarget();
            }

        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO:
                    // The friend query runs on this thread; the list is then posted to the UI
                    // handler as SELECTED_TOTAL_CONTACTS_DATA_FINISH.
                    Message msgui = mUiHandler.obtainMessage();
                    msgui.what = MmsUiMessage.SELECTED_TOTAL_CONTACTS_DATA_FINISH;
                    // query the freepp_friend list
                    msgui.obj = mfriendManager.queryAllFriendsProfile(Util.getCurrentProfileId());
                    msgui.sendToTarget();
                    break;
                case QUERY_TYPE_SEARCH:
                    // The search key is the trimmed text of the box at the time this message is
                    // handled.
                    String searchKey = mSearchEditText.getText().toString().trim();
                    runSearchTast(searchKey);
                    break;
                default:
                    break;
            }
            // Returning false reports the message as unhandled; nothing follows it.
            return false;
        }
    }

    class SelectContactHandler extends Handler {
        private WeakReference<SelectContactListActivity> mContext;

        public SelectContactHandler(SelectContactListActivity act) {
            mContext = new WeakReference<SelectContactListActivity>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The weak reference lets messages arriving after the activity has been collected be
            // dropped.
            if (mContext != null && mContext.get() != null) {
                final SelectContactListActivity ac = mContext.get();

                // Messages arriving while the window is stopped are held and replayed in
                // onResume, so results from a load finishing in the background reach the views.
                if (ac.isWinOpen()) {
                    ac.processHandlerMsg(msg);
                } else {
                    // A copy is stored because the Looper recycles the original once dispatch
                    // returns.
                    ac.mPendingMsgs.add(Message.obtain(msg));
                }
            }
        }
    }

    /**
     * Runs only on the UI thread, after SelectContactHandler has confirmed the window is open.
     */
    void processHandlerMsg(Message msg) {
        switch (msg.what) {

            case MmsUiMessage.SELECTED_TOTAL_CONTACTS_DATA_FINISH:
                // friend list loaded
                mFreePPContacts.clear();

                List<FriendProfile> freepp_friends = (List<FriendProfile>) msg.obj;

                // get device list
                List<BaseDevice> deviceList = DeviceManager.getInstance().getDeviceListWithRobot();
                // Each device contributes its main robot, when present, as an extra profile
                // appended to the friend list.
                for (BaseDevice device : deviceList) {
                    BaseRobot robot = device.getMainRobot();
                    if (robot != null) {
                        freepp_friends.add(new FriendProfile(robot));
                    }
                }

                // The placeholder is taken off so seeded picks can be appended, then restored at
                // the end of either branch below.
                mSelectedFriendIDList.remove(SELECTED_DEFAULT_HEADERIMG);
                if (freepp_friends != null && freepp_friends.size() > 0) {
                    for (FriendProfile freepp_profile : freepp_friends) {

                        // Existing members are left out of the candidates unless in reselect mode.
                        // In that mode they are pre-picked and removed from mExistedContacts, so
                        // they are not counted twice against the limit.
                        if (mExistedContacts.contains(freepp_profile.getPid())) {
                            if (!m_reselectTag) {
                                continue;
                            } else {
                                mSelectedContactNames.add(freepp_profile.getName());
                                mSelectedFriendIDList.add(freepp_profile.getPid());

                                mExistedContacts.remove(freepp_profile.getPid());
                            }

                        }
                        // The profile with the fixed id, whose id type is 23, is held aside in a
                        // new conversation instead of being added in list order.
                        if (mNewConv && Util.getIDType(freepp_profile.getPid()) == 23
                            && "1f7b1ad7-4af4-4ac6-975e-56f06ac1bdca".equals(freepp_profile.getPid())) {
                            mRulerProfile = freepp_profile;
                        }else {
                            mFreePPContacts.add(freepp_profile);
                        }
                    }
                }
                
                // The held profile is appended to the candidates and picked once, even when it was
                // already seeded as an existing member.
                if (mNewConv && mRulerProfile != null) {
                    mFreePPContacts.add(mRulerProfile);
                    if (!mSelectedFriendIDList.contains(mRulerProfile.getPid())) {
                        mSelectedFriendIDList.add(mRulerProfile.getPid());
                        mSelectedContactNames.add(mRulerProfile.getName());
                    }
                    mSelectedFriendIDList.add(SELECTED_DEFAULT_HEADERIMG);
                } else {
                    mSelectedFriendIDList.add(SELECTED_DEFAULT_HEADERIMG);
                }
                setGridViewParams(true);
                refreshOKButton(m_reselectTag);

                // Filtering runs again with the current search text, so the list reflects both the
                // new data and the keyword.
                startQuery(QUERY_TYPE_SEARCH);

                break;
            case MmsUiMessage.SCROLL_LISTVIEW_TOP:
                mListView.setSelection(0);
                break;
            case MmsUiMessage.SELECTED_CONTACT_GRIDVIEW_LAST:
                // The offset is the strip width minus one cell and spacing minus the visible
                // width. For example, 900 - 100 - 20 - 600 gives 180; zero or less means
                // everything already fits, so nothing scrolls.
                int scrollX = mSelectedUserLinearLayout.getMeasuredWidth() - mGridViewWidth - mGridViewHSpecing
                    - mHScrollView.getMeasuredWidth();
                if (scrollX > 0) {
                    mHScrollView.scrollTo(scrollX, 0);
                }
                break;
            case MmsUiMessage.SELECTED_CONTACT_QUERY_FINISH: {
                List<FriendProfile> result = (List<FriendProfile>) msg.obj;
                refreshView(result);
            }
                break;
            case GET_FRIENDS_LIST_OK: {

                List<IItem> totalAll =  (List<IItem>)msg.obj;
                // The double cast relabels the posted item list as profiles without converting its
                // elements.
                refreshFriendListDatasOnUI((List<FriendProfile>) (Object) totalAll);

            }
                break;

            default:
                break;
        }
    }

    /**
     * Read by SelectContactHandler to decide between processing and parking a message.
     */
    boolean isWinOpen() {
        return mIsWinOpen;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Handles events delivered through the UiEventCenter subscription, separate from
        // SelectContactHandler's messages.
        switch (msg.what) {

            case 9170010: {
                // newly saved Avatar
                Bundle bundle = msg.getData();
                // The event bundle carries the profile id under "key.id".
                final String pid = bundle.getString("key.id");
                String aid = AvatarManager.getAvatarThumbPath(pid);

                File file = new File(aid);

                // The refresh is delayed by 300 ms on the list view's queue. The strip updates
                // only if the id is picked, and the list only if the id is shown; the first match
                // breaks the loop, since one notify redraws the whole list.
                mListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mSelectedFriendIDList.contains(pid)) {
                            mSelectedUserAdapter.notifyDataSetChanged();
                        }

                        for (FriendProfile fpro : mFriendData) {
                            if (pid.equals(fpro.getPid())) {
                                mAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }, 300);
            }
            break;
            case FriendUiMessage.MSG_REFRESH_FRIEND_WHAT: {
                // A friend-refresh event reloads through the query thread; the queued-message
                // check drops it if a load is already pending.
                startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);
            }
                break;
            default:
                ;
        }
        return false;
    }

    public void runSearchTast(String key) {
        // Any running search task is cancelled and replaced, so at most one search task is
        // referenced at a time.
        if (m_searchAsyncTask != null) {
            m_searchAsyncTask.cancel(true);
            m_searchAsyncTask = null;
        }
        m_searchAsyncTask = new SearchAsyncTask();
        m_searchAsyncTask.execute(key);
    }

    /**
     * The parameter shadows the selectFlag field; every caller passes m_reselectTag.
     */
    private void refreshOKButton(boolean selectFlag) {
        // Subtracts the placeholder. For example, two picks give a size of 3 and a count of 2.
        int count = mSelectedFriendIDList.size() - 1;
        mOkBnt.setText(String.format(Locale.US, "%s(%d)", getString(R.string.STRID_000_001), count));
        // In reselect mode OK is always enabled, so the user can confirm an empty pick; otherwise
        // it needs at least one pick.
        if (selectFlag) {
            mOkBnt.setEnabled(true);
        } else {
            mOkBnt.setEnabled(count > 0);
        }
    }
}
