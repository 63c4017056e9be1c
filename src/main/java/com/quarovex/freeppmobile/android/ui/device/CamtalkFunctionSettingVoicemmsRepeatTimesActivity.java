/*
 * Lets the user pick how many times a voice MMS reminder repeats (3, 5 or 10) and sends that
 * choice to a device by one of two routes, chosen in onCreate by whether an "ip" extra was
 * supplied. Without an IP, the choice goes out as a DCN message through Freepp.http_kit. An HTTP
 * callback with result 0 then starts a 20-second timeout thread, and the device's DCN reply,
 * delivered through ProcessGetMessageResults, stops that thread and is checked for error codes.
 * With an IP, the choice goes over the LAN through CamtalkCgiUtil, whose onResponse checks the
 * session-timeout and OTA-upgrade headers. Each radio change shows a blocking progress dialog,
 * which the reply, the timeout or a failure hides, and finish hands the last selected count back
 * to the caller.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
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
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDcnUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.WaitTimeNoticeThread;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to set the repeat times of Voice MMS reminders
 * 
 */

public class CamtalkFunctionSettingVoicemmsRepeatTimesActivity extends Activity implements CamtalkCgiUtil.OnCamtalkCgiResponse,
		ProcessMessageListener, HttpUICallbackListener {

	private static final String TAG = CamtalkFunctionSettingVoicemmsRepeatTimesActivity.class.getSimpleName();

	public static String ACTION_DCN_SETTING = "action.dcn.setting";

	private RadioGroup repeat_time_setting_radG;
	private RadioButton repeat_times_setting_3, repeat_times_setting_5, repeat_times_setting_10;

	private ProgressDialog mWaitProgressDialog;

	private ProgressDialog mCgiResponseDialog;
	private CamtalkCgiUtil mCamtalkCgiUtil;
	private String mIp;
	private String mCookie;

	/**
	 * Fixed option value passed unchanged as the option argument on both the DCN and the LAN
	 * route.
	 */
	private String reOption = "1";

	/**
	 * Repeat count as text ("3", "5" or "10"). It starts from the "repeat_times" extra, is
	 * overwritten on each radio change, and is returned from finish under "reRepeat_time".
	 */
	private String select_data;

	private String reRepeat_mode;
	private String reRepeat_time;
	private String reRepeat_period;

	private String mNumber;
	private String mPassword;
	/**
	 * Id returned by sendMessage for the latest DCN request; callBackUIListener ignores any HTTP
	 * result whose id differs.
	 */
	private String mRequestId;

	private DCN mDCN;
	/**
	 * Twenty seconds in milliseconds: how long to wait for the device's DCN reply after the
	 * request is accepted.
	 */
	private static final long WAIT_CAMTALK_RESPONSE = 20 * 1000;
	/**
	 * Only created on the DCN route (mIp null); the DCN callbacks that start or stop it rely on
	 * that.
	 */
	private WaitTimeNoticeThread mWaitTimeNoticeThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camtalk_function_setting_voicemms_repeat_times);

		Intent it = getIntent();
		select_data = it.getStringExtra("repeat_times");
		reRepeat_mode = it.getStringExtra("repeat_mode");

		mIp = getIntent().getStringExtra("ip");
		mCookie = CamtalkCgiUtil.getCookie();

		mNumber = getIntent().getStringExtra("number");
		mPassword = getIntent().getStringExtra("pawd");

		// No IP means the DCN route. The listeners registered here are unregistered in onDestroy
		// under the same mIp check.
		if (mIp == null) {
			mWaitTimeNoticeThread = new WaitTimeNoticeThread();
			mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
			mWaitTimeNoticeThread.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {

				@Override
				public void wakeUp() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The timeout can fire after the user has left, so the dialog and
							// toast are skipped while finishing.
							if (!isFinishing()) {
								hideWaitProgressDialog();
								Toast.makeText(CamtalkFunctionSettingVoicemmsRepeatTimesActivity.this,
										getString(R.string.STR_INTERACTIVE_TIMEOUT), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});

			// receive DCN responses from the device
			ProcessGetMessageResults.getInstance().registerListener("DCN", this);
			// receive results of the HTTP requests
			HttpCallbackManager.getInstance().registUIListener(this);
		} else {
			// if in ip lan
			mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
			// LAN route: the CGI helper sends requests to the given IP with the cookie read from
			// the shared static store.
			mCamtalkCgiUtil.setCookie(mCookie);
			mCamtalkCgiUtil.setListener(this);
		}
		setupView();

	}

	private void setupView() {
		repeat_time_setting_radG = (RadioGroup) findViewById(R.id.repeat_times_setting_radG);
		repeat_times_setting_3 = (RadioButton) findViewById(R.id.repeat_times_setting_3);
		repeat_times_setting_5 = (RadioButton) findViewById(R.id.repeat_times_setting_5);
		repeat_times_setting_10 = (RadioButton) findViewById(R.id.repeat_times_setting_10);

		// Any value other than "5" or "10" selects 3; for example, an extra of "7" checks the
		// 3-times button.
		if (this.select_data.equals("5")) {
			repeat_times_setting_5.setChecked(true);
		} else if (this.select_data.equals("10")) {
			repeat_times_setting_10.setChecked(true);
		} else {
			repeat_times_setting_3.setChecked(true);
		}

		// Attached only after the initial check is set, so restoring the saved value does not
		// trigger a send to the device.
		repeat_time_setting_radG.setOnCheckedChangeListener(RepeatTimesSettingOnCheckChangeListener);

	}

	@Override
	public void finish() {
		// Every call to finish, including the default back-button path, returns the current count
		// as an OK result.
		Intent it = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("reRepeat_time", this.select_data);
		it.putExtras(bundle);
		// This intent is used to return data to the previous page

		setResult(RESULT_OK, it);
		super.finish();
	}

	/**
	 * Setting alarm repetition times
	 */
	private RadioGroup.OnCheckedChangeListener RepeatTimesSettingOnCheckChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Shown before sending; it is hidden by the reply, the timeout or an error path.
			showWaitProgressDialog();
			switch (checkedId) {
			case R.id.repeat_times_setting_3:
				select_data = "3";
				break;
			case R.id.repeat_times_setting_5:
				select_data = "5";
				break;
			case R.id.repeat_times_setting_10:
				select_data = "10";
				break;
			// An unknown id leaves select_data as it was, and the previous count is resent.
			default:
				break;
			}
			// The route follows mIp. Both routes pass reRepeat_mode, reOption, the new count and
			// "60" in the same order.
			if (mIp == null) {
				// if mIp is null send dcn
				mRequestId = Freepp.http_kit.sendMessage(mNumber,
						CamtalkDcnUtil.setDcnRemind(mPassword, reRepeat_mode, reOption, select_data, "60"));
			} else {
				// if mIp is not null send lan ip
				mCamtalkCgiUtil.setRemind(reRepeat_mode, reOption, select_data, "60");
			}

		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// if in ip lan
		if (mIp != null) {
			// Re-reads the shared static cookie if it changed while paused, so mCookie matches it
			// again.
			if (mCookie == null || mCookie.equals(CamtalkCgiUtil.getCookie()) == false) {
				mCookie = CamtalkCgiUtil.getCookie();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Teardown mirrors the onCreate branch; the LAN route registered nothing, so nothing is
		// released.
		if (mIp == null) {
			if (mWaitTimeNoticeThread != null) {
				mWaitTimeNoticeThread.stop();
			}
			ProcessGetMessageResults.getInstance().unRegisterListener("DCN", this);
			HttpCallbackManager.getInstance().unReisterUIListener(this);
		}
	}

	public void callBackUIListener(ReqResponse reqResponse) {
		// Only the result for this screen's latest request is handled.
		if (reqResponse.getRequestId().equals(mRequestId)) {
			switch (reqResponse.getResultCode()) {
			// -9999 shows the DCN request-failure dialog; any other non-zero code gives a generic
			// unknown-error toast.
			case -9999:
				hideWaitProgressDialog();
				CamtalkDcnUtil.showDcnRequestFailDialog(this);
				break;
			// 0 means the request was accepted; the timeout clock starts now, while the dialog
			// stays up until the device replies.
			case 0:
				mWaitTimeNoticeThread.start();
				break;
			default:
				hideWaitProgressDialog();
				Toast.makeText(this, getString(R.string.ERROR_CODE_UNKNOWN), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	@Override
	public void processMsg(String type, final PushMessage msg) {
		if (msg == null) {
			Print.i(TAG, "onReceivedMLG : msg is null");
			return;
		}
		if (isFinishing()) {
			Print.d(TAG, "IsFinish bug recive handleMessage");
			return;
		}
		// Only "DCN" messages are handled; the message is cast to DCN and handled on the UI
		// thread.
		if ("DCN".equals(type)) {
			Print.i(TAG, "processMsg : msg is not null");
			mDCN = (DCN) msg;
			this.runOnUiThread(new Runnable() {
				public void run() {
					// Replies from any other device number are ignored, and the dialog then stays
					// up until the timeout hides it.
					if (mNumber.equals(mDCN.srcm)) {
						hideWaitProgressDialog();
						mWaitTimeNoticeThread.stop();
						// Error "0" is success. The data must parse as JSON, and the value under
						// the dcnModule key must itself parse as JSON; otherwise a
						// conversion-failure toast is shown.
						if ("0".equals(mDCN.error)) {
							JSONObject object;

							// remove wake up time thread
							if (mWaitTimeNoticeThread != null) {
								mWaitTimeNoticeThread.stop();
							}
							try {
								object = new JSONObject(mDCN.data);
								// the module payload must be valid JSON
								new JSONObject(object.getString(CamtalkDcnUtil.dcnModule));

								// Compares the static module name rather than a field of the
								// reply; any name other than "remind" shows the not-supported
								// dialog.
								if ("remind".equals(CamtalkDcnUtil.dcnModule)) {
									if ("ackset".equals(mDCN.cmd)) {
										// ackset
									}
								} else {
									showResponseDialog("dcn module NOT supported");
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(), "DCN data convert to JSONObject fail",
										Toast.LENGTH_SHORT).show();
							}
						} else if ("1007".equals(mDCN.error)) {
							Toast.makeText(getApplicationContext(), "DCN parameter error (1007)",
									Toast.LENGTH_LONG).show();
						} else if ("300003".equals(mDCN.error)) {
							// cookie timeout
							CamtalkCgiUtil.showCookieTimeoutDialog(CamtalkFunctionSettingVoicemmsRepeatTimesActivity.this,
									CamtalkFunctionSettingVoicemmsRepeatTimesActivity.this.mNumber, CamtalkFunctionSettingVoicemmsRepeatTimesActivity.this.mIp);
						} else if ("9998".equals(mDCN.error)) {
							// ota upgrade
							CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(CamtalkFunctionSettingVoicemmsRepeatTimesActivity.this,
									CamtalkFunctionSettingVoicemmsRepeatTimesActivity.this.mNumber, CamtalkFunctionSettingVoicemmsRepeatTimesActivity.this.mIp);
						} else {
							Toast.makeText(getApplicationContext(),
									getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN) + "(" + mDCN.error + ")",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}

	}

	@Override
	public void processMsgs(String type, List<PushMessage> msgs) {
	}

	@Override
	public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
		if (isFinishing()) {
			Print.w(TAG, "this activity was finish, so onResponse return;");
			return;
		}

		// Any exception or a status other than 200 counts as a network failure.
		if (response.exception != null || 200 != response.httpResponseCode) {
			// network failure
			Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK, Toast.LENGTH_SHORT).show();
		} else {
			String x_camtalk_session_timeout;
			// Header values are lowercased with Locale.US, so "TRUE" and "true" match alike. A
			// missing header becomes an empty string, which never equals "true".
			List<String> x_camtalk_session_timeout_list = response.httpReqponseHeader.get("x-camtalk-session-timeout");
			if (x_camtalk_session_timeout_list == null) {
				x_camtalk_session_timeout = "";
			} else {
				x_camtalk_session_timeout = x_camtalk_session_timeout_list.get(0).toLowerCase(Locale.US);
			}
			String x_camtalk_ota_upgrade;
			List<String> x_camtalk_ota_upgrade_list = response.httpReqponseHeader.get("x-camtalk-ota-upgrade");
			if (x_camtalk_ota_upgrade_list == null) {
				x_camtalk_ota_upgrade = "";
			} else {
				x_camtalk_ota_upgrade = x_camtalk_ota_upgrade_list.get(0).toLowerCase(Locale.US);
			}
			// session timeout
			if ("true".equals(x_camtalk_session_timeout)) {

				// Drops the helper's cookie before prompting the user about the expired session.
				mCamtalkCgiUtil.setCookie(null);
				CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumber, mIp);
				// ota firmware upgrade
			} else if ("true".equals(x_camtalk_ota_upgrade)) {
				CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this, mNumber, mIp);
			} else {
				// the response content must be valid JSON
				try {
					// The body is only checked to be valid JSON; a parse failure shows the
					// login-failed toast.
					new JSONObject(response.content);
					int requestType = response.requestType;

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
				}
			}
		}
		// Reached on every path past the finishing check, so the wait dialog closes after any LAN
		// response.
		hideWaitProgressDialog();
	}

	private void showWaitProgressDialog() {
		// Created once and reused. It is not cancelable, so the user cannot dismiss it while a
		// request is pending.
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

	private void showResponseDialog(String response) {
		// Unlike the wait dialog, this one can be dismissed by back or an outside touch; it is
		// reused with a new message each time.
		if (mCgiResponseDialog == null) {
			mCgiResponseDialog = new ProgressDialog(this);
			mCgiResponseDialog.setCancelable(true);
			mCgiResponseDialog.setCanceledOnTouchOutside(true);
		}
		mCgiResponseDialog.setMessage(response);
		mCgiResponseDialog.show();
	}
}
