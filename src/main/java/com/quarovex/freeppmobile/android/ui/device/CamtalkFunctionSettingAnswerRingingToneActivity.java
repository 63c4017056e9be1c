/*
 * Lets the user pick one of two ringtones for a device, plays a preview, and sends the choice to
 * the device either by CGI (when an "ip" extra is given) or by push message (when it is not). In
 * push mode, sendMessage returns a request id, callBackUIListener starts the timeout thread once
 * that request is accepted, and processMsg handles the device's DCN reply, while the thread's
 * wakeUp reports a timeout. In CGI mode, onResponse checks the reply headers for a session timeout
 * or a firmware upgrade. The wait dialog is shown on every selection change and hidden by a reply,
 * a failure or the timeout, and finish hands the chosen ringtone code back to the caller.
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

public class CamtalkFunctionSettingAnswerRingingToneActivity extends Activity implements CamtalkCgiUtil.OnCamtalkCgiResponse,ProcessMessageListener, HttpUICallbackListener {
	private ProgressDialog mCgiResponseDialog;
	private static final String TAG = CamtalkFunctionSettingAnswerRingingToneActivity.class.getSimpleName();	
	/**
	 * Milliseconds the push path waits for the device's reply before the timeout toast, 20
	 * seconds.
	 */
	private static final long WAIT_CAMTALK_RESPONSE = 20000;	
	private RadioGroup ringing_tone_setting_radG;
	private RadioButton ringing_tone_bluebird,ringing_tone_duke;
	private String rsRingtone,select_data,rsBeeptone;
	private String mCookie, mIp, mNumber,mPassword;
	private ProgressDialog mWaitProgressDialog;
	private WaitTimeNoticeThread mWaitTimeNoticeThread;
	private DCN mDCN;
	private String mRequestId;
	private CamtalkCgiUtil mCamtalkCgiUtil;
	
	public static String ACTION_DCN_SETTING = "action.dcn.setting";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camtalk_function_setting_answer_ringing_tone);
		Intent it = getIntent();
		rsBeeptone = it.getStringExtra("beeptone");
		rsRingtone = it.getStringExtra("ringtone");

		mIp = getIntent().getStringExtra("ip");
		// The cookie comes from a static store shared by CamtalkCgiUtil users, so it may have been
		// renewed elsewhere; onResume re-reads it.
		mCookie = CamtalkCgiUtil.getCookie();
		mNumber = getIntent().getStringExtra("number");
		mPassword = getIntent().getStringExtra("pawd");
		if(mIp == null){
			// The timeout thread, listeners and registrations exist only in push mode; in CGI mode
			// mWaitTimeNoticeThread stays null.
			mWaitTimeNoticeThread = new WaitTimeNoticeThread();
			mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
			mWaitTimeNoticeThread.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {
				
				@Override
				public void wakeUp() {
					// wakeUp is not assumed to run on the UI thread, so dialog and toast work is
					// posted there and skipped once the activity is finishing.
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							if(!isFinishing()){
								hideWaitProgressDialog();
								Toast.makeText(CamtalkFunctionSettingAnswerRingingToneActivity.this, 
										getString(R.string.STR_INTERACTIVE_TIMEOUT), Toast.LENGTH_SHORT).show();
								return;
							}
						}});
				}
			});
			// These registrations are undone in onDestroy under the same mIp == null test, so both
			// must change together.
			ProcessGetMessageResults.getInstance().registerListener("DCN", this);
			HttpCallbackManager.getInstance().registUIListener(this);
		}else{
			mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
			mCamtalkCgiUtil.setCookie(mCookie);
			
			mCamtalkCgiUtil.setListener(this);
		}
		setupView();
	}
	private void setupView(){
		ringing_tone_bluebird = (RadioButton)findViewById(R.id.ringing_tone_bluebird);
		ringing_tone_duke = (RadioButton)findViewById(R.id.ringing_tone_duke);
		ringing_tone_setting_radG = (RadioGroup)findViewById(R.id.ringing_tone_setting);
		// "0" checks bluebird and any other value checks duke. The check is set before the
		// listener is attached below, so showing the stored value does not send a request.
		if (rsRingtone.equals("0"))
			ringing_tone_bluebird.setChecked(true);
		else 
			ringing_tone_duke.setChecked(true);
		ringing_tone_setting_radG
				.setOnCheckedChangeListener(RingToneSettingOnCheckChangeListener);
	}
	/**
	 * Maps the checked button to the device's ringtone code, bluebird to "0" and duke to "2", and
	 * plays a local preview. rsBeeptone is sent unchanged from the intent extra so the device
	 * keeps its current beep tone.
	 */
	RadioGroup.OnCheckedChangeListener RingToneSettingOnCheckChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			showWaitProgressDialog();
			switch (checkedId) {
			case R.id.ringing_tone_bluebird:
				rsRingtone = "0";
				CamtalkDeviceMediaPlayer.getInstance().playMusicforCamtalk(
					R.raw.ringtone_bluebird);
				break;
			case R.id.ringing_tone_duke:
				rsRingtone = "2";
				CamtalkDeviceMediaPlayer.getInstance().playMusicforCamtalk(
					R.raw.ringtone_duke);
				break;
			default:
				break;
			}
			// Without an IP the setting goes to the device by push message, otherwise by CGI
			if(mIp == null){
				// The returned id is matched in callBackUIListener to pick out the result of this
				// send from other HTTP callbacks.
				mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.setDcnRingbeepSelect(mPassword, rsRingtone, rsBeeptone));
				
			}else{
				mCamtalkCgiUtil.setRingbeepSelect(rsRingtone, rsBeeptone);
			}
		}
	};
	@Override
	public void finish() {
		Intent it = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("rsRingtone", rsRingtone);
		it.putExtras(bundle);
		setResult(RESULT_OK, it);
		super.finish();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Only the CGI path uses the cookie; it is refreshed when the shared cookie differs from
		// the one read earlier, for example after a re-login.
		if (mIp != null && (mCookie == null || !mCookie.equals(CamtalkCgiUtil.getCookie()))) {
			mCookie = CamtalkCgiUtil.getCookie();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mIp == null){
			if(mWaitTimeNoticeThread != null){
				mWaitTimeNoticeThread.stop();
			}
			ProcessGetMessageResults.getInstance().unRegisterListener("DCN", this);
			HttpCallbackManager.getInstance().unReisterUIListener(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops any ringtone preview when the screen leaves the foreground.
		CamtalkDeviceMediaPlayer.getInstance().stopMediaPlayer();
	}
	@Override
	public void callBackUIListener(ReqResponse reqResponse) {
		// Callbacks for other requests are ignored. Code 0 means the message was sent, so only
		// then does the wait for the device reply begin; -9999 shows the DCN request failure
		// dialog and any other code a generic error, both ending the wait.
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
				Toast.makeText(this,
						getString(R.string.ERROR_CODE_UNKNOWN),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
	@Override
	public void processMsg(String type, PushMessage msg) {
		if (msg == null) {
			Print.i(TAG, "onReceivedMLG : msg is null");
		} else {
			if (this.isFinishing()) {
				Print.d(TAG, "IsFinish bug recive handleMessage");
				return;
			}
			// Replies are handled only for type "DCN" and, below, only when the sender number
			// matches this device, so DCNs from other devices leave the dialog and timer alone.
			if ("DCN".equals(type)) {
				Print.i(TAG, "processMsg : msg is not null");
				mDCN = (DCN) msg;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mNumber.equals(mDCN.srcm)) {
							mWaitTimeNoticeThread.stop();
							hideWaitProgressDialog();
							// Error "0" means success. The data is JSON and must contain the
							// module key. The wait dialog is hidden for every reply from the
							// device.
							if ("0".equals(mDCN.error)) {

								if (mWaitTimeNoticeThread != null) {
									mWaitTimeNoticeThread.stop();
								}

								try {
									JSONObject jo = new JSONObject(mDCN.data);
									if (jo.has(CamtalkDcnUtil.dcnModule)) {
										hideWaitProgressDialog();
										String module = jo
												.getString(CamtalkDcnUtil.dcnModule);
										JSONObject jo2;
										jo2 = new JSONObject(module);

										if ("ringbeep_select"
												.equals(CamtalkDcnUtil.dcnModule)) {
											if ("ackset"
													.equals(mDCN.cmd)) {
											}
										} 
										else {
											showResponseDialog("dcn module NOT supported");
										}

									}

								} catch (JSONException e) {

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
								CamtalkCgiUtil.showCookieTimeoutDialog(
										CamtalkFunctionSettingAnswerRingingToneActivity.this, mNumber, mIp);
							}else if ("9998".equals(mDCN.error)) {
								CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(CamtalkFunctionSettingAnswerRingingToneActivity.this, mNumber, mIp);
							}else {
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
	}
	@Override
	public void processMsgs(String type, List<PushMessage> msg) {

	}
	@Override
	public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
		// A CGI reply can arrive after the activity closes, and showing toasts or dialogs then is
		// skipped.
		if(isFinishing()){
			Print.w(TAG, "this activity was finish, so onResponse return;");
			return;
		}
		// Only a reply with no exception and HTTP 200 counts as success. Each header's first value
		// is lowercased with Locale.US, so "TRUE" matches, and a missing header becomes "". The
		// session timeout is tested first, so if both headers are "true" only the timeout dialog
		// appears.
		if (response.exception == null && 200 == response.httpResponseCode) {
			String timeoutStr;
			List<String> timeoutStrs =  response.httpReqponseHeader.get("x-camtalk-session-timeout");
			if(null == timeoutStrs){
				timeoutStr = "";
			}else{
				timeoutStr = timeoutStrs.get(0).toLowerCase(Locale.US);
			}
			
			String upgradeStr;
			List<String> upgradeStrs = response.httpReqponseHeader.get("x-camtalk-ota-upgrade");
			if(null == upgradeStrs){
				upgradeStr = "";
			}else{
				upgradeStr = upgradeStrs.get(0).toLowerCase(Locale.US);
			}
			
			if("true".equals(timeoutStr)){
				// Clearing the helper's cookie makes later CGI requests go without the expired
				// session.
				mCamtalkCgiUtil.setCookie(null);
				CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumber, mIp);
			}else if("true".equals(upgradeStr)){
				CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this, mNumber, mIp);
			}else{
				try {
					// The body is parsed only to check that it is JSON; a parse failure shows the
					// login-failed toast.
					new JSONObject(response.content);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
				}
			}

		} else {
			Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK, Toast.LENGTH_SHORT).show();
		}
		// Reached on every path past the isFinishing check, so the wait dialog always closes after
		// a CGI reply.
		hideWaitProgressDialog();
	}
	/**
	 * The dialog is created once and reused; it cannot be cancelled, so the user waits for a
	 * reply, failure or timeout.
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
	 * Unlike the wait dialog, this one can be dismissed by the user, and its message is replaced
	 * on each call.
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
