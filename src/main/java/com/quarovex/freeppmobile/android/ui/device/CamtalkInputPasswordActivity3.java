/*
 * Asks for a camera device's password and logs in by one of two routes, chosen by the launching
 * intent's action. The CGI and SSID actions use a direct HTTP CGI session. A login reply with a
 * cookie triggers a system-info request. That reply fixes the device number and triggers a
 * connect-status request, whose reply decides which settings screen opens or whether the device is
 * saved as a contact. The DCN action sends a push message instead: the HTTP callback starts a
 * timeout thread once the send succeeds, and the matching DCN reply decides the outcome. Listeners
 * registered in onCreate are removed in onDestroy, and a password saved under the device number
 * can press confirm automatically on each resume.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.HttpUICallbackListener;
import com.quarovex.freeppmobile.android.http.ProcessGetMessageResults;
import com.quarovex.freeppmobile.android.http.ProcessMessageListener;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.push.message.DCN;
import com.quarovex.freeppmobile.android.push.message.PushMessage;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.device.upnp.UPnPSetWebActivity;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDb;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDcnUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkSaveLoginPassword;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.UiControlBtnByEditTextEnable;
import com.quarovex.freeppmobile.android.utility.WaitTimeNoticeThread;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CamtalkInputPasswordActivity3 extends Activity 
										   implements CamtalkCgiUtil.OnCamtalkCgiResponse, ProcessMessageListener, HttpUICallbackListener,
										   			  View.OnClickListener {
	private static String TAG = CamtalkInputPasswordActivity3.class.getSimpleName();
	
	public static String ACTION_CGI_SETTING = "action.cgi.setting";
	public static String KEY_CGI_RELOGIN = "key.cgi.relogin";
	public static String ACTION_DCN_SETTING = "action.dcn.setting";
	public static String ACTION_SSID_SETTING = "action.ssid.setting";
	
	private static String WIFI_AP_PWD = "admin";
	
	/**
	 * Intent extra key; when true, the remember-password option is unticked and hidden, so nothing
	 * typed here is stored.
	 */
	public static String FROM_UPNP_SEARCH = "from.upnp.search";
	
	private WaitTimeNoticeThread mWaitTimeNoticeThread;
	
	/**
	 * Set only by addCamtalkContact, which then calls onResume directly so that this flag finishes
	 * the activity.
	 */
	private boolean systemFlag = false;
	
	private Contact contact;
	private ContactManager mContactManager;																		  
	private EditText mPasswordEdit;
	private TextView mTitleText;
	private TextView mPasswordTipText;
	private CheckBox mRemverPwdChBox;
	private TextView mRemverPwdText;
	private Button mBottomConfirm;
	
	private ProgressDialog mLoginDialog;
	
	private CamtalkCgiUtil mCamtalkCgiUtil;
	private Intent mReturnData;
	
	/**
	 * Id returned when the DCN login message is sent; callBackUIListener ignores any HTTP result
	 * whose id differs.
	 */
	private String mRequestId;
	private DCN mDCN;
	/**
	 * Used both as the DCN command that is sent and as the key looked for in the reply data to
	 * decide whether DCN settings open.
	 */
	private String dcnLoginCmd = "elist";
		
	private String ip;
	private String settingUrl;
	private String e164Number;
	private String fw_version;
	
	/**
	 * Added in front of the device number from system info when it is missing, so that the number
	 * used as the password-store and contact key has one form.
	 */
	private String e164Prefix = "+89";

	private String mPassword;
	private String cookie;
	private String friendlyName;
	private String facture;
	/**
	 * Wait time given to the DCN timeout thread; if no matching reply arrives first, its wake-up
	 * closes the screen with an OK result.
	 */
	private static final long WAIT_CAMTALK_RESPONSE = 20000;
	/**
	 * Looked up once in onCreate from the intent's number; for the SSID action that number is
	 * still null then, and the connect-status branch reads this flag without querying again.
	 */
	private boolean bExistContact;
	
	private boolean mIsFromUpnpSearch = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camtalk_input_manage_password2);
		mPasswordEdit = findViewById(R.id.password_edittext);
		mTitleText = findViewById(R.id.title_text);
		mPasswordTipText = findViewById(R.id.txt_password_error);
		mPasswordTipText.setVisibility(View.GONE);
		mRemverPwdChBox = findViewById(R.id.rember_password);
		mRemverPwdText = findViewById(R.id.rember_textview);
		mBottomConfirm = findViewById(R.id.btn_bottom_confirm);
		mBottomConfirm.setOnClickListener(this);
		View mBottomCancel = findViewById(R.id.btn_bottom_cancel);
		mBottomCancel.setOnClickListener(this);
		// The action decides which intent fields are read and which transport is built; an intent
		// with none of the three actions leaves both the CGI helper and the timeout thread null.
		String action = getIntent().getAction();
		if (ACTION_CGI_SETTING.equals(action)) {
			mIsFromUpnpSearch = getIntent().getBooleanExtra(FROM_UPNP_SEARCH, false);
			ip = getIntent().getStringExtra("ip");
			settingUrl = getIntent().getStringExtra("settingUrl");
			e164Number = getIntent().getStringExtra("e164Number");
			facture = getIntent().getStringExtra("facture");
			mCamtalkCgiUtil = new CamtalkCgiUtil(ip);
			mCamtalkCgiUtil.setListener(this);
			
		} else if (ACTION_DCN_SETTING.equals(action)) {
			e164Number = getIntent().getStringExtra("e164Number");
			// Created here but started only from callBackUIListener, after the DCN message has
			// been sent with result code 0.
			mWaitTimeNoticeThread = new WaitTimeNoticeThread();
			mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
			mWaitTimeNoticeThread.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {
				public void wakeUp() {
					runOnUiThread(new Runnable() {
						public void run() {
							// On timeout this sends the same OK result with responeCode "0" that
							// processMsg sends when the reply lacks the command key, so the caller
							// sees both cases alike.
							if (!isFinishing()) {
								dismissLoginProgresDialog();
								Intent intent = new Intent(CamtalkInputPasswordActivity3.this, CamtalkContactDeviceInfo.class);
								Bundle bundle = new Bundle();
								bundle.putString("responeCode", "0");
								intent.putExtras(bundle);
								setResult(Activity.RESULT_OK, intent);
								finish();
							}
						}
					});
				}
			});
		
		} else if (ACTION_SSID_SETTING.equals(action)) {
			mIsFromUpnpSearch = getIntent().getBooleanExtra(FROM_UPNP_SEARCH, false);
			ip = getIntent().getStringExtra("ip");
			settingUrl = getIntent().getStringExtra("settingUrl");
			// Set to null on purpose: SSID setup learns the device number only later, from the
			// system-info reply.
			e164Number = null;
			mCamtalkCgiUtil = new CamtalkCgiUtil(ip);
			mCamtalkCgiUtil.setListener(this);
		}
		
		mTitleText.setText(getString(R.string.CAMTALK_STR_PLEASE_INPUT_CAMTALK_PASSWORD));

		if (mIsFromUpnpSearch) {
			mRemverPwdChBox.setChecked(false);
			mRemverPwdChBox.setVisibility(View.INVISIBLE);
			mRemverPwdText.setVisibility(View.INVISIBLE);
		}
		
		// A saved password both fills the field and ticks the box, and the ticked box is what lets
		// onResume log in without a tap.
		String password = CamtalkSaveLoginPassword.getInstance().getString(e164Number, null);
		if (!TextUtils.isEmpty(password)) {
			mPasswordEdit.setText(password);
			mRemverPwdChBox.setChecked(true);
		}
		new UiControlBtnByEditTextEnable().control(mPasswordEdit, findViewById(R.id.btn_bottom_confirm));
		
		bExistContact =  CamtalkDb.getInstance().findCamtalkContact(e164Number);			
		// Both registrations stay active until onDestroy, even while the activity is stopped.
		ProcessGetMessageResults.getInstance().registerListener("DCN",this);	
		HttpCallbackManager.getInstance().registUIListener(this);
		
			
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not just the first, so coming back to this screen with a
		// remembered password sends the login again.
		if (!ACTION_SSID_SETTING.equals(getIntent().getAction())) {
			directLoginWithSavedPassword();
		}
		if(systemFlag){
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mWaitTimeNoticeThread != null)
			mWaitTimeNoticeThread.stop();
		ProcessGetMessageResults.getInstance().unRegisterListener("DCN", this);	
		HttpCallbackManager.getInstance().unReisterUIListener(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Hiding the dialog also makes processMsg treat any later DCN reply as timed out, since it
		// acts only while the dialog is showing.
		dismissLoginProgresDialog();
	}
	
	@Override
	public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
		// Replies can arrive after finish(); views are not touched and no screen is started then.
		if (isFinishing()) {
			Print.w(TAG, "this activity was finish, so onResponse return;");
			return;
		}
		
		// A transport error or any non-200 status ends the attempt before the headers or body are
		// read.
		if (response.exception != null || 200 != response.httpResponseCode) {
			Toast.makeText(this, R.string.CAMTALK_STR_MMS_CREATE_CONV_NO_NETWORK, Toast.LENGTH_SHORT).show();
			dismissLoginProgresDialog();
			return;
		}
		
		// The OTA header is checked for every request type: only its first value counts,
		// case-insensitively, and "true" shows the upgrade dialog instead of parsing the body.
		List<String> upgradeStrs = response.httpReqponseHeader.get("x-camtalk-ota-upgrade");
		String upgradeStr = upgradeStrs == null ? "" : upgradeStrs.get(0).toLowerCase(Locale.US);
		if ("true".equals(upgradeStr)) {
			CamtalkCgiUtil.showOtaUpgradeDialog(this, e164Number, ip);
			dismissLoginProgresDialog();
			return;
		}
		
		try {
			// A parse failure or a missing key throws into the catch below, which reports a
			// generic login failure.
			JSONObject jo = new JSONObject(response.content);
			if (26 == response.requestType) { // system info
				e164Number = jo.getString("freepp_id");
				fw_version = jo.getString("fw_version");
				
				// Example: freepp_id "12345" becomes "+8912345", while "+8912345" is kept as it
				// is.
				if (!e164Number.startsWith(e164Prefix)) {
					e164Number = e164Prefix + e164Number;
				}
				Print.d(TAG, "get camtalk ap freeppid: " + e164Number);
				
				// Only a firmware version accepted by checkFWversion moves on to the
				// connect-status request; otherwise the chain stops at a dialog that points to
				// HTTP settings.
				if (CamtalkCgiUtil.checkFWversion(fw_version)) {
					mCamtalkCgiUtil.connectStatus();
				} else {
					CamtalkCgiUtil.showFirmwareTooOldDialogToHTTPSetting(this, false);
				}
			} else if (28 == response.requestType) { // connect status
				int ap_mode = jo.getInt("ap_mode");
				int connect_mode = jo.getInt("connect_mode");
				int connect_type = jo.getInt("connect_type");
				int connect_status = jo.getInt("connect_status");
				// Any ap_mode other than 2 ends the chain as a finished login: the device either
				// opens in CGI settings or is first added as a contact.
				if (ap_mode != 2)  {
					dismissLoginProgresDialog();
					if (bExistContact) {
						Print.d(TAG, "cgi login success manually & contact exist");
						jumpCamtalkFunctionSetting(ACTION_CGI_SETTING);
						finish();
					} else {
						Print.d(TAG, "cgi login success manually & contact not exist");
						addCamtalkContact(e164Number);
					}
				} else {
					if (connect_mode == 1) { // 有线网络
						// Only connect_type 1 with connect_status 0 goes on to SSID setup here;
						// every other combination shows the wired-failure help dialog.
						if (connect_type == 1 && connect_status == 0) {
							jumpCamtalkFunctionSetting(ACTION_SSID_SETTING);
							finish();
						} else {
							CamtalkCgiUtil.showWiredNetworkFailDialogToHelp(this);
							dismissLoginProgresDialog();
						}
					} else {
						jumpCamtalkFunctionSetting(ACTION_SSID_SETTING);
						finish();
					}
				}
			} else {
				// Every other request type is handled as the login reply, where code 0 carries the
				// session cookie.
				int code = jo.getInt("code");
				if (0 == code) {
					// The password is stored only after the device accepts it, so a rejected
					// password is never remembered.
					if (mRemverPwdChBox.isChecked()) {
						CamtalkSaveLoginPassword.getInstance().put(e164Number, mPassword);
					}
					cookie = jo.getString("cookie");
					// The new cookie is set on the helper before the follow-up system-info request
					// is sent.
					mCamtalkCgiUtil.setCookie(cookie);
					Print.d(TAG, cookie);
					Print.d(TAG, "cgi login success manually, call connectStatus()");
					showLoginProgresDialog();
					mCamtalkCgiUtil.systemInfo();
				} else if (401 == code) {
					// On 401 the user stays on this screen with the password error line shown, to
					// try again.
					mPasswordTipText.setVisibility(View.VISIBLE);
					dismissLoginProgresDialog();
				} else {
					Toast.makeText(this, R.string.CAMTALK_STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
					dismissLoginProgresDialog();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.CAMTALK_STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
			dismissLoginProgresDialog();
		}
	}
	
	private boolean findContact(String num) {
		mContactManager = ContactManagerImpl.getInstance();
		contact = mContactManager.queryContactByNumber(num);
		if (contact != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns early when a contact is already held or the number is empty; otherwise it saves the
	 * device with its number as the name and closes the screen through onResume.
	 */
	private void addCamtalkContact(String mNumber){
		if(contact != null || "".equals(mNumber)){
			return;
		}
		
		String name = e164Number;
		boolean result = CamtalkDb.getInstance().addCamtalkContact(name, e164Number);
		if (result) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.CAMTALK_STR_DEVICE_ADD_EQUIPMENT_SUCCESS), Toast.LENGTH_SHORT).show();
		}
		// The direct onResume call may first resend a saved-password login before it reaches
		// finish() through this flag.
		systemFlag = true;
		onResume();
	}

	/**
	 * Reads the password from the store rather than the field, then fires the confirm handler as
	 * if tapped, so the usual checks and login path run.
	 */
	private void directLoginWithSavedPassword() {
		if (mRemverPwdChBox.isChecked()) {
			mPassword = CamtalkSaveLoginPassword.getInstance().getString(e164Number, null);
			if (!TextUtils.isEmpty(mPassword)) {
				mBottomConfirm.performClick();
			}
		}
	}
	
	private void jumpCamtalkCgiTest() {
		Intent intent = new Intent(this, CamTalkDeviceCgiTestActivity.class);
		intent.putExtra("ip", ip);
		intent.putExtra("number", e164Number);
		intent.putExtra("url", settingUrl);
		intent.putExtra("friendlyName", friendlyName);
		intent.putExtra("facture", facture);
		intent.putExtra("cookie", cookie);
		intent.putExtra("pawd", mPassword);
		startActivity(intent);
	}
	
	private void jumpCamtalkDcnTest() {
		Intent intent = new Intent(this, CamtalkDeviceDcnTestActivity.class);
		intent.putExtra("pawd", mPassword);
		intent.putExtra("number", e164Number);
		startActivity(intent);
	}
	
	private void jumpCamtalkFriendTest() {
		Intent intent = new Intent(this, CamTalkDeviceFriendTestActivity.class);
		intent.putExtra("ip", ip);
		intent.putExtra("number", e164Number);
		intent.putExtra("url", settingUrl);
		intent.putExtra("friendlyName", friendlyName);
		intent.putExtra("facture", facture);
		intent.putExtra("cookie", cookie);
		intent.putExtra("pawd", mPassword);
		startActivity(intent);
	}
	
	/**
	 * Maps this screen's action to the settings screen's matching action, passing only the extras
	 * that route has; an unknown action starts nothing.
	 */
	private void jumpCamtalkFunctionSetting(String action) {
		Intent intent = new Intent(this, CamtalkFunctionSettingActivity.class);	
		if (ACTION_CGI_SETTING.equals(action)) {
			intent.setAction(CamtalkFunctionSettingActivity.ACTION_CGI_SETTING);
			intent.putExtra("ip", ip);
			intent.putExtra("number", e164Number);
			intent.putExtra("url", settingUrl);
			intent.putExtra("friendlyName", friendlyName);
			intent.putExtra("facture", facture);
			intent.putExtra("cookie", cookie);
			intent.putExtra("pawd", mPassword);
		} else if (ACTION_DCN_SETTING.equals(action)) {
			intent.setAction(CamtalkFunctionSettingActivity.ACTION_DCN_SETTING);
			intent.putExtra("pawd", mPassword);
			intent.putExtra("number", e164Number);
		} else if (ACTION_SSID_SETTING.equals(action)){
			intent.setAction(CamtalkFunctionSettingActivity.ACTION_SSID_SETTING);
			intent.putExtra("ip", ip);
			intent.putExtra("number", e164Number);
			intent.putExtra("cookie", cookie);
			intent.putExtra("pawd", mPassword);
		} else {
			return;
		}
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_bottom_confirm:
			// Unticking the box clears the stored password for this device before the login is
			// even tried.
			if (!mRemverPwdChBox.isChecked()) {
				CamtalkSaveLoginPassword.getInstance().remove(e164Number);
			}
			// SSID setup shares the CGI login; it differs only in checkPassword, onResume and the
			// connect-status branch it reaches.
			if(ACTION_CGI_SETTING.equals(getIntent().getAction())){
				cgiSettingLogin();
			} else if (ACTION_DCN_SETTING.equals(getIntent().getAction())) {
				dcnSettingLogin();
			} else if (ACTION_SSID_SETTING.equals(getIntent().getAction())) {
				cgiSettingLogin();
			}
			break;
		case R.id.btn_bottom_cancel:
			finish();
			break;
		}
	}
	
	private void cgiSettingLogin() {
		if (checkPassword()) {
			showLoginProgresDialog();
			// Any cookie from an earlier attempt is cleared before logging in again.
			mCamtalkCgiUtil.setCookie(null);
			mCamtalkCgiUtil.login(mPassword);
		}
	}
	
	/**
	 * The dialog is built once and reused, and back or outside taps cannot cancel it, so only
	 * reply handlers, the timeout or onStop close it.
	 */
	private void showLoginProgresDialog() {
		if (mLoginDialog == null) {
			mLoginDialog = new ProgressDialog(this);
			mLoginDialog.setMessage(getString(R.string.CAMTALK_STR_LOGIN_SIGN_IN_WAIT));
			mLoginDialog.setCancelable(false);
			mLoginDialog.setCanceledOnTouchOutside(false);
		}
		mLoginDialog.show();
	}
	
	private void dismissLoginProgresDialog() {
		if (mLoginDialog != null) {
			mLoginDialog.dismiss();
		}
	}
	
	/**
	 * Besides checking the field, this stores its text in mPassword, which the login calls read
	 * right after; an empty password passes only for the SSID action.
	 */
	private boolean checkPassword() {
		boolean ret = true;
		Editable password = mPasswordEdit.getText();
		if(password == null) {
			mPasswordTipText.setText(getString(R.string.CAMTALK_STR_PASSWORD_EMPTY));
			mPasswordTipText.setVisibility(View.VISIBLE);
			ret = false;
			return ret;
		}

		mPassword = password.toString();
		if(TextUtils.isEmpty(mPassword) && !ACTION_SSID_SETTING.equals(getIntent().getAction())){
			mPasswordTipText.setText(getString(R.string.CAMTALK_STR_PASSWORD_EMPTY));
			mPasswordTipText.setVisibility(View.VISIBLE);
			ret = false;
		} 
		return ret;
	}
	
	private void dcnSettingLogin() {
		if (checkPassword()) {
			showLoginProgresDialog();
			// Only the request id is kept here: callBackUIListener reports whether the send went
			// out, and the device's answer arrives later as a DCN push in processMsg.
			mRequestId = Freepp.http_kit.sendMessage(e164Number, CamtalkDcnUtil.getDcn(mPassword, dcnLoginCmd));
		}
	}

	@Override
	public void processMsg(String type, PushMessage msg) {
		// A reply is handled only while the login dialog is showing; once it is dismissed, a late
		// reply is only logged.
		if(msg == null) {
			Print.i(TAG, "onReceivedMLG : msg is null");
		}else if(isFinishing()){
			Print.d(TAG, "IsFinish bug recive handleMessage");
		}else if(mLoginDialog != null && mLoginDialog.isShowing()){
			if("DCN".equals(type)){
				Print.i(TAG, "processMsg : msg is not null");
				mDCN = (DCN) msg;
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Replies from other devices are ignored, and the dialog and timeout keep
						// running.
						if (e164Number.equals(mDCN.srcm)) {
							dismissLoginProgresDialog();
							if (mWaitTimeNoticeThread != null)
								mWaitTimeNoticeThread.stop();
							if ("0".equals(mDCN.error)) {
								if (mRemverPwdChBox.isChecked()) {
									CamtalkSaveLoginPassword.getInstance().put(e164Number, mPassword);
								}
								if (mWaitTimeNoticeThread != null)
									mWaitTimeNoticeThread.stop();
								try {
									JSONObject jo = new JSONObject(mDCN.data);
									// Only an ackget reply to the configured command leads
									// anywhere; for a device that is not yet a contact, it adds
									// one.
									if(dcnLoginCmd.equals(CamtalkDcnUtil.dcnModule)){
										if("ackget".equals(mDCN.cmd)){
											if(CamtalkDb.getInstance().findCamtalkContact(e164Number)){
												// When the device is already a contact, reply data
												// holding the command key opens DCN settings;
												// otherwise the screen returns OK with responeCode
												// "0".
												if(jo.has(dcnLoginCmd)) {
													jumpCamtalkFunctionSetting(ACTION_DCN_SETTING);
													finish();
												} else {
													Intent intent = new Intent(CamtalkInputPasswordActivity3.this, CamtalkContactDeviceInfo.class);
													Bundle bundle = new Bundle();
													bundle.putString("responeCode", "0");
													intent.putExtras(bundle);
													setResult(Activity.RESULT_OK, intent);
													finish();
												}
												
											}else{
												addCamtalkContact(e164Number);
											}
										} else if ("ackset".equals(mDCN.cmd)) {
											
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(getApplicationContext(), "DCN data convert to JSONObject fail", Toast.LENGTH_SHORT).show();
								}
							} else if ("1007".equals(mDCN.error)){
								mPasswordTipText.setText(getString(R.string.CAMTALK_STR_ERROR_CODE_UNKNOWN));
								mPasswordTipText.setVisibility(View.VISIBLE);
							} else if ("300003".equals(mDCN.error)) {
								// This error also drops the stored password, so the next resume
								// does not retry it automatically.
								CamtalkSaveLoginPassword.getInstance().remove(e164Number);
								mPasswordTipText.setText(getString(R.string.CAMTALK_STR_PASSWORD_WRONG_PLEASE_AGAIN));
								mPasswordTipText.setVisibility(View.VISIBLE);
							} else if ("9998".equals(mDCN.error)) { // 固件版本过旧
								CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(CamtalkInputPasswordActivity3.this, e164Number, ip);
							} else {
								mPasswordTipText.setText(getString(R.string.CAMTALK_STR_CONNECT_FAILED_PLEASE_TRY_AGAIN));
								mPasswordTipText.setVisibility(View.VISIBLE);
							}
						}
					}
				});
			}
		} else {
			Print.i(TAG, "Recive camtalk message\uff0c but was timeout\uff01");
		}
	}

	@Override
	public void processMsgs(String type, List<PushMessage> msgs) {

	}

	@Override
	public void callBackUIListener(ReqResponse reqResponse) {
		if(reqResponse.getRequestId().equals(mRequestId)){
			switch (reqResponse.getResultCode()) {
				// -9999 shows the send-failure dialog, and any code other than 0 shows an
				// unknown-error toast.
				case -9999:
					dismissLoginProgresDialog();
					CamtalkDcnUtil.showDcnRequestFailDialog(this);
					break;
				case 0:
					// Code 0 only means the message went out, so the timeout starts waiting for
					// the push reply.
					mWaitTimeNoticeThread.start();
					break;
				default:
					dismissLoginProgresDialog();
					Toast.makeText(this, this.getString(R.string.CAMTALK_STR_ERROR_CODE_UNKNOWN), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}
	
	/**
	 * Opens the device's web setup with the cookie held statically by CamtalkCgiUtil rather than
	 * this activity's cookie field, then closes this screen; a missing settingUrl falls back to a
	 * fixed default.
	 */
	public void jumpToHTTPSetting() {
		Intent intent = new Intent();
		intent.setClass(this, UPnPSetWebActivity.class);
		intent.putExtra("cookie", CamtalkCgiUtil.getCookie());
		if (settingUrl == null) {
			intent.setData(Uri.parse("http://192.168.1.1"));
		} else {
			intent.setData(Uri.parse(settingUrl));
		}
		startActivity(intent);
		finish();
	}
}
