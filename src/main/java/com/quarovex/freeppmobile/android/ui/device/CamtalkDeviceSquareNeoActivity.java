/*
 * Shows two grids: a fixed three-cell row for finding or manually adding devices, and the camtalk
 * contacts stored in CamtalkDb. It also keeps that local table in step with the server's friend
 * list. A sync runs as a chain: getFriends pages arrive in getFriendsCallBack, which collects
 * entries with device_type "1". The last page starts syncCamtalkDb, which compares each local
 * row's sync flag ("0" to upload, "1" uploaded, "-1" to delete) with the server list. The chain
 * then calls delFriends if needed and, through syncCamtalkDb2, setFriends. The activity and the
 * static nested handlers share static lists and a syncing flag, and every ending path goes through
 * endSyncCamtalkDb, which clears the flag and reloads the grid.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.HttpUICallbackListener;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.device.upnp.UpnpDeviceInfor;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkAsyncQueryHandler;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkContactEntity;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDb;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkHttpKit;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkSaveLoginPassword;
import com.quarovex.freeppmobile.android.ui.webview.WebViewActivity;
import com.quarovex.freeppmobile.android.utility.NetworkDetector;
import com.quarovex.freeppmobile.android.utility.Print;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CamtalkDeviceSquareNeoActivity extends Activity implements
		View.OnCreateContextMenuListener, HttpUICallbackListener {
	private static final String TAG = CamtalkDeviceSquareNeoActivity.class
			.getSimpleName();

	/**
	 * Tokens tag work on the query handler; startQuery cancels a pending display read by its
	 * token, and each new sync cancels both sync tokens before starting.
	 */
	private static final int TOKEN_QUERY_CONTACT = 1;
	private static final int TOKEN_SYNC_CAMTALKDB = 5;
	private static final int TOKEN_SYNC_CAMTALKDB2 = 6;
	
	public static final String CHARSET = "UTF-8";
	/**
	 * Compared as a substring of the lower-cased SSID in reconnectWifi, so an SSID such as
	 * "CamTalk-01" matches.
	 */
	private static final String WIFI_AP_HEADER = "camtalk";

	/**
	 * These ids are also used as the menu order in onCreateContextMenu and are switched on in
	 * onContextItemSelected.
	 */
	private static final int ITEM_ID_CALL = 1;
	private static final int ITEM_ID_SEND_MSG = 2;
	private static final int ITEM_ID_RENAME = 3;
	private static final int ITEM_ID_SETTING = 4;
	private static final int ITEM_ID_DELETE = 5;

	private PopupWindow menuWindow;

	/** manual or upnp function list */
	private GridView mSearchAndManual;
    private GridView mDeviceList;
    private CamtalkDevicesSquareAdapter mSearchAndManualAdapter;
    private CamtalkDevicesContactNeoAdapter mDevicesAdapter;

	/**
	 * Static, so initSearchAndManualList clears it before refilling; the click handler depends on
	 * the order: 0 search, 1 spacer, 2 manual add.
	 */
	public static List<UpnpDeviceInfor> mSearchAndManualList = new ArrayList<UpnpDeviceInfor>();
	private WifiManager wifiMgr;
	/**
	 * The last connection whose SSID did not contain the camtalk header; reconnectWifi re-enables
	 * its network id.
	 */
	public static WifiInfo currentApInfor = null;
	/**
	 * Application context stored in onCreate so the static nested handler can load strings after
	 * the activity is gone.
	 */
	public static Context context = null;

	/**
	 * These static views are looked up in initContact and written by ContactAsyncQueryHandler
	 * after each display query.
	 */
	private static View mCamTalkContactGridView;
	private static View camtalk_ad_view;
	private static TextView camtalk_ad_device_pool;

	/**
	 * Server friends with device_type "1", gathered across all pages of one sync.
	 */
	private static ArrayList<CamtalkContactEntity> camtalkFriends;
	/**
	 * Local rows to upload through setFriends in syncCamtalkDb2; rows are marked "1" only when
	 * that call succeeds.
	 */
	private static ArrayList<CamtalkContactEntity> syncList;
	/**
	 * Server friends with no local row; inserted with sync "1" by syncCamtalkDb.
	 */
	private static ArrayList<CamtalkContactEntity> dbAddList;
	/**
	 * Rows marked "-1" that the server also lists; removed from the database only after delFriends
	 * succeeds.
	 */
	private static ArrayList<CamtalkContactEntity> dbDelList;
	/**
	 * Rows sent to delFriends: every row the server lists whose flag is "0" or "-1".
	 */
	private static ArrayList<CamtalkContactEntity> friendDeleteList;
	private static int numAllFriends = 0;
	/**
	 * Page index for getFriends; reset to 0 when a sync starts and incremented after each full
	 * page.
	 */
	private static int page = 0;
	/**
	 * Set from the latest page: true when it held fewer than 500 entries.
	 */
	private boolean gotAllFriends = false;
	/**
	 * True while a sync chain runs; onResume and the delete dialog check it before starting
	 * another sync.
	 */
	private static boolean syncing = false;
	/**
	 * Set by a grid tap or long press; the context menu actions and the delete dialog act on it.
	 */
	private CamtalkContactEntity currentOptionContact;
	private static String e164Prefix = "+89";
	/**
	 * Set by syncCamtalkDb when nothing must be deleted on the server, so onSyncCamtalkDbComplete
	 * starts the upload step without waiting for a delFriends reply.
	 */
	private static boolean directSyncCamtalkDb2 = false;

	private ContactManager mContactManager;
	/**
	 * Static so the static startQuery and endSyncCamtalkDb can reach it; onCreate replaces it each
	 * time.
	 */
	private static CamtalkAsyncQueryHandler camtalkAsyncQueryHandler;
	/**
	 * Shared with the nested handler, which sends delFriends and setFriends through it; its
	 * request methods return null when no request was sent.
	 */
	public static CamtalkHttpKit camtalkHttpKit;
	private UiHandler mUiHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camtalk_device_square);

		context = getApplicationContext();

		// Must run before any sync, since startSyncCamtalkDb and the callbacks send requests
		// through the kit.
		initCamtalkHttpKit();

		// Server replies reach callBackUIListener only while registered; onDestroy unregisters.
		HttpCallbackManager.getInstance().registUIListener(this);
		wifiMgr = (WifiManager) (getSystemService(Context.WIFI_SERVICE));

		/********** the front end contacts list ********************/
		mUiHandler = new UiHandler(this);
        // Manual list
        mSearchAndManual = (GridView) findViewById(R.id.search_and_manual);
        mSearchAndManualAdapter = new CamtalkDevicesSquareAdapter(this, mUiHandler);
        // Fill the static list before dataChange so the adapter sees all three cells.
        initSearchAndManualList();
        mSearchAndManual.setAdapter(mSearchAndManualAdapter);
        mSearchAndManualAdapter.dataChange(mSearchAndManualList);
        mSearchAndManual.setFocusable(true);
        mSearchAndManual.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Device search needs Wi-Fi connected and the network reachable; otherwise the
				// dialog offers the system Wi-Fi settings.
				if (position == 0) {
					if (checkWifi()
							&& NetworkDetector
									.isNetworkAvaliable(CamtalkDeviceSquareNeoActivity.this)) {
						Intent intent = new Intent(
								CamtalkDeviceSquareNeoActivity.this,
								CamtalkDevicesUpnpSearchActivity.class);
						startActivity(intent);
					} else {
						wifiDialog = getWifiDialog();
						wifiDialog.show();
					}
				} else if (1 == position) {
					// middle cell is a spacer
				} else {
					// Any position other than 0 and 1, in practice the third cell, opens manual
					// add.
					Intent intent = new Intent(
							CamtalkDeviceSquareNeoActivity.this,
							CamtalkDevicesManualAddNumActivity.class);
					startActivity(intent);
				}
			}
        });

        /********** initialise camtalk contact infor********************/
		if (!Freepp.getConfig().getBoolean("key.camtalksetting.camtalkdbflag", false)) {
			Freepp.getConfig().put("key.camtalksetting.camtalkdbflag", true);
			List<String> Camtalk_List = ContactManagerImpl.getInstance()
					.queryCamtalkContactNumbers();
			for (int i = 0; i < Camtalk_List.size(); i++) {
				CamtalkDb.getInstance().addCamtalkContact(Camtalk_List.get(i),Camtalk_List.get(i));
			}
		}

		// Must precede creating the query handler and startQuery, because query completion writes
		// to the views looked up here; it also binds mUiHandler to the contact manager.
		initContact();
		camtalkAsyncQueryHandler = new ContactAsyncQueryHandler(this);

		mDeviceList = (GridView) findViewById(R.id.devices_list);
        mDeviceList.setFocusable(true);
        mDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// mDevicesAdapter exists only after the first display query completes, and the
				// tapped contact is stored so later screens act on it.
				CamtalkDeviceSquareNeoActivity.this.currentOptionContact = (CamtalkContactEntity) CamtalkDeviceSquareNeoActivity.this.mDevicesAdapter.getItem(position);
				startCamtalkContactDeviceInfoActivity(
						CamtalkDeviceSquareNeoActivity.this.currentOptionContact,
						CamtalkContactDeviceInfo.ACTION_CAMTALK_INFO);
			}
		});
		// Long presses on the device grid open the menu built in onCreateContextMenu.
		registerForContextMenu(mDeviceList);

		// Runs last, once mDeviceList is set, since the query result installs a new adapter on it.
		startQuery();
	}

	/**
	 * Opens the product page in WebViewActivity, passing the address as the intent's data URI.
	 */
	public void camtak_ad_more_info_click(View v) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.setData(Uri.parse(String.format(Locale.US,
				"http://vendor.example/en/product_camtalk.php")));
		startActivity(intent);
	}

	/**
	 * Tear-down mirrors onCreate: unbinds under the same TAG key, unregisters the reply listener
	 * and releases the HTTP client. Clearing syncing lets the next instance start a fresh sync.
	 */
	protected void onDestroy() {
		super.onDestroy();

		mContactManager.unBindUiHandler(TAG);
		HttpCallbackManager.getInstance().unReisterUIListener(this);
		camtalkHttpKit.destroyClient();
		syncing = false;
	}

	/**
	 * Also runs right after onCreate, so a new activity queries the display list twice; the sync
	 * starts only if none is running.
	 */
	protected void onResume() {
		super.onResume();

		startQuery();
		if (!syncing)
			startSyncCamtalkDb();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// A sync in flight is left to finish; it clears the flag itself when it ends.
	}

	/**
	 * Built anew on each failed Wi-Fi check in the search cell.
	 */
	AlertDialog wifiDialog;

	/**
	 * Joins two message strings with a newline; the only button opens the system Wi-Fi settings.
	 */
	private AlertDialog getWifiDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.CAMTALK_STR_DEVICE_WIFI_ALERT_MSG)
				+ "\n"
				+ getString(R.string.CAMTALK_STR_DEVICE_WIFI_ALERT_MSG2));
		builder.setPositiveButton(
				getString(R.string.CAMTALK_STR_DEVICE_WIFI_ALERT_OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(
								android.provider.Settings.ACTION_WIFI_SETTINGS));
					}
				});
		return builder.create();
	}

	/**
	 * The sub-client is set up only when all eight config values are present: strings not null,
	 * ports not 0. Only the mobile and mec pairs are passed; the rs and fps values just gate the
	 * call.
	 */
	private void initCamtalkHttpKit() {
		camtalkHttpKit = new CamtalkHttpKit(this);
		String rs_ip = Freepp.getConfig().getString("key.rs.ip", null);
		String rs_port = Freepp.getConfig().getString("key.rs.port", null);
		String fps_ip = Freepp.getConfig().getString("key.fps.ip", null);
		int fps_port = Freepp.getConfig().getInt("key.fps.port", 0);
		String mobile_ip = Freepp.getConfig().getString("key.mobile.ip", null);
		int mobile_port = Freepp.getConfig().getInt("key.mobile.port", 0);
		String mec_ip = Freepp.getConfig().getString("key.mec.ip", null);
		int mec_port = Freepp.getConfig().getInt("key.mec.port", 0);
		if ((rs_ip != null) && (rs_port != null) && (fps_ip != null)
				&& (fps_port != 0) && (mobile_ip != null)
				&& (mobile_port != 0) && (mec_ip != null) && (mec_port != 0)) {
			camtalkHttpKit.initSubClient(mobile_ip, mobile_port,
					mec_ip, mec_port);
		}
	}
	
    /** initial the list contents  */
    private void initSearchAndManualList() {
    	// Clearing first keeps the static list at three entries when onCreate runs again.
    	mSearchAndManualList.clear();
        UpnpDeviceInfor mSearch = new UpnpDeviceInfor();
        mSearch.friendlyName = getString(R.string.CAMTALK_STR_DEVICE_FIND_NEW_EQUIPMENT);
        mSearchAndManualList.add(mSearch);
        UpnpDeviceInfor mpty = new UpnpDeviceInfor();
        mpty.friendlyName = getString(R.string.CAMTALK_STR_EMPTY);
        mSearchAndManualList.add(mpty);
        UpnpDeviceInfor mManual = new UpnpDeviceInfor();
        mManual.friendlyName = getString(R.string.CAMTALK_STR_DEVICE_ADD_EQUIPMENT_MANUAL);
        mSearchAndManualList.add(mManual);
    }
	
    /**
     * True only when Wi-Fi network info exists and is both available and connected; a null info
     * gives false.
     */
    private boolean checkWifi() {
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo infoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (null != infoWifi) {
			if (infoWifi.isAvailable()) {
				if (infoWifi.isConnected()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns false without Wi-Fi or network. On a non-camtalk SSID it remembers that connection
	 * and returns false. On a camtalk SSID it re-enables the remembered network, disabling others,
	 * and returns that result. Example: on "HomeNet" it stores it; later on "camtalk_ab" it
	 * switches back to HomeNet's network id.
	 */
	private boolean reconnectWifi(){
		
		if (!checkWifi() || !NetworkDetector.isNetworkAvaliable(this)) {
			return false;
		}
		if( null != wifiMgr.getConnectionInfo()){
			if (!wifiMgr.getConnectionInfo().getSSID().toLowerCase().contains(WIFI_AP_HEADER)) {
				currentApInfor = wifiMgr.getConnectionInfo();
			}else {
				if(null != currentApInfor){
					Print.d(TAG, "restore wifi ap to: " + currentApInfor.getSSID()+":"+currentApInfor.getNetworkId());
					return wifiMgr.enableNetwork(currentApInfor.getNetworkId(), true);
				}
			}
		}
		return false;
	}

	/**
	 * The action string selects what CamtalkContactDeviceInfo does; name, number, device type and
	 * capability travel as extras.
	 */
	private void startCamtalkContactDeviceInfoActivity(
			CamtalkContactEntity contact, String action) {
		Intent intent = new Intent();
		intent.setClass(this, CamtalkContactDeviceInfo.class);
		intent.setAction(action);
		intent.putExtra("display_name", contact.getDisplayName());
		intent.putExtra("display_number", contact.getDisplayNumber());
		intent.putExtra("device_type", contact.getDeviceType());
		intent.putExtra("capability", contact.getCapability());
		startActivity(intent);
	}

	/**
	 * The lists are static and shared with the nested handler, so they are created lazily and
	 * emptied for each new sync; cancelling both sync tokens drops worker steps queued by an
	 * earlier sync.
	 */
	private void startSyncCamtalkDb() {
		Print.d(TAG, "start to sync");
		syncing = true;
		page = 0;
		if (dbAddList == null) {
			dbAddList = new ArrayList<CamtalkContactEntity>();
		}
		if (dbDelList == null) {
			dbDelList = new ArrayList<CamtalkContactEntity>();
		}
		if (syncList == null) {
			syncList = new ArrayList<CamtalkContactEntity>();
		}
		if (friendDeleteList == null) {
			friendDeleteList = new ArrayList<CamtalkContactEntity>();
		}
		if (camtalkFriends == null) {
			camtalkFriends = new ArrayList<CamtalkContactEntity>();
		}
		dbAddList.clear();
		dbDelList.clear();
		syncList.clear();
		friendDeleteList.clear();
		camtalkFriends.clear();
		directSyncCamtalkDb2 = false;

		camtalkAsyncQueryHandler.cancelOperation(TOKEN_SYNC_CAMTALKDB);
		camtalkAsyncQueryHandler.cancelOperation(TOKEN_SYNC_CAMTALKDB2);
		// Paging always restarts at page 0; getFriendsCallBack requests the next pages. When no
		// request goes out (no host or session yet), the sync ends so a later resume retries.
		if (camtalkHttpKit.getFriends(page) == null) {
			syncing = false;
		}
	}

	/**
	 * Static because the nested handler calls it; the display query reloads the grid so it shows
	 * the database changes the sync made.
	 */
	private static void endSyncCamtalkDb() {
		syncing = false;
		startQuery();
	}

	/**
	 * Cancel then start under the same token, so a pending read is replaced by a fresh one; needs
	 * camtalkAsyncQueryHandler set by onCreate.
	 */
	private static void startQuery() {
		camtalkAsyncQueryHandler.cancelOperation(TOKEN_QUERY_CONTACT);
		camtalkAsyncQueryHandler.startQuery(TOKEN_QUERY_CONTACT);
	}

	/**
	 * Initialize the list view
	 */
	private void initContact() {
		// initialize the contact base
		mContactManager = ContactManagerImpl.getInstance();

		// initialize the handler
		mContactManager.bindUiHandler(TAG, mUiHandler);

		// Kept in static fields so the static query handler can update the grid container and the
		// ad block.
		mCamTalkContactGridView = (View) findViewById(R.id.camtalk_contact_list_view);
		camtalk_ad_view = (View) findViewById(R.id.camtalk_ad_block);
		camtalk_ad_device_pool = (TextView) findViewById(R.id.device_pool);
	}

	/**
	 * Routes each reply by its type code to its callback; null replies and other types are
	 * ignored.
	 */
	@Override
	public void callBackUIListener(ReqResponse reqResponse) {
		if (reqResponse != null) {
			switch (reqResponse.getType()) {
			case 20208:
				getFriendsCallBack(reqResponse);
				break;
			case 20207:
				delFriendsCallBack(reqResponse);
				break;
			case 20206:
				setFriendsCallBack(reqResponse);
				break;
			}
		}
	}

	private void setFriendsCallBack(ReqResponse res) {
		// While syncing, any non-zero code ends the sync first; the error cases below only log.
		if (res.getResultCode() != 0 && syncing) {
			endSyncCamtalkDb();
		}
		switch (res.getResultCode()) {
		case 0:
			// Only a successful upload marks the uploaded rows as "1". On every error code, those
			// rows stay "0" and the sync ends.
			CamtalkDb.getInstance().statUpdateCamtalkContact(syncList, "1");
			Print.d(TAG, "SQLiteStatement write sync(1) back to database: "
					+ syncList.toString());
			endSyncCamtalkDb();
			Print.d(TAG, "set_friends.php: success");
			break;
		case 1007:
			Print.d(TAG, "set_friends.php: parameter error");
			break;
		case 1011:
			Print.d(TAG, "set_friends.php: invalid CS session");
			break;
		case 1019:
			Print.d(TAG, "set_friends.php: banned user");
			break;
		case 1024:
			Print.d(TAG, "set_friends.php: exceed 500 Freepp IDs");
			break;
		case 1026:
			Print.d(TAG, "set_friends.php: one or more invalid Freepp IDs");
			break;
		case 9999:
			Print.d(TAG, "set_friends.php: system error");
			break;
		}
	}

	/**
	 * Parses the "result" JSON array of one page. Example: page 0 holds 500 entries, so page 1 is
	 * requested; page 1 holds 37, so syncCamtalkDb is queued. A last page of exactly 500 leads to
	 * one more request, and its empty reply (0 < 500) counts as the last page.
	 */
	private void getFriendsCallBack(ReqResponse res) {
		if (res.getResultCode() != 0 && syncing) {
			endSyncCamtalkDb();
		}
		switch (res.getResultCode()) {
		case 0:
			Map<String, String> httpValue = res.getHttpValue();
			JSONArray jo;
			try {
				jo = new JSONArray((String) httpValue.get("result"));
				int numFriends = jo.length();
				numAllFriends = numAllFriends + numFriends;
				// a page with fewer than 500 entries is the last one
				gotAllFriends = numFriends < 500;
				for (int i = 0; i < numFriends; i++) {
					CamtalkContactEntity entity = new CamtalkContactEntity();
					// A missing key throws JSONException, which abandons the rest of this page and
					// ends the sync.
					entity.freepp = jo.getJSONObject(i).getString("freepp");
					entity.mobile = jo.getJSONObject(i).getString("mobile");
					try {
						// Mark names arrive URL-encoded; if decoding fails, markname is left unset
						// by this loop and the entry is still kept.
						entity.markname = URLDecoder.decode(jo.getJSONObject(i)
								.getString("markname"), CHARSET);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						Print.d(TAG,
								"get_friends.php: UnsupportedEncodingException, "
										+ CHARSET);
					} catch (IllegalArgumentException e) {
						Print.d(TAG, "get_friends.php: markname decode error");
					}
					entity.device_type = jo.getJSONObject(i).getString(
							"device_type");
					entity.capability = jo.getJSONObject(i).getString(
							"capability");
					// Only entries whose device_type is the string "1" take part in the sync.
					if (entity.device_type.equals("1")) {
						camtalkFriends.add(entity);
					}
				}
				if (gotAllFriends) {
					camtalkAsyncQueryHandler.startSyncCamtalkDb(TOKEN_SYNC_CAMTALKDB);
				    Print.d(TAG, "get_friends.php: got all friends");
				}
				else {
					page++;
					if (camtalkHttpKit.getFriends(page) == null) {
						endSyncCamtalkDb();
					}
					Print.d(TAG, "get_friends.php: need to read more pages");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Print.d(TAG, "get_friends.php: result format error");
				if (syncing) {
					endSyncCamtalkDb();
				}
			}
			break;
		case 1007:
			Print.d(TAG, "get_friends.php: parameter error");
			break;
		case 1011:
			Print.d(TAG, "get_friends.php: invalid CS session");
			break;
		case 1019:
			Print.d(TAG, "get_friends.php: banned user");
			break;
		case 9999:
			Print.d(TAG, "get_friends.php: system error");
			break;
		}
	}

	/**
	 * On success during a sync, rows that were "-1" and known to the server are removed locally,
	 * then the upload step is queued. Outside a sync, success is only logged.
	 */
	private void delFriendsCallBack(ReqResponse res) {
		if (res.getResultCode() != 0 && syncing) {
			endSyncCamtalkDb();
			Print.d(TAG, "del_friends.php: fail, sync stop");
		}
		switch (res.getResultCode()) {
		case 0:
			if (syncing) {
				if (dbDelList.size() > 0) {
					CamtalkDb.getInstance().statDeleteCamtalkContact(dbDelList);
					Print.d(TAG,
							"SQLiteStatement delete from database: "
									+ dbDelList.toString());
				}
				camtalkAsyncQueryHandler.startSyncCamtalkDb2(TOKEN_SYNC_CAMTALKDB2);
			    Print.d(TAG, "startSyncCamtalkDb2");
			}
			Print.d(TAG, "del_friends.php: success");
			break;
		case 1007:
			Print.d(TAG, "del_friends.php: parameter error");
			break;
		case 1011:
			Print.d(TAG, "del_friends.php: invalid CS session");
			break;
		case 1019:
			Print.d(TAG, "del_friends.php: banned user");
			break;
		case 1024:
			Print.d(TAG, "del_friends.php: exceed 500 Freepp IDs");
			break;
		case 9999:
			Print.d(TAG, "del_friends.php: system error");
			break;
		}
	}

    /**
     * called when a context menu for the {@code view} is about to be shown.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Important when creating the user popup menu
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        this.currentOptionContact = (CamtalkContactEntity) mDevicesAdapter.getItem(position);
        if (currentOptionContact != null) {
        String titleString = this.currentOptionContact.getDisplayName();

        menu.setHeaderTitle(titleString);
        menu.add(0, ITEM_ID_CALL, 1, getResources().getString(R.string.CAMTALK_STR_DEVICE_SQUARE_POPUP_FREEPP_CALL));
        menu.add(0, ITEM_ID_SEND_MSG, 2, getResources().getString(R.string.CAMTALK_STR_DEVICE_SQUARE_POPUP_FREEPP_SEND_SMS));
        menu.add(0, ITEM_ID_RENAME, 3, getResources().getString(R.string.CAMTALK_STR_DEVICE_SQUARE_POPUP_CAMTALK_RENAME));
        menu.add(0, ITEM_ID_SETTING, 4, getResources().getString(R.string.CAMTALK_STR_DEVICE_SQUARE_POPUP_CAMTALK_SETTING));
        menu.add(0, ITEM_ID_DELETE, 5, getResources().getString(R.string.CAMTALK_STR_DEVICE_SQUARE_POPUP_CAMTALK_DELETE));
        }
    }

    /**
     * called when a context menu option for the {@code item} is selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Every action works on currentOptionContact as set by the long press; the result of the
    	// base class is returned.
    	switch (item.getItemId()) {
            case ITEM_ID_CALL:
            	mContactManager.freeppDial(currentOptionContact.getDisplayNumber());
                break;
            case ITEM_ID_SEND_MSG:
            	mContactManager.freeppMsg(currentOptionContact.getDisplayNumber());
                break;
            case ITEM_ID_RENAME:
                startCamtalkContactDeviceInfoActivity(this.currentOptionContact, CamtalkContactDeviceInfo.ACTION_CAMTALK_RENAME);
                break;
            case ITEM_ID_SETTING:
                startCamtalkContactDeviceInfoActivity(this.currentOptionContact, CamtalkContactDeviceInfo.ACTION_CAMTALK_SETTING);
                break;
            case ITEM_ID_DELETE:
                showDeleteCamtalkDeviceDialog();
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Confirming removes the saved login keyed by the contact's mobile. A row already uploaded
     * ("1") is marked "-1" so the next sync deletes it on the server first; any other row is
     * deleted locally at once. Then the grid reloads, and a sync starts if none is running.
     */
    private void showDeleteCamtalkDeviceDialog() {
        AlertDialog.Builder delBuilder = new AlertDialog.Builder(this);
        delBuilder.setTitle(R.string.CAMTALK_STR_MMS_CLASSIC_DELETE);
        delBuilder.setMessage(R.string.CAMTALK_STR_DELETE_MESSAGE);
        delBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	CamtalkSaveLoginPassword.getInstance().remove(currentOptionContact.mobile);
            	if (currentOptionContact.sync.equals("1")) {
            		Print.d(TAG, "delete from database later: " + currentOptionContact.freepp);
            		currentOptionContact.sync = "-1";
            		CamtalkDb.getInstance().updateCamtalkContact(currentOptionContact);
				}
            	else {
            		Print.d(TAG, "direct delete from database: " + currentOptionContact.freepp);
            		CamtalkDb.getInstance().deleteCamtalkContact(currentOptionContact);
            	}
					startQuery();
				if (!syncing)
					startSyncCamtalkDb();
            }
        });
        delBuilder.setNegativeButton(android.R.string.cancel, null);
        delBuilder.create().show();
    }

    /** refreshes the device list when contact data changes */
	private static class UiHandler extends Handler {
		WeakReference<CamtalkDeviceSquareNeoActivity> mContext;

		public UiHandler(CamtalkDeviceSquareNeoActivity mDevicesSquareActivity) {
			mContext = new WeakReference<CamtalkDeviceSquareNeoActivity>(
					mDevicesSquareActivity);
		}

		public void handleMessage(Message msg) {
			if (mContext != null) {
				CamtalkDeviceSquareNeoActivity hack = mContext.get();
				if (hack == null || hack.isFinishing()) {
					return;
				}
				switch (msg.what) {
				case 9010000:
					startQuery();
					break;
				}
				super.handleMessage(msg);
			}
		}
	}

	/** Database Operations */
	private static class ContactAsyncQueryHandler extends
			CamtalkAsyncQueryHandler {
		private WeakReference<CamtalkDeviceSquareNeoActivity> mActivity;

		public ContactAsyncQueryHandler(CamtalkDeviceSquareNeoActivity activity) {
			mActivity = new WeakReference<CamtalkDeviceSquareNeoActivity>(
					activity);
		}

		@Override
		protected void query(WorkerArgs workerArgs) {
			super.query(workerArgs);
			CamtalkDeviceSquareNeoActivity activity = mActivity.get();
			ArrayList<CamtalkContactEntity> camtalkContacts = CamtalkDb
					.getInstance().getAllCamtalkContactForDisplay();
			workerArgs.result = camtalkContacts;
		}

		@Override
		protected void onQueryComplete(int token, Object result) {
			super.onQueryComplete(token, result);
			ArrayList<CamtalkContactEntity> rawContact = (ArrayList<CamtalkContactEntity>) result;
			if(mActivity != null){
				CamtalkDeviceSquareNeoActivity hack = mActivity.get();
				if(hack != null){
			        hack.mDevicesAdapter = new CamtalkDevicesContactNeoAdapter(
							mActivity.get(), rawContact);
					hack.mDeviceList.setAdapter(hack.mDevicesAdapter);
					camtalk_devices_square_ad(rawContact.size());
				}
			}

			}

		/**
		 * Shows the ad text with the count, as in " (3)" for three contacts; the ad block is
		 * visible only when the count is 0.
		 */
		private void camtalk_devices_square_ad(int size) {
			CharSequence adText = context.getString(R.string.STR_ADD_CAMTALK);
			String countText = " (" + size + ")";
			camtalk_ad_device_pool.setText(adText + countText);
			if (0 == size) {
				camtalk_ad_view.setVisibility(View.VISIBLE);
			} else {
				camtalk_ad_view.setVisibility(View.GONE);
			}
		}

		@Override
		protected void syncCamtalkDb(WorkerArgs workerArgs) {
			super.syncCamtalkDb(workerArgs);
			ArrayList<CamtalkContactEntity> camtalkContacts = CamtalkDb
					.getInstance().getAllCamtalkContactLimit500();
			for (CamtalkContactEntity c : camtalkContacts) {
				if (camtalkFriends.contains(c)) {
					if (c.sync.equals("0")) {
						syncList.add(c);
						friendDeleteList.add(c);
					} else if (c.sync.equals("-1")) {
						dbDelList.add(c);
						friendDeleteList.add(c);
					} 
				} else {
					if (c.sync.equals("0")) {
						syncList.add(c);
					} else if (c.sync.equals("-1")) {
						Print.d(TAG,
								"direct delete from database(no need to sync): "
										+ c.freepp);
						CamtalkDb.getInstance().deleteCamtalkContact(c);
					} else {
						Print.d(TAG, "new camtalk but sync is 1: "
								+ c.freepp);
						c.sync = "0";
						syncList.add(c);
					}
				}
			}
			for (CamtalkContactEntity f : camtalkFriends) {
				if (camtalkContacts.contains(f) == false) {
					f.sync = "1";
					dbAddList.add(f);
				}
			}
			CamtalkDb.getInstance().statInsertCamtalkContact(dbAddList);
			Print.d(TAG, "SQLiteStatement insert to database: "
					+ dbAddList.toString());
			// With nothing to upload or delete on the server, the sync ends here; the inserts
			// above still happened.
			if (syncList.size() == 0 && dbDelList.size() == 0) {
				Print.d(TAG,
						"no data need to send to server, sync done.");
				endSyncCamtalkDb();
				workerArgs.result = dbAddList;
			} else {
				// Writes the syncList rows back, including flags reset to "0" above, before any
				// server call.
				CamtalkDb.getInstance().statUpdateCamtalkContact(syncList);
				Print.d(TAG, "SQLiteStatement update sync(0) to database: "
						+ syncList.toString());
				if (friendDeleteList.size() != 0) {
					// Builds a comma-joined id list; ids "a" and "b" give "a,b".
					StringBuilder delString = new StringBuilder();
					int nDelete = 0;
					for (CamtalkContactEntity f : friendDeleteList) {
						if (nDelete != 0)
							delString.append(",");
						delString.append(f.freepp);
						++nDelete;
					}
					Print.d(TAG, "delete from server : "
							+ delString.toString());
					// A null return means no request went out, so the chain stops; otherwise
					// delFriendsCallBack continues it.
					if (camtalkHttpKit.delFriends(delString.toString()) == null) {
						endSyncCamtalkDb();
					}
					workerArgs.result = syncList;
				} else {
					// Nothing to delete on the server, so the upload is started from
					// onSyncCamtalkDbComplete instead.
					directSyncCamtalkDb2 = true;
					workerArgs.result = syncList;
				}
			}
		}

		@Override
		protected void onSyncCamtalkDbComplete(int token, Object result) {
			super.onSyncCamtalkDbComplete(token, result);
			if (directSyncCamtalkDb2) {
				camtalkAsyncQueryHandler.startSyncCamtalkDb2(TOKEN_SYNC_CAMTALKDB2);
			    Print.d(TAG, "direct startSyncCamtalkDb2");
			}
		}

		@Override
		protected void syncCamtalkDb2(WorkerArgs workerArgs) {
			super.syncCamtalkDb(workerArgs);
			JSONArray ja = new JSONArray();
			JSONObject jo;
			int nJa = 0;
			for (CamtalkContactEntity f : syncList) {
				jo = new JSONObject();
				try {
					jo.put("friend_id", f.freepp);
					jo.put("mark_name", f.markname);
					ja.put(nJa, jo);
					++nJa;
				} catch (JSONException e) {
					e.printStackTrace();
					Print.d(TAG, "syncCamtalkDb2: JSON error.");
				}
			}
			if (nJa > 0) {
				Print.d(TAG, "sync to server : " + ja.toString());
				// A null return means no request went out, so the sync ends; otherwise
				// setFriendsCallBack finishes it and marks the rows "1".
				if (camtalkHttpKit.setFriends(ja.toString()) == null) {
					endSyncCamtalkDb();
				}
			} else {
				Print.d(TAG,
						"syncCamtalkDb2: no data need to send to server, sync done.");
				endSyncCamtalkDb();
			}
			workerArgs.result = syncList;
		}

		@Override
		protected void onSyncCamtalkDbComplete2(int token, Object result) {
			super.onSyncCamtalkDbComplete(token, result);
		}
	}
	
}
