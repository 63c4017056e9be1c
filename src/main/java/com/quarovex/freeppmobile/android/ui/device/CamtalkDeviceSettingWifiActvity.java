/*
 * Lists the Wi-Fi networks a camera device can see and lets the user move the device onto one of
 * them, using CGI requests sent through a CamtalkCgiUtil bound to the device's ip. onCreate sends
 * two requests, one for the network the device is on and one for a scan. Every reply comes back
 * through onResponse, which parses it, marks the connected entry and switches the screen between
 * the loading, list and empty panels. Tapping a network connects at once if it is open, or asks
 * for a password first. A successful connect reply broadcasts the change, returns RESULT_OK with a
 * "finish" extra and closes the screen; the add-network screen can close it the same way through
 * onActivityResult.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkSearchWifi;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CamtalkDeviceSettingWifiActvity extends BaseActivity implements CamtalkCgiUtil.OnCamtalkCgiResponse,
        View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = CamtalkDeviceSettingWifiActvity.class.getSimpleName();
    /**
     * Device address from the "ip" extra; it is also passed to the add-network screen and to the
     * timeout and upgrade dialogs.
     */
    private String mIp;
    private String mCookie;
    /**
     * Starts as the "password" extra, but checkPassword overwrites it with what the user types,
     * and that value is what the connect request sends.
     */
    private String mPassword;
    private String mNumber;

    private ListView mListView;
    private ImageButton mRefreshBtn;
    private Button mAddWifiBtn;

    private CamtalkDeviceWifiListAdapter mDeviceWifiListAdapter;

    private ProgressDialog mWaitProgressDialog;
    /**
     * SSID of the network the device is on, taken from a type 7 reply; it stays null until that
     * reply has been handled.
     */
    private String mConnectSsid;

    private ImageView rotateImageView;
    private View mRotateView;
    
    private View mWifiListView;

    private View mNoneWifiView;

    private CamtalkCgiUtil mCamtalkCgiUtil;

    /**
     * View states accepted by setViewVisible; any other value leaves the panels as they are.
     */
    private static final int SHOW_WIFI_LIST_VIEW = 1;
    private static final int SHOW_ROTATE_VIEW = 2;
    private static final int SHOW_NONE_WIFI_VIEW = 3;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camtalk_setting_wifi);

        initData();

        Intent intent = getIntent();
        mIp = intent.getStringExtra("ip");
        
        // The cookie comes from the static store on CamtalkCgiUtil, not from the intent.
        mCookie = CamtalkCgiUtil.getCookie();
        mPassword = intent.getStringExtra("password");
        mNumber = intent.getStringExtra("number");

        mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
        mCamtalkCgiUtil.setCookie(mCookie);
        mCamtalkCgiUtil.setListener(CamtalkDeviceSettingWifiActvity.this);

        // The header takes list position 0 and is added as not selectable, which is why
        // onItemClick subtracts one from the position.
        View headView = getLayoutInflater().inflate(R.layout.camtalk_wifilist_head, null);
        mListView.addHeaderView(headView, null, false);

        mListView.setAdapter(mDeviceWifiListAdapter);
        mListView.setOnItemClickListener(this);

        // Both requests go out together, and processSelectAP runs on both replies, so the
        // connected entry is marked whichever reply is handled second.
        mCamtalkCgiUtil.getCamtalkConnectWifiInfor();
        mCamtalkCgiUtil.getCamtalkSearchWifiInfor();

        setViewVisible(SHOW_ROTATE_VIEW);
    }
    
    /**
     * Sets the frame animation as the background and starts it; this runs each time the loading
     * panel is shown.
     */
    private void setAnimation(){
        rotateImageView.setBackgroundResource(R.drawable.devices_square_progress);
        AnimationDrawable animationDrawable = (AnimationDrawable)rotateImageView.getBackground();
        animationDrawable.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the field is refreshed when the shared cookie has changed; nothing happens while no
        // ip was passed in.
        if (mIp != null && (mCookie == null || !mCookie.equals(CamtalkCgiUtil.getCookie()))) {
            mCookie = CamtalkCgiUtil.getCookie();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener keeps replies that arrive after destruction from reaching this
        // activity.
        mCamtalkCgiUtil.setListener(null);
    }

    @Override
    public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
        // Replies that arrive while the activity is closing, for example after the connect reply
        // has called finish, are dropped here.
        if (isFinishing()) {
            Print.w(TAG, "this activity was finish, so onResponse return;");
            return;
        }
        // request types: 5 = search wifi, 6 = connect AP, 7 = current connected wifi
        if (response.exception == null && 200 == response.httpResponseCode) {
            // Type 7 replies skip the session-timeout check, so timeoutStr stays empty for them.
            // For other types only the first header value is read, lower-cased, so "TRUE" and
            // "true" both match.
            String timeoutStr = "";
            if(7 != response.requestType){
                List<String> timeoutStrs = response.httpReqponseHeader.get("x-camtalk-session-timeout");
                if(timeoutStrs == null){
                    timeoutStr = "";
                }else{
                    timeoutStr = timeoutStrs.get(0).toLowerCase(Locale.US);
                }
            }
            List<String> upgradeStrs = response.httpReqponseHeader.get("x-camtalk-ota-upgrade");
            String upgradeStr;
            if(upgradeStrs == null){
                upgradeStr = "";
            }else{
                upgradeStr = upgradeStrs.get(0).toLowerCase(Locale.US);
            }
            
            // A timed-out session is checked before an upgrade notice, and either one stops the
            // reply body from being processed.
            if (Boolean.TRUE.toString().equals(timeoutStr)) {
                //need get cookie again
                mCamtalkCgiUtil.setCookie(null);
                CamtalkCgiUtil.showCookieTimeoutDialog(this,mNumber,mIp);
            } else if (Boolean.TRUE.toString().equals(upgradeStr)) {/*the process of upgrade*/
                CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this, mNumber, mIp);
            } else {
                try {
                    switch (response.requestType) {
                        case 5:
                            // Parse errors from here on land in the catch below, which only prints
                            // the stack trace, so a malformed scan reply leaves the loading panel
                            // showing.
                            List<CamtalkSearchWifi> wifis = processReciverAllAp(response.content);
                            // mConnectSsid may still be null if the type 7 reply has not been
                            // handled yet; processSelectAP then returns without marking or
                            // sorting.
                            processSelectAP(wifis, mConnectSsid);
                            if (wifis == null || wifis.size() == 0) {
                                Print.w(TAG, "WifiList is null.");
                                setViewVisible(SHOW_NONE_WIFI_VIEW);
                                return;
                            } else {
                                mDeviceWifiListAdapter.camtalkWifiInforChange(wifis);
                                setViewVisible(SHOW_WIFI_LIST_VIEW);
                            }
                            break;
                        case 7:
                            // If the scan reply has not been handled yet there is nothing to mark
                            // here; the scan handler then applies this SSID.
                            mConnectSsid= getCurrentConnectWifiSsid(response.content);
                            processSelectAP(mDeviceWifiListAdapter.getList(), mConnectSsid);
                            mDeviceWifiListAdapter.notifyDataSetChanged();
                            break;
                        case 6:
                            Toast.makeText(this,getString(R.string.STR_SETTING_SUCCESSFULL) , Toast.LENGTH_SHORT).show();
                            mDeviceWifiListAdapter.camtalkWifiInforChange(null);
                            sendBroadcast(new Intent("action.camtalk.setwifi.sucess"));//set wifi successfully
                            setResult(Activity.RESULT_OK, new Intent().putExtra("finish", true));
                            finish();
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A failed type 7 request shows nothing, while failed scan and connect requests show
            // the no-network toast; after a failed scan the loading panel stays until the user
            // refreshes.
            if (7 != response.requestType) {
                Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK, Toast.LENGTH_SHORT).show();
            }
        }

        // The connect request's progress dialog is dismissed after every type 6 reply, successful
        // or not, and hideWaitProgressDialog also switches to the list panel.
        if (6 == response.requestType) {
            hideWaitProgressDialog();
        }
    }

    private void initData() {
        mWifiListView = findViewById(R.id.camtalk_wifi_list);
        mListView = (ListView) findViewById(R.id.wifi_list);
        
        mRotateView = findViewById(R.id.rotate_image);
        rotateImageView = (ImageView) findViewById(R.id.rotate_imageview2);
        
        mNoneWifiView = findViewById(R.id.none_wifi);
        
        mAddWifiBtn = (Button) findViewById(R.id.btn_bottom_add_wifi);
        mAddWifiBtn.setOnClickListener(this);
        
        mRefreshBtn = (ImageButton) findViewById(R.id.refresh);
        mRefreshBtn.setOnClickListener(this);

        // Showing the loading panel here means neither the list nor the empty panel appears before
        // the first reply.
        mDeviceWifiListAdapter = new CamtalkDeviceWifiListAdapter(this);
        setViewVisible(SHOW_ROTATE_VIEW);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the list header
        CamtalkSearchWifi wifi = mDeviceWifiListAdapter.getItem(position - 1);
        if (wifi.connected) {
            Print.d(TAG, "Select wifi was current connect.");
            return;
        }

        // Open networks are joined at once with an empty password; every other encryption value
        // goes through the password dialog.
        if ("OPEN".equalsIgnoreCase(wifi.encryption)) {
            showWaitProgressDialog();
            mCamtalkCgiUtil.setCamtalkConnectAp(wifi.ssid, wifi.encryption, wifi.security, "");
        } else {
            showInputApPassword(wifi);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refresh:
                // Empties the list and repeats the two requests from onCreate; the old
                // mConnectSsid is kept until a new type 7 reply replaces it.
                mDeviceWifiListAdapter.camtalkWifiInforChange(null);
                mCamtalkCgiUtil.getCamtalkConnectWifiInfor();
                mCamtalkCgiUtil.getCamtalkSearchWifiInfor();
                setViewVisible(SHOW_ROTATE_VIEW);
                break;
            case R.id.btn_bottom_add_wifi:
                Intent intent = new Intent(CamtalkDeviceSettingWifiActvity.this, CamtalkDeviceAddWifiActicity.class);
                intent.putExtra("ip", mIp);
                intent.putExtra("number", mNumber);
                startActivityForResult(intent, 0);
                break;
            default:
                break;
        }
    }

    private void showWaitProgressDialog() {
        // One dialog is built on first use and reused after that; it can't be cancelled by back or
        // by touching outside, so only hideWaitProgressDialog closes it.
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
        setViewVisible(SHOW_WIFI_LIST_VIEW);
    }

    /**
     * Builds one CamtalkSearchWifi per entry of the "wtable" array, reading all six fields as
     * strings. apCount only decides whether the array is read at all: with apCount 0 an empty list
     * comes back, while with apCount 2 and three entries in "wtable" all three are returned. A
     * missing field throws JSONException to the caller.
     */
    private List<CamtalkSearchWifi> processReciverAllAp(String content) throws JSONException {
        JSONObject jo = new JSONObject(content);
        List<CamtalkSearchWifi> list = new ArrayList<CamtalkSearchWifi>();
        int apCount = jo.getInt("apCount");
        if (apCount > 0) {
            JSONArray apArrays = jo.getJSONArray("wtable");
            int count = apArrays.length();
            JSONObject ap;
            CamtalkSearchWifi wifi;
            for (int i = 0; i < count; i++) {
                ap = apArrays.getJSONObject(i);
                wifi = new CamtalkSearchWifi();
                wifi.channel = ap.getString("channel");
                wifi.rssi = ap.getString("rssi");
                wifi.ssid = ap.getString("ssid");
                wifi.bssid = ap.getString("bssid");
                wifi.security = ap.getString("security");
                wifi.encryption = ap.getString("encryption");
                list.add(wifi);
            }
            return list;
        }
        return list;
    }

    private void showInputApPassword(final CamtalkSearchWifi wifi) {
        View view = getLayoutInflater().inflate(R.layout.camtalk_wifi_password, null);
        final EditText mDialogEditText = (EditText) view.findViewById(R.id.password);
        CheckBox chageVisable = (CheckBox) view.findViewById(R.id.password_visable);

        chageVisable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Changing the transformation can move the caret, so both branches put it back
                    // at the end of the text.
                    mDialogEditText.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                    mDialogEditText.setSelection(getEditTextLength(mDialogEditText));
                } else {
                    mDialogEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mDialogEditText.setSelection(getEditTextLength(mDialogEditText));
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(wifi.ssid);
        builder.setView(view);
        builder.setPositiveButton(R.string.STR_VALIDATE_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes on OK even when checkPassword fails, so an empty entry only
                // shows a toast and the user must tap the network again.
                if (checkPassword(mDialogEditText)) {
                    showWaitProgressDialog();
                    mCamtalkCgiUtil.setCamtalkConnectAp(wifi.ssid, wifi.encryption, wifi.security, mPassword);
                }
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setNegativeButton(R.string.STR_VALIDATE_CANCEL, null);

        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    private int getEditTextLength(EditText editText) {
        Editable text = editText.getText();
        return text == null ? 0 : text.toString().length();
    }

    /**
     * Stores the entered text in mPassword as a side effect and returns true only when it is
     * non-empty; a null or empty entry shows a toast and returns false.
     */
    private boolean checkPassword(EditText editText) {
        boolean result = false;
        Editable editable = editText.getText();
        if (editable == null) {
            Toast.makeText(this, R.string.TOAST_INPUTPASSWORD_SETTINGS, Toast.LENGTH_SHORT).show();
        } else {
            mPassword = editable.toString();
            if (TextUtils.isEmpty(mPassword)) {
                Toast.makeText(this, R.string.TOAST_INPUTPASSWORD_SETTINGS, Toast.LENGTH_SHORT).show();
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Marks only the first entry whose SSID equals ssid, then sorts the list in place by
     * CamtalkSearchWifi's natural order; connected flags set earlier are not cleared. A null or
     * empty list, or an empty ssid, leaves the list untouched and unsorted.
     */
    private void processSelectAP(List<CamtalkSearchWifi> list, String ssid) {
        if (list == null || list.size() == 0 || TextUtils.isEmpty(ssid)) {
            return;
        }

        for (CamtalkSearchWifi wifi : list) {
            if (ssid.equals(wifi.ssid)) {
                wifi.connected = true;
                break;
            }
        }
        Collections.sort(list);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result that carries a "finish" extra is passed on to this screen's caller; the
        // screen closes only when that extra is true.
        if (data != null && data.hasExtra("finish")) {
            setResult(Activity.RESULT_OK, data);
            if (data.getBooleanExtra("finish", false)) {
                finish();
            }
        }
    }

    /**
     * Takes the SSID as the text before the first "[" in the "status" field, so "Home[x]" gives
     * "Home". A status without "[" gives an empty string, which processSelectAP ignores.
     */
    private String getCurrentConnectWifiSsid(String jsonContent) throws JSONException {
        JSONObject jo = new JSONObject(jsonContent);
        String ssid = "";
        String status = jo.getString("status");
        int index = status.indexOf("[");
        if (index > -1) {
            ssid = status.substring(0, index);
        }
        return ssid;
    }
    
    /**
     * Afterwards exactly one of the three panels is visible; the add button is disabled only while
     * loading, and the loading state starts the animation again.
     */
    private void setViewVisible(int witchView) {
        switch (witchView) {
            case SHOW_WIFI_LIST_VIEW:
                mWifiListView.setVisibility(View.VISIBLE);
                mRotateView.setVisibility(View.GONE);
                mNoneWifiView.setVisibility(View.GONE);
                mAddWifiBtn.setEnabled(true);
                break;
                
            case SHOW_ROTATE_VIEW:
                mWifiListView.setVisibility(View.GONE);
                mRotateView.setVisibility(View.VISIBLE);
                mNoneWifiView.setVisibility(View.GONE);
                mAddWifiBtn.setEnabled(false);
                setAnimation();
                break;
                
            case SHOW_NONE_WIFI_VIEW:
                mWifiListView.setVisibility(View.GONE);
                mRotateView.setVisibility(View.GONE);
                mNoneWifiView.setVisibility(View.VISIBLE);
                mAddWifiBtn.setEnabled(true);
                break;

            default:
                break;
        }
    }
}
