/*
 * Lets the user pick one of three ringing modes for a device and sends the choice to it, showing a
 * blocking progress dialog until a reply arrives. The "ip" extra picks the route once in onCreate.
 * With an IP, the request goes through CamtalkCgiUtil and the reply arrives in onResponse. Without
 * one, a DCN message is sent through Freepp.http_kit. callBackUIListener then matches the server
 * acknowledgement by request id and starts a 20-second timer, and processMsg handles the device's
 * DCN reply. On finish, the caller gets the last chosen option as the result.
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

public class CamtalkFunctionSettingAnswerRingingModeActivity extends Activity
		implements CamtalkCgiUtil.OnCamtalkCgiResponse, ProcessMessageListener,
		HttpUICallbackListener {
	private static final String TAG = CamtalkFunctionSettingAnswerRingingModeActivity.class
			.getSimpleName();

	/**
	 * 20 * 1000 = 20000 ms, so the timeout toast appears 20 seconds after the server accepts a DCN
	 * request if no reply has come.
	 */
	private static final long WAIT_CAMTALK_RESPONSE = 20 * 1000;

	/**
	 * Holds the id returned by sendMessage; callBackUIListener ignores any response carrying
	 * another id.
	 */
	private String mRequestId;
	/**
	 * Null selects the DCN push route and non-null the direct CGI route; onResume and onDestroy
	 * branch on it the same way.
	 */
	private String mIp;
	private String mCookie;
	private String mNumber;
	private String mPassword;
	private DCN mDCN;
	private ProgressDialog mWaitProgressDialog;
	private WaitTimeNoticeThread mWaitTimeNoticeThread;

	private RadioButton ringing_mode1, ringing_mode2, ringing_mode3;

	private RadioGroup rining_mode_setting_radG;

	/**
	 * The four ring mode values come from the launching intent; rmOption is "0", "1" or "2", and
	 * the other three are passed unchanged with every request.
	 */
	private String rmOption;
	private String rmStart;
	private String rmStop;
	private String rmCameraEnable;

	public static String ACTION_DCN_SETTING = "action.dcn.setting";

	private CamtalkCgiUtil mCamtalkCgiUtil;
	private ProgressDialog mCgiResponseDialog;

	/**
	 * The button is checked in setupView before this listener is attached, so only user changes
	 * send a request.
	 */
	private RadioGroup.OnCheckedChangeListener RingModeSettingOnCheckChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			// The dialog is shown before sending and hidden by a failed server response, the
			// timeout, a DCN reply from this device or onResponse.
			showWaitProgressDialog();
			// An unknown id leaves rmOption at its previous value, and that value is still sent.
			switch (checkedId) {
			case R.id.ringing_mode_setting_1:
				rmOption = "0";
				break;
			case R.id.ringing_mode_setting_2:
				rmOption = "1";
				break;
			case R.id.ringing_mode_setting_3:
				rmOption = "2";
				break;
			}

			// Without a local IP the setting goes through the DCN push channel
			if (mIp == null ) {
				// The returned id is kept so the matching server response can be picked out in
				// callBackUIListener.
				mRequestId = Freepp.http_kit.sendMessage(mNumber,
						CamtalkDcnUtil.setDcnRingmodeSetting(mPassword,
								rmOption, rmStart, rmStop, rmCameraEnable));
			} else {
				// The device's answer is delivered to onResponse through the listener set in
				// onCreate.
				mCamtalkCgiUtil.setRingmodeSetting(rmOption, rmStart, rmStop,
						rmCameraEnable);
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camtalk_function_setting_answer_ringing_mode);

		Intent it = getIntent();
		
		rmOption = it.getStringExtra("option");
		rmStart = it.getStringExtra("start");
		rmStop = it.getStringExtra("stop");
		rmCameraEnable = it.getStringExtra("camera_enable");
		mIp = getIntent().getStringExtra("ip");
		// Copies the shared cookie kept by CamtalkCgiUtil at creation time; onResume refreshes
		// this copy.
		mCookie = CamtalkCgiUtil.getCookie();

		mNumber = getIntent().getStringExtra("number");
		mPassword = getIntent().getStringExtra("pawd");

		// The listener registrations made here are undone in onDestroy under the same mIp == null
		// test.
		if (mIp == null) {
			// The timer is created but not started; it starts only when the server accepts the
			// request with result code 0.
			mWaitTimeNoticeThread = new WaitTimeNoticeThread();
			mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
			mWaitTimeNoticeThread
					.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {
						@Override
						public void wakeUp() {
							// wakeUp may be called off the UI thread, so the dialog and toast are
							// posted to it.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!isFinishing()) {
										hideWaitProgressDialog();
										Toast.makeText(
												CamtalkFunctionSettingAnswerRingingModeActivity.this,
												getString(R.string.STR_INTERACTIVE_TIMEOUT),
												Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					});

			ProcessGetMessageResults.getInstance().registerListener("DCN", this);
			HttpCallbackManager.getInstance().registUIListener(this);
		} else {
			mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
			mCamtalkCgiUtil.setCookie(mCookie);
			mCamtalkCgiUtil.setListener(this);
		}

		// Runs after the extras are read because setupView reads rmOption.
		setupView();
	}

	private void setupView() {

		ringing_mode1 = (RadioButton) findViewById(R.id.ringing_mode_setting_1);
		ringing_mode2 = (RadioButton) findViewById(R.id.ringing_mode_setting_2);
		ringing_mode3 = (RadioButton) findViewById(R.id.ringing_mode_setting_3);
		rining_mode_setting_radG = (RadioGroup) findViewById(R.id.ringing_mode_setting);

        // rmOption must be non-null here; any value other than "0" or "1", for example "2", checks
        // the third button.
        if(rmOption.equals("0")){
            ringing_mode1.setChecked(true);
        }else if(rmOption.equals("1")){
            ringing_mode2.setChecked(true);
        }else{
            ringing_mode3.setChecked(true);
        }
		
		rining_mode_setting_radG
				.setOnCheckedChangeListener(RingModeSettingOnCheckChangeListener);

	}


    /**
     * Returns the latest rmOption under "rmOption" with RESULT_OK whether or not the device
     * confirmed it; picking the third button returns "2".
     */
    @Override
    public void finish() {
        Intent it = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("rmOption", rmOption);
        it.putExtras(bundle);
        this.setResult(RESULT_OK, it);
        super.finish();
    }
	@Override
	protected void onResume() {
		super.onResume();
		// Only the CGI route uses a cookie; the field is updated when the shared cookie changed
		// while this screen was away.
		if (mIp != null) {
			if (mCookie == null || !mCookie.equals(CamtalkCgiUtil.getCookie())) {
				mCookie = CamtalkCgiUtil.getCookie();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mIp == null) {
			if (mWaitTimeNoticeThread != null) {
				mWaitTimeNoticeThread.stop();
			}

			ProcessGetMessageResults.getInstance().unRegisterListener("DCN",
					this);
			HttpCallbackManager.getInstance().unReisterUIListener(this);
		}
	}

	@Override
	public void callBackUIListener(ReqResponse reqResponse) {
		// The callback manager is shared, so responses to other requests are skipped by the id
		// check.
		if (reqResponse.getRequestId().equals(mRequestId)) {
			switch (reqResponse.getResultCode()) {
			// Code 0 means the server took the message; timing starts here, so the 20 seconds
			// cover only the wait for the device.
			case 0:
				mWaitTimeNoticeThread.start();
				break;
			case -9999:
				hideWaitProgressDialog();
				CamtalkDcnUtil.showDcnRequestFailDialog(this);
				break;
			default:
				hideWaitProgressDialog();
				Toast.makeText(this, getString(R.string.ERROR_CODE_UNKNOWN),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	@Override
	public void processMsg(final String type, final PushMessage msg) {
		// Null messages and messages arriving while finishing are logged and dropped before the
		// type is checked.
		if (msg == null) {
			Print.i(TAG, "onReceivedMLG : msg is null");
		} else if (isFinishing()) {
			Print.d(TAG, "IsFinish bug recive handleMessage");
		} else if ("DCN".equals(type)) {
			Print.i(TAG, "processMsg : msg is not null");
			mDCN = (DCN) msg;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// DCN messages from other numbers are ignored and leave the dialog showing.
					if (mNumber.equals(mDCN.srcm)) {
						hideWaitProgressDialog();
						mWaitTimeNoticeThread.stop();

						// "0" is success; "1007", "300003" and "9998" each get their own handling;
						// any other code shows a toast with the code in brackets, for example
						// "(500)".
						if ("0".equals(mDCN.error)) {
							if (mWaitTimeNoticeThread != null) {
								mWaitTimeNoticeThread.stop();
							}
							try {
								// A missing module key makes getString throw JSONException, which
								// ends in the conversion-failure toast.
								JSONObject jo = new JSONObject(mDCN.data);
								// Parsed only to validate the module payload
								new JSONObject(
										jo.getString(CamtalkDcnUtil.dcnModule));

								if ("ringmode_setting"
										.equals(CamtalkDcnUtil.dcnModule)) {
									String cmd = mDCN.cmd;
									if ("ackset".equals(cmd)) {
										
									}
								} else {
									showResponseDialog("dcn module NOT supported");
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(),
										"DCN data convert to JSONObject fail",
										Toast.LENGTH_SHORT).show();
							}
						} else if ("1007".equals(mDCN.error)) {
							Toast.makeText(getApplicationContext(),
									"DCN parameter error (1007)",
									Toast.LENGTH_LONG).show();
						} else if ("300003".equals(mDCN.error)) {
							CamtalkCgiUtil.showCookieTimeoutDialog(
									CamtalkFunctionSettingAnswerRingingModeActivity.this,
									mNumber, mIp);
						} else if ("9998".equals(mDCN.error)) {
							CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(
									CamtalkFunctionSettingAnswerRingingModeActivity.this,
									mNumber, mIp);
						} else {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN)
											+ "(" + mDCN.error + ")",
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
		// A reply arriving after the screen started closing is dropped without touching the
		// dialog.
		if (isFinishing()) {
			Print.w(TAG, "this activity was finish, so onResponse return;");
			return;
		}

		// Only a 200 with no exception is read; for each header, the first value is lowercased,
		// and a missing header becomes "".
		if (response.exception == null && 200 == response.httpResponseCode) {
			List<String> timeoutStrs = response.httpReqponseHeader
					.get("x-camtalk-session-timeout");
			String timeout = (timeoutStrs == null ? "" : timeoutStrs.get(0)
					.toLowerCase(Locale.US));

			List<String> upgradeStrs = response.httpReqponseHeader
					.get("x-camtalk-ota-upgrade");
			String upgrade = (upgradeStrs == null ? "" : upgradeStrs.get(0)
					.toLowerCase(Locale.US));

			// The session-timeout header wins over the upgrade header; clearing the util's cookie
			// makes the next request go out without the expired session.
			if ("true".equals(timeout)) {
				mCamtalkCgiUtil.setCookie(null);
				CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumber, mIp);
			} else if ("true".equals(upgrade)) {
				CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this, mNumber,
						mIp);
			} else {
				try {
					// Parsed only to validate the response content
					new JSONObject(response.content);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(CamtalkFunctionSettingAnswerRingingModeActivity.this,
							R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT)
							.show();
				} 
			}
		} else {
			Toast.makeText(CamtalkFunctionSettingAnswerRingingModeActivity.this,
					R.string.STR_MMS_CREATE_CONV_NO_NETWORK, Toast.LENGTH_SHORT)
					.show();
		}

		// Reached on every non-finishing path, so the wait dialog closes whatever the outcome.
		hideWaitProgressDialog();
	}

	/**
	 * Created once and reused; it is not cancelable, so it stays until the code hides it.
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
	 * One dialog is reused and its message replaced on each call; unlike the wait dialog, the user
	 * can dismiss it.
	 */
	private void showResponseDialog(String response) {
		if (mCgiResponseDialog == null) {
			mCgiResponseDialog = new ProgressDialog(this);
			mCgiResponseDialog.setCancelable(true);
			mCgiResponseDialog.setCanceledOnTouchOutside(true);
		}
		mCgiResponseDialog.setMessage(response);
		mCgiResponseDialog.show();
	}
}
