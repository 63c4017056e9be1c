/*
 * Finds devices on the local network by UPnP and then, once that search ends, by a Wi-Fi scan for
 * access points whose SSID contains WIFI_AP_HEADER, merging both into the static mUpnpDiscoverList
 * that a one-row GridView shows. Tapping a UPnP entry logs in over CGI at the device IP; tapping
 * an access point joins it, waits for the connect broadcast, checks that the gateway is WIFI_AP_IP
 * and logs in there. onResponse chains the login, system info and connection status requests, then
 * opens the password setting screen, or a password entry screen when the login returns code 401.
 * resume_flag decides when a search runs and how many scan results are taken. Wi-Fi broadcasts
 * reach this activity only while it sits in CamtalkWifiBroadcast.ehList.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.ui.device.upnp.FreePPUPnPDiscover;
import com.quarovex.freeppmobile.android.ui.device.upnp.UPnPSearchListener;
import com.quarovex.freeppmobile.android.ui.device.upnp.UpnpDeviceInfor;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDb;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkWifiAdapter;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkWifiAdmin;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkWifiBroadcast;
import com.quarovex.freeppmobile.android.utility.NetworkDetector;
import com.quarovex.freeppmobile.android.utility.Print;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for three sources: UPnP discovery events, Wi-Fi broadcast events, and CGI
 * responses from whichever CamtalkCgiUtil is current.
 */
public class CamtalkDevicesUpnpSearchActivity extends Activity implements UPnPSearchListener, CamtalkWifiBroadcast.EventHandler, CamtalkCgiUtil.OnCamtalkCgiResponse {
	private static final String TAG = CamtalkDevicesUpnpSearchActivity.class.getSimpleName();
	private FreePPUPnPDiscover mUpnpDiscover;
	/**
	 * Always this activity; it is the object added to and removed from
	 * CamtalkWifiBroadcast.ehList.
	 */
	private CamtalkDevicesUpnpSearchActivity myActivity = this;
	private GridView mSearchUpnpDeviceList;
	private ProgressDialog mWaitProgressDialog,mWaitSearchResult, mResponseDialog;
	private TextView mSearchUpnpDeviceCamtalkText,mSearchUpnpDeviceListText, mSearchUpnpDeviceCamtalkPowerText, mSearchUpnpDeviceCamtalkLedText,mSearchUpnpDeviceCamtalkTextFind, mSearchUpnpDeviceNotFound;
	/**
	 * These three values match the status cases 0, 1 and 2 of device_search_ui_display;
	 * ui_device_search_result passes 1 and 2 as literals.
	 */
	private static final int device_get = 1;
    private static final int device_not_found = 2;
    private static final int device_searching = 0;
	private ImageView mSearchUpnpDeviceRefresh, mSearchUpnpDeviceListImg,mSearchUpnpDeviceCamtalkImg;
	/**
	 * Message codes for wifiHandler; scanResultsAvaiable sends wifiScanResult and
	 * handleConnectChange sends wifiConnectResult.
	 */
	private static final int wifiScanResult = 1;
	private static final int wifiConnectResult = 2;
	private static final int wifiCreateAPResult = 3;
	private static final int wifiUserResult = 4;
	private static final int wifiConnected = 5;
	private static final int wifiSearchTimeOut = 0;
	
	/**
	 * Matched against lowercased SSIDs, so an SSID such as "CamTalk_01" also counts as a device
	 * access point.
	 */
	private static final String WIFI_AP_HEADER = "camtalk";
	/**
	 * Expected DHCP gateway once the phone has joined a device access point, and the CGI host used
	 * in access point mode.
	 */
	private static final String WIFI_AP_IP = "192.168.1.1";

	private UiHandler mUiHandler;
	private CamtalkWifiAdapter wifiAdapter;
	private List<UpnpDeviceInfor> camtalkApInfors = new ArrayList<UpnpDeviceInfor>();

    /**
     * Password tried on the first login, both at a UPnP device and at an access point, and
     * forwarded as the "pawd" extra.
     */
    private static String DEFAULT_PASSWORD ="admin"; 

	private CamtalkCgiUtil mCamtalkCgiUtil;
	/**
	 * mIp, mNumber and cookie describe the current login; the login methods and onResponse set
	 * them, and jumpSettingPasswordActivity forwards them as extras.
	 */
	private String mIp;
	private String mNumber;
	private String cookie;
	private CamtalkDevicesUpnpSearchAdapter mNewUpnpDevicesAdapter;
	public CamtalkWifiAdmin mWiFiAdmin;
    /**
     * Set true on each access point tap and false once checkSSIDAdminLogin starts, so later
     * connect broadcasts cannot start a second login.
     */
    private boolean jumpToSSIDLogin = true;
    /**
     * Counts lifecycle steps: onCreate gives 1 and the first onResume gives 2, the only value at
     * which onResume searches. A handled scan result moves it to 3, and refresh_search sets it
     * back to 1.
     */
    private int resume_flag =0;
	/**
	 * Static lists outlive a single activity instance, so onCreate and onResume clear them through
	 * resetUpnpDiscoverList before each search. Numbers are added only for UPnP entries, not for
	 * access points.
	 */
	public static List<UpnpDeviceInfor> mUpnpDiscoverList = new ArrayList<UpnpDeviceInfor>();
	public static List<String> mUpnpMobileNumberList = new ArrayList<String>();
	/**
	 * Item tapped last; when the CGI login of a UPnP device returns 401, it supplies the extras
	 * for the password screen.
	 */
	private UpnpDeviceInfor mUpnpDeviceInfor;
    /**
     * Selects the access point branches in onResponse; set by checkSSIDAdminLogin or by a
     * connection status reply with ap_mode 2, and cleared by checkCgiAdminLogin.
     */
    private boolean isAPmode = false;
    /**
     * Prefixed to the freepp_id of an access point device when missing; "1234" becomes "+891234",
     * while "+891234" stays as it is.
     */
    private String e164Prefix = "+89";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // initUpnpSearch runs before the views are read because it creates the adapter and the
        // wait dialog used further down.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camtalk_device_upnp_search);

