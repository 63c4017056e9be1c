/*
 * Runs a screen with two grids: one of devices found by UPnP discovery, and one of contacts whose
 * numbers are registered as CamTalk devices. FreePPUPnPDiscover reports search start, device
 * changes and search end through the listener methods, which move their work onto the UI thread
 * with runOnUiThread. ContactAsyncQueryHandler loads the contacts, trims each one's contact data
 * and then picks which of three panels is visible. The two static lists are index-aligned, and
 * index 0 of each always holds the "find new equipment" placeholder. A broadcast sets a flag so
 * that the next onResume runs a fresh discovery.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.ContactData;
import com.quarovex.freeppmobile.android.entity.DeviceType;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.manager.impl.VcardManagerImpl;
import com.quarovex.freeppmobile.android.ui.device.upnp.FreePPUPnPDiscover;
import com.quarovex.freeppmobile.android.ui.device.upnp.UPnPSearchListener;
import com.quarovex.freeppmobile.android.ui.device.upnp.UpnpDeviceInfor;
import com.quarovex.freeppmobile.android.ui.webview.WebViewActivity;
import com.quarovex.freeppmobile.android.utility.FreeppAsyncQueryHandler;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.Print;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CamtalkDeviceActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, UPnPSearchListener, ImageAsyncLoader.ImageLoadedComplete {

	/**
	 * These three values pick the panel in setViewVisible and also go to the detail activity as
	 * the "from" extra, so they double as the mode that screen is opened in.
	 */
	private static final int SHOW_AD_VIEW_ZERO = 0;
	private static final int SHOW_CONTACT_VIEW_ONE = 1;
	private static final int SHOW_HELP_VIEW_TWO = 2;
	/**
	 * The same token is used to cancel and to start, so at most one contact query from this
	 * activity is pending.
	 */
	private static final int TOKEN_QUERY_CONTACT = 1;

	private static final String TAG = CamtalkDeviceActivity.class.getSimpleName();
	/**
	 * These serve as context menu item ids, as index 0 into a contact's data list and as the zero
	 * count in size checks.
	 */
	private static final int ITEM_INDEX_ZERO = 0;
	private static final int ITEM_INDEX_ONE = 1;
	private static final int ITEM_INDEX_TWO = 2;
	
	/**
	 * Static, so it outlives any one activity instance; entry 0 is the placeholder and real
	 * devices start at 1. Each add here is mirrored in mUpnpMobileNumberList, which lets
	 * onItemClick test whether a contact's number belongs to a discovered device.
	 */
	public static List<UpnpDeviceInfor> mUpnpDiscoverList = new ArrayList<UpnpDeviceInfor>();
	public static List<String> mUpnpMobileNumberList = new ArrayList<String>();
	
	private FreeppAsyncQueryHandler<ContactManager> freeppAsyncQueryHandler;
	private ContactManager mContactManager;
	private UiHandler mUiHandler;
	
	private CamtalkDevicesContactAdapter mDevicesAdapter;
	private CamtalkDevicesSquareAdapter mNewUpnpDevicesAdapter;
	
	private GridView mDeviceList;
	private GridView mSearchUpnpDeviceList;
	private View mCamTalkAdView;
	private View mCamTalkContactGridView;
	private View mShowHelp;
	private TextView mShowHelpTXT;
	private Button mShowMoreIntroduceBtn;
	private ProgressDialog mWaitSearchResult;
	private Contact currentOptionContact;
	private FreePPUPnPDiscover mUpnpDiscover;
	/**
	 * Set by camtalkSetSucess and consumed by onResume, which then clears the device lists and
	 * searches again.
	 */
	private boolean isOnResumeRefresh = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camtalk_square);
		// Only a toast is shown; setup continues without Wi-Fi.
		if(!checkWifi()){
			Toast.makeText(getApplicationContext(), "請連上wifi", Toast.LENGTH_SHORT).show();
		}
		initData();
		mSearchUpnpDeviceList = (GridView)findViewById(R.id.new_devices_list);
		// Must come before reInitNewCamTalkDevices so the list holds the placeholder and the grid
		// is sized for one column.
		resetUpnpDiscoverList();
		reInitNewCamTalkDevices();
		mSearchUpnpDeviceList.setAdapter(mNewUpnpDevicesAdapter);
		mNewUpnpDevicesAdapter.dataChange(mUpnpDiscoverList);
		mNewUpnpDevicesAdapter.notifyDataSetChanged();
		mSearchUpnpDeviceList.setFocusable(true);
		mSearchUpnpDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 is the placeholder cell, and tapping it restarts discovery from a
				// list holding only that cell; any other cell opens the detail screen in help mode
				// for that device.
				if(position == 0){
					resetUpnpDiscoverList();
					mNewUpnpDevicesAdapter.dataChange(mUpnpDiscoverList);
					mNewUpnpDevicesAdapter.notifyDataSetChanged();
					mUpnpDiscover.clear();
					mUpnpDiscover.search();
				}else{
					startDetailActivity(position,SHOW_HELP_VIEW_TWO);
				}
				
			}

		});
		
		
		// Must be created before startQuery below, which calls it.
		freeppAsyncQueryHandler = new ContactAsyncQueryHandler(ContactManagerImpl.getInstance(), CamtalkDeviceActivity.this);
		mDeviceList = (GridView) findViewById(R.id.devices_list);
		mDeviceList.setOnItemClickListener(this);
		mDeviceList.setOnCreateContextMenuListener(new ContextMenuListener());
		initCamTalkHelp();
		// The ad panel shows until onQueryComplete picks the panel from the query result.
		setViewVisible(SHOW_AD_VIEW_ZERO);
		startQuery();
		mShowMoreIntroduceBtn = (Button)findViewById(R.id.show_introduce_btn);
		mShowMoreIntroduceBtn.setOnClickListener(this);
		// Unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(camtalkSetSucess, new IntentFilter("action.camtalk.setwifi.sucess"));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.show_introduce_btn:
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.setData(Uri.parse(String.format(Locale.US, "http://www.vendor.example/en/product_camtalk.php")));
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Wi-Fi counts only when it is both available and connected; a null NetworkInfo gives false.
	 */
	private boolean checkWifi(){
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo infoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(infoWifi != null && infoWifi.isAvailable() && infoWifi.isConnected()){
        	return true;
        }
		return false;
	}

	private void initData(){
		mContactManager = ContactManagerImpl.getInstance();
		mUiHandler = new UiHandler(this);
		// Bound under TAG and unbound under the same key in onDestroy; the manager can then post
		// to mUiHandler.
		mContactManager.bindUiHandler(TAG, mUiHandler);
		mCamTalkAdView = findViewById(R.id.camtalk_start_view);
		mCamTalkContactGridView = findViewById(R.id.camtalk_contact_list_view);
		mShowHelp = findViewById(R.id.show_introduce);
		mUpnpDiscover = new FreePPUPnPDiscover();
		mUpnpDiscover.setChangeListener(this);
		// The listener is set before start so the discoverer has a target for its callbacks once
		// running.
		mUpnpDiscover.start();
		mNewUpnpDevicesAdapter = new CamtalkDevicesSquareAdapter(this, mUiHandler);
		
		// Back and outside touches cannot close the dialog; only endSearch and
		// onDetachedFromWindow dismiss it.
		mWaitSearchResult = new ProgressDialog(this);
		mWaitSearchResult.setMessage(getString(R.string.STR_SETTIME_SEARCHING_PIEASE_WAIT));
		mWaitSearchResult.setCanceledOnTouchOutside(false);
		mWaitSearchResult.setCancelable(false);
	}

	@Override
    protected void onResume() {
        super.onResume();
        if(!checkWifi()){
			Toast.makeText(getApplicationContext(), "請連上wifi", Toast.LENGTH_SHORT).show();
		}
        ImageAsyncLoader.registerListener(this);
        // After the broadcast, both lists go back to the placeholder alone and a new search runs;
        // otherwise the grid is only redrawn.
        if(isOnResumeRefresh){
        	isOnResumeRefresh = false;
        	resetUpnpDiscoverList();
        	mNewUpnpDevicesAdapter.dataChange(mUpnpDiscoverList);
        	mUpnpDiscover.clear();
        	mUpnpDiscover.search();
        }else{
        	mNewUpnpDevicesAdapter.notifyDataSetChanged();
        }
        // The grid width is recomputed for the current item count before the redraw.
        reInitNewCamTalkDevices();
        mNewUpnpDevicesAdapter.notifyDataSetChanged();
		startQuery();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		freeppAsyncQueryHandler = null;
		mUpnpDiscover.stop();
		unregisterReceiver(camtalkSetSucess);
		mContactManager.unBindUiHandler(TAG);
	}

	/**
	 * Exactly one of the three panels is visible after a known value; any other value leaves
	 * visibility as it was.
	 */
	private void setViewVisible(int num) {
		switch (num) {
		case SHOW_AD_VIEW_ZERO:
			mCamTalkAdView.setVisibility(View.VISIBLE);
			mCamTalkContactGridView.setVisibility(View.GONE);
			mShowHelp.setVisibility(View.GONE);
			break;
		case SHOW_CONTACT_VIEW_ONE:
			mCamTalkAdView.setVisibility(View.GONE);
			mCamTalkContactGridView.setVisibility(View.VISIBLE);
			mShowHelp.setVisibility(View.GONE);
			break;
		case SHOW_HELP_VIEW_TWO:
			mCamTalkAdView.setVisibility(View.GONE);
			mCamTalkContactGridView.setVisibility(View.GONE);
			mShowHelp.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	private void startQuery() {
		// Cancelling first stops a query started on an earlier resume from delivering its result
		// after this one.
		freeppAsyncQueryHandler.cancelOperation(TOKEN_QUERY_CONTACT);
		freeppAsyncQueryHandler.startQuery(TOKEN_QUERY_CONTACT);
	}
	
	/**
	 * Both static lists are emptied and given the placeholder again, which keeps them
	 * index-aligned.
	 */
	private void resetUpnpDiscoverList(){
		mUpnpDiscoverList.clear();
		UpnpDeviceInfor mUpnpDeviceInfor = new UpnpDeviceInfor();
		mUpnpDeviceInfor.friendlyName = getString(R.string.STR_FIND_NEW_EQUIPMENT);
		mUpnpDiscoverList.add(mUpnpDeviceInfor);
		
		mUpnpMobileNumberList.clear();
		mUpnpMobileNumberList.add(getString(R.string.STR_FIND_NEW_EQUIPMENT));
	}
	
	/**
	 * Lays the grid out as a single row with one column per item: the first item takes 78dp and
	 * each further one adds 102dp. For example, at density 2.0 with 3 items the width is 156 + 408
	 * = 564 px and each column is 156 px. With an empty list the layout is left unchanged.
	 */
	private void reInitNewCamTalkDevices(){
		int mListSize = mUpnpDiscoverList.size();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;;
		if(mListSize >= ITEM_INDEX_ONE){
			int allWidth = (int)(78.0F*density);
			if (mListSize > ITEM_INDEX_ONE) {
				allWidth += (int)(102.0F*density*(mListSize-1));
			}
			int itemWidth = (int)(78.0F*density);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(allWidth, LinearLayout.LayoutParams.FILL_PARENT);
			mSearchUpnpDeviceList.setNumColumns(mListSize);
			mSearchUpnpDeviceList.setColumnWidth(itemWidth);
			mSearchUpnpDeviceList.setStretchMode(GridView.NO_STRETCH);
			mSearchUpnpDeviceList.setLayoutParams(params);
		}
	}
	
    private void initCamTalkHelp() {
        mShowHelpTXT = (TextView) findViewById(R.id.show_introduce_help_online);  
        SpannableString ss = new SpannableString(getString(R.string.STR_ONLINE_HELP));
        // The whole help string becomes one orange link; LinkMovementMethod is what lets a tap on
        // the URLSpan open it.
        ss.setSpan(new URLSpan("http://www.vendor.example"), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);      
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
        mShowHelpTXT.setText(ss);  
        mShowHelpTXT.setMovementMethod(LinkMovementMethod.getInstance()); 
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A contact whose number is in the discovered list opens in ad mode, where the device is
		// looked up by number; any other contact opens in contact mode with only its number.
		currentOptionContact = (Contact) mDevicesAdapter.getItem(position);
		startDetailActivity(position, mUpnpMobileNumberList.contains(currentOptionContact.getDisplayNumber()) ? SHOW_AD_VIEW_ZERO : SHOW_CONTACT_VIEW_ONE);
	}
	
	/**
	 * The mode picks the source of the extras. Contact mode sends only the contact's number. Ad
	 * mode scans the device adapter from index 1, skipping the placeholder, for an e164Number
	 * equal to currentOptionContact's number, so the caller must set that field first. Help mode
	 * takes the device at the tapped position.
	 */
	private void startDetailActivity(int position, int mFromActivity) {
		Intent intent2 = new Intent();
		intent2.setClass(this, CamtalkDevicesDetailActivity.class);
		if(mFromActivity != SHOW_CONTACT_VIEW_ONE){
			UpnpDeviceInfor mUpnpDeviceInfor = null; 
			if(mFromActivity == SHOW_AD_VIEW_ZERO){
				for(int i=1; i<mNewUpnpDevicesAdapter.getCount(); i++){
					mUpnpDeviceInfor = mNewUpnpDevicesAdapter.getItem(i);
					if(currentOptionContact.getDisplayNumber().equals(mUpnpDeviceInfor.e164Number)){
						break;
					}
				}
			}else{
				mUpnpDeviceInfor = mNewUpnpDevicesAdapter.getItem(position);
			}
			intent2.putExtra("friendlyName", mUpnpDeviceInfor.friendlyName);
			intent2.putExtra("ip", mUpnpDeviceInfor.ip);
			intent2.putExtra("e164Number", mUpnpDeviceInfor.e164Number);
			intent2.putExtra("settingUrl", mUpnpDeviceInfor.settingUrl);
			intent2.putExtra("facture", mUpnpDeviceInfor.facture);
		}else{
			intent2.putExtra("e164Number", currentOptionContact.getDisplayNumber());
		}
		// The detail screen receives the mode under "from".
		intent2.putExtra("from", mFromActivity);
		startActivity(intent2);
	}

	/**
	 * Stores the long-pressed contact in currentOptionContact, which onContextItemSelected reads
	 * later; if that contact is null, the menu gets no items.
	 */
	class ContextMenuListener implements View.OnCreateContextMenuListener {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			currentOptionContact = (Contact) mDevicesAdapter.getItem(position);
			if (currentOptionContact != null) {
				menu.setHeaderTitle(currentOptionContact.getDisplayName());
				String deviceInfo = getResources().getString(R.string.STR_CONTACT_DEVICE_VIEWDEVICE);
				String callDevice = getResources().getString(R.string.STR_CONTACT_DEVICE_FREEPPDAIL);
				String sendmms = getResources().getString(R.string.STR_CONTACT_DEVICE_FREEPPMESSAGE);
				menu.add(ITEM_INDEX_ZERO, ITEM_INDEX_ZERO, ITEM_INDEX_ZERO, deviceInfo);
				menu.add(ITEM_INDEX_ZERO, ITEM_INDEX_ONE, ITEM_INDEX_ZERO, callDevice);
				menu.add(ITEM_INDEX_ZERO, ITEM_INDEX_TWO, ITEM_INDEX_ZERO, sendmms);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int selectedPosition = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		switch (item.getItemId()) {
		case ITEM_INDEX_ZERO:
			startDetailActivity(selectedPosition,mUpnpMobileNumberList.contains(currentOptionContact.getDisplayNumber()) ? SHOW_AD_VIEW_ZERO : SHOW_CONTACT_VIEW_ONE);
			break;
		case ITEM_INDEX_ONE:
			// Dial and message use data1 of the first contact data entry. When onQueryComplete
			// found an entry whose data4 matched the contact's key, that entry is the only one
			// left.
			mContactManager.freeppDial(currentOptionContact.getContactData().get(ITEM_INDEX_ZERO).getData1());
			break;
		case ITEM_INDEX_TWO:
			mContactManager.freeppMsg(currentOptionContact.getContactData().get(ITEM_INDEX_ZERO).getData1());
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Holds the activity weakly so queued messages do not keep it alive; a message is dropped once
	 * the activity is gone or finishing.
	 */
	private static class UiHandler extends Handler {
		WeakReference<CamtalkDeviceActivity> mContext;
		public UiHandler(CamtalkDeviceActivity mDeviceActivity) {
			mContext = new WeakReference<CamtalkDeviceActivity>(mDeviceActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mContext != null) {
				CamtalkDeviceActivity hack = mContext.get();
				if( hack == null){
					return;
				}
				if(hack.isFinishing()){
					return;
				}
				switch (msg.what) {
				// Message 9010000 reloads the contacts and redraws the device grid.
				case 9010000:
					hack.startQuery();
				    hack.mNewUpnpDevicesAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Only a flag is set here; the rediscovery runs in the next onResume.
	 */
	BroadcastReceiver  camtalkSetSucess = new BroadcastReceiver(){  
		  
        @Override   
        public void onReceive(Context context, Intent intent) {  
        	isOnResumeRefresh = true;  
        }
	};
	
	@Override
	public void onPreStartSearch() {
		Print.d(TAG, "onPreStartSearch");
		// The dialog is shown on the UI thread because this callback is handled with
		// runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWaitSearchResult.show();
			}
		});
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mWaitSearchResult.isShowing()){
			mWaitSearchResult.dismiss();
		}
	}

	@Override
	public void endSearch() {
		Print.d(TAG, "endSearch");
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Acts only while the dialog is up. The help panel replaces the others when
				// discovery found nothing beyond the placeholder and there are no CamTalk
				// contacts.
				if (mWaitSearchResult.isShowing()) {
					try {
						int adviewCount = mNewUpnpDevicesAdapter.getCount();
						mWaitSearchResult.dismiss();
						if (mUpnpDiscoverList.size() == 1 && mDevicesAdapter.getCount() == ITEM_INDEX_ZERO) {
							setViewVisible(SHOW_HELP_VIEW_TWO);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
	}

	@Override
	public void onReciveDeviceChange() {
		Print.d(TAG, "onReciveDeviceChange");
		try {
			updateListView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Merges the discoverer's current list into the static list. Entries already present by equals
	 * are skipped and new ones are appended along with their number, so repeated change callbacks
	 * add no duplicates. It then resizes the grid and passes the list to the adapter.
	 */
	private void updateListView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isFinishing()){
					return;
				}
				List<UpnpDeviceInfor> mUpnpSearchResultList = new ArrayList<UpnpDeviceInfor>();
				mUpnpSearchResultList = mUpnpDiscover.getDeviceList();
				for(int i=0; i<mUpnpSearchResultList.size(); i++){
					if(!mUpnpDiscoverList.contains(mUpnpSearchResultList.get(i))){
						mUpnpDiscoverList.add(mUpnpSearchResultList.get(i));
						mUpnpMobileNumberList.add(mUpnpSearchResultList.get(i).e164Number);
					}
				}
				reInitNewCamTalkDevices();
				mNewUpnpDevicesAdapter.dataChange(mUpnpDiscoverList);
			}
		});
	}
	
	@Override
	public void onLoadImageComplete(ImageResult result) {
		if (mDevicesAdapter != null){
			mDevicesAdapter.notifyDataSetChanged();
		}
	}
	
	private static class ContactAsyncQueryHandler extends FreeppAsyncQueryHandler<ContactManager> {
		private WeakReference<CamtalkDeviceActivity> mActivity;

		public ContactAsyncQueryHandler(ContactManager manager, CamtalkDeviceActivity activity) {
			super(manager);
			mActivity = new WeakReference<CamtalkDeviceActivity>(activity);
		}

		/**
		 * Fetches the CamTalk-type numbers from VcardManagerImpl and resolves them to contacts.
		 * workerArgs.result stays unset when the number list is null or when the manager or
		 * activity has been collected.
		 */
		protected void query(FreeppAsyncQueryHandler.WorkerArgs workerArgs) {
			super.query(workerArgs);
			ContactManager contactManager = mManager.get();
			CamtalkDeviceActivity activity = mActivity.get();
			if (contactManager == null || activity == null){
				return;
			}
			List<String> E164NumberList = VcardManagerImpl.getInstances().queryFreeppNumbers(DeviceType.CAMTALK);
			if (E164NumberList != null) {
				workerArgs.result = contactManager.getContactsByNumbers(E164NumberList);
			}
		}

		/**
		 * Called when an asynchronous query is completed.
		 * 
		 * @param token the token to identify the query, passed in from
		 *            {@link #startQuery}.
		 * @param result The query results.
		 */
		protected void onQueryComplete(int token, Object result) {
			super.onQueryComplete(token, result);
			// The result maps a number to its contact. Each contact's data is cut down to the
			// single entry whose data4 equals that key; if several match, the last one wins, and
			// if none match, the data is left whole. For example, key X with entries whose data4
			// is A and X keeps only the X entry.
			@SuppressWarnings("unchecked")
			Map<String, Contact> contactMap = (Map<String, Contact>) result;
			ArrayList<Contact> rawContact = new ArrayList<Contact>();
			if (contactMap != null) {
				Set<String> key = contactMap.keySet();
				Iterator<String> it = key.iterator();
				while (it.hasNext()) {
					String s = it.next();
					ArrayList<ContactData> contactData = contactMap.get(s).getContactData();
					for (ContactData data : contactData) {
						if (data.getData4().equals(s)) {
							ArrayList<ContactData> newContactData = new ArrayList<ContactData>();
							newContactData.add(data);
							contactMap.get(s).setContactData(newContactData);
						}
					}
					rawContact.add(contactMap.get(s));
				}
			}
			if (mActivity != null) {
				CamtalkDeviceActivity hack = mActivity.get();
				if( hack == null ){
					return;
				}
				// A new adapter is made on each completion; the contact panel shows when any
				// contact was found, and the ad panel otherwise.
				hack.mDevicesAdapter = new CamtalkDevicesContactAdapter(mActivity.get(), rawContact);
				hack.mDeviceList.setAdapter(hack.mDevicesAdapter);
				hack.setViewVisible((rawContact.size() != ITEM_INDEX_ZERO)
						? SHOW_CONTACT_VIEW_ONE : SHOW_AD_VIEW_ZERO);
			}
		}
	}
}
