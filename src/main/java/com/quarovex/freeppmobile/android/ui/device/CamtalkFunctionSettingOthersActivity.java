/*
 * Shows and edits a Camtalk device's language, time zone and password, and can reboot it. onCreate
 * picks one of two ways to reach the device and keeps it for the activity's life. With no "ip"
 * extra, requests go out as push messages through Freepp.http_kit and replies arrive as DCN
 * messages in processMsg. Otherwise the device's CGI is called through CamtalkCgiUtil and replies
 * arrive in onResponse. Both paths fill mLanguage, mTimeZone and the two summary TextViews and
 * then close the shared blocking wait dialog, and editor screens report back through
 * onActivityResult.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for row clicks, CGI replies, DCN push messages and send-status
 * callbacks. The last two are registered only on the push path.
 */
public class CamtalkFunctionSettingOthersActivity extends BaseActivity implements View.OnClickListener, CamtalkCgiUtil.OnCamtalkCgiResponse, ProcessMessageListener, HttpUICallbackListener {
    // LogCat tag
    private static final String TAG = CamtalkFunctionSettingOthersActivity.class.getSimpleName();
    /**
     * Clickable rows wired in onCreate. Each row's id picks a branch in onClick.
     */
    private View mSettingTimeZone;
    private TextView mTextViewLanguage;
    private TextView mTextViewTimeZone;
    private View mSettingLanguage;
    private View mSettingPasswd;
    private View mSettingReboot;
    /**
     * Device address from the "ip" extra. Null selects the push path and non-null selects the CGI
     * path, and every request site branches on it.
     */
    private String mIp;
    /**
     * Session cookie read from CamtalkCgiUtil.getCookie() in onCreate. It is forwarded to every
     * editor screen.
     */
    private String cookie;
    private String mNumber;
    private String mPassword;
    /**
     * Language in hyphenated form ("en", "zh-tw", "zh-cn"). It stays null until a system-info
     * reply arrives, and onClick uses that null to decide whether to load first.
     */
    private String mLanguage;
    /**
     * Time zone in the device's CGI naming, such as "Hawaii", not the display label. It stays null
     * until loaded, like mLanguage.
     */
    private String mTimeZone;
    /**
     * Created only on the CGI path, so it is null whenever mIp is null.
     */
    private CamtalkCgiUtil mCamtalkCgiUtil;

    /**
     * Non-cancelable loading dialog, created lazily and reused. Whether it is showing also tells
     * processMsg if a reply is still awaited.
     */
    private ProgressDialog mWaitProgressDialog;
    /**
     * Last DCN message received. The UI-thread runnable in processMsg reads it.
     */
    private DCN mDCN;
    
    /**
     * Id returned by the latest sendMessage call. callBackUIListener ignores send results carrying
     * any other id.
     */
    private String mRequestId;
    /**
     * Timeout timer used only on the push path. It starts once a send is acknowledged, and on
     * expiry it closes the wait dialog and offers a retry.
     */
    private WaitTimeNoticeThread mWaitTimeNoticeThread;
    private ProgressDialog mDcnResponseDialog;
    /**
     * Set to "TZ" or "LANG" when a row is tapped before data loaded. The next system-info reply
     * then opens that row's editor.
     */
    private String DATA_FAIL;
    /**
     * 1000 * 20 = 20000 ms, so a push request gets 20 seconds for its reply.
     */
    private static final long WAIT_CAMTALK_RESPONSE = 1000 * 20;
    
