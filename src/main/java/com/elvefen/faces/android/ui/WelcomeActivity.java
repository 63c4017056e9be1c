/*
 * Runs the app's start screen. It gets runtime permissions, prepares storage, config, the contacts
 * lookup and the background loader service, and then decides where the user goes next. Navigation
 * runs through UiHandler messages. onLoadCompleted posts MSG_START_REGISTER when no token is
 * stored, MSG_START_MAIN one second after starting reconnection when online, or
 * MSG_UPLOAD_CONTACTS when offline, and UiHandler picks an identity, email-verify,
 * password-change, portal or wizard screen. An account with profile IDs instead waits for a
 * CheckUpdate POST, whose reply shows a blocking upgrade dialog or opens MainActivity or
 * WelcomePortalActivity. callBackUIListener stores the login's account, token and expiry and
 * reruns onLoadCompleted; onDestroy releases what initData set up.
 */
package com.elvefen.faces.android.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.bean.CheckUpdate.RequestCheckUpdate;
import com.elvefen.faces.android.bean.CheckUpdate.ResponseCheckUpdate;
import com.elvefen.faces.android.config.CommonConfig;
import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.FreeppDbProvider;
import com.elvefen.faces.android.db.dao.SysContactDao;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.entity.ContactData;
import com.elvefen.faces.android.entity.nim.NIMAccount;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.http.command.Commands;
import com.elvefen.faces.android.http.command.GetToken;
import com.elvefen.faces.android.http.command.LoginLoaderProcess;
import com.elvefen.faces.android.manager.impl.LogoutManagerImpl;
import com.elvefen.faces.android.manager.impl.SynToDbImpl;
import com.elvefen.faces.android.manager.impl.TokenManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.impl.UpgradeManager;
import com.elvefen.faces.android.manager.nim.AiBotProfileManager;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.manager.nim.SyncMessageManager;
import com.elvefen.faces.android.push.service.WebSocketOperator;
import com.elvefen.faces.android.system.BootupChecklist;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.FreeppLoaderService;
import com.elvefen.faces.android.system.SystemInfo;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.reg.CreateIdentityActivity;
import com.elvefen.faces.android.ui.reg.RegEmailVerifyActivity;
import com.elvefen.faces.android.ui.setting.ChangePasswordActivity;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.e164.E164Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity implements Handler.Callback, NIMHttpUICallbackListener {
    /**
     * What codes for UiHandler: onLoadCompleted posts exactly one of these three. MSG_START_MAIN
     * is the only one posted with a delay, which is why onDestroy removes it and no other.
     */
    private static final int                    MSG_START_REGISTER        = 2;                                                   // 啟動註冊
    private static final int                    MSG_START_MAIN            = 3;                                                   // 啟动主
    private static final int                    MSG_UPLOAD_CONTACTS       = 4;
    private static final int MSG_START_MAIN_TWO = 6;

    public static final String                  TAG                       = "WelcomeActivity";

    /**
     * One shared listener for the three topics in subEventCenter; unSubscribe must receive this
     * same instance, so it is created once per activity and never replaced.
     */
    private MessageCallBack                     m_messageCallBack         = new MessageCallBack();
    private String                              m_launchImageSavePath     = "";
    /**
     * Stays null until initData runs; UiHandler and the CheckUpdate callbacks build their intents
     * from it.
     */
    private Activity                            mContext                  = null;
    /**
     * Read only by handler: onLoadCompleted runs there only when m_isChanged was already true from
     * an earlier message and m_isLoad is false.
     */
    private boolean                             m_isLoad                  = true;
    private boolean                             m_isChanged               = false;
    private boolean                             m_isSwitch                = true;
    /**
     * Pixel size of the display, filled by saveScreenSize; getWelcomeDefaultImage samples the
     * default image down toward the larger of the two.
     */
    private int                                 m_width                   = 0;
    private int                                 m_height                  = 0;
    private Bitmap                              m_defaultBitmap           = null;
    private static final int                    RESULT_SUCCESS            = 0;
    /**
     * Set the first time MSG_UPLOAD_CONTACTS asks for contacts, so repeated messages do not ask
     * again; no code here sets it back to false.
     */
    private boolean                             isContactDialogShown      = false;
    private String code;
    /**
     * Set by checkAndSaveAccount to true when the login matches the stored account. The token
     * callback then only resyncs profiles instead of queueing LoginLoaderProcess. Cleared again
     * when contact sync finishes.
     */
    private boolean isOldAccount = false;
    private boolean hasLoaded = false;
    private ScheduledExecutorService            m_scheduledExecutorService;

    /**
     * Milliseconds between starting reconnection in onLoadCompleted and the delayed
     * MSG_START_MAIN.
     */
    private static final int                    RECONNECTED_UI_TIMEOUT    = 1000;

    private LoaderBroadcastReceiver             mReciever;
    /**
     * Created in initData. onLoadCompleted, onActivityResult and MessageCallBack all post to it,
     * so each of them needs initData to have run first, or it throws a NullPointerException.
     */
    private UiHandler mHandler;

    /**
     * callBackUIListener drops every response whose tag differs from this value.
     */
    private int                                 currentRequestId;

    // ====================================================================
    // Message ids
    // ====================================================================
    private static final int                    MSG_PROGRESS_UPDATE       = 9190001;
    /**
     * msg.what values for events from the CHECK_APP_UPDATE_CENTER topic, matched in handleMessage;
     * MessageCallBack also matches MSG_SYNC_CONTACT_FINISHED on the topics it listens to.
     */
    private static final int                    MSG_STATIC_DATA_RECEIVED  = 9120001;
    private static final int                    MSG_SYNC_CONTACT_FINISHED = 9160073;

    /**
     * Requested together by setPermissions under request code 1, but only when READ_CONTACTS is
     * missing. onRequestPermissionsResult reads only grantResults[0], which belongs to the first
     * entry here.
     */
    public static final String[] PERMISSION = new String[]{"android.permission.RECORD_AUDIO",
    "android.permission.CAMERA",
            "android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.MODIFY_AUDIO_SETTINGS",
            "android.permission.READ_PHONE_STATE",
    "android.permission.WRITE_SETTINGS"};

    private static final int WRITE_EXTERNAL_PERMISSION = 22 ;
    /**
     * 音源
     */
    public static int audioSource = MediaRecorder.AudioSource.MIC;
    /**
     * 采样率
     * 44100是目前的标准，但是某些设备仍然支持22050，16000，11025
     * 采样频率一般共分为22.05KHz、44.1KHz、48KHz三个等级
     */
    public static int sampleRateInHz = 44100;
    /**
     * 设置音频的录制的声道CHANNEL_IN_STEREO为双声道，CHANNEL_IN_MONO为单声道
     */
    public static int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    /**
     * 音频数据格式:PCM 16位每个样本。保证设备支持。
     * PCM 8位每个样本。不一定能得到设备支持。
     */
    public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * 缓冲区字节大小
     */
    public static int bufferSizeInBytes = 0;

    /**
     * Refilled by checkAndSaveAccount from the stored account mobile, which may also hold an email
     * address.
     */
    private String mobile;
    private String pwd;

    @Override
    public boolean handleMessage(Message msg) {
        Print.d(TAG, "msg.what : " + msg.what);
        int msgWhat = msg.what ;
        switch (msgWhat) {
            case MSG_SYNC_CONTACT_FINISHED:
                Print.d(TAG, "[Re-connection mechanism] closeDialogAndToNextPage.");
                isOldAccount=false;
                // A flag of 0 means contacts were never uploaded, so the permission check and
                // upload start again. Any other value goes straight to closeDialogAndToNextPage,
                // which ends in the CheckUpdate request.
                int is_upload = Freepp.getConfig().getInt("key.is.upload.contact", 0);
                if(is_upload == 0) {
                    showDialogForUploadContact();
                } else {
                    closeDialogAndToNextPage();
                }
                break;

            case MSG_PROGRESS_UPDATE:
                msg.getData().getInt("key.progress");
                // The flow then continues to checkContactPermission, which either uploads contacts
                // or asks for READ_CONTACTS.
                getProgressOfHorizontalProDlg();
                Print.e(TAG,"进度条：1");
                checkContactPermission();
                break;

            case MSG_STATIC_DATA_RECEIVED:
                String requestCode = msg.getData().getString("key.request.code");
                // Only the exact code GetProfileList.Success counts as success; any other value,
                // null included, hides the progress dialog and shows a toast for that code.
                if ("GetProfileList.Success".equals(requestCode)) {
                    Util.updateReconnectedTime();
                    if (HttpUtil.isInternetAvailable()) {
                        Print.d(TAG, "测试[Re-connection mechanism] start from LoginActivity.");
                        SyncMessageManager.getInstance().setReconnectLock(false);
                        // Passes true here, while onLoadCompleted passes false. When offline,
                        // handleNoNetworkState runs instead, but the service token refresh below
                        // runs in both cases.
                        SyncMessageManager.getInstance().reconnectionStart(DateUtil.getCurrentTime(), true);
                    } else {
                        handleNoNetworkState();
                    }

                    TokenManager.getInstance().updateServiceToken();
                } else {
                    hideProDlg();
                    Print.toastForHttpCallback(requestCode, "GetProfileList");
                }
                break;
        }
        return false;
    }

    /**
     * Does not open MainActivity itself. It starts the CheckUpdate request, and the reply decides
     * between MainActivity, WelcomePortalActivity and the upgrade dialog.
     */
    private void openMainPage() {
        Print.e(TAG,"openMainPage: 进入主页面");
        RequestUpdateVersion();
    }

    @Override
    public void callBackUIListener(NIMReqResponse msgResponse) {
        if(msgResponse==null){
            return ;
        }
        if (currentRequestId != msgResponse.getTag()) {
            return;
        }

        int requestId = Integer.valueOf(msgResponse.getRequestId());
        if(msgResponse.getResult()==null){
            return ;
        }
        String result = msgResponse.getResult().getType();
        switch (requestId){
            // LoginLoaderProcess is queued by the token branch below for new accounts. When it
            // succeeds the flow continues into contact upload; when it fails the horizontal
            // progress dialog closes and an alert ends the flow.
            case Commands.API_TYPE_LOGIN_LOADER_PROCESS:
                if ("LoginLoaderProcess.Fail".equals(msgResponse.getResult().getType())) {
                    Print.e(TAG,"进度条：5");
                    hideHorizontalProDlg();
                    showAlertDialogWithOK(
                            getString(R.string.STRID_022_001),
                            getString(R.string.STRID_067_026),
                            null);
                } else {
                    Print.e(TAG,"进度条：4");
                    checkContactPermission();
                    Print.e(TAG,"进度条：6");
                }
                break;

            case HttpUiMessage.TYPE_GET_TOKEN:
                    try {
                        Print.e(TAG,"获取token接口调用成功");
                        JSONObject object = new JSONObject(msgResponse.getResult().getValue());
                        String uid = object.getString("uid");
                        // The salted password defaults to the stored one. A saltedPWD entry in the
                        // response's transmission values replaces it.
                        String saltedPassword = Freepp.getConfig().getString("key.security.password","");

                        if(msgResponse.getTransmissionValue()!=null && msgResponse.getTransmissionValue().get("saltedPWD")!=null){
                            saltedPassword= msgResponse.getTransmissionValue().get("saltedPWD").toString();
                        }
                        Print.e(TAG,"uid"+"    "+uid);

                        // Must run before the isOldAccount test below, because it sets that flag
                        // and may clear local data when the login is a different account.
                        checkAndSaveAccount(uid,saltedPassword);

                        String token = object.getString("token");
                        Freepp.getConfig().put("key.token",token);
                        // ttl counts seconds from now and is stored as an absolute second. For
                        // example, a current second of 1,000,000 plus a ttl of 3600 stores
                        // 1,003,600.
                        int an = object.getInt("ttl");
                        long teen = System.currentTimeMillis()/1000 + an;
                        Freepp.getConfig().put("key.ttl",teen);

                        //登陆成功，将当前设为登陆时间
                        Freepp.getConfig().put("key.last.login.time", System.currentTimeMillis());

                        AiBotProfileManager.getInstance().requestGetProfileBotList();
                        // For a known account, only a profile resync is requested, and only when
                        // online. For a new account, LoginLoaderProcess is queued, and its result
                        // comes back into this method under API_TYPE_LOGIN_LOADER_PROCESS.
                        if (isOldAccount){
                            if (HttpUtil.isInternetAvailable()) {
                                NIMProfileManager.getInstance().requestSyncProfilesData();
                            }else{
                                handleNoNetworkState();
                            }
                        } else {
                            Print.e(TAG,"开始请求个人资料");
                            LoginLoaderProcess loginLoaderProcess = new LoginLoaderProcess();
                            CommandManager.getInstance().pushCommand(loginLoaderProcess);
                        }
                        // Runs only after the account, token and expiry are saved, so the client
                        // starts with the new login's data.
                        Freepp.create(this).initClient();
                        Print.e(TAG,"登录3");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                // Runs even when the JSON lacked a field, because it sits outside the try. If the
                // token was stored above, onLoadCompleted takes the reconnect path; if not, it
                // takes the path it would have taken before this callback.
                onLoadCompleted();
                break;
        }

    }

    @Override
    public void handleError(Message message) {
        switch (message.arg1){
            case Command.COMMAND_ALERT_TEMP_LOGIN:
                // A temporary-login alert still saves the account from the GetToken command. It
                // then sets key.force.change.pwd, so a later MSG_START_MAIN also routes to
                // ChangePasswordActivity until that flag is cleared.
                if(message.obj!=null && message.obj instanceof GetToken){
                    GetToken obj = (GetToken) message.obj;
                    checkAndSaveAccount(obj.getUid(),obj.getSaltedPWD());
                }
                hideProDlg();
                Intent intent = new Intent(this,ChangePasswordActivity.class);
                Freepp.getConfig().put("key.force.change.pwd", true);
                startActivity(intent);
                break;
            case Command.COMMAND_ERROR_USER_NOT_FOUND:
                hideProDlg();
                showErrorAlertDialog(getResources().getString(R.string.STRID_998_003), "RequestToken.UserNotFound",
                        null);
                break;
            case Command.COMMAND_ERROR_WRONG_PASSWORD:
                hideProDlg();
                showErrorAlertDialog(getResources().getString(R.string.STRID_998_003), "RequestToken.WrongPassword",
                        null);
                break;
            case -911:
                break;
            default:
                Print.e(TAG, "handleError: 错误提示");
                break;
        }

    }
    /**
     * Decides whether the login is for the account already stored. Identities are compared after a
     * phone number is turned into E.164 form with the account's country code and both are compared
     * without a '+' (some screens store it without), while an email address is compared as it
     * is. A different identity clears local data through changeAccount before saving. With no
     * stored account there is nothing to compare, isOldAccount stays as it was, and only the basic
     * fields are saved.
     */
    private void checkAndSaveAccount(String uid, String salePwd) {
        mobile = Freepp.getConfig().getString("key.cur.account.mobile", "");
        code = Freepp.getConfig().getString("key.cur.account.ccode", "");

        String identity = mobile;
        if (!mobile.contains("@")) {
            identity = E164Util.getInstance().convertToE164(mobile, code);
        }
        Print.e(TAG,"获取数据成功，准备保存数据");
        NIMAccount currentAccount = NIMAccountManager.getInstance().getCurrentAccount();
        Print.e(TAG,"获取数据成功，准备保存数据2");
        if(currentAccount!=null){
            // Both sides drop '+', so +15550001111 and 15550001111 count as the same account.
            // String.valueOf turns a null stored identity into "null", which counts as a different
            // account. A null converted identity skips the test and marks the account as old.
            if (identity != null && !identity.replace("+", "").equals(String.valueOf(currentAccount.getIdentity()).replace("+", ""))) {
                Print.d(TAG, "The new account then clear db!");
                LogoutManagerImpl.getInstance().changeAccount();
                isOldAccount = false;
            } else {
                isOldAccount = true;
            }
            // Profile fields are carried over from the stored account, so a login as the same or
            // another identity keeps them. In both calls the third and fourth arguments are blank
            // strings.
            NIMAccountManager.getInstance().saveAccount(uid,
                    salePwd,
                    "",
                    "",
                    identity,
                    currentAccount.getGender(),
                    currentAccount.getBirthday(),
                    currentAccount.getInterest(),
                    currentAccount.getEducation(),
                    currentAccount.getLocale(),
                    currentAccount.getMarriage(),
                    currentAccount.getCompany());
        }else{
            NIMAccountManager.getInstance().saveAccount(uid,
                    salePwd,
                    "",
                    "",
                    identity);
        }
    }


    /*
	* 取得並存下螢幕解析度dpi
	*/
    private void saveDensityDpi() {
        // Stores the display density in dots per inch under key.screen.density.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Freepp.getConfig().put("key.screen.density", metrics.densityDpi);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FileLog.log(TAG, "---welcome oncreate()---");
        super.onCreate(savedInstanceState);
        // Requested here before permissions and initData; the token callback requests the list
        // again after login.
        AiBotProfileManager.getInstance().requestGetProfileBotList();
        /**
         * 在android6.0以上，需要动态获取权限
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // From Android 6.0, runtime permissions come before initData. Below that, install-time
            // permissions apply and initData runs at once.
            setPermissions();
            Print.i(TAG, "Android 6.0以上");
        } else {
            Print.i(TAG, "Android 6.0以下");
            initData();
        }
    }

    public void updateApk(){
        // Opens the store listing when Google Play Services reports SUCCESS, and a direct APK
        // download link otherwise. Unlike dialog, this does not close the activity afterwards.
        showAlertDialogWithOK("",getResources().getString(R.string.STRID_998_028), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = null;
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(Freepp.context) == ConnectionResult.SUCCESS) {
                    intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                }else {
                    intent = new Intent("android.intent.action.VIEW", Uri.parse("https://apk-download.example/android-app.apk"));
                }
                WelcomeActivity.this.startActivity(intent);
            }
        });
    }
    /**
     * 在android6.0以上，需要权限申请
     */
    private void setPermissions() {
        // Only READ_CONTACTS is checked. If it is already granted, the rest of PERMISSION is not
        // asked for and initData runs directly. Otherwise the answer arrives in
        // onRequestPermissionsResult with request code 1.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSION,
                    1);
        } else {
            Print.i(TAG,"已全部授权过了");
            initData();
        }
    }

    private void initData() {
        // Without the application context the activity closes before any setup. None of the fields
        // below are created, and the null checks in onDestroy skip them.
        if(Freepp.context == null){
            finish();
            return ;
        }
        mReciever = new LoaderBroadcastReceiver();
        SDCardUtil.createNomedioFile();

        // Stores the pixel size in common config and in m_width and m_height.
        saveScreenSize();

        m_scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

        // Runs on its own thread, so the phone-to-name map may still be filling while navigation
        // continues.
        updateContactsMap();
        // Registers this activity for HTTP results and MessageCallBack for three topics; onDestroy
        // undoes both through unSubEventCenter.
        subEventCenter();

        mHandler = new UiHandler();
        mContext = this;
        bindProgressViews();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quarovex.freeppmobile.android.action.freepp.load.completed");
        intentFilter.addAction("com.quarovex.freeppmobile.android.action.freepp.load.progress");
        // mReciever is set earlier in this method with no return before this line, so a non-null
        // mReciever in onDestroy means it was registered here.
        registerReceiver(mReciever, intentFilter);

        Intent intent = new Intent(mContext, FreeppLoaderService.class);
        BootupChecklist.getInstance().doBootupCheck();

        // From Android 8.0, a background start must use startForegroundService, after which the
        // service itself has to call startForeground.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mContext.startForegroundService(intent);
        }else {
            mContext.startService(intent);
        }

        // The returned too-old flag is not used here; UiHandler calls the check again and acts on
        // its result for MSG_START_MAIN.
        UpgradeManager.getInstance().checkAppVersionWithLocal();

        Freepp.getConfig().getString("key.token", "");
        Freepp.getConfig().getString("key.cur.account.type", "");
        Print.e(TAG,"無覆蓋------註冊或者登錄了，進入");
        // Runs on the main thread and posts the first navigation message to mHandler, which was
        // created above.
        onLoadCompleted();
    }

    private void updateContactsMap() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Rebuilds NIMFriendManager's phone-to-name map from the device contacts. The map
                // is cleared first, then each contact's data rows are added under their data1
                // value, skipping rows whose number or name is empty. A number shared by two
                // contacts keeps the name put last. checkDBAlias runs only once the map is
                // complete.
                SysContactDao sysContactDao = new SysContactDao(WelcomeActivity.this);
                Map<Long, Contact> phone_account = sysContactDao.queryContactData(sysContactDao.queryContact());
                NIMFriendManager.getInstance().sysContactsTelToNameMap.clear();
                for (Map.Entry<Long, Contact> entry : phone_account.entrySet()) {
                    final Contact contact = entry.getValue();
                    for (ContactData conData : contact.getContactData()) {
                        final String tel = conData.getData1();
                        String name = contact.getDisplayName();
                        if (!TextUtils.isEmpty(tel) && !TextUtils.isEmpty(name)) { //---To make sure tel & name are not empty to avoid crashing
                            NIMFriendManager.getInstance().sysContactsTelToNameMap.put(tel, name);
                        }
                    }
                }
                NIMFriendManager.getInstance().checkDBAlias();
            }
        }).start();
    }


    /*
     * 取得並存下螢幕尺寸，弄launch image要用
     */
    private void saveScreenSize() {
        // Also kept in m_width and m_height, so getWelcomeDefaultImage can size its decode without
        // reading the config.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        m_width = metrics.widthPixels;
        m_height = metrics.heightPixels;
        Freepp.getCommonConfig().put("key.screen.whit", m_width);
        Freepp.getCommonConfig().put("key.screen.height", m_height);
    }

    private void getWelcomeDefaultImage() {
        // Decodes the asset twice. The first pass reads bounds only, to get its width and height.
        // The second decodes pixels with a sample size from ImageUtil.getClosestResampleSize
        // against the larger screen side. Any failure is printed and leaves m_defaultBitmap as it
        // was.
        AssetManager manager = Freepp.context.getResources().getAssets();
        try {
            InputStream inputStream = manager.open("welcomeimgs/welcome_default_bg.png");
            byte[] data = readStream(inputStream);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = ImageUtil.getClosestResampleSize(options.outWidth, options.outHeight,
                    Math.max(m_width, m_height));
            options.inJustDecodeBounds = false;
            m_defaultBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the whole stream into memory, reading up to 1024 bytes at a time until read returns
     * -1. A 2,500-byte stream whose reads fill the buffer writes 1024, 1024 and then 452 bytes.
     * Both streams are closed once the loop ends.
     */
    private byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Update-check events reach handleMessage only while this activity is in the foreground;
        // onPause removes the subscription.
        UiEventCenter.subscribe("CHECK_APP_UPDATE_CENTER", this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UiEventCenter.unSubscribe("CHECK_APP_UPDATE_CENTER", this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each release has its own guard because initData may have returned early, or never run
        // when permission handling did not call it.
        if (m_scheduledExecutorService != null) {
            m_scheduledExecutorService.shutdown();
        }
        if (mReciever != null) {
            unregisterReceiver(mReciever);
        }
        if (mHandler != null) {
            // Cancels a pending delayed MSG_START_MAIN, so it cannot open a screen or call finish
            // after the activity is gone.
            mHandler.removeMessages(MSG_START_MAIN);
        }
        unSubEventCenter();
        ImageUtil.safeReleaseBitmap(m_defaultBitmap);
    }

    /**
     * synchronized on the activity because initData, the token callback and handler can each call
     * it. Tables and providers are created first, then the config is upgraded, and the stored
     * token decides the route.
     */
    private synchronized void onLoadCompleted() {
        SQLiteDatabase db = FreeppDb.getInstance().getSqlDateBase();
        FreeppDbProvider.createTable(db);
        FreeppDbProvider.createProvider(db, 7, this);
        FreeppDbProvider.createProvider(db, 25, this);
        FreeppDbProvider.createProvider(db, 28, this);
        Print.e(TAG, "createTable: create table srccee");
        Freepp.getConfig().upgradeFreeppConfiguration();
        String token = Freepp.getConfig().getString("key.token", "");
        Print.d(TAG, "token : " + (token.isEmpty() ? "" : "******"));

        try{
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            int anInt = Freepp.getConfig().getInt("key.current.version.code", 0);

            Print.e(TAG, "versionCode : " + versionCode);
            Print.e(TAG, "versionCode   anInt: " + anInt);
            // One-time maintenance whenever the stored version code is below the installed one.
            // For example, on a fresh install the stored 0 is below an installed 120, so the block
            // runs and stores 120, and the next launch skips it.
            if (Freepp.getConfig().getInt("key.current.version.code", 0) < versionCode) {
                Print.d(TAG, "versionCode:"+ versionCode);
                Util.updateReconnectedTime();
                AvatarManager.getInstance().checkAllAvatar();
                MessageManager.getInstance().updateUnknownMessage();
                MessageManager.getInstance().deleteDummyMsgs();

                NIMFriendManager.getInstance().checkFriendDatabaseAndSetConfig();
                DeviceManager.getInstance().updateRobots();
                // Stored last, so if any step above throws before this line, the maintenance runs
                // again on the next launch.
                Freepp.getConfig().put("key.current.version.code",versionCode);
            }

        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        // A non-empty token when online starts reconnection and posts MSG_START_MAIN after
        // RECONNECTED_UI_TIMEOUT. A non-empty token when offline goes straight to the
        // contact-upload step. An empty token goes to registration.
        if (!token.isEmpty()) {
            if (HttpUtil.isInternetAvailable()) {
                Print.d(TAG, "[Re-connection mechanism] start from WelcomeActivity.");
                SyncMessageManager.getInstance().setReconnectLock(false);
                SyncMessageManager.getInstance().reconnectionStart(DateUtil.getCurrentTime(), false);
                Print.e(TAG,"測試拿到的token成功");
                mHandler.sendEmptyMessageDelayed(MSG_START_MAIN, RECONNECTED_UI_TIMEOUT);
            } else {
                Print.toast("No Network");
                mHandler.sendEmptyMessage(MSG_UPLOAD_CONTACTS);
            }
        } else {
            Print.e(TAG,"測試拿到的Token為空"+token);
            mHandler.sendEmptyMessage(MSG_START_REGISTER);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 with RESULT_OK continues, into the contact-upload step; every other
        // result is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    Print.d(TAG, "Dismiss progress dialog from Progress Activity then start Main Activity");
                    mHandler.sendEmptyMessage(MSG_UPLOAD_CONTACTS);
                    break;
            }
        }
    }

    /**
     * Subscribe all UI callback
     */
    private void subEventCenter() {
        UiEventCenter.subscribe("NIM_ACCOUNT_TOPIC", m_messageCallBack);
        UiEventCenter.subscribe("LAUNCH_IMAGE_MANAGER_CENTER", m_messageCallBack);
        UiEventCenter.subscribe("NIM_RECONNECT_TOPIC", m_messageCallBack);
        // Paired with unReisterUIListener in unSubEventCenter, which onDestroy calls, so the
        // manager stops calling this activity after it is destroyed.
        NIMHttpCallbackManager.getInstance().registUIListener(this);
    }

    /**
     * Unsubscribe all UI callback
     */
    private void unSubEventCenter() {
        UiEventCenter.unSubscribe("NIM_ACCOUNT_TOPIC", m_messageCallBack);
        UiEventCenter.unSubscribe("LAUNCH_IMAGE_MANAGER_CENTER", m_messageCallBack);
        UiEventCenter.unSubscribe("NIM_RECONNECT_TOPIC", m_messageCallBack);
        NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
    }

    /**
     * Forwards MSG_SYNC_CONTACT_FINISHED from the subscribed topics to UiHandler as
     * MSG_UPLOAD_CONTACTS and ignores every other code.
     */
    class MessageCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SYNC_CONTACT_FINISHED:
                    Print.d(TAG, "[Re-connection mechanism] To get all msgs finished");
                    mHandler.sendEmptyMessage(MSG_UPLOAD_CONTACTS);
                    break;
            }
            return false;
        }
    }

    private class LoaderBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
        }
    }

    /**
     * Each case sets intent, posts another message, or starts the CheckUpdate request. If intent
     * was set, it is replaced by WizardActivity whenever the stored wizard version differs from
     * WizardActivity.WIZARD_VERSION; then it is started and this activity finishes.
     */
    private class UiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent intent = null;
            switch (msg.what) {
                case MSG_START_REGISTER:
                    Print.e(TAG,"測試登錄失敗1");
                    intent = new Intent(mContext, WelcomePortalActivity.class);
                    Print.e(TAG,"測試登錄失敗2");
                    break;

                case MSG_START_MAIN:

                    // Checked on every MSG_START_MAIN. A too-old app skips the account checks and
                    // goes straight to CheckUpdate.
                    boolean isAppVersionTooOld = UpgradeManager.getInstance().checkAppVersionWithLocal();
                    Print.e(TAG,"測試isAppVersionTooOld:  "+isAppVersionTooOld);

                    if (!isAppVersionTooOld) {
                        NIMAccount currentAccount=NIMAccountManager.getInstance().getCurrentAccount();
                            boolean isVerified = Freepp.getConfig().getBoolean("key.is.verify.email", false);
                            String email = Freepp.getConfig().getString("key.verify.email", null);
                            // isverifyEmail is true when no email is stored. With the verify flag
                            // set, an empty email leads to CreateIdentityActivity and a stored
                            // email leads to RegEmailVerifyActivity.
                            boolean isverifyEmail = TextUtils.isEmpty(email);
                            boolean isForceChangePwd = Freepp.getConfig().getBoolean("key.force.change.pwd", false);

                            Print.e(TAG, "isVerifyEmail    " + isVerified);
                            Print.e(TAG, "isEmailEmpty     " + isverifyEmail);
                            Print.e(TAG, "isForceChangePwd     " + isForceChangePwd);
                            if (isVerified) {

                                if (isverifyEmail) {
                                    intent = new Intent(mContext, CreateIdentityActivity.class);
                                    Print.e(TAG, "測試創建");
                                } else {
                                    intent = new Intent(mContext, RegEmailVerifyActivity.class);
                                    Print.e(TAG, "測試郵箱創建");
                                }
                                // NEW_TASK with CLEAR_TASK makes the target the only activity in a
                                // fresh task. These flags are lost if the wizard check below
                                // replaces the intent.
                                intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            } else if (isForceChangePwd) {
                                intent = new Intent(mContext, ChangePasswordActivity.class);
                                Print.e(TAG, "測試忘記密碼");
                                intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            }else{
                                // An account with profile IDs waits for the CheckUpdate reply, so
                                // intent stays null and this activity is not finished here.
                                if(currentAccount!=null && !TextUtils.isEmpty(currentAccount.getAllProfileId())){
                                    Print.e(TAG, "測試登錄成功1");
                                    RequestUpdateVersion();
                                    Print.e(TAG, "測試登錄成功2");
                                }else {
                                    intent = new Intent(mContext, WelcomePortalActivity.class);
                                    Print.e(TAG, "測試登錄失敗失敗失敗");
                                }
                            }
                    }else{
                        RequestUpdateVersion();
                    }
                    break;

                case MSG_UPLOAD_CONTACTS:
                    int is_upload = Freepp.getConfig().getInt("key.is.upload.contact", 0);
                    // Flag 1 means contacts were uploaded before, so the flow skips to
                    // MSG_START_MAIN. Any other value asks for contacts, at most once per
                    // activity.
                    if(is_upload == 1) {
                        Print.d(TAG, "Already upload contacts!");
                        mHandler.sendEmptyMessage(MSG_START_MAIN);
                    } else {
                        if (isContactDialogShown == false) {
                            isContactDialogShown = true;
                            showDialogForUploadContact();
                        }
                    }
                    break;

            }
            if (intent != null) {
                // Reads -1 when no wizard version was ever stored, which sends the user to the
                // wizard unless WIZARD_VERSION is itself -1.
                int wizardVersion = Freepp.getCommonConfig().getInt("key.wizard.version", -1);
                if (WizardActivity.WIZARD_VERSION != wizardVersion) {
                    intent = new Intent(mContext, WizardActivity.class);
                }
                mContext.startActivity(intent);
                finish();
            }
        }
    }

    private class ChangeLaunchImage implements Runnable {

        @Override
        public void run() {
            // Each run hands an empty message to handler, which processes it on the thread that
            // created handler.
            handler.obtainMessage().sendToTarget();
        }
    }

    public void bindProgressViews() {
    }


    public void showProgressViews() {
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The first message only sets m_isChanged. A later message that finds m_isLoad false
            // shuts down the executor and runs onLoadCompleted. The assignment after the if runs
            // on both paths, so m_isChanged is true after every message.
            if (m_isChanged && !m_isLoad) {
                if (m_scheduledExecutorService != null) {
                    m_scheduledExecutorService.shutdown();
                }
                m_isChanged = false;

                Print.e(TAG,"获取token sssssssssssssssssssssssssssssss");
                onLoadCompleted();
            }
            m_isChanged = true;
        }

    };

    private void showPermissionDeniedDialog(int messageResId) {
        // Build the alert dialog
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(WelcomeActivity.this, R.style.AppCompatAlertDialogStyle);
        dlgBuilder.setMessage(getResources().getString(messageResId));
        dlgBuilder.setPositiveButton(R.string.STRID_000_001, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        // Show the dialog
        AlertDialog dialog = dlgBuilder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The activity reads the contact information,
     * if it comes back to this activity will enter this callback.
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 from setPermissions has a case, and initData runs whether or not permission
        // was granted, with a toast added on denial. An empty grantResults, as when the request is
        // cancelled, counts as denied.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Print.d("-------->", "授权请求被允许");
                    initData();
                } else {
                    Print.d(TAG, "授权失败");
                    initData();
                    Toast.makeText(mContext,
                            R.string.STRID_059_007, Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

    private void checkContactPermission() {
        // If READ_CONTACTS is granted, the upload starts at once. If it is missing, a request with
        // code 49 is made and the upload does not start from here.
        if (!PermissionUtil.isPermissionGranted(this, Manifest.permission.READ_CONTACTS)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 49);
        } else {
            // Go export contacts action
            uploadContacts();
        }
    }

    private void uploadContacts() {
        // Online, the sync runs on its own thread and navigation goes on without waiting for it.
        // Offline, the upload flag is reset to 0 so a later MSG_UPLOAD_CONTACTS asks again, and
        // navigation waits for the alert's OK.
        showProDlg(null, null);
        if (HttpUtil.isInternetAvailable()) {
            syncContact();
            closeDialogAndToNextPage();
        } else {
            Freepp.getConfig().put("key.is.upload.contact", 0);
            String title = getString(R.string.STRID_024_028);
            String message = getString(R.string.STRID_999_098);
            showAlertDialogWithOK(title, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeDialogAndToNextPage();
                }
            });
        }
    }

    private void closeDialogAndToNextPage() {
        // 最后一次登入时间
        Freepp.getConfig().put("key.last.login.time", System.currentTimeMillis());
        // The login time is recorded and the WebSocket service started before the CheckUpdate
        // request that decides the next screen.
        WebSocketOperator.startWebSocketService();
        hideProDlg();
        openMainPage();
    }


    private void syncContact() {
        // Runs SynToDbImpl.requestSyn(true) on a separate non-daemon thread at the lowest
        // priority, keeping the main thread free for the dialog and navigation.
        Thread contactSyncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                SynToDbImpl.getInstance().requestSyn(true);
            }
        });
        contactSyncThread.setDaemon(false);
        contactSyncThread.setPriority(Thread.MIN_PRIORITY);
        contactSyncThread.start();
    }

    private void showDialogForUploadContact() {
        // Shows no dialog of its own; it only runs checkContactPermission.
        checkContactPermission();
    }

    private  void RequestUpdateVersion(){

        // Builds the CheckUpdate command from nested beans. The outer request carries the token
        // and user ID, each an empty string when missing. Its req has type USR and a value holding
        // this client's ID, a new tag and a cmd of type CheckUpdate whose value names the OS. Gson
        // then serialises the outer object.
        RequestCheckUpdate requestCheckUpdate = new RequestCheckUpdate();
        RequestCheckUpdate.ReqBean reqBean = new RequestCheckUpdate.ReqBean();
        RequestCheckUpdate.ReqBean.ValueBeanX valueBeanX = new RequestCheckUpdate.ReqBean.ValueBeanX();
        RequestCheckUpdate.ReqBean.ValueBeanX.CmdBean cmdBean = new RequestCheckUpdate.ReqBean.ValueBeanX.CmdBean();
        RequestCheckUpdate.ReqBean.ValueBeanX.CmdBean.ValueBean valueBean = new RequestCheckUpdate.ReqBean.ValueBeanX.CmdBean.ValueBean();
        requestCheckUpdate.setTok(Freepp.getConfig().getString("key.token", ""));
        requestCheckUpdate.setReq(reqBean);
        // uid空值传“”
        requestCheckUpdate.setUid(Freepp.getConfig().getString("key.user.id", ""));

        reqBean.setType("USR");
        reqBean.setValue(valueBeanX);

        valueBeanX.setCid(Util.getClientID(Freepp.context));
        valueBeanX.setCmd(cmdBean);
        valueBeanX.setTag(generateNextTag());

        cmdBean.setType("CheckUpdate");
        cmdBean.setValue(valueBean);

        valueBean.setOs("Android");

        Gson gson = new Gson();
        String json = gson.toJson(requestCheckUpdate);

        requestUpdateVersion(json);

    }

    private void requestUpdateVersion(String json) {
        // POSTs the JSON to HttpApi.ROOT_REQUEST. Every outcome except a raised minimum version
        // ends the same way: MainActivity for an account with profile IDs, WelcomePortalActivity
        // otherwise, then finish.
        OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST))
                .tag(WelcomeActivity.this)//
                .upJson(json)//
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // A body reporting malformed request content skips version parsing and
                        // navigates at once.
                        if (response.body().contains("The request content was malformed")){
                            NIMAccount account = NIMAccountManager.getInstance().getCurrentAccount();
                            if(account!=null && !TextUtils.isEmpty(account.getAllProfileId())){
                                Intent intent = new Intent(mContext, MainActivity.class);
                                intent.setAction(Intent.ACTION_MAIN);
                                startActivity(intent);
                            }else{
                                Intent intent = new Intent(mContext, WelcomePortalActivity.class);
                                startActivity(intent);
                            }
                            finish();
                            return;
                        }
                        Gson gson = new Gson();
                        // Only bodies that contain minVer are parsed. The nested branches fall
                        // back to the same navigation when the rsp type is not USR, the result
                        // value is null, or minVer is empty.
                        if (response.body().contains("minVer")){

                            ResponseCheckUpdate responseCheckUpdate = gson.fromJson(response.body(), ResponseCheckUpdate.class);
                            ResponseCheckUpdate.RspBean rsp = responseCheckUpdate.getRsp();
                            if (responseCheckUpdate.getRsp().getType().equals("USR")) {
                                if (rsp.getValue().getRlt().getValue() != null){
                                    if (!TextUtils.isEmpty(rsp.getValue().getRlt().getValue().getMinVer())){
                                        String minVer = rsp.getValue().getRlt().getValue().getMinVer();
                                        String latestVer = rsp.getValue().getRlt().getValue().getLatestVer();
                                         long a = getVersionNumber("4.7.14.703");
                                         long b = getVersionNumber(minVer);

                                         // minVer is stored under key.app.version before the
                                         // comparison, so it is kept whichever way the comparison
                                         // goes.
                                         CommonConfig.getInstance().put("key.app.version",minVer);
                                        Print.e(TAG, "本地版本:"+ a + ", server版本:"+ b);
                                        if (a < b){
                                            dialog();
                                        }else {
                                            NIMAccount account = NIMAccountManager.getInstance().getCurrentAccount();
                                            if(account!=null && !TextUtils.isEmpty(account.getAllProfileId())){
                                                Print.e(TAG,"onSuccess: 服务器版本小，跳转页面1");
                                                Intent intent = new Intent(mContext, MainActivity.class);
                                                intent.setAction(Intent.ACTION_MAIN);
                                                startActivity(intent);
                                            }else{
                                                Intent intent = new Intent(mContext, WelcomePortalActivity.class);
                                                startActivity(intent);
                                            }
                                            finish();
                                        }
                                    }
                                    else {
                                        NIMAccount account = NIMAccountManager.getInstance().getCurrentAccount();
                                        if(account!=null && !TextUtils.isEmpty(account.getAllProfileId())){
                                            Print.e(TAG,"onSuccess: 服务器版本小，跳转页面2");
                                            Intent intent = new Intent(mContext, MainActivity.class);
                                            intent.setAction(Intent.ACTION_MAIN);
                                            startActivity(intent);
                                        }else{
                                            Intent intent = new Intent(mContext, WelcomePortalActivity.class);
                                            startActivity(intent);
                                        }
                                        finish();
                                    }
                                }else {
                                    NIMAccount account = NIMAccountManager.getInstance().getCurrentAccount();
                                    if(account!=null && !TextUtils.isEmpty(account.getAllProfileId())){
                                        Print.e(TAG,"onSuccess: 服务器版本小，跳转页面3");
                                        Intent intent = new Intent(mContext, MainActivity.class);
                                        intent.setAction(Intent.ACTION_MAIN);
                                        startActivity(intent);
                                    }else{
                                        Intent intent = new Intent(mContext, WelcomePortalActivity.class);
                                        startActivity(intent);
                                    }
                                    finish();
                                }
                            }else {
                                NIMAccount account = NIMAccountManager.getInstance().getCurrentAccount();
                                if(account!=null && !TextUtils.isEmpty(account.getAllProfileId())){
                                    Print.e(TAG,"onSuccess: 服务器版本小，跳转页面4");
                                    Intent intent = new Intent(mContext, MainActivity.class);
                                    intent.setAction(Intent.ACTION_MAIN);
                                    startActivity(intent);
                                }else{
                                    Intent intent = new Intent(mContext, WelcomePortalActivity.class);
                                    startActivity(intent);
                                }
                                finish();
                            }
                        }else {
                            NIMAccount account = NIMAccountManager.getInstance().getCurrentAccount();
                            if(account!=null && !TextUtils.isEmpty(account.getAllProfileId())){
                                Print.e(TAG,"onSuccess: 服务器版本小，跳转页面2");
                                Intent intent = new Intent(mContext, MainActivity.class);
                                intent.setAction(Intent.ACTION_MAIN);
                                startActivity(intent);
                            }else{
                                Intent intent = new Intent(mContext, WelcomePortalActivity.class);
                                startActivity(intent);
                            }
                            finish();
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                           // A failed request never blocks startup; it navigates the same way as a
                           // reply without version data.
                           NIMAccount account = NIMAccountManager.getInstance().getCurrentAccount();
                            if(account!=null && !TextUtils.isEmpty(account.getAllProfileId())){
                                Print.e(TAG,"onSuccess: 服务器版本小，跳转页面5");
                                Intent intent = new Intent(mContext, MainActivity.class);
                                intent.setAction(Intent.ACTION_MAIN);
                                startActivity(intent);
                            }else{
                                Intent intent = new Intent(mContext, WelcomePortalActivity.class);
                                startActivity(intent);
                            }
                            finish();
                    }
                });

    }

    private AlertDialog alertDialog;
    /**
     * Shown at most once per activity, because alertDialog stays set once built. It cannot be
     * cancelled.
     */
    private void dialog() {
        if(alertDialog != null){
            return;
        }
        int mTheme=DialogFactory.getDialogStyle(this);
        String versionTip = getString(R.string.STRID_000_050);
        String upgradeTip = getString(R.string.STRID_000_060);
        String cancelTip = getString(R.string.STRID_000_002);
        alertDialog = new AlertDialog.Builder(this, mTheme).setTitle(versionTip).setMessage(getString(R.string.STRID_000_058)).setPositiveButton(upgradeTip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons close the app's activities: finishAffinity from API 16, and below
                // that finish plus System.exit(0). The upgrade button first opens the store
                // listing when Play Services are available, or the APK link otherwise. The finally
                // block closes the app even when no activity can open the link.
                try {
                    Intent intent = null;
                    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(Freepp.context) == ConnectionResult.SUCCESS) {
                        intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                        startActivity(intent);
                    } else {
                        Uri uri = Uri.parse("https://apk-download.example/android-app.apk");
                        intent = new Intent(Intent.ACTION_VIEW,uri);
                        startActivity(intent);
                    }

                } catch (ActivityNotFoundException e) {
                    // no app to open the link; the app is closed below either way
                } finally {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        finishAffinity();
                    } else {
                        finish();
                        System.exit(0);
                    }
                }
            }
        }).setNegativeButton(cancelTip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    finishAffinity();
                } else {
                    finish();
                    System.exit(0);
                }
            }
        }).setCancelable(false).create();

        alertDialog.show();
    }


    private long getVersionNumber(String version) {
        // Packs dot-separated parts in base 10000, so 1.2.3 gives 100020003. Results only order
        // versions that have the same number of parts; for example, 5.0 packs to 50000, which is
        // below 4.7.14.703.
        String[] v = version.split("\\.");
        long tempNumber = 0;
        for (String tempString : v) {
            try {
                // Each part multiplies the running value by 10000 before it is added. A
                // non-numeric part, or one beyond int range, is skipped without the shift, so
                // 1.2.x.3 also gives 100020003. A part of 10000 or more spills into the slot above
                // it.
                tempNumber = tempNumber * 10000 + Integer.parseInt(tempString);
            } catch (NumberFormatException ignored) {
            }
        }
        return tempNumber;
    }

    private boolean isForceUpgrade(String minVer) {
        // True when the installed version name packs to a smaller number than minVer, using the
        // same packing as the CheckUpdate comparison.
        return getVersionNumber(SystemInfo.getVersionName()) < getVersionNumber(minVer);
    }

}
