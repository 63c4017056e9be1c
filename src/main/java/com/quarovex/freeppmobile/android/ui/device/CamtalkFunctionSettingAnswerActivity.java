/*
 * Shows and edits a camera device's call-answering settings (pickup mode, whitelist, auth code,
 * ring mode, ring tone, video on ring) over one of two paths, chosen once in onCreate. With an
 * "ip" extra it talks to the device directly through CamtalkCgiUtil. It first asks for the pickup
 * choice, and the reply decides which other settings to fetch. Without it, one message through
 * Freepp.http_kit asks for every module at once. callBackUIListener starts a wait timer once the
 * send is accepted, and processMsg fills the views from the DCN reply. Tapping a row opens a
 * sub-activity with the current values and connection extras, and onActivityResult copies the
 * edited values back into the fields and views.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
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
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDcnUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.WaitTimeNoticeThread;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for all three reply channels: direct CGI responses, pushed DCN messages and
 * HTTP send results.
 */
public class CamtalkFunctionSettingAnswerActivity extends Activity implements CamtalkCgiUtil.OnCamtalkCgiResponse,
        ProcessMessageListener, HttpUICallbackListener {

    private static final String TAG = CamtalkFunctionSettingAnswerActivity.class.getSimpleName();
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to know which
     * returned values to read.
     */
    private static final int LAUNCH_WLIST = 0;
    private static final int LAUNCH_AUTH_CODE = 1;
    private static final int LAUNCH_RINGING_MODE = 2;
    private static final int LAUNCH_RINGING_TONE = 3;
    /**
     * Handed to WaitTimeNoticeThread on the DCN path; if no matching DCN reply stops the thread
     * first, wakeUp hides the wait dialog and offers a retry.
     */
    private static final long WAIT_CAMTALK_RESPONSE = 20 * 1000; // wait camtalk
                                                                 // response 20
                                                                 // seconds
    public static String ACTION_DCN_SETTING = "action.dcn.setting";

    private LinearLayout auto_answer_layout, manual_answer_layout, ringing_tone_layout, ringing_mode_layout,
            white_list_layout, auth_code_layout;
    private TextView answer_mode_title1, answer_mode_title2, answer_mode_title3;
    private TextView answer_mode_tip1, answer_mode_tip2, answer_mode_tip3;
    private TextView answer_ringing_tone_data, answer_ringing_mode_data, auth_code_data, wlist_num_data;
    private CheckBox video_open_chkbox;

    /**
     * Also decides which rows get click listeners and, on the CGI path, which settings are
     * requested after the pickup reply.
     */
    private int pickup_mode = 1; // 1:Auto, 2:Baby care, 3:Manual
    /**
     * Values are kept as the strings the device sent and are forwarded unchanged to
     * sub-activities; rmCameraEnable "0" corresponds to a checked video box.
     */
    private String mWlist, rmOption, rmStart, rmStop, rmCameraEnable, rsRingtone, rsBeeptone;
    /**
     * mIp being null selects the DCN path for the whole life of the activity; mWeblist holds
     * whitelist JSON text that is passed to the whitelist and auth-code screens.
     */
    private String mIp, mCookie, mNumber, mPassword, mAuthCode, mWeblist;
    private CamtalkCgiUtil mCamtalkCgiUtil;
    private ProgressDialog mWaitProgressDialog;
    private ProgressDialog mCgiResponseDialog;

    /**
     * Id of the latest DCN send; each new send overwrites it, and callBackUIListener ignores
     * results for any other id.
     */
    private String mRequestId;
    private DCN mDCN;
    /**
     * Created only on the DCN path, so it stays null when mIp is set.
     */
    private WaitTimeNoticeThread mWaitTimeNoticeThread;
    /**
     * CGI responses seen so far and responses expected; when they are equal, onResponse hides the
     * wait dialog.
     */
    private int response_counter;
    private int response_number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camtalk_function_setting_answer);

        mIp = getIntent().getStringExtra("ip");
        // The cookie comes from CamtalkCgiUtil's shared value rather than from the intent, and
        // onResume refreshes it the same way.
        mCookie = CamtalkCgiUtil.getCookie();
        mNumber = getIntent().getStringExtra("number");
        mPassword = getIntent().getStringExtra("pawd");

        // Listeners and the timer are set up before the first send, so a fast reply or result is
        // not missed.
        if (mIp == null) {
            mWaitTimeNoticeThread = new WaitTimeNoticeThread();
            mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
            mWaitTimeNoticeThread.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {
                @Override
                public void wakeUp() {
                    // The timeout is posted to the UI thread before dialogs are touched, and is
                    // dropped once the activity is finishing.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                hideWaitProgressDialog();
                                ReLoading();
                            }
                        }
                    });
                }
            });
            ProcessGetMessageResults.getInstance().registerListener("DCN", this);
            HttpCallbackManager.getInstance().registUIListener(this);
        } else {
            mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
            mCamtalkCgiUtil.setCookie(mCookie);
            mCamtalkCgiUtil.setListener(this);
        }
        // Views must be bound before any reply handler runs, since every handler writes into these
        // fields.
        setupView();

        // Sending CGI or DCN
        showWaitProgressDialog();
        // The pickup mode is not known yet, so one message asks for all five modules; processMsg
        // later reads only those that fit the mode.
        if (mIp == null) {
            mRequestId = Freepp.http_kit.sendMessage(
                    mNumber,
                    CamtalkDcnUtil.getDcn(mPassword, "pickup_choice", "ch_auth",
                            "wblist", "ringmode_setting", "ringbeep_select"));
        } else {
            // One response expected at first; the pickup reply in onResponse raises
            // response_number to 2 or 3 before the counter check.
            response_number = 1;
            response_counter = 1;
            mCamtalkCgiUtil.pickupChoice();
        }
    }

    private void setupView() {
        auto_answer_layout = (LinearLayout) findViewById(R.id.camtalk_function_setting_anser_auto_answer_layout);
        manual_answer_layout = (LinearLayout) findViewById(R.id.camtalk_function_setting_anser_manual_answer_layout);
        ringing_tone_layout = (LinearLayout) findViewById(R.id.camtalk_function_setting_answer_ringing_tone_layout);
        ringing_mode_layout = (LinearLayout) findViewById(R.id.camtalk_function_setting_answer_ringing_mode_layout);
        white_list_layout = (LinearLayout) findViewById(R.id.camtalk_function_setting_anser_white_list_layout);
        auth_code_layout = (LinearLayout) findViewById(R.id.camtalk_function_setting_anser_auth_code_layout);

        answer_mode_title1 = (TextView) findViewById(R.id.camtalk_function_setting_answer_mode_title1);
        answer_mode_title2 = (TextView) findViewById(R.id.camtalk_function_setting_answer_mode_title2);
        answer_mode_title3 = (TextView) findViewById(R.id.camtalk_function_setting_answer_mode_title3);

        answer_mode_tip1 = (TextView) findViewById(R.id.camtalk_function_setting_answer_mode_tip1);
        answer_mode_tip2 = (TextView) findViewById(R.id.camtalk_function_setting_answer_mode_tip2);
        answer_mode_tip3 = (TextView) findViewById(R.id.camtalk_function_setting_answer_mode_tip3);

        answer_ringing_tone_data = (TextView) findViewById(R.id.camtalk_function_setting_answer_ringing_tone_data);
        answer_ringing_mode_data = (TextView) findViewById(R.id.camtalk_function_setting_answer_ringing_mode_data);
        auth_code_data = (TextView) findViewById(R.id.camtalk_function_setting_answer_auth_code_data);
        wlist_num_data = (TextView) findViewById(R.id.camtalk_function_setting_answer_wlist_data);
        video_open_chkbox = (CheckBox) findViewById(R.id.camtalk_function_setting_answer_video_open_chkbox);
    }

    /**
     * Mode 1 shows the auto layout with its default titles; mode 2 shows the same layout but
     * relabels the three title and tip rows to put baby care first. Any other value shows the
     * manual layout with manual pickup first. Modes 1 and 2 make only the whitelist and auth-code
     * rows clickable; other modes enable the video checkbox and the two ring rows instead.
     */
    private void setupPickupModeView(int pickup_mode) {
        if (pickup_mode == 1) {
            auto_answer_layout.setVisibility(View.VISIBLE);
            manual_answer_layout.setVisibility(View.GONE);
        } else if (pickup_mode == 2) {
            auto_answer_layout.setVisibility(View.VISIBLE);
            manual_answer_layout.setVisibility(View.GONE);

            answer_mode_title1.setText(R.string.CAMTALK_STR_FUNCTION_SETTING_BABYCARE);
            answer_mode_tip1.setText(R.string.CAMTALK_STR_FUNCTION_SETTING_BABYCARE_TIP);

            answer_mode_title2.setText(R.string.CAMTALK_STR_FUNCTION_SETTING_AUTO_PICKUP);
            answer_mode_tip2.setText(R.string.CAMTALK_STR_FUNCTION_SETTING_AUTO_PICKUP_TIP);

            answer_mode_title3.setText(R.string.CAMTALK_STR_FUNCTION_SETTING_MANUAL_PICKUP);
            answer_mode_tip3.setText(R.string.CAMTALK_STR_FUNCTION_SETTING_MANUAL_PICKUP_TIP);
        } else {
            auto_answer_layout.setVisibility(View.GONE);
            manual_answer_layout.setVisibility(View.VISIBLE);

            answer_mode_title1.setText(R.string.CAMTALK_STR_FUNCTION_SETTING_MANUAL_PICKUP);
            answer_mode_tip1.setText(R.string.CAMTALK_STR_FUNCTION_SETTING_MANUAL_PICKUP_TIP);

            answer_mode_title2.setText(R.string.CAMTALK_STR_FUNCTION_SETTING_BABYCARE);
            answer_mode_tip2.setText(R.string.CAMTALK_STR_FUNCTION_SETTING_BABYCARE_TIP);

            answer_mode_title3.setText(R.string.CAMTALK_STR_FUNCTION_SETTING_AUTO_PICKUP);
            answer_mode_tip3.setText(R.string.CAMTALK_STR_FUNCTION_SETTING_AUTO_PICKUP_TIP);
        }

        if (pickup_mode == 1 || pickup_mode == 2) {
            white_list_layout.setOnClickListener(layoutClickListener);
            auth_code_layout.setOnClickListener(layoutClickListener);
        } else {
            video_open_chkbox.setOnClickListener(chkboxClickListener);
            ringing_tone_layout.setOnClickListener(layoutClickListener);
            ringing_mode_layout.setOnClickListener(layoutClickListener);
        }
    }

    /**
     * "0" maps to ringing all day, "1" to muting at night, and any other value to muting all day;
     * mode must be non-null.
     */
    private int getRingingModeStringResourceID(String mode) {
        return mode.equals("0") ? R.string.CAMTALK_STR_FUNCTION_SETTING_RING_ALLDAY
                : (mode.equals("1") ? R.string.CAMTALK_STR_FUNCTION_SETTING_MUTE_NIGHT
                        : R.string.CAMTALK_STR_FUNCTION_SETTING_MUTE_ALLDAY);
    }

    /**
     * "0" picks the bluebird tone; every other value picks duke.
     */
    private int getRingingToneStringResourceID(String tone) {
        return tone.equals("0") ? R.string.CAMTALK_STR_FUNCTION_SETTING_BLUEBIRD
                : R.string.CAMTALK_STR_FUNCTION_SETTING_DUKE;
    }

    /**
     * Every row passes its current values plus number, ip, cookie and pawd, so the opened screen
     * can send its changes over the same path this activity uses.
     */
    private View.OnClickListener layoutClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            switch (v.getId()) {
            case R.id.camtalk_function_setting_anser_white_list_layout:
                intent.setClass(CamtalkFunctionSettingAnswerActivity.this,
                        CamtalkFunctionSettingWhiteListActivity.class);
                intent.putExtra("class", "wlist");
                intent.putExtra("number", mNumber);
                intent.putExtra("ip", mIp);
                intent.putExtra("cookie", mCookie);
                intent.putExtra("pawd", mPassword);

                // On the CGI path, the displayed auth code is merged into the whitelist JSON
                // before it is handed on. If mWeblist has not been loaded yet, it is not parsed and
                // the extra is passed unchanged.
                if (mIp != null && mWeblist != null) {
                    try {
                        // The auth code merged in is the text shown on screen, so a code just
                        // edited on the auth-code screen reaches the whitelist screen, e.g. an
                        // auth_code of "1234" with "5678" displayed becomes "5678".
                        JSONObject jo = new JSONObject(mWeblist);
                        jo.remove("auth_code");
                        jo.put("auth_code", auth_code_data.getText().toString());
                        // The merged text is stored back into mWeblist, so later launches start
                        // from it.
                        mWeblist = jo.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // On the DCN path this is the array-shaped text built in processMsg, unchanged.
                intent.putExtra("whitelistT_CGI", mWeblist);

                startActivityForResult(intent, LAUNCH_WLIST);
                break;
            case R.id.camtalk_function_setting_anser_auth_code_layout:
                intent.setClass(CamtalkFunctionSettingAnswerActivity.this,
                        CamtalkFunctionSettingAnswerAuthCodeActivity.class);
                // Values may still be null here if no reply has arrived yet.
                intent.putExtra("auth_code", mAuthCode);
                intent.putExtra("weblist", mWeblist);
                intent.putExtra("number", mNumber);
                intent.putExtra("ip", mIp);
                intent.putExtra("cookie", mCookie);
                intent.putExtra("pawd", mPassword);

                startActivityForResult(intent, LAUNCH_AUTH_CODE);
                break;
            case R.id.camtalk_function_setting_answer_ringing_mode_layout:
                intent.setClass(CamtalkFunctionSettingAnswerActivity.this,
                        CamtalkFunctionSettingAnswerRingingModeActivity.class);
                // Only the option comes back in onActivityResult; start, stop and camera_enable
                // keep their loaded values.
                intent.putExtra("option", rmOption);
                intent.putExtra("start", rmStart);
                intent.putExtra("stop", rmStop);
                intent.putExtra("camera_enable", rmCameraEnable);

                intent.putExtra("number", mNumber);
                intent.putExtra("ip", mIp);
                intent.putExtra("cookie", mCookie);
                intent.putExtra("pawd", mPassword);

                startActivityForResult(intent, LAUNCH_RINGING_MODE);
                break;
            case R.id.camtalk_function_setting_answer_ringing_tone_layout:
                intent.setClass(CamtalkFunctionSettingAnswerActivity.this,
                        CamtalkFunctionSettingAnswerRingingToneActivity.class);
                intent.putExtra("ringtone", rsRingtone);
                intent.putExtra("beeptone", rsBeeptone);

                intent.putExtra("number", mNumber);
                intent.putExtra("ip", mIp);
                intent.putExtra("cookie", mCookie);
                intent.putExtra("pawd", mPassword);

                startActivityForResult(intent, LAUNCH_RINGING_TONE);
                break;
            }
        }
    };

    /**
     * Toggling the video box sends the whole ring-mode setting at once, resending the option,
     * start and stop values already held.
     */
    private View.OnClickListener chkboxClickListener = new View.OnClickListener() {
        private Toast t;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.camtalk_function_setting_answer_video_open_chkbox:
                showWaitProgressDialog();

                // Checked maps to "0" and unchecked to "1", the same mapping the reply handlers
                // use when they set the box.
                if (video_open_chkbox.isChecked()) {
                    video_open_chkbox.setChecked(true);
                    rmCameraEnable = "0";
                } else {
                    video_open_chkbox.setChecked(false);
                    rmCameraEnable = "1";
                }

                // The DCN reply arrives in processMsg, where an "ackset" needs no view update but
                // still hides the wait dialog.
                if (mIp == null) {
                    mRequestId = Freepp.http_kit.sendMessage(
                            mNumber,
                            CamtalkDcnUtil.setDcnRingmodeSetting(mPassword, rmOption, rmStart, rmStop, rmCameraEnable));
                } else {
                    // The set request gets one response, so the first onResponse call hides the
                    // dialog.
                    response_number = 1;
                    response_counter = 1;

                    mCamtalkCgiUtil.setRingmodeSetting(rmOption, rmStart, rmStop, rmCameraEnable);
                }
                break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other result codes leave every field unchanged; with RESULT_OK the returned intent is
        // expected to carry extras.
        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            switch (requestCode) {
            case LAUNCH_WLIST:
                // The count text and the edited whitelist JSON come back separately; mWeblist
                // takes the edited text for the next launch.
                wlist_num_data.setText(bundle.getString("List_number"));
                mWeblist = bundle.getString("EditedWlist");
                break;
            case LAUNCH_AUTH_CODE:
                mAuthCode = bundle.getString("mAuthCode");
                auth_code_data.setText(mAuthCode);
                break;
            case LAUNCH_RINGING_MODE:
                // Only the option is read back, so the stored start and stop times stay as loaded.
                rmOption = bundle.getString("rmOption");
                answer_ringing_mode_data.setText(getRingingModeStringResourceID(rmOption));
                break;
            case LAUNCH_RINGING_TONE:
                // Only the ringtone is read back; rsBeeptone keeps its loaded value.
                rsRingtone = bundle.getString("rsRingtone");
                answer_ringing_tone_data.setText(getRingingToneStringResourceID(rsRingtone));
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the CGI path, a cookie changed while this screen was in the background is picked up
        // here, and later sub-activity launches pass the new value.
        if (mIp != null) {
            // Activity onResume, if the shared cookie changed, take the new one
            if (mCookie == null || !mCookie.equals(CamtalkCgiUtil.getCookie())) {
                mCookie = CamtalkCgiUtil.getCookie();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the DCN-only setup in onCreate: the timer is stopped and both listeners are
        // removed.
        if (mIp == null) {
            if (mWaitTimeNoticeThread != null) {
                mWaitTimeNoticeThread.stop();
            }
            ProcessGetMessageResults.getInstance().unRegisterListener("DCN", this);
            HttpCallbackManager.getInstance().unReisterUIListener(this);
        }
    }

    /**
     * Result 0 means the message was sent; the dialog stays up and the 20-second wait begins.
     * -9999 shows the DCN failure dialog, and any other code shows an unknown-error toast. Both
     * end the wait.
     */
    @Override
    public void callBackUIListener(ReqResponse reqResponse) {
        // Results for other requests, such as those from another screen sharing the manager, are
        // ignored.
        if (reqResponse.getRequestId().equals(mRequestId)) {
            switch (reqResponse.getResultCode()) {
            case 0:
                mWaitTimeNoticeThread.start();
                break;
            case -9999:
                hideWaitProgressDialog();
                CamtalkDcnUtil.showDcnRequestFailDialog(this);
                break;
            default:
                hideWaitProgressDialog();
                Toast.makeText(this, getString(R.string.ERROR_CODE_UNKNOWN), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    /**
     * A DCN reply is parsed on the UI thread. Replies from other devices are dropped, error codes
     * choose a dialog or toast, and on success each module present in the data updates its fields
     * and views.
     */
    @Override
    public void processMsg(String type, PushMessage msg) {

        if (msg == null) {
            Print.i(TAG, "onReceivedMLG : msg is null");
            return;
        } else if (isFinishing()) {
            Print.d(TAG, "IsFinish bug recive handleMessage");
            return;
        } else if ("DCN".equals(type)) {
            Print.i(TAG, "processMsg : msg is not null");
            // Kept in a field so the Runnable below can read it on the UI thread.
            mDCN = (DCN) msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // A reply from a different device is ignored and leaves the wait dialog and
                    // timer running.
                    if (!mNumber.equals(mDCN.srcm)) {
                        return;
                    }

                    // Stopping the timer here means the retry dialog cannot appear after a reply
                    // has arrived, whatever its error code.
                    mWaitTimeNoticeThread.stop();

                    // Only "0" leads to parsing; "300003", "9998" and any other code each get
                    // their own dialog or toast, and the wait dialog is hidden after every branch.
                    if ("1007".equals(mDCN.error)) {
                        Toast.makeText(getApplicationContext(), "DCN parameter error (1007)", Toast.LENGTH_LONG).show();
                    } else if ("0".equals(mDCN.error)) {
                        if (mWaitTimeNoticeThread != null) {
                            mWaitTimeNoticeThread.stop();
                        }

                        try {
                            // Each key in the data holds a module's JSON as a string, which is why
                            // each module is fetched with getString and parsed again.
                            JSONObject jo = new JSONObject(mDCN.data);

                            // pickup_choice is read first so that the mode check below already
                            // uses the mode from this same message.
                            if (jo.has("pickup_choice")
                                    && "ackget".equals(mDCN.cmd)) {
                                JSONObject dcnModuleData = new JSONObject(jo.getString("pickup_choice"));
                                pickup_mode = Integer.valueOf(dcnModuleData.getString("option"));
                                setupPickupModeView(pickup_mode);
                            }

                            // Modes 1 and 2 read only the auth and whitelist modules; any other
                            // mode reads only the two ring modules, even if more are present.
                            if (pickup_mode == 1 || pickup_mode == 2) {
                                if (jo.has("ch_auth")) {
                                    JSONObject dcnModuleData = new JSONObject(jo.getString("ch_auth"));
                                    if ("ackget".equals(mDCN.cmd)) {
                                        mAuthCode = dcnModuleData.getString("auth_code");
                                        auth_code_data.setText(mAuthCode);
                                    }
                                }

                                if (jo.has("wblist")) {
                                    JSONObject dcnModuleData = new JSONObject(jo.getString("wblist"));
                                    if ("ackget".equals(mDCN.cmd)) {
                                        // The device sends whitelistT as one comma-separated
                                        // string. For {"whitelistT":"111,222"} the replacements
                                        // give {"whitelistT":[{"number":"111"},{"number":"222"}]},
                                        // and {"whitelistT":""} becomes {"whitelistT":[]}. They
                                        // assume whitelistT is the object's only key and that its
                                        // numbers hold no colon, comma or brace.
                                        mWeblist = dcnModuleData.toString();
                                        // rewrite the comma-separated whitelist string into a JSON array
                                        if (dcnModuleData.getString("whitelistT").equals("")) {
                                            mWeblist = mWeblist.replace(":\"", ":[");
                                            mWeblist = mWeblist.replace("\"}", "]}");
                                        } else {
                                            mWeblist = mWeblist.replace(":", ":[{\"number\":");
                                            mWeblist = mWeblist.replace("}", "}]}");
                                            mWeblist = mWeblist.replace(",", "\"},{\"number\":\"");
                                        }
                                        // The rewritten text is parsed again only to count entries
                                        // for the display, e.g. 2 in the example above.
                                        JSONObject dcnModuleData1 = new JSONObject(mWeblist);
                                        wlist_num_data.setText(Integer.toString(dcnModuleData1.getJSONArray("whitelistT")
                                                .length()));
                                    }
                                }
                            } else {
                                if (jo.has("ringmode_setting")) {
                                    JSONObject dcnModuleData = new JSONObject(
                                            jo.getString("ringmode_setting"));
                                    if ("ackget".equals(mDCN.cmd)) {
                                        rmOption = dcnModuleData.getString("option");
                                        rmStart = dcnModuleData.getString("start");
                                        rmStop = dcnModuleData.getString("stop");
                                        rmCameraEnable = dcnModuleData.getString("camera_enable");
                                        // "0" checks the box, matching what chkboxClickListener
                                        // sends when the box is checked.
                                        if (rmCameraEnable.equals("0")) {
                                            video_open_chkbox.setChecked(true);
                                        } else {
                                            video_open_chkbox.setChecked(false);
                                        }

                                        answer_ringing_mode_data.setText(getRingingModeStringResourceID(rmOption));
                                    } else if ("ackset".equals(mDCN.cmd)) {
                                        // nothing
                                    }
                                }

                                if (jo.has("ringbeep_select")) {
                                    JSONObject dcnModuleData = new JSONObject(
                                            jo.getString("ringbeep_select"));
                                    if ("ackget".equals(mDCN.cmd)) {
                                        rsRingtone = dcnModuleData.getString("ringtone");
                                        rsBeeptone = dcnModuleData.getString("beeptone");
                                        answer_ringing_tone_data.setText(getRingingToneStringResourceID(rsRingtone));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "DCN data convert to JSONObject fail",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else if ("300003".equals(mDCN.error)) {
                        CamtalkCgiUtil.showCookieTimeoutDialog(CamtalkFunctionSettingAnswerActivity.this, mNumber, mIp);
                    } else if ("9998".equals(mDCN.error)) {
                        CamtalkCgiUtil
                                .showOtaUpgradeDialogToDeviceInfo(CamtalkFunctionSettingAnswerActivity.this, mNumber, mIp);
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN) + "(" + mDCN.error
                                        + ")", Toast.LENGTH_SHORT).show();
                    }

                    // Runs for every error code that gets this far, so the dialog never stays up
                    // after a matching reply.
                    hideWaitProgressDialog();
                }
            });
        }
    }

    /**
     * List deliveries are not handled; DCN replies are handled one at a time in processMsg.
     */
    @Override
    public void processMsgs(String type, List<PushMessage> msgs) {
        // not used...
    }

    /**
     * Each direct CGI response first passes the finishing, failure and header checks; then the
     * JSON is applied according to requestType. In every case except finishing, it then takes part
     * in the counter check that decides when to hide the wait dialog.
     */
    @Override
    public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
        if (isFinishing()) {
            Print.w(TAG, "this activity was finish, so onResponse return;");
            return;
        } else if (response.exception != null || 200 != response.httpResponseCode) {
            ReLoading();
            Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK, Toast.LENGTH_SHORT).show();
        } else {
            // A missing header counts as an empty value, and the first value is lowered with
            // Locale.US so that "TRUE" and "true" match alike.
            List<String> timeoutStrs = response.httpReqponseHeader.get("x-camtalk-session-timeout");
            String timeoutStr = (timeoutStrs == null ? "" : timeoutStrs.get(0).toLowerCase(Locale.US));

            List<String> upgradeStrs = response.httpReqponseHeader.get("x-camtalk-ota-upgrade");
            String upgradeStr = (upgradeStrs == null ? "" : upgradeStrs.get(0).toLowerCase(Locale.US));

            // A session timeout clears the util's cookie and shows the timeout dialog without
            // parsing the body; the upgrade header is checked only when the session has not timed
            // out.
            if ("true".equals(timeoutStr)) {
                mCamtalkCgiUtil.setCookie(null);
                CamtalkCgiUtil.showCookieTimeoutDialog(CamtalkFunctionSettingAnswerActivity.this, mNumber, mIp);
            } else if ("true".equals(upgradeStr)) {
                CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(CamtalkFunctionSettingAnswerActivity.this, mNumber, mIp);
            } else {
                try {
                    JSONObject jo = new JSONObject(response.content);
                    // The request types handled are 1 (body shown raw in a dialog), 2 (auth code
                    // and whitelist), 15 (pickup choice), 16 (ring mode) and 20 (ring and beep
                    // tones); any other type is parsed and otherwise ignored.
                    switch (response.requestType) {
                    case 1:
                        showResponseDialog(jo.toString());
                        break;
                    case 2:
                        mAuthCode = jo.getString("auth_code");
                        // mWeblist keeps the whole object, auth_code included, because that is the
                        // form the sub-activities receive.
                        mWlist = jo.getJSONArray("whitelistT").toString();
                        mWeblist = jo.toString();
                        wlist_num_data.setText(Integer.toString(jo.getJSONArray("whitelistT").length()));
                        auth_code_data.setText(mAuthCode);
                        break;
                    case 15:
                        pickup_mode = Integer.valueOf(jo.getString("option"));
                        setupPickupModeView(pickup_mode);

                        // The follow-up requests are chained from the pickup reply, and
                        // response_number is raised before the counter check at the end of this
                        // call.
                        if (pickup_mode == 1 || pickup_mode == 2) {
                            response_number = 2;
                            mCamtalkCgiUtil.getWebList();
                        } else {
                            response_number = 3;
                            mCamtalkCgiUtil.getRingmodeSetting();
                            mCamtalkCgiUtil.getRingbeepSelect();
                        }
                        break;
                    case 16:
                        rmOption = jo.getString("option");
                        rmStart = jo.getString("start");
                        rmStop = jo.getString("stop");
                        rmCameraEnable = jo.getString("camera_enable");
                        if (rmCameraEnable.equals("0")) {
                            video_open_chkbox.setChecked(true);
                        } else {
                            video_open_chkbox.setChecked(false);
                        }
                        answer_ringing_mode_data.setText(getRingingModeStringResourceID(rmOption));
                        break;
                    case 20:
                        rsBeeptone = jo.getString("beeptone");
                        rsRingtone = jo.getString("ringtone");
                        answer_ringing_tone_data.setText(getRingingToneStringResourceID(rsRingtone));
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Mode 1 or 2: after type 15, counter 1 differs from number 2, so it becomes 2, and the
        // whitelist reply then matches and hides the dialog. Mode 3: after type 15 the counter
        // goes to 2, the first ring reply moves it to 3, and the second reply hides the dialog.
        if (response_counter == response_number) {
            hideWaitProgressDialog();
        } else {
            response_counter++;
        }
    }

    /**
     * One dialog is created lazily and reused. It cannot be cancelled, so it stays until a reply,
     * timeout or error branch hides it.
     */
    private void showWaitProgressDialog() {
        if (mWaitProgressDialog == null) {
            mWaitProgressDialog = new ProgressDialog(this);
            mWaitProgressDialog.setCancelable(false);
            mWaitProgressDialog.setCanceledOnTouchOutside(false);
            mWaitProgressDialog.setMessage(getString(R.string.CAMTALK_STR_LOADING));
        }
        mWaitProgressDialog.show();
    }

    private void hideWaitProgressDialog() {
        if (mWaitProgressDialog != null)
            mWaitProgressDialog.dismiss();
    }

    /**
     * A ProgressDialog is reused here to show raw response text, and unlike the wait dialog the
     * user can dismiss it.
     */
    private void showResponseDialog(String response) {
        if (mCgiResponseDialog == null) {
            mCgiResponseDialog = new ProgressDialog(this);
            mCgiResponseDialog.setCancelable(true);
            mCgiResponseDialog.setCanceledOnTouchOutside(true);
        }

        mCgiResponseDialog.setMessage(response);
        mCgiResponseDialog.show();
    }

    /**
     * Retry resends the same initial request as onCreate and resets the counters, so a fresh
     * pickup reply drives the chain again. Cancel only closes the dialog and leaves whatever was
     * already loaded.
     */
    private void ReLoading() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CamtalkFunctionSettingAnswerActivity.this);
        builder.setMessage(R.string.CAMTALK_STR_LOAD_FAILURE);
        builder.setPositiveButton(R.string.CAMTALK_STR_LOAD_RETRY, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // request camtalk
                showWaitProgressDialog();

                if (mIp == null) {
                    mRequestId = Freepp.http_kit.sendMessage(
                            mNumber,
                            CamtalkDcnUtil.getDcn(mPassword, "pickup_choice", "ch_auth",
                                    "wblist", "ringmode_setting",
                                    "ringbeep_select"));
                } else {
                    response_number = 1;
                    response_counter = 1;

                    mCamtalkCgiUtil.pickupChoice();
                }

                dialog.cancel();
            }
        });

        builder.setNegativeButton(R.string.CAMTALK_STR_LOAD_CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

}
