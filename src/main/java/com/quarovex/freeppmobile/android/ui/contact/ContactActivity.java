/*
 * Shows the device contacts in a list with two toggles (FreePP contacts or all contacts), a search
 * box that filters as the user types, an alphabetic quick-scroll bar, pull-to-refresh sync and a
 * popup "more" menu. Every load goes through ContactAsyncQueryHandler. The start methods first
 * record the view type, the filter or the long-pressed contact in activity fields. The handler's
 * query reads those fields by token, and onQueryComplete applies the result to the list, empty
 * view, count row and alphabet index, or opens a number picker. uiHandler receives numeric message
 * codes from the contact, sync and vCard managers and restarts queries or ends the refresh
 * indicators. currentOptionContact must be set before a numbers query runs, or that query stores
 * no result.
 */
package com.quarovex.freeppmobile.android.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.Contact.SortKeyType;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.manager.ContactManager.ContactType;
import com.quarovex.freeppmobile.android.manager.ContactManager.SynToServer;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.manager.impl.OutboundManager;
import com.quarovex.freeppmobile.android.manager.impl.SynToServerImpl;
import com.quarovex.freeppmobile.android.manager.impl.VcardManagerImpl;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.ui.ad.FreeppAdView;
import com.quarovex.freeppmobile.android.ui.ad.OnAdLoadListener;
import com.quarovex.freeppmobile.android.ui.mms.widget.PullToRefreshListView;
import com.quarovex.freeppmobile.android.ui.widget.SearchEditText;
import com.quarovex.freeppmobile.android.utility.FreeppAsyncQueryHandler;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.SystemIntent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Acts as its own listener for list taps, long-press menus, toggle and menu button clicks, search
 * text edits, image-load completion and ad events.
 */