    /**
     * Time-zone names as the device reports and accepts them. Index i here pairs with index i in
     * TimeZoneList; both hold 37 entries, so edits must keep the two arrays in step.
     */
    private String[] TimeZoneCGIList = {
    		"Edinburgh, London", 
    		"Eniwetok, Kwajalein",
    		"Midway Is., Samoa", 
    		"Hawaii", 
    		"Marquesas Is.",
    		"Alaska", 
    		"Pacific Time (US, Canada)", 
    		"Mountain Time (US, Canada)", 
    		"Central Time (US, Canada)", 
    		"Eastern Time (US, Canada)", 
    		"Caracas", 
    		"Atlantic Time (Canada)", 
    		"Newfoundland", 
    		"Brasilia, Buenos Aires", 
    		"Mid-Atlantic", 
    		"Azores, Cape Verde Is.", 
    		"Amsterdam, Bern, Rome, Paris, Madrid", 
    		"Athens, Istanbul, Minsk, Cairo", 
    		"Baghdad, Kuwait", 
    		"Tehran", 
    		"Abu Dhabi, Muscat, Baku, Moscow",
    		"Kabul",
    		"Ekaterinburg, Islamabad, Karachi",
    		"Bombay, Calcutta, Madras, Delhi", 
    		"Almaty, Dhaka, Colombo", 
    		"Burma", 
    		"Bangkok, Hanoi, Jakarta", 
    		"Beijing, Chongqing, Hong Kong", 
    		"Osaka, Sapporo, Tokyo, Seoul", 
    		"Adelaide, Darwin", 
    		"Brisbane, Guam, Port Moresby, Sydney", 
    		"Lord Howe Is.", 
    		"Magadan, Solomon Is, New Caledonia", 
    		"Norfolk I.", 
    		"Auckland, Wellington, New Zealand, Fiji", 
    		"Tonga", 
    		"Kiribati, Western Samoa"  
    };
    
    /**
     * Display labels shown in mTextViewTimeZone. For example, the device value "Hawaii" is at
     * index 3 in TimeZoneCGIList, so the label at index 3, "(GMT-10:00) Hawaii", is shown.
     */
    private String[] TimeZoneList = {
    		"(GMT) Greenwich Mean Time", 
    		"(GMT-12:00) Eniwetok, Kwajalein",
    		"(GMT-11:00) Midway Is., Samoa", 
    		"(GMT-10:00) Hawaii", 
    		"(GMT-09:30) Marquesas Is.",
    		"(GMT-09:00) Alaska", 
    		"(GMT-08:00) Pacific Time (US, Canada)", 
    		"(GMT-07:00) Mountain Time (US, Canada)", 
    		"(GMT-06:00) Central Time (US, Canada)", 
    		"(GMT-05:00) Eastern Time (US, Canada)", 
    		"(GMT-04:30) Caracas", 
    		"(GMT-04:00) Atlantic Time (Canada)", 
    		"(GMT-03:30) Newfoundland", 
    		"(GMT-03:00) Brasilia, Buenos Aires", 
    		"(GMT-02:00) Mid-Atlantic", 
    		"(GMT-01:00) Azores, Cape Verde Is.", 
    		"(GMT+01:00) Amsterdam, Bern, Rome, Paris, Madrid", 
    		"(GMT+02:00) Athens, Istanbul, Minsk, Cairo", 
    		"(GMT+03:00) Baghdad, Kuwait", 
    		"(GMT+03:30) Tehran", 
    		"(GMT+04:00) Abu Dhabi, Muscat, Baku, Moscow",
    		"(GMT+04:30) Kabul", 
    		"(GMT+05:00) Ekaterinburg, Islamabad, Karachi",
    		"(GMT+05:30) Bombay, Calcutta, Madras, Delhi", 
    		"(GMT+06:00) Almaty, Dhaka, Colombo", 
    		"(GMT+06:30) Burma", 
    		"(GMT+07:00) Bangkok, Hanoi, Jakarta", 
    		"(GMT+08:00) Taiwan, Beijing, Chongqing, Hong Kong", 
    		"(GMT+09:00) Osaka, Sapporo, Tokyo, Seoul", 
    		"(GMT+09:30) Adelaide, Darwin", 
    		"(GMT+10:00) Brisbane, Guam, Port Moresby, Sydney", 
    		"(GMT+10:30) Lord Howe Is.", 
    		"(GMT+11:00) Magadan, Solomon Is, New Caledonia", 
    		"(GMT+11:30) Norfolk I.", 
    		"(GMT+12:00) Auckland, Wellington, New Zealand, Fiji", 
    		"(GMT+13:00) Tonga", 
    		"(GMT+14:00) Kiribati, Western Samoa" 
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camtalk_function_setting_others);
        
        mSettingTimeZone = (View) findViewById(R.id.camtalk_setting_timezone);
        mSettingTimeZone.setOnClickListener(this);
        
