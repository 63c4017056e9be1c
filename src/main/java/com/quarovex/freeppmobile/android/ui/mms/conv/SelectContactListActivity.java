/*
 * Lets the user pick contacts to add to a message conversation and returns their numbers to the
 * caller as one joined string. Contact loading, card loading and filtering run on a private
 * HandlerThread. Their results come back as numbered messages on a UI handler, which drops them
 * while the window is stopped. The UI side removes numbers that are already members, rebuilds
 * mFreePPContacts, and then queues a card query and a search whose result replaces the list rows.
 * Picks live in mSelectedContacts, which both adapters share by reference, and the picking flows
 * keep the "+1" sentinel as its last entry.
 */
package com.quarovex.freeppmobile.android.ui.mms.conv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.db.dao.Indexable;
import com.quarovex.freeppmobile.android.db.dao.IndexedList;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.VcardUiEntity;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.manager.VcardManager;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.manager.impl.MmsManager;
import com.quarovex.freeppmobile.android.manager.impl.VcardManagerImpl;
import com.quarovex.freeppmobile.android.ui.BaseListActivity;
import com.quarovex.freeppmobile.android.ui.widget.SearchEditText;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.Print;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Users select the contact.
 */
public class SelectContactListActivity extends BaseListActivity implements ImageAsyncLoader.ImageLoadedCompleteDelayNotify {
	/**
	 * Int extra read in resolveIntent; an absent extra becomes 0, which skips the limit check.
	 */
	public static final String INTENT_KEY_MAX_USER_NUMS = "max_user_nums";
	/**
	 * String extra parsed with ConvMMSUtil.parseNumbers; these numbers are left out of the list
	 * and count against the limit.
	 */
	public static final String INTENT_KEY_EXIST_USER_NUMS = "exist_user_nums";
	/**
	 * Result extra holding the picked numbers joined by ConvMMSUtil.joinNumbers, set only together
	 * with RESULT_OK.
	 */
	public static final String INTENT_KEY_SELECTED_USER_NUMS = "selected_user_nums";
	/**
	 * Sentinel entry kept last in mSelectedContacts so it takes one grid column; grid clicks
	 * ignore it, the OK count subtracts it, and it is stripped before the result is built.
	 */
	public static final String SELECTED_DEFAULT_HEADERIMG = "+1"; // default head portrait alternative

	private static final String TAG = SelectContactListActivity.class.getSimpleName();
	/**
	 * Message codes on the worker's handler; startQuery never queues a second message with a code
	 * that is already pending.
	 */
	private static final int QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO = 1; // get user info.
	private static final int QUERY_TYPE_LOAD_VCARDS_INFO = 2; // get Name card information.
	private static final int QUERY_TYPE_SEARCH = 3;


	/**
	 * Created lazily by startQuery and quit in onDestroy; a later startQuery would start a fresh
	 * thread.
	 */
	private QueryHandlerThread mQueryThread;
	private Handler mUiHandler;

	private ListView mListView;
	private TextView mNoDataTV;
	private LinearLayout mNoDataLayout;
	private ProgressBar mProgressBar;
	private RelativeLayout mSearchLayout;
	private SearchEditText mSearchEditText;
	private Button mOkBnt;
	private HorizontalScrollView mHScrollView;
	private LinearLayout mSelectedUserLinearLayout;
	private GridView mGridView;

	private SelectContactListAdapter mAdapter;
	/**Notes saved list of people selected. mSelectedContacts.add("+1"); default contain "+1" **/
	private List<String> mSelectedContacts;
	private SelectedUserAdapter mSelectedUserAdapter;

	/**
	 * Loaded contacts minus existing members; written on the UI thread and iterated by the search
	 * on the worker, both inside synchronized blocks on this object.
	 */
	private IndexedList mFreePPContacts; // Binding freePP data source
	/**
	 * Rows currently shown, refilled only by refreshView and read by the list adapter through the
	 * same reference.
	 */
	private List<Contact> mContactData; // Data source
	/**
	 * Numbers of mFreePPContacts in the same order; copied into each card query and checked when a
	 * single number reports a change.
	 */
	private List<String> mE164numbers;
	/**
	 * Cards keyed by display number, replaced as a whole on each card result and read by both
	 * adapters.
	 */
	private Map<String, VcardUiEntity> mVcards;
	
	private List<String> mExistedContacts; // Numbers that are already members and can't be selected
	private int mGridViewHSpecing; // horizontal spacing between GridView items
	private int mGridViewWidth;// Profile picture width
	private int mUserMaxCnt; // Maximum number of members allowed, 0 means no limit
	private ContactManager mContactManager;
	private VcardManager mVcardManager;

