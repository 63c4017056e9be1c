/*
 * Shows the list of message conversations and keeps it current by running database queries on a
 * background HandlerThread and applying their results on the UI thread. onResume binds the
 * managers to a UI handler and queues a full conversation query and a comparison query. The
 * conversation result goes to refreshView, which fills the shared list, gathers phone numbers and
 * conversation ids, and queues contact, vcard, draft and pinned-message lookups. Those lookups
 * fill the maps the adapter reads. Manager notifications arrive through the same UI handler and
 * cause a requery, a dialog dismissal or a toast. Context menu items and dialogs create, rename,
 * delete or leave conversations, with the manager calls made off the UI thread.
 */
package com.quarovex.freeppmobile.android.ui.mms.conv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.db.dao.Indexable;
import com.quarovex.freeppmobile.android.db.dao.IndexedList;
import com.quarovex.freeppmobile.android.entity.BaseConv;
import com.quarovex.freeppmobile.android.entity.BaseMsg;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.Draft;
import com.quarovex.freeppmobile.android.entity.SpecialService;
import com.quarovex.freeppmobile.android.entity.VcardUiEntity;
import com.quarovex.freeppmobile.android.http.NewHttpKit;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.manager.VcardManager;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.manager.impl.MmsManager;
import com.quarovex.freeppmobile.android.manager.impl.VcardManagerImpl;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.ad.FreeppAdView;
import com.quarovex.freeppmobile.android.ui.ad.OnAdLoadListener;
import com.quarovex.freeppmobile.android.ui.mms.MsgListActivity;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;
import com.quarovex.freeppmobile.android.utility.ExecutorUtil;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.SystemIntent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Listens to the image loader's delayed notifications so rows redraw when avatars finish loading,
 * and to the ad view so it can show or hide the ad close button.
 */
public class ConvListActivity extends Activity implements ImageAsyncLoader.ImageLoadedCompleteDelayNotify, OnAdLoadListener{
	
	private static final String TAG = ConvListActivity.class.getSimpleName();
	
	/**
	 * Singletons fetched in init and bound to mUiHandler in onResume, so that their notifications
	 * reach processHandlerMsg.
	 */
	private MmsManager mMmsManager;
	private ContactManager mContactManager;
	private VcardManager mVcardManager;
	private TextView mNoConvDataTV;
	private ImageView mNOconvImgIV;
	private TextView mNOConvDataDetail;
	private ProgressBar mLoadingDataPB;
	private ListView mConvListView;
	private ConvListAdapter mAdapter;
	private ImageButton mNewConvImgBnt;
	
	/**
	 * Holds the activity weakly and drops every message while the window is not open.
	 */
	private ConvListHandler mUiHandler;
	/**
	 * Created lazily by startQuery and quit in onDestroy; all background queries run on its
	 * looper, one at a time.
	 */
	private QueryHandlerThread m_querThread;
	
	private FreeppAdView mFreeppAdView;
	private Button mCloseAdButton;
	
	//核心数据
	private IndexedList mAllData;
	/**
	 * Numbers of one-to-one conversation ids plus all group members, rebuilt by each refreshView;
	 * contact and vcard queries receive a copy of it.
	 */
	private List<String> mE164Numbers;
	/**
	 * Conversation ids for the draft and pinned-message queries; the query thread reads this list
	 * directly rather than a copy, and refreshView adds each id not already present.
	 */
	private List<String> mConvidList;
	/**
	 * These four maps are the same instances handed to the adapter in init, so result handlers
	 * clear and refill them in place instead of replacing them; assigning a new map would leave
	 * the adapter reading the old one.
	 */
	private Map<String, Contact> mContacts;
	private Map<String, VcardUiEntity> mVcards;
	private Map<String, Draft> mDrafts;
	private Map<String, List<BaseMsg>> mLastToTopMags;
	
	private ProgressDialog mProgressDialog;
	
	private static final int INTENT_RESULT_APPLY_CONV = 1;
	
	/**
	 * Starts true and is set again by several change notifications, so the next refreshView
	 * scrolls the list to the top exactly once.
	 */
	private boolean isNeedLocationFirst = true;//是否第一次插入消息，控制跳到列表顶部

	private static final int CONTEXT_MENU_CHANGE_CONVNAME = 1;
	private static final int CONTEXT_MENU_DELETE_CONV = 2;
	private static final int CONTEXT_MENU_QUIT_CONV = 3;
	private static final int CONTEXT_MENU_ADD_CONTACT = 4;
	
