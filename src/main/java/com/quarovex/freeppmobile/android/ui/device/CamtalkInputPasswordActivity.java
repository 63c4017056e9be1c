/*
 * Collects a device password and logs in by one of two paths, chosen from the intent action. On
 * the care-setting path it sends a DCN message through the http kit and waits for a DCN push
 * reply, guarded by a timeout thread. On the other path it logs in over CGI through CamtalkCgiUtil
 * and gets a JSON reply in onResponse. checkPassword fills mPassword before either path sends it,
 * and the login dialog's showing state tells processMsg whether a reply is still awaited. The push
 * and HTTP listeners are registered in onCreate and removed in onDestroy.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkSaveLoginPassword;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.UiControlBtnByEditTextEnable;
import com.quarovex.freeppmobile.android.utility.WaitTimeNoticeThread;

import java.util.List;

import org.json.JSONObject;

public class CamtalkInputPasswordActivity extends BaseActivity implements View.OnClickListener,
                                         CamtalkCgiUtil.OnCamtalkCgiResponse, ProcessMessageListener, HttpUICallbackListener{
    private static String TAG = CamtalkInputPasswordActivity.class.getSimpleName();
    /**
     * Intent action that selects the push-message login path; any other action, ACTION_CGI_SETTING
     * included, takes the CGI path in both onCreate and onClick.
     */
    public static String ACTION_CARE_SETTING = "action.care.setting";
    public static String ACTION_CGI_SETTING = "action.cgi.setting";
    /**
     * Boolean extra; when true, a successful CGI login only reports back through the result Intent
     * instead of opening the device settings screen.
     */
    public static String KEY_CGI_RELOGIN = "key.cgi.relogin";

    /**
     * Wait given to mWaitTimeNoticeThread: 20*1000 = 20000. It is used only on the care-setting
     * path.
     */
    private static final long WAIT_CAMTALK_RESPONSE = 20*1000;

    private String mUrl;
    private String mIp;
    /**
     * Set by checkPassword from the edit text on each confirm tap and sent in the login; this is
     * the value saved when the remember box is checked.
     */
    private String mPassword;

    private TextView mTitleText;
    private EditText mPasswordEdit;
    private TextView mPasswordTipText;

    /**
     * Created only on the CGI path, so it is null on the care-setting path.
     */
    private CamtalkCgiUtil mCamtalkCgiUtil;
    private String mFacture;
    private String mNumber;
    /**
     * Result Intent for relogin callers; its "finish" extra starts as true and is set to false
     * only after a successful login.
     */
    private Intent mReturnData;
    private boolean mIsCgiRelogin;
    /**
     * Id returned by sendMessage, used to pick this activity's own callback out of the shared
     * HttpCallbackManager.
     */
    private String mRequestId;
    /**
     * Created only on the care-setting path; callBackUIListener starts it once the send succeeds,
     * and it is stopped on a reply or in onDestroy.
     */
    private WaitTimeNoticeThread mWaitTimeNoticeThread;
    /**
     * Created lazily; whether it is showing is also the flag processMsg checks to tell whether a
     * login still awaits its reply.
     */
    private ProgressDialog mLoginDialog;
    private CheckBox mRemverPwdChBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camtalk_input_manage_password);
        mPasswordEdit = (EditText) findViewById(R.id.password_edittext);
        mTitleText = (TextView) findViewById(R.id.title_text);
        mPasswordTipText = (TextView) findViewById(R.id.txt_password_error);
        mPasswordTipText.setVisibility(View.GONE);
        mRemverPwdChBox = (CheckBox) findViewById(R.id.rember_password);
        findViewById(R.id.btn_bottom_confirm).setOnClickListener(this);
        findViewById(R.id.btn_bottom_cancel).setOnClickListener(this);

        String action = getIntent().getAction();
        if(ACTION_CARE_SETTING.equals(action)){
            mNumber = getIntent().getStringExtra("number");
            mTitleText.setText(getString(R.string.STR_PLEASE_INPUT_CANMTALLK_PASSWORD));
            mWaitTimeNoticeThread = new WaitTimeNoticeThread();
            mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
            mWaitTimeNoticeThread.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {
                @Override
                public void wakeUp() {
                    // wakeUp is posted to the UI thread because it dismisses a dialog and shows a
                    // Toast; dismissing the dialog also makes processMsg ignore any late reply.
                    runOnUiThread(new Runnable(){

                        public void run() {
                            if (!isFinishing()){
                                dismissLoginProgresDialog();
                                Toast.makeText(CamtalkInputPasswordActivity.this, getString(R.string.STR_INTERACTIVE_TIMEOUT), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }); 
        }else{
            mIp = getIntent().getStringExtra("ip");
            mUrl = getIntent().getStringExtra("url");
            mNumber = getIntent().getStringExtra("number");
            mFacture = getIntent().getStringExtra("facture");
            mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
            mCamtalkCgiUtil.setListener(this);
            mTitleText.setText(getString(R.string.STR_PLEASE_INPUT_CANMTALLK_PASSWORD));
            
            mIsCgiRelogin = getIntent().getBooleanExtra(KEY_CGI_RELOGIN, false);
            if (mIsCgiRelogin){
                // Preset the result so that leaving by cancel or back returns RESULT_CANCELED with
                // finish=true; onResponse rewrites it to finish=false on success.
                mReturnData = new Intent();
                mReturnData.putExtra("finish", true);
                setResult(RESULT_CANCELED, mReturnData);
                // Prefill the saved password for this number and tick the box, so a successful
                // relogin keeps it stored.
                String rPawd = CamtalkSaveLoginPassword.getInstance().getString(mNumber, null);
                if(!TextUtils.isEmpty(rPawd)){
                    mPasswordEdit.setText(rPawd);
                    mRemverPwdChBox.setChecked(true);
                }
            }
        }
        new UiControlBtnByEditTextEnable().control(mPasswordEdit, findViewById(R.id.btn_bottom_confirm));
        // Both listeners are removed in onDestroy; keep each register and unregister pair in step.
        ProcessGetMessageResults.getInstance().registerListener("DCN", this);
        HttpCallbackManager.getInstance().registUIListener(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Closing the dialog when the screen stops also causes DCN replies that arrive later to be
        // dropped by processMsg.
        dismissLoginProgresDialog();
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


    /**
     * CGI login reply. Only HTTP 200 with no exception is parsed, and the JSON code decides the
     * outcome: 0 is success, 401 is a wrong password, and anything else is a generic failure. A
     * parse error or a missing field also ends as login failed.
     */
    public void onResponse(com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil.CamtalkCgiResponse response) {
        if (isFinishing()) {
            Print.w(TAG, "this activity was finish, so onResponse return;");
            return;
        }
        dismissLoginProgresDialog();
        if(null == response.exception && 200 == response.httpResponseCode){
            try {
                JSONObject jo = new JSONObject(response.content);
                int code = jo.getInt("code");
                if(code == 0) {
                    // The password is saved only here, on success, so a rejected one is never
                    // stored.
                    if(mRemverPwdChBox.isChecked()){
                        CamtalkSaveLoginPassword.getInstance().put(mNumber, mPassword);
                    }
                    String cookie = jo.getString("cookie");
                    // Store the new cookie on the util; the relogin result carries only the finish
                    // flag, not the cookie.
                    mCamtalkCgiUtil.setCookie(cookie);
                    if (mIsCgiRelogin){
                        mReturnData.putExtra("finish", false);
                        setResult(RESULT_CANCELED, mReturnData);
                    } else {
                        jumpCamtalkMainSetting(mIp, cookie, mPassword, mUrl, mFacture);
                    }
                    // Finish on both branches: a relogin returns to its caller, and a first login
                    // leaves the settings screen started just above.
                    finish();
                } else if (401 == code){
                    Toast.makeText(this, getString(R.string.STR_WRONG_PASSWORD), Toast.LENGTH_SHORT).show();
                    mPasswordTipText.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Any transport exception or non-200 status is reported as no network.
            Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Hands the session to the settings screen; mNumber is read from the field, while the other
     * values come from the parameters.
     */
    private void jumpCamtalkMainSetting(String ip, String cookie, String password, String url, String facture){
        Intent intent = new Intent(this, CamTalkDeviceSettingActivity.class);
        intent.putExtra("number", mNumber);
        intent.putExtra("ip", ip);
        intent.putExtra("cookie", cookie);
        intent.putExtra("pawd", password);
        intent.putExtra("url", url);
        intent.putExtra("facture", facture);
        startActivity(intent);
    }


    public void onClick(View view) {
        switch(view.getId()){
            case R.id.btn_bottom_cancel:
                finish();
                break;
            case R.id.btn_bottom_confirm:
                // The action is read again here rather than stored, so the path always matches the
                // choice made in onCreate.
                if(ACTION_CARE_SETTING.equals(getIntent().getAction())){
                    careSettingLogin();
                }else {
                    cgiSettingLogin();
                }
                break;
        }
    }


    // The reply arrives as a DCN push message, handled in processMsg
    private void careSettingLogin(){
        if(checkPassword()){
            showLoginProgresDialog();
            DCN dcn = new DCN();
            dcn.password = mPassword;
            // The returned id is matched in callBackUIListener; the timeout starts only when that
            // callback reports result 0, not here.
            mRequestId = Freepp.http_kit.sendMessage(mNumber, dcn);

        }
    }


    private void cgiSettingLogin(){
        if(checkPassword()){
            showLoginProgresDialog();
            // Reset the cookie held by the util before logging in; a fresh one is set from the
            // reply in onResponse.
            mCamtalkCgiUtil.setCookie(null);
            mCamtalkCgiUtil.login(mPassword);
        }
    }


    private void showLoginProgresDialog(){
        // Built once and reused across attempts; it cannot be cancelled, so the user cannot start
        // another attempt while a reply is pending.
        if (mLoginDialog == null) {
            mLoginDialog = new ProgressDialog(this);
            mLoginDialog.setMessage(getString(R.string.STR_LOGIN_SIGN_IN_WAIT));
            mLoginDialog.setCancelable(false);
            mLoginDialog.setCanceledOnTouchOutside(false);
        }
        mLoginDialog.show();
    }


    private void dismissLoginProgresDialog(){
        if (mLoginDialog != null) {
            mLoginDialog.dismiss();
        }
    }


    /**
     * Returns true only for non-empty text; null or empty text shows the same prompt both as a
     * Toast and in the tip line.
     */
    private boolean checkPassword(){
        boolean result = false;
        Editable e = mPasswordEdit.getText();
        if(e == null){
            Toast.makeText(this, R.string.TOAST_INPUTPASSWORD_SETTINGS, Toast.LENGTH_SHORT).show();
            mPasswordTipText.setText(this.getString(R.string.TOAST_INPUTPASSWORD_SETTINGS));
            mPasswordTipText.setVisibility(View.VISIBLE);
        }else{
            mPassword = e.toString();
            if(TextUtils.isEmpty(mPassword)){
                Toast.makeText(this, R.string.TOAST_INPUTPASSWORD_SETTINGS, Toast.LENGTH_SHORT).show();
                mPasswordTipText.setText(this.getString(R.string.TOAST_INPUTPASSWORD_SETTINGS));
                mPasswordTipText.setVisibility(View.VISIBLE);
            }else {
                result = true;
            }
        }
        return result;
    }


    /**
     * Push reply for the care-setting login. It is dropped when null, when the activity is
     * finishing, or when no dialog is showing, which covers both a timeout and having no request
     * in flight. Only an ackget DCN from mNumber is acted on: error "0" opens the care settings,
     * "300003" is treated as a wrong password, and anything else as a connection failure with its
     * code shown.
     */
    public void processMsg(String cmd, PushMessage msg) {
        if (msg == null) {
            Print.i(TAG, "onReceivedMLG : msg is null");
            return;
        }
        if (isFinishing()) {
            Print.d(TAG, "IsFinish bug recive handleMessage");
            return;
        }
        if(mLoginDialog == null || !mLoginDialog.isShowing()){
            Print.i(TAG, "Recive camtalk message， but was timeout！");
            return;
        }
        if ("DCN".equals(cmd)) {
            DCN dcn = (DCN) msg;
            if (mNumber.equals(dcn.srcm)) {
                if ("ackget".equals(dcn.cmd)) {
                    dismissLoginProgresDialog();
                    // Stop the timer at once so the timeout Toast cannot follow a reply that has
                    // already been handled.
                    mWaitTimeNoticeThread.stop();
                    if ("0".equals(dcn.error)) { 
                        Intent intent = new Intent(this, CamtalkCareSettingActivity.class);
                        // The password passed on is read from the edit text again, rather than
                        // taken from mPassword.
                        intent.putExtra("password", mPasswordEdit.getText().toString());
                        intent.putExtra("number", dcn.srcm);
                        intent.putExtra("data", dcn.data);
                        if(mRemverPwdChBox.isChecked()){
                            CamtalkSaveLoginPassword.getInstance().put(mNumber, mPassword);
                        }
                        if(mWaitTimeNoticeThread != null){
                            mWaitTimeNoticeThread.stop();
                        }
                        startActivity(intent);
                        finish();
                    }else if("300003".equals(dcn.error)){
                        // A wrong password also removes any saved one for this number, so it is no
                        // longer offered as a prefill.
                        CamtalkSaveLoginPassword.getInstance().remove(mNumber);
                        // The message shown is the wrong-password string followed by "(300003)".
                        Toast.makeText(this, this.getString(R.string.STR_WRONG_PASSWORD)+"("+300003+")", Toast.LENGTH_SHORT).show();
                        mPasswordTipText.setText(this.getString(R.string.STR_WRONG_PASSWORD)+"("+300003+")");
                        mPasswordTipText.setVisibility(View.VISIBLE);
                    }else {
                        Toast.makeText(this, this.getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN)+"("+dcn.error+")", Toast.LENGTH_SHORT).show();
                        mPasswordTipText.setText(this.getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN)+"("+dcn.error+")");
                        mPasswordTipText.setVisibility(View.VISIBLE);
                    }
                } 
            }
        } 
    }


    /**
     * List deliveries are ignored; only single DCN messages in processMsg drive the login.
     */
    public void processMsgs(String messageName, List<PushMessage> msg) {
    }


    /**
     * HTTP result of sending the DCN. HttpCallbackManager shares it with all its listeners, so
     * only the callback whose id matches mRequestId is handled. Result 0 means the message was
     * sent and starts the reply timeout; -9999 shows the DCN request failure dialog; any other
     * code shows an unknown error. Both failure branches close the dialog so the user can try
     * again.
     */
    public void callBackUIListener(ReqResponse reqResponse) {
        if (reqResponse.getRequestId().equals(mRequestId)){
            switch (reqResponse.getResultCode()) {

                case 0:
                    mWaitTimeNoticeThread.start();
                    break;

                case -9999:
                    dismissLoginProgresDialog();
                    CamtalkDcnUtil.showDcnRequestFailDialog(this);
                    break;

                default:
                    dismissLoginProgresDialog();
                    Toast.makeText(this, this.getString(R.string.ERROR_CODE_UNKNOWN), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

}
