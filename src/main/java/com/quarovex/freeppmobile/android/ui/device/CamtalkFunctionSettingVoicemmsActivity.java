/*
 * Shows and edits a device's "remind" settings (a repeat on/off switch and a repeat-times value)
 * and its "ringbeep_select" alert tone, using one of two transports chosen by the "ip" extra. With
 * no ip it sends DCN messages through Freepp.http_kit, gets an HTTP acknowledgement in
 * callBackUIListener, waits for the pushed DCN reply in processMsg and offers a retry if
 * WaitTimeNoticeThread fires first. With an ip it calls CamtalkCgiUtil, and its replies arrive in
 * onResponse. Both paths fill the same fields and labels, hide the shared wait dialog and fall
 * back to ReLoading on failure. The tone and repeat-times rows open sub-screens whose results come
 * back through onActivityResult.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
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
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDcnUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.WaitTimeNoticeThread;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CamtalkFunctionSettingVoicemmsActivity extends Activity
		implements CamtalkCgiUtil.OnCamtalkCgiResponse, ProcessMessageListener,
		HttpUICallbackListener {

	private static final String TAG = CamtalkFunctionSettingVoicemmsActivity.class
			.getSimpleName();

	private LinearLayout voicemms_alert_tone;
	private LinearLayout voicemms_repeat_times;
	private TextView voicemms_repeat_times_data;
	private TextView voicemms_alert_tone_data;
	private CheckBox checkBox;
	private View voicemms_repeat_times_line;

	/**
	 * Request codes for the two sub-screens; onActivityResult uses them to tell the results apart.
	 */
	private static final int LAUNCH_REPEAT_TIME = 0;
	private static final int LAUNCH_BEEP_TONE = 1;

	/**
	 * Created only in CGI mode (ip present), so it stays null in DCN mode.
	 */
	private CamtalkCgiUtil mCamtalkCgiUtil;
	private String mIp;
	private String mCookie;
	/**
	 * CGI replies expected in the current round (response_num) and the position of the next one
	 * (response_counter); onResponse hides the wait dialog once they are equal.
	 */
	private int response_counter;
	private int response_num;

	/**
	 * Fixed option value sent with every remind change.
	 */
	private String reOption = "1";
	/**
	 * Filled from the device's remind reply; setupRemindView and the checkbox listener read and
	 * update them.
	 */
	private String reRepeat_mode;
	private String reRepeat_time;
	private String reRepeat_period;

	/**
	 * Filled from the ringbeep_select reply and passed to the tone sub-screen.
	 */
	private String rsRingtone;
	private String rsBeeptone;

	private String mNumber;

	/**
	 * 20-second limit for a DCN reply after the send was accepted; when it passes, wakeUp shows
	 * the reload prompt.
	 */
	private static final long WAIT_CAMTALK_RESPONSE = 20 * 1000;

	/**
	 * Id of the latest DCN send; callBackUIListener ignores acknowledgements for any other id, so
	 * each new send replaces the one being tracked.
	 */
	private String mRequestId;
	private String mPassword;

	private WaitTimeNoticeThread mWaitTimeNoticeThread;

	private ProgressDialog mResponseDialog;

	private DCN mDCN;

	public static String ACTION_DCN_SETTING = "action.dcn.setting";

	private ProgressDialog mWaitProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A null ip selects the DCN transport for the whole life of the activity.
		mIp = getIntent().getStringExtra("ip");
		mCookie = CamtalkCgiUtil.getCookie();
		mNumber = getIntent().getStringExtra("number");
		mPassword = getIntent().getStringExtra("pawd");
		// The timer and both listener registrations exist only in DCN mode, and onDestroy undoes
		// them under the same check.
		if (mIp == null) {
			mWaitTimeNoticeThread = new WaitTimeNoticeThread();
			mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
			mWaitTimeNoticeThread
					.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {
						@Override
						public void wakeUp() {
							// wakeUp runs off the UI thread, so dialogs are shown through
							// runOnUiThread, and only if the activity is not closing.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!isFinishing()) {
										hideWaitProgressDialog();
										CamtalkFunctionSettingVoicemmsActivity.this
												.ReLoading();
									}
								}
							});
						}
					});
			ProcessGetMessageResults.getInstance().registerListener(
					"DCN", this);
			HttpCallbackManager.getInstance().registUIListener(this);
		} else {
			mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
			mCamtalkCgiUtil.setCookie(mCookie);
			mCamtalkCgiUtil.setListener(this);
		}

		showWaitProgressDialog();
		setContentView(R.layout.camtalk_function_setting_voicemms);
		setupView();

		// One DCN message asks for both the remind and ringbeep_select modules. In CGI mode only
		// getRemind is sent; its reply starts getRingbeepSelect, so two replies are expected.
		if (mIp == null) {
			mRequestId = Freepp.http_kit.sendMessage(mNumber,
					CamtalkDcnUtil.getDcn(mPassword, "remind",
							"ringbeep_select"));
		} else {
			response_num = 2;
			response_counter = 1;
			mCamtalkCgiUtil.getRemind();
		}

	}

	/**
	 * Before any data arrives, the checkbox state from the layout decides whether the repeat-times
	 * row and its divider are visible.
	 */
	private void setupView() {
		voicemms_alert_tone = (LinearLayout) findViewById(R.id.camtalk_function_setting_voicemms_alert_tone);
		voicemms_repeat_times = (LinearLayout) findViewById(R.id.camtalk_function_setting_voicemms_repeat_times);
		voicemms_repeat_times_line = (View) findViewById(R.id.camtalk_function_setting_voicemms_repeat_times_line);
		voicemms_repeat_times_data = (TextView) findViewById(R.id.camtalk_function_setting_voicemms_repeat_times_data);
		voicemms_alert_tone_data = (TextView) findViewById(R.id.camtalk_function_setting_voicemms_alert_tone_data);
		checkBox = (CheckBox) findViewById(R.id.checkbox_setting);
		if (checkBox.isChecked()) {
			voicemms_repeat_times.setVisibility(View.VISIBLE);
			voicemms_repeat_times_line.setVisibility(View.VISIBLE);
		} else {
			voicemms_repeat_times.setVisibility(View.GONE);
			voicemms_repeat_times_line.setVisibility(View.GONE);
		}
	}

	/**
	 * A mode of "1" means repeat on and any other value means off. The click listeners are
	 * attached here, after the first remind data has loaded, so the controls do nothing before
	 * that; each later load attaches them again.
	 */
	private void setupRemindView(String Repeat_mode, String Repeat_time) {
		if (Repeat_mode.equals("1")) {
			checkBox.setChecked(true);
			voicemms_repeat_times.setVisibility(View.VISIBLE);
			voicemms_repeat_times_line.setVisibility(View.VISIBLE);
		} else {
			checkBox.setChecked(false);
			voicemms_repeat_times.setVisibility(View.GONE);
			voicemms_repeat_times_line.setVisibility(View.GONE);
		}
		voicemms_repeat_times_data.setText(Repeat_time);
		checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// By the time onClick runs the click has already toggled the checkbox, so
				// isChecked gives the new state and setChecked only keeps it.
				showWaitProgressDialog();

				if (checkBox.isChecked()) {
					checkBox.setChecked(true);
					voicemms_repeat_times.setVisibility(View.VISIBLE);
					voicemms_repeat_times_line.setVisibility(View.VISIBLE);
					reRepeat_mode = "1";
				} else {
					checkBox.setChecked(false);
					voicemms_repeat_times.setVisibility(View.GONE);
					voicemms_repeat_times_line.setVisibility(View.GONE);
					reRepeat_mode = "0";
				}
				// Sends the new mode with the current repeat time and a fixed period of "60". The
				// CGI path expects a single reply (num=1, counter=1), which hides the dialog.
				if (mIp == null) {
					mRequestId = Freepp.http_kit.sendMessage(mNumber,
							CamtalkDcnUtil.setDcnRemind(mPassword, reRepeat_mode,
									reOption, reRepeat_time, "60"));
				} else {
					response_num = 1;
					response_counter = 1;
					mCamtalkCgiUtil.setRemind(reRepeat_mode, reOption,
							reRepeat_time, "60");
				}
			}
		});
		voicemms_alert_tone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tone screen gets the current tone values and the connection data, so it
				// works with the same transport.
				Intent it = new Intent();
				it.setClass(CamtalkFunctionSettingVoicemmsActivity.this,
						CamtalkFunctionSettingVoicemmsToneActivity.class);
				it.putExtra("beeptone", rsBeeptone);
				it.putExtra("ringtone", rsRingtone);
				it.putExtra("number", mNumber);
				it.putExtra("ip", mIp);
				it.putExtra("cookie", mCookie);
				it.putExtra("pawd", mPassword);
				startActivityForResult(it, LAUNCH_BEEP_TONE);
			}
		});
		voicemms_repeat_times.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.setClass(CamtalkFunctionSettingVoicemmsActivity.this,
						CamtalkFunctionSettingVoicemmsRepeatTimesActivity.class);
				it.putExtra("repeat_times", reRepeat_time);
				it.putExtra("repeat_mode", reRepeat_mode);
				it.putExtra("number", mNumber);
				it.putExtra("ip", mIp);
				it.putExtra("cookie", mCookie);
				it.putExtra("pawd", mPassword);
				startActivityForResult(it, LAUNCH_REPEAT_TIME);
			}
		});

	}

	private int getBeeptoneStringResourceID(String beeptone) {
		int resultID = R.string.CAMTALK_STR_FUNCTION_SETTING_DING;
		return resultID;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		Bundle bundle;
		// Results from other request codes and any result other than RESULT_OK are ignored.
		if (requestCode == LAUNCH_REPEAT_TIME || requestCode == LAUNCH_BEEP_TONE) {
			if (resultCode != RESULT_OK) {
				return;
			} else {
				bundle = data.getExtras();
				switch (requestCode) {
				case LAUNCH_REPEAT_TIME:
					// Only local state and the label change here; no request is sent from this
					// screen.
					reRepeat_time = bundle.getString("reRepeat_time");
					voicemms_repeat_times_data.setText(reRepeat_time);
					break;
				case LAUNCH_BEEP_TONE:
					rsBeeptone = bundle.getString("rsBeeptone");
					voicemms_alert_tone_data
							.setText(getBeeptoneStringResourceID(rsBeeptone));
					break;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// In CGI mode this picks up a changed shared cookie so later sub-screens are given the
		// current one; the mCamtalkCgiUtil instance is not updated here.
		if (mIp != null && (mCookie == null || !mCookie.equals(CamtalkCgiUtil.getCookie()))) {
			mCookie = CamtalkCgiUtil.getCookie();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mIp == null) {
			if (mWaitTimeNoticeThread != null) {
				mWaitTimeNoticeThread.stop();
			}
			ProcessGetMessageResults.getInstance().unRegisterListener(
					"DCN", this);
			HttpCallbackManager.getInstance().unReisterUIListener(this);
		}
	}

	@Override
	public void callBackUIListener(ReqResponse reqResponse) {
		// -9999 means the send failed; 0 means it was accepted, and the timer then waits for the
		// pushed reply; any other code ends the wait with a toast.
		if (reqResponse.getRequestId().equals(mRequestId)) {
			switch (reqResponse.getResultCode()) {
			case -9999:
				hideWaitProgressDialog();
				CamtalkDcnUtil.showDcnRequestFailDialog(this);
				break;
			case 0:
				mWaitTimeNoticeThread.start();
				break;
			default:
				hideWaitProgressDialog();
				Toast.makeText(this,
						getString(R.string.ERROR_CODE_UNKNOWN),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	@Override
	public void processMsg(String type, PushMessage msg) {
		// A null message or a closing activity ends handling before anything is stored.
		if (msg == null) {
			Print.i(TAG, "onReceivedMLG : msg is null");
			return;
		} else if (isFinishing()) {
			Print.d(TAG, "IsFinish bug recive handleMessage");
			return;
		}
		if ("DCN".equals(type)) {
			Print.i(TAG, "processMsg : msg is not null");
			// Stored in a field and then read on the UI thread by the runnable.
			mDCN = (DCN) msg;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Only replies from this device's number are handled; others leave the dialog
					// and timer running.
					if (mNumber.equals(mDCN.srcm)) {
						mWaitTimeNoticeThread.stop();
						// "0" is success. "1007", "300003" (cookie timeout dialog) and "9998"
						// (upgrade dialog) have their own handling, and any other code is shown in
						// a toast. Every matched reply ends by hiding the wait dialog.
						if ("0".equals(mDCN.error)) {
							if (mWaitTimeNoticeThread != null) {
								mWaitTimeNoticeThread.stop();
							}
							JSONObject jo;
							try {
								jo = new JSONObject(mDCN.data);
								// An "ackget" reply carries values to show; an "ackset" reply for
								// the same module needs nothing.
								if (jo.has("remind")) {
									if ("ackget".equals(mDCN.cmd)) {
										JSONObject dcnModuleData = new JSONObject(
												jo.getString("remind"));
										reRepeat_mode = dcnModuleData.getString("repeat_mode");
										reRepeat_time = dcnModuleData.getString("repeat_time");
										reRepeat_period = dcnModuleData.getString("repeat_period");
										setupRemindView(reRepeat_mode,
												reRepeat_time);
									} else if ("ackset".equals(mDCN.cmd)) {
										// a set acknowledgement needs no view update
									}
								}
								// Checked separately, so a single reply can fill both the remind
								// view and the tone label.
								if (jo.has("ringbeep_select")
										&& "ackget".equals(mDCN.cmd)) {
									JSONObject dcnModuleData = new JSONObject(
											jo.getString("ringbeep_select"));
									rsRingtone = dcnModuleData.getString("ringtone");
									rsBeeptone = dcnModuleData.getString("beeptone");
									voicemms_alert_tone_data
											.setText(getBeeptoneStringResourceID(rsBeeptone));
								}
							} catch (JSONException e) {
								// A parse failure still falls through to the dialog hide below, so
								// the screen is not left blocked.
								e.printStackTrace();
								Toast.makeText(
										getApplicationContext(),
										"DCN data convert to JSONObject fail",
										Toast.LENGTH_SHORT).show();
							}
						} else if ("1007".equals(mDCN.error)) {
							Toast.makeText(getApplicationContext(),
									"DCN parameter error (1007)",
									Toast.LENGTH_LONG).show();
						} else if ("300003".equals(mDCN.error)) {
							CamtalkCgiUtil
									.showCookieTimeoutDialog(
											CamtalkFunctionSettingVoicemmsActivity.this,
											mNumber, mIp);
						} else if ("9998".equals(mDCN.error)) {
							CamtalkCgiUtil
									.showOtaUpgradeDialogToDeviceInfo(
											CamtalkFunctionSettingVoicemmsActivity.this,
											mNumber, mIp);
						} else {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN)
											+ "(" + mDCN.error + ")",
									Toast.LENGTH_SHORT).show();
						}
						hideWaitProgressDialog();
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
		String timeoutStr;
		String upgradeStr;
		if (isFinishing()) {
			Print.w(TAG, "this activity was finish, so onResponse return;");
		} else {
			// Success needs no exception and HTTP 200. The session-timeout and OTA-upgrade headers
			// are checked before the body, and either one stops the body from being parsed.
			if (response.exception == null && 200 == response.httpResponseCode) {
				List<String> timeoutStrs = null;
				timeoutStrs = response.httpReqponseHeader
						.get("x-camtalk-session-timeout");
				// Only the first header value is used, lowercased, so "TRUE" also matches; a
				// missing header gives "", which never matches.
				timeoutStr = timeoutStrs == null ? "" : timeoutStrs.get(0)
						.toLowerCase(Locale.US);
				List<String> upgradeStrs = null;
				upgradeStrs = response.httpReqponseHeader
						.get("x-camtalk-ota-upgrade");
				upgradeStr = upgradeStrs == null ? "" : upgradeStrs.get(0)
						.toLowerCase(Locale.US);
				if ("true".equals(timeoutStr)) {
					// Clears the expired cookie before the timeout dialog so it is not sent again.
					mCamtalkCgiUtil.setCookie(null);
					CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumber, mIp);
				} else if ("true".equals(upgradeStr)) {
					CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this,
							mNumber, mIp);
				} else {
					try {
						final JSONObject jo = new JSONObject(response.content);
						switch (response.requestType) {
						case 18:
							// Type 18 is the remind reply. The ringbeep request goes out before
							// parsing, so it is still sent if this body fails to parse.
							mCamtalkCgiUtil.getRingbeepSelect();
							reRepeat_mode = jo.getString("repeat_mode");
							reRepeat_time = jo.getString("repeat_time");
							reRepeat_period = jo.getString("repeat_period");
							setupRemindView(reRepeat_mode, reRepeat_time);
							break;
						// Type 20 is the ringbeep_select reply; any other type is parsed but
						// changes nothing.
						case 20:
							rsBeeptone = jo.getString("beeptone");
							rsRingtone = jo.getString("ringtone");
							voicemms_alert_tone_data
									.setText(getBeeptoneStringResourceID(rsBeeptone));
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(this, R.string.STR_LOGIN_FAILED,
								Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				// On failure the counter jumps to the expected count so the dialog is hidden at
				// once. Example: during a load (num=2, counter=1), a failed first reply sets the
				// counter to 2, which equals num, so the dialog is dismissed.
				Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK,
						Toast.LENGTH_SHORT).show();
				ReLoading();
				response_counter = response_num;
			}
			// Timeout and upgrade replies also count. Example: during a load, the first reply
			// raises the counter from 1 to 2, and the second reply finds 2 == 2 and hides the
			// dialog.
			if (response_counter == response_num) {
				hideWaitProgressDialog();
			} else {
				response_counter++;
			}
		}
	}

	/**
	 * Built once, cannot be cancelled by the user and is reused by every wait.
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

	private void showResponseDialog(String response) {
		if (mResponseDialog == null) {
			mResponseDialog = new ProgressDialog(this);
			mResponseDialog.setCancelable(true);
			mResponseDialog.setCanceledOnTouchOutside(true);
		}
		mResponseDialog.setMessage(response);
		mResponseDialog.show();
	}

	/**
	 * Retry repeats onCreate's initial load for the current transport; cancel only closes the
	 * prompt, so the screen stays without data.
	 */
	private void ReLoading() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.CAMTALK_STR_LOAD_FAILURE);
		builder.setPositiveButton(R.string.CAMTALK_STR_LOAD_RETRY,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// sent request again
						showWaitProgressDialog();
						if (mIp == null) {
							mRequestId = Freepp.http_kit.sendMessage(mNumber,
									CamtalkDcnUtil.getDcn(mPassword, "remind",
											"ringbeep_select"));
						} else {
							response_num = 2;
							response_counter = 1;
							mCamtalkCgiUtil.getRemind();
						}
						dialog.cancel();
					}
				});
		builder.setNegativeButton(R.string.CAMTALK_STR_LOAD_CANCEL,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();
	}
}
