/*
 * Lets the user edit a camera device's picture-taking schedule and save it back, using one of two
 * transports chosen by whether an "ip" extra arrived. onCreate unpacks the surveillance settings
 * from the launching Intent, reads the workday and restday periods out of the ptable JSON array,
 * and sets the checkboxes and time labels from them. Edits from the checkboxes and from the
 * schedule editor started in onClick are written straight into that same array. Save sends every
 * setting either as a DCN push message (no ip) or as a CGI request to the LAN address, and only a
 * success reply returns the values with RESULT_OK and finishes. In the DCN path the reply comes
 * through processMsg, the send outcome through callBackUIListener, and a wait thread shows a
 * timeout toast if nothing returns.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements four callbacks: view clicks, CGI replies for the LAN path, and push messages plus
 * send outcomes for the DCN path.
 */
public class CamtalkFunctionSettingRecordpictureSchedulePActivity
                  extends BaseActivity
                  implements View.OnClickListener,
                             CamtalkCgiUtil.OnCamtalkCgiResponse,
                             ProcessMessageListener,
                             HttpUICallbackListener {

    private static final String TAG = CamtalkFunctionSettingRecordpictureSchedulePActivity.class.getSimpleName();
    /**
     * Timeout handed to mWaitTimeNoticeThread in the DCN path; the thread only starts counting
     * once callBackUIListener sees the send accepted with result code 0.
     */
    private static final long WAIT_CAMTALK_RESPONSE = 20 * 1000;


    /**
     * Created only in the DCN path, so it stays null for LAN; its wakeUp hides the wait dialog,
     * which also makes processMsg ignore any later reply.
     */
    private WaitTimeNoticeThread mWaitTimeNoticeThread;
    private CheckBox rpDailyPicture;
    private CheckBox rpWorkdayActive_p;
    private CheckBox rpRestdayActive_p;
    /**
     * Container of the workday and restday rows; it is hidden while daily mode is selected.
     */
    private View rpScheduleView_p;
    private View rpWorkdayView_p;
    private TextView rpWorkdayViewTime_p;
    private TextView rpWorkdayWeek_p;
    private View rpRestdayView_p;
    private TextView rpRestdayViewTime_p;
    private TextView rpRestdayWeek_p;
    private Button mSave;
    private Button mCancel;


    /**
     * Launching intent, kept so the success paths can attach the edited settings to it and pass it
     * to setResult; onClick builds its own local Intent instead.
     */
    private Intent intent;
    /**
     * Null means the device is reached through DCN messages, and non-null selects the LAN CGI
     * path; it also decides which ptable indices hold which period.
     */
    private String mIp;
    private CamtalkCgiUtil mCamtalkCgiUtil;
    private String cookie;
    private ProgressDialog mCgiResponseDialog;
    private String surEnable;
    private String surMode;
    private String surPhoto_sec;
    private String surRecord_min;
    private String surSchedule;
    /**
     * Only "1" shows the schedule rows; onCheckboxClicked rewrites it as "0" for daily mode or "1"
     * for scheduled mode.
     */
    private String surSchedule_t;
    /**
     * The eight period strings hold hour and minute values from the device or from the schedule
     * editor; each is run through Integer.parseInt when a label is drawn, so they must be decimal
     * integer text.
     */
    private String surRestStartHr_t;
    private String surRestStopHr_t;
    private String surRestStartMin_t;
    private String surRestStopMin_t;
    private String surWorkStartHr_t;
    private String surWorkStartMin_t;
    private String surWorkStopHr_t;
    private String surWorkStopMin_t;
    private String mNumber;
    private String mPassword;
    /**
     * Parsed only so it can be sent back with the save and returned to the caller; nothing here
     * modifies it.
     */
    private JSONArray surWtable;
    /**
     * Index layout depends on transport: DCN uses index 0 for workday and 1 for restday, while LAN
     * uses indices 1 to 5 for workday and 0 and 6 for restday. Every edit writes the same values
     * to each index of a group. An index missing from the array makes getJSONObject throw
     * JSONException.
     */
    private JSONArray surPtable;
    /**
     * Entries the initial times and enable flags are read from; after onCreate the code works on
     * the string fields and on ptable by index.
     */
    private JSONObject surWork_t;
    private JSONObject surRest_t;
    /**
     * Set at the end of onCreate from mIp, after the JSON parsing has already run.
     */
    private boolean isDcn;
    private ProgressDialog mWaitProgressDialog;
    private ProgressDialog mDcnResponseDialog;
    /**
     * Id returned by sendMessage for the last DCN save; callBackUIListener ignores responses
     * carrying any other id.
     */
    private String mRequestId;
    /**
     * Last DCN message received; the Runnable posted by processMsg reads it from this field when
     * it runs.
     */
    private DCN mDCN;

    /**
     * Number of enabled periods (workday, restday), starting at 2 and lowered once in onCreate for
     * each disabled one. The checkbox handlers never let it stay at 0: turning off the last
     * enabled period re-checks it. Example: restday off gives 1; unchecking workday drops it to 0,
     * which is undone back to 1 with workday re-checked.
     */
    private int schActiveCount = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camtalk_function_setting_recordpicture_schedule_p);

        rpDailyPicture = (CheckBox)findViewById(R.id.camtalk_rp_schedule_p);
        rpWorkdayActive_p = (CheckBox)findViewById(R.id.camtalk_rp_workday_on_p);
        rpRestdayActive_p = (CheckBox)findViewById(R.id.camtalk_rp_restday_on_p);
        rpScheduleView_p = findViewById(R.id.camtalk_rp_schedule_view_p);
        rpWorkdayView_p = findViewById(R.id.camtalk_rp_workday_view_p);
        // setOnClickListener makes a view clickable, so setClickable(false) must come after it to
        // keep the row inert until its period is found enabled below.
        rpWorkdayView_p.setOnClickListener(this);
        rpWorkdayView_p.setClickable(false);
        rpRestdayView_p = findViewById(R.id.camtalk_rp_restday_view_p);
        rpRestdayView_p.setOnClickListener(this);
        rpRestdayView_p.setClickable(false);
        rpWorkdayViewTime_p = (TextView)findViewById(R.id.camtalk_rp_workday_time_p);
        rpRestdayViewTime_p = (TextView)findViewById(R.id.camtalk_rp_restday_time_p);
        rpWorkdayWeek_p = (TextView)findViewById(R.id.camtalk_rp_workday_week_p);
        // Html.fromHtml lets the weekday string resource carry markup.
        rpWorkdayWeek_p.setText(Html.fromHtml(getString(R.string.CAMTALK_STR_SCHEDULE_WORKDAY_WEEK)));
        rpRestdayWeek_p = (TextView)findViewById(R.id.camtalk_rp_restday_week_p);
        rpRestdayWeek_p.setText(Html.fromHtml(getString(R.string.CAMTALK_STR_SCHEDULE_RESTDAY_WEEK)));
        mSave = (Button) findViewById(R.id.camtalk_rp_passwd_save_p);
        mSave.setOnClickListener(this);
        mCancel = (Button) findViewById(R.id.camtalk_rp_passwd_cancel_p);
        mCancel.setOnClickListener(this);

        intent = getIntent();
        mIp = intent.getStringExtra("ip");
        // The cookie comes from CamtalkCgiUtil's static getter rather than from the extras; the
        // LAN path hands it to the new CamtalkCgiUtil, and onClick forwards it to the editor.
        cookie = CamtalkCgiUtil.getCookie();
        mNumber = intent.getStringExtra("number");
        mPassword = intent.getStringExtra("pawd");
        surEnable = intent.getStringExtra("enable");
        surMode = intent.getStringExtra("mode");
        surPhoto_sec = intent.getStringExtra("photo_sec");
        surRecord_min = intent.getStringExtra("record_min");
        surSchedule = intent.getStringExtra("schedule");
        surSchedule_t = intent.getStringExtra("schedule_t");
        try {
            // Both arrays arrive as JSON text. If either fails to parse, the catch below leaves
            // all period fields null and skips label and checkbox setup, yet the transport setup
            // after the try still runs.
            surWtable = new JSONArray(intent.getStringExtra("wtable"));
            surPtable = new JSONArray(intent.getStringExtra("ptable"));

            //if p is dcn, ptable first workday.
            if (mIp == null) {
                surWork_t = surPtable.getJSONObject(0);
                surRest_t = surPtable.getJSONObject(1);
            } else {
                surWork_t = surPtable.getJSONObject(1);
                surRest_t = surPtable.getJSONObject(0);
            }
            // Times are copied out as strings; they are later passed to the editor and written
            // back into ptable.
            surRestStartHr_t = surRest_t.getString("StartHr");
            surRestStartMin_t = surRest_t.getString("StartMin");
            surRestStopHr_t = surRest_t.getString("StopHr");
            surRestStopMin_t = surRest_t.getString("StopMin");
            surWorkStartHr_t = surWork_t.getString("StartHr");
            surWorkStartMin_t = surWork_t.getString("StartMin");
            surWorkStopHr_t = surWork_t.getString("StopHr");
            surWorkStopMin_t = surWork_t.getString("StopMin");

            // Each part is zero-padded to two digits, e.g. StartHr "8", StartMin "0", StopHr "17",
            // StopMin "30" gives "08:00-17:30". Integer.parseInt throws NumberFormatException on
            // non-numeric text, and that exception is not a JSONException.
            rpWorkdayViewTime_p.setText(new StringBuilder()
                    .append(String.format("%02d", Integer.parseInt(surWorkStartHr_t)))
                    .append(":")
                    .append(String.format("%02d", Integer.parseInt(surWorkStartMin_t)))
                    .append("-")
                    .append(String.format("%02d", Integer.parseInt(surWorkStopHr_t)))
                    .append(":")
                    .append(String.format("%02d", Integer.parseInt(surWorkStopMin_t))).toString());
            rpRestdayViewTime_p.setText(new StringBuilder()
                    .append(String.format("%02d", Integer.parseInt(surRestStartHr_t)))
                    .append(":")
                    .append(String.format("%02d", Integer.parseInt(surRestStartMin_t)))
                    .append("-")
                    .append(String.format("%02d", Integer.parseInt(surRestStopHr_t)))
                    .append(":")
                    .append(String.format("%02d", Integer.parseInt(surRestStopMin_t))).toString());

            // Renable "1" means enabled; any other value disables the row and lowers
            // schActiveCount.
            if ("1".equals(surRest_t.getString("Renable"))) {
                rpRestdayActive_p.setChecked(true);
                rpRestdayView_p.setClickable(true);
            } else {
                rpRestdayActive_p.setChecked(false);
                rpRestdayView_p.setClickable(false);
                this.schActiveCount--;
            }
            if ("1".equals(surWork_t.getString("Renable"))) {
                rpWorkdayActive_p.setChecked(true);
                rpWorkdayView_p.setClickable(true);
            } else {
                rpWorkdayActive_p.setChecked(false);
                rpWorkdayView_p.setClickable(false);
                this.schActiveCount--;
                // Both periods came in disabled, so workday is forced on in the UI and in ptable,
                // keeping the array in line with the re-checked box.
                if (this.schActiveCount == 0) {
                    this.schActiveCount++;
                    rpWorkdayActive_p.setChecked(true);
                    rpWorkdayView_p.setClickable(true);
                    // isDcn is not set yet here, so the dcn case is taken from mIp
                    if (mIp == null) {
                        surPtable.getJSONObject(0).put("Renable", "1");
                    } else {
                        for (int i = 1; i <= 5; i++) {
                            surPtable.getJSONObject(i).put("Renable", "1");//0 为关闭 1为打开
                        }
                    }
                }
            }

            // Only "1" selects scheduled mode and shows the rows; any other value, null included,
            // checks daily mode.
            if ("1".equals(surSchedule_t)) {
                rpDailyPicture.setChecked(false);
                rpScheduleView_p.setVisibility(View.VISIBLE);
            } else {
                rpDailyPicture.setChecked(true);
                rpScheduleView_p.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no IP the activity registers for DCN push messages and HTTP send callbacks;
        // onDestroy removes both again.
        if (mIp == null) {// is p by dcn
            isDcn = true;
            mWaitTimeNoticeThread = new WaitTimeNoticeThread();
            mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
            mWaitTimeNoticeThread.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {

                @Override
                public void wakeUp() {
                    // The dialog and toast are posted to the UI thread, and nothing is shown once
                    // the activity is finishing.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            // Hiding the wait dialog here also makes processMsg discard a reply
                            // that arrives after the timeout.
                            hideWaitProgressDialog();
                            Toast.makeText(CamtalkFunctionSettingRecordpictureSchedulePActivity.this,
                                    getString(R.string.STR_INTERACTIVE_TIMEOUT), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
            ProcessGetMessageResults.getInstance().registerListener("DCN", this);
            HttpCallbackManager.getInstance().registUIListener(this);
        } else {// is p by lan
            isDcn = false;
            mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
            mCamtalkCgiUtil.setCookie(cookie);
            mCamtalkCgiUtil.setListener(CamtalkFunctionSettingRecordpictureSchedulePActivity.this);
        }
    }

    /**
     * LAN reply handler. Only HTTP 200 without an exception is examined further: a session-timeout
     * header clears the cookie and shows the cookie dialog, an OTA-upgrade header shows the
     * upgrade dialog, and otherwise the JSON body is checked. The wait dialog is hidden on every
     * path past the finishing check.
     */
    @Override
    public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse camtalkCgiResponse) {
        if (isFinishing()) {
            Print.w(TAG, "this activity was finish, so onResponse return;");
            return;
        }
        if (camtalkCgiResponse.exception == null
                && HttpURLConnection.HTTP_OK == camtalkCgiResponse.httpResponseCode) {
            //cgi error handle
            List<String> cookieTimeoutList = camtalkCgiResponse.httpReqponseHeader.get("x-camtalk-session-timeout");
            String cookieTimeoutStr = null;
            if (cookieTimeoutList == null) {
                cookieTimeoutStr = "";
            } else {
                cookieTimeoutStr = cookieTimeoutList.get(0).toLowerCase(Locale.US);
            }
            List<String> otaUpgradeList = camtalkCgiResponse.httpReqponseHeader.get("x-camtalk-ota-upgrade");
            String otaUpgradeStr = null;
            if (otaUpgradeList == null) {
                otaUpgradeStr = "";
            } else {
                otaUpgradeStr = otaUpgradeList.get(0).toLowerCase(Locale.US);
            }
            // Session timeout is checked first, so it wins when both headers are "true".
            if ("true".equals(cookieTimeoutStr)) {
                mCamtalkCgiUtil.setCookie(null);
                CamtalkCgiUtil.showCookieTimeoutDialog(CamtalkFunctionSettingRecordpictureSchedulePActivity.this, mNumber, mIp);
            } else if ("true".equals(otaUpgradeStr)) {// go to upgrade
                CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(CamtalkFunctionSettingRecordpictureSchedulePActivity.this,
                        mNumber, mIp);
            } else {
                try {
                    JSONObject jo = new JSONObject(camtalkCgiResponse.content);
                    // Only request type 25 is acted on; a parsed reply of any other type does
                    // nothing and leaves the activity open.
                    if (camtalkCgiResponse.requestType == 25) {
                        // On "success", the current values, including the edited ptable, go back
                        // to the caller on the launching intent; any other result shows a toast. A
                        // body without "result" throws JSONException and shows the login-failed
                        // toast.
                        if (jo.getString("result").equals("success")) {//设置成功返回
                            Bundle data =new Bundle();
                            data.putString("enable",surEnable);
                            data.putString("mode",surMode);
                            data.putString("photo_sec",surPhoto_sec);
                            data.putString("record_min",surRecord_min);
                            data.putString("schedule",surSchedule);
                            data.putString("schedule_t",surSchedule_t);
                            data.putString("wtable",surWtable.toString());
                            data.putString("ptable",surPtable.toString());
                            intent.putExtras(data);
                            setResult(RESULT_OK,intent);
                            finish();//销毁此Activity
                        } else {
                            Toast.makeText(getApplicationContext(), "透過CGI更新失敗",Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(CamtalkFunctionSettingRecordpictureSchedulePActivity.this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Reached on any request exception or non-200 status.
            Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK, Toast.LENGTH_SHORT).show();
        }
        hideWaitProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the registration in onCreate, keyed on mIp as well.
        if (mIp == null) {//is p by dcn
            if (mWaitTimeNoticeThread != null) {
                mWaitTimeNoticeThread.stop();
            }
            ProcessGetMessageResults.getInstance().unRegisterListener("DCN", this);
            HttpCallbackManager.getInstance().unReisterUIListener(this);
        }

    }

    /**
     * Handles the three checkboxes. The view must be a CheckBox, and its checked state is read
     * after the click has already toggled it. Changes live only in surSchedule_t and ptable until
     * Save is pressed. Throws JSONException when ptable lacks an index the current transport
     * layout needs.
     */
    public void onCheckboxClicked(View view) throws JSONException {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
        switch(view.getId()) {
            // Checked means daily mode ("0", rows hidden); unchecked means scheduled mode ("1",
            // rows shown).
            case R.id.camtalk_rp_schedule_p:
                if (checked) {
                    surSchedule_t ="0";
                    rpDailyPicture.setChecked(true);
                    rpScheduleView_p.setVisibility(View.GONE);
                } else {
                    surSchedule_t ="1";
                    rpDailyPicture.setChecked(false);
                    rpScheduleView_p.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.camtalk_rp_workday_on_p:
                // Enabling workday raises the count, lets its row open the editor, and marks each
                // workday entry of ptable enabled.
                if (checked) {
                    this.schActiveCount++;
                    rpWorkdayActive_p.setChecked(true);
                    rpWorkdayView_p.setClickable(true);

                    if (isDcn) {
                        surPtable.getJSONObject(0).put("Renable", "1");
                    } else {
                        for (int i = 1; i <= 5; i++) {
                            surPtable.getJSONObject(i).put("Renable","1");//0 为关闭  1为打开
                        }
                    }
                } else {
                    // If this was the last active period, the count returns to 1 and the box is
                    // re-checked with ptable untouched. Otherwise the row is made inert and the
                    // workday entries are marked disabled.
                    this.schActiveCount--;
                    if (this.schActiveCount == 0) {
                        this.schActiveCount++;
                        rpWorkdayActive_p.setChecked(true);
                        rpWorkdayView_p.setClickable(true);
                    } else {
                        rpWorkdayActive_p.setChecked(false);
                        rpWorkdayView_p.setClickable(false);
                        if (isDcn) {
                            surPtable.getJSONObject(0).put("Renable", "0");
                        } else {
                            for (int i = 1; i <= 5; i++) {
                                surPtable.getJSONObject(i).put("Renable","0");//0 为关闭  1为打开
                            }
                        }
                    }
                }
                break;
            // Restday mirrors workday with its own indices: 1 for DCN, and 0 and 6 for LAN.
            case R.id.camtalk_rp_restday_on_p:
                if (checked) {
                    this.schActiveCount++;
                    rpRestdayActive_p.setChecked(true);
                    rpRestdayView_p.setClickable(true);

                    if (isDcn) {
                        surPtable.getJSONObject(1).put("Renable","1");
                    } else {
                        surPtable.getJSONObject(0).put("Renable","1");//0 为關閉  1為打开
                        surPtable.getJSONObject(6).put("Renable","1");
                    }
                } else {
                    this.schActiveCount--;
                    if (this.schActiveCount == 0) {
                        this.schActiveCount++;
                        rpRestdayActive_p.setChecked(true);
                        rpRestdayView_p.setClickable(true);
                    } else {
                        rpRestdayActive_p.setChecked(false);
                        rpRestdayView_p.setClickable(false);
                        if (isDcn) {
                            surPtable.getJSONObject(1).put("Renable","0");
                        } else {
                            surPtable.getJSONObject(0).put("Renable","0");//0 为關閉
                            surPtable.getJSONObject(6).put("Renable","0");
                        }
                    }
                }
                break;
        }
    }

    /**
     * Each click builds a fresh Intent carrying the connection details. Row clicks open the
     * schedule editor with the current times, using request code 0 for workday and 1 for restday,
     * which onActivityResult matches. Rows only respond while clickable, that is while their
     * period is enabled.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("ip", mIp);
        intent.putExtra("cookie", cookie);
        intent.putExtra("number", mNumber);
        intent.putExtra("pawd", mPassword);
        switch (v.getId()) {
            case R.id.camtalk_rp_workday_view_p:
                intent.setClass(this, CamtalkFunctionSettingScheduleActivity.class);
                intent.putExtra("tittle",
                        R.string.CAMTALK_STR_SCHEDULE_WORKDAY);
                intent.putExtra("StartHr",surWorkStartHr_t);
                intent.putExtra("StartMin",surWorkStartMin_t);
                intent.putExtra("StopHr",surWorkStopHr_t);
                intent.putExtra("StopMin",surWorkStopMin_t);
                startActivityForResult(intent,0);
                break;
            case R.id.camtalk_rp_restday_view_p:
                intent.setClass(this, CamtalkFunctionSettingScheduleActivity.class);
                intent.putExtra("tittle",
                        R.string.CAMTALK_STR_SCHEDULE_RESTDAY);
                intent.putExtra("StartHr",surRestStartHr_t);
                intent.putExtra("StartMin",surRestStartMin_t);
                intent.putExtra("StopHr",surRestStopHr_t);
                intent.putExtra("StopMin",surRestStopMin_t);
                startActivityForResult(intent,1);
                break;
            // The non-cancelable wait dialog is shown first because processMsg drops DCN replies
            // while it is not showing. For DCN, sendMessage returns the id that callBackUIListener
            // matches; for LAN, the reply comes back through onResponse.
            case R.id.camtalk_rp_passwd_save_p:
                showWaitProgressDialog();
                if (isDcn) {
                    mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.setDcnSurveillance(
                            mPassword,surEnable,surMode,surPhoto_sec,surRecord_min,surSchedule,surSchedule_t,
                            surWtable.toString(),surPtable.toString()
                            ));
                } else {
                    mCamtalkCgiUtil.setSurveillance(surEnable,surMode,surPhoto_sec,surRecord_min,surSchedule,surSchedule_t,
                            surWtable.toString(),surPtable.toString());
                }
                break;
            // No setResult call is made, so the caller gets RESULT_CANCELED and no data.
            case R.id.camtalk_rp_passwd_cancel_p:
                finish();
                break;
        }
    }

    /**
     * DCN reply handler. It drops null messages, replies after finishing, and replies once the
     * wait dialog is gone (timeout or an earlier reply), then handles the rest on the UI thread.
     */
    @Override
    public void processMsg(String type, PushMessage msg) {
        if (msg == null) {
            Print.i(TAG, "onReceivedMLG : msg is null");
            return;
        }
        if (isFinishing()) {
            Print.d(TAG, "IsFinish bug recive handleMessage");
            return;
        }
        if (mWaitProgressDialog == null || !mWaitProgressDialog.isShowing()) {
            Print.i(TAG, "Recive camtalk message， but was timeout！");
            return;
        }
        if ("DCN".equals(type)) {
            Print.i(TAG, "processMsg : msg is not null");
            mDCN = (DCN) msg;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Only replies from the device being edited count; others leave the dialog up
                    // and the wait running.
                    if (mNumber.equals(mDCN.srcm)) {
                        hideWaitProgressDialog();
                        mWaitTimeNoticeThread.stop();
                        // Error "0" is success, but results return only when
                        // CamtalkDcnUtil.dcnModule is "surveillance" and the command is "ackset";
                        // otherwise the dialog is closed and the activity stays open.
                        if ("0".equals(mDCN.error)) {
                            if (mWaitTimeNoticeThread != null) {
                                mWaitTimeNoticeThread.stop();
                            }
                            try {
                                // only checks that the data is valid JSON
                                new JSONObject(mDCN.data);
                                if ("surveillance".equals(CamtalkDcnUtil.dcnModule)
                                        && "ackset".equals(mDCN.cmd)) {//set success
                                    Bundle data =new Bundle();
                                    data.putString("enable",surEnable);
                                    data.putString("mode",surMode);
                                    data.putString("photo_sec",surPhoto_sec);
                                    data.putString("record_min",surRecord_min);
                                    data.putString("schedule",surSchedule);
                                    data.putString("schedule_t",surSchedule_t);
                                    data.putString("wtable",surWtable.toString());
                                    data.putString("ptable",surPtable.toString());
                                    intent.putExtras(data);
                                    setResult(RESULT_OK,intent);
                                    finish();//销毁此Activity
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(),
                                               "DCN data convert to JSONObject fail",
                                               Toast.LENGTH_SHORT).show();
                            }
                        } else if ("1007".equals(mDCN.error)) {
                            Toast.makeText(getApplicationContext(),
                                           "DCN parameter error (1007)",
                                           Toast.LENGTH_LONG).show();
                        } else if ("300003".equals(mDCN.error)) {
                            // Codes 300003 and 9998 reuse the LAN path's cookie-timeout and
                            // upgrade dialogs; mIp is null here.
                            CamtalkCgiUtil.showCookieTimeoutDialog(CamtalkFunctionSettingRecordpictureSchedulePActivity.this,
                                                                   mNumber, mIp);
                        } else if ("9998".equals(mDCN.error)) {
                            CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(CamtalkFunctionSettingRecordpictureSchedulePActivity.this,
                                    mNumber, mIp);
                        } else {
                            // Any other code is appended in parentheses, e.g. error "42" shows the
                            // retry text followed by "(42)".
                            Toast.makeText(getApplicationContext(),
                                           new StringBuilder()
                                               .append(getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN))
                                               .append("(")
                                               .append(mDCN.error)
                                               .append(")")
                                               .toString(),
                                           Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void processMsgs(String type, List<PushMessage> msgs) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled editor leaves the times unchanged.
        switch (resultCode) {
            case RESULT_OK:
                Bundle b = data.getExtras();
                // Request code 0 is the workday editor and 1 the restday editor, as set in
                // onClick.
                switch ( requestCode ) {
                    case 0:
                        surWorkStartHr_t = b.getString("StartHr");
                        surWorkStartMin_t = b.getString("StartMin");
                        surWorkStopHr_t = b.getString("StopHr");
                        surWorkStopMin_t = b.getString("StopMin");
                        // New workday times overwrite every workday entry of ptable, using the
                        // same index layout as the checkbox handlers.
                        try {
                            if (isDcn) {
                                surPtable.getJSONObject(0).put("StartHr", surWorkStartHr_t);
                                surPtable.getJSONObject(0).put("StartMin", surWorkStartMin_t);
                                surPtable.getJSONObject(0).put("StopHr", surWorkStopHr_t);
                                surPtable.getJSONObject(0).put("StopMin", surWorkStopMin_t);
                            } else {
                                for (int i = 1; i <= 5; i++) {
                                    surPtable.getJSONObject(i).put("StartHr", surWorkStartHr_t);
                                    surPtable.getJSONObject(i).put("StartMin", surWorkStartMin_t);
                                    surPtable.getJSONObject(i).put("StopHr", surWorkStopHr_t);
                                    surPtable.getJSONObject(i).put("StopMin", surWorkStopMin_t);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The label is redrawn in the same zero-padded HH:MM-HH:MM form as in
                        // onCreate.
                        rpWorkdayViewTime_p.setText(new StringBuilder()
                                .append(String.format("%02d", Integer.parseInt(surWorkStartHr_t)))
                                .append(":")
                                .append(String.format("%02d", Integer.parseInt(surWorkStartMin_t)))
                                .append("-")
                                .append(String.format("%02d", Integer.parseInt(surWorkStopHr_t)))
                                .append(":")
                                .append(String.format("%02d", Integer.parseInt(surWorkStopMin_t))).toString());
                        break;
                    case 1:
                        surRestStartHr_t = b.getString("StartHr");
                        surRestStartMin_t = b.getString("StartMin");
                        surRestStopHr_t = b.getString("StopHr");
                        surRestStopMin_t = b.getString("StopMin");
                        // New restday times go to index 1 for DCN, or to both 0 and 6 for LAN.
                        try {
                            if (isDcn) {
                                surPtable.getJSONObject(1).put("StartHr",surRestStartHr_t);
                                surPtable.getJSONObject(1).put("StartMin",surRestStartMin_t);
                                surPtable.getJSONObject(1).put("StopHr",surRestStopHr_t);
                                surPtable.getJSONObject(1).put("StopMin",surRestStopMin_t);
                            } else {
                                surPtable.getJSONObject(0).put("StartHr",surRestStartHr_t);
                                surPtable.getJSONObject(0).put("StartMin",surRestStartMin_t);
                                surPtable.getJSONObject(0).put("StopHr",surRestStopHr_t);
                                surPtable.getJSONObject(0).put("StopMin",surRestStopMin_t);
                                surPtable.getJSONObject(6).put("StartHr",surRestStartHr_t);
                                surPtable.getJSONObject(6).put("StartMin",surRestStartMin_t);
                                surPtable.getJSONObject(6).put("StopHr",surRestStopHr_t);
                                surPtable.getJSONObject(6).put("StopMin",surRestStopMin_t);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        rpRestdayViewTime_p.setText(new StringBuilder()
                                .append(String.format("%02d", Integer.parseInt(surRestStartHr_t)))
                                .append(":")
                                .append(String.format("%02d", Integer.parseInt(surRestStartMin_t)))
                                .append("-")
                                .append(String.format("%02d", Integer.parseInt(surRestStopHr_t)))
                                .append(":")
                                .append(String.format("%02d", Integer.parseInt(surRestStopMin_t))).toString());
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Send outcome of the DCN save; responses for other request ids are ignored.
     */
    @Override
    public void callBackUIListener(ReqResponse reqResponse) {
        if (reqResponse.getRequestId().equals(mRequestId)) {
            switch (reqResponse.getResultCode()) {
                // 0 means the send was accepted, and only then does the timeout start, so the wait
                // counts from acceptance rather than from the tap.
                case 0:
                    mWaitTimeNoticeThread.start();
                    break;
                // -9999 shows the request-failed dialog; any other code shows an unknown-error
                // toast. Both hide the wait dialog.
                case -9999:
                    hideWaitProgressDialog();
                    CamtalkDcnUtil.showDcnRequestFailDialog(CamtalkFunctionSettingRecordpictureSchedulePActivity.this);
                    break;
                default:
                    hideWaitProgressDialog();
                    Toast.makeText(CamtalkFunctionSettingRecordpictureSchedulePActivity.this,
                            getString(R.string.ERROR_CODE_UNKNOWN),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Built once and reused. Cancelling is disabled so it stays up until a reply, a failure or the
     * timeout hides it, since processMsg uses its visibility as the still-waiting flag.
     */
    private void showWaitProgressDialog() {
        if (mWaitProgressDialog == null) {
            mWaitProgressDialog = new ProgressDialog(CamtalkFunctionSettingRecordpictureSchedulePActivity.this);
            mWaitProgressDialog.setCancelable(false);
            mWaitProgressDialog.setCanceledOnTouchOutside(false);
            mWaitProgressDialog.setMessage(getString(R.string.STR_CALL_PROGRESS_TEXT));
        }
        this.mWaitProgressDialog.show();
    }

    /**
     * Does nothing if the dialog was never created.
     */
    private void hideWaitProgressDialog() {
        if (mWaitProgressDialog != null) {
            mWaitProgressDialog.dismiss();
        }
    }

    /**
     * Cancelable progress dialog built once; its message is replaced on each call.
     */
    private void showCgiResponseDialog(String textDialog) {
        if (mCgiResponseDialog == null) {
            mCgiResponseDialog = new ProgressDialog(this);
            mCgiResponseDialog.setCancelable(true);
            mCgiResponseDialog.setCanceledOnTouchOutside(true);
        }
        mCgiResponseDialog.setMessage(textDialog);
        mCgiResponseDialog.show();
    }

    /**
     * Works like showCgiResponseDialog but keeps its own dialog instance.
     */
    private void showDcnResponseDialog(String textDialog) {
        if (mDcnResponseDialog == null) {
            mDcnResponseDialog = new ProgressDialog(this);
            mDcnResponseDialog.setCancelable(true);
            mDcnResponseDialog.setCanceledOnTouchOutside(true);
        }
        mDcnResponseDialog.setMessage(textDialog);
        mDcnResponseDialog.show();
    }

}
