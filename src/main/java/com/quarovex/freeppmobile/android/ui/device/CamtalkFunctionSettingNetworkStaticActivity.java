/*
 * Lets the user view and change a camera device's IPv4 settings (address, gateway, netmask, DNS)
 * through CGI requests. onCreate reads the device address, session cookie, number and current mode
 * from the launching intent, shows a wait dialog and asks CamtalkCgiUtil for the current settings.
 * onResponse then fills the four fields and keeps the loaded values as a baseline. The checkbox
 * switches between static mode ("0"), with editable fields, and dynamic mode ("1"), with
 * greyed-out fields. Confirm sends the values only if the mode or a value changed and every field
 * passes validation, then shows a dialog that saves the device as a contact and opens
 * MainActivity.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.ui.MainActivity;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDb;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkWifiAdmin;
import com.quarovex.freeppmobile.android.utility.Print;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CamtalkFunctionSettingNetworkStaticActivity extends Activity implements View.OnClickListener, CamtalkCgiUtil.OnCamtalkCgiResponse {

    /**
     * Tag for the log line written when a response arrives after the activity is finishing.
     */
    private static final String TAG = CamTalkDeviceCgiTestActivity.class.getSimpleName();
    private EditText static_ip, static_gateway, static_netmask, static_dns1;
    private ProgressDialog mResponseDialog, mWaitProgressDialog;
    private CheckBox static_checkbox;
    private String mIp, mWebSettingUrl;
    private String mNumber;
    /**
     * Mode passed in by the caller: "1" means dynamic and anything else static. On confirm it is
     * compared with ipv4_connection_type to tell whether the mode changed.
     */
    private String mode_change;
    private LinearLayout static_ip_page_layout;
    /**
     * softInputCheck makes onWindowFocusChanged record the layout height only on the first focus
     * change. firstTimeLayoutHeight is that height with no keyboard shown, and the checkbox
     * handler compares against it to tell whether the keyboard is open.
     */
    private int softInputCheck = 0;
    private int firstTimeLayoutHeight;
    public CamtalkWifiAdmin mWiFiAdmin;
    private CamtalkCgiUtil mCamtalkCgiUtil;
    private UiHandler mUiHandler;
    private String mPassword;
    private String mCookie;

    /**
     * Values from the last get-settings response (request type 8). They are the baseline for
     * checkDataModified and stay null until that response arrives; ipv4_connection_type is also
     * overwritten by checkbox clicks.
     */
    private String ipv4_local_address;
    private String ipv4_connection_type;
    private String ipv4_netmask;
    private String ipv4_default_gateway;
    private String ipv4_dns1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.camtalk_function_setting_network_static);
        // ALWAYS_HIDDEN keeps the keyboard closed on entry. ADJUST_RESIZE shrinks the layout while
        // the keyboard is open, and the height comparison in onClick relies on that.
        this.getWindow().setSoftInputMode(
                LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        static_ip = (EditText)findViewById(R.id.camtalk_function_setting_network_static_ip);
        static_gateway = (EditText)findViewById(R.id.camtalk_function_setting_network_static_gateway);
        static_netmask = (EditText)findViewById(R.id.camtalk_function_setting_network_static_netmask);
        static_dns1 = (EditText)findViewById(R.id.camtalk_function_setting_network_static_dns1);
        static_checkbox = (CheckBox)findViewById(R.id.camtalk_function_setting_network_static_checkbox);
        static_ip_page_layout = (LinearLayout)findViewById(R.id.camtalk_function_setting_static_ip_layout);
        mIp = getIntent().getStringExtra("ip");
        mCookie = CamtalkCgiUtil.getCookie();
        mPassword = getIntent().getStringExtra("pawd");
        mNumber = getIntent().getStringExtra("number");
        mode_change = getIntent().getStringExtra("mode_change");
        // Radio
        if ("1".equals(mode_change)) {// 1-dynamic
            static_checkbox.setChecked(false);
            ViewNotEditable();
        } else {
            static_checkbox.setChecked(true);// 0-static
            ViewEditable();
        }
        mWebSettingUrl = getIntent().getStringExtra("url");
        // The cookie is set before the first request so that the request carries the current
        // session.
        mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
        mCamtalkCgiUtil.setCookie(mCookie);
        mCamtalkCgiUtil.setListener(this);
        // The wait dialog stays up until onResponse dismisses it at its end.
        showWaitProgressDialog();

        // The answer arrives asynchronously in onResponse with requestType 8 and fills the fields.
        mCamtalkCgiUtil.getIpSetting();

        findViewById(R.id.btn_bottom_confirm).setOnClickListener(this);
        findViewById(R.id.btn_bottom_cancel).setOnClickListener(this);
        static_checkbox.setOnClickListener(this);

        mWiFiAdmin = CamtalkWifiAdmin
                .getInstance(getApplicationContext());
        mUiHandler = new UiHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the shared static cookie changed while this screen was paused, the local copy is
        // refreshed.
        if (null != mIp) {
            if (!TextUtils.equals(mCookie, CamtalkCgiUtil.getCookie())) {
                mCookie = CamtalkCgiUtil.getCookie();
            }
        }
    }

    /**
     * Description:When finished, it can get the proper LayoutHeight value.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The first focus change happens after layout, so getHeight returns the real size and not
        // 0.
        if (0 == softInputCheck) {
            softInputCheck++;
            firstTimeLayoutHeight = static_ip_page_layout.getHeight();
        }
    }

	private boolean checkDataModified(String ip, String gateway, String netmask, String dns) {
		boolean modified = true;
		if (ip.equals(ipv4_local_address) && gateway.equals(ipv4_default_gateway)
				&& netmask.equals(ipv4_netmask) && dns.equals(ipv4_dns1))
			modified = false;

		return modified;
	}

    @Override
    public void onClick(View v) {
        // All four fields are read on every click, including cancel and checkbox clicks.
        String ip = static_ip.getText().toString().trim();
        String gateway = static_gateway.getText().toString().trim();
        String dns1 = static_dns1.getText().toString().trim();
        String netmask = static_netmask.getText().toString().trim();
        switch (v.getId()) {
        case R.id.btn_bottom_cancel: {
            finish();
        }
            break;
        case R.id.btn_bottom_confirm:
        	// Confirm does nothing when the mode equals the caller's mode and none of the four
        	// values changed. Toggling the checkbox rewrites ipv4_connection_type, so a mode
        	// switch alone is enough to send.
        	if (mode_change.equals(ipv4_connection_type) && !checkDataModified(ip, gateway, netmask, dns1)) {
        		break;
        	}
            if (checkInput()) {
                // The first argument is "0" for static (checked) and "1" for dynamic. The same DNS
                // value fills both of the last two arguments. The dialog below is built at once
                // and does not wait for the type-9 response.
                mCamtalkCgiUtil.setIpSetting(static_checkbox.isChecked() ? "0" : "1", ip, netmask, gateway, dns1, dns1);
                AlertDialog.Builder altDlgBldr = new AlertDialog.Builder(this);

                // The dialog message depends on whether the device number is already stored as a
                // contact.
                if (CamtalkDb.getInstance().findCamtalkContact(mNumber)) {
                    altDlgBldr.setMessage(R.string.CAMTALK_STR_CAMTALK_NETWORK_SETTING_SUCCESS);
                } else {
                    altDlgBldr.setMessage(R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_CHANGE_NETWORK_TIP);
                }
                // Not cancelable, so the OK button is the only way to close it, and OK always
                // leaves this screen.
                altDlgBldr.setCancelable(false);
                altDlgBldr.setPositiveButton(R.string.CAMTALK_STR_VALIDATE_OK,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The device number is passed as both contact arguments. The
                                // success toast shows only when the add returns true; navigation
                                // happens either way.
                                boolean ret = CamtalkDb.getInstance().addCamtalkContact(mNumber, mNumber);
                                if (ret) {
                                    Toast.makeText(
                                            getApplicationContext(),
                                            getResources()
                                                    .getString(
                                                            R.string.CAMTALK_STR_DEVICE_ADD_EQUIPMENT_SUCCESS),
                                            Toast.LENGTH_SHORT).show();
                                }
                                Intent intent = new Intent();
                                intent.setClass(
                                        CamtalkFunctionSettingNetworkStaticActivity.this,
                                        MainActivity.class);
                                startActivity(intent);
                                CamtalkFunctionSettingNetworkStaticActivity.this
                                        .finish();
                            }
                        });
                altDlgBldr.show();
            }
            break;
        case R.id.camtalk_function_setting_network_static_checkbox:
            // The click has already flipped the checked state. The branch reads the new state,
            // sets it again and records the matching mode code.
            if (static_checkbox.isChecked()) {
                static_checkbox.setChecked(true);
                ipv4_connection_type = "0";
                ViewEditable();
                // An unchanged height means no keyboard is showing, so it is toggled open for
                // typing into the newly enabled fields.
                if (firstTimeLayoutHeight == static_ip_page_layout
                        .getHeight()) {
                    InputMethodManager imm = (InputMethodManager) this
                            .getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(
                            0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } else {
                static_checkbox.setChecked(false);
                ipv4_connection_type = "1";
                ViewNotEditable();
                // A changed height means the keyboard is open; it is hidden because the fields are
                // now disabled.
                if (firstTimeLayoutHeight != static_ip_page_layout
                        .getHeight()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            static_checkbox.getWindowToken(), 0);
                }
            }
            break;

        default:
            break;
        }
    }

    public boolean checkInput() {
        String ip = static_ip.getText().toString().trim();
        String netmask = static_netmask.getText().toString().trim();
        String gateway = static_gateway.getText().toString().trim();
        String dns_1 = static_dns1.getText().toString().trim();
        String ip_mode = "(([0-1]?[0-9]{1,2}\\.)|(2[0-4][0-9]\\.)|(25[0-5]\\.)){3}(([0-1]?[0-9]{1,2})|(2[0-4][0-9])|(25[0-5]))";
        if (TextUtils.isEmpty(ip)) {
            Toast.makeText(this, R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_SET_STATIC_IP_CAN_NOT_BE_EMPTY, Toast.LENGTH_LONG).show();
            return false;
        } else {
            Pattern pattern = Pattern.compile(ip_mode);
            Matcher matcher = pattern.matcher(ip);
            if (!matcher.matches()) {
                Toast.makeText(this, R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_SET_STATIC_IP_FORMAT_INCRRECT, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        if (TextUtils.isEmpty(gateway)) {
            Toast.makeText(this, R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_SET_STATIC_GATEWAY_CAN_NOT_BE_EMPTY, Toast.LENGTH_LONG).show();
            return false;
        } else {
            Pattern pattern = Pattern.compile(ip_mode);
            Matcher matcher = pattern.matcher(gateway);
            if (!matcher.matches()) {
                Toast.makeText(this, R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_SET_STATIC_GATEWAY_FORMAT_INCRRECT, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        if (TextUtils.isEmpty(netmask)) {
            Toast.makeText(this, R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_SET_STATIC_NETMASK_CAN_NOT_BE_EMPTY, Toast.LENGTH_LONG).show();
            return false;
        } else {
            Pattern pattern = Pattern.compile(ip_mode);
            Matcher matcher = pattern.matcher(netmask);
            if (!matcher.matches()) {
                Toast.makeText(this, R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_SET_STATIC_NETMASK_FORMAT_INCRRECT, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        if (TextUtils.isEmpty(dns_1)) {
            Toast.makeText(this, R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_SET_STATIC_DNS1_CAN_NOT_BE_EMPTY, Toast.LENGTH_LONG).show();
            return false;
        } else {
            Pattern pattern = Pattern.compile(ip_mode);
            Matcher matcher = pattern.matcher(dns_1);
            if (!matcher.matches()) {
                Toast.makeText(this, R.string.CAMTALK_STR_FUNCTION_SETTING_NETWORK_SET_STATIC_DNS1_FORMAT_INCRRECT, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
        // A late response for a finishing activity is dropped before any UI work, and the wait
        // dialog is left as it is.
        if (isFinishing()) {
            Print.w(TAG, "this activity was finish, so onResponse return;");
            return;
        }
        // Only exception-free HTTP 200 responses are inspected; anything else counts as a network
        // failure.
        if (null == response.exception && 200 == response.httpResponseCode) {
            // The header value is lowercased, so "TRUE" also matches below. A missing header
            // becomes "".
            List<String> header_Lists = response.httpReqponseHeader
                    .get("x-camtalk-session-timeout");
            String header = "";
            if (null == header_Lists) {
                header = "";
            } else {
                header = header_Lists.get(0).toLowerCase(
                        Locale.US);
            }

            List<String> header_Lists_ota = response.httpReqponseHeader
                    .get("x-camtalk-ota-upgrade");
            String header_ota = "";
            if (null == header_Lists_ota) {
                header_ota = "";
            } else {
                header_ota = header_Lists_ota.get(0)
                        .toLowerCase(Locale.US);
            }

            // A session timeout takes precedence over an OTA notice. The cookie is cleared, and
            // the dialog target depends on the intent action.
            if ("true".equals(header)) {
                mCamtalkCgiUtil.setCookie(null);
                if (CamtalkFunctionSettingActivity.ACTION_SSID_SETTING.equals(getIntent()
                        .getAction())) {
                    CamtalkCgiUtil.showCookieTimeoutDialogToMain(this,
                            mNumber, mIp);
                } else {
                    CamtalkCgiUtil.showCookieTimeoutDialog(this,
                            mNumber, mIp);
                }
            } else if ("true".equals(header_ota)) {
                // The OTA dialog leads to device info for a stored contact and to the main screen
                // otherwise.
                if (CamtalkDb.getInstance().findCamtalkContact(
                        mNumber)) {
                    CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(
                            this, mNumber, mIp);
                } else {
                    CamtalkCgiUtil.showOtaUpgradeDialogToMain(this,
                            mNumber, mIp);
                }
            } else {
                try {
                    // getString throws JSONException when a key is missing. The catch below
                    // reports it with the login-failed toast, and any fields already assigned keep
                    // their new values.
                    JSONObject jo = new JSONObject(response.content);
                    switch (response.requestType) {
                    case 8: // get ip setting
                        // Stores the device's mode and values as the baseline that confirm
                        // compares against, and shows them in the fields.
                        ipv4_connection_type = jo
                                .getString("ipv4_connection_type");
                        ipv4_local_address = jo
                                .getString("ipv4_local_address");
                        ipv4_netmask = jo.getString("ipv4_netmask");
                        ipv4_default_gateway = jo
                                .getString("ipv4_default_gateway");
                        ipv4_dns1 = jo.getString("ipv4_dns1");
                        static_ip.setText(ipv4_local_address);
                        static_gateway.setText(ipv4_default_gateway);
                        static_netmask.setText(ipv4_netmask);
                        static_dns1.setText(ipv4_dns1);
                        break;
                    case 9: // set ip setting
                        String result = jo.getString("result");
                        // Only a result other than "success" is reported; success needs no
                        // feedback because the confirm dialog is already showing.
                        if (!result.equals("success")) {
                            Toast.makeText(this, "ip setup error",
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    default:
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.STR_LOGIN_FAILED,
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // The network-error toast is suppressed when the screen was opened with the
            // SSID-setting action.
            if (!CamtalkFunctionSettingActivity.ACTION_SSID_SETTING.equals(getIntent()
                    .getAction())) {
                Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK,
                        Toast.LENGTH_SHORT).show();
            }
        }
        // Reached on every path except the early return for a finishing activity.
        hideWaitProgressDialog();
    }

    /**
     * Holds the activity only through a weak reference, so the handler does not keep a finished
     * activity alive.
     */
    private static class UiHandler extends Handler {
        WeakReference<CamtalkFunctionSettingNetworkStaticActivity> mContext;

        public UiHandler(CamtalkFunctionSettingNetworkStaticActivity mNetworkStaticActivity) {
            mContext = new WeakReference<CamtalkFunctionSettingNetworkStaticActivity>(
                    mNetworkStaticActivity);
        }
    }

    /**
     * Enables all four fields and gives them the dark text color used for static mode.
     */
    private void ViewEditable() {
        static_ip.setEnabled(true);
        static_ip.setTextColor(0xFF181818);
        static_gateway.setEnabled(true);
        static_gateway.setTextColor(0xFF181818);
        static_dns1.setEnabled(true);
        static_dns1.setTextColor(0xFF181818);
        static_netmask.setEnabled(true);
        static_netmask.setTextColor(0xFF181818);
    }

    /**
     * Disables all four fields and greys their text for dynamic mode. The values stay in place, so
     * they are still read and sent on confirm.
     */
    private void ViewNotEditable() {
        static_ip.setEnabled(false);
        static_ip.setTextColor(0xFF999999);
        static_gateway.setEnabled(false);
        static_gateway.setTextColor(0xFF999999);
        static_dns1.setEnabled(false);
        static_dns1.setTextColor(0xFF999999);
        static_netmask.setEnabled(false);
        static_netmask.setTextColor(0xFF999999);
    }

    private void showWaitProgressDialog() {
        // Created once and reused, so repeated calls show the same dialog without stacking new
        // ones.
        if (null == mWaitProgressDialog) {
            mWaitProgressDialog = new ProgressDialog(this);
            mWaitProgressDialog.setCancelable(false);
            mWaitProgressDialog.setCanceledOnTouchOutside(false);
            mWaitProgressDialog.setMessage(getString(R.string.CAMTALK_STR_LOADING));
        }

        mWaitProgressDialog.show();
    }

    private void hideWaitProgressDialog() {
        // The null check lets this run safely even if the dialog was never shown.
        if (null != mWaitProgressDialog) {
            mWaitProgressDialog.dismiss();
        }
    }

    @SuppressWarnings("unused")
    private void showResponseDialog(String response) {
        // Unlike the wait dialog, this one can be dismissed by back or an outside touch. Its
        // message is replaced on each call.
        if (null == mResponseDialog) {
            mResponseDialog = new ProgressDialog(this);
            mResponseDialog.setCancelable(true);
            mResponseDialog.setCanceledOnTouchOutside(true);
        }
        mResponseDialog.setMessage(response);
        mResponseDialog.show();
    }
}
