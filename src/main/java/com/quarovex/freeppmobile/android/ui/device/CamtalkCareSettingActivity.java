/*
 * Lets the user switch motion detection on or off for the device identified by the "number" extra,
 * starting from the state in the "data" extra's JSON. Each radio change sends a DCN "set" command
 * through the shared HTTP kit and keeps the returned request id. When the HTTP callback reports
 * that send as accepted, a wait timer starts. A matching "ackset" push message then either
 * finishes with a success toast or shows the error dialog. If the timer fires first, the error
 * dialog is shown. Both listeners are registered in onCreate and removed in onDestroy.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.HttpUICallbackListener;
import com.quarovex.freeppmobile.android.http.ProcessCommonHttpResult;
import com.quarovex.freeppmobile.android.http.ProcessGetMessageResults;
import com.quarovex.freeppmobile.android.http.ProcessMessageListener;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.push.message.DCN;
import com.quarovex.freeppmobile.android.push.message.PushMessage;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.WaitTimeNoticeThread;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CamtalkCareSettingActivity extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener, ProcessMessageListener, HttpUICallbackListener {
	private static final String TAG = CamtalkCareSettingActivity.class
			.getSimpleName();
	private RadioGroup radioGroup;
	private String mNumber;
	private String mPassword;
	private ProgressDialog mWaitSearchResult;
	private WaitTimeNoticeThread mWaitTimeNoticeThread;
	/**
	 * Id of the latest set request; callBackUIListener ignores responses carrying any other id, so
	 * only the most recent toggle is tracked.
	 */
	private String mRequestId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camtalk_care_setting);
		mPassword = getIntent().getStringExtra("password");
		mNumber = getIntent().getStringExtra("number");
		String data = getIntent().getStringExtra("data");
		radioGroup = (RadioGroup) findViewById(R.id.secrite);
		try {
			int result = new JSONObject(data).getInt(
					"motion_detection");
			// A value of 1 or 0 checks the matching button; any other value leaves the group
			// unchecked, and a missing key or invalid JSON leaves it untouched.
			if (1 == result)
				radioGroup.check(R.id.care_operat_open);
			else if (result == 0)
				radioGroup.check(R.id.care_operat_close);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Attached only after the initial check so that restoring the current state does not send
		// a set command.
		radioGroup.setOnCheckedChangeListener(this);
		mWaitSearchResult = new ProgressDialog(this);
		mWaitSearchResult
				.setMessage(getString(R.string.STR_CALL_PROGRESS_TEXT));
		// The wait dialog cannot be dismissed by the user; it closes only on an acknowledgement,
		// an HTTP failure or the timeout.
		mWaitSearchResult.setCanceledOnTouchOutside(false);
		mWaitSearchResult.setCancelable(false);
		mWaitTimeNoticeThread = new WaitTimeNoticeThread();
		mWaitTimeNoticeThread
				.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {
					@Override
					public void wakeUp() {
						// No acknowledgement arrived in time: report the failure
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!isFinishing()) {
									dismissWaitDialog();
									showSetErrorDialog();
								}
							}
						});
					}
				});
		ProcessGetMessageResults.getInstance().registerListener("DCN", this);
		HttpCallbackManager.getInstance().registUIListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the timer here keeps wakeUp from showing a dialog on a destroyed activity.
		mWaitTimeNoticeThread.stop();
		ProcessGetMessageResults.getInstance().unRegisterListener("DCN",
				this);
		HttpCallbackManager.getInstance().unReisterUIListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		DCN dcn = new DCN();
		dcn.password = mPassword;
		dcn.cmd = "set";
		// Both cases differ only in the value sent, as the string "1" or "0"; any other id sends
		// nothing.
		switch (checkedId) {
		case R.id.care_operat_open:
			mWaitSearchResult.show();
			dcn.data = "{\"motion_detection\":\"1\"}";
			mRequestId = Freepp.http_kit.sendMessage(mNumber, dcn);
			break;
		case R.id.care_operat_close:
			mWaitSearchResult.show();
			dcn.data = "{\"motion_detection\":\"0\"}";
			mRequestId = Freepp.http_kit.sendMessage(mNumber, dcn);
			break;
		}
	}

	private void dismissWaitDialog() {
		if (mWaitSearchResult != null) {
			mWaitSearchResult.dismiss();
		}
	}

	private void showSetErrorDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.graffiti_dialog_title)
				.setMessage(getString(R.string.STR_SETTING_FAILED))
				.setPositiveButton(getString(R.string.STR_VALIDATE_OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Either closing the dialog or cancelling it ends the activity, so
								// a failed setting always returns to the caller.
								finish();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).create().show();
	}

	@Override
	public void processMsg(String type, PushMessage msg) {
		Print.i(TAG, "processMsg : msg is back");
		// Push messages can arrive while the activity is closing; they are dropped so that no
		// dialog or toast appears on it.
		if (isFinishing())
			return;
		if (null == msg) {
			Print.i(TAG, "processMsg : msg is null");
		} else if ("DCN".equals(type)) {
			Print.i(TAG, "processMsg : msg is not null");
			final DCN dcn = (DCN) msg;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only an acknowledgement from the configured device with cmd "ackset" ends
					// the wait; stopping the timer first prevents a later timeout error. An error
					// field of "0" means the device applied the setting.
					if (mNumber.equals(dcn.srcm)
							&& "ackset".equals(dcn.cmd)) {
						dismissWaitDialog();
						mWaitTimeNoticeThread.stop();
						if ("0".equals(dcn.error)) {
							Toast.makeText(
									CamtalkCareSettingActivity.this,
									getString(R.string.STR_SETTING_SUCCESSFULL),
									Toast.LENGTH_SHORT).show();
							finish();
						} else {
							showSetErrorDialog();
						}
					}
				}
			});
		}
	}

	/**
	 * Batched messages are not acted on here; only single messages through processMsg drive the
	 * result.
	 */
	@Override
	public void processMsgs(String type, List<PushMessage> msgs) {
	}

	@Override
	public void callBackUIListener(ReqResponse retParam) {
		if (isFinishing()) {
			return;
		} else if (retParam.getRequestId().equals(mRequestId)) {
			switch (retParam.getResultCode()) {
			case 0:
				// The timeout starts only after the send is accepted (code 0), so the wait
				// measures the device's reply time.
				mWaitTimeNoticeThread.start();
				Print.i(TAG, "callBackUIListener : msg is send");
				break;

			default:
				dismissWaitDialog();
				// For codes that isCommonProcessCode accepts, the wait dialog is dismissed but no
				// error dialog is shown here.
				if (!ProcessCommonHttpResult.isCommonProcessCode(retParam
						.getResultCode())) {
					showSetErrorDialog();
				}
				break;
			}
		}
	}
}
