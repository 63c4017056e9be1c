/*
 * Shows a camera device's network settings and routes the user to its Wi-Fi, static-IP and help
 * screens. Each resume opens a blocking wait dialog and asks the device for its connection status
 * through a CamtalkCgiUtil built from the "ip" extra; replies come back through onResponse. A
 * reply flagged by a session-timeout or OTA-upgrade header is sent to helper dialogs, and any
 * other reply fills the SSID and static-IP rows from its JSON body. In SSID-setting mode, a device
 * in connect mode "1" is sent straight to the static-IP screen and this screen finishes; in other
 * modes a second request for the connected access point follows. response_counter and
 * response_number decide when the wait dialog closes.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDb;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CamtalkFunctionSettingNetworkActivity extends Activity implements CamtalkCgiUtil.OnCamtalkCgiResponse {
	private static final String TAG = CamTalkDeviceCgiTestActivity.class.getSimpleName();
	
    /**
     * Created in onCreate for the device at mIp with this activity as listener, so every request's
     * result arrives in onResponse.
     */
    private CamtalkCgiUtil mCamtalkCgiUtil;
    
    //跳转到WIFI设置、静态IP和在线帮助页面的入口
    private LinearLayout network_wifi;
    private LinearLayout network_set_static;
    private LinearLayout network_online_help;
    private TextView network_static_status;
    private TextView network_wifi_ssid;
    
    private String mIp;
    private String mCookie;
    private String mWebSettingUrl;

    private String mNumber;

    private ProgressDialog mCgiResponseDialog;
    private ProgressDialog mWaitProgressDialog;
    /**
     * response_number is how many replies the current load expects, and response_counter is the
     * 1-based index of the next reply; the wait dialog closes once a reply's index reaches the
     * expected count.
     */
    private int response_counter;
    private int response_number;
    
    /**
     * These are filled from a type 27 reply and passed to the Wi-Fi scan screen, and they stay
     * null until that reply arrives.
     */
    private String ssid;
    private String securityMode;
    private String  passPhrase;
    private String encType;
    private String channel;
    /**
     * Filled from a type 28 reply: connect_mode "1" shows the Wi-Fi tip, and connect_type "1"
     * selects the static-closed label and mode_change "1" for the static screen.
     */
    private String connect_mode;
    private String connect_type;
    private Button btnGetCamtalkConnectAp;
    private String connect_status;
    private String ipv4_connection_type;
    private String ipv4_local_address;
    private String ipv4_netmask;
    private String ipv4_default_gateway;
    private String ipv4_dns1;
    private String ipv4_dns2;
    private String mPassword;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.camtalk_function_setting_network);
        //初始化页面控件
        network_wifi = (LinearLayout) findViewById(R.id.camtalk_function_setting_network_wifi);
        network_set_static = (LinearLayout) findViewById(R.id.camtalk_function_setting_network_set_static);
        network_online_help = (LinearLayout) findViewById(R.id.camtalk_function_setting_network_online_help);
        network_static_status = (TextView) findViewById(R.id.camtalk_function_setting_network_static_status);
        network_wifi_ssid = (TextView) findViewById(R.id.camtalk_function_setting_network_wifi_ssid);
        // The online help row is made visible only when the screen is launched with the
        // SSID-setting action.
        if (CamtalkFunctionSettingActivity.ACTION_SSID_SETTING.equals(getIntent().getAction())) {
        	network_online_help.setVisibility(View.VISIBLE);
        }

        mIp = getIntent().getStringExtra("ip");
        // The cookie comes from CamtalkCgiUtil's static getter rather than from the intent, and it
        // is handed to the new instance so its requests carry it.
        mCookie = CamtalkCgiUtil.getCookie();
        mPassword = getIntent().getStringExtra("pawd");
        mNumber = getIntent().getStringExtra("number");
        mWebSettingUrl = getIntent().getStringExtra("url");

        mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
        mCamtalkCgiUtil.setCookie(mCookie);
        mCamtalkCgiUtil.setListener(this);
 
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Picks up a cookie that may have changed while the screen was in the background; only the
        // field is updated here.
        if (null != mIp) {
            if (mCookie == null || !mCookie.equals(CamtalkCgiUtil.getCookie())) {
                mCookie = CamtalkCgiUtil.getCookie();
            }
        }
        // Every resume reloads: counters reset to expect one reply, then the status request is
        // sent.
        showWaitProgressDialog();
        response_number = 1;
        response_counter = 1 ;
        mCamtalkCgiUtil.connectStatus();
        
    }

    @Override
    public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
        // Replies can still arrive after finish(), for example after the redirect below, so view
        // updates are skipped then.
        if (isFinishing()) {
            Print.w(TAG, "this activity was finish, so onResponse return;");
            return;
        }

        // An exception or a non-200 code goes to the retry dialog, and the counter below still
        // advances so the wait dialog can close.
        if (null == response.exception && 200 == response.httpResponseCode) {

            List<String> temp = response.httpReqponseHeader.get("x-camtalk-session-timeout");
            // Header values are lowercased with Locale.US before the compare, and a missing header
            // becomes "", so it never matches "true".
            String sessionTimeout = temp == null ? "" : temp.get(0).toLowerCase(Locale.US);
            
            temp = response.httpReqponseHeader.get("x-camtalk-ota-upgrade");
            String isUpgrade = temp == null ? "" : temp.get(0).toLowerCase(Locale.US);
            if ("true".equals(sessionTimeout)) {
                // The cookie is dropped on timeout, and the timeout dialog chosen depends on the
                // launch action.
                mCamtalkCgiUtil.setCookie(null);
                if (CamtalkFunctionSettingActivity.ACTION_SSID_SETTING.equals(getIntent().getAction())) {
                	CamtalkCgiUtil.showCookieTimeoutDialogToMain(this, mNumber, mIp);
                } else {
                	CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumber, mIp);
                }
            } else if ("true".equals(isUpgrade)) {
            	// The upgrade dialog leads to device info when the number is a saved contact, and
            	// to the main screen otherwise.
            	if (CamtalkDb.getInstance().findCamtalkContact(mNumber)) {
            		CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this, mNumber, mIp);
            	} else {
            		CamtalkCgiUtil.showOtaUpgradeDialogToMain(this, mNumber, mIp);
            	}
            	// This branch returns before the counter check at the end, so the wait dialog is
            	// not dismissed here.
            	return;
            } else {
                try {
                    // A body that isn't valid JSON, or that lacks a key read below, throws
                    // JSONException and shows the login-failed toast.
                    JSONObject jo = new JSONObject(response.content);
                    switch (response.requestType) {
                    case 27:
                        ssid = jo.getString("ssid");
                   
                        securityMode = jo.getString("securityMode");
                        passPhrase = jo.getString("passPhrase");
                        encType = jo.getString("encType");
                        channel = jo.getString("channel");
                        
                        network_wifi_ssid.setText(ssid);
                        break;
                    case 28:
                        connect_mode = jo.getString("connect_mode");
                        connect_type = jo.getString("connect_type");
                        
                        if (connect_mode.equals("1")) {
                        	findViewById(R.id.camtalk_function_setting_network_wifi_tip_layout).setVisibility(View.VISIBLE);
                        	findViewById(R.id.camtalk_function_setting_network_wifi_interval_line).setVisibility(View.GONE);
                        }
                        
                        if (CamtalkFunctionSettingActivity.ACTION_SSID_SETTING.equals(getIntent().getAction())) {
                        	// In SSID-setting mode a device in connect mode "1" skips this screen:
                        	// the static-IP screen opens with the incoming extras, and this
                        	// activity finishes.
                        	if (connect_mode.equals("1")) {
                        		Intent intent = new Intent(this,
                                        CamtalkFunctionSettingNetworkStaticActivity.class);
                        		if ("1".equals(connect_type)) {
                        			intent.putExtra("mode_change", "1");
                        		} else {
                        			intent.putExtra("mode_change", "0");
                        		}
						        intent.setAction(getIntent().getAction());
						        intent.putExtra("number", getIntent().getStringExtra("number"));
						        intent.putExtra("ip", getIntent().getStringExtra("ip"));
						        intent.putExtra("cookie", getIntent().getStringExtra("cookie"));
						        intent.putExtra("pawd", getIntent().getStringExtra("pawd"));
						        intent.putExtra("url", getIntent().getStringExtra("url"));
						        intent.putExtra("connect_mode", connect_mode);
						        // An empty ssid is passed because no access-point data has been
						        // fetched on this path.
						        intent.putExtra("ssid", "");
                                startActivity(intent);
                                this.finish();
                        	} else {
                        		// The rows become clickable only after a type 28 reply, so taps
                        		// during loading do nothing.
                        		network_wifi.setOnClickListener(btnClickListener);
                        		network_set_static.setOnClickListener(btnClickListener);
                        		network_online_help.setOnClickListener(btnClickListener);
                                if ("1".equals(connect_type)) {
                                    network_static_status
                                            .setText(R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_STATIC_CLOSE);
                                } else {
                                    network_static_status
                                            .setText(R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_STATIC_OPEN);
                                }
                        	}
                        } else {
                        	// The expected count is raised to two before the access-point request,
                        	// so the closing check works out as follows. For this type 28 reply, 1
                        	// >= 2 fails and the counter moves to 2. For the later type 27 reply,
                        	// 2 >= 2 holds and the dialog closes.
                        	response_number = 2;
                        	mCamtalkCgiUtil.getCamtalkConnectAp();
                        	
                        	network_wifi.setOnClickListener(btnClickListener);
                    		network_set_static.setOnClickListener(btnClickListener);
                    		network_online_help.setOnClickListener(btnClickListener);
                            if ("1".equals(connect_type)) {
                                network_static_status
                                        .setText(R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_STATIC_CLOSE);
                            } else {
                                network_static_status
                                        .setText(R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_STATIC_OPEN);
                            }
                        }

                        break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
                }
            }
		} else {
			ReLoading();
		}

        // Post-increment compares the old value. With one expected reply, 1 >= 1 holds on the
        // first reply and the dialog closes.
        if (response_counter++ >= response_number) {
            hideWaitProgressDialog();
        }
    }

    /**
     * Shared by all three rows. Each case picks the target screen, and the common intent extras
     * are then copied on for every target.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent();
            // 单击跳转到对应页面，并传递cookie等参数
            switch (v.getId()) {
            case R.id.camtalk_function_setting_network_wifi:
            	intent.setClass(CamtalkFunctionSettingNetworkActivity.this,
                        CamtalkFunctionSettingNetworkWifiScanActivity.class);
            	// ssid, connect_mode and passPhrase hold whatever the last replies set, and they
            	// are null if those replies never came.
            	intent.putExtra("ssid", ssid);
            	intent.putExtra("connect_mode", connect_mode);
            	intent.putExtra("passPhrase", passPhrase);
            	break;
            case R.id.camtalk_function_setting_network_set_static:
            	intent.setClass(CamtalkFunctionSettingNetworkActivity.this,
                        CamtalkFunctionSettingNetworkStaticActivity.class);
            	// mode_change mirrors connect_type, as in the redirect inside onResponse.
            	if ("1".equals(connect_type)) {
            		intent.putExtra("mode_change", "1");
            	} else {
            		intent.putExtra("mode_change", "0");
            	}
            	break;
            case R.id.camtalk_function_setting_network_online_help:
            	intent.setClass(CamtalkFunctionSettingNetworkActivity.this,
            			CamtalkFunctionSettingAboutHelpActivity.class);
            	break;
            }
            // Extras are read from the launching intent, so the cookie sent is the one from the
            // intent, not mCookie.
            intent.setAction(getIntent().getAction());
            intent.putExtra("number", getIntent().getStringExtra("number"));
            intent.putExtra("ip", getIntent().getStringExtra("ip"));
            intent.putExtra("cookie", getIntent().getStringExtra("cookie"));
            intent.putExtra("pawd", getIntent().getStringExtra("pawd"));
            intent.putExtra("url", getIntent().getStringExtra("url"));
            startActivity(intent);
        }
    };

    /**
     * A single non-cancelable dialog is created lazily and reused, so repeated loads don't stack
     * dialogs.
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
        // Safe to call before any dialog exists, since a null dialog is simply ignored.
        if (null != mWaitProgressDialog) {
            mWaitProgressDialog.dismiss();
        }
    }

    /**
     * A reusable cancelable dialog whose message is replaced on each call.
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
    
    /**
     * Offers a retry after a failed request. Cancel only closes the dialog, and the screen keeps
     * whatever data it already has.
     */
    private void ReLoading() {
    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.CAMTALK_STR_LOAD_FAILURE);
		builder.setPositiveButton(R.string.CAMTALK_STR_LOAD_RETRY, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
	            // Retry repeats the onResume load. Outside SSID-setting mode it also sends the
	            // access-point request at once, so it expects two replies.
	            showWaitProgressDialog();
	            response_number = 1;
	            response_counter = 1 ;
	            mCamtalkCgiUtil.connectStatus();
	            if (!(CamtalkFunctionSettingActivity.ACTION_SSID_SETTING.equals(getIntent().getAction()))) {
	                response_number = 2;
	                mCamtalkCgiUtil.getCamtalkConnectAp();
	            }
				dialog.cancel();
			}

		});

		builder.setNegativeButton(R.string.CAMTALK_STR_LOAD_CANCEL,new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}

		});
		builder.show();
    }
}
