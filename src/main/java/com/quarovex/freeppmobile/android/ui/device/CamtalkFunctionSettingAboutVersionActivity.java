/*
 * Fetches a device's system information and fills a page of text views with its ids, MAC
 * addresses, firmware version, network settings and server names. onCreate picks one of two
 * transports, depending on whether an ip extra arrived. With an ip, it calls the device directly
 * through CamtalkCgiUtil, and the answer comes back through onResponse. Without one, it sends a
 * push request addressed by the device number; callBackUIListener reports whether the send
 * succeeded, and the answer arrives through processMsg. The wait dialog shown in onCreate also
 * serves as the "still waiting" flag, and ReLoading offers a retry on the same transport after a
 * failure or a timeout.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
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

public class CamtalkFunctionSettingAboutVersionActivity extends BaseActivity implements CamtalkCgiUtil.OnCamtalkCgiResponse, ProcessMessageListener,
        HttpUICallbackListener {
    private CamtalkCgiUtil mCamtalkCgiUtil;
    private TextView IdView;
    private TextView MacView;
    private TextView WifiMacView;
    private TextView VerView;
    private TextView TypeView;
    private TextView IPView;
    private TextView MaskView;
    private TextView GatewayView;
    private TextView CS1View;
    private TextView CS2View;
    private TextView RSView;
    private String mIp;
    private String cookie;
    private String mNumber;
    private String mPassword;
    /**
     * Created on first show and then reused. While it is showing, the activity is still waiting
     * for data, and processMsg relies on that.
     */
    private ProgressDialog mWaitProgressDialog;

    /**
     * Written in processMsg and read by the runnable that processMsg posts to the UI thread.
     */
    private DCN mDCN;
    /**
     * Id returned by the latest push send. callBackUIListener ignores send results for any other
     * id, and a retry replaces this value.
     */
    private String mRequestId;
    private WaitTimeNoticeThread mWaitTimeNoticeThread;
    private ProgressDialog mDcnResponseDialog;
    
    /**
     * 20 * 1000 = 20000, the wait handed to the timeout thread before the timeout path shows the
     * retry dialog.
     */
    private static final long WAIT_CAMTALK_RESPONSE = 20 * 1000;
    private static final String TAG = CamtalkFunctionSettingAboutVersionActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.camtalk_function_setting_about_version);

        mIp = getIntent().getStringExtra("ip");
        // The cookie is taken from CamtalkCgiUtil, not from the "cookie" extra that the about
        // screen forwards.
        cookie = CamtalkCgiUtil.getCookie();
        mNumber = getIntent().getStringExtra("number");
        mPassword = getIntent().getStringExtra("pawd");

        // A null ip selects the push-message transport for the life of this activity; the retry in
        // ReLoading tests mIp the same way.
        if (mIp == null) {
            //wait for camtalk response notice begin---
            mWaitTimeNoticeThread = new WaitTimeNoticeThread();
            mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
            mWaitTimeNoticeThread.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {

                @Override
                public void wakeUp() {
                    
                    // Dialog work is posted to the UI thread rather than done inside wakeUp. The
                    // isFinishing check avoids showing a dialog for a window that is going away.
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            if(!isFinishing()) {
                                hideWaitProgressDialog();
                                ReLoading();
                            }
                        }
                    });
                 
                }
                
            });
            
            // Both listeners are registered before the send, so a send result or reply that
            // arrives quickly still finds a listener.
            ProcessGetMessageResults.getInstance().registerListener("DCN", this);
            HttpCallbackManager.getInstance().registUIListener(this);

            mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "system_info"));
        } else {
            mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
            mCamtalkCgiUtil.setCookie(cookie);
            mCamtalkCgiUtil.setListener(this);
            mCamtalkCgiUtil.systemInfo();
        }
               
        // Shown on both transports. It stays up until a reply, a failure or the timeout hides it,
        // and processMsg treats a hidden dialog as a request that has already timed out.
        showWaitProgressDialog();

        IdView = (TextView)findViewById(R.id.camtalk_version_id);
        MacView = (TextView)findViewById(R.id.camtalk_version_mac);
        WifiMacView = (TextView)findViewById(R.id.camtalk_version_wifi_mac);
        VerView = (TextView)findViewById(R.id.camtalk_version_num);
        TypeView = (TextView)findViewById(R.id.camtalk_version_conn_type);
        IPView = (TextView)findViewById(R.id.camtalk_version_conn_ip);
        MaskView = (TextView)findViewById(R.id.camtalk_version_conn_mask);
        GatewayView = (TextView)findViewById(R.id.camtalk_version_conn_gateway);
        CS1View = (TextView)findViewById(R.id.camtalk_version_server_cs1);
        CS2View = (TextView)findViewById(R.id.camtalk_version_server_cs2);
        RSView = (TextView)findViewById(R.id.camtalk_version_server_rs);

    }

    @Override
    public void onResponse(com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil.CamtalkCgiResponse response) {     
        // A reply can land after the user has left the screen; returning early skips view and
        // dialog updates on a finishing activity.
        if (isFinishing()) {  
            Print.w(TAG, "this activity was finish, so onResponse return;");
            return;  
        }
        // A thrown exception, or any status other than 200, counts as a connection failure and
        // offers a retry.
        if (response.exception != null || HttpURLConnection.HTTP_OK != response.httpResponseCode)
        {
            // connect failure 
            ReLoading();
        } else {
            //success
            List<String> timeoutStrs = response.httpReqponseHeader.get("x-camtalk-session-timeout");
            // Only the header's first value is used, lower-cased with Locale.US so that "TRUE" or
            // "True" also match. A missing header becomes "" and matches nothing.
            String timeoutStr = null == timeoutStrs ? "" : timeoutStrs.get(0).toLowerCase(Locale.US);
            
            List<String> upgradeStrs = response.httpReqponseHeader.get("x-camtalk-ota-upgrade");
            String upgradeStr = null == upgradeStrs ? "" : upgradeStrs.get(0).toLowerCase(Locale.US);

            // A session timeout takes precedence over the upgrade flag, and either one is shown
            // instead of parsing the body.
            if ("true".equals(timeoutStr)) {
                mCamtalkCgiUtil.setCookie(null);
                CamtalkCgiUtil.showCookieTimeoutDialog(CamtalkFunctionSettingAboutVersionActivity.this, mNumber, mIp);
            } else if ("true".equals(upgradeStr)) {
                CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this, mNumber, mIp);
            } else {
                JSONObject jo = null;
                try {
                    jo = new JSONObject(response.content);

                    // Only request type 26 fills the views; a reply of any other type is parsed
                    // and then ignored.
                    switch (response.requestType) {
                    case 26:
                        IdView.setText(jo.getString("freepp_id"));
                        MacView.setText(jo.getString("mac"));
                        WifiMacView.setText(jo.getString("wifi_mac"));
                        VerView.setText(jo.getString("fw_version"));
                        
                        // A connection_type of "1" is shown as DHCP; any other value, such as "0"
                        // or "2", is shown as a static address.
                        if("1".equals(jo.getString("connection_type"))) {
                            TypeView.setText("DHCP Client");
                            
                        } else {
                            TypeView.setText("Static IP");
                            
                        }
                        IPView.setText(jo.getString("local_address"));
                        MaskView.setText(jo.getString("netmask"));
                        GatewayView.setText(jo.getString("gateway"));
                        CS1View.setText(jo.getString("cs_server1"));
                        CS2View.setText(jo.getString("cs_server2"));
                        RSView.setText(jo.getString("rs_server"));
                        break;
                    default:
                        break;
                    }
                } catch (JSONException e) {
                    // Execution lands here when the body is not valid JSON or lacks any of the
                    // keys read above. Fields set before the missing key keep their new text.
                    e.printStackTrace();
                    Toast.makeText(this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Every path after the finishing check reaches this line, including failures, so the
        // loading dialog is dismissed whatever the reply held.
        hideWaitProgressDialog();
    }

    @Override
    protected void onDestroy() {
        // Both listeners are removed whichever transport was used. The timer exists only on the
        // push path, hence the null check.
        super.onDestroy();

        if(mWaitTimeNoticeThread != null) {
            mWaitTimeNoticeThread.stop();
        }
        
        ProcessGetMessageResults.getInstance().unRegisterListener("DCN", this);
        HttpCallbackManager.getInstance().unReisterUIListener(this);
    }
 
    @Override
    public void callBackUIListener(ReqResponse reqResponse) {
        // Send results for other requests also pass through the shared callback manager; only the
        // one matching the latest request id is handled.
        if (reqResponse.getRequestId().equals(mRequestId)) {
            switch (reqResponse.getResultCode()) {
            // A result of -9999, or any other non-zero code, ends the wait at once. Code 0 only
            // means the request went out, so the timer starts and the dialog stays up until the
            // reply or the timeout.
            case -9999:
                hideWaitProgressDialog();
                CamtalkDcnUtil.showDcnRequestFailDialog(this);
                break;
            case 0: // excute succefully
                mWaitTimeNoticeThread.start();
                break;
            default:
                hideWaitProgressDialog();
                Toast.makeText(this, getString(R.string.ERROR_CODE_UNKNOWN), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    @Override
    public void processMsg(String type, final PushMessage msg) {
        if (msg == null) {
            Print.i(TAG, "onReceivedMLG : msg is null");
            return;
        }
        if(isFinishing()) {
            Print.d(TAG, "IsFinish bug recive handleMessage");
            return;
        }

        // the wait dialog is gone once the response wait has timed out
        if(mWaitProgressDialog == null || !(mWaitProgressDialog.isShowing())) {
            // Once the timeout has fired, its wakeUp has already shown the retry prompt. Dropping
            // the late reply here keeps it from filling the views behind that prompt.
            Print.i(TAG, "Recive camtalk message， but was timeout！");
            return;
        }

        if ("DCN".equals(type)) {
            Print.i(TAG, "processMsg : msg is not null");
            mDCN = (DCN) msg;
            runOnUiThread(new Runnable() {
                public void run() {
                    JSONObject dcnData;
                    // Replies from a different device number are ignored, and the dialog and timer
                    // keep running.
                    if (!mNumber.equals(mDCN.srcm)) {
                        return;
                    }

                    hideWaitProgressDialog();
                    mWaitTimeNoticeThread.stop();

                    // Error "0" means success. The other listed codes lead to a parameter-error
                    // toast, the session timeout dialog or the upgrade dialog; anything else gets
                    // a generic failure toast that appends the code, e.g. "(1234)".
                    if ("0".equals(mDCN.error)) {
                        // stop thread
                        if (mWaitTimeNoticeThread != null) {
                            mWaitTimeNoticeThread.stop();
                        }

                        try {
                            // The payload is JSON whose member named by CamtalkDcnUtil.dcnModule
                            // is itself a JSON string. It is therefore parsed twice: first the
                            // envelope, then that member.
                            dcnData = new JSONObject(mDCN.data);
                            dcnData = new JSONObject(dcnData.getString(CamtalkDcnUtil.dcnModule));

                            // Views are filled only when that module is "system_info" and the
                            // command is "ackget"; an "ackset" reply is accepted without any
                            // change.
                            if ("system_info".equals(CamtalkDcnUtil.dcnModule)) {
                                if ("ackget".equals(mDCN.cmd)) {
                                    IdView.setText(dcnData.getString("freepp_id"));
                                    MacView.setText(dcnData.getString("mac"));
                                    WifiMacView.setText(dcnData.getString("wifi_mac"));
                                    VerView.setText(dcnData.getString("fw_version"));
                                    
                                    if("1".equals(dcnData.getString("connection_type"))) {
                                        TypeView.setText("DHCP Client");

                                    } else {
                                        TypeView.setText("Static IP");

                                    }
                                    
                                    IPView.setText(dcnData.getString("local_address"));
                                    MaskView.setText(dcnData.getString("netmask"));
                                    GatewayView.setText(dcnData.getString("gateway"));
                                    CS1View.setText(dcnData.getString("cs_server1"));
                                    CS2View.setText(dcnData.getString("cs_server2"));
                                    RSView.setText(dcnData.getString("rs_server"));
                                } else if ("ackset".equals(mDCN.cmd)) {
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "DCN data convert to JSONObject fail", Toast.LENGTH_SHORT).show();
                        }

                    } else if ("1007".equals(mDCN.error)) {
                        Toast.makeText(getApplicationContext(), "DCN parameter error (1007)", Toast.LENGTH_LONG).show();
                    } else if ("300003".equals(mDCN.error)) {
                        CamtalkCgiUtil.showCookieTimeoutDialog(CamtalkFunctionSettingAboutVersionActivity.this, mNumber, mIp);
                    } else if ("9998".equals(mDCN.error)) {           
                        CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(CamtalkFunctionSettingAboutVersionActivity.this, mNumber, mIp);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN) + "(" + mDCN.error + ")",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public void processMsgs(String type, List<PushMessage> messages) {
    }

    /**
     * Building the dialog only once keeps repeated retries from stacking dialogs. Because it
     * cannot be dismissed with back or an outside tap, it closes only through
     * hideWaitProgressDialog.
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

    /**
     * Unlike the wait dialog, this one can be cancelled by the user, and its message is replaced
     * on each call.
     */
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
     * A retry repeats the request on the transport chosen in onCreate. On the push path it also
     * replaces mRequestId, so callBackUIListener matches the new send result.
     */
    private void ReLoading() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.CAMTALK_STR_LOAD_FAILURE);
        builder.setPositiveButton(R.string.CAMTALK_STR_LOAD_RETRY, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showWaitProgressDialog();
                
                if(mIp == null) {
                    mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.getDcn(mPassword, "system_info"));
                } else {
                    mCamtalkCgiUtil.systemInfo();                    
                }
                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.CAMTALK_STR_LOAD_CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
