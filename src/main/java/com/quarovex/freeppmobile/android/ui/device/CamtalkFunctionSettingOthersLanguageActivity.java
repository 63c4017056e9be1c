/*
 * Lets the user pick a camera device's language from three radio buttons and sends the change to
 * the device. With an ip extra the request goes over a direct HTTP CGI connection and the reply
 * arrives in onResponse. Without one it goes as a DCN push message through the shared http kit;
 * callBackUIListener gets the send result and starts a 20 second timeout, and processMsg gets the
 * device's reply. A confirmed change is written into the launching intent and returned with
 * RESULT_OK.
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
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDcnUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.WaitTimeNoticeThread;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CamtalkFunctionSettingOthersLanguageActivity extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener,CamtalkCgiUtil.OnCamtalkCgiResponse,ProcessMessageListener,HttpUICallbackListener{
	private static final String TAG = CamtalkFunctionSettingOthersLanguageActivity.class.getSimpleName();
	
	private RadioButton mLanguageCN;
	private RadioButton mLanguageTW;
	private RadioButton mLanguageEN;
	/**
	 * Language code currently selected, one of zh-tw, zh-cn or en. onCheckedChanged updates it
	 * before the device confirms, so replies are compared against the new value.
	 */
	private String mLanguage;
	private RadioGroup mLanguageGrop;
	private String mNumber;
	/**
	 * Id returned by the last DCN send; callBackUIListener drops every response whose id differs.
	 */
	private String mRequestId;
	private String mIp;
	/**
	 * True only when no ip extra was passed, which selects the push-message route over the CGI
	 * helper.
	 */
	private boolean isDcn;
	private DCN mDCN;
	private String mPassword;
	private CamtalkCgiUtil mCamtalkCgiUtil;
	
	/**
	 * In milliseconds: 20 * 1000 = 20000, so 20 seconds pass between a successful send and the
	 * timeout toast.
	 */
	private static final long WAIT_CAMTALK_RESPONSE = 20*1000;
	private ProgressDialog mWaitProgressDialog;
	private WaitTimeNoticeThread mWaitTimeNoticeThread;
	/**
	 * The launching intent, reused as result data so the caller reads the new language back under
	 * the key language.
	 */
	private Intent intent;
	private String cookie;
	private ProgressDialog mDcnResponseDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camtalk_function_setting_others_language);
		mLanguageGrop = (RadioGroup) findViewById(R.id.camtalk_language);
		mLanguageCN = (RadioButton) findViewById(R.id.camtalk_language_zh_cn);
		mLanguageTW = (RadioButton) findViewById(R.id.camtalk_language_zh_tw);
		mLanguageEN = (RadioButton) findViewById(R.id.camtalk_language_en);
		mLanguageGrop.setOnCheckedChangeListener(this);
		intent = getIntent();
		mIp = intent.getStringExtra("ip");
		cookie = CamtalkCgiUtil.getCookie();
		mNumber = intent.getStringExtra("number");
		mPassword = intent.getStringExtra("pawd");
		mLanguage = intent.getStringExtra("language");
		// With no ip, the timeout thread and both listeners are set up for the push-message route;
		// with an ip, a CGI helper carrying the stored cookie sends requests and reports to
		// onResponse.
		if(mIp == null){
			isDcn = true;
			mWaitTimeNoticeThread = new WaitTimeNoticeThread();
			mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
			mWaitTimeNoticeThread.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {
				
				@Override
				public void wakeUp() {
					// The dialog and toast are posted with runOnUiThread because views must be
					// touched on the UI thread.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(!isFinishing()){
								hideWaitProgressDialog();
								Toast.makeText(CamtalkFunctionSettingOthersLanguageActivity.this, getString(R.string.STR_INTERACTIVE_TIMEOUT),
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
			ProcessGetMessageResults.getInstance().registerListener("DCN", this);
			HttpCallbackManager.getInstance().registUIListener(this);
		}else{
			isDcn = false;
			mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
			mCamtalkCgiUtil.setCookie(cookie);
			mCamtalkCgiUtil.setListener(this);
		}
		
		// The group listener is already set, so setChecked calls onCheckedChanged, but mLanguage
		// already equals the chosen code and no request is sent. An unknown code leaves every
		// button unchecked.
		if (mLanguage.equals("zh-tw")) {
			mLanguageTW.setChecked(true);
		} else if (mLanguage.equals("zh-cn")) {
			mLanguageCN.setChecked(true);
		} else if (mLanguage.equals("en")) {
			mLanguageEN.setChecked(true);
		}
	}

	@Override
	public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
		//the activity is already finishing, ignore the response
		if(isFinishing()){
			Print.w(TAG, "this activity was finish, so onResponse return;");
			return ;
		}
		
		// Only a response with no exception and HTTP 200 is examined; anything else shows the
		// no-network toast.
		if(null == response.exception && 200 == response.httpResponseCode){
			
			//check header if timeout
			List<String> value = response.httpReqponseHeader.get("x-camtalk-session-timeout");
			String isTimeOut = "";
			if(null == value){
				isTimeOut = "";
			}else{
				isTimeOut = value.get(0).toLowerCase(Locale.US);
			}
			
			List<String> otaValue = response.httpReqponseHeader.get("x-camtalk-ota-upgrade");
			String otaUpgrade = "";
			if (otaValue == null) {
				otaUpgrade = "";
			}else{
				otaUpgrade = otaValue.get(0).toLowerCase(Locale.US);
			}
			
			// The session-timeout header is checked before the OTA header. The helper's cookie is
			// cleared so later requests don't send the expired session.
			if ("true".equals(isTimeOut)){
				mCamtalkCgiUtil.setCookie(null);
				CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumber, mIp);
			}else if("true".equals(otaUpgrade)){
				CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this, mNumber, mIp);
			}else{
				
				JSONObject jo;
				try {
					jo = new JSONObject(response.content);
					// Only request type 29 is acted on: its result field must equal success for
					// the language to be returned. A missing field throws JSONException and shows
					// the login-failed toast.
					switch (response.requestType) {
					
					case 29:
						String result = jo.getString("result");

						if (result.equals("success")) {
							Bundle bundle = new Bundle();
							bundle.putString("language", mLanguage);
							intent.putExtras(bundle);
							this.setResult(Activity.RESULT_OK, intent);
						}else {
							Toast.makeText(getApplicationContext(), "透過CGI更新語言失敗", Toast.LENGTH_LONG).show();
						}
						
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
				}
			}
			
		}else{
			Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK, Toast.LENGTH_SHORT).show();
		}
		
		// Every path after the finishing check ends here, so the wait dialog closes on success,
		// error and header dialogs alike.
		hideWaitProgressDialog();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mWaitTimeNoticeThread != null){
			mWaitTimeNoticeThread.stop();
			
		}
		ProcessGetMessageResults.getInstance().unRegisterListener("DCN", this);
		HttpCallbackManager.getInstance().unReisterUIListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each branch sends only when the checked code differs from mLanguage, then stores the
		// code either way. E.g. moving from en to zh-cn sends the DCN value zh-cn or the CGI value
		// 2; the CGI values are 1 for zh-tw, 2 for zh-cn and 0 for en.
		if (checkedId == mLanguageTW.getId()) {
			if (!mLanguage.equals("zh-tw")) {
				showWaitProgressDialog();
				if(isDcn){
					// The request id is kept so callBackUIListener can match this send's result.
					mRequestId = Freepp.http_kit.sendMessage(mNumber,
							CamtalkDcnUtil.setDcnSetlanguage(mPassword,"zh-tw"));
				}else{
					mCamtalkCgiUtil.setLanguage("1");
				}
				
			}
			mLanguage = "zh-tw";
		} else if (checkedId == mLanguageCN.getId()) {
			if (!mLanguage.equals("zh-cn")) {
				showWaitProgressDialog();
				if(isDcn){
					mRequestId = Freepp.http_kit.sendMessage(mNumber,
							CamtalkDcnUtil.setDcnSetlanguage(mPassword,"zh-cn"));
				}else{
					mCamtalkCgiUtil.setLanguage("2");
				}
			}
			mLanguage = "zh-cn";
		} else if (checkedId == mLanguageEN.getId()) {
			if (!mLanguage.equals("en")) {
				showWaitProgressDialog();
				if(isDcn){
					mRequestId = Freepp.http_kit.sendMessage(mNumber,
							CamtalkDcnUtil.setDcnSetlanguage(mPassword,"en"));
				}else{
					mCamtalkCgiUtil.setLanguage("0");
				}
			}
			mLanguage = "en";
		}
	}

	@Override
	public void processMsg(String receiverId, PushMessage msg) {
		// A message is handled only while the wait dialog is showing. Once the timeout has
		// dismissed it, a late reply is only logged.
		if( msg == null){
			Print.i(TAG,"onReceivedMLG : msg is null");
		}else if (isFinishing()){
			Print.d(TAG,"IsFinish bug recive handleMessage");
		}else if(mWaitProgressDialog!= null && mWaitProgressDialog.isShowing()){
		
			if("DCN".equals(receiverId)){
				Print.i(TAG,"processMsg : msg is not null");
				// Stored in a field so the Runnable posted below can read it on the UI thread.
				mDCN = (DCN)msg;
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						// Replies from other device numbers are ignored and leave the dialog up.
						if(mNumber.equals(mDCN.srcm)){
							hideWaitProgressDialog();
							mWaitTimeNoticeThread.stop();
							if ("0".equals(mDCN.error)) {
								
								if(mWaitTimeNoticeThread != null){
									mWaitTimeNoticeThread.stop();
								}
								
								JSONObject dcnData;
								try {
									
									dcnData = new JSONObject(mDCN.data);
									JSONObject dcnModuleStatus = new JSONObject(dcnData.getString(CamtalkDcnUtil.dcnModule));
									
									// Success needs both the ackset command and a language field
									// in the module object equal to mLanguage. Otherwise nothing
									// is returned to the caller and no message is shown.
									if("ackset".equals(mDCN.cmd) && mLanguage.equals(dcnModuleStatus.getString("language"))){
										Bundle bundle = new Bundle();
										bundle.putString("language", mLanguage);
										intent.putExtras(bundle);
										setResult(Activity.RESULT_OK, intent);
									}	
									
								} catch (JSONException e) {
									Toast.makeText(
											getApplicationContext(), "DCN data convert to JSONObject fail", Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
								
								
							} else if ("1007".equals(mDCN.error)) {
								Toast.makeText(
										getApplicationContext(), "DCN parameter error (1007)", Toast.LENGTH_LONG).show();
							} else if ("300003".equals(mDCN.error)){ //Cookie timeout
								CamtalkCgiUtil.showCookieTimeoutDialog(CamtalkFunctionSettingOthersLanguageActivity.this,mNumber, mIp);
							} else if ("9998".equals(mDCN.error)) { 
								//device needs an ota upgrade
								CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(CamtalkFunctionSettingOthersLanguageActivity.this, mNumber, mIp);
							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN) + "("+mDCN.error+")", Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}
			
		}else{
			Print.i(TAG, "Recive camtalk message， but was timeout！");
		}
		
	}

	@Override
	public void processMsgs(String receiverId, List<PushMessage> msgs) {}
	
	@Override
	public void callBackUIListener(final ReqResponse response) {
		
		// The callback manager is shared, so responses to other requests also arrive here and are
		// dropped.
		if(!response.getRequestId().equals(mRequestId)){
			return;
		}
		
		switch (response.getResultCode()) {
		// Result 0 means the message was sent. The countdown starts only now, so the 20 seconds
		// cover only the wait for the device's DCN reply.
		case 0:
			
			//Start the count down thread after send success
			mWaitTimeNoticeThread.start();
			break;
		// A send failure closes the wait dialog at once, so the timeout thread is never started.
		case -9999:
			hideWaitProgressDialog();
			CamtalkDcnUtil.showDcnRequestFailDialog(CamtalkFunctionSettingOthersLanguageActivity.this);
			break;
		default:
			hideWaitProgressDialog();
			Toast.makeText(this,  getString(R.string.ERROR_CODE_UNKNOWN), Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	/**
	 * The dialog is built once and reused. Neither back nor an outside touch can cancel it, so it
	 * stays until a reply, an error or the timeout hides it.
	 */
	private void showWaitProgressDialog(){
		if(mWaitProgressDialog == null){
			mWaitProgressDialog = new ProgressDialog(CamtalkFunctionSettingOthersLanguageActivity.this);
			mWaitProgressDialog.setCancelable(false);
			mWaitProgressDialog.setCanceledOnTouchOutside(false);
			mWaitProgressDialog.setMessage(getString(R.string.STR_CALL_PROGRESS_TEXT));
		}
		mWaitProgressDialog.show();
	}
	private void hideWaitProgressDialog(){
		if(mWaitProgressDialog != null){
			mWaitProgressDialog.dismiss();
		}
	}
	/**
	 * Unlike the wait dialog, the user can cancel this one, and each call replaces its message.
	 */
	private void showDcnResponseDialog(String msg){
		if(mDcnResponseDialog== null){
			mDcnResponseDialog= new ProgressDialog(CamtalkFunctionSettingOthersLanguageActivity.this);
			mDcnResponseDialog.setCancelable(true);
			mDcnResponseDialog.setCanceledOnTouchOutside(true);
		}
		mDcnResponseDialog.setMessage(msg);
		mDcnResponseDialog.show();
	}
}
