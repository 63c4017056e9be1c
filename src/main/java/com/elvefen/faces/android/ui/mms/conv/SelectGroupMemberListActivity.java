/*
 * Lets the user pick members of one group, named by the group id extra, and either returns the
 * picks to the caller or, with selectFlag "2", hands them to GroupManager.deleteMember. A
 * background HandlerThread collects the group's members, leaving out the current profile, and
 * posts them to the UI handler. The UI handler stores them in mFreePPContacts and starts a search.
 * The search task filters that list by the search box text and posts the sorted matches back to
 * the list view. Picks live in mSelectedFriendIDList, which is kept ending with the "+1"
 * placeholder and is shared by the list adapter and the horizontal grid of selected users. UI
 * messages that arrive while the window is not open are buffered and replayed in onResume.
 */
package com.elvefen.faces.android.ui.mms.conv;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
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
import com.elvefen.faces.android.db.dao.IndexedList;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.entity.nim.GroupMemberSetting;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.FriendUiMessage;
import com.elvefen.faces.android.manager.message.MmsUiMessage;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.system.Freepp;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gets image-load notices through ImageAsyncLoader and receives topic events through
 * Handler.Callback.
 */
public class SelectGroupMemberListActivity extends BaseListActivity implements ImageAsyncLoader.ImageLoadedCompleteDelayNotify, Handler.Callback
{
	private static final String TAG = SelectGroupMemberListActivity.class.getSimpleName();
	public static final String INTENT_KEY_RESELECT_FLAG = "reselect_flag";
	public static final String INTENT_KEY_MAX_USER_NUMS = "max_user_nums";
	public static final String INTENT_KEY_SELECTED_USER_NAMES = "selected_user_names";
	public static final String INTENT_KEY_SELECTED_USER_NUMS = "selected_user_nums";
	public static final String INTENT_KEY_SELECTED_USER_FREEPPIDS = "selected_user_freeppids";
	public static final String INTENT_KEY_SELECT_NEW_ADMIN_FLAG = "select_new_admin_flag";
	public static final String SELECTED_DEFAULT_HEADERIMG = "+1";
	public static final String INTENT_KEY_GROUP_ID = "group_id";
	/**
	 * Points at the most recently created instance; assigned in onCreate.
	 */
	public static SelectGroupMemberListActivity instance = null;
	
	private String mRulePeopleID = "8ce6adeb-e795-4630-9769-7d479e04a8de";

	private ListView mListView;
	private Handler mUiHandler;

	private SelectFriendListAdapter mAdapter;
	private List<FriendProfile> mFriendData;
	private SelectedUserAdapter mSelectedUserAdapter;

	private LinearLayout mNoDataLayout;
	private TextView mNoDataTV;
	private ProgressBar mProgressBar;
	private SearchEditText mSearchEditText;
	private ImageButton mBackBtn;
	private Button mOkBnt;
	private HorizontalScrollView mHScrollView;
	private LinearLayout mSelectedUserLinearLayout;
	private GridView mGridView;
	/**
	 * True only between onResume and onStop; the UI handler holds its messages while this is
	 * false and replays them in onResume.
	 */
	private boolean mIsWinOpen = false;
	/**
	 * Copies of UI handler messages that arrived while mIsWinOpen was false; onResume sends them
	 * again in arrival order and then empties the list.
	 */
	private List<Message> mPendingMsgs = new ArrayList<Message>();
	private NIMFriendManager mfriendManager;

	/**
	 * Names of the picked members, in the same order as the ids in mSelectedFriendIDList before
	 * its trailing placeholder, so one index addresses the same member in both lists.
	 */
	private List<String> mSelectedContactNames;
	/**
	 * Profile ids of picked members followed by the SELECTED_DEFAULT_HEADERIMG placeholder; the
	 * same list object goes to both adapters, and the number of picks is size() - 1.
	 */
	private List<String> mSelectedFriendIDList;

