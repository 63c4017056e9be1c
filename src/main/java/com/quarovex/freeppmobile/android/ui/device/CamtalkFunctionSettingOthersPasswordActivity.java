/*
 * Lets the user set or change the password of a camera device and, on first setup, also pushes the
 * phone's time zone to it. onCreate picks one of two ways to reach the device for the screen's
 * whole life. When an "ip" extra is given, requests go directly over HTTP through CamtalkCgiUtil
 * and replies come back in onResponse. Otherwise they go as DCN push messages through
 * Freepp.http_kit: send results arrive in callBackUIListener and device replies arrive in
 * processMsg. The wait dialog is shown before each request, and whether it is showing marks a
 * request as pending; a 20-second timer hides it if no DCN reply arrives. The intent action
 * chooses between modifying the password, which ends at the device-info screen, and first-time
 * setup, which ends by saving the contact or, over HTTP, by a firmware check first.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.HttpUICallbackListener;
import com.quarovex.freeppmobile.android.http.ProcessGetMessageResults;
import com.quarovex.freeppmobile.android.http.ProcessMessageListener;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.push.message.DCN;
import com.quarovex.freeppmobile.android.push.message.PushMessage;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDb;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDcnUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.WaitTimeNoticeThread;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CamtalkFunctionSettingOthersPasswordActivity extends CamtalkInputPasswordActivity3
        implements View.OnClickListener, CamtalkCgiUtil.OnCamtalkCgiResponse, ProcessMessageListener, HttpUICallbackListener {
    private static final String TAG = CamtalkFunctionSettingOthersPasswordActivity.class.getSimpleName();
    /**
     * Intent action for modify mode: the old-password row is shown, the old entry must equal the
     * current password, and success ends at the device-info screen. Any other action, including
     * SSID setup, is treated as first-time setup and sets the device time zone as soon as the
     * screen opens.
     */
    public static String ACTION_FROM_OTHER = "action.from.other";
    private View mOldPasswordView;
    private EditText mOldPassword, mNewPassword;
    private EditText mVerifyPassword;
    private TextView mTittle;
    private Button mSave, mCancel;
    private TextView mErrorNore;
    private ScrollView mScroll;
    private CamtalkCgiUtil mCamtalkCgiUtil;
    private ProgressDialog mWaitProgressDialog;
    private ProgressDialog mDcnResponseDialog;
    /**
     * The launching intent; its action is read again on every click and every reply to choose
     * between modify and setup behaviour.
     */
    private Intent intent;
    private Contact contact;
    /**
     * Device address from the "ip" extra. Null selects DCN mode, and setupTimeZone tests it
     * directly to choose the transport.
     */
    private String mIp;
    /**
     * Current device password from the "pawd" extra. In modify mode the old-password entry must
     * match it, and it is passed along with every DCN request built here.
     */
    private String mPassword;
    /**
     * New password, stored only after it passes every check in onClick.
     */
    private String mPassword_New;
    /**
     * Device number from the "number" extra. DCN requests are addressed to it, a DCN reply is
     * accepted only when its sender equals it, and it is the key for the contact lookup and
     * insert.
     */
    private String mNumber;
    private String fw_version;
    /**
     * Session cookie read from CamtalkCgiUtil's static store at creation; it is handed to the HTTP
     * helper and forwarded to the network-settings screen.
     */
    private String cookie;
    private boolean isDcn;
    /**
     * Id of the most recent DCN send. Each send overwrites it, so callBackUIListener only reacts
     * to the result of the latest request.
     */
    private String mRequestId;
    private String settingUrl;
    /**
     * Last DCN message accepted by processMsg; the UI-thread Runnable reads its srcm, error, data
     * and cmd from this field.
     */
    private DCN mDCN;
    /**
     * Reply timeout, created only in DCN mode and null over HTTP.
     */
    private WaitTimeNoticeThread mWaitTimeNoticeThread;
    /**
     * DCN reply timeout in milliseconds, that is 20 s, counted from when the server reports the
     * send as accepted.
     */
    private static final long WAIT_CAMTALK_RESPONSE = 20000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camtalk_function_setting_others_passwd);
        mOldPasswordView = findViewById(R.id.camtalk_others_old_passwd_view);
        mScroll = (ScrollView) findViewById(R.id.camtalk_others_passwd_scroll);
        mOldPassword = (EditText) findViewById(R.id.camtalk_old_passwd);
        mNewPassword = (EditText) findViewById(R.id.camtalk_new_passwd);
        mVerifyPassword = (EditText) findViewById(R.id.camtalk_verify_passwd);
        mTittle = (TextView) findViewById(R.id.camtalk_others_passwd_tittle);
        mErrorNore = (TextView) findViewById(R.id.camtalk_others_passwd_error_note);
        mSave = (Button) findViewById(R.id.camtalk_others_passwd_save);
        mCancel = (Button) findViewById(R.id.camtalk_others_passwd_cancel);
        mSave.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        intent = getIntent();
        mIp = intent.getStringExtra("ip");
        cookie = CamtalkCgiUtil.getCookie();
        mNumber = intent.getStringExtra("number");
        mPassword = intent.getStringExtra("pawd");
        settingUrl = getIntent().getStringExtra("settingUrl");
        // No ip extra means the device is reached only through DCN push messages; an ip means
        // direct HTTP requests.
        if (mIp == null) {
            isDcn = true;
        } else {
            isDcn = false;
        }
        if (isDcn) {
            // The timer is created here but only started in callBackUIListener, once the server
            // accepts the send.
            mWaitTimeNoticeThread = new WaitTimeNoticeThread();
            mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
            WaitTimeNoticeThread.WakeUpNotifyListener mWakeUpNotifyListener = new WaitTimeNoticeThread.WakeUpNotifyListener() {

                @Override
                public void wakeUp() {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            // The timer can fire after the user has left; a finishing activity
                            // gets no dialog change or toast.
                            if (!isFinishing()) {
                                // Hiding the wait dialog also makes processMsg drop any reply that
                                // arrives after the timeout.
                                hideWaitProgressDialog();
                                Toast.makeText(
                                        CamtalkFunctionSettingOthersPasswordActivity.this,
                                        getString(R.string.STR_INTERACTIVE_TIMEOUT),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            };

            mWaitTimeNoticeThread.setListener(mWakeUpNotifyListener);
            // Subscribes to incoming DCN messages, handled in processMsg, and to send results,
            // handled in callBackUIListener; onDestroy removes both.
            ProcessGetMessageResults.getInstance().registerListener(
                    "DCN", this);
            HttpCallbackManager.getInstance().registUIListener(this);
        } else {
            // HTTP mode: the helper targets the given address, reuses the stored cookie and
            // delivers replies to onResponse.
            mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
            mCamtalkCgiUtil.setCookie(cookie);
            mCamtalkCgiUtil.setListener(this);
        }
        // Modify mode only reveals the old-password row and sends nothing on start.
        if (ACTION_FROM_OTHER.equals(intent.getAction())) {
            mOldPasswordView.setVisibility(View.VISIBLE);
            mTittle.setText(R.string.CAMTALK_STR_MODIFYPASSWD);
        } else {
            mTittle.setText(R.string.CAMTALK_STR_PASSWD_SETUP);
            /*重新设置设备时间*/
            showWaitProgressDialog();
            // Offset in hours at the current moment, including DST savings only while daylight
            // saving is in effect; for example a raw offset of +1 h with 1 h of DST savings in
            // effect gives (3600000 + 3600000) / 3600000.0 = 2.0.
            double offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
                    / (3600 * 1000.0);
            // Must run after the helper or the DCN listeners are set up above, because it sends
            // the request at once. The wait dialog shown just before stays up until a reply
            // arrives or the timeout fires.
            setupTimeZone(offset);
        }
    }

    @Override
    public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
        // Replies can arrive after the screen has closed; they are logged and dropped without
        // touching any view.
        if (isFinishing()) {
            Print.w(TAG, "this activity was finish, so onResponse return;");
            return;
        }
        hideWaitProgressDialog();
        // A transport error or any non-200 status is reported as no network, and neither the
        // headers nor the body are read.
        if (response.exception != null || 200 != response.httpResponseCode) {
            Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Header names are looked up in lower case and only the first value is used. Values are
        // lower-cased with Locale.US, so "TRUE" also matches, and a missing header counts as not
        // set.
        List<String> timeoutStrs = response.httpReqponseHeader.get("x-camtalk-session-timeout");
        String timeoutStr = (timeoutStrs == null) ? "" : timeoutStrs.get(0).toLowerCase(Locale.US);
        List<String> upgradeStrs = response.httpReqponseHeader.get("x-camtalk-ota-upgrade");
        String upgradeStr = (upgradeStrs == null) ? "" : upgradeStrs.get(0).toLowerCase(Locale.US);

        // A session timeout takes precedence over an OTA upgrade, and either one stops the body
        // from being parsed. On timeout the helper's cookie is cleared so it is not sent again.
        if ("true".equals(timeoutStr)) {
            mCamtalkCgiUtil.setCookie(null);
            CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumber, mIp);
        } else if ("true".equals(upgradeStr)) {
            CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this, mNumber, mIp);
        } else {

            try {
                // The body must be JSON for every request type. A parse failure, or a missing
                // "result" or "fw_version" key, lands in the catch below and shows the
                // login-failed toast.
                JSONObject jo = new JSONObject(response.content);
                switch (response.requestType) {
                    // Password-change reply. On "success" modify mode shows the success dialog,
                    // while setup mode asks for system information and keeps the wait dialog up
                    // for that reply.
                    case 12:
                        if (jo.getString("result").equals("success")) {
                            if (12 == response.requestType) {

                                if (ACTION_FROM_OTHER.equals(intent.getAction())) {
                                    AlertDialog.Builder dmsg = new AlertDialog.Builder(
                                            CamtalkFunctionSettingOthersPasswordActivity.this);
                                    dmsg.setTitle(R.string.CAMTALK_STR_MODIFYPASSWD_SUCCESS);
                                    // Not cancelable, so the only way out is OK, which opens the
                                    // device-info screen and closes this one.
                                    dmsg.setCancelable(false);
                                    dmsg.setPositiveButton(
                                            R.string.CAMTALK_STR_DEVICE_WIFI_ALERT_OK,
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog,
                                                                    int paramInt) {
                                                    /*重置密码成功后进入设备详情页面*/
                                                    Intent intent = new Intent(
                                                            CamtalkFunctionSettingOthersPasswordActivity.this,
                                                            CamtalkContactDeviceInfo.class);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            });
                                    dmsg.show();
                                } else {
                                    showWaitProgressDialog();
                                    mCamtalkCgiUtil.systemInfo();
                                }
                            }
                        } else {
                            // Any result other than "success" leaves the screen open so the user
                            // can try again.
                            Toast.makeText(getApplicationContext(), "CGI update password FAILED", Toast.LENGTH_LONG)
                                    .show();
                        }
                        break;
                    // System-information reply: fw_version decides whether the device firmware is
                    // new enough to continue.
                    case 26:
                        fw_version = jo.getString("fw_version");
                        if (CamtalkCgiUtil.checkFWversion(fw_version)) {
                            // Opened for SSID setup: hands ip, cookie, number and current password
                            // to the network-settings screen, keeps the SSID action, and closes
                            // this one.
                            if (CamtalkFunctionSettingActivity.ACTION_SSID_SETTING.equals(intent.getAction())) {
                                Intent intent = new Intent(this, CamtalkFunctionSettingNetworkActivity.class);
                                intent.putExtra("ip", mIp);
                                intent.putExtra("cookie", cookie);
                                intent.putExtra("number", mNumber);
                                intent.putExtra("pawd", mPassword);
                                intent.setAction(CamtalkFunctionSettingActivity.ACTION_SSID_SETTING);
                                startActivity(intent);
                                finish();
                            }
                            else {
                                // Otherwise the device is saved as a contact unless the database
                                // already has it. For a non-empty number both paths close the
                                // screen.
                                if (!CamtalkDb.getInstance().findCamtalkContact(mNumber)) {
                                    addCamtalkContact(mNumber);
                                }
                                else {
                                    finish();
                                }
                            }
                        } else {
                            // Firmware too old: the dialog is shown instead of moving on, and the
                            // screen stays open behind it.
                            CamtalkCgiUtil.showFirmwareTooOldDialogToHTTPSetting(this, true);
                        }

                        break;
                    // Other request types need nothing beyond the dialog dismissal done above.
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending timeout so it cannot fire for a destroyed screen; the timer exists only
        // in DCN mode.
        if (null != mWaitTimeNoticeThread) {
            mWaitTimeNoticeThread.stop();
        }
        // The listener removals run in both modes.
        ProcessGetMessageResults.getInstance().unRegisterListener(
                "DCN", this);
        HttpCallbackManager.getInstance().unReisterUIListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // Checks run in a fixed order, and the first failure is shown in the error note with
            // the view scrolled to the top: old password (modify mode only), new equals
            // confirmation, at least 6 characters, then new differs from the old-password field.
            // Every comparison uses trimmed text.
            case R.id.camtalk_others_passwd_save:
                // In setup mode the action test is false, so the old-password check never blocks.
                if (!mOldPassword.getText().toString().trim().equals(mPassword)
                        && ACTION_FROM_OTHER.equals(intent.getAction())) {
                    mErrorNore.setText(R.string.CAMTALK_STR_ENTER_NEW_PASSWORD_ERROR);
                    mErrorNore.setVisibility(View.VISIBLE);
                    mScroll.fullScroll(ScrollView.FOCUS_UP);
                } else {
                    if (mNewPassword.getText().toString().trim().equals(mVerifyPassword
                            .getText().toString().trim())) {
                        // Length counts trimmed text: "abc12 " trims to 5 characters and is
                        // rejected, while "abc123" passes.
                        if (6 <= mNewPassword.getText().toString().trim().length()) {
                            // Compared with what is typed in the old-password field, not with
                            // mPassword.
                            if (!mNewPassword.getText().toString().trim()
                                    .equals(mOldPassword.getText().toString().trim())) {
                                // The wait dialog goes up before sending, so that processMsg will
                                // accept the reply.
                                showWaitProgressDialog();
                                mPassword_New = mNewPassword.getText().toString()
                                        .trim();
                                if (isDcn) {
                                    // DCN mode: the message carries both the current and the new
                                    // password, and the returned id lets callBackUIListener match
                                    // the send result.
                                    mRequestId = Freepp.http_kit.sendMessage(mNumber,
                                            CamtalkDcnUtil.dcnChangePassword(mPassword,
                                                    mPassword_New));
                                } else {
                                    // HTTP mode: the reply arrives in onResponse.
                                    mCamtalkCgiUtil.changePassword(mPassword_New);
                                }
                            } else {
                                mErrorNore.setText(R.string.CAMTALK_STR_NEW_PASSWORD_DIFF_OLD);
                                mErrorNore.setVisibility(View.VISIBLE);
                                mScroll.fullScroll(ScrollView.FOCUS_UP);
                            }
                        } else {
                            mErrorNore.setText(R.string.CAMTALK_STR_MODIFYPASSWD_ERROR_NOTE);
                            mErrorNore.setVisibility(View.VISIBLE);
                            mScroll.fullScroll(ScrollView.FOCUS_UP);
                        }
                    } else {
                        mErrorNore.setText(R.string.CAMTALK_STR_TWO_TIMES_INCONSISTENT);
                        mErrorNore.setVisibility(View.VISIBLE);
                        mScroll.fullScroll(ScrollView.FOCUS_UP);
                    }
                }

                break;
            case R.id.camtalk_others_passwd_cancel:
                finish();
                break;
            default:
                break;

        }
    }

    /**
     * Stores the device under its number, passing the number for both database arguments, and
     * shows a toast only when the insert reports success. The screen closes whether or not the
     * insert worked, but nothing at all happens when a contact is already held or the number is
     * empty.
     */
    private void addCamtalkContact(String mNumber) {
        if (contact == null && !"".equals(mNumber)) {
            boolean result = CamtalkDb.getInstance().addCamtalkContact(mNumber, mNumber);
            if (result) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.CAMTALK_STR_DEVICE_ADD_EQUIPMENT_SUCCESS), Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }

    @Override
    public void processMsg(String msgType, PushMessage msg) {

        // A null message is logged and ignored.
        if (msg == null) {
            Print.i(TAG, "onReceivedMLG : msg is null");
            return;
        }

        if (isFinishing()) {
            Print.d(TAG, "IsFinish bug recive handleMessage");
            return;
        } else if (null == mWaitProgressDialog || !mWaitProgressDialog.isShowing()) {
            Print.i(TAG, "Recive camtalk message，but was timeout！");
            return;
        } else if ("DCN".equals(msgType)) {
            Print.i(TAG, "processMsg : msg is not null");
            // Stored in a field because the UI-thread Runnable below reads it there.
            mDCN = (DCN) msg;
            runOnUiThread(new Runnable() {
                public void run() {
                    // Messages from other devices are ignored and leave the wait dialog and the
                    // timer running.
                    if (mNumber.equals(mDCN.srcm)) {
                        hideWaitProgressDialog();
                        mWaitTimeNoticeThread.stop();
                        // Error "0" is success; any other code is reported below and the screen
                        // stays open.
                        if ("0".equals(mDCN.error)) {
                            if (null != mWaitTimeNoticeThread) {
                                mWaitTimeNoticeThread.stop();
                            }
                            try {
                                // only validates that the payload is JSON
                                new JSONObject(mDCN.data);
                                // The module is read from CamtalkDcnUtil's static dcnModule, not
                                // from the reply itself.
                                if ("systime".equals(CamtalkDcnUtil.dcnModule)) {
                                    // a time-setting acknowledgement needs no further handling
                                } else if ("ch_pw".equals(CamtalkDcnUtil.dcnModule)) {
                                    // Only the "ackset" command completes a password change. Other
                                    // commands under "ch_pw" do nothing more once the dialog is
                                    // dismissed.
                                    if ("ackset".equals(mDCN.cmd)) {

                                        // Same ending as the HTTP path: modify mode shows the
                                        // non-cancelable success dialog, and setup mode saves the
                                        // contact if it is new and closes.
                                        if (ACTION_FROM_OTHER.equals(intent.getAction())) {
                                            AlertDialog.Builder dmsg = new AlertDialog.Builder(
                                                    CamtalkFunctionSettingOthersPasswordActivity.this);
                                            dmsg.setTitle(R.string.CAMTALK_STR_MODIFYPASSWD_SUCCESS);
                                            dmsg.setCancelable(false);
                                            dmsg.setPositiveButton(
                                                    R.string.CAMTALK_STR_DEVICE_WIFI_ALERT_OK,
                                                    new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog,
                                                                            int paramInt) {
                                                            /*重置密码成功后进入设备详情页面*/
                                                            Intent intent = new Intent(
                                                                    CamtalkFunctionSettingOthersPasswordActivity.this,
                                                                    CamtalkContactDeviceInfo.class);
                                                            startActivity(intent);
                                                            finish();
                                                        }
                                                    });
                                            dmsg.show();
                                        } else {
                                            if (!CamtalkDb.getInstance().findCamtalkContact(mNumber)) {
                                                addCamtalkContact(mNumber);
                                            } else {
                                                finish();
                                            }
                                        }

                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(),
                                        "DCN data convert to JSONObject fail", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } else if ("1007".equals(mDCN.error)) {
                            Toast.makeText(getApplicationContext(),
                                    "DCN parameter error (1007)", Toast.LENGTH_LONG).show();
                        } else if ("300003".equals(mDCN.error)) {
                            CamtalkCgiUtil.showCookieTimeoutDialog(CamtalkFunctionSettingOthersPasswordActivity.this, mNumber, mIp);
                        } else if ("9998".equals(mDCN.error)) {
                            CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(CamtalkFunctionSettingOthersPasswordActivity.this, mNumber, mIp);
                        } else {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN) + "(" + mDCN.error + ")",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

        }

    }

    /**
     * Batched messages are not handled; this screen is driven only by single messages through
     * processMsg.
     */
    @Override
    public void processMsgs(String msgType, List<PushMessage> msgs) {
    }

    public void callBackUIListener(ReqResponse reqResponse) {
        // Server-side result of a DCN send; results for any other request id are ignored.
        if (reqResponse.getRequestId().equals(mRequestId)) {
            switch (reqResponse.getResultCode()) {
                // -9999: the send failed, so the wait dialog is dropped and the DCN failure dialog
                // is shown.
                case -9999:
                    hideWaitProgressDialog();
                    CamtalkDcnUtil.showDcnRequestFailDialog(this);
                    break;
                case 0:
                    // 0: the send was accepted, so the 20 s wait for the device's reply starts now
                    // and the wait dialog stays up.
                    mWaitTimeNoticeThread.start();
                    break;
                default:
                    // Any other result code ends the wait with an unknown-error toast.
                    hideWaitProgressDialog();
                    Toast.makeText(this, getString(R.string.ERROR_CODE_UNKNOWN),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Created once and reused. Back and outside touches cannot cancel it, because processMsg uses
     * whether it is showing to tell a pending request from a timed-out one.
     */
    private void showWaitProgressDialog() {
        if (null == mWaitProgressDialog) {
            mWaitProgressDialog = new ProgressDialog(this);
            mWaitProgressDialog.setCancelable(false);
            mWaitProgressDialog.setCanceledOnTouchOutside(false);
            mWaitProgressDialog.setMessage(getString(R.string.STR_CALL_PROGRESS_TEXT));
        }
        mWaitProgressDialog.show();
    }

    private void hideWaitProgressDialog() {
        // Does nothing if no request has shown the dialog yet.
        if (mWaitProgressDialog != null) {
            mWaitProgressDialog.dismiss();
        }
    }


    /**
     * A separate progress dialog that the user can cancel. It is created once, and each call
     * replaces its message.
     */
    private void showDcnResponseDialog(String res) {
        if (null == mDcnResponseDialog) {
            mDcnResponseDialog = new ProgressDialog(this);
            mDcnResponseDialog.setCancelable(true);
            mDcnResponseDialog.setCanceledOnTouchOutside(true);
        }
        mDcnResponseDialog.setMessage(res);
        mDcnResponseDialog.show();
    }

    /**
     * Picks a zone name from the offset in hours and sends it: a DCN systime message, storing the
     * request id, when mIp is null, otherwise an HTTP request. The switch uses Math.round, which
     * rounds halves toward positive infinity, so a half-hour offset lands in the case above it and
     * is told apart there by exact comparison. For example, 5.5 rounds to 6 and picks the Delhi
     * entry, while 6.0 picks Almaty.
     */
    private void setupTimeZone(double timezoneValue) {
        // Offsets that round outside -12..14 match no case and send nothing. A quarter-hour offset
        // such as 5.75 rounds to 6 but is not 5.5, so it gets the Almaty entry.
        switch ((int) Math.round(timezoneValue)) {
            case -12:
                if (mIp == null) {
                    mRequestId = Freepp.http_kit.sendMessage(mNumber,
                            CamtalkDcnUtil.setDcnSystime(mPassword,
                                    "Eniwetok, Kwajalein"));
                } else {
                    mCamtalkCgiUtil.setSystime("Eniwetok, Kwajalein");
                }
                break;
            case -11:
                if (mIp == null) {
                    mRequestId = Freepp.http_kit.sendMessage(mNumber,
                            CamtalkDcnUtil.setDcnSystime(mPassword,
                                    "Midway Is., Samoa"));
                } else {
                    mCamtalkCgiUtil.setSystime("Midway Is., Samoa");
                }
                break;
            case -10:
                if (mIp == null) {
                    mRequestId = Freepp.http_kit.sendMessage(mNumber,
                            CamtalkDcnUtil.setDcnSystime(mPassword, "Hawaii"));
                } else {
                    mCamtalkCgiUtil.setSystime("Hawaii");
                }

                break;
            case -9:
                // -9.5 rounds up to -9, so the Marquesas check sits in the -9 case and -9.0 falls
                // to Alaska.
                if (timezoneValue == -9.5) {
                    if (mIp == null) {
                        mRequestId = Freepp.http_kit.sendMessage(mNumber,
                                CamtalkDcnUtil.setDcnSystime(mPassword,
                                        "Marquesas Is."));
                    } else {
                        mCamtalkCgiUtil.setSystime("Marquesas Is.");
                    }
                } else {
                    if (mIp == null) {
                        mRequestId = Freepp.http_kit.sendMessage(mNumber,
                                CamtalkDcnUtil.setDcnSystime(mPassword, "Alaska"));
                    } else {
                        mCamtalkCgiUtil.setSystime("Alaska");
                    }

                }
                break;
            case -8:
                if (mIp == null) {
                    mRequestId = Freepp.http_kit
                            .sendMessage(mNumber,
                                    CamtalkDcnUtil.setDcnSystime(mPassword,
                                            "Pacific Time (US, Canada)"));
                } else {
                    mCamtalkCgiUtil.setSystime("Pacific Time (US, Canada)");
                }


                break;
            case -7:
                if (mIp == null) {
                    mRequestId = Freepp.http_kit
                            .sendMessage(mNumber, CamtalkDcnUtil.setDcnSystime(
                                    mPassword, "Mountain Time (US, Canada)"));
                } else {
                    mCamtalkCgiUtil.setSystime("Mountain Time (US, Canada)");
                }


                break;
            case -6:
                if (mIp == null) {
                    mRequestId = Freepp.http_kit.sendMessage(mNumber,
                            CamtalkDcnUtil.setDcnSystime(mPassword,
                                    "Central Time (US, Canada)"));
                } else {
                    mCamtalkCgiUtil.setSystime("Central Time (US, Canada)");
                }

                break;
            case -5:
                if (mIp == null) {
                    mRequestId = Freepp.http_kit.sendMessage(mNumber,
                            CamtalkDcnUtil.setDcnSystime(mPassword,
                                    "Eastern Time (US, Canada)"));
                } else {
                    mCamtalkCgiUtil.setSystime("Eastern Time (US, Canada)");
                }
                break;
            case -4:
                // -4.5 rounds up to -4 and is told apart from -4.0 here.
                if (timezoneValue == -4.5) {
                    if (mIp == null) {
                        mRequestId = Freepp.http_kit.sendMessage(mNumber,
                                CamtalkDcnUtil.setDcnSystime(mPassword,
                                        "Caracas"));
                    } else {
                        mCamtalkCgiUtil.setSystime("Caracas");
                    }
                } else {
                    if (mIp == null) {
                        mRequestId = Freepp.http_kit.sendMessage(mNumber,
                                CamtalkDcnUtil.setDcnSystime(mPassword,
                                        "Atlantic Time (Canada)"));
                    } else {
                        mCamtalkCgiUtil.setSystime("Atlantic Time (Canada)");
                    }

                }

                break;
            case -3:
                // -3.5 rounds up to -3 and is told apart from -3.0 here.
                if (timezoneValue == -3.5) {
                    if (mIp == null) {
                        mRequestId = Freepp.http_kit.sendMessage(mNumber,
                                CamtalkDcnUtil.setDcnSystime(mPassword,
                                        "Newfoundland"));
                    } else {
                        mCamtalkCgiUtil.setSystime("Newfoundland");
                    }

                } else {if (mIp == null) {
                    mRequestId = Freepp.http_kit.sendMessage(mNumber,
                            CamtalkDcnUtil.setDcnSystime(mPassword,
                                    "Brasilia, Buenos Aires"));
                } else {
                    mCamtalkCgiUtil.setSystime("Brasilia, Buenos Aires");
                }

                }
                break;
            case -2:
                if (mIp == null) {
                    mRequestId = Freepp.http_kit.sendMessage(mNumber,
                            CamtalkDcnUtil.setDcnSystime(mPassword,
                                    "Mid-Atlantic"));
                } else {
                    mCamtalkCgiUtil.setSystime("Mid-Atlantic");
                }

                break;
            case -1:
                if (mIp == null) {
                    mRequestId = Freepp.http_kit.sendMessage(mNumber,
                            CamtalkDcnUtil.setDcnSystime(mPassword,
                                    "Azores, Cape Verde Is."));
                } else {
                    mCamtalkCgiUtil.setSystime("Azores, Cape Verde Is.");
                }

                break;
            // Every offset from -0.5 up to, but not including, 0.5 rounds to 0 and selects this
            // entry.
            case 0:
                if (mIp == null) {
                    mRequestId = Freepp.http_kit
                            .sendMessage(mNumber, CamtalkDcnUtil.setDcnSystime(
                                    mPassword, "Edinburgh, London"));
                } else {
                    mCamtalkCgiUtil.setSystime("Edinburgh, London");
                }

                break;
            // The offset includes daylight saving, so a zone on summer time gets the entry one
            // hour east: London in summer, at +1.0, selects this entry.
            case 1:
                if (mIp == null) {
                    mRequestId = Freepp.http_kit.sendMessage(mNumber,
                            CamtalkDcnUtil.setDcnSystime(mPassword,
                                    "Amsterdam, Bern, Rome, Paris, Madrid"));
                } else {
                    mCamtalkCgiUtil.setSystime("Amsterdam, Bern, Rome, Paris, Madrid");
                }

                break;
            case 2:
                if (mIp == null) {
                    mRequestId = Freepp.http_kit.sendMessage(mNumber,
                            CamtalkDcnUtil.setDcnSystime(mPassword,
                                    "Athens, Istanbul, Minsk, Cairo"));
                } else {
                    mCamtalkCgiUtil.setSystime("Athens, Istanbul, Minsk, Cairo");
                }

                break;
            case 3:
                if (mIp == null) {
                    mRequestId = Freepp.http_kit.sendMessage(mNumber,
                            CamtalkDcnUtil.setDcnSystime(mPassword,
                                    "Baghdad, Kuwait"));
                } else {
                    mCamtalkCgiUtil.setSystime("Baghdad, Kuwait");
                }
                break;
            case 4:
                // 3.5 rounds to 4, so Tehran is checked under case 4 and 4.0 falls to the else.
                if (timezoneValue == 3.5) {
                    if (mIp == null) {
                        mRequestId = Freepp.http_kit.sendMessage(mNumber,
                                CamtalkDcnUtil.setDcnSystime(mPassword, "Tehran"));
                    } else {
                        mCamtalkCgiUtil.setSystime("Tehran");
                    }

                } else {
                    if (mIp == null) {
                        mRequestId = Freepp.http_kit.sendMessage(mNumber,
                                CamtalkDcnUtil.setDcnSystime(mPassword,
                                        "Abu Dhabi, Muscat, Baku, Moscow"));
                    } else {
                        mCamtalkCgiUtil.setSystime("Abu Dhabi, Muscat, Baku, Moscow");
                    }

                }

                break;
            case 5:
                // 4.5 rounds to 5, so Kabul is checked here.
                if (timezoneValue == 4.5) {
                    if (mIp == null) {
                        mRequestId = Freepp.http_kit.sendMessage(mNumber,
                                CamtalkDcnUtil.setDcnSystime(mPassword, "Kabul"));
                    } else {
                        mCamtalkCgiUtil.setSystime("Kabul");
                    }

                } else {
                    if (mIp == null) {
                        mRequestId = Freepp.http_kit.sendMessage(mNumber,
                                CamtalkDcnUtil.setDcnSystime(mPassword,
                                        "Ekaterinburg, Islamabad, Karachi"));
                    } else {
                        mCamtalkCgiUtil.setSystime("Ekaterinburg, Islamabad, Karachi");
                    }

                }

                break;
            case 6:
                if (timezoneValue == 5.5) {
                    if (mIp == null) {
                        mRequestId = Freepp.http_kit
                                .sendMessage(mNumber, CamtalkDcnUtil.setDcnSystime(
                                        mPassword, "Bombay, Calcutta, Madras, Delhi"));
                    } else {
                        mCamtalkCgiUtil.setSystime("Bombay, Calcutta, Madras, Delhi");
                    }

                } else {
                    if (mIp == null) {
                        mRequestId = Freepp.http_kit.sendMessage(mNumber,
                                CamtalkDcnUtil.setDcnSystime(mPassword,
                                        "Almaty, Dhaka, Colombo"));
                    } else {
                        mCamtalkCgiUtil.setSystime("Almaty, Dhaka, Colombo");
                    }

                }
                break;
            case 7:
                // 6.5 rounds to 7, so Burma is checked here.
                if (timezoneValue == 6.5) {
                    if (mIp == null) {
                        mRequestId = Freepp.http_kit.sendMessage(mNumber,
                                CamtalkDcnUtil.setDcnSystime(mPassword, "Burma"));
                    } else {
                        mCamtalkCgiUtil.setSystime("Burma");
                    }

                } else {
                    if (mIp == null) {
                        mRequestId = Freepp.http_kit.sendMessage(mNumber,
                                CamtalkDcnUtil.setDcnSystime(mPassword,
                                        "Bangkok, Hanoi, Jakarta"));
                    } else {
                        mCamtalkCgiUtil.setSystime("Bangkok, Hanoi, Jakarta");
                    }
                }
                break;
            case 8:
                if (mIp == null) {
                    mRequestId = Freepp.http_kit.sendMessage(mNumber,
                            CamtalkDcnUtil.setDcnSystime(mPassword,
                                    "Beijing, Chongqing, Hong Kong"));
                } else {
                    mCamtalkCgiUtil.setSystime("Beijing, Chongqing, Hong Kong");
                }

                break;
            case 9:
                if (mIp == null) {
                    mRequestId = Freepp.http_kit.sendMessage(mNumber,
                            CamtalkDcnUtil.setDcnSystime(mPassword,
                                    "Osaka, Sapporo, Tokyo, Seoul"));
                } else {
                    mCamtalkCgiUtil.setSystime("Osaka, Sapporo, Tokyo, Seoul");
                }

                break;
            case 10:
                // 9.5 rounds to 10, so Adelaide is checked here.
                if (timezoneValue == 9.5) {
                    if (mIp == null) {
                        mRequestId = Freepp.http_kit.sendMessage(mNumber,
                                CamtalkDcnUtil.setDcnSystime(mPassword,
                                        "Adelaide, Darwin"));
                    } else {
                        mCamtalkCgiUtil.setSystime("Adelaide, Darwin");
                    }

                } else {
                    if (mIp == null) {
                        mRequestId = Freepp.http_kit.sendMessage(mNumber,
                                CamtalkDcnUtil.setDcnSystime(mPassword,
                                        "Brisbane, Guam, Port Moresby, Sydney"));
                    } else {
                        mCamtalkCgiUtil.setSystime("Brisbane, Guam, Port Moresby, Sydney");
                    }
                }
                break;
            case 11:
                // 10.5 rounds to 11, so Lord Howe is checked here.
                if (timezoneValue == 10.5) {
                    if (mIp == null) {
                        mRequestId = Freepp.http_kit.sendMessage(mNumber,
                                CamtalkDcnUtil.setDcnSystime(mPassword,
                                        "Lord Howe Is."));
                    } else {
                        mCamtalkCgiUtil.setSystime("Lord Howe Is.");
                    }

                } else {
                    if (mIp == null) {
                        mRequestId = Freepp.http_kit.sendMessage(mNumber,
                                CamtalkDcnUtil.setDcnSystime(mPassword,
                                        "Magadan, Solomon Is, New Caledonia"));
                    } else {
                        mCamtalkCgiUtil.setSystime("Magadan, Solomon Is, New Caledonia");
                    }
                }
                break;
            case 12:
                // 11.5 rounds to 12, so Norfolk is checked here.
                if (timezoneValue == 11.5) {
                    if (mIp == null) {
                        mRequestId = Freepp.http_kit.sendMessage(mNumber,
                                CamtalkDcnUtil.setDcnSystime(mPassword, "Norfolk I."));
                    } else {
                        mCamtalkCgiUtil.setSystime("Norfolk I.");
                    }

                } else {
                    if (mIp == null) {
                        mRequestId = Freepp.http_kit.sendMessage(mNumber,
                                CamtalkDcnUtil.setDcnSystime(mPassword,
                                        "Auckland, Wellington, New Zealand, Fiji"));
                    } else {
                        mCamtalkCgiUtil.setSystime("Auckland, Wellington, New Zealand, Fiji");
                    }

                }
                break;
            // Offsets from 12.5 up to, but not including, 13.5 round to 13; 12.75, for example,
            // selects Tonga.
            case 13:
                if (mIp == null) {
                    mRequestId = Freepp.http_kit.sendMessage(mNumber,
                            CamtalkDcnUtil.setDcnSystime(mPassword, "Tonga"));
                } else {
                    mCamtalkCgiUtil.setSystime("Tonga");
                }
                break;
            case 14:
                if (mIp == null) {
                    mRequestId = Freepp.http_kit.sendMessage(mNumber,
                            CamtalkDcnUtil.setDcnSystime(mPassword,
                                    "Kiribati, Western Samoa"));
                } else {
                    mCamtalkCgiUtil.setSystime("Kiribati, Western Samoa");
                }
                break;
        }
    }
}
