/*
 * Lets the user pick friends and robot devices for a conversation, then returns the chosen names
 * and ids to the calling activity as joined strings. Loading runs on a HandlerThread. A load query
 * reads friend profiles, and the UI handler adds robot devices, marks existing members and builds
 * the selection strip. It then queues a search query, which runs an async filter over
 * mFreePPContacts and posts the sorted rows back for display. Both adapters share
 * mSelectedFriendIDList, which keeps the "+1" placeholder as its last entry while the user edits.
 * UI messages that arrive while the window is stopped are parked and replayed on resume.
 */
package com.elvefen.faces.android.ui.becomes;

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
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.FriendUiMessage;
import com.elvefen.faces.android.manager.message.MmsUiMessage;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.ui.base.BaseListActivity;
import com.elvefen.faces.android.ui.contact.FriendActivity;
import com.elvefen.faces.android.ui.contact.SearchFunctionUtils;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SelectFriendListActivity extends BaseListActivity implements ImageAsyncLoader.ImageLoadedCompleteDelayNotify,
		Handler.Callback {

	/**
	 * Points at the most recently created instance; it is assigned in onCreate and never cleared
	 * here.
	 */
	public static SelectFriendListActivity instance;

	public static final String INTENT_KEY_SELECTED_USER_NAMES = "selected_user_names";
	public static final String INTENT_KEY_SELECTED_USER_FREEPPIDS = "selected_user_freeppids";
	/**
	 * Placeholder id kept after the real picks so the grid shows an extra cell; grid clicks ignore
	 * it and refreshOKButton subtracts one for it.
	 */
	public static final String SELECTED_DEFAULT_HEADERIMG = "+1";
	public static final String INTENT_KEY_RESELECT_FLAG = "reselect_flag";
	public static final String INTENT_KEY_SELECTED_USER_NUMS = "selected_user_nums";
	public static final String INTENT_KEY_MAX_USER_NUMS = "max_user_nums";
    public static final String INTENT_KEY_EXIST_USER_NUMS = "exist_user_nums";
    public static final String INTENT_KEY_GROUP_ID = "group_id";
    public static final String KEY_NEW_CONV = "key.new.conv";
	private static final String TAG = "SelectFriendListActivity";
	/**
	 * what-code for messages that carry a freshly read item list from a background thread to
	 * processHandlerMsg.
	 */
	private static final int GET_FRIENDS_LIST_OK = 1000;
	/**
	 * Tokens handled by QueryHandlerThread: load reads all friend profiles, search runs
	 * SearchAsyncTask with the current search text.
	 */
	private static final int QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO = 1;
	private static final int QUERY_TYPE_SEARCH = 2;
	/**
	 * Pixel sizes read from dimens in initData; used both to size the grid and to compute the
	 * scroll distance of the selection strip.
	 */
	private int mGridViewWidth;
	private int mGridViewHSpecing;

	// UI component
	private ListView mListView;
	private GridView mGridView;
	private ImageButton mBackBtn;
	private TextView mNoDataTV;
	private LinearLayout mNoDataLayout;
	private ProgressBar mProgressBar;
	private SearchEditText mSearchEditText;
	private Button mOkBnt;
	private HorizontalScrollView mHScrollView;
	private LinearLayout mSelectedUserLinearLayout;

	// adapter and data
	private SelectFriendChatAdapter mAdapter;
	private SelectedUserChatAdapter mSelectedUserChatAdapter;
	/**
	 * Rows behind the list view; click positions index into this list, so it must be refilled
	 * whenever the adapter's list changes.
	 */
	private List<FriendProfile> mFriendData;
	/**
	 * Cache of all friend profiles, appended to by refreshView; searches read it instead of
	 * querying when it is non-null.
	 */
	private List<FriendProfile> mFriendProfileList;
	private Handler mUiHandler;
	/**
	 * Names are appended in the same order as the real ids, so a grid position addresses the same
	 * person in both lists.
	 */
	private List<String> mSelectedContactNames;
	private List<String> mSelectedFriendIDList;
	private NIMFriendManager mfriendManager;
	private QueryHandlerThread mQueryThread;
	private SearchAsyncTask m_searchAsyncTask;
	/**
	 * Pool of selectable profiles after robots are added and the conversation itself is dropped;
	 * the search task and the selected grid adapter both read it.
	 */
	private IndexedList mFreePPContacts;
	private String m_convId;
	/**
	 * In reselect mode existing members start selected and OK stays enabled even with nothing
	 * picked.
	 */
	private boolean m_reselectTag = false;
    /**
     * Profile with the fixed pid in new-conversation mode; it is pinned to the top of the list,
     * preselected, and clicks on it are ignored.
     */
    private FriendProfile mRulerProfile = null;
	/**
	 * Zero means no limit on how many members may be picked.
	 */
	private int mUserMaxCnt;
	private boolean mNewConv = false;
	private String name;
	private String selectFlag;
	/**
	 * Member ids passed in by the caller; in reselect mode each one is removed as it is turned
	 * into a selection, so the limit check does not count it twice.
	 */
	private List<String> mExistedContacts;

	/**
	 * True from onResume until onStop; while false, SelectContactHandler queues messages instead
	 * of handling them.
	 */
	private boolean mIsWinOpen = false;
	private List<Message> mPendingMsgs = new ArrayList<Message>();

	/**
	 * Reusable buffer of rows minus the conversation's own id; it is cleared and refilled before
	 * each setList call.
	 */
	List<FriendProfile> two = new ArrayList<FriendProfile>();

	private Comparator<IItem> friendComparator = new FriendActivity.ItemComparatorFriend();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_friend_list);
		instance = this;
		initUI();
		setListeners();
		resolveIntent(savedInstanceState, getIntent());
		initData();
	}

	private void resolveIntent(Bundle savedInstanceState, Intent data) {
		m_reselectTag = getIntent().getBooleanExtra(INTENT_KEY_RESELECT_FLAG, false);
		mUserMaxCnt = getIntent().getIntExtra(INTENT_KEY_MAX_USER_NUMS, 0);
        mNewConv = getIntent().getBooleanExtra(KEY_NEW_CONV, false);
        m_convId = data.getStringExtra(INTENT_KEY_GROUP_ID);
		name = data.getStringExtra("name");
		selectFlag = data.getStringExtra("selectFlag");

		String existedUsers = getIntent().getStringExtra(INTENT_KEY_EXIST_USER_NUMS);

		// An empty or missing extra gives an empty list, so later contains and size calls need no
		// null check.
		if (!TextUtils.isEmpty(existedUsers)) {
			mExistedContacts = ConvMsgUtil.parseProfileIds(existedUsers);
		} else {
			mExistedContacts = new ArrayList<String>();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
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
		// Unsubscribes from the avatar topic, pairing the subscribe in onResume, so avatar events
		// stop while paused.
		UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mIsWinOpen = false;
	}

	@Override
	protected void onDestroy() {
		// Quitting ends the worker looper; clearing the field lets startQuery create a new thread
		// if it is called again.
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
	public void onLoadImageCompleteDelayNotify(int topic, List<ImageResult> resultList) {
		switch (topic) {
		case ImageRequest.TYPE_REQ_IMAGE_BY_FREEPPID:
			mAdapter.notifyDataSetChanged();
			mSelectedUserChatAdapter.notifyDataSetChanged();
			break;
		}
	}

	// init UI components
	private void initUI() {
		RelativeLayout title = (RelativeLayout) findViewById(R.id.rl_title_bar);
		title.setBackgroundColor(ThemeUtils.getColorByIndex());

		TextView tv_title = (TextView) findViewById(R.id.title);
		tv_title.setText(getString(R.string.STRID_051_010));
		
		findViewById(R.id.menu_red_dot).setVisibility(View.GONE);
		
		ImageButton btn = (ImageButton) findViewById(R.id.btn_title_menu);
		btn.setVisibility(View.INVISIBLE);

		mBackBtn = (ImageButton) findViewById(R.id.btn_title_back);
		mBackBtn.setVisibility(View.VISIBLE);

		mListView = getListView();
		mNoDataTV = (TextView) findViewById(R.id.select_contact_emptyView);
		mNoDataLayout = (LinearLayout) findViewById(R.id.contact_empty_layout);
		mProgressBar = (ProgressBar) findViewById(R.id.loadingContactBar01);
		mSearchEditText = (SearchEditText) findViewById(R.id.searchEditText);

        mOkBnt = (Button) findViewById(R.id.mms_add_newsession);
        mOkBnt.setBackgroundColor(ThemeUtils.getColorByIndex());
        mOkBnt.setText(String.format(Locale.US, "%s(0)", getString(R.string.STRID_000_001)));
        mOkBnt.setEnabled(false);

		mHScrollView = (HorizontalScrollView) findViewById(R.id.h_scrollview);
		mSelectedUserLinearLayout = (LinearLayout) findViewById(R.id.selected_linearlayout);

		mGridView = (GridView) findViewById(R.id.selected_gridview);

	}

	/**
	 * Sizes the grid to one column per entry, placeholder included: with 2 picks plus the
	 * placeholder, 60 px cells and 10 px spacing, the width is 3 × 70 = 210 px. The scroll is sent
	 * through the handler so it runs after the new width is laid out.
	 */
	private void setGridViewParams(boolean scrollToEndOfList) {
		LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) mGridView.getLayoutParams();
		lp.width = mSelectedFriendIDList.size() * (mGridViewWidth + mGridViewHSpecing);
		mGridView.setLayoutParams(lp);
		mGridView.setNumColumns(mSelectedFriendIDList.size());
		if (scrollToEndOfList) {
			mUiHandler.sendEmptyMessage(MmsUiMessage.SELECTED_CONTACT_GRIDVIEW_LAST);
		}
	}

	// set listeners
	private void setListeners() {
		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The position is bounds-checked against the shared list; the fixed pid in a new
				// conversation and the placeholder cell are not removable.
				if (mSelectedFriendIDList != null && position < mSelectedFriendIDList.size()) {
					String pid = mSelectedFriendIDList.get(position);
                    if (mNewConv && "1f7b1ad7-4af4-4ac6-975e-56f06ac1bdca".equals(pid)) {
                        return;
                    }
					if (pid.equals(SELECTED_DEFAULT_HEADERIMG)) {
						// do nothing
					} else {
						// Removes by index from both parallel lists; refreshing mAdapter clears
						// that person's checkmark in the main list.
						mSelectedContactNames.remove(position);
						mSelectedFriendIDList.remove(position);
						mAdapter.notifyDataSetChanged();
						mSelectedUserChatAdapter.notifyDataSetChanged();
						setGridViewParams(false);
						refreshOKButton(m_reselectTag);
					}
				}

			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps toggle selection of the row at this position; the row's check icon is
				// updated directly and tinted with the theme color.
				if (mFriendData != null && position < mFriendData.size()) {
					ImageView check = (ImageView) view.findViewById(R.id.selectedimg);
					FriendProfile data = mFriendData.get(position);
                    if (mNewConv && "1f7b1ad7-4af4-4ac6-975e-56f06ac1bdca".equals(data.getPid())) {
                        return;
                    }
					if (mSelectedFriendIDList.contains(data.getPid())) {
						mSelectedContactNames.remove(data.getName());
						mSelectedFriendIDList.remove(data.getPid());
						check.setImageResource(R.drawable.message_management_btn_check_1_n);
						check.getDrawable().setColorFilter(ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);
						mSelectedUserChatAdapter.notifyDataSetChanged();
						setGridViewParams(false);
					} else { // check current Selected user nums if bigger than mUserMaxCnt
						// The count includes the placeholder entry and the existing members. With
						// max 5, 2 existing and ids [a, +1], 2+2+1 = 5 is allowed; with [a, b,
						// +1], 3+2+1 = 6 shows the toast.
						if (mUserMaxCnt != 0 && mSelectedFriendIDList.size() + mExistedContacts.size() + 1 > mUserMaxCnt) {
							Print.toast(getString(R.string.STRID_051_011));
							return;
						}
						// The placeholder is taken out and appended again after the new pid, so it
						// stays last.
						mSelectedFriendIDList.remove(SELECTED_DEFAULT_HEADERIMG);
						mSelectedFriendIDList.add(data.getPid());
						mSelectedFriendIDList.add(SELECTED_DEFAULT_HEADERIMG);
						mSelectedContactNames.add(data.getName());
						check.setImageResource(R.drawable.message_management_btn_check_1_h);

						check.getDrawable().setColorFilter(ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);
						mSelectedUserChatAdapter.notifyDataSetChanged();
						// Scrolls so the newly added avatar is in view at the end of the strip.
						setGridViewParams(true);
					}

					refreshOKButton(m_reselectTag);
				}
				return;
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				return;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				return;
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
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				searchFriendWithName(str);
			}
		});

		// OK button click
		mOkBnt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// The placeholder is removed before counting. In reselect mode an empty pick still
				// returns RESULT_OK, and the conversation's own id and name are appended last
				// before both lists are joined.
				mSelectedFriendIDList.remove(SELECTED_DEFAULT_HEADERIMG);
				if (mSelectedFriendIDList.size() > 0 || (mSelectedFriendIDList.size() == 0 && m_reselectTag)) {
					mSelectedFriendIDList.add(m_convId);
					mSelectedContactNames.add(name);
					String names = ConvMsgUtil.joinProfileIds(mSelectedContactNames);
					String freePPIds = ConvMsgUtil.joinProfileIds(mSelectedFriendIDList);
					data.putExtra(INTENT_KEY_SELECTED_USER_NAMES, names);
					data.putExtra(INTENT_KEY_SELECTED_USER_FREEPPIDS, freePPIds);
					setResult(RESULT_OK, data);
					finish();
				} else {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
	}

	/**
	 * Reads from the cache when present; otherwise it queries friend profiles and robot devices.
	 * Either way the result is sorted with friendComparator. It runs off the UI thread from
	 * searchFriendWithName.
	 */
	private List<IItem> getFriendListDatasFromDB() {

		List<IItem> sdata = new ArrayList<IItem>();
		if (mFriendProfileList != null) {
			sdata.addAll(mFriendProfileList);
		} else {
			List<FriendProfile> frinendData = mfriendManager.queryAllFriendsProfile(Util.getCurrentProfileId());

			// Query freepp Robot
			List<BaseDevice> devList = DeviceManager.getInstance().getDeviceListWithRobot();

			mFriendProfileList.addAll(frinendData);
			sdata.addAll(frinendData);
			sdata.addAll(devList);
		}
		Collections.sort(sdata, friendComparator);

		return sdata;

	}

	// init mFriendList data
	private void initData() {
		// The adapters get the live lists, so mutating them and calling notifyDataSetChanged is
		// how every view here is refreshed.
		mfriendManager = NIMFriendManager.getInstance();

		mUiHandler = new SelectContactHandler(this);

		mFriendData = new ArrayList<FriendProfile>();
		mFriendProfileList = new ArrayList<FriendProfile>();
		mSelectedContactNames = new ArrayList<String>();
		mSelectedFriendIDList = new ArrayList<String>();
		// The placeholder goes in before any pick, so the grid shows its extra cell from the
		// start.
		mSelectedFriendIDList.add(SELECTED_DEFAULT_HEADERIMG);
		mFreePPContacts = new IndexedList();

		mAdapter = new SelectFriendChatAdapter(this, mSelectedFriendIDList, mFriendData, mNewConv);

		mListView.setAdapter(mAdapter);
		mSelectedUserChatAdapter = new SelectedUserChatAdapter(this, mSelectedFriendIDList, mFreePPContacts);
		mGridView.setAdapter(mSelectedUserChatAdapter);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mGridViewWidth = (int) getResources().getDimension(R.dimen.selectuser_gridview_headerimage_width);
		mGridViewHSpecing = (int) getResources().getDimension(R.dimen.selectuser_gridview_horizontalspace);

		// The progress bar stays visible until refreshView hides it once the first search result
		// arrives.
		mProgressBar.setVisibility(View.VISIBLE);
		startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);
	}

	private void startQuery(int type) {
		// The worker thread is created lazily on first use and then reused for all later queries.
		if (mQueryThread == null) {
			mQueryThread = new QueryHandlerThread("QuerySelectContactListActivityThread");
			mQueryThread.start();
		}

		mQueryThread.startQuery(type);
	}

	/**
	 * With search text present, the filter is re-run so the typed keyword still applies; otherwise
	 * the list is rebuilt from the given rows without the conversation's own id.
	 */
	private void refreshFriendListDatasOnUI(List<FriendProfile> friendsProfileListUI) {
		hideProDlg();

		if (!TextUtils.isEmpty(mSearchEditText.getText())) {
			searchFriendWithName(mSearchEditText.getText().toString());
		} else {
			if (mAdapter == null) {
				startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);
			}

			if (two != null) {
				two.clear();
			}

			for (int i = 0; i < friendsProfileListUI.size(); i++) {
                if (!friendsProfileListUI.get(i).getItemId().equals(m_convId)) {
                	two.add(friendsProfileListUI.get(i));
				}
			}

			mFriendData.clear();
			mFriendData.addAll(two);
			mAdapter.setList(two);
			mAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * A non-empty keyword matches case-insensitively on the search name or alias. For example,
	 * "an" matches "Dana". Devices match on their alias, or on their item name when the alias is
	 * empty, and are added as their main robot wrapped in a FriendProfile. Devices without a main
	 * robot are skipped.
	 */
	public void searchFriendWithName(String keyword) {

		if (TextUtils.isEmpty(keyword)) {
			new Thread(new Runnable() {

				@Override
				public void run() {

					List<IItem> sdata = getFriendListDatasFromDB();
					Message msg = new Message();
					msg.what = GET_FRIENDS_LIST_OK;
					msg.obj = sdata;
					mUiHandler.sendMessage(msg);

				}
			}).start();
			return;
		}

		List<FriendProfile> allData = new ArrayList<FriendProfile>();
		if (mFriendProfileList != null) {
			allData.addAll(mFriendProfileList);
		} else {
			List<FriendProfile> frinendData = NIMFriendManager.getInstance().queryAllFriendsProfile(
					Util.getCurrentProfileId());
			allData = frinendData;
		}
		List<BaseDevice> devList = DeviceManager.getInstance().getDeviceListWithRobot();
		List<FriendProfile> filteredData = new ArrayList<FriendProfile>();
		for (FriendProfile freeppData : allData) {
			if (Util.getNameOrAliasForSearch(freeppData).toLowerCase().contains(keyword.toLowerCase())) {
				filteredData.add(freeppData);
			}
		}
		for (BaseDevice device : devList) {
			if (!TextUtils.isEmpty(device.getAlias())) {
				if (device.getAlias().toLowerCase().contains(keyword.toLowerCase())) {
					BaseRobot mainRobot = device.getMainRobot();
					if (mainRobot != null) {
						filteredData.add(new FriendProfile(mainRobot));
					}
				}
			} else {
				if (device.getItemName().toLowerCase().contains(keyword.toLowerCase())) {
					BaseRobot mainRobot = device.getMainRobot();
					if (mainRobot != null) {
						filteredData.add(new FriendProfile(mainRobot));
					}
				}

			}
		}
		mFriendData.clear();
		mFriendData.addAll(filteredData);
		// Sorted before the conversation id is dropped, so the adapter gets rows in comparator
		// order.
		Collections.sort(mFriendData, friendComparator);

		if (two != null) {
			two.clear();
		}

        for (int i = 0; i < mFriendData.size(); i++) {
            if (!mFriendData.get(i).getItemId().equals(m_convId)) {
            	two.add(mFriendData.get(i));
            }
        }

		mAdapter.setList(two);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Appends the rows to the profile cache and sorts them. In new-conversation mode the ruler is
	 * pulled out, the rest are sorted, and the ruler is put back at index 0.
	 */
	private void refreshView(List<FriendProfile> frinendData) {
		mFriendData.clear();
        if (frinendData != null && frinendData.size() > 0) {
			mFriendData.addAll(frinendData);
			mFriendProfileList.addAll(frinendData);

            // Put ruler in first.
            if (mNewConv && mRulerProfile != null) {
            	mFriendData.remove(mRulerProfile);
	            Collections.sort(mFriendData, friendComparator);
	            mFriendData.add(0, mRulerProfile);
            } else {
	            Collections.sort(mFriendData, friendComparator);
            }
        }

		mAdapter.notifyDataSetChanged();
		// Scrolls to the top through the handler, so it runs after the adapter change is applied.
		mUiHandler.sendEmptyMessage(MmsUiMessage.SCROLL_LISTVIEW_TOP);

		mProgressBar.setVisibility(View.GONE);
		// An empty result shows the no-data text; the other empty layout stays hidden in both
		// cases.
		if (mFriendData.size() == 0) {
			mNoDataTV.setVisibility(View.VISIBLE);
			mNoDataLayout.setVisibility(View.GONE);
		} else {
			mNoDataTV.setVisibility(View.GONE);
			mNoDataLayout.setVisibility(View.GONE);
		}
	}

	// handle handler msg
	void processHandlerMsg(Message msg) {
		switch (msg.what) {
		case GET_FRIENDS_LIST_OK:
			@SuppressWarnings("unchecked")
			List<FriendProfile> profile = (List<FriendProfile>) msg.obj;
			refreshFriendListDatasOnUI(profile);
			break;
		case MmsUiMessage.SELECTED_TOTAL_CONTACTS_DATA_FINISH:
			// The pool is rebuilt from scratch on every load, so repeated loads do not duplicate
			// entries.
			mFreePPContacts.clear();
			@SuppressWarnings("unchecked")
			List<FriendProfile> freeppsData = (List<FriendProfile>) msg.obj;

			// Robot devices are appended to the queried friend list in place as FriendProfile
			// rows.
			List<BaseDevice> devList = DeviceManager.getInstance().getDeviceListWithRobot();
			for (BaseDevice device : devList) {
				BaseRobot mainRobot = device.getMainRobot();
				if (mainRobot != null) {
					freeppsData.add(new FriendProfile(mainRobot));
				}

			}

			if (two != null) {
				two.clear();
			}

			for (int i = 0; i < freeppsData.size(); i++) {
                if (!freeppsData.get(i).getItemId().equals(m_convId)) {
                	two.add(freeppsData.get(i));
                }
            }

			// The placeholder is removed while existing members and the ruler are appended, then
			// re-added at the end below.
			mSelectedFriendIDList.remove(SELECTED_DEFAULT_HEADERIMG);
			if (two != null && two.size() > 0) {
				for (FriendProfile data : two) {
					// Existing members are left out of the pool entirely unless reselecting; when
					// reselecting they become preselected instead.
					if (mExistedContacts.contains(data.getPid())) {

						if (!m_reselectTag) {
							continue;
						} else {// add these exist contact as selected contact
							mSelectedContactNames.add(data.getName());
							mSelectedFriendIDList.add(data.getPid());
							mExistedContacts.remove(data.getPid());
						}

					}
                    // A profile of id type 23 with the fixed pid is held aside as the ruler rather
                    // than added to the pool in place.
                    if (mNewConv && Util.getIDType(data.getPid()) == 23
							&& "1f7b1ad7-4af4-4ac6-975e-56f06ac1bdca".equals(data.getPid())) {
                        mRulerProfile = data;
                    } else {
                        mFreePPContacts.add(data);
            		}
				}

			}

            // The ruler rejoins the pool last and is forced into the selection if it is not
            // already there.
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

			// Once the selection state is built, a search query fills the list using whatever text
			// is already typed.
			startQuery(QUERY_TYPE_SEARCH);
			break;
		case MmsUiMessage.SELECTED_CONTACT_QUERY_FINISH:
			@SuppressWarnings("unchecked")
			List<FriendProfile> freeppsDataSearch = (List<FriendProfile>) msg.obj;
			refreshView(freeppsDataSearch);
			break;

		case MmsUiMessage.SCROLL_LISTVIEW_TOP:
			mListView.setSelection(0);
			break;
		case MmsUiMessage.SELECTED_CONTACT_GRIDVIEW_LAST:
			// Scrolls so the last real pick sits at the right edge and the placeholder cell is
			// just off screen. With content 500, cell 60, spacing 10 and viewport 300, distance =
			// 130; a non-positive value means everything already fits.
			int distance = mSelectedUserLinearLayout.getMeasuredWidth() - mGridViewWidth - mGridViewHSpecing
					- mHScrollView.getMeasuredWidth();
			if (distance > 0) {
				mHScrollView.scrollTo(distance, 0);
			}
			break;
		default:
			break;
		}
	}

	boolean isWinOpen() {
		return mIsWinOpen;
	}

	@Override
	public boolean handleMessage(Message msg) {

		switch (msg.what) {
		case FriendUiMessage.MSG_REFRESH_FRIEND_WHAT:

			startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);
			break;
		case FilePushMessage.MSG_DOWNLOAD_AVATAR_WHAT:
			final String pid = msg.getData().getString("key.id");

			new File(AvatarManager.getAvatarThumbPath(pid));
			mListView.postDelayed(new Runnable() {

				public void run() {
					if (mSelectedFriendIDList.contains(pid)) {
						mSelectedUserChatAdapter.notifyDataSetChanged();
					}
					// Returns at the first matching row, so the list is redrawn at most once per
					// download.
					for (FriendProfile m : mFriendData) {
						if (pid.equals(m.getPid())) {
							mAdapter.notifyDataSetChanged();
							return;
						}
					}
				}
			}, 300);
			break;
		}

		return false;
	}

	public void runSearchTast(String keyword) {

		if (m_searchAsyncTask != null) {
			m_searchAsyncTask.cancel(true);
			m_searchAsyncTask = null;
		}

		m_searchAsyncTask = new SearchAsyncTask();
		m_searchAsyncTask.execute(keyword);
	}

	private void refreshOKButton(boolean reselectTag) {
		// Subtracts one for the placeholder: ids [a, b, +1] give a label count of 2.
		int length = mSelectedFriendIDList.size() - 1;
		mOkBnt.setText(String.format(Locale.US, "%s(%d)", getString(R.string.STRID_000_001), length));
        if (reselectTag) {
            mOkBnt.setEnabled(true);
        } else {
		    mOkBnt.setEnabled(length > 0);
        }
    }

	/**
	 * Copies the pool into a list in the background and filters it by keyword. The result is
	 * sorted on the UI thread, with the ruler pinned first in new-conversation mode, and handed to
	 * refreshView through the handler, so it is deferred if the window is closed.
	 */
	class SearchAsyncTask extends FreePPAsyncTask<String, Void, List<FriendProfile>> {

		@Override
		protected void onPostExecute(List<FriendProfile> result) {
			// refresh UI
            if (mNewConv && mRulerProfile != null) {
	            result.remove(mRulerProfile);
	            Collections.sort(result, friendComparator);
	            result.add(0, mRulerProfile);
            } else {
		        Collections.sort(result, friendComparator);
            }

			Print.i(TAG, "Task Find = " + result.size());
			Message msg = mUiHandler.obtainMessage();
			msg.what = MmsUiMessage.SELECTED_CONTACT_QUERY_FINISH;
			msg.obj = result;
			msg.sendToTarget();

			super.onPostExecute(result);
		}

		@Override
		protected List<FriendProfile> doInBackground(String... params) {

			Print.i(TAG, "Task Search = " + params[0]);
			List<FriendProfile> freppmodels = new ArrayList<FriendProfile>();
			Iterator<Indexable> iterator = mFreePPContacts.iterator();

			while (iterator.hasNext()) {
				Indexable ele = iterator.next();
				freppmodels.add((FriendProfile) ele);
			}

			return SearchFunctionUtils.searchFriend(freppmodels, params[0], false);
		}

	}

	/**
	 * The worker handler is created on first startQuery from this thread's looper. hasMessages
	 * keeps a token from being queued twice while one is still waiting.
	 */
	private class QueryHandlerThread extends HandlerThread implements Handler.Callback {
		private Handler mQuerHandler;

		public QueryHandlerThread(String name) {
			super(name);
		}

		public void startQuery(int token) {
			if (mQuerHandler == null) {
				mQuerHandler = new Handler(getLooper(), this);
			}

			boolean hasQuery = mQuerHandler.hasMessages(token);
			if (!hasQuery) {
				Message msg = mQuerHandler.obtainMessage();
				msg.what = token;
				msg.sendToTarget();
			}
		}

		/**
		 * A load runs the profile query on this worker thread. A search reads the current text and
		 * starts the async task from here.
		 */
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO:
				Message msg_send = mUiHandler.obtainMessage();
				msg_send.what = MmsUiMessage.SELECTED_TOTAL_CONTACTS_DATA_FINISH;
				List<FriendProfile> planeContacts = mfriendManager.queryAllFriendsProfile(Util.getCurrentProfileId());
				msg_send.obj = planeContacts;
				msg_send.sendToTarget();
				break;
			case QUERY_TYPE_SEARCH:
				String currentSerach = mSearchEditText.getText().toString().trim();

				runSearchTast(currentSerach);
				break;
			default:
				break;
			}

			return false;
		}

	}
	
	class SelectContactHandler extends Handler
	{
		private WeakReference<SelectFriendListActivity> mContext;
	
		/**
		 * Created in initData on the main thread; the no-argument Handler binds to that thread's
		 * looper, so processHandlerMsg runs on the UI thread.
		 */
		public SelectContactHandler(SelectFriendListActivity con) {
			super();
			mContext = new WeakReference<SelectFriendListActivity>(con);
	
		}
	
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
	
			if (mContext != null && mContext.get() != null) {
				SelectFriendListActivity instance = mContext.get();
				// Messages that arrive after onStop, when mIsWinOpen is false, are held and
				// replayed in onResume. The weak reference lets the activity be collected while messages are
				// pending.
				if (!instance.isWinOpen()) {
					// A copy is stored because the original message is recycled once dispatch
					// returns.
					instance.mPendingMsgs.add(Message.obtain(msg));
					return;
				}
				instance.processHandlerMsg(msg);
			}
		}
	
	}

}