	/**
	 * When true, the OK button stays enabled with zero picks, and confirming with none still
	 * returns RESULT_OK.
	 */
	private boolean m_reselectTag = false;
	/**
	 * Limit on picks plus existing contacts, read from the intent; 0 turns the limit check off.
	 */
	private int mUserMaxCnt;
	private int mGridViewWidth;
	private int mGridViewHSpecing;
	/**
	 * Group id from the intent; it keys every GroupManager lookup and is sent back in the result.
	 */
	private String m_convId;
	private SearchAsyncTask m_searchAsyncTask;
	private boolean toSelectNewAdmin = false;
	private List<String> mExistedContacts; // for already added friends;
	/**
	 * Raw "selectFlag" extra: when null the picks are returned through setResult, and when "2"
	 * with a known group they are passed to deleteMember.
	 */
	private String selectFlag;

	/**
	 * Every loaded member of the group; searches filter this list and the selected-user grid
	 * adapter reads it.
	 */
	private IndexedList mFreePPContacts;

	/**
	 * Created lazily by startQuery and quit in onDestroy.
	 */
	private QueryHandlerThread mQueryThread = null;
	/**
	 * These query types also serve as message codes on the query thread's handler.
	 */
	private static final int QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO = 1;
	private static final int QUERY_TYPE_SEARCH = 2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mms_select_members);
		instance = this;

		// Order matters: setListeners needs the views from initUI, and initData starts the first
		// load, which needs the group id that resolveIntent reads.
		initUI();
		setListeners();
		resolveIntent(savedInstanceState, getIntent());
		initData();
		showSelectNewAdminDialog();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mIsWinOpen = true;
		// mIsWinOpen is set first, so the handler processes these replayed messages instead of
		// buffering them again.
		for (Message pending : mPendingMsgs)
			mUiHandler.sendMessage(pending);
		mPendingMsgs.clear();
		// Paired with the unsubscribe in onPause, so topic events reach handleMessage only while
		// the activity is resumed.
		UiEventCenter.subscribe("NIM_AVATAR_TOPIC", this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		mIsWinOpen = false;
	}

	@Override
	protected void onDestroy()
	{
		if (mQueryThread != null)
		{
			// Quitting the looper drops any queries still queued on the thread.
			mQueryThread.quit();
			mQueryThread = null;
		}
		super.onDestroy();
	}

	@Override
	protected void finalize() throws Throwable
	{
		Print.d(TAG, "finalize -- executed.");
		super.finalize();
	}
	
	@Override
	public void onLoadImageCompleteDelayNotify(int token, List<ImageResult> params)
	{
		switch (token)
		{
		// Avatars requested by profile id may appear in either the list or the grid, so both
		// adapters are refreshed.
		case ImageRequest.TYPE_REQ_IMAGE_BY_FREEPPID:
			mAdapter.notifyDataSetChanged();
			mSelectedUserAdapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
	}

	private void initUI()
	{
		((RelativeLayout) findViewById(R.id.rl_title_bar)).setBackgroundColor(ThemeUtils.getColorByIndex());
		((TextView) findViewById(R.id.title)).setText(getString(R.string.STRID_051_010));
		((ImageButton) findViewById(R.id.btn_title_menu)).setVisibility(View.INVISIBLE);
		mBackBtn = ((ImageButton) findViewById(R.id.btn_title_back));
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
	 * Sizes the grid to one cell per entry, placeholder included: with two picks (three entries),
	 * a 60-pixel cell and 10-pixel spacing, the grid is 3 * 70 = 210 pixels wide with three
	 * columns.
	 */
	private void setGridViewParams(boolean isNeedScroll)
	{
	
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mGridView.getLayoutParams();
		param.width = mSelectedFriendIDList.size() * (mGridViewWidth + mGridViewHSpecing);
		mGridView.setLayoutParams(param);
		mGridView.setNumColumns(mSelectedFriendIDList.size());
		// scroll the selected strip to its end
		if (isNeedScroll)
			mUiHandler.sendEmptyMessage(MmsUiMessage.SELECTED_CONTACT_GRIDVIEW_LAST);
	}

	private void setListeners()
	{
		mBackBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				SelectGroupMemberListActivity.this.finish();
			}
		});
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (mSelectedFriendIDList == null || position >= mSelectedFriendIDList.size())
					return;
				else if (!mSelectedFriendIDList.get(position).equals(SELECTED_DEFAULT_HEADERIMG))
				{
					mSelectedContactNames.remove(position);
					mSelectedFriendIDList.remove(position);
					mAdapter.notifyDataSetChanged();
					mSelectedUserAdapter.notifyDataSetChanged();
					setGridViewParams(false);
					refreshOKButton(m_reselectTag);
				}
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (mFriendData == null || position >= mFriendData.size())
					return;

				ImageView checkImage = (ImageView) view.findViewById(R.id.selectedimg);
				FriendProfile item = mFriendData.get(position);

				// A second tap on a picked row unpicks it, removing its name and id by value.
				if (mSelectedFriendIDList.contains(item.getPid()))
				{
					mSelectedContactNames.remove(item.getName());
					mSelectedFriendIDList.remove(item.getPid());
					checkImage.setImageResource(R.drawable.message_management_btn_check_1_n);
					checkImage.getDrawable().setColorFilter(ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);
					mSelectedUserAdapter.notifyDataSetChanged();
					setGridViewParams(false);
				}
				else
				{
					// A mUserMaxCnt of 0 skips this check; the sum counts the list's placeholder
					// entry as well as the new pick and the existing contacts.
					if ((mUserMaxCnt != 0)
							&& (mSelectedFriendIDList.size() + mExistedContacts.size() + 1 > mUserMaxCnt))
					{
						Print.toast(getString(R.string.STRID_051_011));
						return;
					}
					// Removing the placeholder and adding it back after the new id keeps it the
					// last entry.
					mSelectedFriendIDList.remove(SELECTED_DEFAULT_HEADERIMG);
					mSelectedFriendIDList.add(item.getPid());
					mSelectedFriendIDList.add(SELECTED_DEFAULT_HEADERIMG);
					mSelectedContactNames.add(item.getName());
					checkImage.setImageResource(R.drawable.message_management_btn_check_1_h);
					checkImage.getDrawable().setColorFilter(ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);
					mSelectedUserAdapter.notifyDataSetChanged();
					setGridViewParams(true);
				}
				// The pick count has changed either way, so the OK label and enabled state are
				// updated.
				refreshOKButton(m_reselectTag);
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}
		});
		mSearchEditText.setCursorVisible(false);
		mSearchEditText.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mSearchEditText.setCursorVisible(true);

			}
		});

		mSearchEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Each edit asks for a search; the query thread drops the request if a search is
				// already waiting in its queue.
				startQuery(QUERY_TYPE_SEARCH);
			}
		});
		mOkBnt.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				showDeleteGroupFriendDialog();
			}
		});
	}

	private void showDeleteGroupFriendDialog()
	{
		// Confirming runs DeleteGroupFriend; the cancel button has no listener.
		AlertDialog alertDialog = DialogFactory.createAlertDialogWithOKAndCancel(this, "",
				getString(R.string.STRID_050_156), null, null, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						DeleteGroupFriend();
					}
				}, null);

		if (alertDialog != null)
			alertDialog.show();
	}

	private AlertDialog DeleteRuleRemind(String key)
	{
		return key.equals(mRulePeopleID) ? new AlertDialog.Builder(this).setTitle("")
				.setMessage(getString(R.string.STRID_050_151_1)).setPositiveButton(getString(R.string.STRID_000_001), null).show() : null;
	}

	/**
	 * Strips the placeholder, then goes on when there is at least one pick, or none in re-select
	 * mode; otherwise it finishes with RESULT_CANCELED. Names and ids are joined with
	 * ConvMsgUtil.joinProfileIds into the result extras.
	 */
	private void DeleteGroupFriend()
	{
		Intent intent = new Intent();
		mSelectedFriendIDList.remove("+1");
		if (mSelectedFriendIDList.size() > 0 || (mSelectedFriendIDList.size() == 0 && m_reselectTag))
		{
			String selectedNames = ConvMsgUtil.joinProfileIds(mSelectedContactNames);
			String selectedFreePPIDs = ConvMsgUtil.joinProfileIds(mSelectedFriendIDList);
			intent.putExtra(INTENT_KEY_SELECTED_USER_NAMES, selectedNames);
			intent.putExtra(INTENT_KEY_SELECTED_USER_FREEPPIDS, selectedFreePPIDs);
			intent.putExtra(INTENT_KEY_GROUP_ID, m_convId);
			// With a selectFlag set, the activity is not finished here: only flag "2" with a group
			// known to GroupManager acts, showing a progress dialog and passing the ids to
			// deleteMember.
			if(selectFlag != null){
				Group currentGroup = (Group) GroupManager.getInstance().getCurrentGroups().get(m_convId);
				// The ids are parsed back out of the joined string built just above.
				List<String> listGroupFriend = ConvMsgUtil.parseProfileIds(selectedFreePPIDs);
				if(currentGroup != null)
				{
					if(selectFlag.equals("2")){
						DialogFactory.createProgressDlg(this, null).show();
						GroupManager.getInstance().deleteMember(listGroupFriend, m_convId);
					}
				}
			}else{
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		else
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Reads every launch option; a missing extra gives false, 0 or null.
	 */
	private void resolveIntent(Bundle savedInstanceState, Intent intent)
	{
		// if re-select user, the flag will be true
		m_reselectTag = intent.getBooleanExtra(INTENT_KEY_RESELECT_FLAG, false);
		mUserMaxCnt = intent.getIntExtra(INTENT_KEY_MAX_USER_NUMS, 0);
		m_convId = intent.getStringExtra(INTENT_KEY_GROUP_ID);
		toSelectNewAdmin = intent.getBooleanExtra(INTENT_KEY_SELECT_NEW_ADMIN_FLAG, false);
		// Starts empty; members listed here are treated specially when the member list loads.
		mExistedContacts = new ArrayList<String>();
		selectFlag = intent.getStringExtra("selectFlag");
	}

	private void initData()
	{

		mfriendManager = NIMFriendManager.getInstance();

		// Created on the main thread, so processHandlerMsg runs on the UI thread.
		mUiHandler = new SelectGrouopMemberHandler(SelectGroupMemberListActivity.this);

		mFriendData = new ArrayList<FriendProfile>();

		mSelectedContactNames = new ArrayList<String>();
		mSelectedFriendIDList = new ArrayList<String>();
		// The placeholder is added before either adapter gets the list, so the list starts out as
		// just the placeholder.
		mSelectedFriendIDList.add(SELECTED_DEFAULT_HEADERIMG);

		mFreePPContacts = new IndexedList();
		mAdapter = new SelectFriendListAdapter(this, 
				mSelectedFriendIDList, mFriendData, 
				false);
		mListView.setAdapter(mAdapter);

		mSelectedUserAdapter = new SelectedUserAdapter(this, 
				mSelectedFriendIDList, mFreePPContacts);
		mGridView.setAdapter(mSelectedUserAdapter);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Cached for setGridViewParams and for the scroll offset in processHandlerMsg.
		mGridViewWidth = (int) getResources().getDimension(R.dimen.selectuser_gridview_headerimage_width);
		mGridViewHSpecing = (int) getResources().getDimension(R.dimen.selectuser_gridview_horizontalspace);

		mProgressBar.setVisibility(View.VISIBLE);
		// The progress bar stays visible until refreshView handles the first search result.
		startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);
	}

	private void showSelectNewAdminDialog()
	{
		// The notice is shown only when the caller asked for a new admin to be chosen.
		if (toSelectNewAdmin)
		{
			AlertDialog alertDialog = DialogFactory.createAlertDialogWithOK(this, null, 
					Freepp.context.getString(R.string.STRID_050_103), null);

			if (alertDialog != null)
			{
				alertDialog.show();
			}
		}
	}

	/**
	 * Starts the query thread on first use; later calls reuse it.
	 */
	private void startQuery(int queryType)
	{
		if (mQueryThread == null)
		{
			mQueryThread = new QueryHandlerThread(
					"QuerySelectGroupMemberListActivityThread");
			mQueryThread.start();
		}

		mQueryThread.startQuery(queryType);
	}

	/**
	 * The parameter shadows the field of the same name: the field is cleared, then refilled from
	 * the argument and sorted with FriendActivity.ItemComparatorFriend. A null or empty argument
	 * leaves the list empty and shows the no-data text.
	 */
	private void refreshView(List<FriendProfile> mFriendData)
	{
		this.mFriendData.clear();
		if (mFriendData != null && mFriendData.size() > 0)
		{
			this.mFriendData.addAll(mFriendData);
			Collections.sort(this.mFriendData, new FriendActivity.ItemComparatorFriend());
		}
		mAdapter.notifyDataSetChanged();
		mUiHandler.sendEmptyMessage(MmsUiMessage.SCROLL_LISTVIEW_TOP);
		mProgressBar.setVisibility(View.GONE);
		if (this.mFriendData.size() == 0)
		{
			mNoDataTV.setVisibility(View.VISIBLE);
			mNoDataLayout.setVisibility(View.GONE);
		}
		else
		{
			mNoDataTV.setVisibility(View.GONE);
			mNoDataLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Called by the UI handler only while the window is open.
	 */
	void processHandlerMsg(Message msg)
	{
		switch (msg.what)
		{
		case MmsUiMessage.SCROLL_LISTVIEW_TOP:
			mListView.setSelection(0);
			break;
		case MmsUiMessage.SELECTED_CONTACT_QUERY_FINISH:
			refreshView((List<FriendProfile>) msg.obj);
			break;
		case MmsUiMessage.SELECTED_CONTACT_GRIDVIEW_LAST:
			// With a 500-pixel strip, a 60-pixel cell, 10-pixel spacing and a 300-pixel scroll
			// view, widthdis is 500 - 60 - 10 - 300 = 130, so the view scrolls to x = 130; a zero
			// or negative result leaves it where it is.
			int widthdis = mSelectedUserLinearLayout.getMeasuredWidth() - mGridViewWidth - mGridViewHSpecing - mHScrollView.getMeasuredWidth();
			if (widthdis > 0)
				mHScrollView.scrollTo(widthdis, 0);
			break;
		case MmsUiMessage.SELECTED_TOTAL_CONTACTS_DATA_FINISH:
			mFreePPContacts.clear();
			List<FriendProfile> data = (List<FriendProfile>) msg.obj;
			// The placeholder comes off while members are added and goes back on afterwards, so it
			// stays the last entry.
			mSelectedFriendIDList.remove(SELECTED_DEFAULT_HEADERIMG);

			if (data != null && data.size() > 0)
			{
				Iterator<FriendProfile> it = data.iterator();
				while (it.hasNext())
				{
					FriendProfile friendProfile = it.next();
					// A member found in mExistedContacts is moved into the picks and taken out of
					// mExistedContacts, so the limit check does not count it twice.
					if (mExistedContacts.contains(friendProfile.getPid()))
					{
						// exclude already selected contacts if no re-select
						// flag
						if (!m_reselectTag)
							continue;

						// add profileId and name to the selected mSelectedFriendIDList
						mSelectedContactNames.add(friendProfile.getName());
						mSelectedFriendIDList.add(friendProfile.getPid());
						mExistedContacts.remove(friendProfile.getPid());
					}
					mFreePPContacts.add(friendProfile);
				}

			}
			mSelectedFriendIDList.add(SELECTED_DEFAULT_HEADERIMG);
			setGridViewParams(true);
			refreshOKButton(m_reselectTag);
			// The new member set reaches the list view only through this search, which uses the
			// current search text.
			startQuery(QUERY_TYPE_SEARCH);
			break;

		default:
			break;
		}
	}

	boolean isWinOpen()
	{
		return mIsWinOpen;
	}

	

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case FriendUiMessage.MSG_REFRESH_FRIEND_WHAT:
			startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);
			break;
		// The event carries a profile id under "key.id"; after 300 ms the grid is refreshed if
		// that id is picked, and the list is refreshed if the id is among the shown results.
		case 9170010:
			final String pid = msg.getData().getString("key.id");
			File thumbFile = new File(AvatarManager.getAvatarThumbPath(pid));
			mListView.postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					if (mSelectedFriendIDList.contains(pid))
					{
						mSelectedUserAdapter.notifyDataSetChanged();
					}
					for (FriendProfile friendProfile : mFriendData)
					{
						if (pid.equals(friendProfile.getPid()))
						{
							mAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}, 300);
			break;

		default:
			break;
		}

		return false;
	}

	/**
	 * Reaches the activity through a WeakReference and drops the message once that reference is
	 * empty.
	 */
	class SelectGrouopMemberHandler extends Handler
	{
		private WeakReference<SelectGroupMemberListActivity> mContext;

		public SelectGrouopMemberHandler(SelectGroupMemberListActivity context)
		{
			mContext = new WeakReference<SelectGroupMemberListActivity>(context);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (null == mContext || null == mContext.get())
				return;

			SelectGroupMemberListActivity context = mContext.get();
			if (!context.isWinOpen())
			{
				// Message.obtain(msg) makes a copy because the original message is recycled once
				// dispatch returns.
				context.mPendingMsgs.add(Message.obtain(msg));
				return;
			}
			context.processHandlerMsg(msg);

		}
	}

	/**
	 * Runs member loading and search starts off the UI thread, through a Handler on this thread's
	 * own looper.
	 */
	private class QueryHandlerThread extends HandlerThread implements
	Handler.Callback
	{

		private Handler mQuerHandler;

		public QueryHandlerThread(String name)
		{
			super(name);
		}

		public void startQuery(int queryType)
		{
			// getLooper returns a looper only after the thread has started, which the outer
			// startQuery does before its first call.
			if (mQuerHandler == null)
			{
				mQuerHandler = new Handler(getLooper(), this);
			}

			// A query type already waiting in the queue is not queued again, so a burst of edits
			// leaves only one pending search; a query that is already running does not block a new
			// one.
			if (!mQuerHandler.hasMessages(queryType))
			{
				Message msg = mQuerHandler.obtainMessage();
				msg.what = queryType;
				msg.sendToTarget();
			}
		}

		@Override
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO:
				List<FriendProfile> allProfiles = new ArrayList<FriendProfile>();

				ConcurrentHashMap<String, GroupMemberSetting> groupMemberSettingMap = GroupManager
				.getInstance().getCurrentGroupMemberSettingsByGid(
						m_convId);
				if (groupMemberSettingMap != null)
				{
					// Copied so that removing the current user's own id leaves GroupManager's map
					// unchanged.
					Map<String, GroupMemberSetting> cloneProfileIdCacheMap = new HashMap<String, GroupMemberSetting>(
							groupMemberSettingMap);
					cloneProfileIdCacheMap.remove(Util
							.getCurrentProfileId());

					Map<String, ? extends BaseProfile> profileIdCacheMap = GroupManager
					.getInstance()
					.getCurrentGroupMemberProfilesByGid(m_convId);

					Iterator<GroupMemberSetting> itGroupMemberSetting = cloneProfileIdCacheMap
					.values().iterator();
					while (itGroupMemberSetting.hasNext())
					{
						GroupMemberSetting groupMemberSetting = itGroupMemberSetting
						.next();

						String memberId = groupMemberSetting
						.getMemberProfileId();
						// When choosing a new admin, only members with id type 5 are offered.
						// Otherwise, type 13 members are replaced by DeviceManager's main robot
						// when one exists, and all other members are wrapped from the group's
						// profile map.
						if(toSelectNewAdmin){
							if(Util.getIDType(memberId) == 5)
								allProfiles
								.add(new FriendProfile(
										profileIdCacheMap
										.get(groupMemberSetting
												.getMemberProfileId()),
												null));
						}else{
							if(Util.getIDType(memberId) != 13)
								allProfiles
								.add(new FriendProfile(
										profileIdCacheMap
										.get(groupMemberSetting
												.getMemberProfileId()),
												null));
							else
							{

								if(DeviceManager.getInstance().getRobot(memberId) != null){
									allProfiles.add(new FriendProfile(DeviceManager.getInstance()
											.getRobot(memberId).getMainRobot()));
								}
							}
						}
					}

					// The collected members go to the UI handler, which rebuilds mFreePPContacts
					// and then starts a search.
					Message msgWhat = mUiHandler.obtainMessage();
					msgWhat.what = MmsUiMessage.SELECTED_TOTAL_CONTACTS_DATA_FINISH;
					msgWhat.obj = allProfiles;
					msgWhat.sendToTarget();
					break;
				}
				// no member settings: fall through to a search

			case QUERY_TYPE_SEARCH:
				// Reads the search box text from this thread just before starting the async
				// search.
				String sg = mSearchEditText.getText().toString().trim();
				runSearchTast(sg);
				break;

			default:
				break;
			}
			return false;
		}

	}

	/**
	 * Cancels any earlier search task and starts a new one with the given text.
	 */
	public void runSearchTast(String sg)
	{
		if (m_searchAsyncTask != null)
		{
			m_searchAsyncTask.cancel(true);
			m_searchAsyncTask = null;
		}

		m_searchAsyncTask = new SearchAsyncTask();
		m_searchAsyncTask.execute(sg);
	}

	class SearchAsyncTask extends FreePPAsyncTask<String, Void, List<FriendProfile>>
	{

		@Override
		protected void onPostExecute(List<FriendProfile> result)
		{
			// Sorted here, then posted to the UI handler, which holds the result if the window is
			// not open.
			Collections.sort(result, new FriendActivity.ItemComparatorFriend());
			Print.i(TAG, "Task Find = " + result.size());
			Message msg = mUiHandler.obtainMessage();
			msg.what = MmsUiMessage.SELECTED_CONTACT_QUERY_FINISH;
			msg.obj = result;
			msg.sendToTarget();
			super.onPostExecute(result);
		}

		@Override
		protected List<FriendProfile> doInBackground(String... friendName)
		{
			Print.i(TAG, "Task Search = " + friendName[0]);
			List<FriendProfile> friendFindList = new ArrayList<FriendProfile>();
			List<FriendProfile> friendList = new ArrayList<FriendProfile>();

			// Copies the members into a plain list for SearchFunctionUtils.searchFriend.
			Iterator<?> it = mFreePPContacts.iterator();
			while (it.hasNext())
			{
				FriendProfile profile = (FriendProfile) it.next();
				friendList.add(profile);
			}
			friendFindList = SearchFunctionUtils.searchFriend(friendList, friendName[0], false);
			return friendFindList;
		}

	}

	/**
	 * The count leaves out the trailing placeholder, so entries [a, b, "+1"] show OK(2). The
	 * parameter shadows the field; outside re-select mode the button is enabled only when the
	 * count is positive.
	 */
	private void refreshOKButton(boolean m_reselectTag)
	{
		int count = mSelectedFriendIDList.size()-1;
		
		mOkBnt.setText(String.format(Locale.US, "%s(%d)", getString(R.string.STRID_000_001), count));
		if (m_reselectTag) mOkBnt.setEnabled(true);
		else mOkBnt.setEnabled(count > 0);
	}



}