        initUpnpSearch();

        // Brings the counter to 1 so that the first onResume raises it to 2 and starts the search.
        resume_flag++;
        mSearchUpnpDeviceRefresh = (ImageView) findViewById(R.id.camtalk_ic_title_refresh);

        mSearchUpnpDeviceListImg = (ImageView) findViewById(R.id.upnp_searching_pic);
        mSearchUpnpDeviceListText = (TextView) findViewById(R.id.upnp_searching_text);

        mSearchUpnpDeviceCamtalkImg = (ImageView) findViewById(R.id.camtalk_power);
        mSearchUpnpDeviceCamtalkPowerText  = (TextView) findViewById(R.id.camtalk_power_led);
        mSearchUpnpDeviceCamtalkText = (TextView) findViewById(R.id.upnp_result_text);
        mSearchUpnpDeviceCamtalkTextFind = (TextView) findViewById(R.id.upnp_result_find_note);

        // The note string resource holds HTML markup, which Html.fromHtml turns into styled text.
        mSearchUpnpDeviceCamtalkTextFind.setText(Html.fromHtml(getString(R.string.CAMTALK_STR_CAMTALK_MAC_NOTE)));

        mSearchUpnpDeviceCamtalkLedText = (TextView) findViewById(R.id.camtalk_status_led);
        mSearchUpnpDeviceNotFound = (TextView) findViewById(R.id.no_upnp_found);

        mSearchUpnpDeviceList = (GridView) findViewById(R.id.new_devices_list);
        // Drops entries left in the static lists by an earlier instance; reInitNewCamTalkDevices
        // does nothing while the list is empty.
        resetUpnpDiscoverList();
        reInitNewCamTalkDevices();

        mSearchUpnpDeviceList.setAdapter(mNewUpnpDevicesAdapter);
        mNewUpnpDevicesAdapter.dataChange(mUpnpDiscoverList);
        mSearchUpnpDeviceList.setFocusable(true);
        
