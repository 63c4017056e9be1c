/*
 * Lets the user turn a camera's motion detection on or off, edit up to five notification numbers,
 * and save them, then returns the edited values to the caller. The launching intent decides the
 * transport. With an "ip" extra, requests go straight to the device through CamtalkCgiUtil and
 * replies arrive in onResponse. Without one, requests go as DCN push messages through
 * Freepp.http_kit: the send status arrives in callBackUIListener and the device reply in
 * processMsg, and a WaitTimeNoticeThread started after the send is accepted ends the wait. Number
 * editing is handed to CamtalkFunctionSettingWhiteListActivity under request code 0.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CamtalkFunctionSettingMotiondetectActivity extends BaseActivity implements
		View.OnClickListener,CamtalkCgiUtil.OnCamtalkCgiResponse,ProcessMessageListener,HttpUICallbackListener {

	private static final String TAG = CamtalkFunctionSettingMotiondetectActivity.class
			.getSimpleName();
	/**
	 * 20 * 1000, i.e. 20000, is handed to WaitTimeNoticeThread.setWaitTime as how long the DCN
	 * path waits for the device before offering a reload.
	 */
	private static final long WAIT_CAMTALK_RESPONSE = 20 * 1000;
	private TextView mdNum;		// 通知号码   phone number

	/**
	 * Holds the detailed settings; it is visible only while detection is enabled, so its
	 * visibility is kept in step with mdEnable.
	 */
	private View mdMainView;
	private View mdNumView;

	private CheckBox mdActive;	// 移动侦测开关  Motion enable switch
	
	private Button mSave;		// Save
	private Button mCancel;		// Cancel
	private Intent MDintent;
	
	/**
	 * Device address from the launching intent; null selects the DCN push path everywhere in this
	 * class, and non-null selects the direct CGI path.
	 */
	private String mIp;
	private String mNumber;
	private String mPassword;

	/**
	 * Kept as the string "1" or "0", the form sent to the device and returned as MD_STATUS.
	 */
	private String mdEnable;
	/**
	 * The five notification numbers, where an empty string marks an unused slot; every save path
	 * sends them, success returns them, and the white-list screen's result replaces them.
	 */
	private String mdPhonenumber1;
	private String mdPhonenumber2;
	private String mdPhonenumber3;
	private String mdPhonenumber4;
	private String mdPhonenumber5;
	/**
	 * Area, threshold, trigger and delay values are read only in the CGI path and are sent back
	 * unchanged by setMdSetting.
	 */
	private String mdArea0;
	private String mdArea1;
	private String mdArea2;
	private String mdArea3;
	private String mdArea4;
	private String mdArea5;
	private String mdArea6;
	private String mdArea7;
	private String mdArea8;
	private String mdThreshold;
	private String mdTrigger;
	private String mdDelay;
	/**
	 * Schedule data: the DCN path reads it from MD_DATA2 under "schT", the CGI path from MD_DATA
	 * under "wtable"; only the CGI save sends it.
	 */
	private String mdSchedule;
	private JSONArray mdWtable;
	private String cookie;
	private CamtalkCgiUtil mCamtalkCgiUtil;
	private WaitTimeNoticeThread mWaitTimeNoticeThread;
	/**
	 * Id of the last DCN send; callBackUIListener ignores status callbacks carrying any other id.
	 */
	private String mRequestId;
	private DCN mDCN;
	private ProgressDialog mDcnResponseDialog;
	private ProgressDialog mWaitProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camtalk_function_setting_motiondetect);
		mdActive = (CheckBox) findViewById(R.id.camtalk_md_on);
		mdMainView = (View) findViewById(R.id.camtalk_md_main_view);
		mdNumView = (View) findViewById(R.id.camtalk_md_num_view);
		mdNumView.setOnClickListener(this);
		mdNum = (TextView) findViewById(R.id.camtalk_md_num);
		mSave = (Button) findViewById(R.id.camtalk_md_save);
		mSave.setOnClickListener(this);
		mCancel = (Button) findViewById(R.id.camtalk_md_cancel);
		mCancel.setOnClickListener(this);
		
		MDintent = this.getIntent();
		
		mIp = MDintent.getStringExtra("ip");
		cookie = CamtalkCgiUtil.getCookie();
		
		mNumber = MDintent.getStringExtra("number");
		mPassword = MDintent.getStringExtra("pawd");
		try {
			// MD_DATA must be JSON holding every key read below. If one is missing, the
			// JSONException skips the rest of this block, so later fields stay null and the count
			// and checkbox keep their layout defaults.
			JSONObject jo = new JSONObject(MDintent.getStringExtra("MD_DATA"));
			mdEnable = jo.getString("enable");
			mdPhonenumber1 = jo.getString("phonenumber1");
			mdPhonenumber2 = jo.getString("phonenumber2");
			mdPhonenumber3 = jo.getString("phonenumber3");
			mdPhonenumber4 = jo.getString("phonenumber4");
			mdPhonenumber5 = jo.getString("phonenumber5");
			if (mIp == null) {
				JSONObject jo_sch = new JSONObject(getIntent().getStringExtra("MD_DATA2"));
				mdSchedule = jo_sch.getString("schedule");
				mdWtable = jo_sch.getJSONArray("schT");
			}else {
				mdArea0 = jo.getString("area0");	//MD从智能到外的9个分区域
				mdArea1 = jo.getString("area1");
				mdArea2 = jo.getString("area2");
				mdArea3 = jo.getString("area3");
				mdArea4 = jo.getString("area4");
				mdArea5 = jo.getString("area5");
				mdArea6 = jo.getString("area6");
				mdArea7 = jo.getString("area7");
				mdArea8 = jo.getString("area8");
				mdThreshold = jo.getString("threshold");
				mdTrigger = jo.getString("trigger");
				mdDelay = jo.getString("delay");
				mdSchedule = jo.getString("schedule");
				mdWtable = jo.getJSONArray("wtable");
			}

			// Counts non-empty slots regardless of position, e.g. "123", "", "456", "", "" gives
			// 2.
			int number = 0;
			for (int i = 1; i < 6; i++) {
				if (!"".equals(jo.getString("phonenumber"+i))) {
					number ++;
				}
			}
			mdNum.setText(String.valueOf(number));
			if ("1".equals(mdEnable)) {
				mdActive.setChecked(true);
				mdMainView.setVisibility(View.VISIBLE);
			}else {
				mdActive.setChecked(false);
				mdMainView.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Listeners are registered only for the DCN path, matching the unregistering done in
		// onDestroy.
		if (mIp == null) {
			mWaitTimeNoticeThread = new WaitTimeNoticeThread();
			mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
			// If no DCN reply has arrived in time, the wait dialog is closed and the reload prompt
			// is shown; the finishing check avoids opening dialogs on a closing activity.
			mWaitTimeNoticeThread.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {
				@Override
				public void wakeUp() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing()) {
								hideWaitProgressDialog();
								ReLoading();
							}
						}
					});
				}
			});
			ProcessGetMessageResults.getInstance()
			.registerListener("DCN", this);
			HttpCallbackManager.getInstance().registUIListener(this);
		}else{
			mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
			mCamtalkCgiUtil.setCookie(cookie);
			mCamtalkCgiUtil.setListener(this);
		}
	}
	
	/**
	 * Handles replies to CGI requests. A network failure or non-200 status offers a reload.
	 * Otherwise the session-timeout header takes priority over the upgrade header, each compared
	 * case-insensitively on its first value only. The body is parsed only when neither header
	 * reads "true". The wait dialog is hidden on every path except when the activity is already
	 * finishing.
	 */
	@Override
	public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
		if (isFinishing()) {
			Print.w(TAG, "this activity was finish, so onResponse return;");
			return;
		}
		if (response.exception != null
				|| HttpURLConnection.HTTP_OK != response.httpResponseCode) {
			ReLoading();
			Toast.makeText(this,
					R.string.STR_MMS_CREATE_CONV_NO_NETWORK,
					Toast.LENGTH_SHORT).show();
		} else {
			String timeoutStr ;
			List<String> timeoutStrs = response.httpReqponseHeader
					.get("x-camtalk-session-timeout");
			if (timeoutStrs == null) {
				timeoutStr = "";
			} else {
				timeoutStr = timeoutStrs.get(0).toLowerCase(Locale.US);
			}
			String upgradeStr;
			List<String> upgradeStrs = response.httpReqponseHeader
					.get("x-camtalk-ota-upgrade");
			if (upgradeStrs == null) {
				upgradeStr = "";
			} else {
				upgradeStr = upgradeStrs.get(0).toLowerCase(Locale.US);
			}
			if ("true".equals(timeoutStr)) {
				// Drops the expired session cookie before the timeout dialog is shown.
				mCamtalkCgiUtil.setCookie(null);
				CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumber, mIp);
			} else if ("true".equals(upgradeStr)) {
				CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this, mNumber,
						mIp);
			} else {
				try {
					JSONObject jo = new JSONObject(response.content);
					// Only request type 23 with result "success" returns the edited values and
					// finishes; any other type or result leaves the screen open with just the wait
					// dialog hidden.
					switch (response.requestType) {	
					case 23: {
						if (jo.getString("result").equals("success")) {
							Bundle bundle = new Bundle();
							bundle.putString("MD_STATUS", mdEnable);
							bundle.putString("MD_NUM1", mdPhonenumber1);
							bundle.putString("MD_NUM2", mdPhonenumber2);
							bundle.putString("MD_NUM3", mdPhonenumber3);
							bundle.putString("MD_NUM4", mdPhonenumber4);
							bundle.putString("MD_NUM5", mdPhonenumber5);
							MDintent.putExtras(bundle);
							this.setResult(RESULT_OK, MDintent);
							this.finish();
						}
						break;
					}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(this,
							R.string.STR_LOGIN_FAILED,
							Toast.LENGTH_SHORT).show();
				}	
			}

		}
		hideWaitProgressDialog();
	}

	/**
	 * Stops the wait thread and unregisters both listeners only in the DCN path, the only path
	 * that created them.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mIp == null) {
			if (mWaitTimeNoticeThread != null) {
				mWaitTimeNoticeThread.stop();
			}
			ProcessGetMessageResults.getInstance()
			.unRegisterListener("DCN", this);
			HttpCallbackManager.getInstance().unReisterUIListener(this);
		}

	}

	/**
	 * Keeps mdEnable and the detail view in step with the switch; nothing is sent to the device
	 * until Save is pressed.
	 */
	public void onCheckboxClicked(View view) {
		boolean checked = ((CheckBox) view).isChecked();
		switch (view.getId()) {
		case R.id.camtalk_md_on: {
			if (checked) {
				mdActive.setChecked(true);
				mdEnable = "1";
				mdMainView.setVisibility(View.VISIBLE);
			} else {
				mdActive.setChecked(false);
				mdEnable = "0";
				mdMainView.setVisibility(View.GONE);
			}
			break;
		}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the white-list editor with the current five numbers as MDlist_CGI; request code 0
		// is the value onActivityResult checks.
		case R.id.camtalk_md_num_view:
			Intent intent = new Intent();

			intent.putExtra("ip", mIp);
			intent.putExtra("cookie", cookie);
			intent.putExtra("number", mNumber);
			intent.putExtra("pawd", mPassword);
			JSONObject mjson= new JSONObject();
			try {
				mjson.put("phonenumber1", mdPhonenumber1);
				mjson.put("phonenumber2", mdPhonenumber2);
				mjson.put("phonenumber3", mdPhonenumber3);
				mjson.put("phonenumber4", mdPhonenumber4);
				mjson.put("phonenumber5", mdPhonenumber5);
				intent.putExtra("MDlist_CGI", mjson.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			intent.putExtra("class", "MD");
			intent.setClass(this,
					CamtalkFunctionSettingWhiteListActivity.class);
			startActivityForResult(intent, 0);
			break;

		case R.id.camtalk_md_save:
			// Saving with detection on requires a number in slot 1; only that slot is checked, so
			// numbers held only in later slots still trigger the prompt.
			if ("".equals(mdPhonenumber1) && "1".equals(mdEnable)) {
				mdNumEmpty();
			}else {
				// The dialog cannot be cancelled and stays up until a reply, failure or timeout
				// hides it; processMsg treats a hidden dialog as a request that already timed out.
				showWaitProgressDialog();
				if (mIp == null) {
					// DCN path: the returned id is kept so callBackUIListener can match the send
					// status to this request.
					mRequestId = Freepp.http_kit.sendMessage(mNumber,
							CamtalkDcnUtil.setDcnMdsetting(mPassword,mdPhonenumber1, mdPhonenumber2, mdPhonenumber3, mdPhonenumber4, mdPhonenumber5,mdEnable));
				}else{
					// The CGI path sends every stored setting back, so only enable and the numbers
					// change; the reply arrives in onResponse.
					mCamtalkCgiUtil.setMdSetting(mdEnable, mdArea0, mdArea1, mdArea2, mdArea3,
						mdArea4, mdArea5, mdArea6, mdArea7, mdArea8, mdThreshold,
						mdTrigger, mdDelay, mdPhonenumber1, mdPhonenumber2, mdPhonenumber3,
						mdPhonenumber4, mdPhonenumber5, mdSchedule, mdWtable.toString());
				}
			}
			break;
		case R.id.camtalk_md_cancel:
			this.finish();
			break;
			
		default:
			break;
		}
	}

	/**
	 * Handles DCN replies pushed from the device. A message is dropped when it is null, when the
	 * activity is finishing, or when the wait dialog is no longer showing, which means a timeout
	 * or failure has already ended the wait.
	 */
	@Override
	public void processMsg(final String type, final PushMessage msg) {

		if (null == msg) {
			Print.i(TAG, "onReceivedMLG : msg is null");
			return;
		}
		// 界面已经退出时忽略收到的消息
		if (isFinishing()) {
			Print.d(TAG, "IsFinish bug recive handleMessage");
			return;
		} else {
			if (null == mWaitProgressDialog || false == mWaitProgressDialog.isShowing()) {
				Print.i(TAG, "Recive camtalk message， but was timeout！");
				return;
			}
			if ("DCN".equals(type)) {
				Print.i(TAG, "processMsg : msg is not null");
				mDCN = (DCN) msg;
				// UI work runs on the main thread, and only a reply whose srcm equals the
				// configured device number is considered.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mNumber.equals(mDCN.srcm)) {
							hideWaitProgressDialog();
							mWaitTimeNoticeThread.stop();
							// Error "0" with data that parses as JSON and command "ackset" returns
							// the edited values, like the CGI success path. The other codes show a
							// parameter toast, the session-timeout dialog, the upgrade dialog, or
							// a generic failure toast that includes the code.
							if ("0".equals(mDCN.error)) {
								if (null != mWaitTimeNoticeThread) {
									mWaitTimeNoticeThread.stop();
								}
								try {
									// only checks that the data is valid JSON
									new JSONObject(mDCN.data);
									if ("ackset".equals(mDCN.cmd)) {
										Bundle bundle = new Bundle();
										bundle.putString("MD_STATUS", mdEnable);
										bundle.putString("MD_NUM1", mdPhonenumber1);
										bundle.putString("MD_NUM2", mdPhonenumber2);
										bundle.putString("MD_NUM3", mdPhonenumber3);
										bundle.putString("MD_NUM4", mdPhonenumber4);
										bundle.putString("MD_NUM5", mdPhonenumber5);
										MDintent.putExtras(bundle);
										CamtalkFunctionSettingMotiondetectActivity.this.setResult(RESULT_OK, MDintent);
										CamtalkFunctionSettingMotiondetectActivity.this.finish();
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(getApplicationContext(),
											"DCN data convert to JSONObject fail", Toast.LENGTH_SHORT)
											.show();
								}		
							} else if ("1007".equals(mDCN.error)) {
								Toast.makeText(
										getApplicationContext(),
										"DCN parameter error (1007)",
										Toast.LENGTH_LONG)
										.show();
							} else if ("300003".equals(mDCN.error)) {
								CamtalkCgiUtil
										.showCookieTimeoutDialog(
												CamtalkFunctionSettingMotiondetectActivity.this,
												mNumber,
												mIp);
							} else if ("9998".equals(mDCN.error)) {
								CamtalkCgiUtil
										.showOtaUpgradeDialogToDeviceInfo(
												CamtalkFunctionSettingMotiondetectActivity.this,
												mNumber,
												mIp);
							} else {
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN)
												+ "("
												+ mDCN.error
												+ ")",
										Toast.LENGTH_SHORT)
										.show();
							}
						}
					}
				});
			}
		}
	}

	/**
	 * This screen does not use batched messages.
	 */
	@Override
	public void processMsgs(String type, List<PushMessage> msgs) {
	}
	// 获取白名单后更新界面
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK for request code 0 updates the count and numbers; a cancelled editor
		// leaves the previous values in place.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			Bundle bunde = data.getExtras();
			if (requestCode == 0) {
				// List_number is shown exactly as given, so the count comes from the editor and is
				// not recounted here.
				mdNum.setText(bunde.getString("List_number"));
				try {
					// If EditedWlist lacks a key, the numbers read before it are already replaced
					// while the later ones keep their old values.
					JSONObject mjson= new JSONObject(bunde.getString("EditedWlist"));
					mdPhonenumber1 = mjson.getString("phonenumber1");
					mdPhonenumber2 = mjson.getString("phonenumber2");
					mdPhonenumber3 = mjson.getString("phonenumber3");
					mdPhonenumber4 = mjson.getString("phonenumber4");
					mdPhonenumber5 = mjson.getString("phonenumber5");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Creates the dialog once and reuses it; because it cannot be cancelled, only code can close
	 * it.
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
	
	private void hideWaitProgressDialog() {
		if (null != mWaitProgressDialog) {
			mWaitProgressDialog.dismiss();
		}
	}

	//加载失败，请重新加载
	private void ReLoading() {
		// Offers a retry that re-shows the wait dialog and reloads the settings through the
		// current path; the DCN request asks for both mdsetting and sch_mdsetting.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.CAMTALK_STR_LOAD_FAILURE);
		builder.setPositiveButton(R.string.CAMTALK_STR_LOAD_RETRY,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showWaitProgressDialog();
						if (mIp == null) {
							mRequestId = Freepp.http_kit.sendMessage(
									mNumber,
									CamtalkDcnUtil.getDcn(mPassword,
											"mdsetting","sch_mdsetting"));
							
						}else {
							mCamtalkCgiUtil.getMdSetting();//发请求 获取设置
						}
						dialog.cancel();
					}
				});
		builder.setNegativeButton(R.string.CAMTALK_STR_LOAD_CANCEL,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	//未设置通知号码
	private void mdNumEmpty() {	
		// Shown when saving with detection on and no first number. Add opens the same white-list
		// editor as the number row, with the same extras and request code.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.CAMTALK_STR_MOTIONDETECT_NUM_EMPTY);
		builder.setMessage(R.string.CAMTALK_STR_MOTIONDETECT_NUM_EMPTY_NOTE);
		builder.setPositiveButton(R.string.CAMTALK_STR_ADD,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent_ = new Intent();
						intent_.putExtra("ip", mIp);
						intent_.putExtra("cookie", cookie);
						intent_.putExtra("number", mNumber);
						intent_.putExtra("pawd", mPassword);
						JSONObject mjson= new JSONObject();
						try {
							mjson.put("phonenumber1", mdPhonenumber1);
							mjson.put("phonenumber2", mdPhonenumber2);
							mjson.put("phonenumber3", mdPhonenumber3);
							mjson.put("phonenumber4", mdPhonenumber4);
							mjson.put("phonenumber5", mdPhonenumber5);
							intent_.putExtra("MDlist_CGI", mjson.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						intent_.putExtra("class", "MD");
						intent_.setClass(CamtalkFunctionSettingMotiondetectActivity.this,
								CamtalkFunctionSettingWhiteListActivity.class);
						startActivityForResult(intent_, 0);
						dialog.cancel();
					}
				});
		builder.setNegativeButton(R.string.CAMTALK_STR_VALIDATE_CANCEL,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.show();
	}
	
	/**
	 * Receives the send status of DCN requests; statuses for other request ids are ignored. -9999
	 * closes the wait and shows the send-failure dialog. 0 means the send was accepted, and only
	 * then does the timeout thread start counting. Any other code closes the wait with an
	 * unknown-error toast.
	 */
	@Override
	public void callBackUIListener(ReqResponse reqResponse) {
		if (!reqResponse.getRequestId().equals(mRequestId)) {
			return;
		}
		switch (reqResponse.getResultCode()) {
		case -9999: {
			hideWaitProgressDialog();
			CamtalkDcnUtil.showDcnRequestFailDialog(this);
			break;
		}
		case 0: {
			mWaitTimeNoticeThread.start();
			break;
		}
		default: {
			hideWaitProgressDialog();
			Toast.makeText(this,
					getString(R.string.ERROR_CODE_UNKNOWN),
					Toast.LENGTH_SHORT).show();
			break;
		}
		}
	}
}
