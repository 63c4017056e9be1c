/*
 * A screen for setting a device's Wi-Fi: it takes an SSID, security mode, cipher and password and
 * sends them over CGI to the device at the IP passed in the intent. onClick validates the input
 * with checkParams and sends setCamtalkConnectAp. It then either shows a tip at once or waits.
 * Replies come back through onResponse, which checks session-timeout and OTA headers before
 * reading the JSON result. In the SSID-setting action a failed HTTP reply starts a 2-second
 * polling chain in PollingTimerRunnable, whose queries feed onResponse again. The polling flag and
 * counter are shared by onClick, onResponse, the runnable and onDestroy.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.ui.MainActivity;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDb;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkWifiAdmin;
import com.quarovex.freeppmobile.android.utility.Print;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CamtalkDeviceAddWifiActicity extends BaseActivity implements View.OnClickListener, CamtalkCgiUtil.OnCamtalkCgiResponse{
	private static String TAG = CamtalkDeviceAddWifiActicity.class.getSimpleName();
	private EditText mSsidETxt;
	private EditText mPasswordETxt;
	private RadioGroup mSecriteRGroup;
	private RadioGroup mSafeRGroup;
	private Button mSaveWifi;
	private Button mCancelSave;
	private CamtalkCgiUtil mCamtalkCgiUtil;
	private ProgressDialog mWaitDialog;
	private ProgressDialog mCgiResponseDialog;
	/**
	 * Filled by checkParams on each save; the password is left empty for an open network.
	 */
	private String mSsidStr, mPasswordStr;
	/**
	 * Intent extra; "0" selects the JSON result handling in onResponse and the immediate tip in
	 * onClick.
	 */
	private String connect_mode;
	private String mIpStr, mCookieStr, mNumberStr;
	/**
	 * Return codes of checkParams.
	 */
	private final int Params_OK = 0;
	private final int Params_SSID_EMPTY = 1;
	private final int Params_PASSWORD_EMPTY = 2;
	private UiHandler mUiHandler;
	public CamtalkWifiAdmin mWiFiAdmin;
	/**
	 * True while a polling chain is scheduled; it guards against starting a second chain and lets
	 * run() stop early.
	 */
	private boolean polling = false;
	/**
	 * With a 2-second delay, 20 queries run. The 21st run ends the chain, so it lasts about 42
	 * seconds.
	 */
	private int polling_times_max = 20;
	private int polling_times = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camtalk_manually_add_wifi);
		mSaveWifi = (Button) findViewById(R.id.btn_bottom_save);
		mSaveWifi.setOnClickListener(this);
		mCancelSave = (Button) findViewById(R.id.btn_bottom_cancel);
		mCancelSave.setOnClickListener(this);
		mSsidETxt = (EditText) findViewById(R.id.ssid);
		mPasswordETxt = (EditText) findViewById(R.id.password);
		mSecriteRGroup = (RadioGroup) findViewById(R.id.secrite);
		mSafeRGroup = (RadioGroup) findViewById(R.id.care_operat);
		// The password area starts hidden. The listener shows it for any security choice except
		// radio_button1, which means no security.
		findViewById(R.id.isnot_open).setVisibility(View.GONE);
		mSafeRGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId){
				case R.id.radio_button1:
					findViewById(R.id.isnot_open).setVisibility(View.GONE);
					break;
				default:
					findViewById(R.id.isnot_open).setVisibility(View.VISIBLE);
					break;
				}
			}
		});
		// Checking the no-security button also fires the listener above, which keeps the password
		// area hidden.
		mSafeRGroup.check(R.id.radio_button1);
		
		mIpStr = getIntent().getStringExtra("ip");
		mNumberStr = getIntent().getStringExtra("number");
		mCookieStr = getIntent().getStringExtra("cookie");
		connect_mode = getIntent().getStringExtra("connect_mode");

		// All CGI requests go to this IP, and their replies arrive in onResponse.
		mCamtalkCgiUtil = new CamtalkCgiUtil(mIpStr);
		mCamtalkCgiUtil.setListener(this);
		
		mWiFiAdmin = CamtalkWifiAdmin.getInstance(getApplicationContext());
		mUiHandler = new UiHandler(this);
	}
	
	@Override
	public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
		// Replies can arrive after the screen is finishing; they are dropped here.
		if(isFinishing()) {
			Print.w(TAG, "this activity was finish, so onResponse return;");
		} else if(null != response.exception || 200 != response.httpResponseCode) {
			if(!CamtalkFunctionSettingActivity.ACTION_SSID_SETTING.equals(getIntent().getAction())){
				dismissWaitDialog();
				Toast.makeText(this, R.string.STR_TELE_NETOFF_DOWN, Toast.LENGTH_SHORT).show();
			}else{
				if(!polling){
					polling = true;
					PollingTimerStart();
				}
			}
		} else {
			String timeoutStr = null;
			// Only the first header value counts. A missing header reads as "", and lowercasing
			// makes "TRUE" match too.
			List<String> timeoutStrs = response.httpReqponseHeader.get("x-camtalk-session-timeout");
			if(null == timeoutStrs) {
				timeoutStr = "";
			} else {
				timeoutStr = timeoutStrs.get(0);
				timeoutStr = timeoutStr.toLowerCase(Locale.US);
			}

			String upgradeStr = null;
			List<String> upgradeStrs = response.httpReqponseHeader.get("x-camtalk-ota-upgrade");
			if(null == upgradeStrs) {
				upgradeStr = "";
			} else {
				upgradeStr = upgradeStrs.get(0);
				upgradeStr = upgradeStr.toLowerCase(Locale.US);
			}

			// A session timeout takes precedence over an OTA upgrade. The cookie is cleared so
			// later requests don't send the expired session.
			if("true".equals(timeoutStr)) {
				mCamtalkCgiUtil.setCookie(null);
				if(CamtalkFunctionSettingActivity.ACTION_SSID_SETTING.equals(getIntent().getAction())){
					CamtalkCgiUtil.showCookieTimeoutDialogToMain(this, mNumberStr, mIpStr);
				}else{
					CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumberStr, mIpStr);}
			} else if("true".equals(upgradeStr)) {
				// Whether the device is already saved as a contact decides which upgrade dialog is
				// shown.
				if(CamtalkDb.getInstance().findCamtalkContact(mNumberStr)){
					CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this, mNumberStr, mIpStr);
				}
				else{
					CamtalkCgiUtil.showOtaUpgradeDialogToMain(this, mNumberStr, mIpStr);
				}
				
			} else {
				JSONObject jo = null;
				try {
					// A body that is not JSON, or that lacks "code" or "result", throws
					// JSONException. This is only printed, so the wait dialog stays open.
					jo = new JSONObject(response.content);
					switch(response.requestType) {
					// Request types 6 and 31 are both treated as connect-AP replies; other types
					// are ignored.
					case 6:
					case 31:
					{
						if(connect_mode.equals("0")){
							int code = jo.getInt("code");
							String result = jo.getString("result");
							if(result.equals("fail")){
							switch (code){
							// For each final code, polling stops and the wait dialog closes. Every
							// configured network is re-enabled without disabling others, which
							// undoes the exclusive enable done in onClick.
							case 101:
							case 201:
								if(polling){
									polling = false;
									PollingTimerStop();
								}
								dismissWaitDialog();
								List<WifiConfiguration> WifiConfigList0 = mWiFiAdmin.mWifiManager.getConfiguredNetworks();
						        for (WifiConfiguration wificonfig : WifiConfigList0)
						        {
						        	mWiFiAdmin.mWifiManager.enableNetwork(wificonfig.networkId, false);
						        }
								showWiFiConnectionTipDialog(R.string.CAMTALK_STR_WIFI_SETTING_INFO_ERROR, false);
								break;
							case 202:
								if(polling){
									polling = false;
									PollingTimerStop();
								}
								dismissWaitDialog();
								List<WifiConfiguration> WifiConfigList1 = mWiFiAdmin.mWifiManager.getConfiguredNetworks();
						        for (WifiConfiguration wificonfig : WifiConfigList1)
						        {
						        	mWiFiAdmin.mWifiManager.enableNetwork(wificonfig.networkId, false);
						        }
								showWiFiConnectionTipDialog(R.string.CAMTALK_STR_WIFI_SETTING_PASSWORD_ERROR, false);
								break;
							// Codes 888 and 999 change nothing, so an active polling chain keeps
							// running.
							case 888:
							case 999:
								// still in progress, keep polling
								break;
							// Any other fail code is reported the same way as a finished setting.
							default:
								if(polling){
									polling = false;
									PollingTimerStop();
								}
								dismissWaitDialog();
								if(CamtalkFunctionSettingActivity.ACTION_SSID_SETTING.equals(getIntent().getAction())){
									List<WifiConfiguration> WifiConfigList = mWiFiAdmin.mWifiManager.getConfiguredNetworks();
							        for (WifiConfiguration wificonfig : WifiConfigList)
							        {
							        	mWiFiAdmin.mWifiManager.enableNetwork(wificonfig.networkId, false);
							        }
									showWiFiConnectionTipDialog(R.string.CAMTALK_STR_CAMTALK_NETWORK_SETTING_SUCCESS, true);
								}else
									showWiFiConnectionTipDialog(R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_CHANGE_NETWORK_TIP, true);
								break;
							}
							}else{
								if(polling){
									polling = false;
									PollingTimerStop();
								}
								dismissWaitDialog();
								List<WifiConfiguration> WifiConfigList = mWiFiAdmin.mWifiManager.getConfiguredNetworks();
						        for (WifiConfiguration wificonfig : WifiConfigList)
						        {
						        	mWiFiAdmin.mWifiManager.enableNetwork(wificonfig.networkId, false);
						        }
								if(CamtalkFunctionSettingActivity.ACTION_SSID_SETTING.equals(getIntent().getAction()))
									showWiFiConnectionTipDialog(R.string.CAMTALK_STR_CAMTALK_NETWORK_SETTING_SUCCESS, true);
							}
						}else{
							// In other connect modes a parsed reply always opens the
							// network-setting screen and finishes this one.
							dismissWaitDialog();
							Intent intent = new Intent();
							intent.setClass(this, CamtalkFunctionSettingNetworkActivity.class);
							startActivity(intent);  
							finish();
						}
					}
						break;

					default:
						break;
					}
				} catch(JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(null != data) {
			if(data.hasExtra("finish")) {
				setResult(RESULT_OK, data);
				boolean finish = data.getBooleanExtra("finish", false);
				if(finish) {
					finish();
				}
			}
		}
	}

	/**
	 * Returns one of the Params_ codes and stores the trimmed SSID and password as a side effect.
	 * The SSID is checked first, so an empty SSID is reported even when the password is also
	 * empty.
	 */
	private int checkParams() {
		int checkCode = Params_OK;
		Editable eAble = mSsidETxt.getText();
		if(null == eAble) {
			mSsidETxt.requestFocus();
			checkCode = Params_SSID_EMPTY;
		} else {
			mSsidStr = eAble.toString().trim();
			if(TextUtils.isEmpty(mSsidStr)) {
				mSsidETxt.requestFocus();
				checkCode = Params_SSID_EMPTY;
			} else if(R.id.radio_button1 == mSafeRGroup.getCheckedRadioButtonId()) {
				mPasswordStr = "";
				checkCode = Params_OK;
			} else {
				eAble = mPasswordETxt.getText();
				if(null == eAble) {
					mPasswordETxt.requestFocus();
					checkCode = Params_PASSWORD_EMPTY;
				} else {
					mPasswordStr = eAble.toString().trim();
					if(TextUtils.isEmpty(mPasswordStr)) {
						mPasswordETxt.requestFocus();
						checkCode = Params_PASSWORD_EMPTY;
					} else {
						checkCode = Params_OK;
					}
				}
			}
		}
		return checkCode;
	}
	
	/**
	 * Returns "OPEN" for no security. Otherwise it returns the cipher from the second radio group,
	 * or "" when no cipher is checked.
	 */
	private String getEncryption() {
		String encryption = "";
		if(R.id.radio_button1 == mSafeRGroup.getCheckedRadioButtonId()) {
			encryption = "OPEN";
		} else {
			switch(mSecriteRGroup.getCheckedRadioButtonId()) {
			case R.id.care_operat_button1:
				encryption = "AES";
				break;

			case R.id.care_operat_button2:
				encryption = "TKIP";
				break;

			default: break;
			}
		}
		return encryption;
	}
	
	/**
	 * Maps the security radio button to the mode string sent to the device; an unchecked group
	 * gives "".
	 */
	private String getSecurity() {
		String mode = "";
		switch(mSafeRGroup.getCheckedRadioButtonId()) {
		case R.id.radio_button1:
			mode = "NONE";
			break;

		case R.id.radio_button2:
			mode = "WEP";
			break;

		case R.id.radio_button3:
			mode = "WPAPSK";
			break;
			
		case R.id.radio_button4:
			mode = "WPA2PSK";
			break;

		default: break;
		}
		return mode;
	}

	private void PollingTimerStart(){
		// Each tick is scheduled 2 * 1000 = 2000 ms ahead.
		mUiHandler.postDelayed(PollingTimerRunnable, 2*1000);
	}
	private void PollingTimerStop(){
		// Removes only a pending tick. A tick that is already running returns early because the
		// polling flag is cleared.
		mUiHandler.removeCallbacks(PollingTimerRunnable);
	}
	private Runnable PollingTimerRunnable = new Runnable() {
		public void run() {
			if(polling == false)
				return;
			// Example: at polling_times 19 a query is sent and the counter becomes 20. The next
			// tick goes to the else branch.
			if(polling_times < polling_times_max){
				mCamtalkCgiUtil.getCamtalkConnectAp_Result();
				PollingTimerStart();
				polling_times++;
			}else{
				// When polling runs out, the counter is reset and the result is treated as a
				// finished setting, with no failure message.
				polling = false;
				polling_times = 0;
				dismissWaitDialog();
				if(CamtalkFunctionSettingActivity.ACTION_SSID_SETTING.equals(getIntent().getAction())){
					List<WifiConfiguration> WifiConfigList = mWiFiAdmin.mWifiManager.getConfiguredNetworks();
			        for (WifiConfiguration wificonfig : WifiConfigList)
			        {
			        	mWiFiAdmin.mWifiManager.enableNetwork(wificonfig.networkId, false);
			        }
					showWiFiConnectionTipDialog(R.string.CAMTALK_STR_CAMTALK_NETWORK_SETTING_SUCCESS, true);
				}else{
				showWiFiConnectionTipDialog(R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_CHANGE_NETWORK_TIP, true);
				}
			}
		}
	};

	/**
	 * Created once and not cancelable, so only dismissWaitDialog closes it.
	 */
	private void showWaitDialog() {
		if(null == mWaitDialog) {
			mWaitDialog = new ProgressDialog(this);
			mWaitDialog.setCancelable(false);
			mWaitDialog.setCanceledOnTouchOutside(false);
			mWaitDialog.setMessage(getString(R.string.CAMTALK_STR_LOADING));
		}
		mWaitDialog.show();
	}
	
	/**
	 * Created once and cancelable; each call replaces the shown message.
	 */
	private void showCgiResponseDialog(String response) {
		if(null == mCgiResponseDialog) {
			mCgiResponseDialog = new ProgressDialog(this);
			mCgiResponseDialog.setCancelable(true);
			mCgiResponseDialog.setCanceledOnTouchOutside(true);
		}
		mCgiResponseDialog.setMessage(response);
		mCgiResponseDialog.show();
	}
	
	private void dismissWaitDialog() {
		if(null != mWaitDialog) mWaitDialog.dismiss();
	}
	
	@Override
	protected void onDestroy() { 
		// The flag is cleared and the pending tick removed, so no query or dialog runs after
		// destruction.
		polling = false;
		PollingTimerStop();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() { 
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_bottom_save:
			int Check_Result = checkParams();
			if(Check_Result == Params_OK){
				// Each save starts with a fresh polling state.
				polling = false;
				polling_times = 0;
				mCamtalkCgiUtil.setCamtalkConnectAp(mSsidStr, getEncryption(), getSecurity(), mPasswordStr);
				// Outside the SSID-setting action, connect mode "0" shows the change-network tip
				// at once instead of waiting for the reply.
				if(connect_mode.equals("0") && !CamtalkFunctionSettingActivity.ACTION_SSID_SETTING.equals(getIntent().getAction()))
				{
					showWiFiConnectionTipDialog(R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_CHANGE_NETWORK_TIP, true);
				}else{
					if(CamtalkFunctionSettingActivity.ACTION_SSID_SETTING.equals(getIntent().getAction()))
						mWiFiAdmin.mWifiManager.enableNetwork(mWiFiAdmin.mWifiManager.getConnectionInfo().getNetworkId(), true);
					showWaitDialog();
				}
				break;
			}else if(Check_Result == Params_SSID_EMPTY){
				Toast.makeText(this, R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_SET_WIFI_SSID_CAN_NOT_BE_EMPTY, Toast.LENGTH_SHORT).show();
				break;
			}else if(Check_Result == Params_PASSWORD_EMPTY){
				Toast.makeText(this, R.string.CAMTALK_STR_PASSWORD_EMPTY, Toast.LENGTH_SHORT).show();
				break;
			}
			break;
		case R.id.btn_bottom_cancel:
			finish();
			break;
			default: break;
		}
	}
	
	/**
	 * The dialog can't be cancelled. With returnToMain, OK saves the device number as a contact,
	 * using it for both arguments. It shows a toast if that succeeds, then opens MainActivity and
	 * finishes. Without returnToMain, OK only closes the dialog.
	 */
	private void showWiFiConnectionTipDialog(int msg_id, final boolean returnToMain) {
		AlertDialog.Builder altDlgBldr = new AlertDialog.Builder(this);
		altDlgBldr.setMessage(msg_id);
		altDlgBldr.setCancelable(false);
		altDlgBldr.setPositiveButton(R.string.CAMTALK_STR_VALIDATE_OK, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(returnToMain){
					boolean result = CamtalkDb.getInstance().addCamtalkContact(mNumberStr, mNumberStr);
					if(result){
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.CAMTALK_STR_DEVICE_ADD_EQUIPMENT_SUCCESS),Toast.LENGTH_SHORT).show();
					}
					Intent intent = new Intent(CamtalkDeviceAddWifiActicity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
		altDlgBldr.show();
	}
	
	/**
	 * Used only to post the polling runnable; it holds the activity weakly and does not override
	 * message handling.
	 */
	private static class UiHandler extends Handler {
		WeakReference<CamtalkDeviceAddWifiActicity> mContext;

		public UiHandler(CamtalkDeviceAddWifiActicity mDeviceAddWifiActicity) {
			mContext = new WeakReference<CamtalkDeviceAddWifiActicity>(mDeviceAddWifiActicity);
		}
	}
}
