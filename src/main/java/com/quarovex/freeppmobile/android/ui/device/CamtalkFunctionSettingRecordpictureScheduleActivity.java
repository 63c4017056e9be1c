/*
 * Lets the user choose when a camera device records or takes pictures: either all day, or on a
 * schedule split into a workday window and a rest-day window, each with its own on/off flag and
 * start/stop time. Settings arrive as string extras plus the JSON tables wtable and ptable.
 * onCheckboxClicked and onActivityResult edit surSchedule and surWtable in place, and Save sends
 * the whole set back. When the launching intent carries no ip, the request goes out as a DCN push
 * message whose acknowledgement arrives through processMsg, guarded by a 20-second wait thread;
 * otherwise it goes to the device over CGI and the answer arrives in onResponse. On success every
 * setting is put back on the launching intent and returned with RESULT_OK.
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
 * Acts as its own click listener, CGI response listener, push-message listener and HTTP callback
 * listener; which of the last three take part depends on whether mIp is null.
 */
public class CamtalkFunctionSettingRecordpictureScheduleActivity extends BaseActivity implements View.OnClickListener,
  CamtalkCgiUtil.OnCamtalkCgiResponse, ProcessMessageListener, HttpUICallbackListener {

  /** Tag for log */
  private static final String TAG = CamtalkFunctionSettingRecordpictureScheduleActivity.class.getSimpleName();
  /**
   * Milliseconds the DCN path waits for the device reply once the server has accepted the request:
   * 20 * 1000 = 20 seconds.
   */
  private static final long WAIT_CAMTALK_RESPONSE = 20 * 1000;
  private CheckBox rpDailyRecord, rpWorkdayActive, rpRestdayActive;
  private View rpScheduleView, rpWorkdayView, rpRestdayView;
  private TextView rpWorkdayWeek, rpRestdayWeek;
  private TextView rpWorkdayViewTime, rpRestdayViewTime;
  private Button mSave, mCancel;
  private CamtalkCgiUtil mCamtalkCgiUtil;
  /**
   * Session cookie taken from CamtalkCgiUtil when the screen opens; given to the CGI helper and
   * forwarded to the time editor.
   */
  private String cookie;
  /**
   * Last DCN message accepted by processMsg, kept in a field so the Runnable posted to the UI
   * thread can read it.
   */
  private DCN mDCN;
  /** The IP address of current device */
  private String mIp;
  /** The number of current device */
  private String mNumber;
  private String mPassword;
  /**
   * Surveillance settings received as extras; of these only surSchedule changes on this screen,
   * the others are sent and returned exactly as received.
   */
  private String surEnable;
  private String surMode;
  private String surPhoto_sec;
  private String surRecord_min;
  /**
   * "1" means the schedule section is used (daily-record box unchecked), "0" means record all day.
   */
  private String surSchedule;
  private String surSchedule_t;
  /**
   * Period entries with StartHr, StartMin, StopHr, StopMin and Renable keys. DCN layout: index 0
   * workday, index 1 rest day. CGI layout: indices 1 to 5 workday, 0 and 6 rest day, so every edit
   * here writes all indices of that period.
   */
  private JSONArray surWtable;
  /**
   * Passed through to the save request and to the result without change.
   */
  private JSONArray surPtable;
  /**
   * Time parts cached as strings for the labels and for seeding the time editor.
   */
  private String surRestStartHr;
  private String surRestStartMin;
  private String surRestStopHr;
  private String surRestStopMin;
  private String surWorkStartHr;
  private String surWorkStartMin;
  private String surWorkStopHr;
  private String surWorkStopMin;
  /**
   * The launching intent, reused to carry the result back through setResult.
   */
  private Intent intent;
  private JSONObject surWork;
  private JSONObject surRest;
  /**
   * Number of enabled periods among workday and rest day. It starts at 2 and drops by one for each
   * disabled period while loading; the checkbox handlers keep it at 1 or more, so at least one
   * period stays enabled.
   */
  private int schActiveCount = 2;
  /**
   * Created only in DCN mode; started when the server accepts the request and stopped on a device
   * reply or in onDestroy.
   */
  private WaitTimeNoticeThread mWaitTimeNoticeThread;
  /**
   * The wait dialog blocks input during a save and also gates processMsg; the other two are
   * cancellable message holders.
   */
  private ProgressDialog mCgiResponseDialog;
  private ProgressDialog mWaitProgressDialog;
  private ProgressDialog mDcnResponseDialog;
  /**
   * True when no ip was passed, so saving goes over DCN instead of CGI; also decides which table
   * indices the handlers write.
   */
  private boolean isDcn;
  /** Request ID of HTTP, only used when DCN communication */
  private String mRequestId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.camtalk_function_setting_recordpicture_schedule);
    rpDailyRecord = (CheckBox) findViewById(R.id.camtalk_rp_schedule_r);
    rpWorkdayActive = (CheckBox) findViewById(R.id.camtalk_rp_workday_on);
    rpRestdayActive = (CheckBox) findViewById(R.id.camtalk_rp_restday_on);
    rpScheduleView = findViewById(R.id.camtalk_rp_schedule_view);
    rpWorkdayView = findViewById(R.id.camtalk_rp_workday_view);
    rpWorkdayView.setOnClickListener(this);
    rpWorkdayView.setClickable(false);
    rpRestdayView = findViewById(R.id.camtalk_rp_restday_view);
    rpRestdayView.setOnClickListener(this);
    rpRestdayView.setClickable(false);
    rpWorkdayViewTime = (TextView) findViewById(R.id.camtalk_rp_workday_time);
    rpRestdayViewTime = (TextView) findViewById(R.id.camtalk_rp_restday_time);
    rpWorkdayWeek = (TextView) findViewById(R.id.camtalk_rp_workday_week);
    rpWorkdayWeek.setText(Html.fromHtml(getString(R.string.CAMTALK_STR_SCHEDULE_WORKDAY_WEEK)));
    rpRestdayWeek = (TextView) findViewById(R.id.camtalk_rp_restday_week);
    rpRestdayWeek.setText(Html.fromHtml(getString(R.string.CAMTALK_STR_SCHEDULE_RESTDAY_WEEK)));

    mSave = (Button) findViewById(R.id.camtalk_rp_passwd_save);
    mSave.setOnClickListener(this);
    mCancel = (Button) findViewById(R.id.camtalk_rp_passwd_cancel);
    mCancel.setOnClickListener(this);

    // Every setting arrives as a string extra; wtable and ptable are JSON array text.
    intent = getIntent();
    mIp = intent.getStringExtra("ip");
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
      // Malformed table text throws JSONException, which skips the rest of this block and leaves
      // the checkboxes and time labels as the layout defines them.
      surWtable = new JSONArray(intent.getStringExtra("wtable"));
      surPtable = new JSONArray(intent.getStringExtra("ptable"));
      // Picks the workday and rest-day entries by table layout: DCN tables put workday first, CGI
      // tables put rest day at index 0 and workday at index 1.
      if (mIp == null) {
        surWork = surWtable.getJSONObject(0);
        surRest = surWtable.getJSONObject(1);
      } else {
        surWork = surWtable.getJSONObject(1);
        surRest = surWtable.getJSONObject(0);
      }
      surRestStartHr = surRest.getString("StartHr");
      surRestStartMin = surRest.getString("StartMin");
      surRestStopHr = surRest.getString("StopHr");
      surRestStopMin = surRest.getString("StopMin");
      surWorkStartHr = surWork.getString("StartHr");
      surWorkStartMin = surWork.getString("StartMin");
      surWorkStopHr = surWork.getString("StopHr");
      surWorkStopMin = surWork.getString("StopMin");
      // Shows the window as HH:MM-HH:MM; for example StartHr "8", StartMin "5", StopHr "17",
      // StopMin "30" display as 08:05-17:30.
      rpWorkdayViewTime.setText(new StringBuilder().append(String.format("%02d", Integer.parseInt(surWorkStartHr)))
        .append(":").append(String.format("%02d", Integer.parseInt(surWorkStartMin))).append("-")
        .append(String.format("%02d", Integer.parseInt(surWorkStopHr))).append(":")
        .append(String.format("%02d", Integer.parseInt(surWorkStopMin))).toString());
      rpRestdayViewTime.setText(new StringBuilder().append(String.format("%02d", Integer.parseInt(surRestStartHr)))
        .append(":").append(String.format("%02d", Integer.parseInt(surRestStartMin))).append("-")
        .append(String.format("%02d", Integer.parseInt(surRestStopHr))).append(":")
        .append(String.format("%02d", Integer.parseInt(surRestStopMin))).toString());
      // Each disabled period lowers schActiveCount and makes its row unclickable, so its time
      // editor cannot be opened.
      if ("1".equals(surRest.getString("Renable"))) {
        rpRestdayActive.setChecked(true);
        rpRestdayView.setClickable(true);
      } else {
        rpRestdayActive.setChecked(false);
        rpRestdayView.setClickable(false);
        schActiveCount--;
      }

      if ("1".equals(surWork.getString("Renable"))) {
        rpWorkdayActive.setChecked(true);
        rpWorkdayView.setClickable(true);
      } else {
        rpWorkdayActive.setChecked(false);
        rpWorkdayView.setClickable(false);
        schActiveCount--;
        // Both periods came in disabled: workday is turned back on, both on screen and in
        // surWtable, so at least one period is enabled before the user changes anything, and the
        // count returns to 1.
        if (schActiveCount == 0) {
          schActiveCount++;
          rpWorkdayActive.setChecked(true);
          rpWorkdayView.setClickable(true);
          // isDcn is not assigned yet here; DCN mode means no IP
          if (mIp == null) {
            surWtable.getJSONObject(0).put("Renable", "1");
          } else {
            for (int i = 1; i <= 5; i++) {
              surWtable.getJSONObject(i).put("Renable", "1");
            }
          }
        }
      }
      // Any value other than "1" hides the schedule section and checks daily recording.
      if ("1".equals(surSchedule)) {
        rpDailyRecord.setChecked(false);
        rpScheduleView.setVisibility(View.VISIBLE);
      } else {
        rpDailyRecord.setChecked(true);
        rpScheduleView.setVisibility(View.GONE);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // DCN mode sets up the timeout thread and registers for push messages and HTTP callbacks;
    // onDestroy undoes these under the same mIp test.
    if (mIp == null) {
      isDcn = true;
      mWaitTimeNoticeThread = new WaitTimeNoticeThread();
      mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
      mWaitTimeNoticeThread.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {

        @Override
        public void wakeUp() {
          // wakeUp is moved to the UI thread because it dismisses the dialog and shows a Toast.
          runOnUiThread(new Runnable() {

            @Override
            public void run() {
              if (!isFinishing()) {
                hideWaitProgressDialog();
                Toast.makeText(CamtalkFunctionSettingRecordpictureScheduleActivity.this,
                        getString(R.string.STR_INTERACTIVE_TIMEOUT), Toast.LENGTH_SHORT).show();
              }
            }
          });
        }
      });
      ProcessGetMessageResults.getInstance().registerListener("DCN", this);
      HttpCallbackManager.getInstance().registUIListener(this);
    } else {
      isDcn = false;
      // CGI mode: a helper bound to the device address sends the request and reports back through
      // onResponse.
      mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
      mCamtalkCgiUtil.setCookie(cookie);
      mCamtalkCgiUtil.setListener(this);
    }
  }

  /**
   * Handles the CGI reply. A transport error or non-200 status gives a no-network toast. Otherwise
   * the session-timeout header is checked before the OTA-upgrade header, and only when neither is
   * "true" is the body parsed. Only requestType 25 is acted on: result "success" returns the
   * edited settings with RESULT_OK, any other result shows a failure toast. The wait dialog is
   * hidden on every path unless the activity is already finishing.
   */
  @Override
  public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
    if (isFinishing()) {
      Print.w(TAG, "this activity was finish, so onResponse return;");
    } else {
      if (response.exception == null && HttpURLConnection.HTTP_OK == response.httpResponseCode) {
        List<String> timeoutStrs = response.httpReqponseHeader.get("x-camtalk-session-timeout");
        // Header values are compared in lowercase, so "TRUE" and "true" both match; a missing
        // header becomes an empty string, which never matches.
        String timeoutStr = timeoutStrs == null ? "" : timeoutStrs.get(0).toLowerCase(Locale.US);
        List<String> upgradeStrs = response.httpReqponseHeader.get("x-camtalk-ota-upgrade");
        String upgradeStr = upgradeStrs == null ? "" : upgradeStrs.get(0).toLowerCase(Locale.US);
        if ("true".equals(timeoutStr)) {
          // Clears the helper's cookie so the next request must log in again.
          mCamtalkCgiUtil.setCookie(null);
          CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumber, mIp);
        } else if ("true".equals(upgradeStr)) {
          CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this, mNumber, mIp);
        } else {
          try {
            JSONObject jo = new JSONObject(response.content);
            if (response.requestType == 25) {
              if (jo.getString("result").equals("success")) {
                Bundle bundle = new Bundle();
                bundle.putString("enable", surEnable);
                bundle.putString("mode", surMode);
                bundle.putString("photo_sec", surPhoto_sec);
                bundle.putString("record_min", surRecord_min);
                bundle.putString("schedule", surSchedule);
                bundle.putString("schedule_t", surSchedule_t);
                bundle.putString("wtable", surWtable.toString());
                bundle.putString("ptable", surPtable.toString());

                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                this.finish();
              } else {
                Toast.makeText(getApplicationContext(), "透過CGI更新失敗", Toast.LENGTH_LONG).show();
              }
            }
          } catch (JSONException e) {
            e.printStackTrace();
            // A body that is not JSON or has no result key is reported with the login-failed
            // message.
            Toast.makeText(this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
          }
        }
      } else {
        Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK, Toast.LENGTH_SHORT).show();
      }
      hideWaitProgressDialog();
    }
  }

  /**
   * Releases what onCreate set up in DCN mode; in CGI mode nothing was registered, so nothing is
   * released.
   */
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

  /**
   * Runs after the box has already toggled, so checked is its new state. The daily-record box maps
   * to surSchedule; the two period boxes set Renable at the indices for the current mode and keep
   * schActiveCount at 1 or more. Example: with both on (count 2), unchecking workday gives 1 and
   * writes "0"; then unchecking rest day gives 0, so the count goes back to 1 and the box is
   * re-checked with its entry left at "1".
   */
  public void onCheckboxClicked(View view) throws JSONException {
    boolean checked = ((CheckBox) view).isChecked();
    switch (view.getId()) {
    case R.id.camtalk_rp_schedule_r:
      // A checked daily-record box means recording all day, stored as "0", and hides the schedule
      // section.
      if (checked) {
        surSchedule = "0";
        rpDailyRecord.setChecked(true);
        rpScheduleView.setVisibility(View.GONE);
      } else {
        surSchedule = "1";
        rpDailyRecord.setChecked(false);
        rpScheduleView.setVisibility(View.VISIBLE);
      }
      break;
    case R.id.camtalk_rp_workday_on:
      if (checked) {
        schActiveCount++;
        rpWorkdayActive.setChecked(true);
        rpWorkdayView.setClickable(true);
        if (isDcn) {
          surWtable.getJSONObject(0).put("Renable", "1");
        } else {
          for (int i = 1; i <= 5; i++) {
            surWtable.getJSONObject(i).put("Renable", "1");
          }
        }
      } else {
        schActiveCount--;
        // The last enabled period cannot be disabled: its box is re-checked and its table entry is
        // not changed.
        if (schActiveCount == 0) {
          schActiveCount++;
          rpWorkdayActive.setChecked(true);
          rpWorkdayView.setClickable(true);
        } else {
          rpWorkdayActive.setChecked(false);
          rpWorkdayView.setClickable(false);
          if (isDcn) {
            surWtable.getJSONObject(0).put("Renable", "0");
          } else {
            for (int i = 1; i <= 5; i++) {
              surWtable.getJSONObject(i).put("Renable", "0");
            }
          }
        }
      }
      break;
    case R.id.camtalk_rp_restday_on:
      if (checked) {
        schActiveCount++;
        rpRestdayActive.setChecked(true);
        rpRestdayView.setClickable(true);
        if (isDcn) {
          surWtable.getJSONObject(1).put("Renable", "1");
        } else {
          // The CGI rest day spans two entries, index 0 and index 6, and both change together.
          surWtable.getJSONObject(0).put("Renable", "1");
          surWtable.getJSONObject(6).put("Renable", "1");
        }
      } else {
        schActiveCount--;
        if (schActiveCount == 0) {
          schActiveCount++;
          rpRestdayActive.setChecked(true);
          rpRestdayView.setClickable(true);
        } else {
          rpRestdayActive.setChecked(false);
          rpRestdayView.setClickable(false);
          if (isDcn) {
            surWtable.getJSONObject(1).put("Renable", "0");
          } else {
            surWtable.getJSONObject(0).put("Renable", "0");
            surWtable.getJSONObject(6).put("Renable", "0");
          }
        }
      }
      break;
    }
  }

  /**
   * Handles the row taps and the Save and Cancel buttons. A row opens the time editor with its
   * current window and request code 0 for workday or 1 for rest day, which onActivityResult uses
   * to route the answer. Save sends the full settings over DCN or CGI behind the wait dialog;
   * Cancel finishes without setting a result.
   */
  @Override
  public void onClick(View v) {
    // A local intent for the editor, separate from the field that carries this screen's result;
    // the extras attached here only leave this screen when a row starts the editor.
    Intent intent = new Intent();
    intent.putExtra("ip", mIp);
    intent.putExtra("cookie", cookie);
    intent.putExtra("number", mNumber);
    intent.putExtra("pawd", mPassword);
    switch (v.getId()) {
    case R.id.camtalk_rp_restday_view:
      intent.setClass(this, CamtalkFunctionSettingScheduleActivity.class);
      // The title goes to the editor as a string resource id, not as text.
      intent.putExtra("tittle", R.string.CAMTALK_STR_SCHEDULE_RESTDAY);
      intent.putExtra("StartHr", surRestStartHr);
      intent.putExtra("StartMin", surRestStartMin);
      intent.putExtra("StopHr", surRestStopHr);
      intent.putExtra("StopMin", surRestStopMin);
      startActivityForResult(intent, 1);
      break;
    case R.id.camtalk_rp_workday_view:
      intent.setClass(this, CamtalkFunctionSettingScheduleActivity.class);
      intent.putExtra("tittle", R.string.CAMTALK_STR_SCHEDULE_WORKDAY);
      intent.putExtra("StartHr", surWorkStartHr);
      intent.putExtra("StartMin", surWorkStartMin);
      intent.putExtra("StopHr", surWorkStopHr);
      intent.putExtra("StopMin", surWorkStopMin);
      startActivityForResult(intent, 0);
      break;
    case R.id.camtalk_rp_passwd_save:
      showWaitProgressDialog();
      if (isDcn) {
        // The returned request id is kept so callBackUIListener can pick out this request's HTTP
        // outcome; the device's own answer comes later through processMsg.
        mRequestId = Freepp.http_kit.sendMessage(mNumber,
          CamtalkDcnUtil.setDcnSurveillance(mPassword, surEnable, surMode, surPhoto_sec, surRecord_min, surSchedule,
            surSchedule_t, surWtable.toString(), surPtable.toString()));
      } else {
        mCamtalkCgiUtil.setSurveillance(surEnable, surMode, surPhoto_sec, surRecord_min, surSchedule, surSchedule_t,
          surWtable.toString(), surPtable.toString());
      }
      break;
    case R.id.camtalk_rp_passwd_cancel:
      finish();
      break;
    }
  }

  /**
   * Handles a pushed DCN reply. It is dropped when the wait dialog is not showing, which is how a
   * reply arriving after the timeout is ignored. The rest runs on the UI thread and also ignores
   * messages whose srcm differs from this device's number. Error "0" finishes with the settings
   * only for a surveillance ackset; 1007, 300003 and 9998 each get their own toast or dialog, and
   * any other code is shown in brackets after the generic retry message.
   */
  @Override
  public void processMsg(String type, final PushMessage msg) {
    if (msg == null) {
      Print.i(TAG, "onReceivedMLG : msg is null");
      return;
    }
    if (isFinishing()) {
      Print.d(TAG, "IsFinish bug recive handleMessage");
      return;
    }
    if (mWaitProgressDialog != null && mWaitProgressDialog.isShowing()) {
      if ("DCN".equals(type)) {
        Print.i(TAG, "processMsg : msg is not null");
        // Kept in a field because the posted Runnable reads it.
        mDCN = (DCN) msg;
        runOnUiThread(new Runnable() {

          @Override
          public void run() {
            if (mNumber.equals(mDCN.srcm)) {
              hideWaitProgressDialog();
              // Stops the timeout for any reply from this device, whatever its error code, so no
              // timeout toast follows.
              mWaitTimeNoticeThread.stop();

              if ("0".equals(mDCN.error)) {
                if (mWaitTimeNoticeThread != null) {
                  mWaitTimeNoticeThread.stop();
                }
                try {
                  // Only checks that the DCN data is valid JSON
                  new JSONObject(mDCN.data);
                  // Finishes only when the shared module name is surveillance and the command is
                  // ackset; any other error-free reply just closes the wait dialog.
                  if ("surveillance".equals(CamtalkDcnUtil.dcnModule) && "ackset".equals(mDCN.cmd)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("enable", surEnable);
                    bundle.putString("mode", surMode);
                    bundle.putString("photo_sec", surPhoto_sec);
                    bundle.putString("record_min", surRecord_min);
                    bundle.putString("schedule", surSchedule);
                    bundle.putString("schedule_t", surSchedule_t);
                    bundle.putString("wtable", surWtable.toString());
                    bundle.putString("ptable", surPtable.toString());

                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    CamtalkFunctionSettingRecordpictureScheduleActivity.this.finish();
                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                  Toast.makeText(getApplicationContext(), "DCN data convert to JSONObject fail", Toast.LENGTH_SHORT)
                    .show();
                }
              } else if ("1007".equals(mDCN.error)) {
                Toast.makeText(getApplicationContext(), "DCN parameter error (1007)", Toast.LENGTH_LONG).show();
              } else if ("300003".equals(mDCN.error)) {
                CamtalkCgiUtil.showCookieTimeoutDialog(CamtalkFunctionSettingRecordpictureScheduleActivity.this, mNumber, mIp);
              } else if ("9998".equals(mDCN.error)) {
                CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(CamtalkFunctionSettingRecordpictureScheduleActivity.this, mNumber, mIp);
              } else {
                // For example error 500 shows the retry text followed by (500).
                Toast.makeText(getApplicationContext(),
                  new StringBuilder(getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN)).append("(")
                    .append(mDCN.error).append(")").toString(), Toast.LENGTH_SHORT).show();
              }
            }
          }
        });
      }
    } else {
      Print.i(TAG, "Recive camtalk message， but was timeout！");
    }
  }

  /**
   * Batches of messages are not handled on this screen.
   */
  @Override
  public void processMsgs(String type, List<PushMessage> msgs) {
  }

  /**
   * Merges an edited time window back. Request code 0 writes the workday entry (index 0 in DCN,
   * indices 1 to 5 in CGI) and code 1 the rest-day entry (index 1 in DCN, 0 and 6 in CGI), then
   * refreshes the matching HH:MM-HH:MM label. A cancelled editor leaves everything unchanged.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (resultCode == RESULT_OK) {
      Bundle extras = data.getExtras();
      switch (requestCode) {
      case 0:
        // Values are stored as the strings the editor returned and parsed to numbers only for the
        // label.
        surWorkStartHr = extras.getString("StartHr");
        surWorkStartMin = extras.getString("StartMin");
        surWorkStopHr = extras.getString("StopHr");
        surWorkStopMin = extras.getString("StopMin");
        try {
          if (isDcn) {
            surWtable.getJSONObject(0).put("StartHr", surWorkStartHr);
            surWtable.getJSONObject(0).put("StartMin", surWorkStartMin);
            surWtable.getJSONObject(0).put("StopHr", surWorkStopHr);
            surWtable.getJSONObject(0).put("StopMin", surWorkStopMin);
          } else {
            for (int i = 1; i <= 5; i++) {
              surWtable.getJSONObject(i).put("StartHr", surWorkStartHr);
              surWtable.getJSONObject(i).put("StartMin", surWorkStartMin);
              surWtable.getJSONObject(i).put("StopHr", surWorkStopHr);
              surWtable.getJSONObject(i).put("StopMin", surWorkStopMin);
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

        rpWorkdayViewTime.setText(new StringBuilder().append(String.format("%02d", Integer.parseInt(surWorkStartHr)))
          .append(":").append(String.format("%02d", Integer.parseInt(surWorkStartMin))).append("-")
          .append(String.format("%02d", Integer.parseInt(surWorkStopHr))).append(":")
          .append(String.format("%02d", Integer.parseInt(surWorkStopMin))).toString());
        break;
      case 1:
        surRestStartHr = extras.getString("StartHr");
        surRestStartMin = extras.getString("StartMin");
        surRestStopHr = extras.getString("StopHr");
        surRestStopMin = extras.getString("StopMin");
        try {
          if (isDcn) {
            surWtable.getJSONObject(1).put("StartHr", surRestStartHr);
            surWtable.getJSONObject(1).put("StartMin", surRestStartMin);
            surWtable.getJSONObject(1).put("StopHr", surRestStopHr);
            surWtable.getJSONObject(1).put("StopMin", surRestStopMin);
          } else {
            surWtable.getJSONObject(0).put("StartHr", surRestStartHr);
            surWtable.getJSONObject(0).put("StartMin", surRestStartMin);
            surWtable.getJSONObject(0).put("StopHr", surRestStopHr);
            surWtable.getJSONObject(0).put("StopMin", surRestStopMin);
            surWtable.getJSONObject(6).put("StartHr", surRestStartHr);
            surWtable.getJSONObject(6).put("StartMin", surRestStartMin);
            surWtable.getJSONObject(6).put("StopHr", surRestStopHr);
            surWtable.getJSONObject(6).put("StopMin", surRestStopMin);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

        rpRestdayViewTime.setText(new StringBuilder().append(String.format("%02d", Integer.parseInt(surRestStartHr)))
          .append(":").append(String.format("%02d", Integer.parseInt(surRestStartMin))).append("-")
          .append(String.format("%02d", Integer.parseInt(surRestStopHr))).append(":")
          .append(String.format("%02d", Integer.parseInt(surRestStopMin))).toString());
        break;
      }
    }
  }
  /**
   * Reports how the server handled the DCN send, for this screen's request id only. 0 means
   * accepted, so the 20-second wait for the device reply starts now; -9999 shows the
   * request-failure dialog; any other code shows an unknown-error toast. The wait dialog stays up
   * only in the accepted case.
   */
  @Override
  public void callBackUIListener(ReqResponse reqResponse) {
    // The listener is registered with a shared manager, so callbacks for other requests arrive
    // here too and are skipped because their ids differ.
    if (!reqResponse.getRequestId().equals(mRequestId)) {
      return;
    }
    switch (reqResponse.getResultCode()) {
      case -9999:
        hideWaitProgressDialog();
        CamtalkDcnUtil.showDcnRequestFailDialog(this);
        break;
      case 0:
        mWaitTimeNoticeThread.start();
        break;
      default:
        hideWaitProgressDialog();
        Toast.makeText(this, getString(R.string.ERROR_CODE_UNKNOWN), Toast.LENGTH_SHORT).show();
        break;
    }
  }

  /**
   * Created once and reused. It cannot be cancelled, so the user waits for a reply or the timeout,
   * and while it shows processMsg accepts replies.
   */
  private void showWaitProgressDialog() {
    if (mWaitProgressDialog == null) {
      mWaitProgressDialog = new ProgressDialog(this);
      mWaitProgressDialog.setCancelable(false);
      mWaitProgressDialog.setCanceledOnTouchOutside(false);
      mWaitProgressDialog.setMessage(getString(R.string.STR_CALL_PROGRESS_TEXT));
    }
    mWaitProgressDialog.show();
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
   * Reuses one cancellable dialog and replaces its message on each call.
   */
  private void showCgiResponseDialog(String response) {
    if (mCgiResponseDialog == null) {
      mCgiResponseDialog = new ProgressDialog(this);
      mCgiResponseDialog.setCancelable(true);
      mCgiResponseDialog.setCanceledOnTouchOutside(true);
    }
    mCgiResponseDialog.setMessage(response);
    mCgiResponseDialog.show();
  }

  /**
   * Same pattern as showCgiResponseDialog, with its own dialog instance.
   */
  @SuppressWarnings("unused")
  private void showDcnResponseDialog(String response) {
    if (mDcnResponseDialog == null) {
      mDcnResponseDialog = new ProgressDialog(this);
      mDcnResponseDialog.setCancelable(true);
      mDcnResponseDialog.setCanceledOnTouchOutside(true);
    }
    mDcnResponseDialog.setMessage(response);
    mDcnResponseDialog.show();
  }
}