public class ContactActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnCreateContextMenuListener, View.OnClickListener,
		TextWatcher, ImageAsyncLoader.ImageLoadedComplete, OnAdLoadListener {

	/**
	 * Also used as the key under which uiHandler is bound to and unbound from the contact manager.
	 */
	public static final String TAG = ContactActivity.class.getSimpleName();
	/**
	 * Dialog ids accepted by showIDialog; any other id shows nothing.
	 */
	public static final int DELETE_DIALOG = 2;
	public static final int NUMBER_DIALOG = 4;
	/**
	 * Bundle keys for the number picker: the list of numbers shown and which action a tapped
	 * number triggers.
	 */
	public static final String NUMBERS = "contact_numbers";
	public static final String NUMBERS_DIALOG_TYPE = "number_dialog_type";
	/**
	 * Carries the contact id from the long-press menu into the delete confirmation dialog.
	 */
	private static final String KEY_CONTACT_ID = "key.contact.id";
	
	/**
	 * Values stored under NUMBERS_DIALOG_TYPE; the picker's click listener switches on them.
	 */
	public static final int SEND_FREEPP_MESSAGE_TYPE = 1;
	public static final int FREEPP_CALL_TYPE = 2;
	public static final int INVITE_CONTACT_TYPE = 4;

	/* CONTEXT_MENU */
	private static final int ITEM_ID_LOOK = 11;
	/**
	 * Long-press menu item ids; the chosen one is kept in currentOptionContextItemId, and
	 * showFreeppPotionDialog treats ITEM_ID_SEND_MSG as "message" and any other id as "call".
	 */
	private static final int ITEM_ID_EDIT = 12;
	private static final int ITEM_ID_DELETE = 13;
	private static final int ITEM_ID_SEND_MSG = 14;
    private static final int ITEM_ID_CALL = 15;
	private static final int ITEM_ID_ADD_FAVORITES = 16;
	private static final int ITEM_ID_REMOVE_FAVORITES = 17;
	private static final int ITEM_ID_INVITE = 18;


	/**
	 * Compared with the more-menu adapter's getItemId, so they must follow the order of the three
	 * strings passed to setData in menu_press.
	 */
	private static final int MOREMENU_ADDCONTACT = 0;
	private static final int MOREMENU_REFRESH = 1;
	private static final int MOREMENU_INIVITE = 2;

	/**
	 * Tokens naming each async operation; every start method cancels a pending operation with the
	 * same token before starting it again, and onQueryComplete dispatches on the token.
	 */
	private static final int TOKEN_QUERY_CONTACT = 41;
	private static final int TOKEN_QUERY_CONTACT_NUMBERS = 42;
	private static final int TOKEN_SYNC_CONTACT = 43;
	private static final int TOKEN_QUERY_CONTACT_FREEPP_NUMBERS = 44;
	private static final int TOKEN_QUERY_CONTACT_NUMBERS_FOR_GSM_CALL = 45;
	private static final int TOKEN_QUERY_CONTACT_ALL_NUMBERS = 46;

	/**
	 * Maps an uppercase first letter, or "#", to the index of the first contact whose raw sort key
	 * yields that letter; rebuilt from scratch on every contact query result and handed to the
	 * alphabet bar.
	 */
	private HashMap<String, Integer> alphaIndexer;

	/**
	 * Package-private so the nested query handler can update refresh state and set the adapter.
	 */
	PullToRefreshListView list;

	private RadioButton leftButton;
	private RadioButton centerButton;
	private ContactListAdapter contactListAdapter;
	/**
	 * Snapshot taken in startQuery and read later by the handler's query, so a load uses the type
	 * that was current when it started.
	 */
	private ContactType type;
	/**
	 * Search text snapshot taken together with type in startQuery.
	 */
	private String filter;
	private SearchEditText searchEditText;
	private TextView emptyView;
	private ContactManager contactManager;
	private SynToServer synToServer;
	private ImageButton menuButton;
	/**
	 * Spinner for foreground loads; hidden when a contact result arrives or a sync message is
	 * handled.
	 */
	private TimeOutProgressBar loadingBar;
	/**
	 * True from startQuery until a TOKEN_QUERY_CONTACT result is applied; startSync does nothing
	 * while it is set.
	 */
	private boolean isQuerying;
	/**
	 * Contact the numbers queries act on; set by a long-press or by setCurrentOptionContact.
	 */
	public Contact currentOptionContact;
	/**
	 * Last long-press item chosen; read when FreePP numbers come back to decide between message
	 * and call.
	 */
	private int currentOptionContextItemId;
	private QuickAlphabeticBar alpha;
	private FreeppAdView mFreeppAdView;
	
	@SuppressWarnings("unused")
	private ImageView mIconNew;
	
	/**
	 * Makes only the first onResume after onCreate run a full query.
	 */
	private boolean mJustCreated;
	/**
	 * When set, the next numbers result acts on the first number directly; each result handler
	 * that reads it clears it.
	 */
	private boolean isFreeppLogoClicked;
	private FreeppAsyncQueryHandler<ContactManager> mQueryHandler;
	private ProgressBar mPgsTitle;
	private ImageView emptyImageView;
	/**
	 * Written on every contact result: true when the loaded list is empty.
	 */
	private boolean contactIsEmpty=true;
	private Button mCloseAdButton;

	/**
	 * Binds uiHandler to the contact manager before the views exist; the first query is deferred
	 * to onResume through mJustCreated.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list);

		contactManager = ContactManagerImpl.getInstance();
		contactManager.bindUiHandler(TAG, uiHandler);

		synToServer = SynToServerImpl.getInstance();
		// The handler keeps the activity only weakly and reads its fields when each operation
		// runs.
		mQueryHandler = new ContactAsyncQueryHandler(contactManager, this);

		setUpViews();
		mJustCreated = true;
	}

	/**
	 * Finds and wires all views; must run after setContentView, because each lookup assumes the
	 * contact_list layout.
	 */
	private void setUpViews() {
		LayoutInflater inflater = getLayoutInflater();

		mPgsTitle = (ProgressBar) findViewById(R.id.pgs_title);
		mPgsTitle.setVisibility(View.INVISIBLE);
		
		leftButton = (RadioButton) findViewById(R.id.btn_toggle_left);
		centerButton = (RadioButton) findViewById(R.id.btn_toggle_center);
		menuButton  = (ImageButton) findViewById(R.id.btn_Menu);
		leftButton.setText("FreePP");
		centerButton.setText(getString(R.string.STR_ALL));
		leftButton.setOnClickListener(this);
		centerButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		
		// Restores the toggle from the saved view type; changeButtonStatus writes the same type
		// back to the config.
		changeButtonStatusByContacType(contactManager
				.getLastViewContactType(Freepp.getConfig()));

		searchEditText = (SearchEditText) findViewById(R.id.searchEditText);
		searchEditText.addTextChangedListener(this);
		searchEditText.clearFocus();

		list = (PullToRefreshListView) findViewById(R.id.contact_list);
		// The footer is added as non-selectable; a tap on it is ignored by onItemClick when its
		// row id is -1.
		View footerView=inflater.inflate(R.layout.list_count_view, null);
		list.addFooterView(footerView, null, false);
		list.setDividerHeight(0);
		list.setOnCreateContextMenuListener(this);
		list.setOnItemClickListener(this);
		// The list does not save or restore its own state; its content always comes from a fresh
		// query.
		list.setSaveEnabled(false);
		list.setVerticalScrollBarEnabled(false);
		
		alpha = (QuickAlphabeticBar) findViewById(R.id.fast_scroller);
		
		emptyView = (TextView) findViewById(R.id.emptyView);
		emptyView.setVisibility(View.INVISIBLE);
		
		emptyImageView = (ImageView) findViewById(R.id.img_view_no_contact);
		emptyImageView.setVisibility(View.INVISIBLE);
		
		loadingBar = (TimeOutProgressBar) findViewById(R.id.loadingContactBar);
		loadingBar.setVisibility(View.INVISIBLE);
		// The ad views are only looked up here, so showAdButton and closeAdButton depend on this
		// branch having run.
		if(FreeppAdView.isEnableAdmob()){
			mCloseAdButton = (Button) findViewById(R.id.btn_adview_close);
			mFreeppAdView = (FreeppAdView) findViewById(R.id.contact_freepp_ad_view);
			mFreeppAdView.registReceiver();
			mFreeppAdView.loadAd();

			// The close button gets a click handler only when the ad view is not on an XDpi
			// device.
			if(!mFreeppAdView.isDeviceXDpi()){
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
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	/**
	 * Rebinds uiHandler to the vCard and sync managers on every resume. The first resume after
	 * creation loads with the spinner; later resumes only redraw the existing adapter data.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		VcardManagerImpl.getInstances().bindUiHandler(uiHandler);
		SynToServerImpl.getInstance().bindUiHandler(uiHandler);
		VcardManagerImpl.getInstances().bindUiHandler(uiHandler);

		ImageAsyncLoader.registerListener(this);

		if (mJustCreated) { // just created
			startQuery(false);
		} else {
			if(contactListAdapter!=null){
				contactListAdapter.notifyDataSetChanged();			
			}
		}
		
		mJustCreated = false;
	}

	/**
	 * Unbinds under TAG so the contact manager no longer posts to this handler; the ad receiver is
	 * unregistered only if the ad view was created.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		contactManager.unBindUiHandler(TAG);
		if (mFreeppAdView != null) {
			mFreeppAdView.unregistReceiver();
		}
	}


	/**
	 * Pass true for quiet reloads (typing, manager notifications) and false to show the spinner;
	 * the spinner is not re-shown if already visible, and its timeout is cancelled first.
	 */
	void startQuery(boolean backgroundQuery) {
		isQuerying = true;
		if (!loadingBar.isShown() && !backgroundQuery) {
			loadingBar.cancelTimeOut();
			loadingBar.setVisibility(View.VISIBLE);
		}
		// Reads the type from the config, not the field, so the choice saved by changeButtonStatus
		// governs the next load.
		type = contactManager.getLastViewContactType(Freepp.getConfig());
		filter = searchEditText.getText().toString();
		mQueryHandler.cancelOperation(TOKEN_QUERY_CONTACT);
		mQueryHandler.startQuery(TOKEN_QUERY_CONTACT);
	}
	/**
	 * Once set by the first failed-refresh toast, nothing resets it, so later refresh failures
	 * show no error toast.
	 */
	private boolean isTipsFreshContactError = false;  
	/**
	 * Set by the menu's Refresh item; enables the success or error toast when the sync message
	 * arrives.
	 */
	private boolean isTipsFreshContact=false;
	/**
	 * Skipped while a contact load is pending; otherwise runs TOKEN_SYNC_CONTACT, which the
	 * handler turns into requestSynContact(false).
	 */
	void startSync() {
		if (!isQuerying)
			mQueryHandler.startbackgroundMethod(TOKEN_SYNC_CONTACT);
	}

	/**
	 * Every edit reloads with the whole current text as filter, without the spinner.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		startQuery(true);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Both toggles share one path: save the new type, clear the shown data, then reload with the
	 * spinner.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (v.getId()) {
   		case R.id.btn_toggle_left:
		case R.id.btn_toggle_center:
			changeButtonStatus(id);
			resetViews();
			startQuery(false);
			break;
		case R.id.btn_Menu:
			menu_press();
			break;
		default:
			break;
		}

	}

	/**
	 * Empties the adapter so the previous type's contacts are not shown while the new load runs;
	 * setContactCountView(0) hides the count row.
	 */
	private void resetViews() {
		if (contactListAdapter != null) {
			contactListAdapter.clear();
		}
		if (emptyView.getVisibility() == View.VISIBLE) {
			emptyView.setVisibility(View.INVISIBLE);
			emptyImageView.setVisibility(View.INVISIBLE);
		}
		if (loadingBar.getVisibility() == View.VISIBLE) {
			loadingBar.setVisibility(View.INVISIBLE);
		}
		setContactCountView(0);
	}

	/**
	 * List position 0 carries no contact, and position p maps to adapter item p-1; for example, a
	 * long-press on position 3 uses item 2.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int clickedItem = info.position;

		if(clickedItem !=0){
			currentOptionContact = (Contact) contactListAdapter.getItem(clickedItem-1);
			if (currentOptionContact != null) {
				String titleString = currentOptionContact.getDisplayName();
				menu.setHeaderTitle(titleString);
				String viewContact = getResources().getString(
						R.string.STR_RECENTCALL_LPRESS_FREEPP_VIEW_CONTACTS);
				String editContact = getResources().getString(
						R.string.STR_CONTACT_LPRESS_EDIT_CONTACT);
				String deleteContact = getResources().getString(
						R.string.STR_CONTACT_LPRESS_DELETE_CONTACT);
				String sendmms = getResources().getString(
						R.string.STR_RECENTCALL_FREEPP_SEND_SMS);
				String dialFreepp = getResources().getString(
						R.string.STR_CONTACT_DEVICE_FREEPPDAIL);
				String inviteContact = getResources().getString(
						R.string.STR_INVITE_FRIENDS);
				// FreePP contacts get call and message first; others get invite first; both get
				// view, edit and delete, ordered by the third argument.
				if (currentOptionContact.isIsfreeppContact()) {
					menu.add(0, ITEM_ID_CALL, 1, dialFreepp);
					menu.add(0, ITEM_ID_SEND_MSG, 2, sendmms);
					menu.add(0, ITEM_ID_LOOK, 3, viewContact);
					menu.add(0, ITEM_ID_EDIT, 4, editContact);
					menu.add(0, ITEM_ID_DELETE, 5, deleteContact);
				} else {
					menu.add(0, ITEM_ID_INVITE, 1, inviteContact);
					menu.add(0, ITEM_ID_LOOK, 2, viewContact);
					menu.add(0, ITEM_ID_EDIT, 3, editContact);
					menu.add(0, ITEM_ID_DELETE, 4, deleteContact);
				}
			}	
		}	
	}
	
	/**
	 * Stores the item id before any async query starts, because onQueryComplete reads it later to
	 * choose the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		currentOptionContextItemId = item.getItemId();
		switch (currentOptionContextItemId) {
		case ITEM_ID_LOOK:// view contact
			viewContactDetail(currentOptionContact.getContactId());
			break;
		case ITEM_ID_EDIT:// edit contact
			contactManager.editContact(currentOptionContact.getContactId());
			break;
		case ITEM_ID_DELETE:// delete contact
			Bundle idBundle = new Bundle();
			idBundle.putLong(KEY_CONTACT_ID, currentOptionContact.getContactId());
			showIDialog(DELETE_DIALOG, idBundle);
			break;
		// Message and call start the same FreePP-numbers query; they differ only in the stored
		// item id.
		case ITEM_ID_SEND_MSG:// send message
				startQueryContactFreeppNumbers();
			break;
		case ITEM_ID_CALL:// freepp call
				startQueryContactFreeppNumbers();
			break;
		case ITEM_ID_INVITE:
			startQueryContactNumbers();
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Each of these four starters cancels and restarts its own token; the result is handled in
	 * onQueryComplete under the same token.
	 */
	public void startQueryContactAllNumbers(){
		mQueryHandler.cancelOperation(TOKEN_QUERY_CONTACT_ALL_NUMBERS);
		mQueryHandler.startQuery(TOKEN_QUERY_CONTACT_ALL_NUMBERS);
	}
	
	public void startQueryContactFreeppNumbers() {
		mQueryHandler.cancelOperation(TOKEN_QUERY_CONTACT_FREEPP_NUMBERS);
		mQueryHandler.startQuery(TOKEN_QUERY_CONTACT_FREEPP_NUMBERS);
	}

	public void startQueryContactNumbersForGsmCall(){
		mQueryHandler.cancelOperation(TOKEN_QUERY_CONTACT_NUMBERS_FOR_GSM_CALL);
		mQueryHandler.startQuery(TOKEN_QUERY_CONTACT_NUMBERS_FOR_GSM_CALL);
	}
	
	public void startQueryContactNumbers() {
		mQueryHandler.cancelOperation(TOKEN_QUERY_CONTACT_NUMBERS);
		mQueryHandler.startQuery(TOKEN_QUERY_CONTACT_NUMBERS);
	}
	
	// for delete dialog and dial multi-number dialog
	public void showIDialog(int dialog_id, Bundle bundle) {

		// DELETE_DIALOG needs KEY_CONTACT_ID in the bundle; NUMBER_DIALOG needs a non-null NUMBERS
		// list and NUMBERS_DIALOG_TYPE.
		switch (dialog_id) {
		case DELETE_DIALOG:
			AlertDialog.Builder delBuilder = new AlertDialog.Builder(this);
			delBuilder.setTitle(R.string.STR_MMS_CLASSIC_DELET);
			delBuilder.setMessage(R.string.STR_DELETE_MESSAGE);
			// Copied into a final local so the OK button deletes the contact chosen when the
			// dialog opened, even if currentOptionContact changes later.
			final long contactId = bundle.getLong(KEY_CONTACT_ID);
			delBuilder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						contactManager.delContact(contactId);
					}
					
				});
			delBuilder.setNegativeButton(android.R.string.cancel, null);
			delBuilder.create().show();
			break;
		case NUMBER_DIALOG:
			AlertDialog.Builder numBuilder = new AlertDialog.Builder(this);
			numBuilder.setTitle(R.string.STR_SELECT_NUMBER);
			ArrayList<String> list = bundle.getStringArrayList(NUMBERS);
			final String[] numberArrays = list.toArray(new String[0]);
			// This local shadows the field of the same name; it selects the picker action, not the
			// contact view type.
			final int type = bundle.getInt(NUMBERS_DIALOG_TYPE);
			numBuilder.setItems(numberArrays, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,int which) {
							String number =numberArrays[which];
							// Tapped index which indexes numberArrays; a type outside the three
							// constants does nothing.
							switch (type) {
							case SEND_FREEPP_MESSAGE_TYPE:
								contactManager.freeppMsg(number);
								break;
							case FREEPP_CALL_TYPE:
								contactManager.freeppDial(number);
								break;
							case INVITE_CONTACT_TYPE:
								String content = getString(R.string.STR_SETTING_INVITE_SMS);
								SystemIntent.sendSms(ContactActivity.this, number, content);
								break;
							}
						}
					});
			numBuilder.create().show();
			break;

		}
	}

	/**
	 * A row id of -1 opens nothing; any other row id is used as the contact id.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		if (-1 != id)
			viewContactDetail(id);
	}

	/**
	 * Disables the selected toggle so it cannot be pressed again and saves its type; an id
	 * matching neither toggle saves null.
	 */
	private void changeButtonStatus(int id) {
		ContactType type = null;
		if (R.id.btn_toggle_left == id) {
			leftButton.setEnabled(false);
			centerButton.setEnabled(true);
			leftButton.setChecked(true);
			type = ContactType.FREPPP;
		} else if (R.id.btn_toggle_center == id) {
			leftButton.setEnabled(true);
			centerButton.setEnabled(false);
			centerButton.setChecked(true);
			type = ContactType.SIMPLE;
		}

		contactManager.saveLastViewContactType(Freepp.getConfig(), type);
	}

	/**
	 * Opens the detail screen with the contact id and tab 1; the flags clear activities above an
	 * existing instance.
	 */
	public void viewContactDetail(long contactId) {
		Intent intent = new Intent(ContactActivity.this,
				ContactDetailCallLogActivity.class);
		intent.putExtra("key.contactId", contactId);
		intent.putExtra("key.tab", 1);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * A type other than SIMPLE or FREPPP leaves id at 0, and changeButtonStatus then saves null.
	 */
	private void changeButtonStatusByContacType(ContactType contactType) {
		int id = 0;
		switch (contactType) {
		case SIMPLE:
			id = R.id.btn_toggle_center;
			break;
		case FREPPP:
			id = R.id.btn_toggle_left;
			break;
		}
		changeButtonStatus(id);
	}

	/**
	 * Zero hides the count row; otherwise the row shows the formatted total, e.g. 25 contacts
	 * fills STR_TOTAL_CONTACT_COUNT with 25.
	 */
	private void setContactCountView(int num) {
		RelativeLayout relativeLayout =(RelativeLayout) findViewById(R.id.count_view);
		if(num == 0){
			relativeLayout.setVisibility(View.GONE);
		}else{
			relativeLayout.setVisibility(View.VISIBLE);
			TextView contactCounTextView = (TextView) findViewById(R.id.count_textView);
			contactCounTextView.setText(getString(R.string.STR_TOTAL_CONTACT_COUNT, num));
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
	 * Codes 9010000 and 9040006 reload quietly. 9010001 reloads with the spinner and ends the
	 * pull-refresh and spinners. 9010002 only ends the indicators. Each branch except 9040006 is
	 * skipped once the activity is finishing.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			if (9010000 == what) {
				if(!isFinishing())
					startQuery(true);

			} else if (9010001 == what) {
				if(!isFinishing()){
					startQuery(false);
					list.onRefreshComplete();
					loadingBar.setVisibility(View.INVISIBLE);
					if (isTipsFreshContact) {
						// isTipsFreshContact is true inside this branch, so this sets it back to
						// false and the success toast appears once per menu refresh.
						isTipsFreshContact = isTipsFreshContact ? false : true;
						Toast toast = Toast.makeText(ContactActivity.this, R.string.STR_FRESH_CONTACT_SUCCESS, Toast.LENGTH_SHORT);
						toast.show();
						mPgsTitle.setVisibility(View.INVISIBLE);
					}
				}
			} else if (9010002 == what) {
				if(!isFinishing()){
					list.onRefreshComplete();
					loadingBar.setVisibility(View.INVISIBLE);
					mPgsTitle.setVisibility(View.INVISIBLE);
					// Shows the error toast only for a menu-started refresh that has not already
					// shown one.
					if(!isTipsFreshContactError && isTipsFreshContact){
						isTipsFreshContactError = isTipsFreshContactError ? false:true;
						Toast toast =	Toast.makeText(ContactActivity.this, R.string.STR_FRESH_CONTACT_ERROR, Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			} else if (9040006 == what) {
				int importProgress = msg.arg1;
				startQuery(true);
			}
		}
	};

	/**
	 * Null or empty lists do nothing. One number acts directly. Several open the picker, e.g. two
	 * numbers with ITEM_ID_CALL give a picker of type FREEPP_CALL_TYPE.
	 */
	private void showFreeppPotionDialog(int potionItemId ,ArrayList<String> freeppNumbers){
		if(freeppNumbers == null || freeppNumbers.size() == 0)
			return;
		if(freeppNumbers.size() == 1){
			if(potionItemId == ITEM_ID_SEND_MSG){
				contactManager.freeppMsg(freeppNumbers.get(0));
			}else{
				contactManager.freeppDial(freeppNumbers.get(0));
			}
		}else{
			Bundle numbersBundle = new Bundle();
			numbersBundle.putStringArrayList(NUMBERS, freeppNumbers);
			if(potionItemId == ITEM_ID_SEND_MSG){
				numbersBundle.putInt(NUMBERS_DIALOG_TYPE, SEND_FREEPP_MESSAGE_TYPE);
			}else{
				numbersBundle.putInt(NUMBERS_DIALOG_TYPE, FREEPP_CALL_TYPE);
			}
			showIDialog(NUMBER_DIALOG, numbersBundle);
		}
	}
	
	/**
	 * Sets the flag to true whatever the argument is.
	 */
	public void setFreeppLogoClicked(boolean isFreeppLogoClicked) {
		this.isFreeppLogoClicked = true;
	}
	
	public void setCurrentOptionContact(Contact contact){
		currentOptionContact = contact;
	}
	
	/**
	 * Uses the type snapshot from the last startQuery, not the toggle state.
	 */
	public void setEmptyViewText(){
		int viewText =  R.string.STR_CONTACT_EMPTY;
		if(type == ContactType.FREPPP)
			viewText = R.string.STR_FREEPP_CONTACT_EMPTY;
		emptyView.setText(viewText);
	}

	/**
	 * Reused buffer filled by getLocationOnScreen in menu_press.
	 */
	final int[] location=new int[2];
	/**
	 * Builds a new popup on each press and anchors it under the title bar's right edge. Its y
	 * offset is the title's screen top plus its height, e.g. top 50 and height 96 place it at 146.
	 * Dismissing the popup restores the normal menu icon.
	 */
	public void menu_press() {
		menuButton.setBackgroundResource(R.drawable.ic_title_menu_pressed);
		LayoutInflater inflater =(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View mMenuLayout =inflater.inflate(R.layout.contact_moremenu_layout, null);
		menuWindow = new PopupWindow(mMenuLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		menuWindow.setFocusable(true);
		menuWindow.setOutsideTouchable(false);
		menuWindow.update();
		menuWindow.setBackgroundDrawable(new BitmapDrawable());
		View view = findViewById(R.id.contact_list_title);
		view.getLocationOnScreen(location);
		menuWindow.showAtLocation(view,Gravity.TOP|Gravity.RIGHT,0,location[1]+view.getHeight());
		menuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				menuButton.setBackgroundResource(R.drawable.ic_title_menu_normal);
			}
		});
		ListView mMenuList = (ListView) mMenuLayout.findViewById(R.id.menulist);
		final ContactMoreMenuAdapter mcontactMoreMenuAdapter = new ContactMoreMenuAdapter(this);
		mMenuList.setAdapter(mcontactMoreMenuAdapter);
		mcontactMoreMenuAdapter.setData(new String[] {getString(R.string.STR_CONTACT_MENU_NEW_CONTACTS),getString(R.string.STR_CONTACT_MENU_REFRESH),getString(R.string.STR_CONTACT_INVITE)});
		mcontactMoreMenuAdapter.notifyDataSetChanged();
		mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos,long id) {
				// After any item the popup is dismissed; Refresh sets the toast flag and shows the
				// title spinner before calling startSync.
				int itemId = (int) mcontactMoreMenuAdapter.getItemId(pos);
				switch (itemId) {
				case MOREMENU_ADDCONTACT:
					SystemIntent.addContact(ContactActivity.this);
					break;
				case MOREMENU_REFRESH:
					isTipsFreshContact =true;
					mPgsTitle.setVisibility(View.VISIBLE);
					startSync();
					break;
				case MOREMENU_INIVITE:
					String content = getString(R.string.STR_SETTING_INVITE_SMS);
					// A null recipient leaves the number to the user in the SMS screen.
					SystemIntent.sendSms(view.getContext(),null, content);
					break;
				default:
					break;
				}
				menuWindow.dismiss();
			}
		});
		
	}
	PopupWindow menuWindow;
	/**
	 * Static with a weak reference, so a pending operation does not keep the activity reachable;
	 * each callback returns early once it is gone.
	 */
	static class ContactAsyncQueryHandler extends
			FreeppAsyncQueryHandler<ContactManager> {
		private WeakReference<ContactActivity> mActivity;

		public ContactAsyncQueryHandler(ContactManager manager,
				ContactActivity activity) {
			super(manager);
			mActivity = new WeakReference<ContactActivity>(activity);
		}

		/**
		 * Stores per-token results in workerArgs.result. The three non-FreePP number tokens all
		 * call getContactNumbers and differ only in how onQueryComplete uses the list. With no
		 * currentOptionContact, the result is left unset.
		 */
		@Override
		protected void query(WorkerArgs workerArgs) {
			super.query(workerArgs);
			final ContactManager contactManager = mManager.get();
			ContactActivity activity = mActivity.get();
			if (activity == null || contactManager == null)
				return;
			switch (workerArgs.token) {
			case TOKEN_QUERY_CONTACT:
				List<Contact> contacts = contactManager.browseContact_object(activity.type, activity.filter);
				workerArgs.result = contacts;
				break;
			case TOKEN_QUERY_CONTACT_NUMBERS:
				if (activity.currentOptionContact != null) {
					List<String> numbers = contactManager.getContactNumbers(activity.currentOptionContact.getContactId());
					workerArgs.result = numbers;
				}
				break;
			case TOKEN_QUERY_CONTACT_FREEPP_NUMBERS:
				if (activity.currentOptionContact != null) {
					List<String> numbers = contactManager.getContactFreeppNumbers(activity.currentOptionContact.getContactId());
					workerArgs.result = numbers;
				}
				break;
			case TOKEN_QUERY_CONTACT_NUMBERS_FOR_GSM_CALL:
				if (activity.currentOptionContact != null) {
					List<String> numbers = contactManager.getContactNumbers(activity.currentOptionContact.getContactId());
					workerArgs.result = numbers;
				}
				break;
			case TOKEN_QUERY_CONTACT_ALL_NUMBERS:
				if (activity.currentOptionContact != null) {
					List<String> numbers = contactManager.getContactNumbers(activity.currentOptionContact.getContactId());
					workerArgs.result = numbers;
				}
				break;
			}
		}

		/**
		 * Only TOKEN_SYNC_CONTACT does work here; the sync then reports through uiHandler
		 * messages.
		 */
		@Override
		protected void backgroundMethod(WorkerArgs args) {
			super.backgroundMethod(args);
			ContactActivity activity = mActivity.get();
			if (activity == null)
				return;
			if (args.token == TOKEN_SYNC_CONTACT) {
				activity.synToServer.requestSynContact(false);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onQueryComplete(int token, Object result) {
			super.onQueryComplete(token, result);
			final ContactActivity activity = mActivity.get();

			if (activity == null || activity.isFinishing())
				return;
			switch (token) {
			case TOKEN_QUERY_CONTACT:
				activity.loadingBar.setVisibility(View.INVISIBLE);

				List<Contact> contacts = (List<Contact>) result;
				// A null result is treated as an empty list.
				if(contacts == null)
					contacts = new ArrayList<Contact>();
				if (contacts.size() == 0) {
					activity.contactIsEmpty = true;
					activity.emptyView.setVisibility(View.VISIBLE);
					activity.emptyImageView.setVisibility(View.VISIBLE);
					activity.setEmptyViewText();
					// In the empty case, the refresh listener set here is replaced with null right
					// after, so no pull-to-refresh callback remains registered.
					activity.list.setRefreshTimeOutListener(8000, null);
					activity.list.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
						
						@Override
						public void onRefresh() {
							activity.startSync();
						}
					});
					activity.list.setonRefreshListener(null);
				} else {
					activity.contactIsEmpty=false;
					activity.emptyView.setVisibility(View.INVISIBLE);
					activity.emptyImageView.setVisibility(View.INVISIBLE);
					// For a non-empty list, a refresh still running after 8000 ms is ended and a
					// timeout toast is shown.
					activity.list.setRefreshTimeOutListener(8000, new PullToRefreshListView.OnRefreshTimeOutListener() {
						
						@Override
						public void refreshTimeOut() {
							activity.list.onRefreshComplete();
							Toast.makeText(activity, R.string.STR_REQUEST_TIME_OUT, Toast.LENGTH_SHORT).show();
						}
					});
				}
				activity.setContactCountView(contacts.size());
				// Keeps only the first index per letter. For example, raw keys "anna", "Bob",
				// "bea", "7x" give A to 0, B to 1 and # to 3.
				activity.alphaIndexer = new HashMap<String, Integer>();
				for (int j = 0; j < contacts.size(); j++) {
					String key = activity.getAlpha(contacts.get(j).getSortKey(SortKeyType.RAW));
					if (!activity.alphaIndexer.containsKey(key)) {
						activity.alphaIndexer.put(key, j);
					}
				}

				// The first result creates the adapter and wires the list's scroll listener and
				// the alphabet bar. Later results swap the data into the existing adapter and
				// refresh the bar's index.
				if (activity.contactListAdapter == null) {
					activity.contactListAdapter = new ContactListAdapter(activity, contacts);
					activity.list.setAdapter(activity.contactListAdapter);
					activity.list.setOnScrollListener(activity.contactListAdapter);
					activity.alpha.init(activity);
					activity.alpha.setListView(activity.list);
					activity.alpha.setHight(activity.alpha.getHeight());
					activity.alpha.setVisibility(View.VISIBLE);
					activity.alpha.setAlphaIndexer(activity.alphaIndexer);
				} else {
					activity.contactListAdapter.notifyDataSetChanged(contacts);
					activity.alpha.setHight(activity.alpha.getHeight());
					activity.alpha.setAlphaIndexer(activity.alphaIndexer);
				}
				// Only a contact result clears isQuerying, which re-enables startSync.
				activity.isQuerying = false;
				break;
			case TOKEN_QUERY_CONTACT_NUMBERS:
				// No numbers does nothing; one number opens the invite SMS directly; several open
				// the picker with INVITE_CONTACT_TYPE.
				ArrayList<String> numbers = (ArrayList<String>) result;
				Bundle numberBundles = new Bundle();
				if(numbers == null || numbers.size() == 0)
					return;
				if(numbers.size() == 1){
					String content = activity.getString(R.string.STR_SETTING_INVITE_SMS);
					SystemIntent.sendSms(activity, numbers.get(0), content);
					return;
				}
				numberBundles.putStringArrayList(NUMBERS, numbers);
				numberBundles.putInt(NUMBERS_DIALOG_TYPE, INVITE_CONTACT_TYPE);
				activity.showIDialog(NUMBER_DIALOG, numberBundles);
				break;
			case TOKEN_QUERY_CONTACT_FREEPP_NUMBERS:
				ArrayList<String> freeppNumbers = (ArrayList<String>) result;
				// A logo click forces the call action regardless of the last long-press item.
				if(activity.isFreeppLogoClicked){
					activity.currentOptionContextItemId = ITEM_ID_CALL; 
					activity.isFreeppLogoClicked = false;
				}
				activity.showFreeppPotionDialog(activity.currentOptionContextItemId, freeppNumbers);		
				break;
			case TOKEN_QUERY_CONTACT_NUMBERS_FOR_GSM_CALL:
				// With the logo flag set, the first number is dialled as a regular call; otherwise
				// the list goes to showFreeppPotionDialog like FreePP numbers.
				ArrayList<String> gsmNumbers = (ArrayList<String>) result;
				if(activity.isFreeppLogoClicked){
					if(gsmNumbers.size() > 0){
						SystemIntent.dailGSM(activity,gsmNumbers.get(0));
					}
					activity.isFreeppLogoClicked = false;
				}else{
					activity.showFreeppPotionDialog(activity.currentOptionContextItemId, gsmNumbers);	
				}
				
				break;
			case TOKEN_QUERY_CONTACT_ALL_NUMBERS:
				ArrayList<String> allNumbers = (ArrayList<String>) result;
				// With the logo flag set, the first number is dialled through OutboundManager;
				// otherwise the list goes to showFreeppPotionDialog.
				if(activity.isFreeppLogoClicked){
					if(allNumbers.size() > 0){
						OutboundManager.getInstance().dialOutboundCall(allNumbers.get(0));
					}
					activity.isFreeppLogoClicked = false;
				}else{
					activity.showFreeppPotionDialog(activity.currentOptionContextItemId, allNumbers);	
				}
				
				break;
			}
		}
	}
	
	/**
	 * Returns the uppercased first non-blank character when it is an ASCII letter, else "#". For
	 * example, " zed" gives "Z", "9lives" gives "#", and null or blank give "#".
	 */
	private String getAlpha(String str) {    
		
	      if (str == null) {    
	          return "#";    
	      }    
	  
	      if (str.trim().length() == 0) {    
	          return "#";    
	      }    
	     
	      char c = str.trim().substring(0, 1).charAt(0);    
	
	      // 正则表达式  
	      Pattern pattern = Pattern.compile("^[A-Za-z]+$");    
	      if (pattern.matcher(c + "").matches()) {  
	          return (c + "").toUpperCase();    
	      } else {    
	          return "#";    
	      }    
	}

}
