/*
 * Shows a screen with two grids: a fixed three-entry action grid (search, a blank spacer, manual
 * add) and a grid of contacts loaded in the background. onCreate builds the HTTP client from
 * config, fills the static action list, binds the UI handler to the contact manager and starts the
 * contact query. onResume runs the query again and may switch wifi back to a remembered network.
 * The query runs in ContactAsyncQueryHandler's worker, and its UI-thread callback installs a fresh
 * contact adapter; the UiHandler also reruns the query when message 9010000 arrives. Tapping or
 * long-pressing a contact stores it in currentOptionContact, and the context menu actions act on
 * that contact.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.device.upnp.UpnpDeviceInfor;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkContactUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkHttpKit;
import com.quarovex.freeppmobile.android.utility.FreeppAsyncQueryHandler;
import com.quarovex.freeppmobile.android.utility.NetworkDetector;
import com.quarovex.freeppmobile.android.utility.Print;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CamtalkDeviceSquareActivity extends Activity implements  View.OnCreateContextMenuListener{
	/**
	 * SSID prefix of a CamTalk access point; reconnectWifi also tests it after a leading double
	 * quote, because WifiInfo.getSSID can return the name wrapped in quotes.
	 */
	private static final String WIFI_AP_HEADER = "CamTalk";
	private static final String TAG = CamtalkDeviceSquareActivity.class.getSimpleName();
    private View mCamTalkContactGridView;
    private GridView mSearchAndManual;
    private CamtalkDevicesSquareAdapter mSearchAndManualAdapter;
    
    /**
     * Static, so every instance shares it; each onCreate clears and refills it. The click handler
     * depends on its order: 0 is search, 1 is the blank spacer, 2 is manual add.
     */
    public static List<UpnpDeviceInfor> mSearchAndManualList = new ArrayList<UpnpDeviceInfor>();
    
	private static final int TOKEN_QUERY_CONTACT = 1;
	/**
	 * Contact last tapped or long-pressed; the context menu actions read it, so they act on the
	 * item the menu was opened for.
	 */
	private Contact currentOptionContact;

	private static final int ITEM_ID_CALL = 1;
	private static final int ITEM_ID_SEND_MSG = 2;
	private static final int ITEM_ID_RENAME = 3;
	private static final int ITEM_ID_SETTING = 4;
	private static final int ITEM_ID_DELETE = 5;
	
	
	private ContactManager mContactManager;
	private FreeppAsyncQueryHandler<ContactManager> freeppAsyncQueryHandler;  
	private UiHandler mUiHandler;
	private GridView mDeviceList;
	private CamtalkDevicesContactAdapter mDevicesAdapter;

	/**
	 * Static and replaced on every onCreate; onDestroy destroys its client.
	 */
	public static CamtalkHttpKit camtalkHttpKit; // /< FPP http client.
	private PopupWindow menuWindow;
	private WifiManager wifiMgr;
	/**
	 * Last non-CamTalk network seen by reconnectWifi; static so it outlives this activity and can
	 * be re-enabled after the phone joins a CamTalk access point.
	 */
	public static WifiInfo currentApInfor = null;
	
	/**
	 * Holds the activity weakly, so a queued message does not keep a finished activity alive;
	 * messages are dropped once it is gone or finishing.
	 */
	private static class UiHandler extends Handler{
		WeakReference <CamtalkDeviceSquareActivity> mContext;
		
		public UiHandler(CamtalkDeviceSquareActivity mDevicesSquareActivity) {
			mContext = new WeakReference<CamtalkDeviceSquareActivity>(mDevicesSquareActivity);
		}
		
		public void handleMessage(Message msg) {
			// The do-while(false) lets each break leave early and skip super.handleMessage.
			do { 
				if(null == mContext){
					break;
				}
				
				CamtalkDeviceSquareActivity hack = mContext.get();
				if(null == hack || hack.isFinishing()) {
					break;
				}
				
				switch (msg.what) {
					// Message code 9010000 reloads the contact grid; any other code falls through
					// unchanged.
					case 9010000:
						hack.startQuery();
						break;
						
					default:
						break;
				}
				
				super.handleMessage(msg);
			} while (false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.camtalk_device_square);
		initCamtalkHttpKit();
		wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		mUiHandler = new UiHandler(this);
   		mSearchAndManual = ((GridView) findViewById(R.id.search_and_manual));
        mSearchAndManualAdapter = new CamtalkDevicesSquareAdapter(this,mUiHandler);
        // The list has to be filled before dataChange hands it to the adapter.
        initSearchAndManualList();
        mSearchAndManual.setAdapter(mSearchAndManualAdapter);
        mSearchAndManualAdapter.dataChange(mSearchAndManualList);
        mSearchAndManual.setFocusable(true);
        mSearchAndManual.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The search entry needs a connected wifi and a usable network; otherwise a dialog
				// offers the system wifi settings.
				if (0 == position) {
					if(!checkWifi() || !NetworkDetector.isNetworkAvaliable(CamtalkDeviceSquareActivity.this)){
						wifiDialog = getWifiDialog();
						wifiDialog.show();
					} else {
						Intent intent = new Intent(CamtalkDeviceSquareActivity.this,CamtalkDevicesUpnpSearchActivity.class);
						startActivity(intent);
					}
				}else if(1 != position ){
					Intent intent = new Intent(CamtalkDeviceSquareActivity.this,CamtalkDevicesManualAddNumActivity.class);
					startActivity(intent);
				}
			}
		});
		
        initContact();
		// Has to exist before startQuery, which runs at the end of onCreate and again in every
		// onResume.
		freeppAsyncQueryHandler = new ContactAsyncQueryHandler(ContactManagerImpl.getInstance(), this);
		mDeviceList = (GridView) findViewById(R.id.devices_list);
		mDeviceList.setFocusable(true);
		
		mDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				currentOptionContact = (Contact) mDevicesAdapter.getItem(pos);
				startCamtalkContactDeviceInfoActivity(currentOptionContact, CamtalkContactDeviceInfo.ACTION_CAMTALK_INFO);
			}
		});

		// Long-pressing a contact reaches onCreateContextMenu.
		registerForContextMenu(mDeviceList);
		
		startQuery();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
        // Unbinds under TAG, the same key initContact bound with.
        mContactManager.unBindUiHandler(TAG);
        camtalkHttpKit.destroyClient();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The grid reloads each time the screen returns to the foreground; on first start this
		// follows the onCreate query, which startQuery cancels first.
		startQuery();
		reconnectWifi();
	}
	
	/**
	 * Rebuilt each time the search entry is tapped without wifi.
	 */
	AlertDialog wifiDialog;
	private AlertDialog getWifiDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog has only a positive button, which opens the system wifi settings.
		builder.setMessage(getString(R.string.CAMTALK_STR_DEVICE_WIFI_ALERT_MSG) + "\n"+ getString(R.string.CAMTALK_STR_DEVICE_WIFI_ALERT_MSG2));
		builder.setPositiveButton(getString(R.string.CAMTALK_STR_DEVICE_WIFI_ALERT_OK), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});
		return builder.create();
	}

	/**
	 * 初始化CamtalkHttpKit
	 */
	private void initCamtalkHttpKit() {
		// The sub-client is set up only when all eight values are present (non-null hosts,
		// non-zero ports), though it takes only the mobile and mec values. For example, a missing
		// key.rs.port skips initSubClient entirely.
		camtalkHttpKit = new CamtalkHttpKit(this);
        String rsIP = Freepp.getConfig().getString("key.rs.ip", null);
        String rsPort = Freepp.getConfig().getString("key.rs.port", null);
        String fppHost = Freepp.getConfig().getString("key.fps.ip", null);
        int fppPort = Freepp.getConfig().getInt("key.fps.port", 0);
        String mobileHost = Freepp.getConfig().getString("key.mobile.ip", null);
        int mobilePort = Freepp.getConfig().getInt("key.mobile.port", 0);
        String mecHost = Freepp.getConfig().getString("key.mec.ip", null);
        int mecPort = Freepp.getConfig().getInt("key.mec.port", 0);
        
        if( null != rsIP && null != rsPort && null != fppHost && fppPort != 0 && null!=mobileHost && mobilePort != 0 && null != mecHost && mecPort != 0 ){
        	camtalkHttpKit.initSubClient(mobileHost, mobilePort, mecHost, mecPort);
    	}
	}
	
	private void initSearchAndManualList(){
		// if need to refresh, clear the last finds.
	    mSearchAndManualList.clear();
	    UpnpDeviceInfor mSearch = new UpnpDeviceInfor();
        mSearch.friendlyName = this.getString(R.string.CAMTALK_STR_DEVICE_FIND_NEW_EQUIPMENT);
		mSearchAndManualList.add(mSearch);

		UpnpDeviceInfor mpty = new UpnpDeviceInfor();
        mpty.friendlyName = this.getString(R.string.CAMTALK_STR_EMPTY);
		mSearchAndManualList.add(mpty);

		UpnpDeviceInfor mManual = new UpnpDeviceInfor();
        mManual.friendlyName = this.getString(R.string.CAMTALK_STR_DEVICE_ADD_EQUIPMENT_MANUAL);
		mSearchAndManualList.add(mManual);
	}
	
	/**
	 * Returns true only when wifi NetworkInfo exists and is both available and connected;
	 * getNetworkInfo can return null on a device without wifi.
	 */
	private boolean checkWifi(){
		ConnectivityManager connMgr = null;
		connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo infoWifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

    	if (infoWifi == null || !infoWifi.isAvailable() ||!infoWifi.isConnected()) {
    		return false;
    	}else {
    		return true;
    	}
		
	}
	
	/**
	 * Returns true only after asking WifiManager to re-enable the remembered network. On a
	 * non-CamTalk SSID it records that network and returns false. For example, on "Home" it saves
	 * Home; later on "\"CamTalk…\"" it calls enableNetwork(HomeId, true), which also disables the
	 * other networks. onResume ignores the result.
	 */
	private boolean reconnectWifi(){
		if (!checkWifi() || !NetworkDetector.isNetworkAvaliable(this) ||wifiMgr.getConnectionInfo() == null) {
			return false;
		}
		
		if(!wifiMgr.getConnectionInfo().getSSID().startsWith(WIFI_AP_HEADER) && !wifiMgr.getConnectionInfo().getSSID().startsWith("\"" + WIFI_AP_HEADER)) {
			
			currentApInfor = wifiMgr.getConnectionInfo();
			return false;
    	} else {
    		if (currentApInfor != null) {
    			Print.d(TAG, "restore wifi ap to: " + currentApInfor.getSSID() + ":" + currentApInfor.getNetworkId());
    			return wifiMgr.enableNetwork(currentApInfor.getNetworkId(), true);
    		}
    		return false;
    	}
            
	}
	/**
	 * The contact needs at least one number, or get(0) throws.
	 */
	private void startCamtalkContactDeviceInfoActivity(Contact contact, String action) {
		Intent intent = new Intent();
		intent.setClass(this, CamtalkContactDeviceInfo.class);
		intent.setAction(action);
		intent.putExtra("display_name", contact.getDisplayName());
		intent.putExtra("display_number", contact.getNumbers().get(0));
		startActivity(intent);
	}
	
	private void startQuery() {
		// Cancelling the pending query first leaves only the newest result to reach
		// onQueryComplete.
		freeppAsyncQueryHandler.cancelOperation(TOKEN_QUERY_CONTACT);
		
		freeppAsyncQueryHandler.startQuery(TOKEN_QUERY_CONTACT);
	}
	
	private void initContact(){
        mContactManager = ContactManagerImpl.getInstance();
        // Binding under TAG lets the manager post messages such as 9010000 to mUiHandler.
        mContactManager.bindUiHandler( TAG, mUiHandler );
        mCamTalkContactGridView = findViewById(R.id.camtalk_contact_list_view);       
	}

	/**
	 * Weak reference to the activity, so results are dropped once it has been collected.
	 */
	private static class ContactAsyncQueryHandler extends FreeppAsyncQueryHandler<ContactManager> {
		private WeakReference <CamtalkDeviceSquareActivity> mActivity;
		
		public ContactAsyncQueryHandler(ContactManager manager, CamtalkDeviceSquareActivity activity) {
			super(manager);
			mActivity = new WeakReference<CamtalkDeviceSquareActivity>(activity);
		}
		
		/** Background thread query handler */
		@Override
		protected void query(WorkerArgs workerArgs) {
			super.query(workerArgs);
			
			ContactManager contactManager = mManager.get();
			CamtalkDeviceSquareActivity activity = mActivity.get();
			
			if( null != contactManager && null != activity){
				// Fetches contacts matching the fixed number string; if the manager or the
				// activity is gone, result stays unset.
				List<Contact> contacts = contactManager.matchContactsByNumber("+8971");
				workerArgs.result = contacts;
			}
		}
		
		/** UI-thread callback handler */
		@Override
		protected void onQueryComplete(int token, Object result) {
			super.onQueryComplete(token, result);
			
			// Assumes the worker produced an ArrayList; a null result is passed on to the adapter.
			ArrayList<Contact> rawContact = (ArrayList<Contact>) result;
			if (null != mActivity) {
				CamtalkDeviceSquareActivity hack = mActivity.get();
				if (null != hack) {
					// A new adapter is built for each completed query instead of updating the old
					// one.
					hack.mDevicesAdapter = new CamtalkDevicesContactAdapter(mActivity.get(), rawContact);
					hack.mDeviceList.setAdapter(hack.mDevicesAdapter);
				}
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo); 
		// The cast holds because only the GridView is registered, and it supplies
		// AdapterContextMenuInfo.
		int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position; 
		currentOptionContact = (Contact) mDevicesAdapter.getItem(position);
		// For a null item no header or items are added.
		if( null != currentOptionContact ){
			String titleString = currentOptionContact.getDisplayName();
			menu.setHeaderTitle( titleString );
			// Each item's order argument equals its id, so items appear in id order.
			menu.add(0, ITEM_ID_CALL, 1, getResources().getString(R.string.CAMTALK_STR_DEVICE_SQUARE_POPUP_FREEPP_CALL));
			menu.add(0, ITEM_ID_SEND_MSG, 2, getResources().getString(R.string.CAMTALK_STR_DEVICE_SQUARE_POPUP_FREEPP_SEND_SMS));
			menu.add(0, ITEM_ID_RENAME, 3, getResources().getString(R.string.CAMTALK_STR_DEVICE_SQUARE_POPUP_CAMTALK_RENAME));
			menu.add(0, ITEM_ID_SETTING, 4, getResources().getString(R.string.CAMTALK_STR_DEVICE_SQUARE_POPUP_CAMTALK_SETTING));
			menu.add(0, ITEM_ID_DELETE, 5, getResources().getString(R.string.CAMTALK_STR_DEVICE_SQUARE_POPUP_CAMTALK_DELETE));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemID = item.getItemId();
    	switch (itemID) {	    		 
    		case ITEM_ID_CALL:
                // Calling and messaging both use the contact's first number.
                mContactManager.freeppDial(currentOptionContact.getNumbers().get(0));
                break;

    		case ITEM_ID_SEND_MSG:
                mContactManager.freeppMsg(currentOptionContact.getNumbers().get(0));   
                break;
                
    		case ITEM_ID_RENAME:
    	    	startCamtalkContactDeviceInfoActivity(currentOptionContact, CamtalkContactDeviceInfo.ACTION_CAMTALK_RENAME);
                break;
                
    		case ITEM_ID_SETTING:
    			startCamtalkContactDeviceInfoActivity(currentOptionContact, CamtalkContactDeviceInfo.ACTION_CAMTALK_SETTING);
    			break;
    			
    		case ITEM_ID_DELETE:
    			// Deletes by display name through the application context; the grid shows the
    			// change only after the next startQuery.
    			CamtalkContactUtil.delContact(getApplicationContext(), currentOptionContact.getDisplayName());
                break;
                
    		default:
    			break;
    	}

		// Returns the superclass result whichever item was handled.
		return super.onContextItemSelected(item);
	}
}