	/**
	 * Gates UI message handling: while false, SelectContactHandler drops every message.
	 */
	private boolean mIsWinOpen = false;
	/**
	 * Set in onStop so onResume knows results may have been dropped and reloads.
	 */
	private boolean mStopped = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mms_select_members);

		initUI();
		setListeners();
		resolveIntent(savedInstanceState, getIntent());
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsWinOpen = true;
		// Results that arrived while stopped were discarded, so the contact list is reloaded from
		// the start.
		if (mStopped) {
			mStopped = false;
			startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);
		}
		// Rebound on every resume; this relies on initData having created mUiHandler in onCreate.
		mContactManager.bindUiHandler(mUiHandler);
		mVcardManager.bindUiHandler(mUiHandler);
		ImageAsyncLoader.registerDelayListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mIsWinOpen = false;
		mStopped = true;
	}

	@Override
	protected void onDestroy() {
		// Quitting stops the worker's looper and discards queries still waiting in it.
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
	public void onLoadImageCompleteDelayNotify(int type, List<ImageResult> result) {
		// For result types 502, 503 and 504, both adapters are redrawn so rows and grid cells show
		// the loaded images; other types are ignored.
		if (type == 502 ||
				type == 503 || 
				type == 504) {
			mAdapter.notifyDataSetChanged();
			mSelectedUserAdapter.notifyDataSetChanged();
		}
	}
	
////////////////////////////////////////////////////////////////////////////////////////////
	// Initialization interface
	private void initUI() {
		TextView titleTV = (TextView) findViewById(R.id.title);
		titleTV.setText(getString(R.string.STR_SELECT_CONTACT));

		mListView = getListView();
		mNoDataTV = (TextView) findViewById(R.id.select_contact_emptyView);
	    mNoDataLayout = (LinearLayout) findViewById(R.id.contact_empty_layout);
		mProgressBar = (ProgressBar) findViewById(R.id.loadingContactBar01);
		mSearchLayout = (RelativeLayout) findViewById(R.id.searchView);
		mSearchEditText = (SearchEditText) findViewById(R.id.searchEditText);

		mOkBnt = (Button) findViewById(R.id.mms_add_newsession);
		mOkBnt.setText(String.format(Locale.US, "%s(0)", getString(R.string.STR_VALIDATE_OK)));
		mOkBnt.setEnabled(false);

		mHScrollView = (HorizontalScrollView) findViewById(R.id.h_scrollview);
		mSelectedUserLinearLayout = (LinearLayout) findViewById(R.id.selected_linearlayout);
		mGridView = (GridView) findViewById(R.id.selected_gridview);
	}

	/**
	 * Sets the GridView width and column count from the selected contacts, and optionally scrolls to the last item
	 *
	 * @param isAdd Whether to scroll to the last item
	 */
	private void setGridViewParams(boolean isAdd) {
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) mGridView.getLayoutParams(); // Gets GridViewt to set the Layout properties
		// One column per entry, sentinel included; for example, two picks plus the sentinel with
		// width 48 and spacing 8 give 3 × 56 = 168 pixels.
		linearParams.width = mSelectedContacts.size()*(mGridViewWidth + mGridViewHSpecing);// Setting the Grid View Layout property width.
		mGridView.setLayoutParams(linearParams);
		mGridView.setNumColumns(mSelectedContacts.size());// Set GirdView column, is the number selected, avatar
		if (isAdd) {
			// Posted instead of run here, so the scroll happens after the current click handler
			// returns.
			mUiHandler.sendEmptyMessage(9030133);
		}
	}

	// Set the click event
	private void setListeners() {
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap on the sentinel cell does nothing; any other cell removes that number, and
				// the list is redrawn so its check box clears.
				if (mSelectedContacts != null && position < mSelectedContacts.size()) {
					String e164Num = mSelectedContacts.get(position);
					if (!e164Num.equals(SelectContactListActivity.SELECTED_DEFAULT_HEADERIMG)) {
						mSelectedContacts.remove(e164Num); // Delete from the selected list
						mAdapter.notifyDataSetChanged(); // Update the main interface ListView
						mSelectedUserAdapter.notifyDataSetChanged(); // Update the selected user adapter
						// Update Gridview interface
						setGridViewParams(false);
						// Set OK button to show added object here needs to remove a default avatar value is 1.
						int size = mSelectedContacts.size() - 1;
						mOkBnt.setText(String.format(Locale.US, "%s(%d)", getString(R.string.STR_VALIDATE_OK), size));
						mOkBnt.setEnabled(size > 0);
					}
				}
			}
		});
		
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Guards against a tap on a position past the current rows.
				if (mContactData==null || position >= mContactData.size()) {
					return ;
				}
				// Only the tapped row's check box is changed here; other rows take their state
				// from mSelectedContacts when they are next bound.
				ImageView checkBox = (ImageView)view.findViewById(R.id.selectedimg);
				Contact contactObj = mContactData.get(position);
				if (mSelectedContacts.contains(contactObj.getDisplayNumber())) {
					// remove the Contact from selected
					mSelectedContacts.remove(contactObj.getDisplayNumber());
					checkBox.setBackgroundResource(R.drawable.bg_checkbox_normal);
					mSelectedUserAdapter.notifyDataSetChanged();
					setGridViewParams(false);
				} else {
					// add the contact to selected 
					if (mUserMaxCnt != 0 && 
							mSelectedContacts.size() + mExistedContacts.size() + 1 > mUserMaxCnt) {
						MmsManager.getInstance().showToastMsg(SelectContactListActivity.this, getString(R.string.STR_SELECTED_CONTACT_MAX));
						return;
					}
					
					// Removing and re-adding the sentinel keeps it after the new number, so it
					// stays the last grid cell.
					mSelectedContacts.remove(SELECTED_DEFAULT_HEADERIMG);
					mSelectedContacts.add(contactObj.getDisplayNumber());
					mSelectedContacts.add(SELECTED_DEFAULT_HEADERIMG);
					checkBox.setBackgroundResource(R.drawable.bg_checkbox_pressed);
					mSelectedUserAdapter.notifyDataSetChanged();
					setGridViewParams(true);
				}
				// The count leaves out the sentinel, and OK is enabled only when at least one
				// contact is picked.
				int size = mSelectedContacts.size() - 1;
				mOkBnt.setText(String.format(Locale.US, "%s(%d)", getString(R.string.STR_VALIDATE_OK), size));
				mOkBnt.setEnabled(size > 0);
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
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
				// Every edit asks for a search, but startQuery skips it while a search is already
				// queued.
				startQuery(QUERY_TYPE_SEARCH);
			}
		});

		mOkBnt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent backIntent = new Intent();
				// The sentinel is stripped before joining, so a selection with no picks finishes
				// with RESULT_CANCELED.
				mSelectedContacts.remove(SELECTED_DEFAULT_HEADERIMG);
				if (mSelectedContacts.size() > 0) {
					String numbers = ConvMMSUtil.joinNumbers(mSelectedContacts);
					backIntent.putExtra(SelectContactListActivity.INTENT_KEY_SELECTED_USER_NUMS, numbers);
					setResult(RESULT_OK, backIntent);
				} else {
					setResult(RESULT_CANCELED);
				}
				finish();
			}
		});
	}

	private void resolveIntent(final Bundle savedInstanceState, final Intent intent) {
		// Reads from getIntent(); an empty or absent existing-number string gives an empty list,
		// so later contains() calls need no null check.
		mUserMaxCnt = getIntent().getIntExtra(INTENT_KEY_MAX_USER_NUMS, 0);
		String existNumbers = getIntent().getStringExtra(INTENT_KEY_EXIST_USER_NUMS);
		if (!TextUtils.isEmpty(existNumbers)) {
			mExistedContacts = ConvMMSUtil.parseNumbers(existNumbers);
		} else {
			mExistedContacts = new ArrayList<String>();
		}
	}
	
	private void initData() {
		mContactManager = ContactManagerImpl.getInstance();
		mVcardManager = VcardManagerImpl.getInstances();
		// Built here on the main thread, so every result message is handled there.
		mUiHandler = new SelectContactHandler(this);

		mContactData = new ArrayList<Contact>();
		mSelectedContacts = new ArrayList<String>();
		// Seeds the sentinel, so the grid starts with one cell and the OK count at zero.
		mSelectedContacts.add(SELECTED_DEFAULT_HEADERIMG);

		mFreePPContacts = new IndexedList();
		mE164numbers = new ArrayList<String>();
		mVcards = new HashMap<String, VcardUiEntity>();
		// Create an adapter Item ListView
		mAdapter = new SelectContactListAdapter(this, mSelectedContacts, mContactData, mVcards);
		// The adapters keep these same list and map objects, so the clear/addAll calls below,
		// followed by notifyDataSetChanged, are what update them.
		mListView.setAdapter(mAdapter);

		// Create an adapter gridview up profile picture
		mSelectedUserAdapter = new SelectedUserAdapter(this, mSelectedContacts, mFreePPContacts, mVcards);
		mGridView.setAdapter(mSelectedUserAdapter);

		// Gets the Display Metrics object for screen resolution
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric); // Access to the specific data window management
		mGridViewWidth = (int) getResources().getDimension(R.dimen.selectuser_gridview_headerimage_width);
		mGridViewHSpecing = (int) getResources().getDimension(R.dimen.selectuser_gridview_horizontalspace);
		
		mProgressBar.setVisibility(View.VISIBLE);
		// First load; its result goes on to queue the card query and the initial, unfiltered
		// search.
		startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);
	}

	private void startQuery(int queryType) {
		// The thread is created on first use and again after onDestroy has cleared it.
		if (mQueryThread == null) {
			mQueryThread = new QueryHandlerThread("QuerySelectContactListActivityThread");
			mQueryThread.start();
		}
		mQueryThread.startQuery(queryType);
	}

	/**
	 * To update ListView
	 * @param data
	 */
	private void refreshView(List<Contact> data) {
		// Refills the shared list instead of swapping the reference, because the adapter holds
		// mContactData; null or empty data leaves it empty and shows the empty views.
		mContactData.clear();
		if (data != null && data.size()>0) {
			mContactData.addAll(data);
		}
		// Update the Contact ListView
		mAdapter.notifyDataSetChanged();
        // Posted so each new result starts scrolled to the top.
        mUiHandler.sendEmptyMessage(9030201);
        mProgressBar.setVisibility(View.GONE);
		
		if (mContactData.size() == 0) {
			mNoDataTV.setVisibility(View.VISIBLE);
			mNoDataLayout.setVisibility(View.VISIBLE);
		} else {
			mNoDataTV.setVisibility(View.GONE);
			mNoDataLayout.setVisibility(View.GONE);
		}
	}
	
	void processHandlerMsg(Message msg) {
		switch(msg.what) {
		case 9010000:
			// Reloads everything; the contacts result then queues a card query and a search.
			startQuery(QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO);
			break;

		case 9030130: // freepp contacts loaded
			@SuppressWarnings("unchecked")
			List<Contact> data = (List<Contact>) msg.obj;
			// Locked against the search loop on the worker, which iterates this same list.
			synchronized (mFreePPContacts) {
			mFreePPContacts.clear();
			mE164numbers.clear();
			if (data!= null && data.size() > 0) {
				for (Contact obj: data) {
					// Numbers that are already members are left out of both the rows and the card
					// query.
					if (!mExistedContacts.contains(obj.getDisplayNumber())) {
						mFreePPContacts.add(obj);
						mE164numbers.add(obj.getDisplayNumber());
					}
				}
			}
			}
			// Both queries read the rebuilt lists, so they are queued only after the lists are
			// filled.
			startQuery(QUERY_TYPE_LOAD_VCARDS_INFO);
			startQuery(QUERY_TYPE_SEARCH);
			break;

		case 9030131: // vcards loaded
			// A card query with no numbers sends no result, so this replacement happens only when
			// there was at least one number.
			mVcards.clear();
			@SuppressWarnings("unchecked")
			Map<String, VcardUiEntity> vcards = (Map<String, VcardUiEntity>) msg.obj;
			if (vcards != null && vcards.size() > 0) {
				mVcards.putAll(vcards);
			}
			mAdapter.notifyDataSetChanged();
			break;
		case 9030132: // search result
			@SuppressWarnings("unchecked")
			List<Contact> retList = (List<Contact>) msg.obj;
			refreshView(retList);
			break;

		case 9030201: // scroll list to top
			mListView.setSelection(0);
			break;
		case 9030133: // gridview scroll to the last one
			// Overflow beyond the visible area, minus one cell; with a row of 600, a cell of 48 +
			// 8 and a scroll view of 400, it scrolls to 144, and when the row fits the value is 0
			// or less and nothing scrolls.
			int surPlusWidth = mSelectedUserLinearLayout.getMeasuredWidth() - mGridViewWidth - mGridViewHSpecing - mHScrollView.getMeasuredWidth(); //Get greater or less than 0
			if (surPlusWidth > 0) {
				mHScrollView.scrollTo(surPlusWidth, 0); // horizontal scroll
			}
			break;
			
		case 9040001:
			startQuery(QUERY_TYPE_LOAD_VCARDS_INFO);
			break;
			
		case 9040006:
			// A change to one number reloads cards only if that number is in the current list.
			if (mE164numbers != null && mE164numbers.contains((String)msg.obj)) {
				startQuery(QUERY_TYPE_LOAD_VCARDS_INFO);
			}
			break;
		default:
			break;
		}
	}
	
	boolean isWinOpen() {
		return mIsWinOpen;
	}
	
	/**
	 * Holds the activity through a WeakReference and drops a message if the activity is gone or
	 * isWinOpen() is false.
	 */
	class SelectContactHandler extends Handler {
		private WeakReference<SelectContactListActivity> mContext;
				
		public SelectContactHandler(SelectContactListActivity context) {
			mContext = new WeakReference<SelectContactListActivity>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mContext != null && mContext.get() != null) {
				SelectContactListActivity activity = mContext.get();
				if (activity.isWinOpen()) {
					activity.processHandlerMsg(msg);
				}
			}
		}
	}

	/**
	 * Filter match and sort operations by threads
	 */
	private class QueryHandlerThread extends HandlerThread implements Handler.Callback {
		/**
		 * Created on the first startQuery; getLooper() waits until the started thread's looper is
		 * ready.
		 */
		private Handler mQuerHandler;
		
		public QueryHandlerThread(String name) {
			super(name);
		}

		public void startQuery(int queryType) {
			if (mQuerHandler == null) {
				mQuerHandler = new Handler(getLooper(), this);
			}
			// A query of the same type already waiting is not queued again, so a burst of edits
			// collapses into one search.
			if (!mQuerHandler.hasMessages(queryType)) {
				Message msg = mQuerHandler.obtainMessage();
				msg.what = queryType;
				if (queryType == QUERY_TYPE_LOAD_VCARDS_INFO) {
					// Copies the numbers on the calling UI thread, so the worker reads this copy
					// and not mE164numbers.
					List<String> numbers = new ArrayList<String>();
					for (String num: mE164numbers) {
						numbers.add(num);
					}
					msg.obj = numbers;
				}
				msg.sendToTarget();
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			// Runs on the worker thread; each case posts its result to mUiHandler under the codes
			// handled in processHandlerMsg.
			switch(msg.what) {
			case QUERY_TYPE_LOAD_FREEPP_CONTACTS_INFO:
				Message contactsData = mUiHandler.obtainMessage();
				contactsData.what = 9030130;
				contactsData.obj = mContactManager.browseFreeppContactsNoDevice();
				contactsData.sendToTarget();
				break;
			case QUERY_TYPE_LOAD_VCARDS_INFO:
				List<String> vcardNumbers = (List<String>)msg.obj;
				if (vcardNumbers != null && vcardNumbers.size() > 0) {
					Message vcardmsg = mUiHandler.obtainMessage();
					vcardmsg.what = 9030131;

					Map<String, VcardUiEntity> vcards = mVcardManager.getVcardUiEntity(vcardNumbers);
					vcardmsg.obj = vcards;
					vcardmsg.sendToTarget();
				}
				break;
			case QUERY_TYPE_SEARCH:
				// The text is read when the search runs, not when it was queued, so the latest
				// edit is the one used.
				String filter = mSearchEditText.getText().toString().trim();
				List<Contact> data = new ArrayList<Contact>();
				synchronized (mFreePPContacts) {
				// A contact matches if its name or its number matches; the match spans are stored
				// on the Contact itself for the adapter to draw.
				if (!TextUtils.isEmpty(filter)) {
					for (Indexable indexable: mFreePPContacts) {
						Contact obj = (Contact)indexable;
						SpannableStringBuilder nameBuilder = ConvMMSUtil.matchName(obj, filter);
						SpannableStringBuilder numberBuilder = ConvMMSUtil.matchNumber(obj, filter);
						if (nameBuilder != null || numberBuilder != null) {
							obj.setHighLightDisplayName(nameBuilder);
							obj.setHighLightDisplayNumber(numberBuilder);
							data.add(obj);
						}
					}
				} else {
					// An empty filter keeps all contacts and clears old highlights, so rows fall
					// back to the plain name and number.
					for (Indexable indexable: mFreePPContacts) {
						Contact obj = (Contact)indexable;
						obj.setHighLightDisplayName(null);
						obj.setHighLightDisplayNumber(null);
						data.add(obj);
					}
				}
				}
				Message message = mUiHandler.obtainMessage();
				message.what = 9030132;
				message.obj = data;
				message.sendToTarget();
				break;
			default:
				break;
			}
			// Returning false makes Handler also call its own handleMessage, which does nothing by
			// default.
			return false;
		}

	}

}
