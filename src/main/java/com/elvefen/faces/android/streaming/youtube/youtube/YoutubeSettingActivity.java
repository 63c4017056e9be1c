/*
 * Walks a user through turning a device into a YouTube live source: Google sign-in, creating and
 * binding a broadcast and stream, sending the stream URL to the device, then moving the broadcast
 * through its states until it is finished. Work is split between worker threads, which call
 * YoutubeManager and report back by posting what codes to mHandler, and the handler's thread,
 * which shows dialogs and starts the next step. State shared across steps lives in the
 * YoutubeManager singleton's data (device fields, stream address and name, testing flag) and in
 * isSetUrlError and mCurrentRequestId. Error dialogs map each what code back to a retry action
 * through executeActionByMsgWhat.
 */
package com.elvefen.faces.android.streaming.youtube.youtube;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.db.nimdao.DeviceDataDao;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.SetYoutubeParams;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.sso.google.GoogleAccountManager;
import com.elvefen.faces.android.streaming.youtube.YoutubeManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.ui.NavigatorBroadcast;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class YoutubeSettingActivity extends BaseActivity implements View.OnClickListener, NIMHttpUICallbackListener {

    private static final String TAG = YoutubeSettingActivity.class.getSimpleName();

    private static final String LIVE_STREAMING_SIGNUP_URL = "https://www.youtube.com/live_streaming_signup";

    /**
     * Google Sign in related.
     */
    private static final int RC_SIGN_IN_CODE = 9001;
    /**
     * The two status request codes let onActivityResult tell which status check to repeat after
     * the user resolves an auth error.
     */
    private static final int RC_GET_STREAMING_STATUS_CODE = 9002;
    private static final int RC_GET_BROADCAST_STATUS_CODE = 9003;

    /**
     * The MSG_ values serve twice: as what codes for mHandler and as keys for the retry action in
     * executeActionByMsgWhat.
     */
    public final static int MSG_INITIAL_YOUTUBE = 0;
    public final static int MSG_SET_YOUTUBE_PARAMS = 1;
    public final static int MSG_SHOW_ERROR_DIALOG = 2;
    public final static int MSG_LOAD_WEB = 3;
    public final static int MSG_ENABLE_SUCCESS = 4;
    public final static int MSG_RETRY_TRANSIT = 5;
    public final static int MSG_RETRIEVE_FINISHED = 6;
    public final static int MSG_GET_STREAMING_STATUS_AUTH_ERROR = 7;
    public final static int MSG_GET_BROADCAST_STATUS_AUTH_ERROR = 8;
    public final static int MSG_SET_URL_ERROR = 9;
    public final static int MSG_RETRY_GET_STREAMING_STATUS = 10;
    public final static int MSG_RETRY_GET_BROADCAST_STATUS = 11;

    /**
     * Set when the device rejects the stream URL or its reply can't be parsed; the next successful
     * reply then triggers one more setYoutubeParam("0") before the status check starts.
     */
    private boolean isSetUrlError = false;

    /**
     * Id returned by CommandManager for the last pushed command; callBackUIListener ignores
     * responses whose tag differs.
     */
    private int mCurrentRequestId;
    private CustomTabsClient mCustomTabsClient;
    private CustomTabsServiceConnection mCustomTabsServiceConnection;

    private TextView mTvHintMsg;
    private TextView mTvErrorMsg;

    /**
     * Created as a field while the activity is constructed, so it runs messages on the main
     * thread; worker threads post here instead of touching views.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Print.d(TAG, "msg what : " + msg.what);
            switch (msg.what) {

                case MSG_INITIAL_YOUTUBE:
                    // The progress dialog stays up through the whole chain and is hidden by the
                    // error dialogs, the auth handler or MSG_RETRIEVE_FINISHED.
                    showProDlg(null);
                    // initYoutube makes three YoutubeManager calls in sequence and runs on a
                    // worker thread to keep them off the handler's thread.
                    new Thread() {

                        @Override
                        public void run() {
                            initYoutube();
                        }
                    }.start();
                    break;

                case MSG_SET_YOUTUBE_PARAMS:
                    // Reached only after insertLiveBroadcast, insertLiveStream and bindBroadcast
                    // have each returned NORMAL.
                    setYoutubeParam("0");
                    break;

                case MSG_ENABLE_SUCCESS:
                    // Flips the testing flag and checks the opposite state: if the flag was true
                    // it becomes false and "testing" is checked; if false it becomes true and
                    // "live" is checked.
                    if (YoutubeManager.getInstance().getYoutubeData().isTestingStatus()) {
                        YoutubeManager.getInstance().getYoutubeData().setTestingStatus(false);
                        getYoutubeBroadcastStatus("testing");
                    } else {
                        YoutubeManager.getInstance().getYoutubeData().setTestingStatus(true);
                        getYoutubeBroadcastStatus("live");
                    }
                    break;

                case MSG_LOAD_WEB:
                    showErrorDialog(MSG_LOAD_WEB, getString(R.string.STRID_086_003), getString(R.string.STRID_086_004), false);
                    break;

                case MSG_RETRY_TRANSIT:
                case MSG_RETRY_GET_STREAMING_STATUS:
                case MSG_RETRY_GET_BROADCAST_STATUS:
                case MSG_SET_URL_ERROR:
                    // These four carry a message string built by sendErrorMsg and re-show the
                    // progress dialog when the user retries.
                    showErrorDialog(msg.what, msg.obj, true);
                    break;

                case MSG_SHOW_ERROR_DIALOG:
                    // Retrying this one goes back to Google sign-in, so no progress dialog is
                    // shown on confirm.
                    showErrorDialog(msg.what, msg.obj, false);
                    break;
                case MSG_RETRIEVE_FINISHED:
                    hideProDlg();
                    // Broadcast status returned FINISH; the handler hides the progress dialog and
                    // hands over to MainActivity.
                    startDetailActivity();
                    break;
                case MSG_GET_STREAMING_STATUS_AUTH_ERROR:
                    // Sent with sendEmptyMessage, so msg.obj is null here.
                    handleAuthErrorByRequestCode(msg.obj, RC_GET_STREAMING_STATUS_CODE);
                    break;
                case MSG_GET_BROADCAST_STATUS_AUTH_ERROR:
                    handleAuthErrorByRequestCode(msg.obj, RC_GET_BROADCAST_STATUS_CODE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findViews must run before getBundle, because getBundle calls setTvHintLayout, which uses
        // the two text views it assigns.
        setContentView(R.layout.activity_youtube_setting);

        findViews();

        // Registering here lets callBackUIListener receive command responses; onDestroy
        // unregisters it.
        NIMHttpCallbackManager.getInstance().registUIListener(this);

        getBundle();

        initCustomTab();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Print.d(TAG, "onResume");

    }

    @Override
    protected void onPause() {
        super.onPause();
        Print.d(TAG, "onPause");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Print.d(TAG, "onDestroy");
        // Releases the Custom Tabs binding made in initCustomTab during onCreate.
        unbindService(mCustomTabsServiceConnection);
        NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_back:
                onBackPressed();
                break;

            case R.id.btn_next:
                // The next button is the single entry point of the whole setup chain.
                checkAccount();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Print.d(TAG, "requestCode : " + requestCode + " resultCode " + resultCode);

        // Sign-in results go to handleSigninResult whatever the resultCode; the two status codes
        // instead check resultCode.
        if (requestCode == RC_SIGN_IN_CODE) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Print.d(TAG, "Does get auth success? " + (result != null && result.getStatus().isSuccess()));
            handleSigninResult(result);
        } else if (requestCode == RC_GET_STREAMING_STATUS_CODE) {

            if (resultCode == RESULT_OK) {
                // The user resolved the auth problem, so the streaming status check is repeated
                // from the start.
                getYoutubeStreamingStatus();
            } else {
                // On cancel nothing is retried and the progress dialog stays hidden, leaving the
                // screen idle until the user presses next again.
                Print.w(TAG, "Get streaming status failed.");
            }

        } else if (requestCode == RC_GET_BROADCAST_STATUS_CODE) {

            if (resultCode == RESULT_OK) {
                // Reuses the status stored in YoutubeManager rather than the testing flag, because
                // the flag was already toggled before this check.
                getYoutubeBroadcastStatus(YoutubeManager.getInstance().getCheckStatus());
            } else {
                Print.w(TAG, "Get broadcast status failed.");
            }
        }

    }

    private void findViews() {

        RelativeLayout title_rv = (RelativeLayout)findViewById(R.id.rl_title_bar);
        // Title bar and both buttons share the theme colour from ThemeUtils.
        title_rv.setBackgroundColor(ThemeUtils.getColorByIndex());

        ImageButton back_btn = (ImageButton)findViewById(R.id.btn_back);
        Button next_btn = (Button)findViewById(R.id.btn_next);

        back_btn.setBackgroundColor(ThemeUtils.getColorByIndex());
        next_btn.setBackgroundColor(ThemeUtils.getColorByIndex());

        TextView title_txv = (TextView)findViewById(R.id.tv_title);
        title_txv.setText(R.string.STRID_086_001);

        back_btn.setOnClickListener(this);
        next_btn.setOnClickListener(this);

        mTvErrorMsg = (TextView)findViewById(R.id.tv_error_msg);
        mTvHintMsg = (TextView)findViewById(R.id.tv_hint);

    }

    /**
     * Copies the caller's device extras into the shared YoutubeData, where later steps and
     * startDetailActivity read them.
     */
    private void getBundle() {
        if (getIntent() != null) {
            YoutubeManager.getInstance().getYoutubeData().setDeviceName(getIntent().getStringExtra("key.device.name"));
            YoutubeManager.getInstance().getYoutubeData().setDeviceIP(getIntent().getStringExtra("key.device.ip"));
            YoutubeManager.getInstance().getYoutubeData().setDeviceId(getIntent().getStringExtra("key.device.id"));

            // A device named "Cam1" gets the title "Cam1_live"; a missing name extra gives
            // "null_live" through string concatenation.
            YoutubeManager.getInstance().getYoutubeData().setBroadcastTitle(YoutubeManager.getInstance().getYoutubeData().getDeviceName() + "_live");

            Print.d(TAG, "The device name is : " + YoutubeManager.getInstance().getYoutubeData().getDeviceName());
            Print.d(TAG, "The broadcast title is " + YoutubeManager.getInstance().getYoutubeData().getBroadcastTitle());

            // The extra defaults to true, so the error message is shown unless the caller passes
            // false.
            setTvHintLayout(getIntent().getBooleanExtra("key.show.error.msg", true));
        }

    }

    private void setTvHintLayout(boolean isVisible) {

        // Visible case: the hint is placed directly below the error message with no margins and
        // uses the smaller text size. Hidden case: the error view is removed from layout and the
        // hint uses the larger size.
        if (isVisible) {
            mTvErrorMsg.setVisibility(View.VISIBLE);
            mTvHintMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.activity_youtube_setting_text_size));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            params.addRule(RelativeLayout.BELOW, R.id.tv_error_msg);

            mTvHintMsg.setLayoutParams(params);
            mTvHintMsg.invalidate();
        } else {
            mTvErrorMsg.setVisibility(View.GONE);
            mTvHintMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.activity_youtube_setting_text_large_size));
        }

    }

    /**
     * Only logs the stored account; sign-in is started every time, stored account or not.
     */
    private void checkAccount() {

        Print.d(TAG, "account : " + Freepp.getConfig().getString("key.sso.account", ""));
        Print.d(TAG, "account is empty? " + TextUtils.isEmpty(Freepp.getConfig().getString("key.sso.account", "")));

        signinGoogle();
    }

    private void signinGoogle() {
        // The API client is built before asking it for the sign-in intent; the result comes back
        // under RC_SIGN_IN_CODE.
        GoogleAccountManager.getInstance().buildGoogleAPIClient();
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(GoogleAccountManager.getInstance().getGoogleApiClient());
        startActivityForResult(signInIntent, RC_SIGN_IN_CODE);
    }

    private void handleSigninResult(GoogleSignInResult result) {

        // Needs a non-null, successful result with an account; only then is the account name
        // stored and setup started.
        if (result != null && result.isSuccess() && result.getSignInAccount() != null) {
            // Saved under the same key checkAccount logs.
            Freepp.getConfig().put("key.sso.account", result.getSignInAccount().getAccount().name);
            mHandler.sendEmptyMessage(MSG_INITIAL_YOUTUBE);

        } else {
            String title = getString(R.string.STRID_086_007);
            String msg = getString(R.string.STRID_086_008);
            // On failure the user only dismisses the dialog; the flow stops until next is pressed
            // again.
            showAlertDialogWithOK(title, msg, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }

    private void initCustomTab() {
        // The connection callbacks keep mCustomTabsClient in step with the service, and getSession
        // reads it.
        mCustomTabsServiceConnection = new CustomTabsServiceConnection() {

            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                mCustomTabsClient = client;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mCustomTabsClient = null;
            }
        };

        String myPreferedCustomTabsPackage = "com.android.chrome";
        // Binds only to the Chrome package; if that bind fails no client is ever set and
        // getSession keeps returning null.
        CustomTabsClient.bindCustomTabsService(this, myPreferedCustomTabsPackage, mCustomTabsServiceConnection);
    }

    /**
     * Returns null until the Custom Tabs service has connected and set mCustomTabsClient, and
     * again after onServiceDisconnected resets it to null.
     */
    private CustomTabsSession getSession() {
        if (mCustomTabsClient == null) {
            return null;
        }
        return mCustomTabsClient.newSession(new CustomTabsCallback() {

            @Override
            public void onNavigationEvent(int navigationEvent, Bundle extras) {
                super.onNavigationEvent(navigationEvent, extras);
                // Navigation events are only logged.
                Print.d(TAG, "navigationEvent : " + navigationEvent);
            }
        });
    }

    private void loadWeb() {

        // getSession may return null, which the builder accepts; the tab then opens without a
        // session callback.
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(getSession());
        builder.setToolbarColor(getResources().getColor(R.color.theme_color_1));
        builder.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left);
        builder.setExitAnimations(this, R.anim.slide_in_left, R.anim.slide_out_right);

        CustomTabsIntent customTabsIntent = builder.build();

        // Opens the YouTube live streaming sign-up page, offered when insertLiveBroadcast reports
        // NOT_ENABLED.
        Uri address = Uri.parse(LIVE_STREAMING_SIGNUP_URL);
        customTabsIntent.launchUrl(this, address);

    }

    /**
     * obj is a UserRecoverableAuthIOException whose intent lets the user grant access, or null, as
     * the status checks send it: then the Google sign-in, which asks for the YouTube scope, asks for
     * access. The result comes back to onActivityResult under requestCode, which then repeats the
     * matching status check.
     */
    private void handleAuthErrorByRequestCode(Object obj, int requestCode) {
        hideProDlg();
        // Casting null is allowed, so the empty-message case falls through to the sign-in intent.
        UserRecoverableAuthIOException exception = (UserRecoverableAuthIOException)obj;
        Intent intent = exception != null ? exception.getIntent() : Auth.GoogleSignInApi.getSignInIntent(GoogleAccountManager.getInstance().getGoogleApiClient());
        startActivityForResult(intent, requestCode);
    }

    /**
     * Shows an error dialog whose first button finishes the activity and whose
     * second button retries the action belonging to msgWhat.
     */
    private void showErrorDialog(final int msgWhat, String title, Object message, final boolean isShowProDlg) {

        // Any progress dialog is removed first so the error dialog is not hidden behind it.
        hideProDlg();

        String cancelStr = getString(R.string.STRID_086_005);
        String confirmStr = getString(R.string.STRID_000_042);

        // message is cast to String, so callers must pass a String or null; sendErrorMsg and the
        // MSG_LOAD_WEB case both pass strings.
        showAlertDialogWithOKAndCancel(title, (String)message, cancelStr, confirmStr, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                YoutubeSettingActivity.this.finish();
            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The retry branch re-shows the progress dialog removed above, because the retried
                // step runs in the background and ends in another message.
                if (isShowProDlg) {
                    showProDlg(null);
                }
                executeActionByMsgWhat(msgWhat);
            }
        });
    }

    /**
     * Uses a fixed title string; only the MSG_LOAD_WEB case passes its own title.
     */
    private void showErrorDialog(final int msgWhat, Object message, final boolean isShowProDlg) {

        String title = getString(R.string.STRID_086_009);
        showErrorDialog(msgWhat, title, message, isShowProDlg);
    }

    /**
     * Maps the what code of a dismissed error dialog to the step that failed, so retry resumes
     * there rather than at the start.
     */
    private void executeActionByMsgWhat(int msgWhat) {

        switch (msgWhat) {
            case MSG_LOAD_WEB:
                loadWeb();
                break;
            case MSG_RETRY_TRANSIT:
                // transitStatus runs synchronously on its caller's thread, so a retry from the
                // dialog needs a thread of its own, as its other callers already provide.
                new Thread() {

                    @Override
                    public void run() {
                        transitStatus();
                    }

                }.start();
                break;
            case MSG_RETRY_GET_STREAMING_STATUS:
                // This and the broadcast status check start their own threads.
                getYoutubeStreamingStatus();
                break;
            case MSG_RETRY_GET_BROADCAST_STATUS:
                getYoutubeBroadcastStatus(YoutubeManager.getInstance().getCheckStatus());
                break;
            case MSG_SET_URL_ERROR:
                // After a rejected URL the retry sends method "1"; handleSetYoutubeParamsResult
                // then follows a success with another "0" call.
                setYoutubeParam("1");
                break;
            case MSG_SHOW_ERROR_DIALOG:
                signinGoogle();
                break;
            default:
                break;

        }

    }

    /**
     * Packs the text and code into msg.obj as "text(code)"; for an error text "Failed" and code 3
     * the dialog shows "Failed(3)".
     */
    private void sendErrorMsg(int what, String error, int errorCode) {

        Message msg = new Message();
        msg.what = what;
        msg.obj = error + "(" + errorCode + ")";
        mHandler.sendMessage(msg);

    }

    private void sendTransitionErrorMsg() {
        int msgWhat = MSG_RETRY_TRANSIT;
        // The code follows the testing flag as toggled by MSG_ENABLE_SUCCESS, so it reflects the
        // state that transit was aiming at.
        int errorCode = YoutubeManager.getInstance().getYoutubeData().isTestingStatus() ? YoutubeManager.YoutubeErrorCode.TRANSIT_STATUS_TO_TESTING_FAILED : YoutubeManager.YoutubeErrorCode.TRANSIT_STATUS_TO_LIVE_FAILED;
        String error = getString(R.string.STRID_086_010);
        sendErrorMsg(msgWhat, error, errorCode);
    }

    private void sendErrorMsgForGetBroadcastStatusFailed(String broadcastStatus) {
        int msgWhat = MSG_RETRY_GET_BROADCAST_STATUS;
        // Any status other than "testing" is reported with the live status code.
        int errorCode = "testing".equals(broadcastStatus) ? YoutubeManager.YoutubeErrorCode.GET_TESTING_STATUS_FAILED : YoutubeManager.YoutubeErrorCode.GET_LIVE_STATUS_FAILED;
        String error = getString(R.string.STRID_086_010);
        sendErrorMsg(msgWhat, error, errorCode);
    }

    /**
     * Runs on a worker thread. Each YoutubeManager call runs only if the previous one returned
     * NORMAL, so the first failure picks the error code shown.
     */
    private void initYoutube() {

        // init broadcast
        YoutubeManager.Error error = null;

        // The broadcast is created unlisted, with the title set in getBundle.
        error = YoutubeManager.getInstance().insertLiveBroadcast(YoutubeManager.getInstance().getYoutubeData().getBroadcastTitle(), "unlisted",
                "id,snippet,contentDetails,status");
        if (error == YoutubeManager.Error.NORMAL) {
            // init stream
            error = YoutubeManager.getInstance().insertLiveStream("StreamTitle", "720p", "rtmp", "id,snippet,cdn,contentDetails,status");
            if (error == YoutubeManager.Error.NORMAL) {

                // bind broadcast to stream
                error = YoutubeManager.getInstance().bindBroadcast("id,snippet,contentDetails,status");
                if (error == YoutubeManager.Error.NORMAL) {
                    mHandler.sendEmptyMessage(MSG_SET_YOUTUBE_PARAMS);
                } else {
                    sendErrorMsg(MSG_SHOW_ERROR_DIALOG, getString(R.string.STRID_086_010), YoutubeManager.YoutubeErrorCode.BIND_BROADCAST_STREAM_FAILED);
                }
            } else {
                sendErrorMsg(MSG_SHOW_ERROR_DIALOG, getString(R.string.STRID_086_010), YoutubeManager.YoutubeErrorCode.INSERT_STREAM_FAILED);
            }

        } else if (error == YoutubeManager.Error.NOT_ENABLED) {
            mHandler.sendEmptyMessage(MSG_LOAD_WEB);
        } else {
            sendErrorMsg(MSG_SHOW_ERROR_DIALOG, getString(R.string.STRID_086_010), YoutubeManager.YoutubeErrorCode.INSERT_BROADCAST_FAILED);
        }
    }

    private void getYoutubeStreamingStatus() {

        new Thread() {

            @Override
            public void run() {
                try {
                    // NORMAL moves on to transitStatus on this same worker thread; AUTH_EXCETION
                    // asks the user to resolve access; anything else or a thrown exception gives a
                    // retryable error.
                    YoutubeManager.Error status = YoutubeManager.getInstance().getCurrentStreamingStatus(null);
                    if (status == YoutubeManager.Error.NORMAL) {
                        transitStatus();
                    } else if (status == YoutubeManager.Error.AUTH_EXCETION) {
                        mHandler.sendEmptyMessage(MSG_GET_STREAMING_STATUS_AUTH_ERROR);
                    } else {
                        sendErrorMsg(MSG_RETRY_GET_STREAMING_STATUS, getString(R.string.STRID_086_010), YoutubeManager.YoutubeErrorCode.GET_STREAM_STATUS_FAILED);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sendErrorMsg(MSG_RETRY_GET_STREAMING_STATUS, getString(R.string.STRID_086_010), YoutubeManager.YoutubeErrorCode.GET_STREAM_STATUS_FAILED);
                }
            }
        }.start();

    }

    private void getYoutubeBroadcastStatus(final String status) {

        new Thread() {

            @Override
            public void run() {
                try {
                    YoutubeManager.Error state = YoutubeManager.getInstance().getCurrentBroadcastStatus(status, null);
                    // FINISH ends the chain. NORMAL transits again, which leads back through
                    // MSG_ENABLE_SUCCESS to another status check with the flag flipped, so the
                    // loop repeats until FINISH or an error.
                    if (state == YoutubeManager.Error.FINISH) {
                        mHandler.sendEmptyMessage(MSG_RETRIEVE_FINISHED);
                    } else if (state == YoutubeManager.Error.NORMAL) {
                        transitStatus();
                    } else if (state == YoutubeManager.Error.AUTH_EXCETION) {
                        mHandler.sendEmptyMessage(MSG_GET_BROADCAST_STATUS_AUTH_ERROR);
                    } else {
                        sendErrorMsgForGetBroadcastStatusFailed(status);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sendErrorMsgForGetBroadcastStatusFailed(status);
                }

            }
        }.start();

    }

    /**
     * Called from worker threads only; every outcome is reported to mHandler, so it never touches
     * views itself.
     */
    private void transitStatus() {

        try {
            YoutubeManager.Error status = YoutubeManager.getInstance().transitBroadcast();
            if (status == YoutubeManager.Error.NORMAL) {
                mHandler.sendEmptyMessage(MSG_ENABLE_SUCCESS);
            } else {
                sendTransitionErrorMsg();
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendTransitionErrorMsg();
        }

    }

    private void setYoutubeParam(String method) {

        SetYoutubeParams cmdSetYoutubeParams = new SetYoutubeParams(YoutubeManager.getInstance().getYoutubeData().getDeviceIP(), method, String.format(
                "%s/%s", YoutubeManager.getInstance().getYoutubeData().getStreamAddress(), YoutubeManager.getInstance().getYoutubeData().getStreamName()),
                "4096", "0", "0");

        // The reply arrives later through callBackUIListener, which matches it by this id.
        mCurrentRequestId = CommandManager.getInstance().pushCommand(cmdSetYoutubeParams);

    }

    @Override
    public void callBackUIListener(NIMReqResponse response) {

        // Responses for other commands or requests share this listener, so only the tag matching
        // mCurrentRequestId and the set-params type are handled.
        if (response == null) {
            return;
        }

        Print.d(TAG, "reqResponse.getTag() : " + response.getTag());

        if (mCurrentRequestId != response.getTag()) {
            return;
        }

        int resId = Integer.valueOf(response.getRequestId());

        Print.d(TAG, "tag : " + response.getTag());

        if (resId == HttpUiMessage.TYPE_SET_YOUTUBE_PARAMS) {
            handleSetYoutubeParamsResult(response);
        }

    }

    private void handleSetYoutubeParamsResult(NIMReqResponse response) {
        try {

            // The reply must be JSON with a "result" field; a missing field or bad JSON throws and
            // is treated like a rejection.
            JSONObject jsonObject = new JSONObject(response.getJsonValue());
            String result = jsonObject.getString("result");
            Print.d(TAG, "result : " + result);
            if ("success".equals(result)) {
                // A success after an earlier error sends "0" once more and clears the flag, so the
                // next success goes on to the streaming status check.
                if (isSetUrlError) {
                    isSetUrlError = false;
                    setYoutubeParam("0");
                } else {
                    getYoutubeStreamingStatus();
                }
            } else {
                isSetUrlError = true;
                sendErrorMsg(MSG_SET_URL_ERROR, getString(R.string.STRID_086_010), YoutubeManager.YoutubeErrorCode.SEND_PARAM_FAILED);
            }
        } catch (Exception e) {
            e.printStackTrace();
            isSetUrlError = true;
            sendErrorMsg(MSG_SET_URL_ERROR, getString(R.string.STRID_086_010), YoutubeManager.YoutubeErrorCode.SEND_PARAM_FAILED);
        }
    }

    /**
     * Persists the stream name, address and bound stream id under the device id, so they are
     * stored before the activity finishes.
     */
    private void insertDataToDB() {
        Map<DeviceDataDao.KeyEnum, String> params = new HashMap<DeviceDataDao.KeyEnum, String>();
        params.put(DeviceDataDao.KeyEnum.STREAM_NAME, YoutubeManager.getInstance().getYoutubeData().getStreamName());
        params.put(DeviceDataDao.KeyEnum.STREAM_ADDRESS, YoutubeManager.getInstance().getYoutubeData().getStreamAddress());
        params.put(DeviceDataDao.KeyEnum.STREAM_BOUND_ID, YoutubeManager.getInstance().getYoutubeData().getBoundStreamId());
        DeviceManager.getInstance().getDeviceDataDao().insertData(YoutubeManager.getInstance().getYoutubeData().getDeviceId(), params);
    }

    private void startDetailActivity() {
        insertDataToDB();
        // Reuses the incoming intent, so the device extras read in getBundle travel on to
        // MainActivity with the detail action.
        Intent intent = getIntent();
        intent.setClass(this, MainActivity.class);
        intent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_DEVICE_DETAIL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Finishing removes this screen from the back stack after the handover.
        this.finish();
    }

}
