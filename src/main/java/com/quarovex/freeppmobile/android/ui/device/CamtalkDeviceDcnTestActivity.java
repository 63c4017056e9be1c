/*
 * Sends DCN get and set commands to one Camtalk device from a test screen of buttons, and shows
 * each raw reply in a dialog. Each click shows a blocking wait dialog, sends a command through
 * Freepp.http_kit.sendMessage and keeps the returned request id. callBackUIListener matches the
 * HTTP result to that id and starts a 20 s timer on success. The device's answer arrives later as
 * a DCN push message in processMsg, which dismisses the dialog, stops the timer and parses the
 * reply. Values from each "ackget" reply are cached in fields, and the matching set button sends
 * them back unchanged, so a get must come before its set.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDcnUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.WaitTimeNoticeThread;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens on three channels: button clicks, HTTP request results (HttpUICallbackListener) and
 * pushed DCN messages (ProcessMessageListener); the fields below carry state between them.
 */
public class CamtalkDeviceDcnTestActivity extends BaseActivity implements ProcessMessageListener, HttpUICallbackListener,
		android.view.View.OnClickListener {
	/**
	 * Timeout in milliseconds (20000 = 20 s) given to the wait timer; the timer is started only
	 * after the server accepts a request with result code 0, so the count runs from acceptance,
	 * not from the click.
	 */
	private static final long WAIT_CAMTALK_RESPONSE = 20000;
	private static final String TAG = CamtalkDeviceDcnTestActivity.class.getSimpleName();
	
	public static String ACTION_DCN_SETTING = "action.dcn.setting";
	
	private Button btnGetAuth;
	private Button btnSetAuth;

	private Button btnGetCamtalkConnectWifiInfor;
	
	private Button btnGetElist;
	private Button btnSetElist;
	
	private Button btnGetWebList;
	private Button btnSetWebList;

	private Button btnChangePassword;
	private Button btnReboot;

	private Button btnGetRingmodeSetting;
	private Button btnSetRingmodeSetting;
	
	private Button btnGetRemind;
	private Button btnSetRemind;
	
	private Button btnGetRingbeepSelect;
	private Button btnSetRingbeepSelect;
	
	private Button btnGetMdSetting;
	private Button btnSetMdSetting;
	
	private Button btnGetSchMdSetting;
	private Button btnSetSchMdSetting;
	
	private Button btnGetSurveillance;
	private Button btnSetSurveillance;
	
	private Button btnSystemInfo;
	
	private Button btnGetSystime;
	private Button btnSetSystime;
	
	private Button btnGetLanguage;
	private Button btnSetLanguage;
	
	private Button btnPickupChoice;

	/**
	 * Created once and reused; whether it is showing also acts as the "request in flight" flag
	 * that processMsg checks before handling a reply.
	 */
	private ProgressDialog mWaitProgressDialog;
	/**
	 * Separate from the wait dialog and cancelable, so the user can close a shown reply; its
	 * message is replaced on each reply.
	 */
	private ProgressDialog mDcnResponseDialog;
	/**
	 * Last DCN reply received; the Runnable posted in processMsg reads the reply from this field.
	 */
	private DCN mDCN;
	/**
	 * Id returned by sendMessage for the most recent click; callBackUIListener ignores results
	 * carrying any other id, so only the latest request is followed.
	 */
	private String mRequestId;
	
	private WaitTimeNoticeThread mWaitTimeNoticeThread;
	
	/**
	 * Target device number from the intent extra "number"; it is also compared with the sender of
	 * each reply, so it must not be null.
	 */
	private String mNumber;
	/**
	 * Device password from the intent extra "pawd"; every command built by CamtalkDcnUtil takes it
	 * as its first argument.
	 */
	private String mPassword;

	/**
	 * These fields are filled only from "ackget" replies in processMsg and stay null until the
	 * matching get succeeds; the set buttons test one of them to decide whether a get was done.
	 */
	private String mAuthCode;
	private String mWeblist;
	private String rmOption;
	private String rmStart;
	private String rmStop;
	private String rmCameraEnable;
	private String reRepeat_mode;
	private String reOption;
	private String reRepeat_time;
	private String reRepeat_period;
	private String rsRingtone;
	private String rsBeeptone;
	private String mdPhonenumber1;
	private String mdPhonenumber2;
	private String mdPhonenumber3;
	private String mdPhonenumber4;
	private String mdPhonenumber5;
	private String mdEnable;
	private String[] sysSupportLanguage;
	private String sysLanguage;
	private String tzNameLocal;
	private String pcOption;
	
	/**
	 * Motion-detection schedule from the "sch_mdsetting" reply; schT is kept as a JSONArray and
	 * turned into JSON text with toString when it is sent back.
	 */
	private String mdSchedule;
	private JSONArray mdSchT;
	
	/**
	 * Surveillance settings from one "surveillance" ackget; surEnable is the only one tested
	 * before sending, which works because all eight are assigned by the same reply.
	 */
	private String surEnable;
	private String surMode;
	private String surPhoto_sec;
	private String surRecord_min;
	private String surWSchedule;
	private String surPSchedule;
	private JSONArray surWScheduleT;
	private JSONArray surPScheduleT;
	
	/**
	 * When non-null, the set-time button sends its first element as the time zone name.
	 */
	private JSONArray tzName;
	
	
	/**
	 * Emergency-list phones from the "elist" ackget, sent back unchanged by the set-elist button.
	 */
	private String phone1;
	private String phone2;
	
	/**
	 * (non-Javadoc)
	 * @see com.quarovex.freeppmobile.android.ui.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base class runs first, and the layout must be set before findViewById can find any
		// of the buttons.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camtalk_dcn_test);
		
		// findViewById returns null for an id missing from camtalk_dcn_test, which would make the
		// setOnClickListener calls below throw.
		btnGetWebList = (Button)this.findViewById(R.id.btn_dcn_getWebList);
		btnSetWebList = (Button)this.findViewById(R.id.btn_dcn_setWebList);
		
		btnGetAuth = (Button)this.findViewById(R.id.btn_dcn_getAuth);
		btnSetAuth = (Button)this.findViewById(R.id.btn_dcn_setAuth);
		
		btnGetCamtalkConnectWifiInfor = (Button)this.findViewById(R.id.btn_dcn_getCamtalkConnectWifiInfor);
		btnGetElist = (Button)this.findViewById(R.id.btn_dcn_getElist);
		btnSetElist = (Button)this.findViewById(R.id.btn_dcn_setElist);

		btnChangePassword = (Button)this.findViewById(R.id.btn_dcn_changePassword);
		btnReboot = (Button)this.findViewById(R.id.btn_dcn_reboot);
		
		btnGetRingmodeSetting = (Button)this.findViewById(R.id.btn_dcn_getRingmodeSetting);
		btnSetRingmodeSetting = (Button)this.findViewById(R.id.btn_dcn_setRingmodeSetting);
		
		btnGetRemind = (Button)this.findViewById(R.id.btn_dcn_getRemind);
		btnSetRemind = (Button)this.findViewById(R.id.btn_dcn_setRemind);
		
		btnGetRingbeepSelect = (Button)this.findViewById(R.id.btn_dcn_getRingbeepSelect);
		btnSetRingbeepSelect = (Button)this.findViewById(R.id.btn_dcn_setRingbeepSelect);
		
		btnGetMdSetting = (Button)this.findViewById(R.id.btn_dcn_getMdSetting);
		btnSetMdSetting = (Button)this.findViewById(R.id.btn_dcn_setMdSetting);
		
		btnGetSchMdSetting = (Button)this.findViewById(R.id.btn_dcn_getSchMdSetting);
		btnSetSchMdSetting = (Button)this.findViewById(R.id.btn_dcn_setSchMdSetting);
		
		btnGetSurveillance = (Button)this.findViewById(R.id.btn_dcn_getSurveillance);
		btnSetSurveillance = (Button)this.findViewById(R.id.btn_dcn_setSurveillance);

		btnSystemInfo = (Button)this.findViewById(R.id.btn_dcn_systemInfo);
		
		btnGetSystime = (Button)this.findViewById(R.id.btn_dcn_getSystime);
		btnSetSystime = (Button)this.findViewById(R.id.btn_dcn_setSystime);
		
		btnGetLanguage = (Button)this.findViewById(R.id.btn_dcn_getLanguage);
		btnSetLanguage = (Button)this.findViewById(R.id.btn_dcn_setLanguage);
		
		btnPickupChoice = (Button)this.findViewById(R.id.btn_dcn_pickup_choice);
		
		
		// All buttons share this activity as listener; onClick tells them apart by view id.
		btnGetWebList.setOnClickListener(this);
		btnSetWebList.setOnClickListener(this);
		
		btnGetAuth.setOnClickListener(this);
		btnSetAuth.setOnClickListener(this);
		
		btnGetCamtalkConnectWifiInfor.setOnClickListener(this);
		
		btnGetElist.setOnClickListener(this);
		btnSetElist.setOnClickListener(this);
		
		btnChangePassword.setOnClickListener(this);
		btnReboot.setOnClickListener(this);
		
		btnGetRingmodeSetting.setOnClickListener(this);
		btnSetRingmodeSetting.setOnClickListener(this);
		
		btnGetRemind.setOnClickListener(this);
		btnSetRemind.setOnClickListener(this);
		
		btnGetRingbeepSelect.setOnClickListener(this);
		btnSetRingbeepSelect.setOnClickListener(this);

		btnGetMdSetting.setOnClickListener(this);
		btnSetMdSetting.setOnClickListener(this);
		
		btnGetSchMdSetting.setOnClickListener(this);
		btnSetSchMdSetting.setOnClickListener(this);
		
		btnGetSurveillance.setOnClickListener(this);
		btnSetSurveillance.setOnClickListener(this);
		
		btnSystemInfo.setOnClickListener(this);
		
		btnGetSystime.setOnClickListener(this);
		btnSetSystime.setOnClickListener(this);
		
		btnGetLanguage.setOnClickListener(this);
		btnSetLanguage.setOnClickListener(this);

		btnPickupChoice.setOnClickListener(this);
		
		// Both extras are read once here; the rest of the class assumes they stay fixed for the
		// life of the screen.
		mPassword = getIntent().getStringExtra("pawd");
		mNumber = getIntent().getStringExtra("number");
		
		// One timer serves every request; it is started in callBackUIListener and stopped when a
		// matching reply arrives or the screen is destroyed.
		mWaitTimeNoticeThread = new WaitTimeNoticeThread();
		mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
		mWaitTimeNoticeThread.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {

			@Override
			public void wakeUp() {
				// wakeUp is posted with runOnUiThread because hiding the dialog and showing a
				// Toast must run on the UI thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Skips the UI work when the activity is already closing, so no dialog is
						// touched on a finishing screen.
						if (!CamtalkDeviceDcnTestActivity.this.isFinishing()) {
							hideWaitProgressDialog();
							Toast.makeText(CamtalkDeviceDcnTestActivity.this, getString(R.string.STR_INTERACTIVE_TIMEOUT), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		
		// Subscribes to pushed messages of type "DCN"; onDestroy removes the same registration
		// with the same key.
		ProcessGetMessageResults.getInstance().registerListener("DCN", this);
		
		// Subscribes to HTTP request results; without it callBackUIListener is never called and
		// the timeout never starts.
		HttpCallbackManager.getInstance().registUIListener(this);
		
		

	}
	/**
	 * (non-Javadoc)
	 * @see com.quarovex.freeppmobile.android.ui.BaseActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * (non-Javadoc)
	 * @see com.quarovex.freeppmobile.android.ui.BaseActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops the timer so wakeUp cannot fire after the screen is gone.
		if (mWaitTimeNoticeThread != null) {
			mWaitTimeNoticeThread.stop();
		}
		
		// Mirrors the registrations in onCreate so this destroyed activity gets no more messages
		// or results.
		ProcessGetMessageResults.getInstance().unRegisterListener("DCN", this);
		
		HttpCallbackManager.getInstance().unReisterUIListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		// Each case follows one pattern: show the wait dialog, send, and keep the request id; get
		// commands use getDcn with a module name, and set commands first check a cached field.
		switch (v.getId()) {
			case R.id.btn_dcn_getElist:
				showWaitProgressDialog();
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "elist"));

				break;
				
			case R.id.btn_dcn_setElist:

				
				// Blocks the set until an elist ackget has filled phone1; the toast names the get
				// button to press first.
				if (phone1 == null || phone1.equals("")) {
					Toast.makeText(getApplicationContext(), getString(R.string.CAMTALK_DCN_getElist) + " first!!", Toast.LENGTH_LONG).show();
					break;
				}
				
				showWaitProgressDialog();
				// phone2 is sent as cached; it may be null only if the ackget never ran, which the
				// phone1 check rules out.
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.setDcnElist(mPassword, phone1, phone2));

				break;
				
			case R.id.btn_dcn_getWebList:
				showWaitProgressDialog();
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "wblist"));

				break;
				
			case R.id.btn_dcn_setWebList:

				// mWeblist holds the whole "wblist" object as JSON text, so the set sends back
				// exactly what the device reported.
				if (mWeblist == null || mWeblist.equals("")) {
					Toast.makeText(getApplicationContext(), getString(R.string.CAMTALK_DCN_getWebList) + " first!!", Toast.LENGTH_LONG).show();
					break;
				}
				
				showWaitProgressDialog();
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.setDcnWblist(mPassword, mWeblist));

				break;
				
			case R.id.btn_dcn_getAuth:
				showWaitProgressDialog();
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "ch_auth"));

				break;
						
			case R.id.btn_dcn_setAuth:

				
				// The auth code is sent back as received from the ch_auth ackget.
				if (mAuthCode == null || mAuthCode.equals("")) {
					Toast.makeText(getApplicationContext(), getString(R.string.CAMTALK_DCN_getAuth) + " first!!", Toast.LENGTH_LONG).show();
					break;
				}
				
				showWaitProgressDialog();
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.setDcnChangeAuth(mPassword, mAuthCode));

				break;
				
				
			case R.id.btn_dcn_getRingmodeSetting:
				showWaitProgressDialog();
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "ringmode_setting"));

				break;
				
			case R.id.btn_dcn_setRingmodeSetting:


				// Only rmOption is tested; rmStart, rmStop and rmCameraEnable come from the same
				// ackget and are sent as cached.
				if (rmOption == null || rmOption.equals("")) {
					Toast.makeText(getApplicationContext(), getString(R.string.CAMTALK_DCN_getRingmodeSetting) + " first!!", Toast.LENGTH_LONG).show();
					break;
				}
				
				showWaitProgressDialog();
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.setDcnRingmodeSetting(mPassword, rmOption, rmStart, rmStop, rmCameraEnable));

				break;
				
			case R.id.btn_dcn_changePassword:

				
				showWaitProgressDialog();
				// Sends the current password as the new one: the command is tried without setting
				// the device to a fixed, well-known password.
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.dcnChangePassword(mPassword,mPassword));

				break;

			case R.id.btn_dcn_reboot:
				showWaitProgressDialog();
				// The answer to this command is handled in processMsg by the reboot branch, which
				// expects cmd "ackreboot" and does not parse the data.
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.dcnReboot(mPassword));

				break;
			
			case R.id.btn_dcn_getRemind:
				showWaitProgressDialog();
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "remind"));

				break;
				
			case R.id.btn_dcn_setRemind:

				// reOption stands in for all four remind values, which one ackget assigns
				// together.
				if (reOption == null || reOption.equals("")) {
					Toast.makeText(getApplicationContext(), getString(R.string.CAMTALK_DCN_getRemind) + " first!!", Toast.LENGTH_LONG).show();
					break;
				}
				
				showWaitProgressDialog();
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.setDcnRemind(mPassword, reRepeat_mode, reOption, reRepeat_time, reRepeat_period));

				break;
				
			case R.id.btn_dcn_getRingbeepSelect:
				showWaitProgressDialog();
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "ringbeep_select"));

				break;
			
			case R.id.btn_dcn_setRingbeepSelect:

				// rsRingtone and rsBeeptone are assigned together by the ringbeep_select ackget.
				if (rsRingtone == null || rsRingtone.equals("")) {
					Toast.makeText(getApplicationContext(), getString(R.string.CAMTALK_DCN_getRingbeepSelect) + " first!!", Toast.LENGTH_LONG).show();
					break;
				}
				
				showWaitProgressDialog();
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.setDcnRingbeepSelect(mPassword, rsRingtone, rsBeeptone));

				break;
				
			case R.id.btn_dcn_getMdSetting:
				showWaitProgressDialog();
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "mdsetting"));

				break;
				
			case R.id.btn_dcn_setMdSetting:

				// mdPhonenumber1 is the marker; if the device reports it as an empty string, this
				// set stays blocked even after a successful get.
				if (mdPhonenumber1 == null || mdPhonenumber1.equals("")) {
					Toast.makeText(getApplicationContext(), getString(R.string.CAMTALK_DCN_getMdSetting) + " first!!", Toast.LENGTH_LONG).show();
					break;
				}
				
				showWaitProgressDialog();
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.setDcnMdsetting(mPassword, mdPhonenumber1, mdPhonenumber2, mdPhonenumber3, mdPhonenumber4, mdPhonenumber5, mdEnable));

				break;
				
			case R.id.btn_dcn_getSchMdSetting:
				showWaitProgressDialog();
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "sch_mdsetting"));

				break;
				
			case R.id.btn_dcn_setSchMdSetting:

				// A non-empty mdSchedule implies mdSchT was also assigned by the same ackget, so
				// the toString call has an array to work on.
				if (mdSchedule == null || mdSchedule.equals("")) {
					Toast.makeText(getApplicationContext(), getString(R.string.CAMTALK_DCN_getSchMdSetting) + " first!!", Toast.LENGTH_LONG).show();
					break;
				}
				
				
				showWaitProgressDialog();
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.setDcnScheduleMdsetting(mPassword, mdSchedule, mdSchT.toString()));

				break;
				
			case R.id.btn_dcn_getSurveillance:
				showWaitProgressDialog();
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "surveillance"));

				break;
				
			case R.id.btn_dcn_setSurveillance:


				// surWScheduleT and surPScheduleT are serialized to JSON text with toString before
				// they are passed on.
				if (surEnable == null || surEnable.equals("")) {
					Toast.makeText(getApplicationContext(), getString(R.string.CAMTALK_DCN_getSurveillance) + " first!!", Toast.LENGTH_LONG).show();
					break;
				}
				
				showWaitProgressDialog();
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.setDcnSurveillance(mPassword, surEnable, surMode, surPhoto_sec, surRecord_min, surWSchedule, surPSchedule, surWScheduleT.toString(), surPScheduleT.toString()));

				break;
				
			case R.id.btn_dcn_systemInfo:
				showWaitProgressDialog();
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "system_info"));

				break;
			
			case R.id.btn_dcn_getCamtalkConnectWifiInfor:
				showWaitProgressDialog();
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "wlanStatus"));

				break;
			
			case R.id.btn_dcn_getSystime:
				showWaitProgressDialog();
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "systime"));
				break;
			
			case R.id.btn_dcn_setSystime:
				// With no time zone array, a fixed time zone name is stored in tzNameLocal and
				// sent at once, without a prior get.
				if (tzName == null) {
					showWaitProgressDialog();
					tzNameLocal = "Taipei";
					mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.setDcnSystime(mPassword, tzNameLocal));
					break;
				}
				
				if (tzName == null || tzName.equals("")) {
					Toast.makeText(getApplicationContext(), getString(R.string.CAMTALK_DCN_getSystime) + " first!!", Toast.LENGTH_LONG).show();
					break;
				}
				
				showWaitProgressDialog();
				// get(0) throws JSONException on an empty array; the catch only logs and shows a
				// toast, and no request id is stored.
				try {
					mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.setDcnSystime(mPassword, tzName.get(0).toString()));
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "tzName.get(0) fail", Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.btn_dcn_getLanguage:
				showWaitProgressDialog();
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "setlanguage"));
				break;
			
			case R.id.btn_dcn_setLanguage:
				// Falls back to a fixed language code when no language was fetched, so the toast
				// below is reached only when sysLanguage is an empty string.
				if (sysLanguage == null) {
					sysLanguage = "zh_tw";
				}

				if (sysLanguage != null && !sysLanguage.equals("")) {
					showWaitProgressDialog();
					mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.setDcnSetlanguage(mPassword, sysLanguage));
					break;
				}
				
				Toast.makeText(getApplicationContext(), getString(R.string.CAMTALK_DCN_getLanguage) + " first!!", Toast.LENGTH_LONG).show();
				break;

			case R.id.btn_dcn_pickup_choice:
				showWaitProgressDialog();
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "pickup_choice"));

				break;
		}
		
	}
	
	/**
	 * Built lazily once and then reused; it cannot be canceled by Back or an outside touch, so it
	 * closes only on a reply, an HTTP failure or the timeout.
	 */
	private void showWaitProgressDialog() {
		if (mWaitProgressDialog == null) {
			mWaitProgressDialog = new ProgressDialog(this);
			mWaitProgressDialog.setCancelable(false);
			mWaitProgressDialog.setCanceledOnTouchOutside(false);
			mWaitProgressDialog.setMessage(getString(R.string.STR_CALL_PROGRESS_TEXT));
		}
		mWaitProgressDialog.show();
	}
	
	/**
	 * Null-safe because a reply or timeout can come before any dialog was created.
	 */
	private void hideWaitProgressDialog() {
		if (mWaitProgressDialog != null) {
			
			mWaitProgressDialog.dismiss();
		}
	}
	
	/**
	 * A ProgressDialog used as a message box; setMessage runs on every call so a reused dialog
	 * shows the newest reply.
	 */
	private void showDcnResponseDialog(String response) {
		if (mDcnResponseDialog == null) {
			mDcnResponseDialog = new ProgressDialog(this);
			mDcnResponseDialog.setCancelable(true);
			mDcnResponseDialog.setCanceledOnTouchOutside(true);
		}
		mDcnResponseDialog.setMessage(response);
		mDcnResponseDialog.show();
	}
	
	/**
	 * Handles the HTTP result of a send, not the device's answer. Code 0 means accepted, so the
	 * wait dialog stays up and the timer starts; -9999 and any other code end the wait at once.
	 * Example: getRemind returns id "r1"; a result with id "r1" and code 0 starts the 20 s timer,
	 * and the device's DCN reply then stops it.
	 */
	@Override
	public void callBackUIListener(ReqResponse reqResponse) {
		// Results for earlier requests are dropped, because mRequestId is overwritten on each
		// click.
		if (reqResponse.getRequestId().equals(mRequestId)) {
			switch (reqResponse.getResultCode()) {
				case 0:
					// The dialog is not hidden here; the DCN reply or the timer's wakeUp closes
					// it.
					mWaitTimeNoticeThread.start();
					break;
				case -9999:
					hideWaitProgressDialog();

					CamtalkDcnUtil.showDcnRequestFailDialog(this);
					break;
				default:
					hideWaitProgressDialog();
					Toast.makeText(this, getString(R.string.ERROR_CODE_UNKNOWN), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

	/**
	 * Runs when a DCN push arrives. The checks run in order: null message, closing screen, then no
	 * pending request. Only after all three pass is the work posted to the UI thread.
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
		// If the wait dialog is gone, the timeout or an error already ended the request, so a late
		// reply is logged and dropped.
		if (mWaitProgressDialog == null || !mWaitProgressDialog.isShowing()) {
			Print.i(TAG, "Recive camtalk message\uff0c but was timeout\uff01");
			return;
		}
		
		if ("DCN".equals(type)) {
			
			Print.i(TAG, "processMsg : msg is not null");
			mDCN = (DCN) msg;
			
			// Posted to the UI thread because dialogs and Toasts are created below.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					// A reply from another device is ignored and the dialog and timer stay as they
					// are, so this request can still time out.
					if (!mNumber.equals(mDCN.srcm)) {
						return;
					}
					
					hideWaitProgressDialog();
					mWaitTimeNoticeThread.stop();
					// Error "0" means success; the other codes are handled at the end of this
					// Runnable.
					if ("0".equals(mDCN.error)) {
						if (mWaitTimeNoticeThread != null) {
							mWaitTimeNoticeThread.stop();
						}
						
						Toast.makeText(getApplicationContext(), mDCN.data, Toast.LENGTH_LONG).show();
						// Branches on CamtalkDcnUtil.dcnModule, a static field this class only
						// reads, so it is taken as the module of the request being answered.
						if ("reboot".equals(CamtalkDcnUtil.dcnModule)) {
							if ("ackreboot".equals(mDCN.cmd)) {
								showDcnResponseDialog("Camtalk reboot !!");
							}
						} else {
							
						
							JSONObject jo;
							JSONObject dcnModuleData;
							try {

								// The data is a JSON object keyed by module name, and its value is
								// parsed again as an object. Example: data
								// {"elist":{"phone1":"A","phone2":"B"}} with module "elist" gives
								// dcnModuleData {"phone1":"A","phone2":"B"}.
								jo = new JSONObject(mDCN.data);
								dcnModuleData = new JSONObject(jo.getString(CamtalkDcnUtil.dcnModule));
								
								// Each module branch uses the same rule: ackget caches fields for
								// the matching set button and shows the reply; ackset only shows
								// it; any other cmd shows nothing.
								if ("wblist".equals(CamtalkDcnUtil.dcnModule)) {
									
									if ("ackget".equals(mDCN.cmd)) { // ackget
										mWeblist = dcnModuleData.toString();
										showDcnResponseDialog("ackget\n" + jo.toString());
										
										
									} else if ("ackset".equals(mDCN.cmd)) { // ackset
										showDcnResponseDialog("ackset\n" + jo.toString());
									}
								} else if ("elist".equals(CamtalkDcnUtil.dcnModule)) {
									
									if ("ackget".equals(mDCN.cmd)) { // ackget
										// getString throws JSONException when a key is absent;
										// that skips the remaining assignments and the dialog and
										// goes to the catch below, so earlier fields may already
										// be updated.
										phone1 = dcnModuleData.getString("phone1");
										phone2 = dcnModuleData.getString("phone2");
										
										showDcnResponseDialog("ackget\n" + jo.toString());
										
									} else if ("ackset".equals(mDCN.cmd)) { // ackset
										showDcnResponseDialog("ackset\n" + jo.toString());
									}
								} else if ("ch_auth".equals(CamtalkDcnUtil.dcnModule)) {
									
									if ("ackget".equals(mDCN.cmd)) { // ackget
										mAuthCode = dcnModuleData.getString("auth_code");
										
										showDcnResponseDialog("ackget\n" + jo.toString());
										
									} else if ("ackset".equals(mDCN.cmd)) { // ackset
										showDcnResponseDialog("ackset\n" + jo.toString());
									}
									
								} else if ("ringmode_setting".equals(CamtalkDcnUtil.dcnModule)) {
									if ("ackget".equals(mDCN.cmd)) { // ackget
										rmOption = dcnModuleData.getString("option");
										rmStart = dcnModuleData.getString("start");
										rmStop = dcnModuleData.getString("stop");
										rmCameraEnable = dcnModuleData.getString("camera_enable");
										showDcnResponseDialog("ackget\n" + jo.toString());
										
									} else if ("ackset".equals(mDCN.cmd)) { // ackset
										showDcnResponseDialog("ackset\n" + jo.toString());
									}
									
								} else if ("ch_pw".equals(CamtalkDcnUtil.dcnModule)) {
									if ("ackget".equals(mDCN.cmd)) { // ackget
										showDcnResponseDialog("ackget\n" + jo.toString());
										
									} else if ("ackset".equals(mDCN.cmd)) { // ackset
										showDcnResponseDialog("ackset\n" + jo.toString());
									}
									
								} else if ("remind".equals(CamtalkDcnUtil.dcnModule)) {
									if ("ackget".equals(mDCN.cmd)) { // ackget
										reRepeat_mode = dcnModuleData.getString("repeat_mode");
										reOption = dcnModuleData.getString("option");
										reRepeat_time = dcnModuleData.getString("repeat_time");
										reRepeat_period = dcnModuleData.getString("repeat_period");
										showDcnResponseDialog("ackget\n" + jo.toString());
										
									} else if ("ackset".equals(mDCN.cmd)) { // ackset
										showDcnResponseDialog("ackset\n" + jo.toString());
									}

								} else if ("ringbeep_select".equals(CamtalkDcnUtil.dcnModule)) {

									if ("ackget".equals(mDCN.cmd)) { // ackget
										rsRingtone = dcnModuleData.getString("ringtone");
										rsBeeptone = dcnModuleData.getString("beeptone");
										showDcnResponseDialog("ackget\n" + jo.toString());
										
									} else if ("ackset".equals(mDCN.cmd)) { // ackset
										showDcnResponseDialog("ackset\n" + jo.toString());
									}
								} else if ("mdsetting".equals(CamtalkDcnUtil.dcnModule)) {

									if ("ackget".equals(mDCN.cmd)) { // ackget
										mdPhonenumber1 = dcnModuleData.getString("phonenumber1");
										mdPhonenumber2 = dcnModuleData.getString("phonenumber2");
										mdPhonenumber3 = dcnModuleData.getString("phonenumber3");
										mdPhonenumber4 = dcnModuleData.getString("phonenumber4");
										mdPhonenumber5 = dcnModuleData.getString("phonenumber5");
										mdEnable = dcnModuleData.getString("enable");
										showDcnResponseDialog("ackget\n" + jo.toString());
										
									} else if ("ackset".equals(mDCN.cmd)) { // ackset
										showDcnResponseDialog("ackset\n" + jo.toString());
									}
								} else if ("sch_mdsetting".equals(CamtalkDcnUtil.dcnModule)) {

									if ("ackget".equals(mDCN.cmd)) { // ackget
										mdSchedule = dcnModuleData.getString("schedule");
										mdSchT = dcnModuleData.getJSONArray("schT");
										showDcnResponseDialog("ackget\n" + jo.toString());
										
									} else if ("ackset".equals(mDCN.cmd)) { // ackset
										showDcnResponseDialog("ackset\n" + jo.toString());
									}
								} else if ("surveillance".equals(CamtalkDcnUtil.dcnModule)) {

									if ("ackget".equals(mDCN.cmd)) { // ackget
										surEnable = dcnModuleData.getString("enable");
										surMode = dcnModuleData.getString("mode");
										surPhoto_sec = dcnModuleData.getString("photo_sec");
										surRecord_min = dcnModuleData.getString("record_min");
										surWSchedule = dcnModuleData.getString("w_schedule");
										surPSchedule = dcnModuleData.getString("p_schedule");
										surWScheduleT = dcnModuleData.getJSONArray("w_schT");
										surPScheduleT = dcnModuleData.getJSONArray("p_schT");
										showDcnResponseDialog("ackget\n" + jo.toString());
										
									} else if ("ackset".equals(mDCN.cmd)) { // ackset
										showDcnResponseDialog("ackset\n" + jo.toString());
									}
								} else if ("system_info".equals(CamtalkDcnUtil.dcnModule)) {

									if ("ackget".equals(mDCN.cmd)) { // ackget
										showDcnResponseDialog("ackget\n" + jo.toString());
										
									} else if ("ackset".equals(mDCN.cmd)) { // ackset
										showDcnResponseDialog("ackset\n" + jo.toString());
									}
								} else if ("wlanStatus".equals(CamtalkDcnUtil.dcnModule)) {

									if ("ackget".equals(mDCN.cmd)) { // ackget
										showDcnResponseDialog("ackget\n" + jo.toString());
										
									} else if ("ackset".equals(mDCN.cmd)) { // ackset
										showDcnResponseDialog("ackset\n" + jo.toString());
									}
								} else if ("systime".equals(CamtalkDcnUtil.dcnModule)) {

									if ("ackget".equals(mDCN.cmd)) { // ackget
										tzNameLocal = dcnModuleData.getString("tzName");
										
										showDcnResponseDialog("ackget\n" + jo.toString());
										
									} else if ("ackset".equals(mDCN.cmd)) { // ackset
										showDcnResponseDialog("ackset\n" + jo.toString());
									}
								} else if ("setlanguage".equals(CamtalkDcnUtil.dcnModule)) {

									if ("ackget".equals(mDCN.cmd)) { // ackget
										// Replaces the fallback language, so the next set sends
										// the value the device reported.
										sysLanguage = dcnModuleData.getString("language");
										
										showDcnResponseDialog("ackget\n" + jo.toString());
										
									} else if ("ackset".equals(mDCN.cmd)) { // ackset
										showDcnResponseDialog("ackset\n" + jo.toString());
									}
								} else if ("pickup_choice".equals(CamtalkDcnUtil.dcnModule)) {

									if ("ackget".equals(mDCN.cmd)) { // ackget
										pcOption = dcnModuleData.getString("option");
										
										showDcnResponseDialog("ackget\n" + jo.toString());
										
									} else if ("ackset".equals(mDCN.cmd)) { // ackset
										showDcnResponseDialog("ackset\n" + jo.toString());
									}
								} else {
									// Reached for a module name with no branch above; the raw data
									// was already shown in the toast.
									showDcnResponseDialog("dcn module NOT supported");
								}
								
								
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(), "DCN data convert to JSONObject fail", Toast.LENGTH_SHORT).show();
							}
							
							
						}
					} else if ("1007".equals(mDCN.error)) {
						Toast.makeText(getApplicationContext(), "DCN parameter error (1007)", Toast.LENGTH_LONG).show();
					}  else if ("300003".equals(mDCN.error)) {
						Toast.makeText(getApplicationContext(), getString(R.string.STR_WRONG_PASSWORD) + "(" + 300003 + ")", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN) + "(" + mDCN.error + ")", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		
		
		
	}

	/**
	 * 
	 * (non-Javadoc)
	 * 
	 * @see com.quarovex.freeppmobile.android.http.ProcessMessageListener#processMsgs(java.lang.String, java.util.List)
	 */

	@Override
	public void processMsgs(String type, List<PushMessage> msgList) {
		
	}
}
