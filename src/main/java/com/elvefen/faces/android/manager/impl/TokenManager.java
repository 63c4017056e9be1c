/*
 * Keeps the app token and per-profile service tokens current by pushing request commands into the
 * command manager and handling their responses. Requests start from the two broadcasts, from
 * isTokenExpired, or from callers, and each pushed command is stored by tag in mRequestCommandMap
 * so callBackListener reacts only to responses to commands this class sent. Responses reach
 * callBackListener once updateServiceToken has registered this instance with the callback manager.
 * A successful token response unlocks the command queue and leads to a service-token request,
 * whose success stores the tokens, service info and relay list. Failed service-token requests are
 * retried every 5 seconds until 30 seconds after updateServiceTokenTime. State is split between
 * fields and the shared config keys for token, ttl and the request lock flag.
 */
package com.elvefen.faces.android.manager.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.elvefen.faces.android.call.CallUtil;
import com.elvefen.faces.android.entity.nim.NIMAccount;
import com.elvefen.faces.android.http.HttpKit;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.http.command.GetToken;
import com.elvefen.faces.android.http.command.RefreshTokenSSO;
import com.elvefen.faces.android.http.command.RequestServiceToken;
import com.elvefen.faces.android.http.command.RequestTokenSSO;
import com.elvefen.faces.android.manager.message.nim.AccountPushMessage;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.TokenFileLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenManager implements NIMHttpCallbackListener
{
    private static final String TAG = TokenManager.class.getSimpleName();
    /**
     * Broadcast action whose receipt calls forceUpdateToken.
     */
    public static final String ACTION_GET_SALT = "com.quarovex.freeppmobile.android.action.get.salt";
    /**
     * Broadcast action whose receipt stamps updateServiceTokenTime with the current second and
     * requests service tokens, so it opens a fresh 30-second retry window.
     */
    public static final String ACTION_UPDATE_SVCTOKEN = "com.quarovex.freeppmobile.android.action.update.service_token";

    private static TokenManager                 instance;

    /**
     * Values written to config key "key.req.token.lock": setUpdateServiceTokenTime writes the lock
     * value and a successful service-token response writes the unlock value.
     */
    public static final String                  TOKEN_CONFIG_LOCK = "lock";
    public static final String                  TOKEN_CONFIG_UNLOCK = "unlock";

    /** Parameters for re-try request service_token time.*/
    private static final long                   MAX_UPDATE_SECONDS = 30;
    /**
     * Epoch seconds when the current service-token attempt window began; checkRetryServiceToken
     * keeps retrying while now is below this plus MAX_UPDATE_SECONDS, and the value returns to 0
     * on success or once the window has passed.
     */
    private long                                updateServiceTokenTime = 0;

    /**
     * Set when forceUpdateToken sends a token request and cleared when a token response arrives;
     * with lastGetTokenTime it suppresses repeat requests for 60 seconds.
     */
    private boolean isGetTokening = false;
    /**
     * Counts forceUpdateToken calls that got past the lock check since the last request was sent;
     * it is only logged and reset.
     */
    private int     getTokenCounter = 0;
    /**
     * Epoch seconds at which forceUpdateToken last sent a token request.
     */
    private long    lastGetTokenTime = 0;

    /**
     * Outstanding commands keyed by tag; each request method adds one entry and callBackListener
     * removes it when the matching response arrives.
     */
    private Map<Integer, Command> mRequestCommandMap;

    /**
     * Creates the single instance on first call; the constructor registers the broadcast receiver
     * on Freepp.context, so that context must be set before this is first called.
     */
    public static TokenManager getInstance()
    {
        if (instance == null)
        {
            synchronized (TokenManager.class)
            {
                if (instance == null)
                {
                    instance = new TokenManager();
                }
            }
        }
        return instance;
    }

    /** Receiver for receive token manage message.*/
    private BroadcastReceiver   receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action are dropped before dispatch.
            if (intent == null)
            {
                return;
            }

            String action = intent.getAction();
            if (TextUtils.isEmpty(action))
            {
                return;
            }

            if (action.equals(ACTION_GET_SALT))
            {
                TokenFileLog.log(TAG, "receive get salt broadcast");
                forceUpdateToken();
            }
            else if (action.equals(ACTION_UPDATE_SVCTOKEN))
            {
                Print.d(TAG, "receive update service-token broadcast");
                updateServiceTokenTime = System.currentTimeMillis() / 1000L;
                updateServiceToken();
            }
        }
    };

    /**
     * One receiver is registered twice, once per action filter, and onReceive tells the two apart
     * by action.
     */
    private TokenManager()
    {
        Freepp.context.registerReceiver(receiver, new IntentFilter(ACTION_GET_SALT));
        Freepp.context.registerReceiver(receiver, new IntentFilter(ACTION_UPDATE_SVCTOKEN));
        mRequestCommandMap = new HashMap<>();
    }

    /**
     * Without a shared HttpKit, every call returns a new, separate instance.
     */
    public static HttpKit getHttpKit()
    {
        if (Freepp.httpKit != null)
        {
            return Freepp.httpKit;
        }
        else
        {
            return new HttpKit();
        }
    }

    /** Request a new token unless one is still valid or a request is already in progress.*/
    public synchronized void forceUpdateToken()
    {

        TokenFileLog.log(TAG, "Update Token, isLock : " + CommandManager.getInstance().isLock());

        // An empty stored token is treated as logged out, so no request is sent.
        if (TextUtils.isEmpty(Freepp.getConfig().getString("key.token", "")))
        {
            TokenFileLog.log_w(TAG, "Config token doesn't exist, current status is log out.");
            return;
        }

        // While the command manager is locked the call returns before being counted.
        if (CommandManager.getInstance().isLock())
        {
            return;
        }
        getTokenCounter++;


        long current = System.currentTimeMillis() / 1000;

        // Example: a request sent at second 1000 with no reply yet makes a call at 1030 return
        // here, while a call at 1060 passes and sends again.
        if (isGetTokening && current < lastGetTokenTime + 60) {

            FileLog.log(TAG, "正在获取token中，忽略本次token请求，距离上次获取时间小于1分钟， getTokenCounter=" + getTokenCounter);
            return;
        }


        // ttl is stored as absolute epoch seconds, so a token is still valid while now is below
        // it; the default 0 always counts as expired.
        long ttl = Freepp.getConfig().getLong("key.ttl", 0);
        String token = Freepp.getConfig().getString("key.token", "");

        if (current < ttl && !TextUtils.isEmpty(token)) {

            FileLog.log(TAG, "正在获取token中，忽略本次token请求，token不为空，且在有效期内。ttl=" + ttl);
            return;
        }

        // Marks a request as in flight before sending, so overlapping calls within the next 60
        // seconds are ignored.
        lastGetTokenTime = current;

        FileLog.log(TAG, "正在获取token中...");

        isGetTokening = true;
        getTokenCounter = 0;

        // Accounts of the four SSO kinds refresh through RefreshTokenSSO with a type string; all
        // other accounts use GetToken.
        if (NIMAccountManager.isGoogleAccount()) {
            requestRefreshTokenSSO("google");
        } else if (NIMAccountManager.isWeChatAccount()) {
            requestRefreshTokenSSO("wechat");
        } else if (NIMAccountManager.isQQAccount()) {
            requestRefreshTokenSSO("qq");
        } else if (NIMAccountManager.isFbAccount()) {
            requestRefreshTokenSSO("facebook");
        } else {
            requestGetToken();
        }
    }

    /**
     * The response is handled in the get-token case of callBackListener, which passes it to
     * handleGetTokenResponse.
     */
    public void requestGetToken() {
        Print.d(TAG, "requestGetToken !!!");
        Command getTokenCommand = new GetToken();
        CommandManager.getInstance().pushCommand(getTokenCommand);
        mRequestCommandMap.put(getTokenCommand.getTag(), getTokenCommand);
    }

    /**
     * The SSO type is saved to config before the command is pushed; the response goes to
     * handleRequestTokenSSOResponse.
     */
    public void requestTokenSSO(String ssoType, String token, String openid) {
        Print.d(TAG, "requestTokenBySSO !!!");
        Freepp.getConfig().put("key.sso.type", ssoType);
        Command requestTokenSSOCommand = new RequestTokenSSO(ssoType, token, openid);
        CommandManager.getInstance().pushCommand(requestTokenSSOCommand);
        mRequestCommandMap.put(requestTokenSSOCommand.getTag(), requestTokenSSOCommand);
        Print.d(TAG, "登录strOpenId   " + openid + "\n" + "登录ssoType   " + ssoType);
    }

    /**
     * callBackListener answers the response by opening a new retry window and requesting service
     * tokens.
     */
    private void requestRefreshTokenSSO(String ssoType) {
        Print.d(TAG, "requestRefreshTokenSSO !!!");
        Command command = new RefreshTokenSSO(ssoType);
        CommandManager.getInstance().pushCommand(command);
        mRequestCommandMap.put(command.getTag(), command);
    }

    /**
     * Takes one request for all listed profile ids; the response carries a tokens array with one
     * pid and token pair per profile.
     */
    private void requestServiceToken(List<String> pidList) {
        Print.d(TAG, "requestServiceToken !!!");
        for (int i = 0; i < pidList.size(); i++) {
            Print.d(TAG, "Pid:" + pidList.get(i) + " ");
        }
        Command requestServiceTokenCommand = new RequestServiceToken(pidList);
        CommandManager.getInstance().pushCommand(requestServiceTokenCommand);
        mRequestCommandMap.put(requestServiceTokenCommand.getTag(), requestServiceTokenCommand);
    }

    /** Request service tokens for all profiles of the current account.*/
    public synchronized void updateServiceToken()
    {
        TokenFileLog.log(TAG, "Force update service token");

        // Registration happens before the checks below, so this instance receives responses even
        // when this call sends nothing.
        NIMHttpCallbackManager.getInstance().registListener(this);
        // Without a current account or an app token no service-token request can be made.
        if (NIMAccountManager.getInstance().getCurrentAccount() == null || TextUtils.isEmpty(Freepp.getConfig().getString("key.token", "")))
        {
            TokenFileLog.log(TAG, "App token not exist.");
            return;
        }

        Set<String> set = NIMAccountManager.getInstance().getCurrentAccount().getProfileIdList();
        if (set.size() == 0)
        {
            TokenFileLog.log(TAG, "pidset size is 0.");
            return;
        }
        // Copies the profile id set into a list for the command.
        LinkedList<String> pidList = new LinkedList<>(set);
        requestServiceToken(pidList);
    }

    /** Set the request token lock and record the lock update time.*/
    public void setUpdateServiceTokenTime()
    {
        TokenFileLog.log(TAG, " [setUpdateServiceTokenTime] lock");
        Freepp.getConfig().put("key.req.token.lock", TOKEN_CONFIG_LOCK);
        updateServiceTokenTime = System.currentTimeMillis() / 1000L;
    }

    /** Check if token is expired, return ture if expired and false if token is not expired.*/
    public synchronized boolean isTokenExpired(Command command)
    {
        long ttl = Freepp.getConfig().getLong("key.ttl", 0);
        // Convert to seconds.
        long current = System.currentTimeMillis() / 1000;

        Print.d(TAG, command.getType() + ", current time : " + current + " ttl : " + ttl + " isLock : " + CommandManager.getInstance().isLock());

        if (current >= ttl)
        {
            TokenFileLog.log(TAG, "The token was expired.");
            forceUpdateToken();
            return true;
        }
        else if (TextUtils.isEmpty(Freepp.getConfig().getString("key.token", "")))
        {
            TokenFileLog.log(TAG, "The token was empty.");
            CommandManager.getInstance().pushCommand(command);
            Freepp.getConfig().put("key.ttl", 0L);
            forceUpdateToken();
            return true;
        }
        return false;
    }

    /** Retry the service token request after 5 seconds while still within the retry window, otherwise reset the update time.*/
    public void checkRetryServiceToken()
    {
        long currentTime = System.currentTimeMillis() / 1000L;
        long finishTime = updateServiceTokenTime + MAX_UPDATE_SECONDS;
        FileLog.log(TAG, "[checkRetryServiceToken] currentTime : " + currentTime + " finishTime : " + finishTime);
        if (currentTime < finishTime) {
            TimerTask task = new TimerTask() {
                public void run() {
                    updateServiceToken();
                }
            };
            Timer timer = new Timer();
            timer.schedule(task, 5 * 1000);
        } else {
            updateServiceTokenTime = 0;
        }
    }

    @Override
    public void callBackListener(NIMReqResponse rep)
    {
        // Only responses whose tag is still in the map are handled; removing the entry first means
        // a second response with the same tag is ignored, even when the result turns out to be
        // null.
        if (rep != null && mRequestCommandMap.containsKey(rep.getTag()))
        {
            mRequestCommandMap.remove(rep.getTag());
            final int apiType = rep.getRequestId();

            if (rep.getResult() == null) {
                return;
            }

            String type = rep.getResult().getType();
            int tag = rep.getTag();
            FileLog.log(TAG, "apiType : " + apiType + " type : " + type + " tag : " + tag);

            // The request id picks the handler; the ids are the ones named by the case comments.
            switch (apiType)
            {
                case 10107: // get token

                    // Clearing the in-flight flag lets the next forceUpdateToken call send at once
                    // instead of waiting out the 60 seconds.
                    isGetTokening = false;
                    getTokenCounter = 0;
                    FileLog.log(TAG, "callBackListener:TYPE_GET_TOKEN, 获取token完成，type = " + type);
                    handleGetTokenResponse(rep);
                    break;
                case 4364: // refresh token SSO

                    isGetTokening = false;
                    getTokenCounter = 0;
                    FileLog.log(TAG, "callBackListener:REFRESH_TOKEN_SSO, 获取token完成，type = " + type);
                    // Starts a new retry window before requesting service tokens, so failures of
                    // that request can be retried for 30 seconds.
                    this.updateServiceTokenTime = System.currentTimeMillis() / 1000L;
                    updateServiceToken();
                    break;
                case 10105: // request service token

                    FileLog.log(TAG, "Get TYPE_REQUEST_SERVICE_TOKEN result ");
                    JSONObject jsonObject;
                    switch (type)
                    {
                        case "RequestServiceToken.Success":
                            try
                            {
                                jsonObject = new JSONObject(rep.getResult().getValue());
                                JSONArray jsonArray = jsonObject.getJSONArray("tokens");

                                // An empty tokens array counts as a failure and goes through the
                                // retry window.
                                if (jsonArray.length() <= 0)
                                {
                                    checkRetryServiceToken();
                                }
                                else
                                {
                                    /* Get service tokens from message result array, stroe service token into profile manager.*/
                                    Map<String, String> map = new HashMap<String, String>();
                                    for (int i = 0; i < jsonArray.length(); i++)
                                    {
                                        JSONObject object = jsonArray.getJSONObject(i);
                                        map.put(object.getString("pid"), object.getString("token"));
                                    }
                                    FileLog.log(TAG, " callBackListener() REQUEST_SERVICE_TOKEN_SUCCESS set KEY_REQ_TOKEN_LOCK unlock");

                                    // Unlock and update service tokens.
                                    Freepp.getConfig().put("key.req.token.lock", TOKEN_CONFIG_UNLOCK);
                                    boolean flag = NIMProfileManager.getInstance().updateServiceToken(map);

                                    // On failure the break leaves only the inner switch, skipping
                                    // saveServiceParam and keeping the window open for retries.
                                    if (!flag)
                                    {
                                        checkRetryServiceToken();
                                        break;
                                    }
                                    // Success closes the retry window, then the relative ttl,
                                    // service info and relay list are stored.
                                    updateServiceTokenTime = 0;
                                    saveServiceParam(jsonObject.getInt("ttl"), jsonObject.getJSONObject("serviceInfo"), jsonObject.getJSONArray("relayList"));
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                Print.toastForHttpCallback(rep.getResult().getType(), "RequestToken");
                            }
                            break;
                        // These three refusal types retry within the window; any other type is
                        // ignored.
                        case "RequestServiceToken.Denied":
                        case "RequestServiceToken.Forbidden":
                        case "RequestServiceToken.ServiceNotAvailable":
                            checkRetryServiceToken();
                            break;
                        default:
                            break;
                    }
                    break;
                case 10125: // request token SSO

                    isGetTokening = false;
                    getTokenCounter = 0;
                    FileLog.log(TAG, "callBackListener:REQUEST_TOKEN_SSO, 获取token完成，type = " + type);

                    handleRequestTokenSSOResponse(rep);
                    break;
            }
        }
    }

    private void handleGetTokenResponse(NIMReqResponse rep) {
        Print.d(TAG, "handleGetTokenResponse");

        // The command queue is unlocked whatever the result type.
        CommandManager.getInstance().setLock(false);

        // A parse failure leaves an empty object, and the result type is still read below.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(rep.getResult().getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String type = rep.getResult().getType();
        String apiType;
        switch (type) {
            // Only this type leads to a service-token request with a fresh retry window; every
            // other type stops here.
            case "RequestToken.Success":
                apiType = "RequestToken.Success";

                isGetTokening = false;
                getTokenCounter = 0;
                FileLog.log(TAG, "handleGetTokenResponse: 获取token完成，apiType = " + apiType);

                this.updateServiceTokenTime = System.currentTimeMillis() / 1000L;
                updateServiceToken();

                break;
            default:
                break;
        }
    }

    private void handleRequestTokenSSOResponse(NIMReqResponse rep) {
        Print.d(TAG, "handleRequestTokenSSOResponse");

        // The command queue is unlocked whatever the outcome, including the timeout branch.
        CommandManager.getInstance().setLock(false);

        JSONObject jsonObject = new JSONObject();
        // A null or empty response value is treated as a timeout: a toast is shown and the
        // progress dialog hidden.
        if (rep.getResult().getValue() != null && !"".equals(rep.getResult().getValue())) {
            try {
                jsonObject = new JSONObject(rep.getResult().getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String type = rep.getResult().getType();
            Print.d(TAG, "快捷登录  " + type);

            switch (type) {
                case "RequestTokenSSO.Success":

                    //发起保存token.uid缓存
                    String uid = HttpUtil.getString(jsonObject, "uid");
                    String token = HttpUtil.getString(jsonObject, "token");
                    String permId = HttpUtil.getString(jsonObject, "permId");
                    String strPid = HttpUtil.getString(jsonObject, "pid");
                    long ttl = HttpUtil.getLong(jsonObject, "ttl");

                    boolean isSwitchAccount = false;
                    boolean isPureEmptyAccount = true;
                    // Response without pid: if there is no current account or the uid differs, all
                    // account data is wiped and the account changed (switch false, pure-empty
                    // true); the same uid keeps data (both false). Response with pid: data is
                    // always wiped (switch true, pure-empty false).
                    if (TextUtils.isEmpty(strPid)) {
                        NIMAccount account = NIMAccountManager.getInstance().getCurrentAccount();
                        if (account == null || !TextUtils.equals(uid, account.getUid())) {
                            NIMAccountManager.getInstance().deleteAllAccountData();
                            LogoutManagerImpl.getInstance().changeAccount();
                            isPureEmptyAccount = true;
                        } else {
                            isPureEmptyAccount = false;
                        }
                    } else {
                        NIMAccountManager.getInstance().deleteAllAccountData();
                        LogoutManagerImpl.getInstance().changeAccount();
                        isPureEmptyAccount = false;
                        isSwitchAccount = true;
                    }

                    // The open id comes from config and defaults to the literal string "null".
                    NIMAccount nimAccount = new NIMAccount(uid, "", strPid, "", Freepp.getConfig().getString("key.sso.openid", "null"));
                    NIMAccountManager.getInstance().saveAccount(nimAccount);
                    Freepp.getConfig().put("key.user.id", uid);
                    Freepp.getConfig().put("key.token", token);

                    long current = System.currentTimeMillis() / 1000;
                    // Stores ttl as an absolute time: a server ttl of 7200 received at second 1000
                    // gives 8200, which forceUpdateToken and isTokenExpired compare against.
                    Freepp.getConfig().put("key.ttl", current + ttl);
                    AccountPushMessage.sendRequestTokenSSOMessage(uid, isSwitchAccount, isPureEmptyAccount);

                    Print.d(TAG, "快捷登录  " + type);
                    break;

                default:
                    // Any other result type hides the progress dialog without touching stored
                    // account data.
                    BaseActivity.hideProDlg();
                    Print.d(TAG, "登录异常" + type);
                    break;
            }
        } else {
            Print.toast("Timeout Error");
            BaseActivity.hideProDlg();
        }
    }

    /** Get ttl from result of get service token request, record this value and compute service token ttl in seconds.*/
    public synchronized void saveServiceParam(long ttl, JSONObject serviceInfo, JSONArray relayList)
    {
        // Converts the relative ttl to absolute seconds, e.g. 3600 received at second 1000 is
        // stored as 4600.
        long current = System.currentTimeMillis() / 1000L;
        Freepp.getConfig().put("key.multimedia.servicetoken.ttl", current + ttl);
        Print.d(TAG, "service token ttl : " + (current + ttl));
        NIMProfileManager.getInstance().setServiceInfo(serviceInfo);
        NIMProfileManager.getInstance().setRelayList(relayList);
        // Call parameters are set only after the service info and relay list have been stored.
        CallUtil.setCallParam();
    }
}
