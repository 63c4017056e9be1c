/*
 * Shows one Wi-Fi network chosen on an earlier screen (SSID, signal level, security), takes a
 * password and asks the device, through CamtalkCgiUtil, to join that network. Replies come back
 * through onResponse, which first handles session-timeout and upgrade headers and then reads the
 * JSON result of request types 6 and 31. When connect mode is "0" (IPChanged), a failure code
 * stops polling and shows an error dialog. Codes 888 and 999 leave the wait dialog up. Any other
 * code, or a non-fail result, ends the flow. In SSID setting mode, network errors and code 888
 * start a 2-second polling loop on UiHandler that asks for the connect result up to 20 times. The
 * polling flag, tick counter and IPChanged are shared between onClick, onResponse and the
 * runnable.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.ui.MainActivity;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDb;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkWifiAdmin;
import com.quarovex.freeppmobile.android.utility.Print;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * add a wifi connection to cam talk device and connect to it.
 */
public class CamtalkFunctionSettingNetworkWifiAddActivity extends Activity implements CamtalkCgiUtil.OnCamtalkCgiResponse, View.OnClickListener{

	/**
	 * Uses CamTalkDeviceCgiTestActivity's simple name, so warnings from this screen are logged
	 * under that name.
	 */
	private static final String TAG = CamTalkDeviceCgiTestActivity.class.getSimpleName();

	/* *************************widgets************************* */
	private TextView network_wifi_ssid;
	private TextView network_wifi_rssi;
	private TextView network_wifi_security;
	private TextView network_wifi_password_title;
	private EditText network_wifi_password;

	/* **********************CGI function handler************************ */
	/**
	 * Camtalk Cgi Method
	 */
	private CamtalkCgiUtil mCamtalkCgiUtil;

	/**
	 * WA-CGI Response Dialog
	 */
	private ProgressDialog mCgiResponseDialog;

	/**
	 * wait Response Dialog
	 */
	private ProgressDialog mWaitProgressDialog;

	/**
	 * handler that runs the polling timer on the UI thread
	 */
	private UiHandler mUiHandler;

	/**
	 * handler holding a weak reference to this activity
	 */
	private static class UiHandler extends Handler{

		WeakReference<CamtalkFunctionSettingNetworkWifiAddActivity> mContext;

		/**
		 * The handler has no handleMessage, so it is used only to post and remove
		 * PollingTimerRunnable.
		 */
		public UiHandler(CamtalkFunctionSettingNetworkWifiAddActivity mNetworkWifiAddActivity) {
			mContext = new WeakReference<CamtalkFunctionSettingNetworkWifiAddActivity>(mNetworkWifiAddActivity);

		}
	}

	/**
	 * All of these are read from the launching Intent's extras in onCreate. The cookie is the
	 * exception and comes from CamtalkCgiUtil's shared value.
	 */
	private String mNumber;
	private String mIp;
	private String mCookie;
	private String mPassword;
	private String mConnect_ssid;
	private String mSsid;
	private String mRssi;
	private String mSecurity;
	private String mEncryption;
	private String mChannel;
	private String mWebSettingUrl;
	private String mManual_mode;
	/**
	 * "0" makes the confirm button set IPChanged. Combined with a matching connected SSID, it also
	 * hides the password and disables confirm.
	 */
	private String mConnect_mode;
	private String mPassPhrase;

