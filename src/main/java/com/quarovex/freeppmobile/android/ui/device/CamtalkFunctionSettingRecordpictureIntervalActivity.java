/*
 * Lets the user pick a camera's photo capture interval from seven choices (1, 5, 10, 30, 60, 120
 * or 180 seconds), starting from the "photo_sec" extra. Each change resends the whole set of
 * surveillance settings, with the new interval. If an "ip" extra is present, the settings go
 * straight to the device as an HTTP CGI request, and the reply arrives in onResponse. Otherwise
 * they go out as a DCN push message: callBackUIListener starts a 20-second wait once the send is
 * accepted, and processMsg handles the device's reply. The chosen interval is written into the
 * launching intent as "photo_sec" and returned with RESULT_OK.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDcnUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.WaitTimeNoticeThread;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CamtalkFunctionSettingRecordpictureIntervalActivity extends
		BaseActivity implements RadioGroup.OnCheckedChangeListener,
		CamtalkCgiUtil.OnCamtalkCgiResponse, ProcessMessageListener, HttpUICallbackListener {

	/**
	 * Twenty seconds, in milliseconds, given to the wait thread; the countdown starts only once
	 * the DCN send is accepted, with result code 0.
	 */
	private static final long WAIT_CAMTALK_RESPONSE = 20 * 1000;
	private static final String TAG = CamtalkFunctionSettingRecordpictureIntervalActivity.class
			.getSimpleName();

	private RadioGroup mIntervalGrop;
	private RadioButton mInterval1s, mInterval5s, mInterval10s, mInterval30s,
			mInterval1m, mInterval2m, mInterval3m;
	/**
	 * The launching intent, reused as the result intent so the extras the caller sent come back
	 * with the new "photo_sec".
	 */
	private Intent intent;
	private String mIp;
	private CamtalkCgiUtil mCamtalkCgiUtil;
	private String cookie;

	private String mNumber;
	private String mPassword;

	private DCN mDCN;
	/**
	 * Fixed in onCreate; it picks the transport and decides whether onDestroy must unregister the
	 * DCN listeners.
	 */
	private boolean isDcn;
	private ProgressDialog mWaitProgressDialog;
	private WaitTimeNoticeThread mWaitTimeNoticeThread;
	/**
	 * Id of the latest DCN send, overwritten on each selection; callBackUIListener ignores
	 * responses carrying any other id.
	 */
	private String mRequestId;

	/**
	 * Surveillance fields received from the caller and all sent again on every change; only
	 * surPhoto_sec is changed by this screen.
	 */
	private String surEnable;
	private String surMode;
	private String surPhoto_sec;
	private String surRecord_min;
	private String surSchedule;
	private String surSchedule_t;
	private String surWtable_str;
	private String surPtable_str;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camtalk_function_setting_recordpicture_interval);
		mIntervalGrop = (RadioGroup) findViewById(R.id.camtalk_rp_interval);
		mInterval1s = (RadioButton) findViewById(R.id.camtalk_rp_interval_1s);
		mInterval5s = (RadioButton) findViewById(R.id.camtalk_rp_interval_5s);
		mInterval10s = (RadioButton) findViewById(R.id.camtalk_rp_interval_10s);
		mInterval30s = (RadioButton) findViewById(R.id.camtalk_rp_interval_30s);
		mInterval1m = (RadioButton) findViewById(R.id.camtalk_rp_interval_1m);
		mInterval2m = (RadioButton) findViewById(R.id.camtalk_rp_interval_2m);
		mInterval3m = (RadioButton) findViewById(R.id.camtalk_rp_interval_3m);

		mIntervalGrop.setOnCheckedChangeListener(this);

		intent = getIntent();
		surEnable = intent
				.getStringExtra("enable");
		surMode = intent
				.getStringExtra("mode");
		surPhoto_sec = intent
				.getStringExtra("photo_sec");
		surRecord_min = intent
				.getStringExtra("record_min");
		surSchedule = intent
				.getStringExtra("schedule");
		surSchedule_t = intent
				.getStringExtra("schedule_t");
		surWtable_str = intent
				.getStringExtra("wtable");
		surPtable_str = intent
				.getStringExtra("ptable");

		mIp = intent
				.getStringExtra("ip");
		cookie = CamtalkCgiUtil.getCookie();

		mNumber = intent
				.getStringExtra("number");

		mPassword = intent
				.getStringExtra("pawd");

		// without a device IP the settings go through DCN push messages
		if(mIp == null){
			isDcn = true;
			// The wait thread exists only in DCN mode, so it stays null on the CGI path.
			mWaitTimeNoticeThread = new WaitTimeNoticeThread();
			mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
			// wakeUp is routed through runOnUiThread before the dialog and toast are touched, and
			// it does nothing once the activity is finishing.
			mWaitTimeNoticeThread.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener(){

				@Override
				public void wakeUp() {
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							if (!isFinishing()) {
								hideWaitProgressDialog();
								Toast.makeText(
										CamtalkFunctionSettingRecordpictureIntervalActivity.this,
										getString(R.string.STR_INTERACTIVE_TIMEOUT),
										Toast.LENGTH_SHORT).show();
							}
						}
						
					});
				}
			});
			// Both registrations are undone in onDestroy, under the same "DCN" type and listener.
			ProcessGetMessageResults.getInstance().registerListener(
					"DCN", this);
			HttpCallbackManager.getInstance().registUIListener(this);
		}else{
			isDcn = false;
			// The CGI client takes the shared session cookie, and its replies come back through
			// onResponse.
			mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
			mCamtalkCgiUtil.setCookie(cookie);
			mCamtalkCgiUtil.setListener(this);
		}

		// setChecked here already fires onCheckedChanged because the listener was attached above,
		// but nothing is sent: with "30", the 30 s button is checked and its case sees 30 == 30. A
		// missing or non-numeric extra makes parseInt throw; a value outside the seven leaves no
		// button checked.
		switch (Integer.parseInt(surPhoto_sec)) {
		case 1:
			mInterval1s.setChecked(true);
			break;
		case 5:
			mInterval5s.setChecked(true);
			break;
		case 10:
			mInterval10s.setChecked(true);
			break;
		case 30:
			mInterval30s.setChecked(true);
			break;
		case 60:
			mInterval1m.setChecked(true);
			break;
		case 120:
			mInterval2m.setChecked(true);
			break;
		case 180:
			mInterval3m.setChecked(true);
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Listeners were registered only in DCN mode, so only that mode unregisters them.
		if (isDcn) {
			if (mWaitTimeNoticeThread != null) {
				mWaitTimeNoticeThread.stop();
			}

			ProcessGetMessageResults.getInstance().unRegisterListener("DCN", this);
			HttpCallbackManager.getInstance().unReisterUIListener(this);
		}
	}

	/**
	 * Handles replies to CGI requests. A reply counts as successful only with no exception and
	 * HTTP status 200.
	 */
	@Override
	public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {

		if (isFinishing()) {
			Print.w(TAG, "this activity was finish, so onResponse return;");
			return;
		}

		boolean isSuccess;
		if (null == response.exception && 200 == response.httpResponseCode) {
			isSuccess = true;
		} else {
			isSuccess = false;
		}

		if (!isSuccess) {
			Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK,
					Toast.LENGTH_SHORT).show();
			hideWaitProgressDialog();
			return;
		}

		// check whether the cookie has expired or the device is upgrading
		String timeoutStr = response.httpReqponseHeader
				.get("x-camtalk-session-timeout") == null ? "" : response.httpReqponseHeader
				.get("x-camtalk-session-timeout").get(0).toLowerCase(Locale.US);
		String upgradeStr = response.httpReqponseHeader
				.get("x-camtalk-ota-upgrade") == null ? "" : response.httpReqponseHeader
				.get("x-camtalk-ota-upgrade").get(0).toLowerCase(Locale.US);
		// Headers are lowercased, so "TRUE" also matches, and a missing header gives "". On
		// session timeout the cookie is cleared so this client stops reusing it.
		if ("true".equals(timeoutStr)) {				
			mCamtalkCgiUtil.setCookie(null);
			CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumber, mIp);
			hideWaitProgressDialog();
			return;
		} else if ("true".equals(upgradeStr)) {
			CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this, mNumber, mIp);
			hideWaitProgressDialog();
			return;
		}

		try {
			JSONObject jo = new JSONObject(response.content);
			// Only request type 25, the settings update, is acted on.
			switch (response.requestType) {
			case 25:
				String result = jo.getString("result");
				// On "success" the result intent is refreshed with the interval that
				// onCheckedChanged already stored in surPhoto_sec.
				if (result.equals("success")) {
					Bundle bundle = new Bundle();
					bundle.putString(
							"photo_sec",
							surPhoto_sec);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
				} else {
					Toast.makeText(getApplicationContext(), "透過CGI更新失敗", Toast.LENGTH_LONG)
							.show();
				}
				hideWaitProgressDialog();
				break;
			}
		} catch (JSONException e) {
			// A body that is not valid JSON ends here: a login-failed toast, and the dialog is
			// closed.
			e.printStackTrace();
			Toast.makeText(this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT)
					.show();
			hideWaitProgressDialog();
		}

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Every case runs the same steps with its own interval. The value is stored, written into
		// the result, the wait dialog is shown and the full settings are sent. Reselecting the
		// current value sends nothing.
		switch (checkedId) {
		case R.id.camtalk_rp_interval_1s:
			// Comparison is numeric, so an incoming "01" also counts as the 1 s choice.
			if (Integer.parseInt(surPhoto_sec) != 1) {
				surPhoto_sec = "1";
				Bundle bundle = new Bundle();
				bundle.putString(
						"photo_sec",
						surPhoto_sec);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				showWaitProgressDialog();
				// Without an IP the settings travel as a DCN message addressed to the device
				// number, with the device password.
				if(isDcn){
					// The returned id links the later callBackUIListener result to this send.
					mRequestId = Freepp.http_kit.sendMessage(
							mNumber,
							CamtalkDcnUtil.setDcnSurveillance(mPassword, 
									surEnable, surMode, surPhoto_sec, surRecord_min,
									surSchedule, surSchedule_t, surWtable_str,
									surPtable_str));
				}else{
					// With an IP the settings go straight to the device, and the outcome comes
					// back in onResponse.
					mCamtalkCgiUtil.setSurveillance(surEnable, surMode,
							surPhoto_sec, surRecord_min, surSchedule,
							surSchedule_t, surWtable_str, surPtable_str);
				}
			}
			break;
		case R.id.camtalk_rp_interval_5s:
			if (Integer.parseInt(surPhoto_sec) != 5) {
				surPhoto_sec = "5";
				Bundle bundle = new Bundle();
				bundle.putString(
						"photo_sec",
						surPhoto_sec);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				showWaitProgressDialog();
				if(isDcn){
					mRequestId = Freepp.http_kit.sendMessage(
							mNumber,
							CamtalkDcnUtil.setDcnSurveillance(mPassword, 
									surEnable, surMode, surPhoto_sec, surRecord_min,
									surSchedule, surSchedule_t, surWtable_str,
									surPtable_str));
				}else{
					mCamtalkCgiUtil.setSurveillance(surEnable, surMode,
							surPhoto_sec, surRecord_min, surSchedule,
							surSchedule_t, surWtable_str, surPtable_str);
				}
				
			}
			break;
		case R.id.camtalk_rp_interval_10s:
			if (Integer.parseInt(surPhoto_sec) != 10) {
				surPhoto_sec = "10";
				Bundle bundle = new Bundle();
				bundle.putString(
						"photo_sec",
						surPhoto_sec);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				showWaitProgressDialog();
				if(isDcn){
					mRequestId = Freepp.http_kit.sendMessage(
							mNumber,
							CamtalkDcnUtil.setDcnSurveillance(mPassword, 
									surEnable, surMode, surPhoto_sec, surRecord_min,
									surSchedule, surSchedule_t, surWtable_str,
									surPtable_str));
				}else{
					mCamtalkCgiUtil.setSurveillance(surEnable, surMode,
							surPhoto_sec, surRecord_min, surSchedule,
							surSchedule_t, surWtable_str, surPtable_str);
				}
				
			}
			break;
		case R.id.camtalk_rp_interval_30s:
			if (Integer.parseInt(surPhoto_sec) != 30) {
				surPhoto_sec = "30";
				Bundle bundle = new Bundle();
				bundle.putString(
						"photo_sec",
						surPhoto_sec);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				showWaitProgressDialog();
				if(isDcn){
					mRequestId = Freepp.http_kit.sendMessage(
							mNumber,
							CamtalkDcnUtil.setDcnSurveillance(mPassword, 
									surEnable, surMode, surPhoto_sec, surRecord_min,
									surSchedule, surSchedule_t, surWtable_str,
									surPtable_str));
				}else{
					mCamtalkCgiUtil.setSurveillance(surEnable, surMode,
							surPhoto_sec, surRecord_min, surSchedule,
							surSchedule_t, surWtable_str, surPtable_str);
				}
				
			}
			break;
		case R.id.camtalk_rp_interval_1m:
			// Minutes are stored as seconds: 1 m is "60", and 2 m and 3 m below become "120" and
			// "180".
			if (Integer.parseInt(surPhoto_sec) != 60) {
				surPhoto_sec = "60";
				Bundle bundle = new Bundle();
				bundle.putString(
						"photo_sec",
						surPhoto_sec);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				showWaitProgressDialog();
				if(isDcn){
					mRequestId = Freepp.http_kit.sendMessage(
							mNumber,
							CamtalkDcnUtil.setDcnSurveillance(mPassword, 
									surEnable, surMode, surPhoto_sec, surRecord_min,
									surSchedule, surSchedule_t, surWtable_str,
									surPtable_str));
				}else{
					mCamtalkCgiUtil.setSurveillance(surEnable, surMode,
							surPhoto_sec, surRecord_min, surSchedule,
							surSchedule_t, surWtable_str, surPtable_str);
				}
				
			}
			break;
		case R.id.camtalk_rp_interval_2m:
			if (Integer.parseInt(surPhoto_sec) != 120) {
				surPhoto_sec = "120";
				Bundle bundle = new Bundle();
				bundle.putString(
						"photo_sec",
						surPhoto_sec);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				showWaitProgressDialog();
				if(isDcn){
					mRequestId = Freepp.http_kit.sendMessage(
							mNumber,
							CamtalkDcnUtil.setDcnSurveillance(mPassword, 
									surEnable, surMode, surPhoto_sec, surRecord_min,
									surSchedule, surSchedule_t, surWtable_str,
									surPtable_str));
				}else{
					mCamtalkCgiUtil.setSurveillance(surEnable, surMode,
							surPhoto_sec, surRecord_min, surSchedule,
							surSchedule_t, surWtable_str, surPtable_str);
				}
				
			}
			break;
		case R.id.camtalk_rp_interval_3m:
			if (Integer.parseInt(surPhoto_sec) != 180) {
				surPhoto_sec = "180";
				Bundle bundle = new Bundle();
				bundle.putString(
						"photo_sec",
						surPhoto_sec);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				showWaitProgressDialog();
				if(isDcn){
					mRequestId = Freepp.http_kit.sendMessage(
							mNumber,
							CamtalkDcnUtil.setDcnSurveillance(mPassword, 
									surEnable, surMode, surPhoto_sec, surRecord_min,
									surSchedule, surSchedule_t, surWtable_str,
									surPtable_str));
				}else{
					mCamtalkCgiUtil.setSurveillance(surEnable, surMode,
							surPhoto_sec, surRecord_min, surSchedule,
							surSchedule_t, surWtable_str, surPtable_str);
				}
				
			}
			break;
		}
	}

	/**
	 * Handles one DCN push. It returns early when the message is null, when the activity is
	 * finishing, or when no wait dialog is showing, which happens once the reply comes after a
	 * timeout.
	 */
	@Override
	public void processMsg(String type, PushMessage msg) {
		if (null == msg) {
			Print.i(TAG, "onReceivedMLG : msg is null");
			return;
		}
		if (isFinishing()) {
			Print.d(TAG, "IsFinish bug recive handleMessage");
			return;
		}
		if (mWaitProgressDialog == null || !mWaitProgressDialog.isShowing()) {
			Print.i(TAG, "Recive camtalk message， but was timeout！");
			return;
		}
		if ("DCN".equals(type)) {
			Print.i(TAG, "processMsg : msg is not null");
			// Kept in a field so the UI-thread runnable below can read it.
			mDCN = (DCN) msg;

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Only replies whose source matches this device's number are handled; any
					// other message leaves the dialog and timer as they are.
					if (mNumber.equals(mDCN.srcm)) {
						hideWaitProgressDialog();
						mWaitTimeNoticeThread.stop();

						// Error "0" is success; the data must still parse as JSON, or a toast
						// reports the failure.
						if ("0".equals(mDCN.error)){
							if(mWaitTimeNoticeThread != null){
								mWaitTimeNoticeThread.stop();
							}
							try {
								new JSONObject(mDCN.data);
								
								if("surveillance".equals(CamtalkDcnUtil.dcnModule)){
									if ("ackset".equals(mDCN.cmd)){
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(), "DCN data convert to JSONObject fail", Toast.LENGTH_SHORT).show();
								hideWaitProgressDialog();
							}
						}else if ("1007".equals(mDCN.error)) {
							Toast.makeText(getApplicationContext(), "DCN parameter error (1007)", Toast.LENGTH_LONG).show();
							hideWaitProgressDialog();
						} else if ("300003".equals(mDCN.error)) {
							CamtalkCgiUtil.showCookieTimeoutDialog(
									CamtalkFunctionSettingRecordpictureIntervalActivity.this, mNumber,
									mIp);
							hideWaitProgressDialog();
						} else if ("9998".equals(mDCN.error)) {
							CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(
									CamtalkFunctionSettingRecordpictureIntervalActivity.this, mNumber,
									mIp);
							hideWaitProgressDialog();
						}else {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN) + "("
											+ mDCN.error + ")",
									Toast.LENGTH_SHORT).show();
							hideWaitProgressDialog();
						}
					}
				}
			});
		}

	}

	/**
	 * Batched deliveries are ignored; only single messages reach processMsg.
	 */
	@Override
	public void processMsgs(String type, List<PushMessage> msgs) {
	}

	/**
	 * Result of handing the DCN message to the server. Code 0 means accepted, and waiting for the
	 * device reply begins. Code -9999 shows the DCN failure dialog. Any other code hides the
	 * dialog and shows an unknown-error toast.
	 */
	@Override
	public void callBackUIListener(ReqResponse reqResponse) {
		if (reqResponse.getRequestId().equals(mRequestId)) {
			switch (reqResponse.getResultCode()) {
			case 0:
				mWaitTimeNoticeThread.start();
				break;
			case -9999:
				hideWaitProgressDialog();
				CamtalkDcnUtil.showDcnRequestFailDialog(this);
				break;
			default:
				hideWaitProgressDialog();
				Toast.makeText(this,getString(R.string.ERROR_CODE_UNKNOWN),Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * Built once and reused by later selections. It cannot be cancelled, so it stays up until a
	 * reply, an error or the timeout hides it.
	 */
	private void showWaitProgressDialog() {
		if (mWaitProgressDialog == null) {
			mWaitProgressDialog = new ProgressDialog(this);
			mWaitProgressDialog.setCancelable(false);
			mWaitProgressDialog.setCanceledOnTouchOutside(false);
			mWaitProgressDialog
					.setMessage(getString(R.string.STR_CALL_PROGRESS_TEXT));
		}
		mWaitProgressDialog.show();
	}

	/**
	 * Does nothing if no request has shown the dialog yet.
	 */
	private void hideWaitProgressDialog() {
		if (mWaitProgressDialog != null) {
			mWaitProgressDialog.dismiss();
		}
	}

}
