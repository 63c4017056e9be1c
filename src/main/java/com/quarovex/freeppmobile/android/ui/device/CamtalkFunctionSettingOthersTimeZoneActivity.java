/*
 * Lets the user pick a camera device's time zone from a radio-button list, sends the choice to the
 * device, and returns it to the caller as the "timezone" result extra once the device confirms.
 * With an IP extra, onItemClick sends a CGI request through CamtalkCgiUtil and onResponse handles
 * the reply. Without one, it sends a DCN message; callBackUIListener starts a 20-second timer once
 * the send is accepted, and processMsg or the timer's wakeUp then ends the wait. The wait dialog's
 * showing state marks a request as pending, and mTimeZoneNum decides which row the adapter checks.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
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

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CamtalkFunctionSettingOthersTimeZoneActivity extends BaseActivity implements AdapterView.OnItemClickListener, CamtalkCgiUtil.OnCamtalkCgiResponse,
        ProcessMessageListener, HttpUICallbackListener {
    private static final String TAG = CamtalkFunctionSettingOthersTimeZoneActivity.class.getSimpleName();
    /**
     * Milliseconds the DCN path waits, after the send is accepted, before the timer's wakeUp hides
     * the wait dialog and shows a timeout toast.
     */
    private static final long WAIT_CAMTALK_RESPONSE = 20000; // 20 sec
    /**
     * Zone name in the device's CGI form. It is taken from the launching intent, then overwritten
     * on each new selection before the device confirms, and it is what the result extra carries.
     */
    private String mTimeZone;
    /**
     * Index of the selected row, shared by both arrays. If the incoming zone matches no CGI entry
     * it keeps the int default 0, so the first row shows as checked.
     */
    private int mTimeZoneNum;

    /**
     * Strings sent to the device, index-aligned with TimeZoneList: both hold 37 entries, so
     * tapping row 6, "(GMT-08:00) Pacific Time (US, Canada)", sends "Pacific Time (US, Canada)".
     * Row 0 pairs "Edinburgh, London" with the Greenwich label.
     */
    private String[] TimeZoneCGIList = { "Edinburgh, London", "Eniwetok, Kwajalein", "Midway Is., Samoa", "Hawaii",
            "Marquesas Is.", "Alaska", "Pacific Time (US, Canada)", "Mountain Time (US, Canada)",
            "Central Time (US, Canada)", "Eastern Time (US, Canada)", "Caracas", "Atlantic Time (Canada)",
            "Newfoundland", "Brasilia, Buenos Aires", "Mid-Atlantic", "Azores, Cape Verde Is.",
            "Amsterdam, Bern, Rome, Paris, Madrid", "Athens, Istanbul, Minsk, Cairo", "Baghdad, Kuwait", "Tehran",
            "Abu Dhabi, Muscat, Baku, Moscow", "Kabul", "Ekaterinburg, Islamabad, Karachi",
            "Bombay, Calcutta, Madras, Delhi", "Almaty, Dhaka, Colombo", "Burma", "Bangkok, Hanoi, Jakarta",
            "Beijing, Chongqing, Hong Kong", "Osaka, Sapporo, Tokyo, Seoul", "Adelaide, Darwin",
            "Brisbane, Guam, Port Moresby, Sydney", "Lord Howe Is.", "Magadan, Solomon Is, New Caledonia", "Norfolk I.",
            "Auckland, Wellington, New Zealand, Fiji", "Tonga", "Kiribati, Western Samoa" };

    /**
     * Display labels shown by RadioAdapter. Rows must stay in the same order and count as
     * TimeZoneCGIList, because onItemClick uses the list position to index the CGI array.
     */
    private String[] TimeZoneList = { "(GMT) Greenwich Mean Time", "(GMT-12:00) Eniwetok, Kwajalein",
            "(GMT-11:00) Midway Is., Samoa", "(GMT-10:00) Hawaii", "(GMT-09:30) Marquesas Is.", "(GMT-09:00) Alaska",
            "(GMT-08:00) Pacific Time (US, Canada)", "(GMT-07:00) Mountain Time (US, Canada)",
            "(GMT-06:00) Central Time (US, Canada)", "(GMT-05:00) Eastern Time (US, Canada)", "(GMT-04:30) Caracas",
            "(GMT-04:00) Atlantic Time (Canada)", "(GMT-03:30) Newfoundland", "(GMT-03:00) Brasilia, Buenos Aires",
            "(GMT-02:00) Mid-Atlantic", "(GMT-01:00) Azores, Cape Verde Is.",
            "(GMT+01:00) Amsterdam, Bern, Rome, Paris, Madrid", "(GMT+02:00) Athens, Istanbul, Minsk, Cairo",
            "(GMT+03:00) Baghdad, Kuwait", "(GMT+03:30) Tehran", "(GMT+04:00) Abu Dhabi, Muscat, Baku, Moscow",
            "(GMT+04:30) Kabul", "(GMT+05:00) Ekaterinburg, Islamabad, Karachi",
            "(GMT+05:30) Bombay, Calcutta, Madras, Delhi", "(GMT+06:00) Almaty, Dhaka, Colombo", "(GMT+06:30) Burma",
            "(GMT+07:00) Bangkok, Hanoi, Jakarta", "(GMT+08:00) Taiwan, Beijing, Chongqing, Hong Kong",
            "(GMT+09:00) Osaka, Sapporo, Tokyo, Seoul", "(GMT+09:30) Adelaide, Darwin",
            "(GMT+10:00) Brisbane, Guam, Port Moresby, Sydney", "(GMT+10:30) Lord Howe Is.",
            "(GMT+11:00) Magadan, Solomon Is, New Caledonia", "(GMT+11:30) Norfolk I.",
            "(GMT+12:00) Auckland, Wellington, New Zealand, Fiji", "(GMT+13:00) Tonga",
            "(GMT+14:00) Kiribati, Western Samoa" };
    RadioAdapter listAdapter;
    private ListView listView;
    /**
     * The launching intent, reused as the result data so the caller gets its original extras plus
     * "timezone".
     */
    private Intent intent;
    private String cookie;
    private String mIp;
    private CamtalkCgiUtil mCamtalkCgiUtil;
    /**
     * Id returned by sendMessage for the latest DCN request; callBackUIListener ignores callbacks
     * whose id differs.
     */
    private String mRequestId;

    private String mNumber;
    private String mPassword;
    private ProgressDialog mWaitProgressDialog;
    private WaitTimeNoticeThread mWaitTimeNoticeThread;
    /**
     * Latest DCN reply, stored here by processMsg so that the Runnable it posts to the UI thread
     * can read it.
     */
    private DCN mDCN;
    private ProgressDialog mDcnResponseDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camtalk_function_setting_others_timezone);
        listView = (ListView) findViewById(R.id.camtalk_setting_timezone_listview);
        listAdapter = new RadioAdapter(this);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        intent = getIntent();
        mIp = intent.getStringExtra("ip");
        cookie = CamtalkCgiUtil.getCookie();
        mNumber = intent.getStringExtra("number");
        mPassword = intent.getStringExtra("pawd");
        mTimeZone = intent.getStringExtra("timezone");

        // Scans every entry without breaking, so on a match the last matching index wins; the
        // entries are distinct, so at most one matches.
        for (int i = 0; i < TimeZoneCGIList.length; i++) {
            if (mTimeZone.equals(TimeZoneCGIList[i])) {
                mTimeZoneNum = i;
            }
        }

        // Without an IP the device is reached via DCN push messages instead of CGI
        if (mIp == null) {
            mWaitTimeNoticeThread = new WaitTimeNoticeThread();
            mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
            mWaitTimeNoticeThread.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {

                @Override
                public void wakeUp() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                hideWaitProgressDialog();
                                Toast.makeText(CamtalkFunctionSettingOthersTimeZoneActivity.this,
                                                getString(R.string.STR_INTERACTIVE_TIMEOUT),
                                                Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }
            });
            // Registration happens only in DCN mode, and onDestroy unregisters under the same mIp
            // == null test so that the two stay paired.
            ProcessGetMessageResults.getInstance().registerListener("DCN", this);
            HttpCallbackManager.getInstance().registUIListener(this);
        } else {
            mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
            mCamtalkCgiUtil.setCookie(cookie);
            mCamtalkCgiUtil.setListener(this);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mIp == null) {
            if (mWaitTimeNoticeThread != null) {
                mWaitTimeNoticeThread.stop();
            }

            ProcessGetMessageResults.getInstance().unRegisterListener("DCN", this);
            HttpCallbackManager.getInstance().unReisterUIListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
        // The tapped row's holder is needed to check its radio button straight away, without
        // waiting for a redraw.
        if (view != null) {
            RadioHolder holder = (RadioHolder) view.getTag();
            // Tapping the row that is already selected sends nothing, which avoids a redundant
            // request to the device.
            if (position != mTimeZoneNum) {
                mTimeZone = TimeZoneCGIList[position];
                mTimeZoneNum = position;
                // Rebinds every visible row so that getView unchecks the previously selected row,
                // which now differs from mTimeZoneNum.
                listView.invalidateViews();
                holder.radio.setChecked(true);
                // The dialog is non-cancelable, so the user cannot start another change while this
                // one is pending.
                showWaitProgressDialog();
                if (mIp == null) {
                    // Only the request id is kept here; acceptance of the send arrives later in
                    // callBackUIListener, and the device's answer arrives in processMsg.
                    mRequestId = Freepp.http_kit.sendMessage(mNumber,CamtalkDcnUtil.setDcnSystime(mPassword, TimeZoneCGIList[position]));
                } else {
                    mCamtalkCgiUtil.setSystime(TimeZoneCGIList[position]);
                }
            }
        }

    }

    @Override
    public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
        // A reply arriving after the screen started finishing is dropped, without touching dialogs
        // or setting a result.
        if (isFinishing()) {
            Print.w(TAG, "this activity was finish, so onResponse return;");
            return;
        }
        // Any exception or non-200 status is reported as a network failure, and the selection is
        // not returned to the caller.
        if (response.exception != null || 200 != response.httpResponseCode) {
            Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK, Toast.LENGTH_SHORT).show();

        } else {
            String timeout = null;
            // Each header is lowercased with Locale.US, so "TRUE" also counts. A missing header
            // becomes "", which never equals "true".
            List<String> timeoutStrs = response.httpReqponseHeader.get("x-camtalk-session-timeout");
            if (timeoutStrs == null) {
                timeout = "";
            } else {
                timeout = timeoutStrs.get(0).toLowerCase(Locale.US);
            }
            String ota = null;
            List<String> upgradeStrs = response.httpReqponseHeader.get("x-camtalk-ota-upgrade");
            if (upgradeStrs == null) {
                ota = "";
            } else {
                ota = upgradeStrs.get(0).toLowerCase(Locale.US);
            }

            // The session-timeout check takes priority over OTA. Clearing the cookie means this
            // util holds no cookie after the timeout dialog appears.
            if ("true".equals(timeout)) {
                mCamtalkCgiUtil.setCookie(null);
                CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumber, mIp);
            } else if ("true".equals(ota)) {
                CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this, mNumber, mIp);
            } else {
                try {
                    JSONObject jo = new JSONObject(response.content);
                    // 31: set-systime request
                    if (response.requestType == 31) {
                        // The result is set only on "success"; any other result value leaves the
                        // caller without a timezone extra. A missing "result" key throws
                        // JSONException and shows the login-failed toast.
                        if (jo.getString("result").equals("success")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("timezone", mTimeZone);
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
                }

            }
        }
        // Reached on every path except the isFinishing early return, so the wait dialog closes
        // after any reply, including errors.
        hideWaitProgressDialog();
    }

    /**
     * Binds TimeZoneList labels to radio rows; the checked state comes only from mTimeZoneNum, not
     * from each button's own state.
     */
    class RadioAdapter extends BaseAdapter {
        private Context context;

        public RadioAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return TimeZoneList.length;
        }

        @Override
        public Object getItem(int position) {
            return TimeZoneList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RadioHolder holder;
            // Recycled rows reuse the holder stored in the view tag, which saves a findViewById on
            // each bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.camtalk_function_setting_others_item, null);
                holder = new RadioHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (RadioHolder) convertView.getTag();
            }

            // Both branches are needed: a recycled view keeps its previous checked state, so
            // without the else a reused row could show a second check.
            if (position == mTimeZoneNum) {
                holder.radio.setChecked(true);
            } else {
                holder.radio.setChecked(false);
            }
            holder.radio.setText(TimeZoneList[position]);
            return convertView;
        }
    }

    /**
     * Caches the row's RadioButton lookup so that onItemClick and getView can reach it through the
     * view tag.
     */
    class RadioHolder {
        private RadioButton radio;

        public RadioHolder(View view) {
            radio = (RadioButton) view.findViewById(R.id.camtalk_timezone_item);
        }
    }

    @Override
    public void processMsg(String sessionId, final PushMessage msg) {
        // The guards run in order: no message, screen finishing, then no pending request. A reply
        // that arrives after the timer has already hidden the dialog is therefore dropped.
        if (msg == null) {
            Print.i(TAG, "onReceivedMLG : msg is null");
            return;
        } else {
            if (isFinishing()) {
                Print.d(TAG, "IsFinish bug recive handleMessage");
                return;
            }
            if (mWaitProgressDialog == null || !(mWaitProgressDialog.isShowing())) {
                Print.i(TAG, "Recive camtalk message， but was timeout！");
                return ;
            }
            if ("DCN".equals(sessionId)) {
                Print.i(TAG,"processMsg : msg is not null");
                mDCN = (DCN) msg;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A DCN from a device other than the one this screen is editing is
                        // ignored, and the wait continues.
                        if (mNumber.equals(mDCN.srcm)) {
                            hideWaitProgressDialog();
                            mWaitTimeNoticeThread.stop();
                            // The codes map to distinct handling: 0 is success, 1007 a parameter
                            // toast, 300003 the cookie-timeout dialog, 9998 the OTA dialog, and
                            // any other code a generic toast with the code appended.
                            if ("0".equals(mDCN.error)) {
                                if (mWaitTimeNoticeThread != null) {
                                    mWaitTimeNoticeThread.stop();
                                }
                                try {
                                    // validates that the DCN data is JSON
                                    new JSONObject(mDCN.data);
                                    // The result is set only when the static
                                    // CamtalkDcnUtil.dcnModule is "systime" and the command is
                                    // "ackset". Otherwise the dialog still closes but the caller
                                    // gets no result.
                                    if ("systime".equals(CamtalkDcnUtil.dcnModule)) {
                                        if ("ackset".equals(mDCN.cmd)) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("timezone",mTimeZone);
                                            intent.putExtras(bundle);
                                            setResult(RESULT_OK, intent);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(),"DCN data convert to JSONObject fail",Toast.LENGTH_SHORT).show();
                                }
                            } else if ("1007".equals(mDCN.error)) {
                                Toast.makeText(getApplicationContext(),"DCN parameter error (1007)", Toast.LENGTH_LONG).show();
                            } else if ("300003".equals(mDCN.error)) {
                                CamtalkCgiUtil.showCookieTimeoutDialog(CamtalkFunctionSettingOthersTimeZoneActivity.this,mNumber, mIp);

                            } else if ("9998".equals(mDCN.error)) {
                                CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(CamtalkFunctionSettingOthersTimeZoneActivity.this,mNumber, mIp);
                            } else { // otherError
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN) + "(" + mDCN.error + ")",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void processMsgs(String sessionId, List<PushMessage> msgs) {

    }

    @Override
    public void callBackUIListener(ReqResponse reqResponse) {
        // Callbacks for other requests share this listener, so only the one whose id was kept in
        // onItemClick is handled.
        if (reqResponse.getRequestId().equals(mRequestId)) {
            switch (reqResponse.getResultCode()) {
            // -9999 means the send itself failed; the wait ends at once with the DCN failure
            // dialog, and no timer is started.
            case -9999:
                hideWaitProgressDialog();
                CamtalkDcnUtil.showDcnRequestFailDialog(CamtalkFunctionSettingOthersTimeZoneActivity.this);
                break;
            case 0:
                // Result 0 means the message was accepted. The 20-second timer starts here, not at
                // send time, so the timeout counts from acceptance.
                mWaitTimeNoticeThread.start();
                break;
            default:
                hideWaitProgressDialog();
                Toast.makeText(this, getString(R.string.ERROR_CODE_UNKNOWN),Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    // ***********************UI ACTION**************************//

    private void showWaitProgressDialog() {
        // Created lazily and then reused; processMsg treats "not showing" as meaning no request is
        // pending.
        if (mWaitProgressDialog == null) {
            mWaitProgressDialog = new ProgressDialog(this);
            mWaitProgressDialog.setCancelable(false);
            mWaitProgressDialog.setCanceledOnTouchOutside(false);
            mWaitProgressDialog.setMessage(getString(R.string.STR_CALL_PROGRESS_TEXT));
        }
        mWaitProgressDialog.show();

    }

    private void hideWaitProgressDialog() {
        // Null-safe, because the timer, onResponse and the callbacks may call this before any
        // dialog has been created.
        if (mWaitProgressDialog != null) {
            mWaitProgressDialog.dismiss();
        }
    }

    /**
     * A cancelable dialog, created once and reused; each call replaces its message with msgData
     * before showing it.
     */
    private void showDcnResponseDialog(String msgData) {
        if (mDcnResponseDialog == null) {
            mDcnResponseDialog = new ProgressDialog(this);
            mDcnResponseDialog.setCancelable(true);
            mDcnResponseDialog.setCanceledOnTouchOutside(true);
        }
        mDcnResponseDialog.setMessage(msgData);
        mDcnResponseDialog.show();

    }

}
