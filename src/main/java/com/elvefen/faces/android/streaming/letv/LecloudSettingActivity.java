/*
 * Sets up a device's live stream. On creation the activity registers for HTTP UI callbacks and
 * reads the device name, IP and ID from its launching intent. It builds push and play URLs by
 * appending the device ID to the constant bases, then pushes a SetYoutubeParams command to the
 * device. callBackUIListener accepts only the reply whose tag matches the latest command id. On
 * success the stream is recorded with DeviceManager, saved to the device database and the
 * device-detail screen is opened; otherwise the same command is resent. The listener is
 * unregistered in onDestroy.
 */
package com.elvefen.faces.android.streaming.letv;

import android.content.Intent;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;
import android.widget.TextView;

import com.elvefen.faces.android.db.nimdao.DeviceDataDao;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.SetYoutubeParams;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.ui.NavigatorBroadcast;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.Print;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LecloudSettingActivity extends BaseActivity implements NIMHttpUICallbackListener {

    private static final String TAG = LecloudSettingActivity.class.getSimpleName();

    private CustomTabsClient mCustomTabsClient;
    private CustomTabsServiceConnection mCustomTabsServiceConnection;

    private TextView mTvErrorMsg;
    private TextView mTvHintMsg;

    // streaming param
    private String LECLOUD_PUSH_URL_DEVICE;
    private String LECLOUD_PLAY_URL;
    private String LECLOUD_PUSH_URL;

    // device info
    private String deviceName;
    private String deviceIp;
    private String deviceID;

    // status param
    private boolean isSetUrlError = false;

    // request flag
    private int mCurrentRequestId;

    // handler message
    public static final int MSG_GET_INFO = 0;
    public static final int MSG_SET_INFO = 1;
    public static final int MSG_SHOW_ERROR_DIALOG = 2;
    public static final int MSG_LOAD_WEB = 3;
    public static final int MSG_ENABLE_SUCCESS = 4;
    public static final int MSG_RETRY_TRANSIT = 5;
    public static final int MSG_RETRIEVE_FINISHED = 6;
    public static final int MSG_GET_STREAMING_STATUS_AUTH_ERROR = 7;
    public static final int MSG_GET_BROADCAST_STATUS_AUTH_ERROR = 8;
    public static final int MSG_SET_URL_ERROR = 9;
    public static final int MSG_RETRY_GET_STREAMING_STATUS = 10;
    public static final int MSG_RETRY_GET_BROADCAST_STATUS = 11;

    private static final int RC_SIGN_IN_CODE = 9001;
    private static final int RC_GET_STREAMING_STATUS = 9002;
    private static final int RC_GET_BROADCAST_STATUS = 9003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering before the command is pushed means the reply cannot arrive before a listener
        // exists; onDestroy removes it.
        NIMHttpCallbackManager.getInstance().registUIListener(this);
        // Must run before DeviceRequest, which reads deviceIp and LECLOUD_PUSH_URL_DEVICE; with a
        // null intent both stay null and the command is built with nulls.
        getBundle();
        DeviceRequest();
    }

    /**
     * Stores the id returned for the pushed command so callBackUIListener can match the reply by
     * tag; each call replaces the id, so replies to earlier commands are then dropped.
     */
    private void DeviceRequest() {
        mCurrentRequestId = CommandManager.getInstance().pushCommand(
                new SetYoutubeParams(deviceIp, "0", LECLOUD_PUSH_URL_DEVICE, "4096", "0", "0"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Print.d(TAG, "onDestroy");
        NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
    }

    private void getBundle() {
        if (getIntent() != null) {
            deviceName = getIntent().getStringExtra("key.device.name");
            deviceIp = getIntent().getStringExtra("key.device.ip");
            deviceID = getIntent().getStringExtra("key.device.id");
            String currentDateString = DateUtil.getCurrentFormatString();
            String str = deviceID + currentDateString + "YOUR_LECLOUD_PUSH_KEY";
            MD5Utils.getPwd(str);
            // The device URL adds a query part after the ID, while LECLOUD_PUSH_URL is the bare
            // base plus ID; for an ID "cam01" it is the push base followed by "cam01". A null ID
            // is concatenated as the text "null".
            LECLOUD_PUSH_URL_DEVICE = LecloudStreamingConsts.LECLOUD_PUSH_URL + deviceID + "?YOUR_LECLOUD_PUSH_KEY";
            LECLOUD_PUSH_URL = LecloudStreamingConsts.LECLOUD_PUSH_URL + deviceID;
            LECLOUD_PLAY_URL = LecloudStreamingConsts.LECLOUD_PLAY_URL + deviceID;
        }

    }

    @Override
    public void callBackUIListener(NIMReqResponse reqResponse) {
        // Null responses are ignored.
        if (reqResponse == null) return;

        Print.d(TAG, "reqResponse.getTag() : " + reqResponse.getTag());
        // Drops any reply not tagged with the id of the most recent command, including replies to
        // superseded sends.
        if (mCurrentRequestId != reqResponse.getTag()) return;

        int iRequestID = Integer.valueOf(reqResponse.getRequestId());
        Print.d(TAG, "tag : " + reqResponse.getTag());
        // Only TYPE_SET_YOUTUBE_PARAMS is handled; other request types fall through.
        switch (iRequestID) {
            case HttpUiMessage.TYPE_SET_YOUTUBE_PARAMS:
                handleSetYoutubeParamsResult(reqResponse);
                break;
        }
    }

    private void handleSetYoutubeParamsResult(NIMReqResponse reqResponse){
        try{
            JSONObject jObj = new JSONObject(reqResponse.getJsonValue());
            String result = jObj.getString("result");
            Print.d(TAG, "result : " + result);
            if("success".equals(result)) {
                // After a failure, the first success clears the flag and sends once more, so only
                // a success with the flag clear saves and navigates. Example: fail, success,
                // success leads to navigation on the third reply.
                if(isSetUrlError){
                    isSetUrlError = false;
                    // Set youtube params to Device.
                    mCurrentRequestId = CommandManager.getInstance().pushCommand(
                            new SetYoutubeParams(deviceIp, "0", LECLOUD_PUSH_URL_DEVICE, "4096", "0", "0"));
                } else {
                    DeviceManager.getInstance().requestSetDevLiveStream(LECLOUD_PLAY_URL, LECLOUD_PUSH_URL, deviceID, "", true);
                    // The database write comes before startDetailActivity because that call
                    // finishes this activity.
                    insertDataToDB();
                    startDetailActivity();
                }
            } else {
                // The same parameters are re-sent; the flag also changes how the next matching
                // success is handled.
                isSetUrlError = true;
                // The resend replaces mCurrentRequestId, so only its reply is acted on.
                DeviceRequest();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            // A missing "result" key or unparsable JSON lands here; the flag is set but nothing is
            // resent.
            isSetUrlError = true;
        }
    }

    /**
     * Rows are keyed by deviceID and store the push URL without its query part.
     */
    private void insertDataToDB(){
        Map<DeviceDataDao.KeyEnum, String> valueMap = new HashMap<>();
        valueMap.put(DeviceDataDao.KeyEnum.STREAM_NAME, deviceName);
        valueMap.put(DeviceDataDao.KeyEnum.STREAM_ADDRESS, LECLOUD_PUSH_URL);
        valueMap.put(DeviceDataDao.KeyEnum.STREAM_BOUND_ID, deviceID);
        DeviceManager.getInstance().getDeviceDataDao().insertData(deviceID, valueMap);
    }

    private void startDetailActivity(){
        // Reuses the launching intent, so its device extras reach MainActivity; only the target
        // class, action and task flag change.
        Intent intent = getIntent();
        intent.setClass(LecloudSettingActivity.this, MainActivity.class);
        intent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_DEVICE_DETAIL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

}