	/**
	 * When false, a type 6 or 31 reply only returns to the network settings screen. When true, the
	 * reply's result and code drive the dialogs and polling.
	 */
	private boolean IPChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camtalk_function_setting_network_wifi_add);

		/* **************************find widgets*************************** */
		network_wifi_ssid = (TextView) findViewById(R.id.camtalk_function_setting_network_wifi_add_ssid);
		network_wifi_rssi = (TextView) findViewById(R.id.camtalk_function_setting_network_wifi_add_rssi);
		network_wifi_security = (TextView) findViewById(R.id.camtalk_function_setting_network_wifi_add_security);
		network_wifi_password_title = (TextView) findViewById(R.id.camtalk_function_setting_network_wifi_add_password_title);
		network_wifi_password = (EditText) findViewById(R.id.camtalk_function_setting_network_wifi_add_password);

		/* **************************get data from upper activity************************* */
		mIp = this.getIntent().getStringExtra("ip");
		mCookie = CamtalkCgiUtil.getCookie();
		mPassword = this.getIntent().getStringExtra("pawd");
		mNumber = this.getIntent().getStringExtra("number");
		mConnect_ssid = this.getIntent().getStringExtra("connect_ssid");
		mSsid = this.getIntent().getStringExtra("ssid");
		mRssi = this.getIntent().getStringExtra("rssi");
		mSecurity = this.getIntent().getStringExtra("security");
		mEncryption = this.getIntent().getStringExtra("encryption");
		mChannel = this.getIntent().getStringExtra("channel");
		mWebSettingUrl = this.getIntent().getStringExtra("url");
		mManual_mode = this.getIntent().getStringExtra("manual_mode");
		mConnect_mode = this.getIntent().getStringExtra("connect_mode");
		mPassPhrase = this.getIntent().getStringExtra("passPhrase");

		// mEncryption must be present, or equalsIgnoreCase throws. "OPEN" disables the password
		// field. Otherwise a passed passphrase is prefilled, or the field just takes focus.
		if (mEncryption.equalsIgnoreCase("OPEN")) {
			network_wifi_password.setEnabled(false);
		} else if(mPassPhrase != null) {
			network_wifi_password.setText(mPassPhrase);
		} else {
			network_wifi_password.requestFocus();
		}

		// The util is bound to the device IP and session cookie, and this activity receives every
		// reply, including the one for getIpSetting.
		mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
		mCamtalkCgiUtil.setCookie(mCookie);
		mCamtalkCgiUtil.setListener(this);
		mCamtalkCgiUtil.getIpSetting();

		network_wifi_ssid.setText(mSsid);
		//设置Rssi对应的数值范围
		if( Integer.parseInt(mRssi) < 33) {
			network_wifi_rssi.setText(R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_WIFI_SIGNAL_WEAK);
		} else if( Integer.parseInt(mRssi) < 66) {
			network_wifi_rssi.setText(R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_WIFI_SIGNAL_MEDIUM);
		} else {
			network_wifi_rssi.setText(R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_WIFI_SIGNAL_STRONG);
		}

		network_wifi_security.setText(mSecurity);

		// If the chosen SSID is already the connected one in mode "0", the password and confirm
		// button are taken away, so only cancel remains.
		if(mConnect_ssid.equals(mSsid) && mConnect_mode.equals("0")) {
			network_wifi_password_title.setVisibility(View.INVISIBLE);
			network_wifi_password.setVisibility(View.INVISIBLE);
			findViewById(R.id.btn_bottom_confirm).setEnabled(false);
		}

		/* **************************set Listeners************************* */
		findViewById(R.id.btn_bottom_confirm).setOnClickListener(this);
		findViewById(R.id.btn_bottom_cancel).setOnClickListener(this);

		mWiFiAdmin = CamtalkWifiAdmin.getInstance(getApplicationContext());

		mUiHandler = new UiHandler(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mIp != null && (mCookie == null || !mCookie.equals(CamtalkCgiUtil.getCookie()))) {
			mCookie = CamtalkCgiUtil.getCookie();
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

		// In SSID setting mode, leaving the screen re-enables every configured phone network with
		// disableOthers false. This reverses the exclusive enable done on confirm.
		if (CamtalkFunctionSettingActivity.ACTION_SSID_SETTING.equals(this.getIntent().getAction())) {
			List<WifiConfiguration> WifiConfigList = mWiFiAdmin.mWifiManager
					.getConfiguredNetworks();
			for (WifiConfiguration wificonfig : WifiConfigList) {
				mWiFiAdmin.mWifiManager.enableNetwork(wificonfig.networkId,
						false);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The flag is cleared first, so a run that was already dequeued does nothing before the
		// pending callbacks are removed.
		polling = false;
		PollingTimerStop();
		super.onDestroy();
	}

	@Override
	public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
		if (CamtalkFunctionSettingNetworkWifiAddActivity.this.isFinishing()) {
			Print.w(TAG, "this activity was finish, so onResponse return;");
		} else {
			// Only a reply with no exception and HTTP 200 is parsed; everything else goes to the
			// network error branch.
			if ((null == response.exception)
					&& (HttpURLConnection.HTTP_OK == response.httpResponseCode)) {

				// 在通信的响应包头中获得session timeout信息
				String timeoutStr = "";
				List<String> tmpList = response.httpReqponseHeader
						.get("x-camtalk-session-timeout");
				if (null != tmpList) {
					timeoutStr = tmpList.get(0).toLowerCase(Locale.US);
				}

				// 在请求命令升级的通信结果中获得升级信息
				String upgradeStr = "";
				tmpList = response.httpReqponseHeader
						.get("x-camtalk-ota-upgrade");
				if (null != tmpList) {
					upgradeStr = tmpList.get(0).toLowerCase(Locale.US);
				}

				if ("true".equals(timeoutStr)) {
					// The cookie is dropped before the dialog. In SSID setting mode the dialog
					// leads to the main screen, otherwise to the other timeout dialog.
					mCamtalkCgiUtil.setCookie(null);
					if (CamtalkFunctionSettingActivity.ACTION_SSID_SETTING.equals(this.getIntent().getAction())) {
						CamtalkCgiUtil.showCookieTimeoutDialogToMain(this,
								mNumber, mIp);
					} else {
						CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumber,
								mIp);
					}
				} else if ("true".equals(upgradeStr)) {
					// A device number already stored in CamtalkDb goes to the device info screen;
					// an unknown one goes to the main screen.
					if (CamtalkDb.getInstance()
							.findCamtalkContact(mNumber)) {
						CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this,
								mNumber, mIp);
					} else {
						CamtalkCgiUtil.showOtaUpgradeDialogToMain(this,
								mNumber, mIp);
					}
				} else {
					JSONObject jo;
					try {
						// The body is parsed before the request type is checked, so any non-JSON
						// 200 reply shows the login-failed toast.
						jo = new JSONObject(response.content);

						Intent intent = null;
						switch (response.requestType) {

						case 6:
						case 31:

							if(!IPChanged) {
								hideWaitProgressDialog();
								intent = new Intent(CamtalkFunctionSettingNetworkWifiAddActivity.this, CamtalkFunctionSettingNetworkActivity.class);
								startActivity(intent);
								finish();
							} else {
								// code is read before result is checked, so a reply without "code"
								// lands in the JSONException branch even when it succeeded.
								int code = jo.getInt("code");
								if( jo.getString("result").equals("fail")) {
									switch( code ) {
									// 101 falls through to 201. Both stop polling, re-enable all
									// configured phone networks in either mode and show an error
									// that keeps the user on this screen.
									case 101:
										// 连接网络失败
									case 201:

										if(polling) {
											polling = false;
											PollingTimerStop();
										}

										hideWaitProgressDialog();

										List<WifiConfiguration> WifiConfigList = mWiFiAdmin.mWifiManager
												.getConfiguredNetworks();
										for (WifiConfiguration wificonfig : WifiConfigList) {
											mWiFiAdmin.mWifiManager.enableNetwork(wificonfig.networkId,
													false);
										}

										showWiFiConnectionTipDialog(R.string.CAMTALK_STR_WIFI_SETTING_INFO_ERROR, false);
										break;
									// Same cleanup as 201, but the message reports a wrong
									// password, so the user can retype it and confirm again.
									case 202:
										//连接网络失败：密码错误

										if(polling) {
											polling = false;
											PollingTimerStop();
										}

										hideWaitProgressDialog();

										List<WifiConfiguration> WifiConfigList1 = mWiFiAdmin.mWifiManager
												.getConfiguredNetworks();
										for (WifiConfiguration wificonfig : WifiConfigList1) {
											mWiFiAdmin.mWifiManager.enableNetwork(wificonfig.networkId,
													false);
										}

										showWiFiConnectionTipDialog(R.string.CAMTALK_STR_WIFI_SETTING_PASSWORD_ERROR, false);
										break;
									// Codes 888 and 999 leave the wait dialog as it is until a
									// later reply or the tick limit. In SSID setting mode, 888
									// starts polling if it is not already running.
									case 888:
										if (!polling && CamtalkFunctionSettingActivity.ACTION_SSID_SETTING
												.equals(this.getIntent().getAction())) {
											polling = true;
											PollingTimerStart();
										}
										break;
									case 999:
										break;
									// Any other fail code ends the flow. It shows the success text
									// in SSID setting mode and the change-network tip otherwise,
									// and both lead to the main screen on OK.
									default:

										if(polling) {
											polling = false;
											PollingTimerStop();
										}

										hideWaitProgressDialog();

										if (CamtalkFunctionSettingActivity.ACTION_SSID_SETTING
												.equals(this.getIntent().getAction())) {
											List<WifiConfiguration> WifiConfigList2 = mWiFiAdmin.mWifiManager
													.getConfiguredNetworks();
											for (WifiConfiguration wificonfig : WifiConfigList2) {
												mWiFiAdmin.mWifiManager.enableNetwork(wificonfig.networkId,
														false);
											}

											showWiFiConnectionTipDialog(R.string.CAMTALK_STR_CAMTALK_NETWORK_SETTING_SUCCESS, true);

										} else {
											showWiFiConnectionTipDialog(R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_CHANGE_NETWORK_TIP, true);
										}		
										break;
									}
								} else {

									// For a non-fail result, polling and the wait dialog always
									// end, but a dialog appears only in SSID setting mode.
									if(polling) {
										polling = false;
										PollingTimerStop();
									}

									hideWaitProgressDialog();

									if (CamtalkFunctionSettingActivity.ACTION_SSID_SETTING
											.equals(this.getIntent().getAction())) {
										List<WifiConfiguration> WifiConfigList3 = mWiFiAdmin.mWifiManager
												.getConfiguredNetworks();
										for (WifiConfiguration wificonfig : WifiConfigList3) {
											mWiFiAdmin.mWifiManager.enableNetwork(wificonfig.networkId,
													false);
										}

										showWiFiConnectionTipDialog(R.string.CAMTALK_STR_CAMTALK_NETWORK_SETTING_SUCCESS, true);
									} 									
								}
							}

							break;

						default:
							break;

						}

					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(this, R.string.STR_LOGIN_FAILED,
								Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				// network err
				if (!CamtalkFunctionSettingActivity.ACTION_SSID_SETTING
						.equals(this.getIntent().getAction())) {
					Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK,
							Toast.LENGTH_SHORT).show();
				} else {
					if(!polling) {
						polling = true;
						PollingTimerStart();
					}
				}
			}

		}
	}

	/**
	 * Set in onCreate. Its mWifiManager is used to enable the phone's configured networks.
	 */
	public CamtalkWifiAdmin mWiFiAdmin;

	@Override
	public void onClick(View v) {

		// Leading and trailing spaces are dropped before the password is sent.
		String password = network_wifi_password.getText().toString().trim();

		switch (v.getId()) {

		// 点击确认按钮 将用户名与密码，设置给相机
		case R.id.btn_bottom_confirm:
			// IPChanged and the tick counter reset on every press, so each attempt gets the full
			// 20 ticks and its own mode.
			IPChanged = false;
			if(mEncryption.equalsIgnoreCase("OPEN")||checkPassword()) {
				if( (mConnect_mode != null) && (mConnect_mode.equals("0"))) {
					IPChanged = true;	
				} 

				polling = false;
				polling_times = 0;

				// The request goes out first. With IPChanged outside SSID setting mode, the tip
				// dialog shows at once and leads to the main screen. Otherwise SSID setting mode
				// keeps the phone on its current network by enabling it with disableOthers true,
				// and the wait dialog stays until a reply or the tick limit.
				mCamtalkCgiUtil.setCamtalkConnectAp(mSsid, mSecurity, password, mEncryption, mChannel);
				if (IPChanged && !CamtalkFunctionSettingActivity.ACTION_SSID_SETTING.equals(this.getIntent().getAction()) ) {
					showWiFiConnectionTipDialog(R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_CHANGE_NETWORK_TIP, true);
				} else {
					if (CamtalkFunctionSettingActivity.ACTION_SSID_SETTING
							.equals(this.getIntent().getAction())) {
						mWiFiAdmin.mWifiManager.enableNetwork(mWiFiAdmin.mWifiManager
								.getConnectionInfo().getNetworkId(), true);
					}

					showWaitProgressDialog();
				}
			}
			break;

			// click cancel button to close this activity
		case R.id.btn_bottom_cancel:
			finish();
			break;
		}
	}

	/**
	 * judge the user's input  
	 */
	private boolean checkPassword() {

		// Only emptiness after trimming is checked; no length or format rule is applied.
		boolean isOK = false;
		String password = network_wifi_password.getText().toString().trim();
		if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, R.string.TOAST_INPUTPASSWORD_SETTINGS, Toast.LENGTH_SHORT).show();
		} else {
			isOK = true;
		}

		return isOK;
	}

	/**
	 * The dialog cannot be cancelled. OK with returnToMain stores the device number in CamtalkDb
	 * as both arguments, toasts when that returns true, then opens MainActivity and finishes.
	 * Without returnToMain, OK only closes the dialog.
	 */
	private void showWiFiConnectionTipDialog(int msg_id, final boolean returnToMain) {

		AlertDialog.Builder altDlgBldr = new AlertDialog.Builder(this);
		altDlgBldr.setMessage(msg_id);
		altDlgBldr.setCancelable(false);
		altDlgBldr.setPositiveButton(R.string.CAMTALK_STR_VALIDATE_OK, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(returnToMain){
					boolean result = CamtalkDb.getInstance().addCamtalkContact(mNumber, mNumber);
					if(result)
						Toast.makeText(CamtalkFunctionSettingNetworkWifiAddActivity.this.getApplicationContext(), getResources().getString(R.string.CAMTALK_STR_DEVICE_ADD_EQUIPMENT_SUCCESS), Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(CamtalkFunctionSettingNetworkWifiAddActivity.this,MainActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
		altDlgBldr.show();		

	}

	private boolean polling = false;
	/**
	 * Ticks are 2 seconds apart, so 20 ticks allow about 40 seconds of result requests.
	 */
	private int polling_times_max = 20;
	private int polling_times = 0;
	private Runnable PollingTimerRunnable = new Runnable() {
		@Override
		public void run() {
			// Each tick below the limit requests the connect result, queues the next tick and
			// counts itself. On the 20th tick polling stops, and the same success or tip dialog as
			// a finished attempt is shown, leading to the main screen.
			if(polling) {
				if(polling_times < polling_times_max) {
					mCamtalkCgiUtil.getCamtalkConnectAp_Result();
					PollingTimerStart();
					polling_times++;
				} else {
					polling = false;
					polling_times = 0;
					hideWaitProgressDialog();
					if (CamtalkFunctionSettingActivity.ACTION_SSID_SETTING.equals(getIntent().getAction())) {
						List<WifiConfiguration> WifiConfigList = mWiFiAdmin.mWifiManager.getConfiguredNetworks();
						for (WifiConfiguration wificonfig : WifiConfigList) {
							mWiFiAdmin.mWifiManager.enableNetwork(wificonfig.networkId, false);
						}
						showWiFiConnectionTipDialog(R.string.CAMTALK_STR_CAMTALK_NETWORK_SETTING_SUCCESS, true);
					} else {
						showWiFiConnectionTipDialog(R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_CHANGE_NETWORK_TIP, true);
					}
				}
			}
		}
	};

	/**
	 * Each call queues another run after 2000 ms without checking for one already pending.
	 */
	private void PollingTimerStart(){
		mUiHandler.postDelayed(PollingTimerRunnable,2*1000);
	}

	/**
	 * Removes every pending post of the runnable, not just the latest.
	 */
	private void PollingTimerStop(){
		mUiHandler.removeCallbacks(PollingTimerRunnable);
	}

	/**
	 * show Wait Progress Dialog
	 */
	private void showWaitProgressDialog(){
		// Created once and reused. It cannot be cancelled, so only hideWaitProgressDialog closes
		// it.
		if(mWaitProgressDialog == null){
			mWaitProgressDialog = new ProgressDialog(this);
			mWaitProgressDialog.setCancelable(false);
			mWaitProgressDialog.setCanceledOnTouchOutside(false);
			mWaitProgressDialog.setMessage(getString(R.string.CAMTALK_STR_LOADING));
		}
		mWaitProgressDialog.show();
	}

	/**
	 * hide Wait Progress Dialog
	 */
	private void hideWaitProgressDialog(){
		// Does nothing if the dialog was never created.
		if(mWaitProgressDialog != null){
			mWaitProgressDialog.dismiss();
		}
	}

	/**
	 * show Cgi Response Dialog
	 */
	private void showCgiResponseDialog(String response){
		// Created once as a cancelable dialog. Each call replaces its message with the given text
		// before showing it.
		if(mCgiResponseDialog == null){
			mCgiResponseDialog = new ProgressDialog(this);
			mCgiResponseDialog.setCancelable(true);
			mCgiResponseDialog.setCanceledOnTouchOutside(true);
		}
		mCgiResponseDialog.setMessage(response);
		mCgiResponseDialog.show();
	}


}
