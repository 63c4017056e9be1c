/*
 * Shows whether motion detection is on for a camera device, and opens screens to edit it or its
 * schedule. The intent's "ip" extra picks the transport. With an IP, CamtalkCgiUtil fetches the
 * settings over HTTP and answers in onResponse. Without one, a DCN message goes to the device
 * number through Freepp.http_kit; callBackUIListener starts a wait timer once the send succeeds,
 * and processMsg handles the pushed reply. Both reply paths fill mjson (and, on the DCN path,
 * mjson_sch), set mdEnable and show or hide the schedule row. Until mdEnable is set, a tap
 * re-requests the data and records in DATA_FAIL which screen the reply should open; edits returned
 * by the sub-screens are merged back in onActivityResult.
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

public class CamtalkFunctionSettingMotiondetectStatusActivity extends BaseActivity implements View.OnClickListener,
		CamtalkCgiUtil.OnCamtalkCgiResponse, ProcessMessageListener, HttpUICallbackListener {
	private static final String TAG = CamtalkFunctionSettingMotiondetectStatusActivity.class.getSimpleName();
	/**
	 * Wait time handed to the WaitTimeNoticeThread on the DCN path. When it elapses with no reply,
	 * the loading dialog is hidden and the retry prompt is shown.
	 */
	private static final long WAIT_CAMTALK_RESPONSE = 20000 ;
	private View mdStatusView;
	private View mdScheduleView;
	
	private TextView mdStatusNote;
	/**
	 * Null selects the DCN push path; non-null selects direct CGI requests to this address. Most
	 * branches in the class test this field.
	 */
	private String mIp;
	private String cookie;
	private CamtalkCgiUtil mCamtalkCgiUtil;
	/**
	 * Raw "enable" value from the device, with "1" meaning on. It stays null until a reply has
	 * been parsed, and onClick treats null as data not yet loaded.
	 */
	private String mdEnable;
	/**
	 * mjson holds the motion settings. mjson_sch holds the schedule settings and is only filled
	 * from a DCN reply, yet DCN-path intents serialize both.
	 */
	private JSONObject mjson,mjson_sch;
	
	/**
	 * Id of the latest DCN send. Each resend overwrites it, so callBackUIListener only acts on the
	 * newest request.
	 */
	private String mRequestId;
	private ProgressDialog mDcnResponseDialog;
	private ProgressDialog mWaitProgressDialog;
    private WaitTimeNoticeThread mWaitTimeNoticeThread;
    
    
	private String mNumber;
	private String mPassword;
	private DCN mDCN;
	/**
	 * Set to "STA" or "SCH" when a row is tapped before data arrives, so the next parsed reply
	 * opens the status or the schedule screen. While it is null, a reply only refreshes this
	 * screen.
	 */
	private String DATA_FAIL;
	 
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camtalk_function_setting_motiondetect_status);
		
		mdStatusView = findViewById(R.id.camtalk_md_status);
		mdStatusView.setOnClickListener(this);
		mdScheduleView = findViewById(R.id.camtalk_md_view_schedule);
		mdScheduleView.setOnClickListener(this);
		mdStatusNote = (TextView)findViewById(R.id.camtalk_md_status_note);
		
		mIp = this.getIntent().getStringExtra("ip");
		cookie = CamtalkCgiUtil.getCookie();
		mNumber = this.getIntent().getStringExtra("number");
		mPassword = this.getIntent().getStringExtra("pawd");
		
		// DCN path: the timer and both listeners are set up before sendMessage, so callbacks for
		// this request already have a receiver.
		if(mIp == null){
			mWaitTimeNoticeThread = new WaitTimeNoticeThread();
			mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
			mWaitTimeNoticeThread.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener(){
	
				@Override
				public void wakeUp() {
					// UI work in wakeUp is posted to the UI thread because it touches dialogs. The
					// isFinishing check keeps a closing activity from showing the retry prompt.
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(!isFinishing()){
								hideWaitProgressDialog();
								ReLoading();
							}
						}
	
					});
				}
			});
				
			ProcessGetMessageResults.getInstance().registerListener("DCN",this);
			HttpCallbackManager.getInstance().registUIListener(this);
			
			// Asks the device for both the "mdsetting" and "sch_mdsetting" modules in one message.
			// The timer is not started here but in callBackUIListener, and only when this send
			// reports success.
			mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "mdsetting", "sch_mdsetting")); 
		}else{
			mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
			mCamtalkCgiUtil.setCookie(cookie);
			mCamtalkCgiUtil.setListener(this);	
			// The reply arrives in onResponse.
			mCamtalkCgiUtil.getMdSetting();
		}
		
		// Shown on both paths and dismissed by whichever reply, timeout or failure handler runs.
		showWaitProgressDialog();
	}
    
	@Override
	public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
		if (isFinishing()) {// 该界面已经销毁时
			Print.w(TAG, "this activity was finish, so onResponse return;");
			return;
		}
		
		 // Only a transport-level success with HTTP 200 is parsed. Anything else offers a retry
		 // and shows a no-network toast.
		 if (null == response.exception && HttpURLConnection.HTTP_OK == response.httpResponseCode) {
			 String timeout;
	            {
	                // An absent header gives "", which never matches "true". Only the first value
	                // is read, lowercased so that "TRUE" also counts.
	                List<String> values = response.httpReqponseHeader.get("x-camtalk-session-timeout");
	                if (values == null) {
	                    timeout = "";
	                } else {
	                    timeout = values.get(0).toLowerCase(Locale.US);
	                }
	            }

	            String ota_upgrade;
	            {
	                List<String> values = response.httpReqponseHeader.get("x-camtalk-ota-upgrade");
	                if (values == null) {
	                    ota_upgrade = "";
	                } else {
	                    ota_upgrade = values.get(0).toLowerCase(Locale.US);
	                }
	            }

	            // A session timeout wins over an OTA notice. Clearing the cookie stops this helper
	            // from reusing the expired session.
	            if ("true".equals(timeout)) {
	                mCamtalkCgiUtil.setCookie(null);
	                CamtalkCgiUtil.showCookieTimeoutDialog(this,mNumber,mIp);

	            } else if ("true".equals(ota_upgrade)) {
	                CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this,mNumber,mIp);
	            }
	            else{
	            	try {
	            		
					JSONObject jo = new JSONObject(response.content);
					
					// 22: motion detect settings request
					if(response.requestType == 22){
						mjson = new JSONObject(response.content);
						// getString throws if "enable" is missing, which lands in the catch below
						// with the login-failed toast.
						mdEnable = jo.getString("enable");
						if("1".equals(mdEnable)){
							mdStatusNote.setText(R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_STATIC_OPEN);
							mdScheduleView.setVisibility(View.VISIBLE);
						}else{
							mdStatusNote.setText(R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_STATIC_CLOSE);
							mdScheduleView.setVisibility(View.GONE);
						}
						// A pending tap from onClick is honoured here. "STA" opens the status
						// editor with request code 0. "SCH" opens the schedule screen with
						// startActivity, so schedule edits made from that launch do not come back
						// through onActivityResult.
						if("STA".equals(DATA_FAIL)){
							Intent intent = new Intent();
							intent.putExtra("ip",mIp);
							intent.putExtra("cookie",cookie);
							intent.putExtra("number",mNumber);
							intent.putExtra("pawd",mPassword);
							
							if(mIp == null){
								intent.putExtra("MD_DATA",mjson.toString());
								intent.putExtra("MD_DATA2",mjson_sch.toString());
							}else{
								intent.putExtra("MD_DATA",mjson.toString());
							}
							intent.setClass(this,CamtalkFunctionSettingMotiondetectActivity.class);
							startActivityForResult(intent, 0);
						}else
						if("SCH".equals(DATA_FAIL)){
							Intent intent = new Intent();
							intent.putExtra("ip",mIp);
							intent.putExtra("cookie",cookie);
							intent.putExtra("number",mNumber);
							intent.putExtra("pawd",mPassword);
							
							if(mIp == null){
								intent.putExtra("MD_DATA",mjson.toString());
								intent.putExtra("MD_DATA2",mjson_sch.toString());
							}else{
								intent.putExtra("MD_DATA",mjson.toString());
							}
							
							intent.setClass(this,CamtalkFunctionSettingMotiondetectScheduleActivity.class);
							startActivity(intent);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
				}
	           }
		 }else{
			ReLoading();
			Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK, Toast.LENGTH_SHORT).show();
		 }
		    // Runs after every branch, including the timeout and OTA dialogs and parse failures.
		    hideWaitProgressDialog();
	}
	 
	 @Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the DCN path registered listeners and created the timer, so only that path tears
		// them down.
		if(mIp == null){
			if(mWaitTimeNoticeThread != null){
	            mWaitTimeNoticeThread.stop();
	        }
			ProcessGetMessageResults.getInstance().unRegisterListener("DCN",this);
			HttpCallbackManager.getInstance().unReisterUIListener(this);
		}
	}
		
	@Override
	public void onClick(View v) {
		// Common extras go to both sub-screens; the data extras are added only once mjson exists.
		Intent intent = new Intent();
		intent.putExtra("ip",mIp);
		intent.putExtra("cookie",cookie);
		intent.putExtra("number",mNumber);
		intent.putExtra("pawd",mPassword);
		if(mjson != null){
			if(mIp == null){
				intent.putExtra("MD_DATA",mjson.toString());
				intent.putExtra("MD_DATA2",mjson_sch.toString());
			}else{
				intent.putExtra("MD_DATA",mjson.toString());
			}
		}
		
		switch (v.getId()) {
			case R.id.camtalk_md_status:
			if(mdEnable == null){
				// data not loaded yet: reload, the response opens the screen
				showWaitProgressDialog();
				DATA_FAIL = "STA";
				 if(mIp == null){
					mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "mdsetting", "sch_mdsetting")); 
				  }else{
					  mCamtalkCgiUtil.getMdSetting();
				  }
				break;
			}
			// Request code 0 lets onActivityResult copy the edited status and phone numbers back.
			intent.setClass(this,CamtalkFunctionSettingMotiondetectActivity.class);
			startActivityForResult(intent, 0);
			break;
			case R.id.camtalk_md_view_schedule:
				// Same deferred-load handling as the status row, but recording "SCH" instead.
				if(mdEnable == null){
					showWaitProgressDialog();
					DATA_FAIL = "SCH";
					 if(mIp == null){
						mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "mdsetting", "sch_mdsetting")); 
					  }else{
						  mCamtalkCgiUtil.getMdSetting();
					  }
					break;
				}
				intent.setClass(this,CamtalkFunctionSettingMotiondetectScheduleActivity.class);
				// Request code 1 makes onActivityResult replace the stored schedule JSON (DCN) or
				// settings JSON (CGI).
				startActivityForResult(intent, 1);
				break;
			default:
				break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed sub-screen leaves the stored JSON and the views unchanged.
		if (resultCode == RESULT_OK) {
			Bundle b = data.getExtras();
			switch(requestCode){
			case 0:
				try {
					// Updates the cached settings in place, so the next launch of a sub-screen
					// gets the edited values. For example, MD_STATUS "0" stores enable "0", and
					// the code below then hides the schedule row.
					mjson.put("enable", b.getString("MD_STATUS"));
					mjson.put("phonenumber1", b.getString("MD_NUM1"));
					mjson.put("phonenumber2", b.getString("MD_NUM2"));
					mjson.put("phonenumber3", b.getString("MD_NUM3"));
					mjson.put("phonenumber4", b.getString("MD_NUM4"));
					mjson.put("phonenumber5", b.getString("MD_NUM5"));
				} catch (JSONException e) {
					e.printStackTrace();
				} 
				 if("1".equals(b.getString("MD_STATUS"))){
					mdScheduleView.setVisibility(View.VISIBLE);
					mdStatusNote.setText(R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_STATIC_OPEN);
				}else{
					mdScheduleView.setVisibility(View.GONE);
					mdStatusNote.setText(R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_STATIC_CLOSE);
				}
			break;
			case 1:
					try {
						// The schedule screen returns its JSON under a different key on each path:
						// MD_DATA2 for DCN, MD_DATA for CGI. A parse error keeps the previous
						// object.
						if(mIp == null){
							mjson_sch = new JSONObject(b.getString("MD_DATA2"));
						}else{
							mjson = new JSONObject(b.getString("MD_DATA"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
			    	break;
			}
		}
	}

	@Override
	public void processMsg(String type, PushMessage msg) {
		if (null == msg) {
			Print.i(TAG, "onReceivedMLG : msg is null");
		} else {
			if (isFinishing()) {
				Print.d(TAG, "IsFinish bug recive handleMessage");
			} else {
				// A reply is accepted only while the wait dialog is showing. Once the timer or
				// another handler has hidden the dialog, the reply is treated as late and only
				// logged.
				if(mWaitProgressDialog != null && mWaitProgressDialog.isShowing()){
					if("DCN".equals(type)){
						Print.i(TAG, "processMsg : msg is not null");
						mDCN = (DCN)msg;
								// All handling is posted to the UI thread. The runnable reads the
								// mDCN field when it runs rather than a captured copy.
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										// Messages from other device numbers are ignored and leave
										// the dialog and the timer running.
										if(mNumber.equals(mDCN.srcm)){
											hideWaitProgressDialog();
											mWaitTimeNoticeThread.stop();
											// "0" is success. Other codes map to the cases below,
											// and an unknown code is shown in a toast that
											// includes it.
											if("0".equals(mDCN.error)){
												if(mWaitTimeNoticeThread != null){
									                mWaitTimeNoticeThread.stop();
									            }

												JSONObject jo;
												try {
													jo = new JSONObject(mDCN.data);
													
													// Only an "ackget" reply carries data. Both module
													// names come from CamtalkDcnUtil static fields, and
													// each module is stored only when its name matches
													// the module this screen asked for.
													if("ackget".equals(mDCN.cmd)){
														JSONObject dcnModuleData = new JSONObject(jo.getString(CamtalkDcnUtil.dcnModule));
														JSONObject dcnModuleData2 = new JSONObject(jo.getString(CamtalkDcnUtil.dcnModule2));
														if("sch_mdsetting".equals(CamtalkDcnUtil.dcnModule2)){
															mjson_sch = dcnModuleData2;
														}
														
														if("mdsetting".equals(CamtalkDcnUtil.dcnModule)){
															mjson = dcnModuleData;
															mdEnable = dcnModuleData.getString("enable");
															
															if("1".equals(mdEnable)){
																mdStatusNote.setText(R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_STATIC_OPEN);
																mdScheduleView.setVisibility(View.VISIBLE);
															}else{
																mdStatusNote.setText(R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_STATIC_CLOSE);
																mdScheduleView.setVisibility(View.GONE);
															}
														}
														
														// Same pending-tap handling as in onResponse.
														if("STA".equals(DATA_FAIL)){
															Intent intent = new Intent();
															intent.putExtra("ip",mIp);
															intent.putExtra("cookie",cookie);
															intent.putExtra("number",mNumber);
															intent.putExtra("pawd",mPassword);
															
															if(mIp == null){
																intent.putExtra("MD_DATA",mjson.toString());
																intent.putExtra("MD_DATA2",mjson_sch.toString());
															}else{
																intent.putExtra("MD_DATA",mjson.toString());
															}
															intent.setClass(CamtalkFunctionSettingMotiondetectStatusActivity.this,CamtalkFunctionSettingMotiondetectActivity.class);
															startActivityForResult(intent, 0);
														}else
														if("SCH".equals(DATA_FAIL)){
															Intent intent = new Intent();
															intent.putExtra("ip",mIp);
															intent.putExtra("cookie",cookie);
															intent.putExtra("number",mNumber);
															intent.putExtra("pawd",mPassword);
															
															if(mIp == null){
																intent.putExtra("MD_DATA",mjson.toString());
																intent.putExtra("MD_DATA2",mjson_sch.toString());
															}else{
																intent.putExtra("MD_DATA",mjson.toString());
															}
															
															intent.setClass(CamtalkFunctionSettingMotiondetectStatusActivity.this,CamtalkFunctionSettingMotiondetectScheduleActivity.class);
															startActivity(intent);
														}
													}
												} catch (JSONException e) {
													e.printStackTrace();
													Toast.makeText(getApplicationContext(),"DCN data convert to JSONObject fail",Toast.LENGTH_SHORT).show();
												}
											}else 
											if("1007".equals(mDCN.error)){
												Toast.makeText(getApplicationContext(),"DCN parameter error (1007)", Toast.LENGTH_LONG).show();
											}
											else
											if("300003".equals(mDCN.error)){
												CamtalkCgiUtil.showCookieTimeoutDialog(CamtalkFunctionSettingMotiondetectStatusActivity.this,mNumber,mIp);
											}else 
											if("9998".equals(mDCN.error)){
												CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(CamtalkFunctionSettingMotiondetectStatusActivity.this,mNumber,mIp);
											}else{
												Toast.makeText(getApplicationContext(),getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN) + "("+mDCN.error+")", Toast.LENGTH_SHORT).show();
											}
										}
									}
								});
					}
				}else{
					Print.i(TAG, "Recive camtalk message， but was timeout！");
				}
			}
		}
	}


	@Override
	public void processMsgs(String type, List<PushMessage> msgs) {
		
	}


	@Override
	public void callBackUIListener(ReqResponse reqResponse) {
		// Only the send result for the latest request id counts; results for older sends are
		// dropped.
		if (reqResponse.getRequestId().equals(mRequestId)) {
            switch (reqResponse.getResultCode()) {
            // 0 means the message was sent, so the wait timer starts now rather than at send time.
            // -9999 shows the DCN failure dialog, and any other code shows an unknown-error toast.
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
	  * Built once and then reused. It cannot be cancelled, so only the code dismisses it.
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
	        // Does nothing if the dialog was never created.
	        if (mWaitProgressDialog != null) {
	            mWaitProgressDialog.dismiss();
	        }
	    }
	    
	    /**
	     * Retry re-sends the same request that onCreate made, on the current path. It does not
	     * change DATA_FAIL, so an earlier pending tap still applies. Cancel only closes the prompt
	     * and leaves the screen without data.
	     */
	    private void ReLoading(){
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
	    	builder.setMessage(R.string.CAMTALK_STR_LOAD_FAILURE);
	        builder.setPositiveButton(R.string.CAMTALK_STR_LOAD_RETRY, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
			    		showWaitProgressDialog();
			    		 if(mIp == null){
			    			mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword ,"mdsetting", "sch_mdsetting")); 
			    		  }else{
			    			  mCamtalkCgiUtil.getMdSetting();
			    		  }
							 dialog.cancel();
	    		}
	    	});
	        
	    	builder.setNegativeButton(R.string.CAMTALK_STR_LOAD_CANCEL, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    		     dialog.cancel();
	    		}
	    	});
	    	builder.show();
	    }
}
