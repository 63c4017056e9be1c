/*
 * Collects a four-digit authorization code through one hidden EditText whose keystrokes are
 * mirrored into four digit TextViews, then sends it to a camera device by one of two paths. When
 * the launching intent has no "ip" extra, the code goes out as a DCN message over the http kit.
 * The HTTP callback then starts a timeout thread, and a matching DCN push reply finishes the
 * screen. Otherwise a CamtalkCgiUtil posts the updated weblist JSON straight to the device and
 * onResponse handles the reply. On success either path stores the code through NotifiProcess and
 * returns it to the caller as the "mAuthCode" result extra.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.HttpUICallbackListener;
import com.quarovex.freeppmobile.android.http.ProcessGetMessageResults;
import com.quarovex.freeppmobile.android.http.ProcessMessageListener;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.push.message.DCN;
import com.quarovex.freeppmobile.android.push.message.PushMessage;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.system.NotifiProcess;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDcnUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.WaitTimeNoticeThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Camtalk auth code input interface
 * 
 */
public class CamtalkFunctionSettingAnswerAuthCodeActivity extends Activity implements CamtalkCgiUtil.OnCamtalkCgiResponse, ProcessMessageListener, HttpUICallbackListener {

	private static final String TAG = CamtalkFunctionSettingAnswerAuthCodeActivity.class.getSimpleName();
	
	private ProgressDialog mCgiResponseDialog;

	public static String ACTION_DCN_SETTING = "action.dcn.setting";
	private List<TextView> auth_code_digit;
	private Button auth_code_ok;
	private Button auth_code_cancel;
	private EditText input_key_listener;

	private RelativeLayout auth_code_page_layout;
	/**
	 * Root layout height captured at the first window focus change; digitClickListener compares
	 * against it to tell whether the resized-in soft keyboard is currently shown.
	 */
	private int firstTimeLayoutHeight;

	/**
	 * Index of the digit box that the next typed character fills; the TextWatcher keeps it within
	 * 0 to 3.
	 */
	private int auth_code_digit_idx = 0;
	private int auth_code_digit_max_length = 4;