	/**
	 * Saved in onCreateContextMenu and read in onContextItemSelected, which never looks the row up
	 * again.
	 */
	private BaseConv mContextMenuConv;
	
	/**
	 * These values are used as Message.what on the query handler, which lets hasMessages detect a
	 * pending query of the same type.
	 */
	private static final int QUERY_TYPE_GET_ALL_CONVS = 0;
	private static final int QUERY_TYPE_GET_CONTACTS_INFO = 1;
	private static final int QUERY_TYPE_GET_VCARDS_INFO = 2;
	private static final int QUERY_TYPE_GET_DRAFT = 3;
	private static final int QUERY_TYPE_GET_LAST_TO_TOP_MSG = 4;
	private static final int QUERY_TYPE_GET_COMPARE_CONVS = 5;

	/**
	 * True only between onResume and onPause; both the UI handler and the query thread check it
	 * before doing any work.
	 */
	private boolean isWinOpen = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mms_conv_list);
		
		init();
		setListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		isWinOpen = true;
		// Rebinding on each resume points the managers back at this handler, and the full reload
		// below catches up on whatever was dropped while paused.
		mMmsManager.bindUiHandler(mUiHandler);
		mContactManager.bindUiHandler(mUiHandler);
		mVcardManager.bindUiHandler(mUiHandler);
		
		ImageAsyncLoader.registerDelayListener(this);
		
		startQuery(QUERY_TYPE_GET_ALL_CONVS);
		startQuery(QUERY_TYPE_GET_COMPARE_CONVS);
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// From here on, ConvListHandler discards incoming messages and the query thread skips
		// queued queries until the next onResume.
		isWinOpen = false;
		closeContextMenu();
		
		// A progress dialog left open here is not dismissed later, because the message that would
		// dismiss it is dropped while paused.
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Quitting the looper discards queries still queued; clearing the field lets startQuery
		// build a fresh thread if it is called again.
		if (m_querThread != null) {
			m_querThread.quit();
			m_querThread = null;
		}
		if (mFreeppAdView != null) {
			mFreeppAdView.unregistReceiver();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Logs when the garbage collector finalizes this activity, then defers to the normal
		// finalization.
		Print.d(TAG, "finalize -- executed.");
		super.finalize();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// With no rows there is nothing to act on, so no menu is built.
		if (mAllData==null || mAllData.size()==0)
			return;
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// info.position indexes mAllData directly, which holds because the adapter is built over
		// this same list.
		BaseConv convObj = (BaseConv)mAllData.get(info.position);
		mContextMenuConv = convObj;
		
		// Title fallback for type 1 is the service name for services; otherwise the contact
		// display name, then the vcard nickname, and finally the raw conversation id.
		if (convObj.convType == 1) {
			//普通会话
			menu.add(0 , CONTEXT_MENU_DELETE_CONV , 2 , R.string.MMS_DEL_CONVERSATION);
			
			String titleName = convObj.convId;
			if (convObj.isService) {
				SpecialService ssObj = mMmsManager.getSpecialServiceInfo(convObj.convId);
				if (ssObj != null && !TextUtils.isEmpty(ssObj.name)) {
					titleName = ssObj.name;
				}
			} else {
				Contact contactObj = mContacts.get(convObj.convId);
				VcardUiEntity vcardObj = mVcards.get(convObj.convId);
				if (contactObj == null) {
					// "Add to contacts" is offered only when the number has no loaded contact, so
					// it disappears once the contact map contains the id.
					menu.add(0 , CONTEXT_MENU_ADD_CONTACT , 4 , R.string.STR_RECENTCALL_LPRESS_FREEPP_ADDTO_CONTACTS);
				}
				
				if (contactObj != null && !TextUtils.isEmpty(contactObj.getDisplayName())) {
					titleName = contactObj.getDisplayName();
				} else if (vcardObj != null && !TextUtils.isEmpty(vcardObj.getNickname())){
					titleName = vcardObj.getNickname();
				}
			}
			
			menu.setHeaderTitle(titleName);
			
		} else if (convObj.convType == 2) {
			//群会话
			if (!TextUtils.isEmpty(convObj.convName)) {
				menu.setHeaderTitle(convObj.convName);
			} else {
				menu.setHeaderTitle(ConvMMSUtil.getConvName(convObj.convUserNumbers, mContacts, mVcards));
			}
			
			// The third argument sets menu order: rename 1, delete 2, leave 3, with add contact at
			// 4 in the one-to-one case.
			menu.add(0 , CONTEXT_MENU_CHANGE_CONVNAME , 1 , R.string.STR_MMS_MSGLIST_CHANGE_CONVNAME);
			menu.add(0 , CONTEXT_MENU_DELETE_CONV , 2 , R.string.MMS_DEL_CONVERSATION);
			menu.add(0 , CONTEXT_MENU_QUIT_CONV , 3 , R.string.STR_MMS_MSGLIST_EXIT_DEL_CONV);
			
		}
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// This uses the conversation captured when the menu was created, so a refresh while the
		// menu was open does not change it.
		BaseConv convObj = mContextMenuConv;
		
		// Uses the stored name when set; otherwise builds one from the member numbers using the
		// contact and vcard maps already loaded. This name becomes the delete dialog title and the
		// starting text of the rename dialog.
		String convName="";
		if (!TextUtils.isEmpty(convObj.convName)) {
			convName = convObj.convName;
		} else {
			convName = ConvMMSUtil.getConvName(convObj.convUserNumbers, mContacts, mVcards);
		}
		
		String convId = convObj.convId;
		
		switch (item.getItemId()) {
		case CONTEXT_MENU_CHANGE_CONVNAME:
			//修改群名
			modidyConvName(convId, convName);
			break;
			
		case CONTEXT_MENU_DELETE_CONV:
			//删除会话
			delConv(convObj, convName,false);
			break;
			
		case CONTEXT_MENU_QUIT_CONV:
			//退出会话
			delConv(convObj, convName,true);
			break;
			
        case CONTEXT_MENU_ADD_CONTACT:
        	//添加到通讯录
        	SystemIntent.addOrInsertContact(this, convObj.convId);
            break;
			
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A null Intent, as when the picker is backed out of, ends handling with a warning.
		if (data == null) {
			Print.w(TAG, "onActivityResult: Data is null. ");
			return;
		}
		
		switch (requestCode) {
		case INTENT_RESULT_APPLY_CONV:
			//用户选择返回
			final String numbers = data.getStringExtra("selected_user_nums");
			
			if (TextUtils.isEmpty(numbers)) {
				Print.w(TAG, "onActivityResult: Selected numbers are empty. ");
				return;
			}
			
			// The picker returns one string; the number of parsed entries decides between a direct
			// chat and a new group.
			final List<String> numbersList = ConvMMSUtil.parseNumbers(numbers);
			// One number needs no server call: the raw string is used as the conversation id and
			// the message screen opens directly. Two or more numbers ask for a group name first.
			if (numbersList.size() == 1) {
				BaseConv convObj = new BaseConv();
				convObj.convId = numbers;
				convObj.convType = 1;
				
				enterMsgListActivity(convObj.convId);
			} else if (numbersList.size() > 1) {
				View layout = LayoutInflater.from(this).inflate(R.layout.mms_edit_text_layout, null);
				final EditText edit = (EditText) layout.findViewById(R.id.edit_txt);
				edit.setHint(R.string.STR_ENTER_MARKNAME);
				// Group names are capped at 20 characters, the same limit the rename dialog uses.
				InputFilter filter = new InputFilter.LengthFilter(20);
				edit.setFilters(new InputFilter[] { filter });
				edit.setCursorVisible(true);
				edit.setSelected(true);
				edit.setSelection(edit.getText().toString().trim().length());
				final AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.STR_MMS_MSGLIST_DIALOG_ALERT_INPUT_CONVNAME)
						.setView(layout)
						.setNegativeButton(R.string.STR_VALIDATE_CANCEL, null)
						.setPositiveButton(R.string.STR_VALIDATE_OK, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								// The non-cancelable dialog stays up until the 9030023 branch of
								// processHandlerMsg dismisses it, or until onPause does.
								mProgressDialog = new ProgressDialog(ConvListActivity.this);
								mProgressDialog.setTitle(R.string.STR_MMS_MSGLIST_MENU_CONV);
								mProgressDialog.setMessage(getString(R.string.STR_MMS_OPERATING));
								mProgressDialog.setCancelable(false);
								mProgressDialog.show();
								
								// createConv runs on the shared executor; the 9030023 branch opens
								// the new conversation when arg1 is 0 and shows a toast otherwise.
								ExecutorUtil.getLocalExecurot().execute(new Runnable() {
									
									@Override
									public void run() {
										// The name is read from the EditText at run time, after
										// the click, and trimmed.
										mMmsManager.createConv(numbersList, edit.getText().toString().trim());
									}
								});
							}
						}).create();
				dialog.show();
				
				// The watcher is attached after show because AlertDialog creates its buttons only
				// then; getButton would return null before that. Blank or all-space text disables
				// the positive button.
				edit.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
						positiveButton.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
					}
				});
				
			}
			break;
		}
	}

	@Override
	public void onLoadImageCompleteDelayNotify(int type, List<ImageResult> result) {
		// Only these three loader types cause a redraw; any other type is ignored.
		if (type==502 || 
				type==503 || 
				type==504) {
			//头像加载完成后刷新列表
			mAdapter.notifyDataSetChanged();
		}
		
	}
	
	private void init() {
		TextView titleTV = (TextView) findViewById(R.id.title);
		titleTV.setText(getString(R.string.STR_MMS_MMS_MESSAGE));
		
		mNewConvImgBnt = (ImageButton) findViewById(R.id.imgbnt);
		mNewConvImgBnt.setVisibility(View.VISIBLE);
		mNewConvImgBnt.setBackgroundResource(R.drawable.ic_conv_addmembers);
		mConvListView = (ListView) findViewById(R.id.list_conv);
		mNoConvDataTV = (TextView) findViewById(R.id.txt_no_conv);
		mNOconvImgIV = (ImageView) findViewById(R.id.img_no_cov);
		mNOConvDataDetail = (TextView) findViewById(R.id.txt_no_conv_detail);
		mLoadingDataPB = (ProgressBar) findViewById(R.id.loading_convs_progress_bar);
		// Needed so that a long press on a row reaches onCreateContextMenu.
		registerForContextMenu(mConvListView);
		
		mMmsManager = MmsManager.getInstance();
		mContactManager = ContactManagerImpl.getInstance();
		mVcardManager = VcardManagerImpl.getInstances();

		mAllData = new IndexedList();
		mE164Numbers = new ArrayList<String>();
		mConvidList = new ArrayList<String>();
		mContacts = new HashMap<String, Contact>();
		mVcards = new HashMap<String, VcardUiEntity>();
		mUiHandler = new ConvListHandler(this);
		mDrafts = new HashMap<String, Draft>();
		mLastToTopMags = new HashMap<String, List<BaseMsg>>();
		// The adapter shares the list and maps by reference, so notifyDataSetChanged is enough
		// after they change.
		mAdapter = new ConvListAdapter(this, mAllData,  mContacts, mVcards, 
						mDrafts, mLastToTopMags);
		mConvListView.setAdapter(mAdapter);
		
		
		// The ad views are looked up only when ads are enabled; otherwise mFreeppAdView stays
		// null, which onDestroy checks.
		if (FreeppAdView.isEnableAdmob()) {
			mCloseAdButton = (Button) findViewById(R.id.btn_adview_close);
			mFreeppAdView = (FreeppAdView) findViewById(R.id.mms_freepp_ad_view);
			mFreeppAdView.registReceiver();
			mFreeppAdView.loadAd();
			
			// The close button gets a click handler only on devices where isDeviceXDpi is false.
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
	
	private void setListeners() {
		mNewConvImgBnt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//进入联系人列表进行多选会话
				Intent intent = new Intent(ConvListActivity.this, SelectContactListActivity.class);
				startActivityForResult(intent, INTENT_RESULT_APPLY_CONV);
			}
		});
		
		mConvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				
				// Ignores taps at positions past the current data, for example on a row left over
				// from before a refresh shrank the list.
				if (mAllData!=null && pos<mAllData.size()) {
					BaseConv convObj = (BaseConv)mAllData.get(pos);
					
					enterMsgListActivity(convObj.convId);
				}
			}
		});
		
	}
	
	/**
	 * 修改会话名称
	 */
	private void modidyConvName(final String convid, final String convName) {
		View layout = LayoutInflater.from(this).inflate(R.layout.mms_edit_text_layout, null);
		final EditText edit = (EditText) layout.findViewById(R.id.edit_txt);
		InputFilter filter = new InputFilter.LengthFilter(20);
		edit.setFilters(new InputFilter[] { filter });
		// Prefills the current name and selects it all so typing replaces it.
		edit.setText(convName);
		edit.selectAll();

		new AlertDialog.Builder(this)
				.setTitle(R.string.STR_MMS_MSGLIST_CHANGE_CONVNAME)
				.setView(layout)
				.setNegativeButton(R.string.STR_VALIDATE_CANCEL, null)
				.setPositiveButton(R.string.STR_VALIDATE_OK,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								String changedConvName = edit.getText()
										.toString().trim();
								// A blank name shows a failure toast and an unchanged name does
								// nothing. Otherwise a positive return from modifyConvName patches
								// the in-memory row found by id, with no requery.
								if (TextUtils.isEmpty(changedConvName)) {
									mMmsManager.showToastMsg(ConvListActivity.this,
											getString(R.string.STR_MMS_MSGLIST_CHANGE_CONVNAME_FAILED));
								} else if (!changedConvName.equals(convName)) {
									if (mMmsManager.modifyConvName(convid, changedConvName) > 0) {
										//本地更改成功
										BaseConv convobj = (BaseConv)mAllData.get(convid);
										if (convobj != null) {
											convobj.convName = changedConvName;
											mAdapter.notifyDataSetChanged();
										}
									}
								}
							}
						}).show();
	}
	
	/**
	 * 删除或退出会话
	 */
	private void delConv(final BaseConv convObj, String convName,final boolean quit) {
		// One confirmation dialog serves both delete and leave; quit chooses leaveConv over
		// delConv.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(convName);
		dialog.setMessage(getString(R.string.STR_MMS_MSGLIST_DEL_CONV_ALERT));
		dialog.setNegativeButton(R.string.STR_SETTIME_BACK_NO, null);
		dialog.setPositiveButton(R.string.STR_MMS_CLASSIC_OK, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismissed later by the 9030021, 9030022, 9030030 or 9030029 branches of
				// processHandlerMsg, or by onPause.
				mProgressDialog = new ProgressDialog(ConvListActivity.this);
				mProgressDialog.setTitle(R.string.MMS_DEL_CONVERSATION);
				mProgressDialog.setMessage(getString(R.string.STR_MMS_OPERATING));
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				
				// The manager call runs on a plain new thread, so the UI thread is not blocked
				// while it works.
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						if(quit){
							mMmsManager.leaveConv(convObj.convId);
						}else{
							mMmsManager.delConv(convObj.convId);
						}
					}
				});
				t.start();
			}
		});
		dialog.show();
	}
	
	
	/**
	 * Static, and holding the activity through a WeakReference, so queued messages do not keep a
	 * finished activity reachable.
	 */
	static class ConvListHandler extends Handler {
		
		private final WeakReference<ConvListActivity> m_context;
		
		public ConvListHandler(ConvListActivity context) {
			m_context = new WeakReference<ConvListActivity>(context);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			ConvListActivity context = m_context == null ? null : m_context.get();
			// Messages that arrive while the activity is collected or paused are dropped, not
			// queued for later.
			if (context == null || !context.isWinOpen()) {
				return;
			}
			
			context.processHandlerMsg(msg);
		}
		
	}
	
	
	/**
	 * 异步查询线程
	 */
	private class QueryHandlerThread extends HandlerThread implements Handler.Callback {

		/**
		 * Created lazily on the first startQuery because getLooper needs the thread to be running;
		 * the outer startQuery always calls start() first.
		 */
		private Handler mQuerHandler;
		
		public QueryHandlerThread(final String name) {
			super(name);
		}
		
		public void startQuery(int queryType) {
			if (mQuerHandler == null) {
				mQuerHandler = new Handler(getLooper(), this);
			}
			
			// If a query of the same type is already pending, no second one is queued. For
			// example, two contact-change notifications in a row produce a single contact query.
			boolean isContainsMessage = mQuerHandler.hasMessages(queryType);
			if (!isContainsMessage) {
				Message msg = mQuerHandler.obtainMessage();
				msg.what = queryType;
				// Every type except the full conversation query gets its own copy of the numbers,
				// taken on the calling thread. The query then works on a fixed list even if
				// refreshView rebuilds mE164Numbers meanwhile.
				if (queryType!=QUERY_TYPE_GET_ALL_CONVS) 
					msg.obj = new ArrayList<String>(ConvListActivity.this.mE164Numbers);
				
				msg.sendToTarget();
			}
		}
		
		@Override
		public boolean handleMessage(Message msg) {
			// While paused, queued queries are consumed without running; returning true marks them
			// as handled.
			if (!isWinOpen) {
				return true;
			}
			
			long startTime = System.currentTimeMillis();
			IndexedList results;
			switch (msg.what) {
			
			case QUERY_TYPE_GET_ALL_CONVS:
				//查询会话数据
				results = mMmsManager.queryConvList(false);
				Print.d(TAG, String.format("startQuery -- query all convs, size=%d, time=%dms", 
						results.size(), (System.currentTimeMillis()-startTime)));
				
				// The result goes to the UI handler as 9030020, which passes it to refreshView.
				Message message = mUiHandler.obtainMessage();
				message.what = 9030020;
				message.obj = results;
				message.sendToTarget();
				
				
				break;
				
			case QUERY_TYPE_GET_CONTACTS_INFO: {
				//查询会话中通讯录信息
				
				final List<String> numbers = (List<String>)msg.obj;
				
				// An empty or missing snapshot sends nothing, so the UI keeps its previous contact
				// map.
				if (numbers!=null && numbers.size()>0) {
					Message contactmsg = mUiHandler.obtainMessage();
					contactmsg.what = 9030031;
					contactmsg.obj = mContactManager.getContactsByNumbers_Mms(numbers);
					contactmsg.sendToTarget();
					Print.d(TAG, String.format("startQuery -- query contacts in convs, size=%d, time=%dms", 
							numbers.size(), (System.currentTimeMillis()-startTime)));
				}
				
				break;
			}
				
			case QUERY_TYPE_GET_VCARDS_INFO: {
				//查询会话中随信信息
				final List<String> numbers1 = (List<String>)msg.obj;
				
				if (numbers1!=null && numbers1.size()>0) {
					Message contactmsg = mUiHandler.obtainMessage();
					contactmsg.what = 9030032;
					contactmsg.obj = mVcardManager.getVcardUiEntity(numbers1);
					contactmsg.sendToTarget();
					
					Print.d(TAG, String.format("startQuery -- query vcards in convs, size=%d, time=%dms", 
							numbers1.size(), (System.currentTimeMillis()-startTime)));
				}
				
				break;
			}
				
			case QUERY_TYPE_GET_DRAFT:
				//查询草稿
				if (mConvidList!=null && mConvidList.size()>0) {
					Message draftmsg = mUiHandler.obtainMessage();
					draftmsg.what = 9030033;
					draftmsg.obj = mMmsManager.getDraftMsg(mConvidList);
					draftmsg.sendToTarget();
					Print.d(TAG, String.format("startQuery -- query draft in convs, size=%d, time=%dms", 
							mConvidList.size(), (System.currentTimeMillis()-startTime)));
					
				}
				
				break;
				
			case QUERY_TYPE_GET_LAST_TO_TOP_MSG:
				//查询最后置顶消息内容
				if (mConvidList!=null && mConvidList.size()>0) {
					Message lastToTopMsg = mUiHandler.obtainMessage();
					lastToTopMsg.what = 9030034;
					lastToTopMsg.obj = mMmsManager.getLastToTopMags(mConvidList);
					lastToTopMsg.sendToTarget();
					Print.d(TAG, String.format("startQuery -- query last to top msgs in convs, size=%d, time=%dms", 
							mConvidList.size(), (System.currentTimeMillis()-startTime)));
				}
				
				break;
				
			case QUERY_TYPE_GET_COMPARE_CONVS:
				//自动拉取会话列表
				HashMap<String, String> convResult = mMmsManager.queryConvMap();
				HashMap<String, String> msgResult = mMmsManager.queryMsgMap();
				//对比消息和会话两张表，将会话表中没有的CONV_ID查出来用于自动拉取
				HashMap<String, String> compareResult = new HashMap<String, String>();
				Iterator<Map.Entry<String, String>> iter = msgResult.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					String key = entry.getKey();
					String value = entry.getValue();
					// Keeps the ids that appear in messages but have no conversation row. For
					// example, message map {A:x, B:y} and conversation map {A:…} give {B:y}.
					if (!convResult.containsKey(key)) {
						compareResult.put(key, value);
					}
				}
				// Sent even when empty; the UI side skips an empty map.
				Message compareMsg = mUiHandler.obtainMessage();
				compareMsg.what = 9030074;
				compareMsg.obj = compareResult;
				compareMsg.sendToTarget();
				
				break;
				
			}
			
			return true;
			
		}
		
	}
	
	@Override
	public void showAdButton() {
		mCloseAdButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void closeAdButton() {
		mCloseAdButton.setVisibility(View.GONE);
	}

	/**
	 * The thread is started before its first query so that its looper exists when
	 * QueryHandlerThread.startQuery builds the handler.
	 */
	private void startQuery(int queryType) {
		if (m_querThread == null) {
			m_querThread = new QueryHandlerThread("QueryConvListActivityThread");
			m_querThread.start();
		}
		m_querThread.startQuery(queryType);
	}

	/**
	 * 查询到的会话刷新到UI
	 */
	private void refreshView(IndexedList results) {
		// Both collections are cleared first, so an empty or null result leaves the list empty and
		// shows the empty-state views.
		mAllData.clear();
		this.mE164Numbers.clear();
		
		if (results!=null && results.size()>0) {
			mAllData.addAll(results);
			mNoConvDataTV.setVisibility(View.GONE);
			mNOconvImgIV.setVisibility(View.GONE);
			mNOConvDataDetail.setVisibility(View.GONE);
			mConvListView.setVisibility(View.VISIBLE);
			for (Indexable obj : results) {
				
				BaseConv convObj = (BaseConv)obj;
				
				if (convObj.convType == 1) {
					//普通会话需要添加到用户列表进行查询
					if (!mE164Numbers.contains(convObj.convId)) {
						this.mE164Numbers.add(convObj.convId);
					}
				} else {
					//群会话将成员号码添加进去查询
					this.mE164Numbers.removeAll(convObj.convUserNumbers);
					this.mE164Numbers.addAll(convObj.convUserNumbers);
				}
				
				//汇聚所有的会话ID，查询草稿
				if (!mConvidList.contains(convObj.convId)) {
					this.mConvidList.add(convObj.convId);
				}
			}
			
			// Follow-up lookups are queued only when there are conversations; each one is skipped
			// if the same type is still pending.
			startQuery(QUERY_TYPE_GET_CONTACTS_INFO);
			startQuery(QUERY_TYPE_GET_VCARDS_INFO);
			startQuery(QUERY_TYPE_GET_DRAFT);
			startQuery(QUERY_TYPE_GET_LAST_TO_TOP_MSG);
		} else {
			mNoConvDataTV.setVisibility(View.VISIBLE);
			mNOconvImgIV.setVisibility(View.VISIBLE);
			mNOConvDataDetail.setVisibility(View.VISIBLE);
			mConvListView.setVisibility(View.GONE);
		}
		mAdapter.notifyDataSetChanged();
		
		// Posted as a message rather than calling setSelection here, so the scroll runs after this
		// refresh; the flag then stops later refreshes from jumping to the top.
		if (isNeedLocationFirst) {
			mUiHandler.sendEmptyMessage(9030201);
			isNeedLocationFirst = false;
		}
	}
	
	void processHandlerMsg(Message msg) {
		
		IndexedList objs;
		final Bundle bundle = msg.getData();
		// Several branches below use this id; it is null when the message carries no bundle or no
		// such key.
		final String convId = (bundle==null) ? null : bundle.getString("key.conversation.id");
		
		switch (msg.what) {
		case 9010000:
			startQuery(QUERY_TYPE_GET_CONTACTS_INFO);
			break;
			
		case 9030010:
		case 9030011:
			mAdapter.notifyDataSetChanged();
			break;
			
		case 9030020:
			//加载会话数据
			objs = (IndexedList)msg.obj;
			refreshView(objs);
			break;
			
		// Each of these notifications resets the scroll flag and reloads the full list, so the
		// refreshed list opens at the top.
		case 9030024:
		case 9030026:
		case 9030027:
		case 9030057:
		case 9030062:
			isNeedLocationFirst = true;
			
			startQuery(QUERY_TYPE_GET_ALL_CONVS);
			
			break;
		
		case 9030021:
		case 9030022:
		case 9030030:
			if (mProgressDialog!=null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			
			//通知栏取消通知
			mMmsManager.cancelNotify(msg.what == 9030022 ? null : convId);
			startQuery(QUERY_TYPE_GET_ALL_CONVS);
			break;
			
		// Replaced in place so the adapter, which holds this map, sees the new entries.
		case 9030032:
			mVcards.clear();
			Map<String, VcardUiEntity> tempVcards = (Map<String, VcardUiEntity>)msg.obj;
			if (tempVcards!=null && tempVcards.size()>0) {
				mVcards.putAll(tempVcards);
			}
			mAdapter.notifyDataSetChanged();
			break;
			
		case 9030031:
			//加载通讯录姓名
			mContacts.clear();
			Map<String, Contact> tempContacts = (Map<String, Contact>)msg.obj;
			if (tempContacts!=null && tempContacts.size()>0) {
				mContacts.putAll(tempContacts);
			}
			mAdapter.notifyDataSetChanged();
			
			// A contact reply also queues a vcard query, so the contact and vcard maps are
			// refreshed together.
			startQuery(QUERY_TYPE_GET_VCARDS_INFO);
			break;
			
		case 9030023:
			//创建或加入会话结果，成功时跳到该会话界面
			if (mProgressDialog!=null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			
			// arg1 0 opens the new conversation; 1000 shows the busy toast, -1 the no-network
			// toast, and any other value the creation-failed toast.
			if (msg.arg1 == 0) {
				enterMsgListActivity(convId);
			} else if (msg.arg1 == 1000) {
				mMmsManager.showToastMsg(this, getString(R.string.STR_SYSTEM_BUSY_TIP));
			} else if (msg.arg1 == -1) {
				mMmsManager.showToastMsg(this, getString(R.string.STR_MMS_CREATE_CONV_NO_NETWORK));
			} else {
				mMmsManager.showToastMsg(this, getString(R.string.STR_MMS_CREATE_CONV_FAILED));
			}
			break;
			
		case 9030033:
			mDrafts.clear();
			Map<String, Draft> drafts = (Map<String, Draft>)msg.obj;
			if (drafts!=null && drafts.size()>0) {
				mDrafts.putAll(drafts);
			}
			mAdapter.notifyDataSetChanged();
			break;
			
		case 9030034:
			mLastToTopMags.clear();
			Map<String, List<BaseMsg>> lastToTopMsgs = (Map<String, List<BaseMsg>>)msg.obj;
			if (lastToTopMsgs!=null && lastToTopMsgs.size()>0) {
				mLastToTopMags.putAll(lastToTopMsgs);
			}
			mAdapter.notifyDataSetChanged();
			break;
			
		case 9030067:
			startQuery(QUERY_TYPE_GET_LAST_TO_TOP_MSG);
			break;
			
		case 9030029:
			if (mProgressDialog!=null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			
			if (msg.arg1 == 0) {
				mMmsManager.cancelNotify(convId);
				startQuery(QUERY_TYPE_GET_ALL_CONVS);
			} else if(msg.arg1 == 1000){
				mMmsManager.showToastMsg(this, getString(R.string.STR_SYSTEM_BUSY_TIP));
			} else if (msg.arg1 == -1) {
				mMmsManager.showToastMsg(this, getString(R.string.STR_MMS_CREATE_CONV_NO_NETWORK));
			} else {
				mMmsManager.showToastMsg(this, getString(R.string.conv_quit_conv_failed));
			}
			break;
		case 9030074:
			//查询消息表中生成的新会话还未加入到会话表中
			
			Map<String, String> compareResult = (Map<String, String>)msg.obj;
			if (compareResult!=null && compareResult.size()>0) {
				Iterator<Map.Entry<String, String>> iter = compareResult.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					String conid = entry.getKey();
					String ip = entry.getValue();

					// Only ids whose HTTP status is FINISHED start a retrieve; others are skipped
					// until a later comparison, which runs on every onResume.
					NewHttpKit.Status status = Freepp.http_kit.query(conid);
					if(NewHttpKit.Status.FINISHED==status){
						mMmsManager.getRetrieveConvInfo(ip,conid);
					}
				}
			}
			break;
			
		case 9030150:
			startQuery(QUERY_TYPE_GET_ALL_CONVS);
			break;
			
		case 9030201:
			mConvListView.setSelection(0);
			break;
			
		case 9040006:
			//最近联系人列表联系人有改变
			if (mE164Numbers!=null && mE164Numbers.contains((String)msg.obj)) {
				startQuery(QUERY_TYPE_GET_VCARDS_INFO);
			}
			
			break;
			
		case 9040001:
			//随信信息有改变
			startQuery(QUERY_TYPE_GET_VCARDS_INFO);
			break;
			
		}
		
		// Runs after every message, handled or not, so the loading bar disappears as soon as any
		// message gets this far.
		mLoadingDataPB.setVisibility(View.GONE);
	}

	private void enterMsgListActivity(String convId) {
		Intent intent = new Intent(this, MsgListActivity.class);
		// The message screen reads the conversation id from the "conv_id" extra.
		intent.putExtra("conv_id", convId);
		startActivity(intent);
	}
	
	private boolean isWinOpen() {
		// Read by the static ConvListHandler, which cannot reach the private field on its own.
		return isWinOpen;
	}
	
}
