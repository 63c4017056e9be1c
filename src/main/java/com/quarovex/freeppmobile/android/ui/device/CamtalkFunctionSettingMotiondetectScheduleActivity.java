/*
 * Lets the user edit a camera's motion-detection schedule (a master schedule switch plus a workday
 * and a rest-day time window, each of which can be turned off) and saves the result to the device.
 * The starting values arrive as JSON strings in the launching intent. When the intent has no "ip",
 * the screen works in DCN mode: it sends the settings as a push message and waits for a DCN reply
 * in processMsg. Otherwise it posts them through CamtalkCgiUtil and handles the HTTP reply in
 * onResponse. Both modes edit the week table mdWtable in place, time windows come back from
 * CamtalkFunctionSettingScheduleActivity through onActivityResult, and a successful save returns
 * the updated JSON with RESULT_OK.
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

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CamtalkFunctionSettingMotiondetectScheduleActivity extends BaseActivity implements View.OnClickListener,CamtalkCgiUtil.OnCamtalkCgiResponse,ProcessMessageListener,HttpUICallbackListener
{
    private static final String TAG = CamtalkFunctionSettingMotiondetectScheduleActivity.class.getSimpleName();
    /**
     * Upper bound on waiting for a DCN reply once the send has been accepted: 20 * 1000 = 20000
     * ms. The timer is started in callBackUIListener on result code 0.
     */
    private static final long WAIT_CAMTALK_RESPONSE = 20 * 1000;//ms
    
    /**
     * Device address from the intent extra "ip". Null selects DCN mode, and several methods test
     * it directly instead of isDcn.
     */
    private String mIp;
    private String mNumber;
    private String mPassword;
    /**
     * Session cookie taken from CamtalkCgiUtil when the screen opens; it is handed to the CGI
     * helper in CGI mode.
     */
    private String cookie;
    /**
     * Mirrors mIp == null but is only assigned at the end of onCreate.
     */
    private boolean isDcn;
    
    /**
     * Object parsed from the "MD_DATA2" extra, holding "schedule" and the two-entry "schT" table.
     * It is read only in DCN mode and stays null otherwise.
     */
    private JSONObject jo_sch;
    /**
     * Motion-detect settings parsed from the "MD_DATA" extra. On a successful save the edited
     * values are written back into it and it is returned to the caller.
     */
    private JSONObject mjson;
    
    /**
     * Copies of the values in mjson. The area, threshold, trigger and delay fields are read only
     * in CGI mode and stay null in DCN mode; all of them are passed back unchanged to setMdSetting
     * on save.
     */
    private String mdEnable;
    private String mdArea0;
    private String mdArea1;
    private String mdArea2;
    private String mdArea3;
    private String mdArea4;
    private String mdArea5;
    private String mdArea6;
    private String mdArea7;
    private String mdArea8;
    private String mdThreshold;
    private String mdTrigger;
    private String mdDelay;
    private String mdPhonenumber1;
    private String mdPhonenumber2;
    private String mdPhonenumber3;
    private String mdPhonenumber4;
    private String mdPhonenumber5;
    /**
     * Week table edited in place by the checkbox and time handlers. In DCN mode index 0 is the
     * workday entry and index 1 the rest-day entry. In CGI mode indexes 1 to 5 are the workdays
     * and the two remaining entries, 0 and 6, are the rest days.
     */
    private JSONArray mdWtable;
    /**
     * Schedule flag as the device stores it. "1" shows the schedule view with the checkbox
     * unchecked; any other value hides the view with the checkbox checked.
     */
    private String mdSchedule;

    private Button mSave;
    private Button mCancel;
    /**
     * Entries of mdWtable that seed the displayed times. In CGI mode mWork is index 1 and mRest is
     * index 0, so one day stands for each whole group.
     */
    private JSONObject mWork;
    private JSONObject mRest;
    /**
     * Current window times as strings of plain integers. They are passed to the time editor and
     * shown with two digits each.
     */
    private String mRestStartHr;
    private String mRestStartMin;
    private String mRestStopHr;
    private String mRestStopMin;
    private String mWorkStartHr;
    private String mWorkStartMin;
    private String mWorkStopHr;
    private String mWorkStopMin;
    
    private CheckBox mdScheduleActive;
    private CheckBox mdWorkdayActive;
    private CheckBox mdRestdayActive;
    private View mdScheduleView;
    private View mdWorkdayView;
    private TextView mdWorkdayViewTime;
    private TextView mdWorkdayWeek;
    private View mdRestdayView;
    private TextView mdRestdayViewTime;
    private TextView mdRestdayWeek;
    
    /**
     * Id returned by the DCN send, used to pick this screen's result out of the shared
     * callBackUIListener calls.
     */
    private String mRequestId;
    /**
     * Launching intent, reused as the result intent so the caller gets its own extras back with
     * the updated JSON added.
     */
    private Intent MDintent;
    private CamtalkCgiUtil mCamtalkCgiUtil;
    private ProgressDialog mWaitProgressDialog;
    private DCN mDCN;
    
    /**
     * Timer that hides the progress dialog after WAIT_CAMTALK_RESPONSE; it is created only in DCN
     * mode.
     */
    private WaitTimeNoticeThread mWaitTimeNoticeThread;

    /**
     * Number of enabled groups (workday, rest day), 0 to 2. The handlers keep it at least 1, so a
     * schedule is never saved with both groups off.
     */
    private int schActiveCount = 2;
    /**
     * Builds the UI, reads the starting values and picks the mode. All JSON reading sits in one
     * try, so a JSONException at any key skips the remaining time and checkbox setup, while the
     * mode setup after the try still runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camtalk_function_setting_motiondetect_schedule);
        
        mdScheduleActive = (CheckBox) findViewById(R.id.camtalk_md_schedule);
        mdWorkdayActive = (CheckBox) findViewById(R.id.camtalk_md_workday_on);
        mdRestdayActive = (CheckBox) findViewById(R.id.camtalk_md_restday_on);
        mdScheduleView = findViewById(R.id.camtalk_md_schedule_view);
        mdWorkdayView = findViewById(R.id.camtalk_md_workday);
        // The rows get the listener now but start non-clickable; the Renable checks below make a
        // row clickable only when its group is enabled.
        mdWorkdayView.setOnClickListener(this);
        mdWorkdayView.setClickable(false);
        mdRestdayView = findViewById(R.id.camtalk_md_restday);
        mdRestdayView.setOnClickListener(this);
        mdRestdayView.setClickable(false);
        mdWorkdayWeek = (TextView) findViewById(R.id.camtalk_md_workday_week);
        // The week labels are HTML string resources, rendered with Html.fromHtml so their markup
        // becomes styling.
        mdWorkdayWeek.setText(Html.fromHtml(getString(R.string.CAMTALK_STR_SCHEDULE_WORKDAY_WEEK)));
        mdRestdayWeek = (TextView) findViewById(R.id.camtalk_md_restday_week);
        mdRestdayWeek.setText(Html.fromHtml(getString(R.string.CAMTALK_STR_SCHEDULE_RESTDAY_WEEK)));
        mdWorkdayViewTime = (TextView) findViewById(R.id.camtalk_md_workday_time);
        mdRestdayViewTime = (TextView) findViewById(R.id.camtalk_md_restday_time);

        mSave = (Button) findViewById(R.id.camtalk_md_passwd_save);
        mSave.setOnClickListener(this);
        mCancel = (Button) findViewById(R.id.camtalk_md_passwd_cancel);
        mCancel.setOnClickListener(this);
        
        MDintent = getIntent();
        mIp = MDintent.getStringExtra("ip");
        cookie = CamtalkCgiUtil.getCookie();
        mNumber = MDintent.getStringExtra("number");
        mPassword = MDintent.getStringExtra("pawd");
        
        try
        {
            // getString and getJSONArray throw JSONException when a key is missing, which ends the
            // try at that point.
            mjson = new JSONObject(MDintent.getStringExtra("MD_DATA"));
            mdEnable = mjson.getString("enable");
            mdPhonenumber1 = mjson.getString("phonenumber1");
            mdPhonenumber2 = mjson.getString("phonenumber2");
            mdPhonenumber3 = mjson.getString("phonenumber3");
            mdPhonenumber4 = mjson.getString("phonenumber4");
            mdPhonenumber5 = mjson.getString("phonenumber5");
            // DCN mode takes the table from MD_DATA2 with the workday entry first. CGI mode takes
            // "wtable" from MD_DATA, using index 1 as the workday and index 0 as the rest day.
            if(mIp == null)
            {
                jo_sch = new JSONObject(getIntent().getStringExtra("MD_DATA2"));
                mdSchedule = jo_sch.getString("schedule");
                mdWtable = jo_sch.getJSONArray("schT");
                mWork = mdWtable.getJSONObject(0);
                mRest = mdWtable.getJSONObject(1);
            }
            else
            {
                mdArea0 = mjson.getString("area0");
                mdArea1 = mjson.getString("area1");
                mdArea2 = mjson.getString("area2");
                mdArea3 = mjson.getString("area3");
                mdArea4 = mjson.getString("area4");
                mdArea5 = mjson.getString("area5");
                mdArea6 = mjson.getString("area6");
                mdArea7 = mjson.getString("area7");
                mdArea8 = mjson.getString("area8");
                mdThreshold = mjson.getString("threshold");
                mdTrigger = mjson.getString("trigger");
                mdDelay = mjson.getString("delay");
                mdSchedule = mjson.getString("schedule");
                mdWtable = mjson.getJSONArray("wtable");
                mWork = mdWtable.getJSONObject(1);
                mRest = mdWtable.getJSONObject(0);
            }
            
            // The same four keys are read from both entries, so each entry must carry StartHr,
            // StartMin, StopHr and StopMin.
            mRestStartHr = mRest.getString("StartHr");
            mRestStartMin = mRest.getString("StartMin");
            mRestStopHr = mRest.getString("StopHr");
            mRestStopMin = mRest.getString("StopMin");
            mWorkStartHr = mWork.getString("StartHr");
            mWorkStartMin = mWork.getString("StartMin");
            mWorkStopHr = mWork.getString("StopHr");
            mWorkStopMin = mWork.getString("StopMin");
            
            // Each part is parsed to an int and zero-padded. Example: StartHr "8", StartMin "5",
            // StopHr "17", StopMin "30" gives "08:05-17:30".
            mdWorkdayViewTime.setText(String.format("%02d", Integer.parseInt(mWorkStartHr))+":"
                                        +String.format("%02d", Integer.parseInt(mWorkStartMin))+"-"
                                        +String.format("%02d", Integer.parseInt(mWorkStopHr))+":"
                                        +String.format("%02d", Integer.parseInt(mWorkStopMin)));
            mdRestdayViewTime.setText(String.format("%02d", Integer.parseInt(mRestStartHr))+":"
                                        +String.format("%02d", Integer.parseInt(mRestStartMin))+"-"
                                        +String.format("%02d", Integer.parseInt(mRestStopHr))+":"
                                        +String.format("%02d", Integer.parseInt(mRestStopMin)));

            // Only Renable "1" counts as enabled; any other value turns the group off and lowers
            // schActiveCount.
            if("1".equals(mRest.getString("Renable")))
            {
                mdRestdayActive.setChecked(true);
                mdRestdayView.setClickable(true);
            }
            else
            {
                mdRestdayActive.setChecked(false);
                mdRestdayView.setClickable(false);
                schActiveCount --;
            }
            
            if("1".equals(mWork.getString("Renable")))
            {
                mdWorkdayActive.setChecked(true);
                mdWorkdayView.setClickable(true);
            }
            else
            {
                mdWorkdayActive.setChecked(false);
                mdWorkdayView.setClickable(false);
                schActiveCount --;
                // Both groups read as off, so the count reached 0. The workday group is forced
                // back on and its Renable is written to the table, so a later save sends one
                // enabled group. Example: rest "0" takes the count from 2 to 1, workday "0" takes
                // it to 0, and it is restored to 1.
                if(schActiveCount == 0)
                {
                    schActiveCount ++;
                    mdWorkdayActive.setChecked(true);
                    mdWorkdayView.setClickable(true);
                    try
                    {
                        // isDcn is only set below, so test the DCN mode directly
                        if(mIp == null)
                        {
                            mdWtable.getJSONObject(0).put("Renable", "1");
                        }
                        else
                        {
                            for(int i = 1;i <= 5;i ++)//Monday to Friday
                            {
                                mdWtable.getJSONObject(i).put("Renable", "1");
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            
            // The checkbox is the inverse of the flag: a checked box means mdSchedule is not "1"
            // and the time rows are hidden.
            if("1".equals(mdSchedule))
            {
                mdScheduleActive.setChecked(false);
                mdScheduleView.setVisibility(View.VISIBLE);
            }
            else
            {
                mdScheduleActive.setChecked(true);
                mdScheduleView.setVisibility(View.GONE);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        if(mIp == null)
        {
            isDcn = true;
            // The timer only hides the dialog and shows a timeout toast. A DCN reply that arrives
            // later is dropped by processMsg, because the dialog is no longer showing.
            mWaitTimeNoticeThread = new WaitTimeNoticeThread();
            mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
            mWaitTimeNoticeThread.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener()
            {
                @Override
                public void wakeUp()
                {
                    // The work is posted with runOnUiThread so the dialog and toast are touched on
                    // the UI thread; it is skipped when the screen is already closing.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(isFinishing())
                            {
                                return;
                            }
                            
                            hideWaitProgressDialog();

                            Toast.makeText(CamtalkFunctionSettingMotiondetectScheduleActivity.this, getString(R.string.STR_INTERACTIVE_TIMEOUT), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
            // Registers for DCN push messages and for HTTP send results. onDestroy removes both
            // under the same mIp == null test.
            ProcessGetMessageResults.getInstance().registerListener("DCN", this);
            HttpCallbackManager.getInstance().registUIListener(this);
        }
        else
        {
            isDcn = false;
            // CGI mode: the helper for this address gets the stored cookie and reports replies to
            // onResponse.
            mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
            mCamtalkCgiUtil.setCookie(cookie);
            mCamtalkCgiUtil.setListener(this);
        }
    }
    
    /**
     * Handles the CGI reply to a save. The headers are checked first: a session-timeout header
     * clears the cookie and shows the timeout dialog, and an OTA-upgrade header shows the upgrade
     * dialog. Only when neither is set is the body parsed. The progress dialog is hidden on every
     * path except the early return for a finishing screen.
     */
    @Override
    public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response)
    {
        if (CamtalkFunctionSettingMotiondetectScheduleActivity.this.isFinishing())
        {
            Print.w(TAG, "this activity was finish, so onResponse return;");
            return;
        }

        // Success needs both no exception and HTTP 200; anything else shows the no-network toast.
        if (null == response.exception && 200 == response.httpResponseCode)
        {
            String sessionTimeoutKey = "x-camtalk-session-timeout";
            // Only the first value of each header is used, lowercased with Locale.US so "TRUE" and
            // "true" both match. A missing header counts as empty, which matches neither check.
            List<String> sessionTimeoutValues = response.httpReqponseHeader.get(sessionTimeoutKey);
            String sessionTimeoutValue = "";
            if (null == sessionTimeoutValues)
            {
                sessionTimeoutValue = "";
            }
            else
            {
                sessionTimeoutValue = sessionTimeoutValues.get(0).toLowerCase(Locale.US);
            }

            String otaUpgradeKey = "x-camtalk-ota-upgrade";
            List<String> otaUpgradeValues = response.httpReqponseHeader.get(otaUpgradeKey);
            String otaUpgradeValue = "";
            if (null == otaUpgradeValues)
            {
                otaUpgradeValue = "";
            }
            else
            {
                otaUpgradeValue = otaUpgradeValues.get(0).toLowerCase(Locale.US);
            }

            if ("true".equals(sessionTimeoutValue))
            {
                // The expired cookie is dropped from the helper before the timeout dialog is
                // shown.
                mCamtalkCgiUtil.setCookie(null);
                CamtalkCgiUtil.showCookieTimeoutDialog(CamtalkFunctionSettingMotiondetectScheduleActivity.this, mNumber, mIp);
            }
            else if ("true".equals(otaUpgradeValue))
            {
                CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(CamtalkFunctionSettingMotiondetectScheduleActivity.this, mNumber, mIp);
            }
            else
            {
                try
                {
                    // throws if the response is not valid JSON
                    new JSONObject(response.content);
                    // Only a reply with request type 23 closes the screen with a result; other
                    // valid JSON replies just hide the dialog.
                    if (response.requestType == 23)
                    {
                        Bundle mBundle = new Bundle();
                        // Writes the edited table and flag back into the caller's JSON, so the
                        // caller gets the full configuration under the same extra keys it
                        // supplied.
                        if(mIp==null){
                            jo_sch.put("schT", mdWtable);
                            jo_sch.put("schedule", mdSchedule);
                            mBundle.putString("MD_DATA", mjson.toString());
                            mBundle.putString("MD_DATA2", jo_sch.toString());
                        }else{
                            mjson.put("enable", mdEnable);
                            mjson.put("phonenumber1", mdPhonenumber1);
                            mjson.put("phonenumber2", mdPhonenumber2);
                            mjson.put("phonenumber3", mdPhonenumber3);
                            mjson.put("phonenumber4", mdPhonenumber4);
                            mjson.put("phonenumber5", mdPhonenumber5);
                            mjson.put("wtable", mdWtable);
                            mjson.put("schedule", mdSchedule);
                            mBundle.putString("MD_DATA", mjson.toString());
                        }
                        MDintent.putExtras(mBundle);
                        setResult(RESULT_OK, MDintent);
                        finish();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    // A body that is not valid JSON is reported with the login-failed toast, and
                    // the screen stays open.
                    Toast.makeText(CamtalkFunctionSettingMotiondetectScheduleActivity.this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
                }
            }
        }
        else
        {
            Toast.makeText(CamtalkFunctionSettingMotiondetectScheduleActivity.this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK, Toast.LENGTH_SHORT).show();
        }
        hideWaitProgressDialog();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Only DCN mode created the timer and registered with the two shared managers, so only
        // that mode stops and unregisters them; this stops deliveries to the activity after it is
        // destroyed.
        if(mIp == null)
        {
            if (mWaitTimeNoticeThread != null)
            {
                mWaitTimeNoticeThread.stop();
            }

            ProcessGetMessageResults.getInstance().unRegisterListener("DCN", this);
            HttpCallbackManager.getInstance().unReisterUIListener(this);
        }
    }

    /**
     * Handles the three checkboxes, with checked being the box state read at the click. Each group
     * change adjusts schActiveCount and writes Renable into that group's table entries, using the
     * layout of the current mode.
     */
    public void onCheckboxClicked(View view)
    {
        boolean checked = ((CheckBox)view).isChecked();
        switch(view.getId()){
        // Master switch: checked stores "0" and hides the time rows; unchecked stores "1" and
        // shows them.
        case R.id.camtalk_md_schedule:
            if(checked)
            {
                mdScheduleActive.setChecked(true);
                mdSchedule = "0";
                mdScheduleView.setVisibility(View.GONE);
            }
            else
            {
                mdScheduleActive.setChecked(false);
                mdSchedule = "1";
                mdScheduleView.setVisibility(View.VISIBLE);
            }
            break;
        case R.id.camtalk_md_workday_on:
            // Turning the workday on raises the count and sets Renable "1" on index 0 in DCN mode,
            // or on indexes 1 to 5 otherwise.
            if(checked)
            {
                schActiveCount ++;
                mdWorkdayActive.setChecked(true);
                mdWorkdayView.setClickable(true);

                try
                {
                    if(isDcn)
                    {
                        mdWtable.getJSONObject(0).put("Renable", "1");
                    }
                    else
                    {
                        for(int i = 1;i <= 5;i ++)//Monday to Friday
                        {
                            mdWtable.getJSONObject(i).put("Renable", "1");
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                schActiveCount --;
                // Unchecking the last enabled group would leave none, so the box is re-checked,
                // the count restored and the table left untouched. Example: with the rest day
                // already off the count is 1, unchecking the workday drops it to 0, and it goes
                // back to 1.
                if(schActiveCount == 0)
                {
                    schActiveCount ++;
                    mdWorkdayActive.setChecked(true);
                    mdWorkdayView.setClickable(true);
                }
                else
                {
                    mdWorkdayActive.setChecked(false);
                    mdWorkdayView.setClickable(false);
                    try
                    {
                        if(isDcn)
                        {
                            mdWtable.getJSONObject(0).put("Renable", "0");
                        }
                        else
                        {
                            for(int i = 1;i <= 5;i ++)//Monday to Friday
                            {
                                mdWtable.getJSONObject(i).put("Renable", "0");
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            break;
        case R.id.camtalk_md_restday_on:
            // The rest-day handling mirrors the workday, using index 1 in DCN mode or both indexes
            // 0 and 6 in CGI mode.
            if(checked)
            {
                schActiveCount ++;
                mdRestdayActive.setChecked(true);
                mdRestdayView.setClickable(true);
                
                try
                {
                    if(isDcn)
                    {
                        mdWtable.getJSONObject(1).put("Renable", "1");
                    }
                    else
                    {
                        mdWtable.getJSONObject(0).put("Renable", "1");
                        mdWtable.getJSONObject(6).put("Renable", "1");
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                schActiveCount --;
                if(schActiveCount == 0)
                {
                    schActiveCount ++;
                    mdRestdayActive.setChecked(true);
                    mdRestdayView.setClickable(true);
                }
                else
                {
                    mdRestdayActive.setChecked(false);
                    mdRestdayView.setClickable(false);
                    try
                    {
                        if(isDcn)
                        {
                            mdWtable.getJSONObject(1).put("Renable", "0");
                        }
                        else
                        {
                            mdWtable.getJSONObject(0).put("Renable", "0");
                            mdWtable.getJSONObject(6).put("Renable", "0");
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            break;
        }
        
    }
    
    /**
     * Opens the time editor for a group, saves, or cancels. The editor is started with request
     * code 0 for the workday and 1 for the rest day, which onActivityResult uses to tell the two
     * apart.
     */
    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent();
        switch(v.getId()){
        case R.id.camtalk_md_workday:
            intent.setClass(CamtalkFunctionSettingMotiondetectScheduleActivity.this, CamtalkFunctionSettingScheduleActivity.class);
            // The title goes as a string resource id under the key "tittle", followed by the
            // group's current window.
            intent.putExtra("tittle", R.string.CAMTALK_STR_SCHEDULE_WORKDAY);
            intent.putExtra("StartHr", mWorkStartHr);
            intent.putExtra("StartMin", mWorkStartMin);
            intent.putExtra("StopHr", mWorkStopHr);
            intent.putExtra("StopMin", mWorkStopMin);
            startActivityForResult(intent, 0);
            break;
        case R.id.camtalk_md_restday:
            intent.setClass(CamtalkFunctionSettingMotiondetectScheduleActivity.this, CamtalkFunctionSettingScheduleActivity.class);
            intent.putExtra("tittle", R.string.CAMTALK_STR_SCHEDULE_RESTDAY);
            intent.putExtra("StartHr", mRestStartHr);
            intent.putExtra("StartMin", mRestStartMin);
            intent.putExtra("StopHr", mRestStopHr);
            intent.putExtra("StopMin", mRestStopMin);
            startActivityForResult(intent, 1);
            break;
        case R.id.camtalk_md_passwd_save:// save schedule
            // The dialog is shown before sending, because processMsg drops any DCN reply that
            // arrives while the dialog is not showing.
            showWaitProgressDialog();
            if(isDcn)
            {
                // DCN mode sends the password, flag and table to the device number. The returned
                // id is matched in callBackUIListener, and the device's answer comes back through
                // processMsg.
                mRequestId = Freepp.http_kit.sendMessage(mNumber, CamtalkDcnUtil.setDcnScheduleMdsetting(
                                                        mPassword, 
                                                        mdSchedule, 
                                                        mdWtable.toString()//weektable
                                                        ));
            }
            else
            {
                // CGI mode sends every motion-detect value read in onCreate together with the
                // edited flag and table; the reply arrives in onResponse.
                mCamtalkCgiUtil.setMdSetting(mdEnable, 
                                            mdArea0, 
                                            mdArea1, 
                                            mdArea2, 
                                            mdArea3, 
                                            mdArea4, 
                                            mdArea5, 
                                            mdArea6, 
                                            mdArea7, 
                                            mdArea8, 
                                            mdThreshold, 
                                            mdTrigger, 
                                            mdDelay, 
                                            mdPhonenumber1, 
                                            mdPhonenumber2, 
                                            mdPhonenumber3, 
                                            mdPhonenumber4, 
                                            mdPhonenumber5, 
                                            mdSchedule, 
                                            mdWtable.toString());//weektable
            }
            break;
        case R.id.camtalk_md_passwd_cancel:// cancel
            // Finishes without calling setResult, so the caller receives RESULT_CANCELED and no
            // new data.
            this.finish();
            break;
        }
    }

    /**
     * Receives the DCN pushes registered for in onCreate. A message is ignored when it is null,
     * when the screen is finishing, or when the progress dialog is not showing, which after a
     * timeout means the reply came too late. The rest runs on the UI thread and acts only on a
     * message whose srcm equals the device number.
     */
    @Override
    public void processMsg(String type, PushMessage msg)
    {
        if (msg == null)
        {
            Print.i(TAG, "onReceivedMLG : msg is null");
        }
        else
        {
            if(isFinishing())
            {
                Print.d(TAG, "IsFinish bug recive handleMessage");
                return;
            }
            if (mWaitProgressDialog == null || !mWaitProgressDialog.isShowing())
            {
                Print.i(TAG, "Recive camtalk message，but was timeout！");
                return;
            }
    
            if ("DCN".equals(type))
            {
                Print.i(TAG, "processMsg : msg is not null");
                // Kept in a field so the posted Runnable can read it.
                mDCN = (DCN) msg;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mNumber.equals(mDCN.srcm))
                        {
                            hideWaitProgressDialog();
                            mWaitTimeNoticeThread.stop();
                            // Error "0" is success. The data must also parse as JSON, and only an
                            // "ackset" command closes the screen with a result.
                            if("0".equals(mDCN.error))
                            {
                                if (mWaitTimeNoticeThread != null)
                                {
                                    mWaitTimeNoticeThread.stop();
                                }
                                try{
                                    // throws if the data is not valid JSON
                                    new JSONObject(mDCN.data);
                                    if("ackset".equals(mDCN.cmd)){
                                        Bundle mBundle = new Bundle();
                                        if(mIp==null){
                                            jo_sch.put("schT", mdWtable);
                                            jo_sch.put("schedule", mdSchedule);
                                        }else{
                                            mjson.put("enable", mdEnable);
                                            mjson.put("phonenumber1", mdPhonenumber1);
                                            mjson.put("phonenumber2", mdPhonenumber2);
                                            mjson.put("phonenumber3", mdPhonenumber3);
                                            mjson.put("phonenumber4", mdPhonenumber4);
                                            mjson.put("phonenumber5", mdPhonenumber5);
                                            mjson.put("wtable", mdWtable);
                                            mjson.put("schedule", mdSchedule);
                                        }
                                        // Both extras are returned: MD_DATA with the settings and
                                        // MD_DATA2 with the schedule object.
                                        mBundle.putString("MD_DATA", mjson.toString());
                                        mBundle.putString("MD_DATA2", jo_sch.toString());
                                        MDintent.putExtras(mBundle);
                                        setResult(RESULT_OK, MDintent);
                                        finish();
                                    }
                                } catch (JSONException e){
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(),
                                            "DCN data convert to JSONObject fail",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            else if("1007".equals(mDCN.error))
                            {
                                // Error 1007 gets its own fixed toast. 300003 and 9998 open the
                                // same timeout and upgrade dialogs the CGI path uses for its
                                // headers.
                                Toast.makeText(getApplicationContext(),
                                        "DCN parameter error (1007)",
                                        Toast.LENGTH_LONG).show();
                            }
                            else if("300003".equals(mDCN.error))
                            {
                                CamtalkCgiUtil.showCookieTimeoutDialog(CamtalkFunctionSettingMotiondetectScheduleActivity.this, mNumber, mIp);
                            }
                            else if("9998".equals(mDCN.error))
                            {
                                CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(CamtalkFunctionSettingMotiondetectScheduleActivity.this, mNumber, mIp);
                            }
                            else
                            {
                                // Any other code is shown in the retry toast with the code in
                                // brackets after it.
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN) + "(" + mDCN.error + ")",
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Batched messages are not handled; only single messages through processMsg have any effect.
     */
    @Override
    public void processMsgs(String type, List<PushMessage> msgs)
    {
    }
    
    /**
     * Takes the window chosen in the time editor. A result other than RESULT_OK, such as backing
     * out, leaves the times and the table unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (resultCode != RESULT_OK)
        {
            return;
        }
        
        // The extras hold the new StartHr, StartMin, StopHr and StopMin strings, which replace the
        // group's fields before being copied into the table.
        Bundle bundle = data.getExtras(); 
        
        // 0: workday, 1: restday
        switch (requestCode)
        {
            case 0:
                mWorkStartHr = bundle.getString("StartHr");
                mWorkStartMin = bundle.getString("StartMin");
                mWorkStopHr = bundle.getString("StopHr");
                mWorkStopMin = bundle.getString("StopMin");
                try
                {
                    // DCN mode updates entry 0. CGI mode copies the same window into each of
                    // indexes 1 to 5, so all workdays stay identical.
                    if(isDcn)
                    {
                        mdWtable.getJSONObject(0).put("StartHr", mWorkStartHr);
                        mdWtable.getJSONObject(0).put("StartMin", mWorkStartMin);
                        mdWtable.getJSONObject(0).put("StopHr", mWorkStopHr);
                        mdWtable.getJSONObject(0).put("StopMin", mWorkStopMin);
                    }
                    else
                    {
                        for(int i = 1;i <= 5;i ++)//Monday to Friday
                        {
                            mdWtable.getJSONObject(i).put("StartHr", mWorkStartHr);
                            mdWtable.getJSONObject(i).put("StartMin", mWorkStartMin);
                            mdWtable.getJSONObject(i).put("StopHr", mWorkStopHr);
                            mdWtable.getJSONObject(i).put("StopMin", mWorkStopMin);
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // Refreshes the row text with the same zero-padded format used in onCreate.
                mdWorkdayViewTime.setText(String.format("%02d", Integer.parseInt(mWorkStartHr))+":"
                                        +String.format("%02d", Integer.parseInt(mWorkStartMin))+"-"
                                        +String.format("%02d", Integer.parseInt(mWorkStopHr))+":"
                                        +String.format("%02d", Integer.parseInt(mWorkStopMin)));
                break;
            case 1:
                mRestStartHr = bundle.getString("StartHr");
                mRestStartMin = bundle.getString("StartMin");
                mRestStopHr = bundle.getString("StopHr");
                mRestStopMin = bundle.getString("StopMin");
                try
                {
                    if(isDcn)
                    {
                        mdWtable.getJSONObject(1).put("StartHr", mRestStartHr);
                        mdWtable.getJSONObject(1).put("StartMin", mRestStartMin);
                        mdWtable.getJSONObject(1).put("StopHr", mRestStopHr);
                        mdWtable.getJSONObject(1).put("StopMin", mRestStopMin);
                    }
                    else
                    {
                        // In CGI mode the rest-day window goes into both entries 0 and 6, so the
                        // two rest days stay identical.
                        mdWtable.getJSONObject(0).put("StartHr", mRestStartHr);
                        mdWtable.getJSONObject(0).put("StartMin", mRestStartMin);
                        mdWtable.getJSONObject(0).put("StopHr", mRestStopHr);
                        mdWtable.getJSONObject(0).put("StopMin", mRestStopMin);
                        mdWtable.getJSONObject(6).put("StartHr", mRestStartHr);
                        mdWtable.getJSONObject(6).put("StartMin", mRestStartMin);
                        mdWtable.getJSONObject(6).put("StopHr", mRestStopHr);
                        mdWtable.getJSONObject(6).put("StopMin", mRestStopMin);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                mdRestdayViewTime.setText(String.format("%02d", Integer.parseInt(mRestStartHr))+":"
                                        +String.format("%02d", Integer.parseInt(mRestStartMin))+"-"
                                        +String.format("%02d", Integer.parseInt(mRestStopHr))+":"
                                        +String.format("%02d", Integer.parseInt(mRestStopMin)));
                break;
        }
    }

    /**
     * Reports how the DCN send itself went, before any device reply. Results for other requests
     * are ignored by comparing ids.
     */
    @Override
    public void callBackUIListener(ReqResponse reqResponse)
    {
        if(reqResponse.getRequestId().equals(mRequestId))
        {
            switch(reqResponse.getResultCode())
            {
                // -9999 ends the wait and shows the DCN request failure dialog.
                case -9999:
                    hideWaitProgressDialog();
                    CamtalkDcnUtil.showDcnRequestFailDialog(this);
                break;
                // 0 means the message went out; the timer now limits the wait for the device's DCN
                // reply to 20000 ms.
                case 0:
                    mWaitTimeNoticeThread.start();
                break;
                // Any other result code ends the wait with the unknown-error toast.
                default:
                    hideWaitProgressDialog();
                    Toast.makeText(this,
                        getString(R.string.ERROR_CODE_UNKNOWN),
                        Toast.LENGTH_SHORT).show();
                break;
            }
        }
        return;
    }
    
    /**
     * Creates the dialog once and reuses it on later saves. It cannot be dismissed by back or an
     * outside touch, so it stays up until a reply, a failure or the timer hides it.
     */
    private void showWaitProgressDialog()
    {
        if (mWaitProgressDialog == null) {
            mWaitProgressDialog=new ProgressDialog(this); //make waiting progressDialog
            
            mWaitProgressDialog.setCancelable(false);
            mWaitProgressDialog.setCanceledOnTouchOutside(false);
            mWaitProgressDialog.setMessage(this.getResources().getString(
                    R.string.STR_CALL_PROGRESS_TEXT));
        }
        
        mWaitProgressDialog.show();
    }
    
    /**
     * Does nothing if the dialog was never created, so the reply and timeout paths can call it
     * without checking.
     */
    private void hideWaitProgressDialog(){
        if (mWaitProgressDialog != null){
            mWaitProgressDialog.dismiss();
        }
    }

}
