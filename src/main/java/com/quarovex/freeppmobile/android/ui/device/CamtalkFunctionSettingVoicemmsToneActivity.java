/*
 * Lets the user pick the beep tone for a Camtalk device and sends that choice either through local
 * CGI requests or as a DCN push message, depending on whether an "ip" extra was given. onCreate
 * picks the path once, and the click handler, the callbacks and onDestroy all branch on mIp being
 * null in the same way. On the DCN path, sendMessage returns a request id that callBackUIListener
 * matches, and a result of 0 starts a 20-second timer. processMsg then handles the reply from the
 * same number, stops the timer and branches on its error code. On the CGI path, onResponse checks
 * the session-timeout and OTA headers, and finish hands the current beep value back to the caller.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

public class CamtalkFunctionSettingVoicemmsToneActivity extends Activity
implements CamtalkCgiUtil.OnCamtalkCgiResponse, ProcessMessageListener,  HttpUICallbackListener{
	private RadioGroup beep_tone_setting_radG;
	private RadioButton beep_tone_ding;
	private String mCookie;
	private String mIp;
	/**
	 * Beep tone value that is sent to the device and returned by finish; it holds whatever the
	 * launching intent passed (possibly null) until the ding option sets it to "0".
	 */
	private String rsBeeptone;
	/**
	 * Ring tone from the intent, sent back unchanged in each request so that only the beep setting
	 * changes.
	 */
	private String rsRingtone;
	public static String ACTION_DCN_SETTING = "action.dcn.setting";
	private ProgressDialog mWaitProgressDialog;
	private ProgressDialog mCgiResponseDialog;
	private CamtalkCgiUtil mCamtalkCgiUtil;
	private static final String TAG = CamTalkDeviceCgiTestActivity.class.getSimpleName();
	private WaitTimeNoticeThread mWaitTimeNoticeThread;
	private DCN mDCN;
	  /**
	   * Id of the last DCN send; callBackUIListener ignores responses carrying any other id.
	   */
	  private String mRequestId;
	  private String mNumber;
	  private String mPassword;
	/**
	 * Milliseconds the DCN path waits for the device's reply, that is 20 seconds.
	 */
	private static final long WAIT_CAMTALK_RESPONSE = 20000;
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.camtalk_function_setting_voicemms_tone);
		 Intent it =getIntent();
		  rsBeeptone = it.getStringExtra("beeptone");
		  rsRingtone = it.getStringExtra("ringtone");
		  mIp = getIntent().getStringExtra("ip");
		  // Cookie read from the shared static store before the CGI helper is built, so the helper
		  // starts with the current session.
		  mCookie = CamtalkCgiUtil.getCookie();
		  mNumber = getIntent().getStringExtra("number");
		    mPassword = getIntent().getStringExtra("pawd");
		  // without an IP the device is reached through DCN push messages
		  if(mIp == null)
	        {
	            // The timer exists only on the DCN path; wakeUp runs on the timer's thread, hence
	            // runOnUiThread, and the isFinishing check stops a toast from appearing once the
	            // activity is closing.
	            mWaitTimeNoticeThread = new WaitTimeNoticeThread();
	            mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
	            mWaitTimeNoticeThread.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {
	                
	                @Override
	                public void wakeUp()
	                {
	                    runOnUiThread(new Runnable() {
	                        
	                        @Override
	                        public void run() {
	                            if(!isFinishing())
	                            {
	                                hideWaitProgressDialog();
	                                Toast.makeText(CamtalkFunctionSettingVoicemmsToneActivity.this, getString(R.string.STR_INTERACTIVE_TIMEOUT), Toast.LENGTH_SHORT).show();
	                            }
	                        }
	                    });
	                }
	            });
	            
	            // Both registrations are keyed or paired so that onDestroy can remove them under
	            // the same mIp == null condition.
	            ProcessGetMessageResults.getInstance().registerListener(DCN.class.getSimpleName(), this);
	            HttpCallbackManager.getInstance().registUIListener(this);
	        }
	        else
	        {
	            // On the CGI path the helper is bound to the device IP and reports results to
	            // onResponse.
	            mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
	            mCamtalkCgiUtil.setCookie(mCookie);
	            mCamtalkCgiUtil.setListener(this);
	        }
		  setupView();
	  }
	  private void setupView(){
		  beep_tone_ding = (RadioButton)findViewById(R.id.beeg_tone_ding);
		  beep_tone_setting_radG = (RadioGroup)findViewById(R.id.beeg_tone_setting);
		  // Ding is preselected whatever beep value came in, since it is the only option wired
		  // here.
		  beep_tone_ding.setChecked(true);
		  beep_tone_ding.setOnClickListener(BeepToneSettingOnClickListener);
		  
	  }
	
	  private View.OnClickListener BeepToneSettingOnClickListener = new View.OnClickListener() {
		  
		  @Override
		  public void onClick(View arg0) {
		    // The blocking dialog stays up until a DCN reply, a DCN failure code, the timeout or a
		    // CGI response hides it.
		    showWaitProgressDialog();
			  // Local preview of the chosen tone; onPause stops it.
			  CamtalkDeviceMediaPlayer.getInstance().playMusicforCamtalk(R.raw.beeptone_ding);		  
				rsBeeptone ="0";
				if(mIp == null){
					// Keeps the request id so the HTTP callback can be matched to this send.
					mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.setDcnRingbeepSelect(mPassword, rsRingtone, rsBeeptone));
				}else{
					// The CGI result arrives asynchronously in onResponse.
					mCamtalkCgiUtil.setRingbeepSelect(rsRingtone, rsBeeptone);
				}
			
				
			
		  }
		};
	  @Override
	    public void finish() {
	        // Runs on every finish, including the default back handling, so the caller always
	        // receives RESULT_OK with the current beep value under "rsBeeptone".
	        Intent it = new Intent();
	        Bundle bundle = new Bundle();
	        bundle.putString("rsBeeptone", rsBeeptone);
	      
	        it.putExtras(bundle);
	        setResult(RESULT_OK , it);
	        super.finish();
	    }
	  
	  
	  @Override
	    protected void onResume() {
	        super.onResume();
	        // Picks up a cookie renewed elsewhere while paused, on the CGI path.
	        if (mIp != null) {
	            mCookie = CamtalkCgiUtil.getCookie();
	        }
	    }
	  
	  @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        // Cleanup mirrors the DCN-only setup in onCreate; the CGI path registered nothing.
	        if(mIp == null)
	        {
	            if(mWaitTimeNoticeThread != null)
	            {
	                mWaitTimeNoticeThread.stop();
	            }
	            ProcessGetMessageResults.getInstance().unRegisterListener(DCN.class.getSimpleName(), this);
	            HttpCallbackManager.getInstance().unReisterUIListener(this);
	        }
	       
	    }
	  
	  @Override
	    protected void onPause() {
	        super.onPause();
	        // Stops any tone preview when the screen leaves the foreground.
	        CamtalkDeviceMediaPlayer.getInstance().stopMediaPlayer();
	    }
	
	@Override
	public void callBackUIListener(ReqResponse resp) {
		  if(resp.getRequestId().equals(mRequestId))
	        {
	            switch (resp.getResultCode())
	            {
	                // The send itself failed, so no device reply will come and the dialog is
	                // hidden at once.
	                case -9999:
	                    hideWaitProgressDialog();
	                    CamtalkDcnUtil.showDcnRequestFailDialog(this);
	                    break;
	                // The server accepted the message; only now does the timeout start, and the
	                // dialog stays up until the DCN reply or wakeUp.
	                case 0:
	                    mWaitTimeNoticeThread.start();
	                    break;
	                // Any other result code ends the wait with a generic error.
	                default:
	                    hideWaitProgressDialog();
	                    Toast.makeText(this, getString(R.string.ERROR_CODE_UNKNOWN), Toast.LENGTH_SHORT).show();
	                    break;
	            }
	        }
		
	}
	
	@Override
	public void processMsg(String tag, PushMessage msg) {
		 // Null messages and messages that arrive while finishing are only logged and are not
		 // handled.
		 if (msg == null)
	        {
	            Print.i(TAG, "onReceivedMLG : msg is null");
	        }
	        else if(isFinishing())
	        {
	            Print.d(TAG, "IsFinish bug recive handleMessage");
	        }
		 else if (DCN.class.getSimpleName().equals(tag))
	        {
	            Print.i(TAG, "processMsg : msg is not null");
	            // Stored in a field because the Runnable reads it later on the UI thread.
	            mDCN = (DCN)msg;
	            runOnUiThread(new Runnable() {
	                
	                @Override
	                public void run() {
	                    // Replies from other device numbers are ignored, which leaves the dialog
	                    // and timer running.
	                    if(mNumber.equals(mDCN.srcm))
	                    {
	                        hideWaitProgressDialog();
	                        mWaitTimeNoticeThread.stop();
	                        if("0".equals(mDCN.error))
	                        {
	                        	  if(mWaitTimeNoticeThread != null)
	                  	            {
	                  	                mWaitTimeNoticeThread.stop();
	                  	            }
	                        	  try 
	      	                    {
	      	                        // The data is parsed twice: the outer object's entry named by
	      	                        // CamtalkDcnUtil.dcnModule holds a string that is itself JSON,
	      	                        // and a missing key or non-JSON value lands in the catch block
	      	                        // and shows a toast.
	      	                        JSONObject dcnData = new JSONObject(mDCN.data);
	      	                        JSONObject beepReplys = new JSONObject(dcnData.getString(CamtalkDcnUtil.dcnModule));
	      	                        if("ringbeep_select".equals(CamtalkDcnUtil.dcnModule))
	                              {
	      	                        	if("ackset".equals(mDCN.cmd)){
	      	                        				
	      	                        	}
	                              }
	      	                    else 
	      	                    {
	                          showResponseDialog("dcn module NOT supported");
	                      }
	      	                    } catch (JSONException e) {
	      	                        e.printStackTrace();
	                          Toast.makeText(getApplicationContext(), "DCN data convert to JSONObject fail", Toast.LENGTH_SHORT).show();
	      	                    }
	                        }
	                        else if("1007".equals(mDCN.error))
	                        {
	                            Toast.makeText(getApplicationContext(), "DCN parameter error (1007)", Toast.LENGTH_LONG).show();
	                        }
	                        else if("300003".equals(mDCN.error))
	                        {
	                            // Error 300003 leads to the same cookie-timeout dialog that the
	                            // CGI path shows for its session-timeout header.
	                            CamtalkCgiUtil.showCookieTimeoutDialog(CamtalkFunctionSettingVoicemmsToneActivity.this, mNumber, mIp);
	                        }
	                        else if("9998".equals(mDCN.error))
	                        {
	                            // Error 9998 leads to the same OTA-upgrade dialog that the CGI
	                            // path shows for its upgrade header.
	                            CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(CamtalkFunctionSettingVoicemmsToneActivity.this, mNumber, mIp);
	                        }
	                        else 
	                        {
	                            // Any other code is appended to the message, for example "(1234)".
	                            Toast.makeText(getApplicationContext(), getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN) + "(" + mDCN.error + ")",Toast. LENGTH_SHORT).show();
	                        }
	                        
	                        
	                    }
	                }
	            });
	        }
		
	}
	
	@Override
	public void processMsgs(String tag, List<PushMessage> msgs) {
		
	}
	
	@Override
	public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
		// Late responses after finish are dropped, leaving the dialog untouched.
		if (isFinishing())
        {
            Print.w(TAG, "this activity was finish, so onResponse return;");
            return;
        }
		  // Only an exception-free HTTP 200 is examined; anything else is reported as no network.
		  if (response.exception == null && 200 == response.httpResponseCode)
	        {
	            String sessionTimeout = "";
	            // Only the first header value counts, lowercased so that "TRUE" and "true" both
	            // match; a missing header yields "".
	            List<String> timeoutStrs = response.httpReqponseHeader.get("x-camtalk-session-timeout");
	            if(timeoutStrs == null)
	            {
	                sessionTimeout = "";
	            }
	            else
	            {
	                sessionTimeout = timeoutStrs.get(0).toLowerCase(Locale.US);
	            }
	            
	            String upgrade = "";
	            List<String> upgradeStrs = response.httpReqponseHeader.get("x-camtalk-ota-upgrade");
	            if(upgradeStrs == null)
	            {
	                upgrade = "";
	            }
	            else
	            {
	                upgrade = upgradeStrs.get(0).toLowerCase(Locale.US);
	            }
	            
	            // Session timeout takes precedence over upgrade; clearing the helper's cookie
	            // keeps the expired session from being reused.
	            if ("true".equals(sessionTimeout))
	            {
	                mCamtalkCgiUtil.setCookie(null);
	                CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumber, mIp);
	            }
	            else if("true".equals(upgrade))
	            {
	                CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this, mNumber, mIp);
	            }
	            else
	            {
	            try
	            {
	                // only checks that the response body is valid JSON
	                JSONObject resultJsonObject = new JSONObject(response.content);
	                int requestType = response.requestType;
	            }
	            catch (JSONException e)
	            {
	                e.printStackTrace();
	                Toast.makeText(this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
	            }
	            }
	            
	        }
	        else
	        {
	            Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK, Toast.LENGTH_SHORT).show();
	        }
		  // Reached on every response while not finishing, so the wait dialog always closes here.
		  hideWaitProgressDialog();
		
	}
	
	private void showWaitProgressDialog()
	    {
	        // Created lazily once and reused; it cannot be cancelled, so the user waits for a
	        // result or the timeout.
	        if (mWaitProgressDialog == null)
	        {
	            mWaitProgressDialog = new ProgressDialog(this);
	            mWaitProgressDialog.setCancelable(false);
	            mWaitProgressDialog.setCanceledOnTouchOutside(false);
	            mWaitProgressDialog.setMessage(getString(R.string.CAMTALK_STR_LOADING));
	        }
	        mWaitProgressDialog.show();
	    }
	    
	    private void hideWaitProgressDialog()
	    {
	        // Does nothing if the dialog was never shown.
	        if (mWaitProgressDialog != null)
	        {
	            mWaitProgressDialog.dismiss();
	        }
	    }
	    
	    private void showResponseDialog(String showResponse)
	    {
	        if (mCgiResponseDialog == null)
	        {
	            // Unlike the wait dialog this one can be dismissed, and its message is replaced on
	            // each call.
	            mCgiResponseDialog = new ProgressDialog(this);
	            mCgiResponseDialog.setCancelable(true);
	            mCgiResponseDialog.setCanceledOnTouchOutside(true);
	        }
	        
	        mCgiResponseDialog.setMessage(showResponse);
	        mCgiResponseDialog.show();
	      
	    }

	

}