	private String mNumber, mIp, mCookie;
	private String mPassword;
	private CamtalkCgiUtil mCamtalkCgiUtil;
	/**
	 * Twenty seconds, used on the DCN path as the wait for the device's push reply once the
	 * request is accepted.
	 */
	private static final long WAIT_CAMTALK_RESPONSE = 20 * 1000;
	private String mAuthCode;
	private String mWeblist;
	private DCN mDCN;
	/**
	 * Id returned by sendMessage; callBackUIListener ignores responses carrying any other id.
	 */
	private String mRequestId;
	private WaitTimeNoticeThread mWaitTimeNoticeThread;
	private ProgressDialog mWaitProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camtalk_function_setting_answer_auth_code);
		
		// A null "ip" extra selects the DCN path; mIp is checked again in onDestroy, onResume and
		// the OK handler, so it must not change after this point.
		mIp = getIntent().getStringExtra("ip");
		mCookie = CamtalkCgiUtil.getCookie();
		mNumber = getIntent().getStringExtra("number");
		mPassword = getIntent().getStringExtra("pawd");
		
		if(mIp == null){
			// The thread is only created here, but callBackUIListener starts it on result code 0
			// and the DCN reply stops it.
			mWaitTimeNoticeThread = new WaitTimeNoticeThread();
			mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
			mWaitTimeNoticeThread.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {

				@Override
				public void wakeUp() {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// wakeUp fires off the UI thread, so the dialog and toast are posted
							// back with runOnUiThread and skipped if the activity is already
							// closing.
							if (!isFinishing()) {
								hideWaitProgressDialog();
								Toast.makeText(
										CamtalkFunctionSettingAnswerAuthCodeActivity.this,
										getString(R.string.STR_INTERACTIVE_TIMEOUT),
										Toast.LENGTH_SHORT).show();
							}
						}
					});
					
				}
				
			});
			// Registration is undone in onDestroy under the same mIp == null test, so the two
			// blocks must stay in step.
			ProcessGetMessageResults.getInstance().registerListener("DCN", this);
			HttpCallbackManager.getInstance().registUIListener(this);
		}else{
			// With an address, replies come back through onResponse via this listener instead of
			// push messages.
			mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
			mCamtalkCgiUtil.setCookie(mCookie);
			mCamtalkCgiUtil.setListener(this);
		}
		mAuthCode = getIntent().getStringExtra("auth_code");
		mWeblist = getIntent().getStringExtra("weblist");
		setupView();
	}

	private void setupView() {
		auth_code_digit = new ArrayList<TextView>();
		auth_code_digit.add((TextView) findViewById(R.id.auth_code_digit1));
		auth_code_digit.add((TextView) findViewById(R.id.auth_code_digit2));
		auth_code_digit.add((TextView) findViewById(R.id.auth_code_digit3));
		auth_code_digit.add((TextView) findViewById(R.id.auth_code_digit4));

		input_key_listener = (EditText) findViewById(R.id.input_key_listener);

		auth_code_page_layout = (RelativeLayout) findViewById(R.id.auth_code_page_layout);

		auth_code_ok = (Button) findViewById(R.id.auth_code_ok);
		auth_code_cancel = (Button) findViewById(R.id.auth_code_cancel);

		// Keystrokes land in the hidden EditText, and ADJUST_RESIZE shrinks the layout while the
		// keyboard is up, which is what the height comparison in digitClickListener detects.
		input_key_listener.requestFocus();
		getWindow().setSoftInputMode(
				android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		auth_code_ok.setOnClickListener(btnClickListener);
		auth_code_cancel.setOnClickListener(btnClickListener);

		auth_code_digit.get(0).setOnClickListener(digitClickListener);
		auth_code_digit.get(1).setOnClickListener(digitClickListener);
		auth_code_digit.get(2).setOnClickListener(digitClickListener);
		auth_code_digit.get(3).setOnClickListener(digitClickListener);
		input_key_listener.addTextChangedListener(watch);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mIp == null){
			if(mWaitTimeNoticeThread != null)
				mWaitTimeNoticeThread.stop();
			ProcessGetMessageResults.getInstance().unRegisterListener("DCN", this);
			HttpCallbackManager.getInstance().unReisterUIListener(this);
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mIp != null){
			// Keeps the local copy in line with the shared static cookie, which may have changed
			// while another screen was in front.
			if (mCookie == null || !mCookie.equals(CamtalkCgiUtil.getCookie())) {
				mCookie = CamtalkCgiUtil.getCookie();
			}
		}
	}

	/**
	 * Counter that restricts the height capture to the first focus change only.
	 */
	private int softInputCheck = 0;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// remember the layout height before the soft keyboard is shown
		if (softInputCheck == 0) {
			softInputCheck++;
			firstTimeLayoutHeight = auth_code_page_layout.getHeight();
		}

	}

	private View.OnClickListener digitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An unchanged height means the keyboard is hidden, so toggling it brings it up; when
			// the height differs the tap does nothing.
			if (firstTimeLayoutHeight == auth_code_page_layout.getHeight()) {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
						.toggleSoftInput(
								0,
								InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	};

	private TextWatcher watch = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// A one-character insertion fills the current box if it is empty and advances the
			// index. Typing 1, 2, 3, 4 moves the index 0, 1, 2, 3, 4, and the clamp below pulls it
			// back to 3, so a fifth character finds box 3 occupied and is dropped.
			if (count == 1 && before == 0) {
				if (auth_code_digit_idx < auth_code_digit_max_length) {
					if (auth_code_digit.get(auth_code_digit_idx).getText()
							.toString().equals("")) {
						auth_code_digit.get(auth_code_digit_idx++).setText(
								Character.toString(s.charAt(start)));
					}
				}
				if (auth_code_digit_idx == auth_code_digit_max_length) {
					auth_code_digit_idx = auth_code_digit_max_length - 1;
				}
			} else if (count == 0 && before == 1) {
				if (auth_code_digit_idx >= 0) {
					if (auth_code_digit.get(auth_code_digit_idx).getText()
							.toString().equals("")) {
						auth_code_digit_idx--;
						if (auth_code_digit_idx < 0) {
							auth_code_digit_idx = 0;
						}
					}
					auth_code_digit.get(auth_code_digit_idx).setText("");
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			JSONObject jo = null;
			
			switch (v.getId()) {
			case R.id.auth_code_ok:
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input_key_listener.getWindowToken(), 0);
				// Each box holds at most one character, so a length other than 4 means at least
				// one box is still empty.
				mAuthCode = auth_code_digit.get(0).getText().toString()
				+ auth_code_digit.get(1).getText().toString()
				+ auth_code_digit.get(2).getText().toString()
				+ auth_code_digit.get(3).getText().toString();
				if (mAuthCode.length() != 4) {
					// The dialog's OK button toggles the keyboard back so the user can finish
					// typing.
					AlertDialog.Builder altDlgBldr = new AlertDialog.Builder(
							CamtalkFunctionSettingAnswerAuthCodeActivity.this);
					altDlgBldr
							.setMessage(R.string.CAMTALK_STR_DIGIT_AUTHORRIZATION_CODES_CAN_IS_NOT_BE_ENOUHG);
					altDlgBldr.setCancelable(false);
					altDlgBldr.setPositiveButton(
							R.string.CAMTALK_STR_VALIDATE_OK,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
											.toggleSoftInput(
													0,
													InputMethodManager.HIDE_NOT_ALWAYS);
								}
							});
					altDlgBldr.show();
				} else {
					
					try {
						// Replaces the auth_code key in the weblist JSON; only the CGI branch
						// below sends this object.
						jo = new JSONObject(mWeblist);
						jo.remove("auth_code");
						jo.put("auth_code", mAuthCode);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The wait dialog is dismissed by callBackUIListener, the timeout, the DCN
					// reply or onResponse, depending on the path.
					showWaitProgressDialog();
					if(mIp == null){
						// Sends a change-auth DCN built from the stored password and new code; the
						// returned id ties the HTTP callback to this request.
						mRequestId = Freepp.http_kit.sendMessage(mNumber,CamtalkDcnUtil.setDcnChangeAuth(mPassword, mAuthCode));
					}else{
						mCamtalkCgiUtil.setWebList(jo.toString());
					}
				}
				break;
			case R.id.auth_code_cancel:
				finish();
				break;
			}
			
		}
	};

	
	
	@Override
	public void callBackUIListener(ReqResponse mReqResponse) {
		// Result -9999 shows the request-failure dialog, 0 means the message was accepted and
		// starts the 20-second wait for the device's push reply, and any other code is reported as
		// unknown.
		if (mReqResponse.getRequestId().equals(mRequestId)) {
			switch (mReqResponse.getResultCode()) {
			case -9999:
				hideWaitProgressDialog();
				CamtalkDcnUtil.showDcnRequestFailDialog(this);
				break;
			case 0:
				mWaitTimeNoticeThread.start();
				break;
			default:
				hideWaitProgressDialog();
				Toast.makeText(this,getString(R.string.ERROR_CODE_UNKNOWN),Toast.LENGTH_SHORT).show();
				break;
			}
		}
			
	}
	
	@Override
	public void processMsg(String type, PushMessage message) {
		if (null == message) {
			Print.i(TAG, "onReceivedMLG : msg is null");
			return;
		}

		// Push messages can arrive after finish() has been called; they are dropped so no dialogs
		// open on a closing activity.
		if (isFinishing()) {
			Print.d(TAG, "IsFinish bug recive handleMessage");
			return;
		}

		if ("DCN".equals(type)) {
			Print.i(TAG, "processMsg : msg is not null");
			// Stored in a field so the Runnable posted to the UI thread can read it.
			mDCN = (DCN) message;
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// Replies from other device numbers are ignored and leave the wait dialog and
					// timer running.
					if(mNumber.equals(mDCN.srcm)){
						hideWaitProgressDialog();
						mWaitTimeNoticeThread.stop();
						
						if("0".equals(mDCN.error)){
							if(mWaitTimeNoticeThread != null){
								mWaitTimeNoticeThread.stop();
							}
							try {
								JSONObject jodata = new JSONObject(mDCN.data);
								// Parsed only to check that the data holds a JSON object under the
								// module key; a missing or malformed section ends in the
								// conversion-failure toast.
								new JSONObject(jodata.getString(CamtalkDcnUtil.dcnModule));
								
								// Only the ch_auth module with an ackset command completes the
								// change; other commands of that module are silently ignored.
								if("ch_auth".equals(CamtalkDcnUtil.dcnModule)){
									if("ackset".equals(mDCN.cmd)){
										NotifiProcess.uiConfigFileChange("camtalk_verification_code", mNumber, mAuthCode);
										Intent intent = new Intent();
										Bundle extras = new Bundle();
										extras.putString("mAuthCode", mAuthCode);
										intent.putExtras(extras);
										CamtalkFunctionSettingAnswerAuthCodeActivity.this.setResult(RESULT_OK, intent);
										finish();
									}
								}else{
									showResponseDialog("dcn module NOT supported");
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(), "DCN data convert to JSONObject fail", Toast.LENGTH_SHORT).show();
							}
						}else if("1007".equals(mDCN.error)){
							Toast.makeText(getApplicationContext(), "DCN parameter error (1007)", Toast.LENGTH_LONG).show();
						}else{
							if("300003".equals(mDCN.error)){
								CamtalkCgiUtil.showCookieTimeoutDialog(CamtalkFunctionSettingAnswerAuthCodeActivity.this,mNumber,mIp);
							}else if("9998".equals(mDCN.error)){
								CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(CamtalkFunctionSettingAnswerAuthCodeActivity.this, mNumber, mIp);
							}else{
								Toast.makeText(getApplicationContext(), getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN) + "(" + mDCN.error + ")", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});
		}
	}

	@Override
	public void processMsgs(String type, List<PushMessage> messages) {
		
	}
	

	@Override
	public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse resp) {
		// Replies that arrive after finish() are dropped before any toast or dialog is shown.
		if (isFinishing()) {
			Print.w(TAG, "this activity was finish, so onResponse return;");
			return;
		}

		// A transport exception or any status other than 200 is reported as no network, with no
		// further handling.
		if ((resp.exception != null)
				|| (200 != resp.httpResponseCode)) {
			Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK,
					Toast.LENGTH_SHORT).show();
		} else {
			// Header values are lower-cased and a missing header becomes "", so only a first value
			// of "true" (any case) triggers the session-timeout or OTA branch; session timeout is
			// checked first.
			List<String> session_timeout_list = resp.httpReqponseHeader
					.get("x-camtalk-session-timeout");
			String session_timeout;
			if (session_timeout_list == null) {
				session_timeout = "";
			} else {
				session_timeout = session_timeout_list.get(0).toLowerCase(
						Locale.US);
			}
			List<String> ota_upgrade_list = resp.httpReqponseHeader
					.get("x-camtalk-ota-upgrade");
			String ota_upgrade;
			if (ota_upgrade_list == null) {
				ota_upgrade = "";
			} else {
				ota_upgrade = ota_upgrade_list.get(0).toLowerCase(Locale.US);
			}
			if ("true".equals(session_timeout)) {
				// Clearing the cookie makes this helper drop the expired session before the
				// timeout dialog asks the user to sign in again.
				mCamtalkCgiUtil.setCookie(null);
				CamtalkCgiUtil.showCookieTimeoutDialog(this,mNumber,mIp);
			} else if ("true".equals(ota_upgrade)) {
				CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this,mNumber,mIp);
			} else {
				try {
					// The body is parsed only to confirm it is JSON; a parse failure shows the
					// login-failed toast and the screen stays open.
					new JSONObject(resp.content);
					// Only request type 1 stores the code and returns RESULT_OK; any other type
					// just falls through to hiding the dialog.
					switch (resp.requestType) {
					case 1:
						NotifiProcess.uiConfigFileChange("camtalk_verification_code", mNumber, mAuthCode);
						Intent intent = new Intent();
						Bundle extras = new Bundle();
						extras.putString("mAuthCode", mAuthCode);
						intent.putExtras(extras);
						CamtalkFunctionSettingAnswerAuthCodeActivity.this.setResult(RESULT_OK, intent);
						finish();
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.STR_LOGIN_FAILED,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		// Runs on every path past the isFinishing check, including errors, so the wait dialog
		// never stays up after a CGI reply.
		hideWaitProgressDialog();
	}

	/**
	 * Created once and reused; it cannot be cancelled, so the user waits for a reply, the timeout
	 * or an error.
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
	
	private void hideWaitProgressDialog() {
		if (mWaitProgressDialog != null) {
			mWaitProgressDialog.dismiss();
		}
	}
	
	/**
	 * A cancelable ProgressDialog reused as a plain message box; the text is replaced on each
	 * call.
	 */
	private void showResponseDialog(String errormsg) {
		if (mCgiResponseDialog == null) {
			mCgiResponseDialog = new ProgressDialog(this);
			mCgiResponseDialog.setCancelable(true);
			mCgiResponseDialog.setCanceledOnTouchOutside(true);
		}
		mCgiResponseDialog.setMessage(errormsg);
		mCgiResponseDialog.show();
	}
}
