/*
 * Lets the user view and change a camera's record/picture surveillance settings, reaching the
 * device either by CGI over a known IP or, when no IP is passed, by DCN push messages sent through
 * Freepp.http_kit. Loading runs in two steps: the USB disk state is queried first, and
 * surveillance settings are fetched only when usb_disk_on is "1". The sur* fields then hold the
 * whole settings record. Every edit rewrites one field and resends the full record. A shared wait
 * dialog blocks input while a request is pending, and on the DCN path it also decides whether a
 * late push reply is still accepted.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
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
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDcnUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.WaitTimeNoticeThread;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CamtalkFunctionSettingRecordpictureActivity extends BaseActivity
		implements View.OnClickListener, CamtalkCgiUtil.OnCamtalkCgiResponse, ProcessMessageListener, HttpUICallbackListener {

	private static final String TAG = CamtalkFunctionSettingRecordpictureActivity.class.getSimpleName();

	/**
	 * Timeout for a DCN reply in milliseconds: 20 * 1000 = 20000, so 20 seconds.
	 */
	private static final long WAIT_CAMTALK_RESPONSE = 20 * 1000;
	/**
	 * Created lazily and reused; whether it is showing doubles as the "request still pending" flag
	 * checked in processMsg.
	 */
	private ProgressDialog mWaitProgressDialog;
	private ProgressDialog mCgiResponseDialog;
	private ProgressDialog mDcnResponseDialog;
	/**
	 * Exists only on the DCN path, so it stays null when an IP was given.
	 */
	private WaitTimeNoticeThread mWaitTimeNoticeThread;

	/**
	 * Chooses the transport for every later write: true sends DCN messages, false calls
	 * mCamtalkCgiUtil.
	 */
	private boolean isDcn;
	private String mNumber;
	private String mPassword;
	/**
	 * Id of the most recent DCN send; callBackUIListener ignores responses whose id differs, so
	 * only the latest send is tracked.
	 */
	private String mRequestId;
	private DCN mDCN;

	private String mIp;
	/**
	 * Taken from CamtalkCgiUtil.getCookie() and forwarded to the child settings screens through
	 * their intents.
	 */
	private String cookie;
	private CamtalkCgiUtil mCamtalkCgiUtil;

	private CheckBox rpActive;

	private View rpSwitchView;
	private View rpSwitchRecord;
	private View rpSwitchPicture;
	private View rpCheckRecord;
	private View rpCheckPicture;
	private View rpRecordSchedule;
	private View rpPictureSchedule;
	private View rpPictureView;
	private View rpRecordView;
	private View rpPictureIntervalView;
	private TextView rpPictureIntervalNum;

	/**
	 * Current surveillance settings kept as the device's strings and JSON arrays, because each
	 * write sends all of them back together.
	 */
	private String surEnable;
	private String surMode;
	private String surPhoto_sec;
	private String surRecord_min;
	private String surSchedule;
	private String surSchedule_t;
	private JSONArray surWtable;
	private JSONArray surPtable;

	/**
	 * Binds the views, then picks CGI or DCN from the "ip" extra and starts the USB query with the
	 * wait dialog shown.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camtalk_function_setting_recordpicture);

		rpActive = (CheckBox) findViewById(R.id.camtalk_rp_on);

		rpCheckRecord = findViewById(R.id.camtalk_rp_check_r);
		rpCheckPicture = findViewById(R.id.camtalk_rp_check_p);

		rpSwitchView = findViewById(R.id.camtalk_rp_switch_view);

		rpSwitchRecord = findViewById(R.id.camtalk_rp_switch_r);
		rpSwitchRecord.setOnClickListener(this);
		rpSwitchPicture = findViewById(R.id.camtalk_rp_switch_p);
		rpSwitchPicture.setOnClickListener(this);

		rpRecordView = findViewById(R.id.camtalk_rp_record_view);
		rpPictureView = findViewById(R.id.camtalk_rp_picture_view);
		rpPictureIntervalView = findViewById(R.id.camtalk_rp_interval);
		rpPictureIntervalNum = (TextView) findViewById(R.id.camtalk_rp_interval_num);
		rpPictureIntervalView.setOnClickListener(this);
		rpRecordSchedule = findViewById(R.id.camtalk_rp_record_schedule);
		rpRecordSchedule.setOnClickListener(this);
		rpPictureSchedule = findViewById(R.id.camtalk_rp_picture_schedule);
		rpPictureSchedule.setOnClickListener(this);

		mIp = getIntent().getStringExtra("ip");
		cookie = CamtalkCgiUtil.getCookie();
		mNumber = getIntent().getStringExtra("number");
		mPassword = getIntent().getStringExtra("pawd");

		// Without an IP the device is reached through DCN push messages instead of CGI
		if (mIp == null) {
			isDcn = true;

			// The thread is only started once the DCN send is accepted (result code 0 in
			// callBackUIListener); its wake-up means no reply came within 20 s.
			mWaitTimeNoticeThread = new WaitTimeNoticeThread();
			mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
			mWaitTimeNoticeThread.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {
				@Override
				public void wakeUp() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The timeout can fire after the user has left, so the reload prompt
							// is skipped for a finishing activity.
							if (!isFinishing()) {
								hideWaitProgressDialog();
								ReLoading();
							}
						}
					});
				}
			});

			// Registered only on this path, and onDestroy unregisters under the same mIp == null
			// test.
			ProcessGetMessageResults.getInstance().registerListener("DCN", this);
			HttpCallbackManager.getInstance().registUIListener(this);
			// Step one of loading over DCN: ask for the "usbdisk" module, and processMsg continues
			// with "surveillance" if a disk is present.
			mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "usbdisk"));
		} else {
			isDcn = false;
			// CGI path: replies arrive in onResponse, where requestType selects the step.
			mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
			mCamtalkCgiUtil.setCookie(cookie);
			mCamtalkCgiUtil.setListener(this);
			mCamtalkCgiUtil.getUsbInfor();
		}

		showWaitProgressDialog();
	}

	/**
	 * Handles every CGI reply. Transport failures and session/OTA headers are dealt with before
	 * the body is parsed as JSON.
	 */
	@Override
	public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
		if (isFinishing()) {
			Print.w(TAG, "this activity was finish, so onResponse return;");
			return;
		}

		// Any exception or any non-200 status offers the reload prompt instead of parsing the
		// body.
		if (response.exception != null || 200 != response.httpResponseCode) {
			ReLoading();
			hideWaitProgressDialog();
			return;
		}

		String timeoutStr;
		// Only the first value of each header is used, lowercased with Locale.US, so "TRUE"
		// matches too; a missing header becomes "" and counts as false.
		List<String> timeoutStrs = response.httpReqponseHeader.get("x-camtalk-session-timeout");
		if (timeoutStrs == null) {
			timeoutStr = "";
		} else {
			timeoutStr = timeoutStrs.get(0).toLowerCase(Locale.US);
		}

		String upgradeStr;
		List<String> upgradeStrs = response.httpReqponseHeader.get("x-camtalk-ota-upgrade");
		if (upgradeStrs == null) {
			upgradeStr = "";
		} else {
			upgradeStr = upgradeStrs.get(0).toLowerCase(Locale.US);
		}

		// An expired session drops the stored cookie and hands off to the shared timeout dialog;
		// the session check runs before the upgrade check.
		if ("true".equals(timeoutStr)) {
			mCamtalkCgiUtil.setCookie(null);
			CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumber, mIp);
			hideWaitProgressDialog();
			return;
		}
		
		if ("true".equals(upgradeStr)) {
			CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this, mNumber, mIp);
			hideWaitProgressDialog();
			return;
		}
		
		JSONObject jo;
		try {
			jo = new JSONObject(response.content);
			switch (response.requestType) {
			case 3: // USB info

				// Step one done: a present disk enables the switch and chains into the settings
				// read, leaving the wait dialog up until that reply.
				if (jo.getString("usb_disk_on").equals("1")) {
					rpActive.setClickable(true);
					mCamtalkCgiUtil.getSurveillance();
				} else {
					Toast.makeText(getApplicationContext(), "No USB Found", Toast.LENGTH_LONG).show();
					rpActive.setClickable(false);
					hideWaitProgressDialog();
				}

				break;

			case 24: // surveillance settings

				surEnable = jo.getString("enable");
				surMode = jo.getString("mode");
				surPhoto_sec = jo.getString("photo_sec");
				surRecord_min = jo.getString("record_min");
				surSchedule = jo.getString("schedule");
				surSchedule_t = jo.getString("schedule_t");
				surWtable = jo.getJSONArray("wtable");
				surPtable = jo.getJSONArray("ptable");

				// Formats the interval: 60 gives "1 minute", 120 gives "2 minutes" (120 % 60 ==
				// 0), 90 gives "90 seconds", 1 gives "1 second".
				if (Integer.parseInt(surPhoto_sec) % 60 == 0) {
					if (Integer.parseInt(surPhoto_sec) == 60) {
						rpPictureIntervalNum.setText("1 minute");
					} else {
						rpPictureIntervalNum.setText(Integer.parseInt(surPhoto_sec) / 60 + " minutes");
					}
				} else {
					if (Integer.parseInt(surPhoto_sec) == 1) {
						rpPictureIntervalNum.setText("1 second");
					} else {
						rpPictureIntervalNum.setText(Integer.parseInt(surPhoto_sec) + " seconds");
					}
				}

				// Mode "1" shows the record controls; any other value shows the picture controls.
				if ("1".equals(surMode)) {
					rpCheckRecord.setVisibility(View.VISIBLE);
					rpRecordView.setVisibility(View.VISIBLE);
					rpPictureView.setVisibility(View.GONE);
					rpCheckPicture.setVisibility(View.GONE);
				} else {
					rpCheckPicture.setVisibility(View.VISIBLE);
					rpPictureView.setVisibility(View.VISIBLE);
					rpRecordView.setVisibility(View.GONE);
					rpCheckRecord.setVisibility(View.GONE);
				}

				// When disabled, the mode switch and both detail panels are hidden, overriding the
				// mode choice above.
				if ("1".equals(surEnable)) {
					rpActive.setChecked(true);

					rpSwitchView.setVisibility(View.VISIBLE);
				} else {
					rpActive.setChecked(false);

					rpSwitchView.setVisibility(View.GONE);

					rpRecordView.setVisibility(View.GONE);
					rpPictureView.setVisibility(View.GONE);
				}

				hideWaitProgressDialog();

				break;

			case 25: // result of setting surveillance

				// Any result other than "success" shows a failure toast; local fields keep the
				// values already applied.
				if (!jo.getString("result").equals("success")) {
					Toast.makeText(getApplicationContext(), "透過CGI更新失敗", Toast.LENGTH_LONG).show();
				}

				hideWaitProgressDialog();

				break;

			// The reply body is shown as text in a cancelable dialog.
			case 4:

				showCgiResponseDialog(jo.toString());
				hideWaitProgressDialog();
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show(); // 服务端返回数据格式错误。
			hideWaitProgressDialog();
		}
	}

	/**
	 * Stops the timeout thread and removes the listeners only when they were set up, that is on
	 * the DCN path.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mIp == null) {
			if (mWaitTimeNoticeThread != null) {
				mWaitTimeNoticeThread.stop();
			}

			ProcessGetMessageResults.getInstance().unRegisterListener("DCN", this);
			HttpCallbackManager.getInstance().unReisterUIListener(this);
		}
	}

	/**
	 * Toggles surveillance on or off, updates the panels, and then writes the full settings
	 * record.
	 */
	public void onCheckboxClicked(View view) throws JSONException {
		boolean checked = ((CheckBox) view).isChecked();
		// Before settings have loaded the tables are null, so the click is undone and nothing is
		// sent.
		if (surWtable == null || surPtable == null) {
			((CheckBox) view).setChecked(!checked);
			return;
		}
		switch (view.getId()) {
		case R.id.camtalk_rp_on:

			if (checked) {
				surEnable = "1";

				rpActive.setChecked(true);

				rpSwitchView.setVisibility(View.VISIBLE);

				if ("1".equals(surMode)) {
					rpCheckRecord.setVisibility(View.VISIBLE);
					rpRecordView.setVisibility(View.VISIBLE);
					rpPictureView.setVisibility(View.GONE);
					rpCheckPicture.setVisibility(View.GONE);
				} else if ("0".equals(surMode)) {
					rpCheckPicture.setVisibility(View.VISIBLE);
					rpPictureView.setVisibility(View.VISIBLE);
					rpRecordView.setVisibility(View.GONE);
					rpCheckRecord.setVisibility(View.GONE);
				}
			} else {
				surEnable = "0";

				rpActive.setChecked(false);

				rpSwitchView.setVisibility(View.GONE);

				rpRecordView.setVisibility(View.GONE);
				rpPictureView.setVisibility(View.GONE);
			}
			break;

		default:
			break;
		}

		// Every click reaches this point, including ids other than camtalk_rp_on, and resends all
		// current values.
		showWaitProgressDialog();

		if (isDcn) {
			mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.setDcnSurveillance(mPassword, surEnable, surMode, surPhoto_sec, surRecord_min,
					surSchedule, surSchedule_t, surWtable.toString(), surPtable.toString()));
		} else {
			mCamtalkCgiUtil.setSurveillance(surEnable, surMode, surPhoto_sec, surRecord_min, surSchedule, surSchedule_t,
					surWtable.toString(), surPtable.toString());
		}
	}

	/**
	 * Opens a child editor seeded with all current settings, or switches mode. The request codes
	 * 0, 1 and 2 match the cases in onActivityResult.
	 */
	@Override
	public void onClick(View v) {

		Intent intent = new Intent();
		intent.putExtra("ip", mIp);
		intent.putExtra("cookie", cookie);

		intent.putExtra("number", mNumber);
		intent.putExtra("pawd", mPassword);

		switch (v.getId()) {
		
		// The interval editor returns only photo_sec (request code 0).
		case R.id.camtalk_rp_interval:

			intent.setClass(this, CamtalkFunctionSettingRecordpictureIntervalActivity.class);
			intent.putExtra("enable", surEnable);
			intent.putExtra("mode", surMode);
			intent.putExtra("photo_sec", surPhoto_sec);
			intent.putExtra("record_min", surRecord_min);
			intent.putExtra("schedule", surSchedule);
			intent.putExtra("schedule_t", surSchedule_t);
			intent.putExtra("wtable", surWtable.toString());
			intent.putExtra("ptable", surPtable.toString());
			startActivityForResult(intent, 0);
			break;

		case R.id.camtalk_rp_record_schedule:

			intent.setClass(this, CamtalkFunctionSettingRecordpictureScheduleActivity.class);
			intent.putExtra("enable", surEnable);
			intent.putExtra("mode", surMode);
			intent.putExtra("photo_sec", surPhoto_sec);
			intent.putExtra("record_min", surRecord_min);
			intent.putExtra("schedule", surSchedule);
			intent.putExtra("schedule_t", surSchedule_t);
			intent.putExtra("wtable", surWtable.toString());
			intent.putExtra("ptable", surPtable.toString());
			startActivityForResult(intent, 1);

			break;

		case R.id.camtalk_rp_picture_schedule:

			intent.setClass(this, CamtalkFunctionSettingRecordpictureSchedulePActivity.class);
			intent.putExtra("enable", surEnable);
			intent.putExtra("mode", surMode);
			intent.putExtra("photo_sec", surPhoto_sec);
			intent.putExtra("record_min", surRecord_min);
			intent.putExtra("schedule", surSchedule);
			intent.putExtra("schedule_t", surSchedule_t);
			intent.putExtra("wtable", surWtable.toString());
			intent.putExtra("ptable", surPtable.toString());
			startActivityForResult(intent, 2);

			break;

		// Selecting the mode that is already active sends nothing; otherwise mode becomes "1" and
		// the full record is written.
		case R.id.camtalk_rp_switch_r:

			// The panels change before the device confirms, and no rollback happens if the write
			// fails.
			if (!"1".equals(surMode)) {
				surMode = "1";

				rpCheckRecord.setVisibility(View.VISIBLE);
				rpRecordView.setVisibility(View.VISIBLE);
				rpPictureView.setVisibility(View.GONE);
				rpCheckPicture.setVisibility(View.GONE);

				showWaitProgressDialog();
				if (isDcn) {
					mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.setDcnSurveillance(mPassword, surEnable, surMode, surPhoto_sec,
							surRecord_min, surSchedule, surSchedule_t, surWtable.toString(), surPtable.toString()));
				} else {
					mCamtalkCgiUtil.setSurveillance(surEnable, surMode, surPhoto_sec, surRecord_min, surSchedule,
							surSchedule_t, surWtable.toString(), surPtable.toString());
				}
			}
			break;

		case R.id.camtalk_rp_switch_p:

			if (!"0".equals(surMode)) {
				surMode = "0";

				rpCheckPicture.setVisibility(View.VISIBLE);
				rpPictureView.setVisibility(View.VISIBLE);
				rpRecordView.setVisibility(View.GONE);
				rpCheckRecord.setVisibility(View.GONE);

				showWaitProgressDialog();
				if (isDcn) {
					mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.setDcnSurveillance(mPassword, surEnable, surMode, surPhoto_sec,
							surRecord_min, surSchedule, surSchedule_t, surWtable.toString(), surPtable.toString()));
				} else {
					mCamtalkCgiUtil.setSurveillance(surEnable, surMode, surPhoto_sec, surRecord_min, surSchedule,
							surSchedule_t, surWtable.toString(), surPtable.toString());
				}
			}
			break;

		}
	}

	/**
	 * Handles a DCN push reply on the UI thread. It moves the load sequence forward, applies
	 * fetched settings, or reports the error code.
	 */
	@Override
	public void processMsg(String type, PushMessage msg) {
		if (msg == null) {
			Print.i(TAG, "onReceivedMLG : msg is null");
			return;
		}
		
		if (isFinishing()) {
			Print.d(TAG, "IsFinish bug recive handleMessage");
			return;
		}
		
		// A closed wait dialog means the timeout already fired or nothing is pending, so the late
		// message is dropped.
		if (mWaitProgressDialog == null || !mWaitProgressDialog.isShowing()) {
			Print.i(TAG, "Recive camtalk message， but was timeout！");
			return;
		}

		if ("DCN".equals(type)) {
			Print.i(TAG, "processMsg : msg is not null");
			mDCN = (DCN) msg;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only replies whose srcm equals this device's number are acted on; all others
					// are ignored silently.
					if (mNumber.equals(mDCN.srcm)) {
						mWaitTimeNoticeThread.stop();

						if ("0".equals(mDCN.error)) {
							if (mWaitTimeNoticeThread != null) {
								mWaitTimeNoticeThread.stop();
							}
							try {
								JSONObject jo = new JSONObject(mDCN.data);
								// The payload keeps the module's data as a JSON string under a key
								// named after CamtalkDcnUtil.dcnModule, so it is parsed a second
								// time.
								JSONObject dcnModuleData = new JSONObject(jo.getString(CamtalkDcnUtil.dcnModule));
								// Branches on CamtalkDcnUtil.dcnModule, not on any field of the
								// message itself.
								if ("surveillance".equals(CamtalkDcnUtil.dcnModule)) {

									// "ackset" confirms a write and only closes the wait dialog;
									// "ackget" carries settings to apply.
									if ("ackset".equals(mDCN.cmd)) {
										hideWaitProgressDialog();
									} else if ("ackget".equals(mDCN.cmd)) {
										if ("ackget".equals(mDCN.cmd)) {
											rpActive.setClickable(true);
											surEnable = dcnModuleData.getString("enable");
											surMode = dcnModuleData.getString("mode");
											surPhoto_sec = dcnModuleData.getString("photo_sec");
											surRecord_min = dcnModuleData.getString("record_min");
											// DCN uses different key names from CGI: w_schedule,
											// p_schedule, w_schT and p_schT fill surSchedule,
											// surSchedule_t, surWtable and surPtable.
											surSchedule = dcnModuleData.getString("w_schedule");
											surSchedule_t = dcnModuleData.getString("p_schedule");
											surWtable = dcnModuleData.getJSONArray("w_schT");
											surPtable = dcnModuleData.getJSONArray("p_schT");

												if (Integer.parseInt(surPhoto_sec) % 60 == 0) {
													if (Integer.parseInt(surPhoto_sec) == 60) {
														rpPictureIntervalNum.setText("1 minute");
													} else {
														rpPictureIntervalNum.setText(Integer.parseInt(surPhoto_sec) / 60 + " minutes");
													}
												} else {
													if (Integer.parseInt(surPhoto_sec) == 1) {
														rpPictureIntervalNum.setText("1 second");
													} else {
														rpPictureIntervalNum.setText(Integer.parseInt(surPhoto_sec) + " seconds");
													}
												}

											    if ("1".equals(surMode)) {
												rpCheckRecord.setVisibility(View.VISIBLE);
												rpRecordView.setVisibility(View.VISIBLE);
												rpPictureView.setVisibility(View.GONE);
												rpCheckPicture.setVisibility(View.GONE);
											    } else {
												rpCheckPicture.setVisibility(View.VISIBLE);
												rpPictureView.setVisibility(View.VISIBLE);
												rpRecordView.setVisibility(View.GONE);
												rpCheckRecord.setVisibility(View.GONE);
											    }

											    if ("1".equals(surEnable)) {
												rpActive.setChecked(true);

												rpSwitchView.setVisibility(View.VISIBLE);
											    } else {
												rpActive.setChecked(false);

												rpSwitchView.setVisibility(View.GONE);

												rpRecordView.setVisibility(View.GONE);
												rpPictureView.setVisibility(View.GONE);
												     }
										}
										hideWaitProgressDialog();
									}
								
								} else if ("usbdisk".equals(CamtalkDcnUtil.dcnModule)) {
									// With a disk present, the surveillance read goes out under a
									// new request id and the wait dialog stays up.
									if (dcnModuleData.getString("usb_disk_on").equals("1")) {
										mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "surveillance"));
									} else {
										Toast.makeText(getApplicationContext(), "No USB Found", Toast.LENGTH_LONG).show();
										rpActive.setClickable(false);
										hideWaitProgressDialog();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(), "DCN data convert to JSONObject fail", Toast.LENGTH_SHORT).show();
								hideWaitProgressDialog();
							}
						} else if ("1007".equals(mDCN.error)) {
							// Each recognised error code gets its own reaction; anything else
							// falls through to the generic toast, which shows the code.
							Toast.makeText(getApplicationContext(), "DCN parameter error (1007)", Toast.LENGTH_LONG).show();
							hideWaitProgressDialog();
						} else if ("300003".equals(mDCN.error)) {
							// Code "300003" reuses the same session-timeout dialog as the CGI
							// header check, and "9998" the OTA upgrade dialog.
							CamtalkCgiUtil.showCookieTimeoutDialog(CamtalkFunctionSettingRecordpictureActivity.this, mNumber,
									mIp);
							hideWaitProgressDialog();
						} else if ("9998".equals(mDCN.error)) {
							CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(CamtalkFunctionSettingRecordpictureActivity.this, mNumber, mIp);
							hideWaitProgressDialog();
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN) + "(" + mDCN.error + ")",
									Toast.LENGTH_SHORT).show();
							hideWaitProgressDialog();
						}
					}
				}
			});
		}
	}

	/**
	 * List deliveries are ignored; only single messages are handled.
	 */
	@Override
	public void processMsgs(String type, List<PushMessage> msg) {
	}

	/**
	 * Merges the results of child editors. Cancelled or failed results leave all fields unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {

			Bundle bundle = data.getExtras();

			switch (requestCode) {
			// Only the interval and its label change; the value is not sent to the device from
			// here.
			case 0:

				surPhoto_sec = bundle.getString("photo_sec");

				if (Integer.parseInt(surPhoto_sec) % 60 == 0) {
					if (Integer.parseInt(surPhoto_sec) == 60) {
						rpPictureIntervalNum.setText("1 minute");
					} else {
						rpPictureIntervalNum.setText(Integer.parseInt(surPhoto_sec) / 60 + " minutes");
					}
				} else {
					if (Integer.parseInt(surPhoto_sec) == 1) {
						rpPictureIntervalNum.setText("1 second");
					} else {
						rpPictureIntervalNum.setText(Integer.parseInt(surPhoto_sec) + " seconds");
					}
				}

				break;

			// The schedule editors return the whole record, which replaces every field. The
			// interval label is not refreshed here.
			case 1:
			case 2:

				surEnable = bundle.getString("enable");
				surMode = bundle.getString("mode");
				surPhoto_sec = bundle.getString("photo_sec");
				surRecord_min = bundle.getString("record_min");
				surSchedule = bundle.getString("schedule");
				surSchedule_t = bundle.getString("schedule_t");
				// If parsing fails, whichever table was not yet assigned keeps its earlier value.
				try {
					surWtable = new JSONArray(bundle.getString("wtable"));
					surPtable = new JSONArray(bundle.getString("ptable"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;

			default:
				break;
			}
		}
	}

	/**
	 * Reports whether the last DCN send was accepted for delivery, before any device reply
	 * arrives.
	 */
	@Override
	public void callBackUIListener(ReqResponse reqResponse) {
		if (reqResponse.getRequestId().equals(this.mRequestId)) {
			switch (reqResponse.getResultCode()) {
			// Acceptance starts the 20 s reply timeout; the wait dialog stays up until processMsg
			// or the timeout closes it.
			case 0:
				mWaitTimeNoticeThread.start();
				break;
			default:
				hideWaitProgressDialog();
				// -9999 gets a dedicated DCN failure dialog, and any other nonzero code a generic
				// toast.
				if (reqResponse.getResultCode() == -9999) {
					CamtalkDcnUtil.showDcnRequestFailDialog(this);
				} else {
					Toast.makeText(this, getString(R.string.ERROR_CODE_UNKNOWN), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}

	/**
	 * Not cancelable by back or outside touch, so the user waits for a reply, an error, or the DCN
	 * timeout.
	 */
	private void showWaitProgressDialog() {
		if (null == mWaitProgressDialog) {
			mWaitProgressDialog = new ProgressDialog(this);
			mWaitProgressDialog.setCancelable(false);
			mWaitProgressDialog.setCanceledOnTouchOutside(false);
		
			mWaitProgressDialog.setMessage(getString(R.string.CAMTALK_STR_LOADING));
		}
		mWaitProgressDialog.show();
	}

	/**
	 * Safe to call before any dialog exists; it does nothing then.
	 */
	private void hideWaitProgressDialog() {
		if (null != mWaitProgressDialog) {
			mWaitProgressDialog.dismiss();
		}
	}

	/**
	 * Reused across calls, with only the message replaced each time.
	 */
	private void showCgiResponseDialog(String response) {
		if (null == mCgiResponseDialog) {
			mCgiResponseDialog = new ProgressDialog(this);
			mCgiResponseDialog.setCancelable(true);
			mCgiResponseDialog.setCanceledOnTouchOutside(true);
		}

		mCgiResponseDialog.setMessage(response);
		mCgiResponseDialog.show();
	}

	private void showDcnResponseDialog(String response) {
		if (null == mDcnResponseDialog) {
			mDcnResponseDialog = new ProgressDialog(this);
			mDcnResponseDialog.setCancelable(true);
			mDcnResponseDialog.setCanceledOnTouchOutside(true);
		}

		mDcnResponseDialog.setMessage(response);
		mDcnResponseDialog.show();
	}

	/**
	 * Offers a retry that restarts loading from the USB query on whichever transport is in use;
	 * cancel just closes the prompt.
	 */
	private void ReLoading() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.CAMTALK_STR_LOAD_FAILURE);

		builder.setPositiveButton(R.string.CAMTALK_STR_LOAD_RETRY, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showWaitProgressDialog();

						// Retry sends a new DCN request, which replaces mRequestId and arms a
						// fresh timeout once accepted.
						if (mIp == null) {
							mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "usbdisk"));
						} else {
							mCamtalkCgiUtil.getUsbInfor();
						}
						dialog.cancel();
					}});

		builder.setNegativeButton(R.string.CAMTALK_STR_LOAD_CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.show();
	}
}
