/*
 * Signs in to a Camtalk device with a password, by one of three paths chosen from the intent
 * action. The CGI and SSID paths log in over HTTP to the device ip through CamtalkCgiUtil, and
 * each reply comes back to onResponse. The DCN path sends a login message through Freepp.http_kit:
 * callBackUIListener reports whether the send worked, processMsg handles the device's push reply,
 * and a wait thread ends the screen if no reply arrives. The counter loginStage ties these
 * together: the first onResume tries DEFAULT_PASSWORD on its own, the reply at stage 2 decides
 * between the change-password screen and a retry with the saved password, and later replies come
 * from manual entries. Listeners are registered in onCreate and removed in onDestroy.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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

/**
 * Input or Camtalk device password(for sign in).  
 */
public class CamtalkInputPasswordActivity2 extends Activity implements CamtalkCgiUtil.OnCamtalkCgiResponse, ProcessMessageListener, HttpUICallbackListener,
		View.OnClickListener {
	
	private static String TAG = CamtalkInputPasswordActivity2.class.getSimpleName();
	
	/** For action cgi base setting . */
	public static String ACTION_CGI_SETTING = "action.cgi.setting";
	/**Camtalk CGI sign in fail,try again.*/
	public static String KEY_CGI_RELOGIN = "key.cgi.relogin";
	
	/** For action dcn base setting . */
	public static String ACTION_DCN_SETTING = "action.dcn.setting";
	
	/** For system setting . */
	public static String ACTION_SSID_SETTING = "action.ssid.setting";
	/**
	 * Used by ssidSettingLogin when the SSID password field is left empty.
	 */
	private static String WIFI_AP_PWD = "admin";
	/**
	 * Tried automatically on the first resume, and passed as "pawd" when the default sign in works
	 * and the change-password screen is opened.
	 */
	private static String DEFAULT_PASSWORD = "admin";
	
	/** Extra: true if started from the UPnP search. */
	public static String FROM_UPNP_SEARCH = "from.upnp.search";
	/** Judge if is from the UPnP search. */
	private boolean mIsFromUpnpSearch;
	
	/**
	 * Device number, also the key for the saved password. In the SSID path it stays null until the
	 * freepp_id reply fills it.
	 */
	private String e164Number;
	/**
	 * Prepended to a freepp_id that lacks it, e.g. "1234" becomes "+891234", while "+891234" is
	 * kept as is.
	 */
	private String e164Prefix = "+89";
	private String facture;
	private ContactManager mContactManager;
	/**
	 * Only assigned by findContact. addCamtalkContact adds a device only while it is null.
	 */
	private Contact contact;
	/**
	 * Read once in onCreate and not refreshed after a contact is added.
	 */
	private boolean bExistContact;
	/** True after the device was added as a contact; the activity then finishes. */
	private boolean systemFlag = false;

	/** Password input for camtalk sign in . */
	private EditText         mPasswordEdit;
	/** Title, password tip and remember-password label. */
	private TextView        mTitleText, mPasswordTipText, mRemverPwdText;
	/**
	 * Confirm button. directLoginWithSavedPassword clicks it in code to reuse the onClick login
	 * path.
	 */
	private Button          mBottomConfirm;
	/** Remember password (should not save password if it is wrong). */
	private CheckBox        mRemverPwdChBox;

	/**
	 * Device address used to build mCamtalkCgiUtil, and passed on to every follow-up screen.
	 */
	private String ip;
	/**
	 * Session cookie from a successful CGI login (code 0), handed to the CGI helper and to the
	 * screens opened afterwards.
	 */
	private String cookie;
	private String settingUrl;
	private String friendlyName;
	/** DCN command special for camtalk login . */
	private String dcnLoginCmd = "elist";
	/** Password for login(CGI/DCN) . */
	private String mPassword;

	/** Camtalk control . */
	private CamtalkCgiUtil mCamtalkCgiUtil;
	/** Confirm dialog for camtalk login. */
	private ProgressDialog mLoginDialog;
	/**
	 * 20 * 1000 = 20000, the wait time given to the DCN timeout thread.
	 */
	private static final long WAIT_CAMTALK_RESPONSE = 20 * 1000;
	/**
	 * Created only for ACTION_DCN_SETTING. On expiry it returns RESULT_OK with responeCode "1" and
	 * finishes.
	 */
	private WaitTimeNoticeThread mWaitTimeNoticeThread;

	/**
	 * Last DCN reply, kept in a field so the runnable posted by processMsg can read it on the UI
	 * thread.
	 */
	private DCN  mDCN;
	/**
	 * Id of the last DCN send. callBackUIListener ignores responses whose id differs.
	 */
	private String mRequestId;
	

	/** For camtalk run-order control(Mostly using on ssid setting~). */
	private boolean ssidLoginManually = false;
	/** For login(CGI/DCN) controlling(mostly on first login activity). */
	private int loginStage = 1;
	/** True if started to log in again after a failed CGI sign in. */
	private boolean mIsCgiRelogin;
	/** Result data returned to the caller when logging in again. */
	private Intent mReturnData;
	/** True once the connect status (ap mode) was checked. */
	private boolean apModeChecked = false;
	/** True if login cgi manually. */
	private boolean cgiLoginManually = false;


	/**
	 * Reads the intent extras that the chosen action needs and builds the matching helper: a CGI
	 * helper for the CGI and SSID actions, a timeout thread for DCN. It then fills in the saved
	 * password and registers for replies.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.camtalk_input_manage_password2);
		
		mPasswordEdit = (EditText) findViewById(R.id.password_edittext);
		mTitleText = (TextView) findViewById(R.id.title_text);
		mPasswordTipText = (TextView) findViewById(R.id.txt_password_error);
		mPasswordTipText.setVisibility(View.GONE);
		mRemverPwdChBox = (CheckBox) findViewById(R.id.rember_password);
		mRemverPwdText = (TextView) findViewById(R.id.rember_textview);
		
		mBottomConfirm = (Button) findViewById(R.id.btn_bottom_confirm);
		mBottomConfirm.setOnClickListener(this);
		findViewById(R.id.btn_bottom_cancel).setOnClickListener(this);
		
		String action = getIntent().getAction();
		if (ACTION_CGI_SETTING.equals(action)) {
			mIsFromUpnpSearch = getIntent().getBooleanExtra(FROM_UPNP_SEARCH, false);
			ip = getIntent().getStringExtra("ip");
			settingUrl = getIntent().getStringExtra("settingUrl");
			e164Number = getIntent().getStringExtra("e164Number");
			facture = getIntent().getStringExtra("facture");
			mCamtalkCgiUtil = new CamtalkCgiUtil(ip);
			mCamtalkCgiUtil.setListener(this); /* Listener callback to onResponse method. */
			
		} else if (ACTION_DCN_SETTING.equals(action)) {
			e164Number = getIntent().getStringExtra("e164Number");
			mWaitTimeNoticeThread = new WaitTimeNoticeThread();
			mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
			// Fires when no DCN reply has stopped the thread in time. The work is moved to the UI
			// thread because it touches the dialog and finishes the activity.
			mWaitTimeNoticeThread.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {
				@Override
				public void wakeUp() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Skips the result if the activity is already closing, for example
							// after a reply already finished it.
							if (!isFinishing()) {
								dismissLoginProgresDialog();
								Intent intent = new Intent(CamtalkInputPasswordActivity2.this, CamtalkContactDeviceInfo.class);
								Bundle bundle = new Bundle();
								bundle.putString("responeCode", "1");
								intent.putExtras(bundle);
								setResult(RESULT_OK, intent);
								finish();
							}
						}
					});
				}
			});
			
		} else if (ACTION_SSID_SETTING.equals(action)) {
			mIsFromUpnpSearch = getIntent().getBooleanExtra(FROM_UPNP_SEARCH, false);
			ip = getIntent().getStringExtra("ip");
			// The SSID path starts without a number. onResume uses this null to decide whether to
			// run ssidSettingLogin.
			e164Number = null;
			mCamtalkCgiUtil = new CamtalkCgiUtil(ip);
			mCamtalkCgiUtil.setListener(this); /* Listener callback to onResponse method. */
		}
		mTitleText.setText(getString(R.string.CAMTALK_STR_PLEASE_INPUT_CAMTALK_PASSWORD));

		// A relogin skips the automatic default-password attempt: stage 3 fails the "1 ==" check
		// in onResume.
		mIsCgiRelogin = getIntent().getBooleanExtra(KEY_CGI_RELOGIN, false);
		if (mIsCgiRelogin) {
			loginStage = 3;
			/* Default result tells the caller to finish. */
			mReturnData = new Intent();
			mReturnData.putExtra("finish", true);
			// By default a relogin tells the caller finish=true. Only a successful login changes
			// this to false.
			setResult(RESULT_CANCELED, mReturnData);
		}
		
		// When opened from a UPnP search, the remember option is unchecked and hidden.
		if(mIsFromUpnpSearch){
			mRemverPwdChBox.setChecked(false);
			mRemverPwdChBox.setVisibility(View.INVISIBLE);
			mRemverPwdText.setVisibility(View.INVISIBLE);
		}

		// Prefills a previously saved password and marks it as remembered, so
		// directLoginWithSavedPassword can reuse it.
		String password = CamtalkSaveLoginPassword.getInstance().getString(e164Number, null);
		if (!TextUtils.isEmpty(password)) {
			mPasswordEdit.setText(password);
			mRemverPwdChBox.setChecked(true);
		}
		new UiControlBtnByEditTextEnable().control(mPasswordEdit, findViewById(R.id.btn_bottom_confirm));
		
		/* Check existence of device. */
		bExistContact = CamtalkDb.getInstance().findCamtalkContact(e164Number);
		/* UI listener . */
		ProcessGetMessageResults.getInstance().registerListener("DCN", this);
		// Both registrations are undone in onDestroy. Replies are still ignored when processMsg
		// sees no login dialog showing.
		HttpCallbackManager.getInstance().registUIListener(this);
	}
	
	/**
	 * Each call advances loginStage by one through the post-increment. addCamtalkContact also
	 * calls this method directly, to reach the systemFlag finish path.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		String action = getIntent().getAction();
		// SSID path: forces stage 3 so the automatic default login below is skipped. While
		// e164Number is still null, every resume starts another SSID login.
		if(ACTION_SSID_SETTING.equals(action)) {
			loginStage = 3;
			if (e164Number == null) {
				ssidSettingLogin();
			} else {
				// Reached once a contact was added after e164Number became known. It opens the
				// SSID function settings before closing.
				if(systemFlag) {
					jumpCamtalkFunctionSetting(ACTION_SSID_SETTING);
					this.finish();
				}
			}
		}

		/* On the first resume, log in with the default password. */
		if (1 == loginStage++) {
			showLoginProgresDialog();
			if (ACTION_CGI_SETTING.equals(getIntent().getAction())) {
				// Clears any earlier cookie before a new login.
				mCamtalkCgiUtil.setCookie(null);
				mCamtalkCgiUtil.login(DEFAULT_PASSWORD);
			} else if (ACTION_DCN_SETTING.equals(getIntent().getAction())) {
				// The login goes out as a DCN message carrying the password and the "elist"
				// command. The returned id is matched later in callBackUIListener.
				mRequestId = Freepp.http_kit.sendMessage(e164Number, CamtalkDcnUtil.getDcn(DEFAULT_PASSWORD, dcnLoginCmd));
			}
		}
		if(systemFlag) {
			this.finish();
		}
	}
	

	/**
	 * Stops the timeout thread so it cannot finish the screen after it is destroyed, then removes
	 * both listeners.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		/* Stop wait notification thread. */
		if (mWaitTimeNoticeThread != null) {
			mWaitTimeNoticeThread.stop();
		}
		/* Unregister UI listener. */
		ProcessGetMessageResults.getInstance().unRegisterListener("DCN",this);
		HttpCallbackManager.getInstance().unReisterUIListener(this);
	}

	/**
	 * Hiding the dialog here also makes processMsg drop later DCN replies, because it only acts
	 * while the dialog is showing.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		/* Dismiss dialog if is displaying before. */
		dismissLoginProgresDialog();
	}
	
	/**
	 * CGI response method . 
	 */
	@Override
	public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse camtalkCgiResponse) {
		// CGI replies can arrive after the user left. They are ignored then, so no new screen is
		// started.
		if (isFinishing()) {
			Print.w(TAG, "this activity was finish, so onResponse return;");
			return;
		}
		/* Dismiss dialog if is displaying before. */
		dismissLoginProgresDialog();
		
		// Any exception or a status other than 200 counts as a network failure and only shows a
		// toast.
		if (camtalkCgiResponse.exception == null && 200 == camtalkCgiResponse.httpResponseCode) {
			List<String> upgradeStrs = camtalkCgiResponse.httpReqponseHeader.get("x-camtalk-ota-upgrade");
			// A missing header gives "". Otherwise only the first value is used, lowercased, so
			// "TRUE" also matches.
			String upgradeStr = upgradeStrs==null?"":upgradeStrs.get(0).toLowerCase(Locale.US);
			/* Device asks for an OTA upgrade. */
			if ("true".equals(upgradeStr)) {
				CamtalkCgiUtil.showOtaUpgradeDialog(this, e164Number, ip);
				return;
			}
			
			try {
				JSONObject jo = new JSONObject(camtalkCgiResponse.content);
				// Reply to the systemInfo call made below. It carries freepp_id, the device number
				// the SSID path needs.
				if (26 == camtalkCgiResponse.requestType) {
					/* Get e164Number. */
					e164Number = jo.getString("freepp_id");
					if (!e164Number.startsWith(e164Prefix)) {
						e164Number = e164Prefix + e164Number;
					}
					Print.d(TAG, "get camtalk ap freeppid: " + e164Number);
					// The default login or WIFI_AP_PWD worked, so the change-password screen
					// opens. After a failed login (401) or a manual CGI login it opens the SSID
					// function settings instead.
					if (!ssidLoginManually) {
						Intent intent = new Intent(this, CamtalkFunctionSettingOthersPasswordActivity.class);
						intent.setAction(CamtalkFunctionSettingActivity.ACTION_SSID_SETTING);
						intent.putExtra("ip", ip);
						intent.putExtra("cookie", cookie);
						intent.putExtra("number", e164Number);
						intent.putExtra("pawd", DEFAULT_PASSWORD);
						startActivity(intent);
						finish();
					} else {
						jumpCamtalkFunctionSetting(ACTION_SSID_SETTING);
						this.finish();
					}

				} else if (28 == camtalkCgiResponse.requestType) {
					/* Connect status: ap mode and network type. */
					int ap_mode = jo.getInt("ap_mode");
					int connect_mode = jo.getInt("connect_mode");
					int connect_type = jo.getInt("connect_type");
					apModeChecked = true;
					
					// Any ap_mode other than 2 finishes here: an automatic default login goes to
					// the change-password screen, a manual one goes to settings or adds the
					// contact.
					if (2 != ap_mode) {
						if (!cgiLoginManually) {
							Print.d(TAG, "cgi login with admin success");
							Intent intent = new Intent(this, CamtalkFunctionSettingOthersPasswordActivity.class);
							intent.putExtra("ip", ip);
							intent.putExtra("cookie", cookie);
							intent.putExtra("number", e164Number);
							intent.putExtra("pawd", DEFAULT_PASSWORD);
							startActivity(intent);
							finish();
						} else {
							if (bExistContact) {
								Print.d(TAG, "cgi login success manually & contact exist");
								jumpCamtalkFunctionSetting(CamtalkInputPasswordActivity2.ACTION_CGI_SETTING);
								finish();
							} else {
								Print.d(TAG, "cgi login success manually & contact not exist");
								addCamtalkContact(e164Number);
							}
						}
							
					} else if (1 == connect_mode && 0 == connect_type) {
						/* Cgi is ok, but network is wire network,can not get freeppID through dcn. */
						/* Show tips . */
						CamtalkCgiUtil.showWiredNetworkFailDialogToHelp(this);
					} else {
						/* Query the system info for the device number. */
						ssidLoginManually = cgiLoginManually ? cgiLoginManually : ssidLoginManually;
						showLoginProgresDialog();
						mCamtalkCgiUtil.systemInfo();
					}
					
				} else {
					/* Login result process. */
					int code = jo.getInt("code");
					// Code 0 means the login was accepted. The password is saved only now, so a
					// wrong password is never remembered.
					if (0 == code) {
						/* Save password after login successfully . */
						if (mRemverPwdChBox.isChecked()) {
							CamtalkSaveLoginPassword.getInstance().put(e164Number, mPassword);
						}
						cookie = jo.getString("cookie");
						mCamtalkCgiUtil.setCookie(cookie);
						
						Print.d(TAG, cookie);
						/* Automatic login with the default password. */
						if (2 == loginStage++) {
							if (!apModeChecked) {
								Print.d(TAG, "cgi login with admin success, call connectStatus()");
								mCamtalkCgiUtil.connectStatus();
							} else {
								Intent intent = new Intent(this, CamtalkFunctionSettingOthersPasswordActivity.class);
								intent.putExtra("ip", ip);
								intent.putExtra("cookie", cookie);
								intent.putExtra("number", e164Number);
								intent.putExtra("pawd", DEFAULT_PASSWORD);
								startActivity(intent);
								finish();
							}
						} else if (mIsCgiRelogin) {
							mReturnData.putExtra("finish", false);
							setResult(RESULT_CANCELED, mReturnData);
							finish();
							
						} else if (CamtalkInputPasswordActivity2.ACTION_CGI_SETTING.equals(getIntent().getAction())) {
							if (!apModeChecked) {
								Print.d(TAG, "cgi login success manually, call connectStatus()");
								mCamtalkCgiUtil.connectStatus();
							} else if (bExistContact) {
								jumpCamtalkFunctionSetting(CamtalkInputPasswordActivity2.ACTION_CGI_SETTING);
								finish();
							} else {
								addCamtalkContact(e164Number);
							}
							
						} else if (CamtalkInputPasswordActivity2.ACTION_SSID_SETTING.equals(getIntent().getAction())) {
							/* Check the connect status next. */
							showLoginProgresDialog();
							mCamtalkCgiUtil.connectStatus();
						}
						
					} else if (401 == code) {
						// In the SSID path, the first 401 only switches to manual mode without a
						// tip. Later ones show the tip.
						if (CamtalkInputPasswordActivity2.ACTION_SSID_SETTING.equals(getIntent().getAction())) {
							/** If camtalk wrong password,tips. */
							if (ssidLoginManually) {
								mPasswordTipText.setVisibility(View.VISIBLE);
							}
							ssidLoginManually = true;
						} else {
							// Example: the default login fails with stage 2, which becomes 3. The
							// saved password is then tried, and a second 401 at stage 3 shows the
							// tip.
							if(2 == loginStage++){
								cgiLoginManually = true;
								/* Cgi login with saved password. */
								directLoginWithSavedPassword();
							}else{
								/** If camtalk wrong password,tips. */
								mPasswordTipText.setVisibility(View.VISIBLE);
							}
						}
						
					} else {
						Toast.makeText(this, R.string.CAMTALK_STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.CAMTALK_STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, R.string.CAMTALK_STR_MMS_CREATE_CONV_NO_NETWORK, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Looks up the number through the contact manager and keeps the result in contact.
	 */
	private boolean findContact(String num) {
		mContactManager = ContactManagerImpl.getInstance();
		contact = mContactManager.queryContactByNumber(num);
		if( null != contact){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Adds the device with its number as both name and number. It then sets systemFlag and calls
	 * onResume, which finishes the activity, or in the SSID path opens its settings first.
	 */
	private void addCamtalkContact(String mNumber) {
		if(null == contact && !"".equals(mNumber)){
			String name = e164Number;
			boolean result = CamtalkDb.getInstance().addCamtalkContact(name, e164Number);
			if (result) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.CAMTALK_STR_DEVICE_ADD_EQUIPMENT_SUCCESS), Toast.LENGTH_SHORT).show();
			}
			systemFlag = true;
			onResume();
		}
	}
	
	/**
	 * Login the device with last saved password.
	 */
	private void directLoginWithSavedPassword() {
		/* Check or not save the password. */
		if (mRemverPwdChBox.isChecked()) {
			mPassword = CamtalkSaveLoginPassword.getInstance().getString(e164Number, null);
			/** If is not the first time to login, get the password from db, and then auto login.   */
			if(!TextUtils.isEmpty(mPassword)){
				mBottomConfirm.performClick();
			}
		}
	}
	
	/**
	 * Jump to camtalk CGI test activity . 
	 */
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

	
	/**
	 * Jump to camtalk DCN test activity . 
	 */
	private void jumpCamtalkDcnTest() {
		Intent intent = new Intent(this, CamtalkDeviceDcnTestActivity.class);
		intent.putExtra("pawd", mPassword);
		intent.putExtra("number", e164Number);
		startActivity(intent);
	}

	
	/**
	 * Jump to camtalk friend name test . 
	 */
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
	 * Jump to all function setting for camtalk.  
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

		} else if (ACTION_SSID_SETTING.equals(action)) {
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
		switch (v.getId()) {
		case R.id.btn_bottom_confirm:
			/* Save or remove password . */
			if (!mRemverPwdChBox.isChecked()) {
				// An unchecked box drops any saved password before the attempt. A checked box
				// saves only after success.
				CamtalkSaveLoginPassword.getInstance().remove(e164Number);
			}
			
			if (CamtalkInputPasswordActivity2.ACTION_CGI_SETTING.equals(getIntent().getAction())) {
				cgiSettingLogin();
				
			} else if (CamtalkInputPasswordActivity2.ACTION_DCN_SETTING.equals(getIntent().getAction())) {
				dcnSettingLogin();
				
			} else if (CamtalkInputPasswordActivity2.ACTION_SSID_SETTING.equals(getIntent().getAction())) {
				cgiSettingLogin();
			}
			break;
			
		case R.id.btn_bottom_cancel:
			/* Exit this activity . */
			finish();
			break;
			
		default:
			break;
		}
	}
	

	/**
	 * Takes the password from checkPassword, then logs in over CGI with a cleared cookie. The
	 * reply goes to onResponse.
	 */
	private void cgiSettingLogin() {
		if (checkPassword()) {
			showLoginProgresDialog();
			mCamtalkCgiUtil.setCookie(null);
			mCamtalkCgiUtil.login(mPassword);
		}
	}
	
	
	/**
	 * Show dialog ,user can not do anything with the screen! 
	 */
	private void showLoginProgresDialog() {
		// Built once and reused. It is not cancelable, so the user waits for a reply, the timeout,
		// or onStop.
		if (mLoginDialog == null) {
			mLoginDialog = new ProgressDialog(this);
			mLoginDialog.setMessage(getString(R.string.CAMTALK_STR_LOGIN_SIGN_IN_WAIT));
			mLoginDialog.setCancelable(false);
			mLoginDialog.setCanceledOnTouchOutside(false);
		}
		mLoginDialog.show();
	}
	

	/**
	 * Dismiss dialog if is displaying before .
	 */
	private void dismissLoginProgresDialog() {
		if (mLoginDialog != null) {
			mLoginDialog.dismiss();
		}
	}
	
	/**
	 * Check whether password is ok or not . 
	 * @return true if the password can be used to log in
	 */
	private boolean checkPassword() {
		Editable editable = mPasswordEdit.getText();
		if (editable == null) {
			mPasswordTipText.setText(getString(R.string.CAMTALK_STR_PASSWORD_EMPTY));
			mPasswordTipText.setVisibility(View.VISIBLE);
			return false;
		}
		
		mPassword = editable.toString();
		if (TextUtils.isEmpty(mPassword) && !CamtalkInputPasswordActivity2.ACTION_SSID_SETTING.equals(getIntent().getAction())) {
			mPasswordTipText.setText(getString(R.string.CAMTALK_STR_PASSWORD_EMPTY));
			mPasswordTipText.setVisibility(View.VISIBLE);
			return false;
		}
		// Typing the default password by hand moves past stage 2, so its reply is handled as a
		// manual login, not the automatic one.
		if (DEFAULT_PASSWORD.equals(mPassword)) loginStage = 3;
		
		return true;
	}
	
	/**
	 * Login the device.
	 */
	private void dcnSettingLogin() {
		if (checkPassword()) {
			showLoginProgresDialog();
			mRequestId = Freepp.http_kit.sendMessage(e164Number, CamtalkDcnUtil.getDcn(mPassword, dcnLoginCmd));
		}
	}
	
	
	@Override
	public void processMsg(String type, PushMessage message) {
		if (message == null) {
			Print.i(TAG, "onReceivedMLG : msg is null");
			
		} else if (isFinishing()) {
			Print.d(TAG, "IsFinish bug recive handleMessage");
			
		} else if ((mLoginDialog != null) && mLoginDialog.isShowing()) {
			if ("DCN".equals(type)) {
				Print.i(TAG, "processMsg : msg is not null");
				mDCN = (DCN) message;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Ignores DCN replies from other devices.
						if (e164Number.equals(mDCN.srcm)) {
							dismissLoginProgresDialog();
							mWaitTimeNoticeThread.stop();
							// Error "0" means the password was accepted. The payload must hold a
							// nested JSON object under CamtalkDcnUtil.dcnModule, or the
							// conversion-fail toast is shown.
							if ("0".equals(mDCN.error)) {
								/* Save password after login successfully . */
								if (mRemverPwdChBox.isChecked()) {
									CamtalkSaveLoginPassword.getInstance().put(e164Number, mPassword);
								}

								if (mWaitTimeNoticeThread != null) {
									mWaitTimeNoticeThread.stop();
								}

								try {
									JSONObject jsonObject = new JSONObject(mDCN.data);
									new JSONObject(jsonObject.getString(CamtalkDcnUtil.dcnModule));
									if (dcnLoginCmd.equals(CamtalkDcnUtil.dcnModule)) {
										if ("ackget".equals(mDCN.cmd)) {
											// Stage 2 is the automatic default-password attempt.
											// The caller gets responeCode "0" instead of opening
											// settings.
											if (2 == loginStage++) {
												Intent intent = new Intent(CamtalkInputPasswordActivity2.this, CamtalkContactDeviceInfo.class);
												Bundle bundle = new Bundle();
												bundle.putString("responeCode", "0");
												intent.putExtras(bundle);
												setResult(RESULT_OK, intent);
												finish();
												return;
											} else {
												boolean isExist = CamtalkDb.getInstance().findCamtalkContact(e164Number);
												if (!isExist) {
													addCamtalkContact(e164Number);
												} else {
													jumpCamtalkFunctionSetting(CamtalkInputPasswordActivity2.ACTION_DCN_SETTING);
													finish();
												}
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(getApplicationContext(), "DCN data convert to JSONObject fail", Toast.LENGTH_SHORT).show();
								}
								// Reached unless the stage-2 branch returned. The raw DCN data is
								// shown in the tip area.
								mPasswordTipText.setText(mDCN.data);
								mPasswordTipText.setVisibility(View.VISIBLE);
								
							} else if ("1007".equals(mDCN.error)) {
								mPasswordTipText.setText("DCN parameter error(1007)");
								mPasswordTipText.setVisibility(View.VISIBLE);
								
							} else if ("300003".equals(mDCN.error)) {
								// 300003 is shown to the user as a wrong password. At stage 2 the
								// saved password is tried next. Later failures delete the saved
								// password so it is not reused.
								if (2 == loginStage++) { /* Login with saved password. */
									directLoginWithSavedPassword();
								} else { 
									CamtalkSaveLoginPassword.getInstance().remove(e164Number);
									mPasswordTipText.setText(getString(R.string.CAMTALK_STR_WRONG_PASSWORD) + "(" + 300003 + ")");
									mPasswordTipText.setVisibility(View.VISIBLE);
								}
								
							} else {
								mPasswordTipText.setText(getString(R.string.CAMTALK_STR_CONNECT_FAILED_PLEASE_TRY_AGAIN) + "(" + mDCN.error + ")");
								mPasswordTipText.setVisibility(View.VISIBLE);
							}
						}
					}
				});
			}
		} else {
			Print.i(TAG, "Recive camtalk message， but was timeout！");
		}
	}

	@Override
	public void processMsgs(String type, List<PushMessage> msgs) {
	}


	@Override
	public void callBackUIListener(ReqResponse resp) {
		// Only the send started by this screen is handled. Result 0 means it went out, so the
		// reply timeout starts.
		if (resp.getRequestId().equals(mRequestId)) {
			switch (resp.getResultCode()) {
			case 0:
				/* Start wait DCN response. */
				mWaitTimeNoticeThread.start();
				break;
				
			case -9999:
				dismissLoginProgresDialog();
				CamtalkDcnUtil.showDcnRequestFailDialog(this);
				break;
				
			default:
				dismissLoginProgresDialog();
				Toast.makeText(CamtalkInputPasswordActivity2.this, CamtalkInputPasswordActivity2.this.getString(R.string.CAMTALK_STR_ERROR_CODE_UNKNOWN), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	}
	
	
	/**
	 * Login for SSID setting; an empty password falls back to the Wi-Fi AP password.
	 */
	private void ssidSettingLogin() {
		if(checkPassword()){
			showLoginProgresDialog();
			mCamtalkCgiUtil.setCookie(null);
			// An empty entry is replaced with WIFI_AP_PWD. Example: "" is sent as "admin", and a
			// typed "secret" is sent unchanged.
			mPassword = "".equals(mPassword) ? WIFI_AP_PWD : mPassword;
			mCamtalkCgiUtil.login(mPassword);
		}
	}
}
