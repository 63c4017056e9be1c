/*
 * Shows the Wi-Fi access points that a camera device reports over its CGI interface, and lets the
 * user pick one to configure. onCreate reads the device ip, number and ssid from the intent, sets
 * up the list with a header and a footer, and sends two requests through CamtalkCgiUtil: current
 * connection info (type 7) and the scan (type 5). onResponse first checks the session-timeout and
 * OTA-upgrade headers and only then parses the body. Scan entries become CamtalkSearchWifi items,
 * the connected one is flagged and the list is sorted before it reaches the adapter.
 * setViewVisible switches between spinner, list and empty views, and row or button clicks pass the
 * chosen network's details on to the add screens.
 */
package com.quarovex.freeppmobile.android.ui.device;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.ui.MainActivity;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDb;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkSearchWifi;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CamtalkFunctionSettingNetworkWifiScanActivity extends BaseActivity implements CamtalkCgiUtil.OnCamtalkCgiResponse, View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = CamTalkDeviceCgiTestActivity.class.getSimpleName();
    /**
     * Screen states handled by setViewVisible: the filled list, the spinner shown while requests
     * run, and the empty "no Wi-Fi" view.
     */
    private static final int SHOW_WIFI_LIST_VIEW = 1;
    private static final int SHOW_ROTATE_VIEW = 2;
    private static final int SHOW_NONE_WIFI_VIEW = 3;
    /**
     * Copy of the shared static session cookie from CamtalkCgiUtil, taken in onCreate and handed
     * to mCamtalkCgiUtil.
     */
    private String mCookie;
    private ProgressDialog mWaitProgressDialog;
    private CamtalkCgiUtil mCamtalkCgiUtil;
    private String mIp;
    private String mPassword;
    private String mNumber;
    private String mWebSettingUrl;
    private ImageView rotateImageView;

    private CamtalkDeviceWifiListAdapter2 mDeviceWifiListAdapter;
    private ListView mListView;
    /**
     * SSID parsed from the type-7 response, used to flag the connected row whichever response
     * arrives later.
     */
    private String mConnectSsid;
    /**
     * SSID from the intent, or "" for ACTION_SSID_SETTING; processReciverAllAp calls equals on it,
     * so it must be non-null when a scan arrives.
     */
    private String mSsid;
    private View mWifiListView;
    private View mRotateView;
    private View mNoneWifiView;
    private ImageButton mRefreshBtn;
    /**
     * Signal, security and encryption of the scanned AP whose SSID equals mSsid, forwarded by the
     * add button; they stay null when no scanned AP matches.
     */
    private String rssi;
    private String security;
    private String encryption;
    private String channel;
    private String connect_mode;
    private LinearLayout mAddWifiBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camtalk_function_setting_network_wifi_scan);
        // Must follow setContentView because it looks up views, and must come before the list
        // setup below because it assigns mListView and the adapter.
        initData();
        Intent intent = getIntent();
        mIp = intent.getStringExtra("ip");
        mCookie = CamtalkCgiUtil.getCookie();
        mPassword = intent.getStringExtra("password");
        mNumber = intent.getStringExtra("number");
        mWebSettingUrl = getIntent().getStringExtra("url");
        connect_mode = getIntent().getStringExtra("connect_mode");
        if (CamtalkFunctionSettingActivity.ACTION_SSID_SETTING.equals(getIntent().getAction())) {
            mSsid = "";
        } else {
            mSsid = getIntent().getStringExtra("ssid");
        }
        mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
        mCamtalkCgiUtil.setCookie(mCookie);
        mCamtalkCgiUtil.setListener(this);
        LayoutInflater inflater = getLayoutInflater();
        LayoutInflater inflater2 = getLayoutInflater();
        View headView = inflater.inflate(R.layout.camtalk_wifilist_head2, null);
        View tailView = inflater2.inflate(R.layout.camtalk_wifilist_tail, null);
        // The header is added before setAdapter, as older ListView versions require; isSelectable
        // false keeps it from being clicked, while the selectable footer does reach onItemClick.
        mListView.addHeaderView(headView, null, false);
        mListView.setAdapter(mDeviceWifiListAdapter);
        mListView.setOnItemClickListener(this);
        mListView.addFooterView(tailView, null, true);
        // Both requests run through the same listener; each response handler calls
        // processSelectAP, so the connected flag is applied whichever reply comes back second.
        mCamtalkCgiUtil.getCamtalkConnectWifiInfor();
        mCamtalkCgiUtil.getCamtalkSearchWifiInfor();
        setViewVisible(SHOW_ROTATE_VIEW);

    }

    private void setAnimation() {
        rotateImageView.setBackgroundResource(R.drawable.devices_square_progress);
        // The cast holds only while devices_square_progress is an animation drawable; it restarts
        // each time the spinner is shown.
        AnimationDrawable animationDrawable = (AnimationDrawable) rotateImageView
                .getBackground();
        animationDrawable.start();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the local copy only when an ip is known and the shared cookie has changed
        // since it was last read.
        if (mIp != null && (mCookie == null || !mCookie.equals(CamtalkCgiUtil.getCookie()))) {
            mCookie = CamtalkCgiUtil.getCookie();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the activity so later CGI replies no longer call back into it; onResponse also
        // checks isFinishing.
        mCamtalkCgiUtil.setListener(null);
       
    }

    @Override
    public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse resp) {
        if (this.isFinishing()) {
            Print.w(TAG, "this activity was finish, so onResponse return;");
            return;
        }
        // Failure means any exception or any status other than 200. Type-7 failures stay silent,
        // while others show the retry dialog; type 6 also needs its progress dialog dismissed.
        if (null != resp.exception || 200 != resp.httpResponseCode) {
            if (7 != resp.requestType)
                ReLoading();
            if (6 == resp.requestType) {
                hideWaitProgressDialog();
            }

            return;
        }

        String timeoutStr = "";
        // The session-timeout header is read for every request type except 7. Its first value is
        // lowercased, so "TRUE" and "true" both count as a timeout.
        if (7 != resp.requestType) {
            List<String> timeoutStrs = resp.httpReqponseHeader
                    .get("x-camtalk-session-timeout");
            if (null == timeoutStrs) {
                timeoutStr = "";
            } else {
                timeoutStr = timeoutStrs.get(0).toLowerCase(Locale.US);
            }
        }

        String upgradeStr = "";
        List<String> upgradeStrs = resp.httpReqponseHeader
                .get("x-camtalk-ota-upgrade");
        if (null == upgradeStrs) {
            upgradeStr = "";
        } else {
            upgradeStr = upgradeStrs.get(0).toLowerCase(Locale.US);
        }

        // A timeout wins over an upgrade notice, and in either case the body is not parsed. The
        // cookie is cleared so no request reuses it.
        if ("true".equals(timeoutStr)) {
            /* this cookie was timeout, so login again */
            mCamtalkCgiUtil.setCookie(null);
            if (CamtalkFunctionSettingActivity.ACTION_SSID_SETTING.equals(getIntent()
                    .getAction())) {
                CamtalkCgiUtil.showCookieTimeoutDialogToMain(this, mNumber, mIp);
            } else {
                CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumber, mIp);
            }
        } else if ("true".equals(upgradeStr)) {

            // The upgrade dialog leads to device info when the number is a stored Camtalk contact,
            // and to the main screen otherwise.
            if (CamtalkDb.getInstance().findCamtalkContact(mNumber)) {
                CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this, mNumber, mIp);
            } else {
                CamtalkCgiUtil.showOtaUpgradeDialogToMain(this, mNumber, mIp);
            }
        } else {
            try {
                switch (resp.requestType) {
                    case 5:
                        // processSelectAP returns early on an empty list, so it can run before the
                        // emptiness check. On an empty scan the adapter keeps whatever it last
                        // held; refresh and retry clear it to null first.
                        List<CamtalkSearchWifi> wifis = processReciverAllAp(resp.content);
                        processSelectAP(wifis, mConnectSsid);
                        if (null == wifis || 0 == wifis.size()) {
                            Print.w(TAG, "WifiList is null.");
                            setViewVisible(SHOW_NONE_WIFI_VIEW);
                            return;
                        }
                        mDeviceWifiListAdapter.camtalkWifiInforChange(wifis);
                        setViewVisible(SHOW_WIFI_LIST_VIEW);
                        break;

                    // A successful type-6 request returns to MainActivity and closes this screen.
                    case 6:
                        Intent intent = new Intent(CamtalkFunctionSettingNetworkWifiScanActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        break;

                    case 7:
                        // The adapter's current list is flagged and re-sorted in place, then
                        // redrawn; if the scan has not arrived yet, processSelectAP finds nothing
                        // to do.
                        mConnectSsid = getCurrentConnectWifiSsid(resp.content);
                        processSelectAP(mDeviceWifiListAdapter.getList(), mConnectSsid);

                        mDeviceWifiListAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Dismissing the dialog also switches to the list view, as hideWaitProgressDialog does.
        if (6 == resp.requestType) {
            hideWaitProgressDialog();
        }
    }

    private void initData() {
        mWifiListView = findViewById(R.id.camtalk_wifi_list);
        mListView = (ListView) findViewById(R.id.wifi_list);
        mRotateView = findViewById(R.id.rotate_image);
        rotateImageView = (ImageView) findViewById(R.id.rotate_imageview2);
        mNoneWifiView = findViewById(R.id.none_wifi);
        mRefreshBtn = (ImageButton) findViewById(R.id.wifi_scan_refresh);
        mRefreshBtn.setOnClickListener(this);
        // Created here so onCreate can attach it to mListView straight after initData.
        mDeviceWifiListAdapter = new CamtalkDeviceWifiListAdapter2(this);

        setViewVisible(SHOW_ROTATE_VIEW);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mAddWifiBtn = ((LinearLayout) findViewById(R.id.btn_bottom_add_wifi));
        mAddWifiBtn.setOnClickListener(this);
        // position 0 is the header row, count + 1 the footer row
        if (position == mDeviceWifiListAdapter.getCount() + 1) {
            return;
        }
        CamtalkSearchWifi wifi = mDeviceWifiListAdapter.getItem(position - 1);
         Intent intent = new Intent(CamtalkFunctionSettingNetworkWifiScanActivity.this,
         CamtalkFunctionSettingNetworkWifiAddActivity.class);
        // The stored passphrase is forwarded only when the tapped network is the one currently
        // connected.
        if (wifi.connected) {
            Print.d(TAG, "Select wifi was current connect.");
            intent.putExtra("passPhrase", getIntent().getStringExtra("passPhrase"));

        }
        intent.setAction(getIntent().getAction());
        intent.putExtra("number", getIntent().getStringExtra("number"));
        intent.putExtra("ip", getIntent().getStringExtra("ip"));
        intent.putExtra("cookie", CamtalkCgiUtil.getCookie());
        intent.putExtra("pawd", getIntent().getStringExtra("pawd"));
        intent.putExtra("url", getIntent().getStringExtra("url"));
        // connect_ssid carries this screen's starting SSID ("" in SSID-setting mode), while ssid
        // carries the tapped AP.
        intent.putExtra("connect_ssid", mSsid);
        intent.putExtra("ssid", wifi.ssid);
        intent.putExtra("rssi", wifi.rssi);
        intent.putExtra("security", wifi.security);
        intent.putExtra("encryption", wifi.encryption);
        intent.putExtra("channel", wifi.channel);
        intent.putExtra("connect_mode", connect_mode);
        intent.putExtra("manual_mode", "wifi");
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.wifi_scan_refresh:
                // Clears the list and repeats both startup requests; the spinner hides the refresh
                // button until a reply arrives.
                mDeviceWifiListAdapter.camtalkWifiInforChange(null);
                mCamtalkCgiUtil.getCamtalkConnectWifiInfor();
                mCamtalkCgiUtil.getCamtalkSearchWifiInfor();
                setViewVisible(SHOW_ROTATE_VIEW);
                break;
            case R.id.btn_bottom_add_wifi:
                Intent intent = new Intent(CamtalkFunctionSettingNetworkWifiScanActivity.this, CamtalkDeviceAddWifiActicity.class);
                intent.putExtra("number", getIntent().getStringExtra("number"));
                intent.putExtra("ip", getIntent().getStringExtra("ip"));
                intent.putExtra("cookie", CamtalkCgiUtil.getCookie());
                intent.putExtra("pawd", getIntent().getStringExtra("pawd"));
                intent.putExtra("url", getIntent().getStringExtra("url"));
                intent.setAction(getIntent().getAction());
                // Unlike a row tap, this passes the intent's ssid with the fields captured in
                // processReciverAllAp rather than those of a chosen AP.
                intent.putExtra("ssid", getIntent().getStringExtra("ssid"));
                intent.putExtra("rssi", rssi);
                intent.putExtra("security", security);
                intent.putExtra("encryption", encryption);
                intent.putExtra("connect_mode", connect_mode);
                intent.putExtra("manual_mode", "add");
                startActivity(intent);
                break;
            default:
                Print.w(TAG, "AAAAA1 default");
                break;
        }
    }

    private void showWaitProgressDialog() {
        // Built once on first use and reused later; the user cannot cancel it by back press or by
        // touching outside it.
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

        // Hiding the dialog always switches to the list view too, even if the list is empty.
        setViewVisible(SHOW_WIFI_LIST_VIEW);
    }

    private List<CamtalkSearchWifi> processReciverAllAp(String content) throws JSONException {
        JSONObject jo = new JSONObject(content);
        List<CamtalkSearchWifi> list = new ArrayList<CamtalkSearchWifi>();
        // If apCount is 0 or less, wtable is never read and an empty list is returned. Otherwise
        // the loop follows the array's real length, not apCount. A missing key in any entry throws
        // and aborts the whole parse.
        int apCount = jo.getInt("apCount");
        if (apCount > 0) {
            JSONArray apArrays = jo.getJSONArray("wtable");
            int count = apArrays.length();
            for (int i = 0; i < count; i++) {

                JSONObject ap = apArrays.getJSONObject(i);
                CamtalkSearchWifi wifi = new CamtalkSearchWifi();
                wifi.channel = ap.getString("channel");
                wifi.rssi = ap.getString("rssi");
                wifi.ssid = ap.getString("ssid");
                wifi.bssid = ap.getString("bssid");
                wifi.security = ap.getString("security");
                wifi.encryption = ap.getString("encryption");
                // Every entry whose SSID equals mSsid is flagged, and each match overwrites the
                // fields captured for the add button.
                if (mSsid.equals(wifi.ssid)) {
                    wifi.connected = true;
                    rssi = wifi.rssi;
                    security = wifi.security;
                    encryption = wifi.encryption;
                }

                list.add(wifi);
            }
            return list;
        }

        return list;
    }

    private void showInputApPassword(final CamtalkSearchWifi wifi) {
        View view = getLayoutInflater().inflate(R.layout.camtalk_wifi_password, null);
        // Toggling the checkbox switches the field between plain and masked text.
        final EditText mDialogEditText = (EditText) view.findViewById(R.id.password);
        CheckBox chageVisable = (CheckBox) view.findViewById(R.id.password_visable);
        chageVisable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // 设置输入框可见
                    mDialogEditText
                            .setTransformationMethod(SingleLineTransformationMethod.getInstance());
                    // 光标位置记录在内容的最后
                    mDialogEditText.setSelection(getEditTextLength(mDialogEditText));
                } else {
                    // 设置输入框内容不可见
                    mDialogEditText
                            .setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mDialogEditText.setSelection(getEditTextLength(mDialogEditText));
                }
            }
        });
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(wifi.ssid);
        b.setView(view);
        b.setPositiveButton(R.string.STR_VALIDATE_OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // checkPassword stores the entered text in mPassword, which is then sent with the
                // AP's encryption and security.
                if (checkPassword(mDialogEditText)) {
                    mCamtalkCgiUtil.setCamtalkConnectAp(wifi.ssid, wifi.encryption, wifi.security, mPassword);
                }
            }
        });
        b.setIcon(android.R.drawable.ic_dialog_info);
        b.setNegativeButton(R.string.STR_VALIDATE_CANCEL, null);
        AlertDialog dialog = b.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * 获取输入框内容的字符串长度
     */
    private int getEditTextLength(EditText edittext) {
        Editable eidtable = edittext.getText();
        // Returns 0 when the field has no Editable, so setSelection gets a valid index.
        if (eidtable == null) {
            return 0;
        } else {
            String str = eidtable.toString();
            return str.length();
        }
    }

    private boolean checkPassword(EditText editText) {

        Editable edit = editText.getText();
        if (null == edit) {
            Toast.makeText(this, R.string.TOAST_INPUTPASSWORD_SETTINGS, Toast.LENGTH_SHORT).show();
        } else {
            // Writes the text into mPassword as a side effect before validation. Only null or
            // zero-length input is rejected, so a single space passes.
            mPassword = edit.toString();
            if (TextUtils.isEmpty(mPassword)) {
                Toast.makeText(this, R.string.TOAST_INPUTPASSWORD_SETTINGS, Toast.LENGTH_SHORT)
                        .show();
            } else {

                return true;

            }
        }
        return false;
    }

    private void processSelectAP(List<CamtalkSearchWifi> list, String ssid) {
        // Does nothing for a null or empty list or an empty SSID, which covers a "status" value
        // with no '['.
        if (null == list || 0 == list.size() || TextUtils.isEmpty(ssid)) {
            return;
        }
        for (CamtalkSearchWifi wifi : list) {
            // Only the first AP with this SSID is flagged; flags already set on other entries are
            // not cleared.
            if (ssid.equals(wifi.ssid)) {
                wifi.connected = true;
                break;
            }
        }
        // Orders in place using CamtalkSearchWifi's own comparison.
        Collections.sort(list);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes a child result carrying "finish" up to this screen's caller, and closes this
        // screen only when that flag is true.
        if (data != null && data.hasExtra("finish")) {
            setResult(RESULT_OK, data);
            if (data.getBooleanExtra("finish", false)) {
                finish();
            }
        }
    }

    // the connected SSID is the part of "status" before the first '['
    private String getCurrentConnectWifiSsid(String jsonContent) throws JSONException {
        // Example: status "HomeNet[up]" gives "HomeNet"; a status without '[' gives "", which
        // processSelectAP ignores.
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
     * Exactly one of list, spinner and empty view is visible after each known state; unknown
     * values leave the views unchanged. The refresh button is hidden only while the spinner runs.
     */
    private void setViewVisible(int whichView) {
        switch (whichView) {
            case SHOW_WIFI_LIST_VIEW:
                mWifiListView.setVisibility(View.VISIBLE);
                mRotateView.setVisibility(View.GONE);
                mNoneWifiView.setVisibility(View.GONE);
                mRefreshBtn.setVisibility(View.VISIBLE);
                break;
            case SHOW_NONE_WIFI_VIEW:
                mWifiListView.setVisibility(View.GONE);
                mRotateView.setVisibility(View.GONE);
                mNoneWifiView.setVisibility(View.VISIBLE);
                mRefreshBtn.setVisibility(View.VISIBLE);
                break;
            case SHOW_ROTATE_VIEW:
                mWifiListView.setVisibility(View.GONE);
                mRotateView.setVisibility(View.VISIBLE);
                mNoneWifiView.setVisibility(View.GONE);
                mRefreshBtn.setVisibility(View.GONE);
                setAnimation();
                break;
            default:
                break;
        }
    }

    private void ReLoading() {
        // Shows the empty view behind a dialog; Retry repeats the refresh path (clear, two
        // requests, spinner), while Cancel leaves the empty view with its refresh button.
        setViewVisible(SHOW_NONE_WIFI_VIEW);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.CAMTALK_STR_LOAD_FAILURE);
        builder.setPositiveButton(R.string.CAMTALK_STR_LOAD_RETRY,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mDeviceWifiListAdapter.camtalkWifiInforChange(null);
                        mCamtalkCgiUtil.getCamtalkConnectWifiInfor();
                        mCamtalkCgiUtil.getCamtalkSearchWifiInfor();
                        setViewVisible(SHOW_ROTATE_VIEW);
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
}