        mSettingLanguage = (View) findViewById(R.id.camtalk_setting_language);
        mSettingLanguage.setOnClickListener(this);
        
        mTextViewLanguage = (TextView) findViewById(R.id.camtalk_textview_language);
        mTextViewTimeZone = (TextView) findViewById(R.id.camtalk_textview_timezone);
        
        mSettingPasswd = (View) findViewById(R.id.camtalk_setting_passwd);
        mSettingPasswd.setOnClickListener(this);
        
        mSettingReboot = (View) findViewById(R.id.camtalk_reboot);
        mSettingReboot.setOnClickListener(this);
        
        // Extras "ip", "number" and "pawd" are read here. Editor screens receive them under the
        // same keys.
        mIp = getIntent().getStringExtra("ip");
        cookie = CamtalkCgiUtil.getCookie();
        mNumber = getIntent().getStringExtra("number");
        mPassword = getIntent().getStringExtra("pawd");
        
        // Push path: build the timeout timer and register for DCN messages and send-status
        // callbacks before sending, so no reply can arrive unheard.
        if (mIp == null) {
        	
            mWaitTimeNoticeThread = new WaitTimeNoticeThread();
            mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
            
            // The timer fires off the UI thread, so the dialog work is posted back to it. A
            // finishing activity is skipped so no dialog is shown on a closing window.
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
        	
        	ProcessGetMessageResults.getInstance().registerListener("DCN", this);
            HttpCallbackManager.getInstance().registUIListener(this);
            // Asks the device for its language and system-time settings. The returned id is kept
            // so callBackUIListener can match the send result.
            mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "setlanguage", "systime"));
		} else {
			// CGI path: the helper gets the shared cookie and reports to onResponse. systemInfo()
			// fetches language and time zone.
			mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
			mCamtalkCgiUtil.setCookie(cookie);
			mCamtalkCgiUtil.setListener(this);
			mCamtalkCgiUtil.systemInfo();
		}
        
        // Shown for both paths. It is dismissed by the reply handler, the timeout, or a failed
        // send.
        showWaitProgressDialog();
    }
    
    @Override
    public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
    	// CGI replies can land after the user has left, so they are dropped once the activity is
    	// finishing.
    	if (this.isFinishing()) {
            Print.w(TAG, "this activity was finish, so onResponse return;");
            return ;
        }
    	
    	// Only an exception-free HTTP 200 counts as a reply. Anything else offers a retry through
    	// ReLoading.
    	if (response.exception == null 
                && HttpURLConnection.HTTP_OK == response.httpResponseCode) {
    		String str = "";
    		String is_timout = "";
            String is_ota_upgrade = "";
            // Header values are compared lower-cased against "true". A missing header becomes ""
            // and so never matches.
            List<String> list = response.httpReqponseHeader.get("x-camtalk-session-timeout");
            if (list == null) {
                is_timout = str;
            } else {
                is_timout = list.get(0).toLowerCase(Locale.US);
            }
            list = response.httpReqponseHeader.get("x-camtalk-ota-upgrade");
            if (list == null) {
                is_ota_upgrade = str;
            } else {
                is_ota_upgrade = list.get(0).toLowerCase(Locale.US);
            }
            // An expired session clears the helper's cookie before the timeout dialog, so later
            // calls do not reuse it. An OTA upgrade in progress is checked second.
            if ("true".equals(is_timout)) {
                mCamtalkCgiUtil.setCookie(null);
                CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumber, mIp);
            } else if ("true".equals(is_ota_upgrade)) {
            	CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this,
                        mNumber, mIp);
            } else {
            	try {
            		JSONObject jo = new JSONObject(response.content);
            		// Only request type 26 (system info) is handled. Replies of any other type are
            		// parsed but otherwise ignored.
            		switch (response.requestType) {
            		case 26:
            			// system info request
                			mLanguage = jo.getString("language");
                			mTimeZone = jo.getString("timezone");
                			
                			// The CGI reports underscored codes. They are rewritten to the
                			// hyphenated form the DCN path and onActivityResult use; for example
                			// "zh_tw" becomes "zh-tw". An unlisted code leaves the label unchanged
                			// and mLanguage raw.
                			if (mLanguage.equals("en")) {
    							mTextViewLanguage.setText(R.string.CAMTALK_STR_LANGUAGE_EN);
    						} else if (mLanguage.equals("zh_tw")) {
    							mTextViewLanguage.setText(R.string.CAMTALK_STR_LANGUAGE_ZH_TW);
    							mLanguage = "zh-tw";
    						} else if (mLanguage.equals("zh_cn")) {
    							mTextViewLanguage.setText(R.string.CAMTALK_STR_LANGUAGE_ZH_CN);
    							mLanguage = "zh-cn";
    						} 
                			
                			// Linear search for the device's name. With no match the previous
                			// label stays.
                			for (int i = 0; i < TimeZoneCGIList.length; i++) {
        						if (mTimeZone.equals(TimeZoneCGIList[i])) {
        							mTextViewTimeZone.setText(TimeZoneList[i]);
        						}
        				    }
                			
                			// A row tapped before data loaded is opened now with the fresh value.
                			// Request code 2 is time zone and 0 is language, matching
                			// onActivityResult.
                			if ("TZ".equals(DATA_FAIL)) {
                        		Intent intent = new Intent();
                    			intent.putExtra("ip", mIp);
                    			intent.putExtra("cookie", cookie);
                    			intent.putExtra("number", mNumber);
                    			intent.putExtra("pawd", mPassword);
                    			intent.setClass(this,
                    					CamtalkFunctionSettingOthersTimeZoneActivity.class);
                    			intent.putExtra("timezone", mTimeZone);
                    			CamtalkFunctionSettingOthersActivity.this
                    					.startActivityForResult(intent, 2);
                        	}else if ("LANG".equals(DATA_FAIL)) {
                        		Intent intent = new Intent();
                    			intent.putExtra("ip", mIp);
                    			intent.putExtra("cookie", cookie);
                    			intent.putExtra("number", mNumber);
                    			intent.putExtra("pawd", mPassword);
                    			intent.setClass(this,
                    					CamtalkFunctionSettingOthersLanguageActivity.class);
                    			intent.putExtra("language", mLanguage);
                    			CamtalkFunctionSettingOthersActivity.this
                    					.startActivityForResult(intent, 0);
    						}
                			break;
            		}
				} catch (JSONException e) {
					e.printStackTrace();
					// A body that is not valid JSON, or lacks "language" or "timezone", shows the
					// login-failed toast.
					Toast.makeText(CamtalkFunctionSettingOthersActivity.this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
				}
            }
        } else {
        	ReLoading();
        }
        // Runs on every path through this method that gets past the finishing check, including the
        // session-timeout and OTA branches.
        hideWaitProgressDialog();
    }
    
    @Override
     protected void onDestroy() {
        super.onDestroy();
        // Mirrors onCreate, where the timer and both listeners exist only when mIp is null.
        if(mIp == null) {
	        if (mWaitTimeNoticeThread != null) {
	        	mWaitTimeNoticeThread.stop();
	        }
	        ProcessGetMessageResults.getInstance().unRegisterListener("DCN", this);
	        HttpCallbackManager.getInstance().unReisterUIListener(this);
        }
    }
    
    
	@Override
	public void onClick(View v) {
		// Every target screen receives the same connection extras. Only the class, action and
		// value extras differ per row.
		Intent intent = new Intent();
		intent.putExtra("ip", mIp);
		intent.putExtra("cookie", cookie);
		intent.putExtra("number", mNumber);
		intent.putExtra("pawd", mPassword);
		switch (v.getId()) {
		case R.id.camtalk_setting_timezone:
			// With no time zone loaded yet, the settings are re-requested and DATA_FAIL makes the
			// reply open the time-zone editor instead of opening it now.
			if (mTimeZone == null) {
				showWaitProgressDialog();
				DATA_FAIL = "TZ";
				if(mIp == null) {
					mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "setlanguage", "systime"));
				} else {
					mCamtalkCgiUtil.systemInfo();
				}
			} else {
				intent.setClass(this,
						CamtalkFunctionSettingOthersTimeZoneActivity.class);
				intent.putExtra("timezone", mTimeZone);
				CamtalkFunctionSettingOthersActivity.this
						.startActivityForResult(intent, 2);
			}
			break;

		case R.id.camtalk_setting_language:
			// Same deferred-open scheme as the time-zone row, using "LANG".
			if (mLanguage == null) {
				showWaitProgressDialog();
				DATA_FAIL = "LANG";
				if(mIp == null) {
					mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "setlanguage", "systime"));
				} else {
					mCamtalkCgiUtil.systemInfo();
				}
			} else {
				intent.setClass(this,
						CamtalkFunctionSettingOthersLanguageActivity.class);
				intent.putExtra("language", mLanguage);
				CamtalkFunctionSettingOthersActivity.this
						.startActivityForResult(intent, 0);
			}
			break;
		case R.id.camtalk_setting_passwd:
			// Request code 1: a result from the password screen updates mPassword and is passed on
			// to this activity's caller.
			intent.setClass(this, CamtalkFunctionSettingOthersPasswordActivity.class);
			intent.setAction(CamtalkFunctionSettingOthersPasswordActivity.ACTION_FROM_OTHER);
			startActivityForResult(intent, 1);
			break;
		case R.id.camtalk_reboot:	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.CAMTALK_STR_REBOOT_WARNING);
			builder.setMessage(R.string.CAMTALK_STR_REBOOT_WARNING_MSG);
			// One listener serves both buttons and tells them apart by the button id it receives.
			QuitApp quitApp =  new QuitApp();
			builder.setPositiveButton(R.string.CAMTALK_STR_VALIDATE_OK, quitApp);
			builder.setNegativeButton(R.string.CAMTALK_STR_VALIDATE_CANCEL, quitApp);
			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		}
	}
	
	@Override
	public void processMsg(String type, PushMessage msg) {
        // The DCN listener is registered on a shared singleton, so it is guarded against null
        // messages and a closing activity.
        if (msg == null) {
            Print.i(TAG, "onReceivedMLG : msg is null");
            return;
        } 
		if (isFinishing()) {
            Print.d(TAG, "IsFinish bug recive handleMessage");
            return;
        }
		
		// A message arriving after the wait dialog closed came too late
        if (mWaitProgressDialog == null || !mWaitProgressDialog.isShowing()) {
            Print.i(TAG, "Recive camtalk message\uff0c but was timeout\uff01");
            return;
        } 
        
        // Only the "DCN" type is handled. The cast assumes every message of that type is a DCN.
        if ("DCN".equals(type)) {
        	Print.i(TAG, "processMsg : msg is not null");
            mDCN = (DCN) msg;
            
            // Parsing and view updates run on the UI thread because they touch views and dialogs.
            runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					// Replies from any device other than mNumber are ignored, so the wait dialog
					// keeps waiting.
					if (!mNumber.equals(mDCN.srcm)) {
						return;
					}
					
			        hideWaitProgressDialog();
		            mWaitTimeNoticeThread.stop();
		            
					// Error "0" means success. The other codes handled are 1007 (parameter error),
					// 300003 (cookie timeout dialog) and 9998 (OTA dialog); anything else is shown
					// in a toast with its code.
					if ("0".equals(mDCN.error)) {
						
						if (mWaitTimeNoticeThread != null) {
				        	mWaitTimeNoticeThread.stop();
				        }
						
						// CamtalkDcnUtil.dcnModule decides how to read the reply. "reboot" needs
						// only the "ackreboot" command, and other modules carry JSON.
						if ("reboot".equals(CamtalkDcnUtil.dcnModule)) {
							if ("ackreboot".equals(mDCN.cmd)) {
								showDcnResponseDialog("Camtalk reboot !!");
							}				
						} else {
							try {
								// The payload holds one JSON string per module, keyed by dcnModule
								// and dcnModule2. Language comes from the first and "tzName" from
								// the second, and a missing key is caught below.
								JSONObject jo = new JSONObject(mDCN.data);
								JSONObject dcnModuleData = new JSONObject(jo.getString(CamtalkDcnUtil.dcnModule));
								JSONObject dcnModuleData2 = new JSONObject(jo.getString(CamtalkDcnUtil.dcnModule2));
								// Only "ackget" replies update values. Other successful commands
								// are parsed, then dropped.
								if ("ackget".equals(mDCN.cmd)) {
									mLanguage = dcnModuleData.getString("language");											
									// The push path already uses hyphenated codes, so no rewrite
									// is needed, unlike onResponse.
									if (mLanguage.equals("en")) {
										mTextViewLanguage.setText(R.string.CAMTALK_STR_LANGUAGE_EN);
									} else if (mLanguage.equals("zh-tw")) {
										mTextViewLanguage.setText(R.string.CAMTALK_STR_LANGUAGE_ZH_TW);
									} else if (mLanguage.equals("zh-cn")) {
										mTextViewLanguage.setText(R.string.CAMTALK_STR_LANGUAGE_ZH_CN);
									} 
									
									mTimeZone = dcnModuleData2.getString("tzName");
										
									for (int i = 0; i < TimeZoneCGIList
													.length; i++) {
										if (mTimeZone
														.equals(TimeZoneCGIList[i])) {
											mTextViewTimeZone
													.setText(TimeZoneList[i]);
										}
									}
									
									// Deferred open for a row tapped before data loaded, as in
									// onResponse.
									if ("TZ".equals(DATA_FAIL)) {
										Intent intent = new Intent();
										intent.putExtra("ip", mIp);
										intent.putExtra("cookie", cookie);
										intent.putExtra("number", mNumber);
										intent.putExtra("pawd", mPassword);
										intent.setClass(
												CamtalkFunctionSettingOthersActivity.this,
												CamtalkFunctionSettingOthersTimeZoneActivity.class);
										intent.putExtra("timezone", mTimeZone);
										CamtalkFunctionSettingOthersActivity.this
												.startActivityForResult(
														intent, 2);
									} else if ("LANG".equals(DATA_FAIL)) {
										Intent intent = new Intent();
										intent.putExtra("ip", mIp);
										intent.putExtra("cookie", cookie);
										intent.putExtra("number", mNumber);
										intent.putExtra("pawd", mPassword);
										intent.setClass(
												CamtalkFunctionSettingOthersActivity.this,
												CamtalkFunctionSettingOthersLanguageActivity.class);
										intent.putExtra("language", mLanguage);
										CamtalkFunctionSettingOthersActivity.this
												.startActivityForResult(
														intent, 0);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(), "DCN data convert to JSONObject fail",
										Toast.LENGTH_SHORT).show();
							}
						}			
					}else if ("1007".equals(mDCN.error)) {
						Toast.makeText(getApplicationContext(), "DCN parameter error (1007)",
								Toast.LENGTH_LONG).show();
					} else if ("300003".equals(mDCN.error)) {
						CamtalkCgiUtil.showCookieTimeoutDialog(
                            			CamtalkFunctionSettingOthersActivity.this, mNumber, mIp);
					}else if ("9998".equals(mDCN.error)) {
						CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(
                            			CamtalkFunctionSettingOthersActivity.this, mNumber, mIp);
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN) + "(" + mDCN.error + ")",
								Toast.LENGTH_SHORT).show();
					}
					
				}
			});
		}
	}
	/**
	 * Batched messages are not handled; only single messages through processMsg are acted on.
	 */
	@Override
    public void processMsgs(String type, List<PushMessage> msgs) {
         
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Cancelled or failed editor screens change nothing. On RESULT_OK the extras are assumed
    	// present.
    	if (resultCode == RESULT_OK) {
 			Bundle extras = data.getExtras();
 			switch (requestCode) {
 			case 0:
 				//LANGUAGE
 				mLanguage = extras.getString("language");
 				if (mLanguage.equals("en")) {
					mTextViewLanguage.setText(R.string.CAMTALK_STR_LANGUAGE_EN);
				} else if (mLanguage.equals("zh-tw")) {
					mTextViewLanguage.setText(R.string.CAMTALK_STR_LANGUAGE_ZH_TW);
				} else if (mLanguage.equals("zh-cn")) {
					mTextViewLanguage.setText(R.string.CAMTALK_STR_LANGUAGE_ZH_CN);
				} 
 				break;
 			case 1:
 				//PASSWORD
 				mPassword = extras.getString("pawd");
 				Bundle bundle = new Bundle();  
 				bundle.putString("pawd",mPassword);
 				getIntent().putExtras(bundle); 
 				CamtalkFunctionSettingOthersActivity.this.setResult(RESULT_OK, getIntent());
 				break;
 			case 2:
 				//TIMEZONE
 				mTimeZone = extras.getString("timezone");
 				for (int i = 0; i < TimeZoneCGIList.length; i++) {
					if (mTimeZone.equals(TimeZoneCGIList[i])) {
						mTextViewTimeZone.setText(TimeZoneList[i]);
					}
			    }
 				break;
 			}
 		}
    }
    
    @Override
	public void callBackUIListener(ReqResponse reqResponse) {
		// Send results for other requests share this manager and are filtered out by id.
		if(reqResponse.getRequestId().equals(mRequestId)) {
			switch (reqResponse.getResultCode()) {
			// Code 0 means the message was handed off, so only now does the 20-second reply timer
			// start. -9999 shows the DCN send-failure dialog, and any other code gives a generic
			// error toast.
			case 0:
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
     * Show ProgressDialog when send HTTP request
     */
    private void showWaitProgressDialog() {
        // Reuses one dialog so repeated loads do not stack windows. It is non-cancelable, so the
        // user waits for a reply or the timeout.
        if (mWaitProgressDialog == null) {
            mWaitProgressDialog = new ProgressDialog(this);
            mWaitProgressDialog.setCancelable(false);
            mWaitProgressDialog.setCanceledOnTouchOutside(false);
            mWaitProgressDialog.setMessage(getString(R.string.CAMTALK_STR_LOADING));
        }
        mWaitProgressDialog.show();
    }

    /**
     * Hide wait ProgressDialog
     */
    private void hideWaitProgressDialog() {
        // Safe to call before any dialog exists, which the timeout and error paths rely on.
        if (mWaitProgressDialog != null) {
            mWaitProgressDialog.dismiss();
        }
    }
    
    /**
     * Unlike the wait dialog, this one can be dismissed by the user. Its message is replaced on
     * each call.
     */
    private void showDcnResponseDialog(String response){
    	if (mDcnResponseDialog == null) {
    		mDcnResponseDialog = new ProgressDialog(this);
    		mDcnResponseDialog.setCancelable(true);
    		mDcnResponseDialog.setCanceledOnTouchOutside(true);
        }
    
    	mDcnResponseDialog.setMessage(response);
        mDcnResponseDialog.show();
    }
    
    /**
     * Retry re-sends the same system-info request as onCreate on whichever path is active. Cancel
     * leaves the values unloaded, so a later row tap loads them through the DATA_FAIL path.
     */
    private void ReLoading() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.CAMTALK_STR_LOAD_FAILURE);
		builder.setPositiveButton(R.string.CAMTALK_STR_LOAD_RETRY,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showWaitProgressDialog();
						if (mIp == null) {
							mRequestId = Freepp.http_kit
									.sendMessage(
											mNumber,
											CamtalkDcnUtil
													.getDcn(
															mPassword,
															"setlanguage",
															"systime"));
						} else {
							mCamtalkCgiUtil.systemInfo();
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
    
    /**
     * Handles both buttons of the reboot confirmation.
     */
    private class QuitApp implements DialogInterface.OnClickListener {
	    public void onClick(DialogInterface dialog, int which) {
	 
			// On confirm, the reboot request is sent and this screen is swapped for
			// CamtalkContactDeviceInfo at once, without waiting for a reply.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if(mIp == null) {
					mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.dcnReboot(mPassword));
				} else {
					mCamtalkCgiUtil.reboot();
				}
				dialog.cancel();
				Intent intent = new Intent(CamtalkFunctionSettingOthersActivity.this, CamtalkContactDeviceInfo.class);
				startActivity(intent);
				CamtalkFunctionSettingOthersActivity.this.finish();
			}else if (which == DialogInterface.BUTTON_NEGATIVE) {
			    dialog.cancel();
			}
	    }
	}
}