        // Sets mWiFiAdmin, which onResume uses next.
        initWifiSearch();
    }
	
	/**
	 * The full search runs only when resume_flag reaches 2, that is on the first resume after
	 * onCreate or after refresh_search; other resumes only count up.
	 */
	protected void onResume() {
        resume_flag++;
        
        super.onResume();
        if(resume_flag ==2){
            // Without a connected Wi-Fi network the dialog is shown, and its only button finishes
            // the activity; the search below still starts.
            if(!checkWifi() || !NetworkDetector.isNetworkAvaliable(this)){
                wifiDialog = getWifiDialog();
                wifiDialog.show();
            }
            resetUpnpDiscoverList();
            mNewUpnpDevicesAdapter.dataChange(mUpnpDiscoverList);
            // Previous discovery results are cleared before a new search; onPreStartSearch and
            // endSearch then drive the screen.
            mUpnpDiscover.clear();
            mUpnpDiscover.search();
            reInitNewCamTalkDevices();
            mNewUpnpDevicesAdapter.notifyDataSetChanged();
            mSearchUpnpDeviceList.setAdapter(mNewUpnpDevicesAdapter);
            // Access point entries go through joining the network; every other entry is logged in
            // directly at its own IP.
            mSearchUpnpDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int position,
                        long id) {
                    mUpnpDeviceInfor = mNewUpnpDevicesAdapter.getItem(position);
                    if (mUpnpDeviceInfor.isWifiDevice) {
                        onWifiItemClick(position);
                    } else {
                        checkCgiAdminLogin(mUpnpDeviceInfor);
                    }
                }
            });

            // If another screen saved an access point configuration, it is enabled again with
            // disableOthers true, so the phone goes back to that network.
            if(CamtalkDeviceSquareActivity.currentApInfor!=null){
                Print.d(TAG,"restore wifi ap to: "+CamtalkDeviceSquareActivity.currentApInfor.getSSID()+":"+CamtalkDeviceSquareActivity.currentApInfor.getNetworkId());
                mWiFiAdmin.mWifiManager.enableNetwork(CamtalkDeviceSquareActivity.currentApInfor.getNetworkId(), true);
            }
             
        }
        
    }

	@Override
	protected void onPause() {
		// List.remove deletes only the first occurrence, so the loop runs until every registration
		// is gone and no broadcast reaches a paused activity.
		while (CamtalkWifiBroadcast.ehList.contains(myActivity)) {
			CamtalkWifiBroadcast.ehList.remove(myActivity);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops UPnP discovery, so no search callbacks arrive after destruction.
		mUpnpDiscover.stop();
		while (CamtalkWifiBroadcast.ehList.contains(myActivity)) {
			CamtalkWifiBroadcast.ehList.remove(myActivity);
		}
	}
	
	/**
	 * Time in milliseconds, 18 seconds, allowed for joining a tapped access point before
	 * connectToCamtalkApTimerRunnable gives up.
	 */
	private static final int wifiSearchTimeOutVal = 18000;
    private UpnpDeviceInfor selectCamtalkApInfor;
	/**
	 * Runs on mUiHandler when no successful connect broadcast arrived in time. It clears the
	 * selection and the registration so a late broadcast starts nothing, and it enables each saved
	 * network with disableOthers false so the phone can return to any of them.
	 */
	private Runnable connectToCamtalkApTimerRunnable = new Runnable() {
		@Override
		public void run() {
			if(mWaitSearchResult.isShowing()){
				mWaitSearchResult.dismiss();
			}
            selectCamtalkApInfor = null;
			while (CamtalkWifiBroadcast.ehList.contains(myActivity)) {
				CamtalkWifiBroadcast.ehList.remove(myActivity);
			}
			
			List<WifiConfiguration> WifiConfigList=mWiFiAdmin.mWifiManager.getConfiguredNetworks();
			for(WifiConfiguration wificonfig:WifiConfigList){
				mWiFiAdmin.mWifiManager.enableNetwork(wificonfig.networkId,false);
			}
			// The duration 1 is the value of Toast.LENGTH_LONG.
			Toast.makeText(getApplicationContext(), getString(R.string.CAMTALK_STR_NOT_CAMTALK_AP_DEVICE),1).show();
			
		}
	};
	
	private UpnpDeviceInfor apInfor;
	/**
	 * Created with the activity on the main thread, so handleMessage runs on the UI thread even
	 * when the broadcast callbacks post from elsewhere.
	 */
	public Handler wifiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case wifiSearchTimeOut: 
			    camtalkApInfors.clear();
			    break;
			case wifiScanResult:
    			Print.d(TAG, "wifiHandler wifiScanResult");
    			camtalkApInfors.clear();
    			// Only one scan result is taken per search: it is handled when resume_flag is 2,
    			// and the increment to 3 makes later results of the same scan fall through.
    			if(resume_flag !=2 || (mWiFiAdmin.mWifiManager.getScanResults()==null)) {
    			    break;
    			}
    			resume_flag ++;
    			// Each SSID containing WIFI_AP_HEADER becomes a Wi-Fi entry whose name and number
    			// are both the SSID, and whose ScanResult is kept for joining later.
    			for (int i = 0; i < mWiFiAdmin.mWifiManager.getScanResults()
    			        .size(); i++) {
    				ScanResult scanResult = mWiFiAdmin.mWifiManager
    				        .getScanResults().get(i);
    				if (scanResult.SSID.toLowerCase().contains(WIFI_AP_HEADER)) {
    					apInfor = new UpnpDeviceInfor();
    					apInfor.isWifiDevice = true;
    					apInfor.e164Number = scanResult.SSID;
    					apInfor.friendlyName = scanResult.SSID;
    					apInfor.scanResult = scanResult;
    					boolean isFriendlyNameRepeat = false;
    					// An entry is skipped when any listed item has the same friendlyName
    					// ignoring case; for example "CAMTALK1" is not added while "camtalk1" is
    					// already listed.
    					for (int pos = 0; pos < mUpnpDiscoverList.size(); pos++) {
    						if (mUpnpDiscoverList.get(pos).friendlyName.toLowerCase()
    								.equals(apInfor.friendlyName.toLowerCase())) {
    							isFriendlyNameRepeat = true;
    							break;
    						}
    					}
    					if (!isFriendlyNameRepeat) {
    					    mUpnpDiscoverList.add(apInfor);
    					}
    				}
    			}
    			// The result depends on the whole list, so UPnP devices alone also show the found
    			// state.
    			if(mUpnpDiscoverList.size()>0){
    			    reInitNewCamTalkAp();
    		    	mNewUpnpDevicesAdapter.dataChange(mUpnpDiscoverList);
    				mNewUpnpDevicesAdapter.notifyDataSetChanged();
    				ui_device_search_result(true);
    	
    			}
    			else{
    				ui_device_search_result(false);
    			}
    		    
    			break;
			
			case wifiConnectResult:
			    Print.d(TAG, "wifiHandler wifiConnectResult");
				// Success needs a connected Wi-Fi network, an available network and a current SSID
				// containing WIFI_AP_HEADER; other connect broadcasts are ignored.
				boolean success= checkWifi() &&NetworkDetector.isNetworkAvaliable(CamtalkDevicesUpnpSearchActivity.this);
				if(success&&mWiFiAdmin.mWifiManager.getConnectionInfo().getSSID().toLowerCase().contains(WIFI_AP_HEADER)){
					Print.d(TAG,"connect to "+mWiFiAdmin.mWifiManager.getConnectionInfo().getSSID());
					// Deregistering first stops further connect broadcasts from running this
					// branch again.
					while (CamtalkWifiBroadcast.ehList.contains(myActivity)){
						CamtalkWifiBroadcast.ehList.remove(myActivity);
					}
					// enableNetwork with false enables each saved network again without disabling
					// the others.
					List<WifiConfiguration> WifiConfigList=mWiFiAdmin.mWifiManager.getConfiguredNetworks();
					for(WifiConfiguration wificonfig:WifiConfigList){
						mWiFiAdmin.mWifiManager.enableNetwork(wificonfig.networkId,false);
					}
					// The timeout is cancelled before the gateway check so that the timeout
					// runnable cannot fire during the login.
					connectToCamtalkApTimerStop();
					// Joining an access point whose gateway is not WIFI_AP_IP counts as a failure
					// and gives the same message as a timeout.
					success=checkGatewayIP();
					if(success){
						if(jumpToSSIDLogin && selectCamtalkApInfor != null){
							checkSSIDAdminLogin(selectCamtalkApInfor);
						} 
					}
					else{
						if(mWaitSearchResult.isShowing()){
							mWaitSearchResult.dismiss();
						}
						Toast.makeText(getApplicationContext(), getString(R.string.CAMTALK_STR_NOT_CAMTALK_AP_DEVICE),1).show();
					}
				}
			    break;
			case wifiCreateAPResult:
			    Print.d(TAG, "wifiHandler wifiCreateAPResult");
				if(mWiFiAdmin.getWifiApState() == 3 || mWiFiAdmin.getWifiApState() == 13){
					mWiFiAdmin.getApSSID().toLowerCase().contains(WIFI_AP_HEADER);
				}
				break;
			case wifiUserResult:
			    Print.d(TAG, "wifiHandler wifiUserResult");
				break;
			case wifiConnected:
                Print.d(TAG, "wifiHandler wifiConnected");
				// Redraws the grid from the current adapter data.
				mNewUpnpDevicesAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Built in onResume when there is no Wi-Fi connection.
	 */
	AlertDialog wifiDialog;

    @Override
    public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
        if (isFinishing()) {
            Print.w(TAG, "this activity was finish, so onResponse return;");
            return;
        } else if (response.exception != null || 200 != response.httpResponseCode) {
            hideWaitProgressDialog();
            return;
        }
        // A missing header becomes "", which never equals "true". A session timeout clears the
        // cookie and an OTA upgrade flag shows its dialog; both checks come before the body is
        // parsed.
        List<String> timeoutStrs = response.httpReqponseHeader.get("x-camtalk-session-timeout");
        String timeoutStr = timeoutStrs == null ? "" : timeoutStrs.get(0).toLowerCase(Locale.US);
        List<String> upgradeStrs = response.httpReqponseHeader.get("x-camtalk-ota-upgrade");
        String upgradeStr = upgradeStrs == null ? "" : upgradeStrs.get(0).toLowerCase(Locale.US);
        if ("true".equals(timeoutStr)) {
            mCamtalkCgiUtil.setCookie(null);
            CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumber, mIp);
            hideWaitProgressDialog();
        } else if ("true".equals(upgradeStr)) {
            CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this, mNumber, mIp);
            hideWaitProgressDialog();
        } else {
            try {
                JSONObject jo = new JSONObject(response.content);
                int requestType = response.requestType;
                // The request types named in the case comments form one chain: login, then system
                // info, then in device mode connection status.
                switch (requestType) {
                case 0: // login
                    int code = jo.getInt("code");
                    // Code 0 stores the cookie in the field and in the util before system info is
                    // requested, because that request goes out with the cookie. Code 401 opens the
                    // matching password screen; any other code only hides the dialog.
                    if (code == 0) {
                        cookie = jo.getString("cookie");
                        mCamtalkCgiUtil.setCookie(cookie);
                        mCamtalkCgiUtil.systemInfo();

                    } else {
                        if (401 == code) {
                            if(isAPmode){
                                jumpSSIDLoginActivity(selectCamtalkApInfor);
                            }else{
                                jumpCgiLoginActivity(mUpnpDeviceInfor);
                            }
                        }
                        hideWaitProgressDialog();
                    }
                    break;
                case 26: // system info
                    // In access point mode the device number comes from freepp_id, since
                    // checkSSIDAdminLogin left mNumber empty; in device mode the firmware version
                    // decides whether the chain goes on.
                    if(isAPmode){
                        mNumber=jo.getString("freepp_id");
                        if(!mNumber.startsWith(e164Prefix)){
                            mNumber=e164Prefix+mNumber;
                        }                                
                        jumpSettingPasswordActivity();
                        hideWaitProgressDialog();
                    }else{
                        String fw_version = jo.getString("fw_version");
                        if (CamtalkCgiUtil.checkFWversion(fw_version)) {
                            mCamtalkCgiUtil.connectStatus();
                        } else {
                            hideWaitProgressDialog();
                            CamtalkCgiUtil.showFirmwareTooOldDialog(this);
                        }
                    }
                    break;
                case 28: // connection status
                    // ap_mode 2 sets isAPmode before the jump, so jumpSettingPasswordActivity
                    // picks the SSID action; any other value keeps the CGI action.
                    if(2==jo.getInt("ap_mode")){
                        isAPmode=true;
                    }
                    jumpSettingPasswordActivity();
                    hideWaitProgressDialog();
                    break;
                default:

                    break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
                hideWaitProgressDialog();
            }
        }
    }	

	private AlertDialog getWifiDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.CAMTALK_STR_DEVICE_WIFI_ALERT_MSG) + "\n"+ getString(R.string.CAMTALK_STR_DEVICE_WIFI_ALERT_MSG2));
		builder.setPositiveButton(getString(R.string.CAMTALK_STR_DEVICE_WIFI_ALERT_OK),
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		return builder.create();
	}
	
	/**
	 * A device without a Wi-Fi network type gives null here, which counts as not connected.
	 */
	private boolean checkWifi() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo infoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return infoWifi != null && infoWifi.isAvailable() && infoWifi.isConnected();
	}

	/**
	 * Sets up a device mode login. A new CamtalkCgiUtil with no cookie is made for each tap, and
	 * the login reply comes back to onResponse as request type 0.
	 */
	private void checkCgiAdminLogin(UpnpDeviceInfor upnp) {
		mIp = upnp.ip;
		isAPmode = false;
		mNumber = upnp.e164Number;
		mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
		mCamtalkCgiUtil.setListener(this);
		mCamtalkCgiUtil.setCookie(null);
		showWaitProgressDialog();
		mCamtalkCgiUtil.login(DEFAULT_PASSWORD);
	}
	
	/**
	 * The action follows isAPmode. The activity finishes, so Back does not return to this search
	 * screen.
	 */
	private void jumpSettingPasswordActivity() {
        Intent intent = new Intent(this, CamtalkFunctionSettingOthersPasswordActivity.class);
        if(isAPmode){
            intent.setAction(CamtalkInputPasswordActivity3.ACTION_SSID_SETTING);
        }else{
            intent.setAction(CamtalkInputPasswordActivity3.ACTION_CGI_SETTING);
        }
        intent.putExtra("ip", mIp);
        intent.putExtra("cookie", cookie);
        intent.putExtra("number", mNumber);
        intent.putExtra("pawd", DEFAULT_PASSWORD);
        startActivity(intent);
        finish();

    }

	
	/**
	 * Forwards the tapped device's own details, so the password screen can log in to that device.
	 */
	private void jumpCgiLoginActivity(UpnpDeviceInfor upnp) {
        // go to input password activity to log in
        Intent intent = new Intent(this, CamtalkInputPasswordActivity3.class);
        intent.setAction(CamtalkInputPasswordActivity3.ACTION_CGI_SETTING);
        intent.putExtra(CamtalkInputPasswordActivity3.FROM_UPNP_SEARCH, true);
        intent.putExtra("ip", upnp.ip);
        intent.putExtra("e164Number", upnp.e164Number);
        intent.putExtra("settingUrl", upnp.settingUrl);
        intent.putExtra("friendlyName", upnp.friendlyName);
        intent.putExtra("facture", upnp.facture);
        startActivity(intent);
        finish();

    }

	/**
	 * Discovery is started here, but onResume triggers the search. The wait dialog cannot be
	 * cancelled; only code dismisses it.
	 */
	private void initUpnpSearch() {
		mUpnpDiscover = new FreePPUPnPDiscover();
		mUpnpDiscover.setChangeListener(this);
		mUpnpDiscover.start();
		mUiHandler = new UiHandler(this);
		// The adapter receives mUiHandler, whose one handled message refreshes that adapter.
		mNewUpnpDevicesAdapter = new CamtalkDevicesUpnpSearchAdapter(this, mUiHandler);
        mWaitSearchResult = new ProgressDialog(this);
        mWaitSearchResult.setMessage(getString(R.string.STR_SETTIME_SEARCHING_PIEASE_WAIT));
        mWaitSearchResult.setCanceledOnTouchOutside(false);
        mWaitSearchResult.setCancelable(false);

	}

	@Override
	public void onPreStartSearch() {
	    Print.d(TAG, "onPreStartSearch");
		runOnUiThread(new Runnable(){
			public void run(){
				device_search_ui_display(device_searching);
			}
		});
	}

	@Override
	public void endSearch() {
		Print.d(TAG, "endSearch");
		runOnUiThread(new Runnable(){
			public void run(){
			    if(mWaitSearchResult.isShowing()){
	                mWaitSearchResult.dismiss();
	            }
				//searching for wifi when upnp search end;
				startWifiSearch();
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
	 * True when the contact manager returns a contact for the number.
	 */
	private boolean findContact(String num){
		//find in address book
		Contact contact = ContactManagerImpl.getInstance().queryContactByNumber(num);
		boolean isContain = contact != null;
		return isContain;
	}

	/**
	 * Adds each discovered device whose number is not already a camtalk contact in CamtalkDb and
	 * which is not already listed; contains relies on equals of UpnpDeviceInfor. The grid is then
	 * resized and the adapter gets the list.
	 */
	private void updateListView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (CamtalkDevicesUpnpSearchActivity.this.isFinishing()) {
					return;
				}
				List<UpnpDeviceInfor> contactList =  new ArrayList<UpnpDeviceInfor>();
				List<UpnpDeviceInfor> mUpnpList =  mUpnpDiscover.getDeviceList();
				for(int i=0; i<mUpnpList.size();i++){
					if(!CamtalkDb.getInstance().findCamtalkContact(mUpnpList.get(i).e164Number)){
						if(!mUpnpDiscoverList.contains(mUpnpList.get(i))){
							mUpnpDiscoverList.add(mUpnpList.get(i));
							mUpnpMobileNumberList.add(mUpnpList.get(i).e164Number);
						}
					}
				}
				reInitNewCamTalkDevices();
				mNewUpnpDevicesAdapter.dataChange(mUpnpDiscoverList);
			}
		});
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(mWaitSearchResult.isShowing()){
			mWaitSearchResult.dismiss();
		}
	}

	/**
	 * Static and holding only a weak reference, so queued messages and the delayed timeout
	 * runnable do not keep a finished activity alive.
	 */
	private static class UiHandler extends Handler {
		WeakReference<CamtalkDevicesUpnpSearchActivity> mContext;

		public UiHandler(CamtalkDevicesUpnpSearchActivity mDevicesUpnpSearchActivity) {
			mContext = new WeakReference<CamtalkDevicesUpnpSearchActivity>(mDevicesUpnpSearchActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mContext != null) {
				CamtalkDevicesUpnpSearchActivity hack = mContext.get();
				// Messages that arrive after the activity is collected or finishing are dropped.
				if (hack == null || hack.isFinishing()) {
					return;
				}
				switch (msg.what) {
				case 9010000: // refresh the device list
				    hack.mNewUpnpDevicesAdapter.notifyDataSetChanged();
					break;
				}
				super.handleMessage(msg);
			}
		}

	}

    /**
     * Both static lists are cleared together.
     */
    private void resetUpnpDiscoverList() {
        mUpnpDiscoverList.clear();
        mUpnpMobileNumberList.clear();
    }
    
    /**
     * Sizes the grid to one row with one 112 dp column per entry. With density 2.0 and 3 entries
     * the width is 224 + 448 = 672 px, with 3 columns of 224 px. An empty list leaves the old
     * layout unchanged.
     */
    private void reInitNewCamTalkDevices(){
        int mListSize = mUpnpDiscoverList.size();  
        DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
        float density = dm.density;  
        if(mListSize >= 1){
            int gridViewWidth=(int) (112*density);
            if(mListSize > 1){
                gridViewWidth += (int) (112*density*(mListSize-1));
            }
            int itemWidth=(int) (112*density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridViewWidth,LinearLayout.LayoutParams.MATCH_PARENT);
            mSearchUpnpDeviceList.setNumColumns(mListSize);
            mSearchUpnpDeviceList.setColumnWidth(itemWidth); 
            mSearchUpnpDeviceList.setStretchMode(GridView.NO_STRETCH);  
            mSearchUpnpDeviceList.setLayoutParams(params);
        }
    }
	
	
	
	private void initWifiSearch() {
	    Print.d(TAG, "initWifiSearch");
		// The admin is a shared instance, and its mWifiManager is used throughout this activity.
		mWiFiAdmin = CamtalkWifiAdmin.getInstance(getApplicationContext());
		wifiAdapter = new CamtalkWifiAdapter(this);
		
	}
	
	
	
	/**
	 * Registers this activity exactly once, removing every old copy and then adding one, so the
	 * scan broadcast reaches scanResultsAvaiable. Wi-Fi is switched on before the scan starts.
	 */
	private void startWifiSearch() {
	    Print.d(TAG, "startWifiSearch");
		while (CamtalkWifiBroadcast.ehList.contains(myActivity)) {
			CamtalkWifiBroadcast.ehList.remove(myActivity);
		}

		myActivity = this;
		CamtalkWifiBroadcast.ehList.add(myActivity);
		mNewUpnpDevicesAdapter.dataChange(mUpnpDiscoverList);
		mSearchUpnpDeviceList.setAdapter(mNewUpnpDevicesAdapter);
		mWiFiAdmin.OpenWifi();
		mWiFiAdmin.startScan();
	}
	
	
	/**
	 * Registers for connect broadcasts, keeps the tapped entry and adds a network configuration
	 * for its SSID with an empty password. The outcome comes either through handleConnectChange or
	 * through the timeout runnable.
	 */
	public void onWifiItemClick(int position) {
     while (CamtalkWifiBroadcast.ehList.contains(myActivity)) {
         CamtalkWifiBroadcast.ehList.remove(myActivity);
     }
     myActivity = this;
     CamtalkWifiBroadcast.ehList.add(myActivity);
     selectCamtalkApInfor = mNewUpnpDevicesAdapter.getItem(position);
     jumpToSSIDLogin = true;
     Print.d(TAG, "onItemClick: "+position+":"+selectCamtalkApInfor.scanResult.SSID);
      WifiConfiguration localWifiConfiguration = mWiFiAdmin.createWifiInfo(selectCamtalkApInfor.scanResult.SSID,"", 2, "wt");
      mWiFiAdmin.addNetwork(localWifiConfiguration);
      connectToCamtalkApTimerStart();

	}

	
	/**
	 * The dialog is shown before the timeout is posted; connectToCamtalkApTimerStop or the
	 * runnable dismisses it.
	 */
	private void connectToCamtalkApTimerStart() {
	    mWaitSearchResult.setMessage(getString(R.string.CAMTALK_STR_LOADING));
        mWaitSearchResult.show();
		mUiHandler.postDelayed(connectToCamtalkApTimerRunnable, wifiSearchTimeOutVal);
	}
	
	
	private void connectToCamtalkApTimerStop() {
		// Removes the pending timeout, so connectToCamtalkApTimerRunnable does not run after a
		// successful connect.
		mUiHandler.removeCallbacks(connectToCamtalkApTimerRunnable);
	    if(mWaitSearchResult.isShowing()){
            mWaitSearchResult.dismiss();
        }
	}
	
	private boolean checkGatewayIP() {
		// The gateway is an int from DhcpInfo; Formatter.formatIpAddress turns it into dotted form
		// for the comparison.
		return WIFI_AP_IP.equals(Formatter.formatIpAddress(mWiFiAdmin.mWifiManager.getDhcpInfo().gateway));
	}
	
	private void checkSSIDAdminLogin(UpnpDeviceInfor apinfor) {
	    // isAPmode makes the login responses take the access point branches in onResponse; it is
	    // never reset here; checkCgiAdminLogin clears it again.
	    isAPmode = true;
	    // Stops later connect broadcasts from starting another login for the same tap.
	    jumpToSSIDLogin = false;
		mIp = WIFI_AP_IP;
		// Stays empty until the system info reply supplies freepp_id.
		mNumber = "";
		mCamtalkCgiUtil = new CamtalkCgiUtil(WIFI_AP_IP);
		mCamtalkCgiUtil.setListener(this);
		mCamtalkCgiUtil.setCookie(null);
		showWaitProgressDialog();
		mCamtalkCgiUtil.login(DEFAULT_PASSWORD);
	}
	
	/**
	 * Only the access point name is known here, so the device specific extras are empty strings
	 * and the host is WIFI_AP_IP.
	 */
	private void jumpSSIDLoginActivity(UpnpDeviceInfor apinfor) {
		Intent intent = new Intent(this, CamtalkInputPasswordActivity3.class);
		intent.setAction(CamtalkInputPasswordActivity3.ACTION_SSID_SETTING);
		intent.putExtra(CamtalkInputPasswordActivity3.FROM_UPNP_SEARCH, true);
		intent.putExtra("ip", WIFI_AP_IP);
		intent.putExtra("e164Number", "");
		intent.putExtra("settingUrl", "");
		intent.putExtra("friendlyName", apinfor.friendlyName);
		intent.putExtra("facture", "");
		startActivity(intent);
		finish();
	}

    @Override
    public void handleConnectChange() {
        Print.d(TAG, "handleConnectChange");
        Message msg = wifiHandler.obtainMessage(CamtalkDevicesUpnpSearchActivity.wifiConnectResult);
        wifiHandler.sendMessage(msg);
    }

    @Override
    public void scanResultsAvaiable() {
        Print.d(TAG, "scanResultsAvaiable");
        Message msg = wifiHandler.obtainMessage(CamtalkDevicesUpnpSearchActivity.wifiScanResult);
        wifiHandler.sendMessage(msg);
    }

    @Override
    public void wifiStatusNotification() {
        Print.d(TAG, "wifiStatusNotification");
         mWiFiAdmin.mWifiManager.getWifiState();
    }

    /**
     * Same one-row sizing as reInitNewCamTalkDevices; it runs after access points are merged, so
     * the width counts them too.
     */
    private void reInitNewCamTalkAp(){
        Print.d(TAG, "reInitNewCamTalkAp");
        int mListSize = mUpnpDiscoverList.size();  
        DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
        float density = dm.density;  
        if(mListSize >= 1){
            int gridViewWidth=(int) (112*density);
            if(mListSize > 1){
                gridViewWidth += (int) (112*density*(mListSize-1));
            }
            int itemWidth=(int) (112*density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridViewWidth,LinearLayout.LayoutParams.MATCH_PARENT);
            mSearchUpnpDeviceList.setNumColumns(mListSize);
            mSearchUpnpDeviceList.setColumnWidth(itemWidth); 
            mSearchUpnpDeviceList.setStretchMode(GridView.NO_STRETCH);  
            mSearchUpnpDeviceList.setLayoutParams(params);
        }
    }
    
    /**
     * Saved configurations keep the SSID in double quotes, so the plain SSID is wrapped before the
     * compare. Returns the first match, or null.
     */
    private WifiConfiguration isExsits(String ssid){
    	WifiConfiguration existConfig = null;
    	Iterator<WifiConfiguration> iterator = mWiFiAdmin.mWifiManager.getConfiguredNetworks().iterator();
    	while (iterator.hasNext()) {
    		WifiConfiguration wifiConfig = (WifiConfiguration) iterator.next();
    		if(wifiConfig.SSID.equals("\""+ssid+"\""))
    		{
    			existConfig = wifiConfig;return existConfig;
    		}
    	}
    	return existConfig;
    }
    
    /**
     * For a saved SSID, it enables, disables, removes, adds again and enables the network, showing
     * a toast after each step that succeeds. addNetwork returns -1 on failure, so the "success"
     * toast then stays hidden.
     */
    private void wifiTest(String ssid){
    	WifiConfiguration config=isExsits(ssid);
    	int netId;
    	if(config!=null){
    		showResponseDialog("find exist: "+config.SSID +":"+config.networkId);
	    	if(mWiFiAdmin.mWifiManager.enableNetwork(config.networkId, true)){
	    		Toast.makeText(getApplicationContext(), "enableNetwork "+config.SSID +":"+config.networkId+" success", Toast.LENGTH_SHORT).show();
	    	}
    	
    	
    	if(mWiFiAdmin.mWifiManager.disableNetwork(config.networkId)){
    		Toast.makeText(getApplicationContext(), "disableNetwork "+config.SSID +":"+config.networkId+" success", Toast.LENGTH_SHORT).show();
    	}
    	
    	
    	if(mWiFiAdmin.mWifiManager.removeNetwork(config.networkId)){
    		Toast.makeText(getApplicationContext(), "removeNetwork "+config.SSID +":"+config.networkId+" success", Toast.LENGTH_SHORT).show();
    	}
    	
		netId = mWiFiAdmin.mWifiManager.addNetwork(config);
		config.networkId=netId;
		if(netId>-1){
			Toast.makeText(getApplicationContext(), "addNetwork "+config.SSID +":"+config.networkId+" success", Toast.LENGTH_SHORT).show();
		}
    	
    	if(mWiFiAdmin.mWifiManager.enableNetwork(netId, true)){
    		Toast.makeText(getApplicationContext(), "enableNetwork again"+config.SSID +":"+config.networkId+" success", Toast.LENGTH_SHORT).show();
    	}
    	}
    	
    }
    
    /**
     * Created once and reused. It can be cancelled by Back or by a touch outside, so it does not
     * block the screen.
     */
    private void showResponseDialog(String response) {
        if(mResponseDialog==null){
            mResponseDialog = new ProgressDialog(this);
            mResponseDialog.setCancelable(true);
            mResponseDialog.setCanceledOnTouchOutside(true);
        }
        mResponseDialog.setMessage(response);
        mResponseDialog.show();
    }
    
    
	/**
	 * true gives status 1, found; false gives status 2, not found.
	 */
	private void ui_device_search_result(boolean result){
		if(result){
			device_search_ui_display(1);		
		}
		else{
			device_search_ui_display(2);
		}
	}
	
	/**
	 * Setting 1 makes the increment in onResume reach 2, so the full search runs again.
	 */
	public void refresh_search(View v){
         resume_flag=1;
         onResume();
    }
    
	/**
	 * Makes the Wi-Fi and help phrases inside the note clickable and colored. If the note is
	 * "Check Wi-Fi or Help" and Wifi_Str is "Wi-Fi", the span covers indices 6 to 11. A phrase
	 * that is not found (-1) gets no span.
	 */
	private void setNoDeviceFoundNote () {
		ClickableSpan click_Wifi_Setting = new ClickableSpan() {
	        @Override
	        public void onClick(View widget) {
	    		startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	        }
	        
	    };
	    
	    ClickableSpan click_OnLine_Help = new ClickableSpan() {
	        @Override
	        public void onClick(View widget) {
	    		Intent intent = new Intent();
        		intent.setClass(getApplicationContext(), CamtalkFunctionSettingAboutHelpActivity.class);
        		startActivity(intent);
	        }
	    };
	    
		
		// Read from the same resource as span, so the indices found here line up with the span
		// text.
		String NoDeviceFound_Str = getResources().getText(R.string.CAMTALK_STR_NO_DEVICE_FOUND_NOTE).toString();
		String Wifi_Str = getResources().getText(R.string.CAMTALK_STR_NO_DEVICE_FOUND_NOTE_WIFI_STR).toString();
		String Help_Str = getResources().getText(R.string.CAMTALK_STR_NO_DEVICE_FOUND_NOTE_HELP_STR).toString();
		
		SpannableString span = new SpannableString(getResources().getText(R.string.CAMTALK_STR_NO_DEVICE_FOUND_NOTE));
		
		int Wifi_Str_Start = NoDeviceFound_Str.indexOf(Wifi_Str);
		if (Wifi_Str_Start != -1) {
	        int Wifi_Str_End = Wifi_Str_Start + Wifi_Str.length();
	        
	        span.setSpan(click_Wifi_Setting, Wifi_Str_Start, Wifi_Str_End, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        span.setSpan(new ForegroundColorSpan(0xFF39B100), Wifi_Str_Start, Wifi_Str_End, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	   	}
		
		int Help_Str_Start = NoDeviceFound_Str.indexOf(Help_Str);
		if (Help_Str_Start != -1) {
			int Help_Str_End = Help_Str_Start + Help_Str.length();
			
			span.setSpan(click_OnLine_Help, Help_Str_Start, Help_Str_End, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new ForegroundColorSpan(0xFF39B100), Help_Str_Start, Help_Str_End, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	    
		mSearchUpnpDeviceCamtalkText.setText(span);
		// LinkMovementMethod is needed before a ClickableSpan reacts to taps.
		mSearchUpnpDeviceCamtalkText.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Status 0 shows the searching animation and hides the grid, 1 shows the grid and the refresh
	 * button, and 2 shows the not found note. Statuses 1 and 2 also deregister from Wi-Fi
	 * broadcasts, so no further scans are handled.
	 */
	private void device_search_ui_display(int status){
		switch(status){
			case 0:
				mSearchUpnpDeviceNotFound.setVisibility(View.GONE);
				mSearchUpnpDeviceRefresh.setVisibility(View.GONE);
				mSearchUpnpDeviceCamtalkTextFind.setVisibility(View.GONE);
				mSearchUpnpDeviceCamtalkLedText.setVisibility(View.GONE);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.upnp_search_progress);
				mSearchUpnpDeviceListImg.startAnimation(animation);
				mSearchUpnpDeviceListImg.setVisibility(View.VISIBLE);
				
				mSearchUpnpDeviceListText.setVisibility(View.VISIBLE);
				mSearchUpnpDeviceCamtalkPowerText.setVisibility(View.VISIBLE);
				mSearchUpnpDeviceCamtalkText.setVisibility(View.VISIBLE);
				mSearchUpnpDeviceCamtalkText.setText(R.string.CAMTALK_STR_CHECK_DEVICE_POWER);
				mSearchUpnpDeviceCamtalkImg.setImageDrawable(getResources().getDrawable(R.drawable.camtalk_searching));
				mSearchUpnpDeviceList.setVisibility(View.INVISIBLE);
				break;
			case 1:
				while (CamtalkWifiBroadcast.ehList.contains(myActivity)) {
					CamtalkWifiBroadcast.ehList.remove(myActivity);
				}
				mSearchUpnpDeviceNotFound.setVisibility(View.GONE);
				// hide progressbar
				mSearchUpnpDeviceListImg.setVisibility(View.GONE);
				mSearchUpnpDeviceListText.setVisibility(View.GONE);
				mSearchUpnpDeviceCamtalkPowerText.setVisibility(View.GONE);
				mSearchUpnpDeviceCamtalkText.setVisibility(View.GONE);
				mSearchUpnpDeviceCamtalkTextFind.setVisibility(View.VISIBLE);
				mSearchUpnpDeviceRefresh.setVisibility(View.VISIBLE);
				mSearchUpnpDeviceCamtalkTextFind.setMovementMethod(LinkMovementMethod.getInstance());
				
				mSearchUpnpDeviceCamtalkImg.setImageDrawable(getResources().getDrawable(R.drawable.camtalk_device_name));
				mSearchUpnpDeviceList.setVisibility(View.VISIBLE);
				break;
			case 2:
				while (CamtalkWifiBroadcast.ehList.contains(myActivity)) {
					CamtalkWifiBroadcast.ehList.remove(myActivity);
				}
				mSearchUpnpDeviceListImg.setVisibility(View.GONE);
				mSearchUpnpDeviceListText.setVisibility(View.GONE);
				mSearchUpnpDeviceCamtalkPowerText.setVisibility(View.GONE);
				mSearchUpnpDeviceCamtalkLedText.setVisibility(View.VISIBLE);

				mSearchUpnpDeviceNotFound.setVisibility(View.VISIBLE);
				mSearchUpnpDeviceRefresh.setVisibility(View.VISIBLE);
				
	            mSearchUpnpDeviceCamtalkImg.setImageDrawable(getResources().getDrawable(R.drawable.camtalk_power_led));
	            mSearchUpnpDeviceCamtalkTextFind.setVisibility(View.GONE);
	            mSearchUpnpDeviceCamtalkText.setVisibility(View.VISIBLE);
	            setNoDeviceFoundNote();
	            mSearchUpnpDeviceList.setVisibility(View.INVISIBLE);
				break;

		}
		
	}

    /**
     * Created lazily and reused, and it cannot be cancelled; onResponse hides it on each path that
     * ends the request chain.
     */
    private void showWaitProgressDialog() {
        if (mWaitProgressDialog == null) {
            mWaitProgressDialog = new ProgressDialog(this);
            mWaitProgressDialog.setCancelable(false);
            mWaitProgressDialog.setCanceledOnTouchOutside(false);
            mWaitProgressDialog.setMessage(getString(R.string.CAMTALK_STR_LOADING));
        }
        mWaitProgressDialog.show();
    }

    /**
     * The null check covers a call before any login has shown the dialog.
     */
    private void hideWaitProgressDialog() {
        if (mWaitProgressDialog != null) {
            mWaitProgressDialog.dismiss();
        }
    }

}
