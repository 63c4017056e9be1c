/*
 * Obtains a session token, either for a login with an explicit password or as a refresh of the
 * stored token, as one command sequence. The queued steps run in order: an optional password-salt
 * lookup that derives the salted password locally, a salt request, and a salted-password step that
 * then queues the token request. The token response's server key is checked by HMAC before the
 * token, user id and expiry are stored and the push socket starts. A shared lock in CommandManager
 * is taken in execute and released on completion, on negative error codes, and when retries run
 * out. A failed or empty step rebuilds and reruns the whole queue with growing delays, for at most
 * three attempts.
 */
package com.elvefen.faces.android.http.command;

import android.text.TextUtils;

import com.elvefen.faces.android.config.CommonConfig;
import com.elvefen.faces.android.http.GetPwSalt;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.security.SecurityFactory;
import com.elvefen.faces.android.http.security.SecurityLevel;
import com.elvefen.faces.android.manager.impl.UpgradeManager;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.push.service.WebSocketOperator;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.WelcomeActivity;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.TokenFileLog;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.ktlibs.crypto.CryptoHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetToken extends SequenceCommands {

    String id;

    String uid;

    String salt;

    String password;

    String saltedPassword;

    private WelcomeActivity welcomeActivity;

    /**
     * Counts failures so far. It drives the backoff delay and caps the run at three attempts.
     */
    int retryCount = 0;

    /**
     * True for the two login constructors and false for a refresh. When false, execute compares
     * the stored token with renewedToken, and a wrong password is reported with the refresh code.
     */
    boolean isLogin = false;

    /**
     * Read again from config by each handler. When it is empty, a failed step also shows a timeout
     * toast.
     */
    private String spPassword; // 安全参数

    /**
     * The stored token that a refresh (no password given) renews. Once another is stored (the
     * session logged out, or logged in anew), the refresh asks for nothing more, so it cannot log
     * the ended session in over the next one.
     */
    private String renewedToken;

    /**
     * Login with a UI context. The password is known, so checkPwSalt always queues the salt lookup
     * ahead of the other steps.
     */
    public GetToken(String paramId, String pwd, WelcomeActivity mContext) {
        welcomeActivity = mContext;
        this.id = paramId;
        this.password = pwd;
        this.isLogin = true;
        checkPwSalt();
        addCommand(new GetSalt());
        addCommand(new GenerateSaltedPassword(password));

    }

    public GetToken(String paramId, String pwd) {
        this.id = paramId;
        this.password = pwd;
        this.isLogin = true;
        checkPwSalt();
        addCommand(new GetSalt());
        addCommand(new GenerateSaltedPassword(password));
    }

    /**
     * Refresh: the id comes from the stored account and the password stays null. The salt lookup
     * is therefore queued only when no password salt is stored, and the current token is
     * remembered for the check in execute.
     */
    public GetToken() {
        this.id = Util.getAccountId();
        this.renewedToken = Freepp.getConfig().getString("key.token", "");
        checkPwSalt();
        addCommand(new GetSalt());
        addCommand(new GenerateSaltedPassword(password));
    }

    /**
     * Backoff trace: the first failure sleeps 1 s (1×2^0), the second 4 s (2×2^1), the third 12 s
     * (3×2^2). The first two rebuild the queue and run it again; the third releases the lock and
     * reports the max-retry error. The sleep blocks the thread that handles the response.
     */
    private void reset() {
        int sleepTime = (int) Math.pow(2, retryCount);
        try {
            Thread.sleep((retryCount + 1) * sleepTime * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        retryCount++;
        FileLog.log(TAG, "[GetToken]retry:" + retryCount + ", sleepTime:" + sleepTime);
        if (retryCount < 3) {
            // The queue is rebuilt from the start, so the salt and the salted password are
            // requested again rather than resumed from the failed step.
            removeAllCommands(false);
            checkPwSalt();
            addCommand(new GetSalt());
            addCommand(new GenerateSaltedPassword(password));
            // A rerun of a refresh passes execute's token check again, so it stops if another
            // token was stored during the wait.
            execute();
        } else {
            CommandManager.getInstance().setLock(false);
            handleCommandError(Command.COMMAND_ERROR_GET_TOKEN_UP_TO_MAX_RETRY);
        }

    }

    private void checkPwSalt() {
        // With a known password the salt is always fetched; otherwise only when none is stored
        String pwSalt = null;
        if (password == null) {
            pwSalt = Freepp.getConfig().getString("key.password.salt", "");
        }
        if (TextUtils.isEmpty(pwSalt)) {
            String type;
            // An id containing "@" is looked up as an email and any other as a mobile number. id
            // must be non-null here.
            if (id.contains("@")) {
                type = "email";
            } else {
                type = "mobile";
            }
            addCommand(new GetPwSalt(type, id));
        }
    }

    @Override
    protected boolean handleCommandResponse(NIMReqResponse response) {
        // Replies that carry another tag are dropped, so stale or foreign responses cannot drive
        // this sequence.
        if (response.getTag() != getCurrentCommand().getTag()) {
            return false;
        }

        switch (response.getRequestId()) {
            case HttpUiMessage.TYPE_GET_SALT :
                handleGetSaltResponse(response);
                break;
            case HttpUiMessage.TYPE_REQUEST_TOKEN :
                handleRequestTokenResponse(response);
                break;
            case HttpUiMessage.TYPE_GET_PWSALT :
                handleGetPwSaltResponse(response);
                break;
            case HttpUiMessage.TYPE_GENERATE_SALTED_PWD :
                handleGenerateSaltedPasswordResponse(response);
                break;
            case HttpUiMessage.TYPE_CHANGE_PASSWORD :
                handleChangePasswordResult(response);
                break;

            default :
                break;

        }
        // The handlers advance or restart the sequence themselves, and the return value is false
        // in every case.
        return false;
    }

    @Override
    public int execute() {
        // A refresh whose remembered token no longer matches the stored one does nothing. isLogin
        // is tested first because renewedToken is null for login runs, which always pass.
        if (!isLogin && !renewedToken.equals(Freepp.getConfig().getString("key.token", ""))) {
            return COMMAND_NO_COMMAND;
        }
        // The lock is taken only if it is free. A lock that is already held does not stop this run
        // from starting.
        if (!CommandManager.getInstance().isLock()) {
            CommandManager.getInstance().setLock(true);
        }
        return super.execute();
    }

    private void handleGenerateSaltedPasswordResponse(NIMReqResponse response) {
        spPassword = Freepp.getConfig().getString("key.security.password", "");
        String type = response.getResult().getType();
        Print.d(TAG, "是否成功与失败  handleGenerateSaltedPasswordResponse");
        // An empty value is treated as a timeout on every step. The progress dialog is hidden, a
        // toast appears only when no security password is stored, and the whole sequence is
        // retried.
        if (response.getResult().getValue() == null || "".equals(response.getResult().getValue())) {

            BaseActivity.hideProDlg();
            if ((null == spPassword) || "".equals(spPassword)) {
                Print.toast("Timeout Error");
            }
            FileLog.log(TAG, "handleGenerateSaltedPasswordResponse fail ...");
            reset();
        } else {
            switch (type) {
                case "generate.success" :
                // The server's salted password replaces any value derived from the password salt.
                // The token request is queued only now because it needs both salt and
                // saltedPassword. Other types queue nothing, and the sequence just advances.
                case "get.exist" :
                    saltedPassword = response.getResult().getValue();
                    addCommand(new RequestToken(id, salt, saltedPassword));

                    break;

                default :
                    break;
            }
            doNextCommand();
        }
    }

    private void handleGetPwSaltResponse(NIMReqResponse response) {
        spPassword = Freepp.getConfig().getString("key.security.password", "");
        try {
            Print.d(TAG, "是否成功与失败 handleGetPwSaltResponse");
            String type = response.getResult().getType();
            if (response.getResult().getValue() == null || "".equals(response.getResult().getValue())) {
                BaseActivity.hideProDlg();
                if ((null == spPassword) || "".equals(spPassword)) {
                    Print.toast("Timeout Error");
                }
                FileLog.log(TAG, "handleGetPwSaltResponse fail reset...");
                reset();
            } else {

                if ("GetPwSalt.Success".equals(type)) {
                    String pwSalt;
                    int level;
                    JSONObject jsonObject = new JSONObject(response.getResult().getValue());
                    pwSalt = jsonObject.getString("pwSalt");
                    level = jsonObject.getInt("level");
                    TokenFileLog.log(TAG, "pwSalt : " + pwSalt + " level : " + level);
                    // Levels above 10 are rejected: the level is flagged invalid in config, the
                    // error is reported, and all queued steps are dropped before advancing.
                    if (10 < level) {
                        Print.d(TAG, "Current Security Level is invalid, current =10");
                        Freepp.getConfig().put("key.is.security.level.valid", false);
                        handleCommandError(Command.COMMAND_ERROR_INVALID_SECURITY_LEVEL);
                        removeAllCommands();
                        doNextCommand();
                        return;
                    }
                    // The salt is stored so a later refresh can skip this lookup, since
                    // checkPwSalt queries only when the stored salt is empty.
                    Freepp.getConfig().put("key.password.salt", pwSalt);
                    // The derivation uses level 10's parameters regardless of the level returned:
                    // the third algorithm, its iteration count, and a length of 32.
                    SecurityLevel securityLevel = SecurityFactory
                            .getSecurityLevel(10);
                    Print.e(TAG, "handleGetPwSaltResponse: pwSalt:  " + pwSalt);
                    saltedPassword = CryptoHelper
                            .pbkdf2(securityLevel.getAlgorithms()[2],
                                    password,
                                    pwSalt,
                                    securityLevel.getIteration(),
                                    32);
                    doNextCommand();
                } else {
                    TokenFileLog.log_w(getType(), response.getResult().getType());
                    reset();
                }
            }
        } catch (Exception e) {
            // Any exception while reading the response, such as a missing JSON field, counts as a
            // failed attempt and triggers a retry.
            TokenFileLog.log_e(getType(), e.toString(), e);
            reset();
        }

    }

    private void handleGetSaltResponse(NIMReqResponse response) {
        spPassword = Freepp.getConfig().getString("key.security.password", "");
        try {
            Print.d(TAG, "是否成功与失败 handleGetSaltResponse");
            String type = response.getResult().getType();
            if (response.getResult().getValue() == null || "".equals(response.getResult().getValue())) {
                BaseActivity.hideProDlg();
                if ((null == spPassword) || "".equals(spPassword)) {
                    Print.toast("Timeout Error");
                }
                FileLog.log(TAG, "handleGetSaltResponse fail reset...");
                reset();
            } else {
                if ("GetSalt.Success".equals(type)) {
                    int ttl;
                    JSONObject jsonObject = new JSONObject(response.getResult().getValue());
                    // Kept for the RequestToken queued after the salted-password step. ttl is only
                    // logged.
                    salt = jsonObject.getString("salt");

                    ttl = jsonObject.getInt("ttl");
                    TokenFileLog.log(TAG, "salt : " + salt + " ttl : " + ttl);

                    getCurrentCommand().nextCommandTag();
                    doNextCommand();

                } else {
                    TokenFileLog.log_w(getType(), response.getResult().getType());
                    reset();
                }
            }
        } catch (Exception e) {
            TokenFileLog.log_e(getType(), e.toString(), e);
            reset();
        }
    }

    @Override
    protected void handleCommandError(int errorCode) {
        // Negative codes release the shared lock after the base handling. Other codes leave it
        // held.
        super.handleCommandError(errorCode);
        if (errorCode < 0) {
            CommandManager.getInstance().setLock(false);
        }
    }

    @Override
    protected void beforeCompleteCommand() {
        // The lock is released whenever the sequence completes, whatever path led there.
        CommandManager.getInstance().setLock(false);
        if (reqResponse != null) {
            Map<String, Object> transmissionValue = new HashMap<String, Object>();
            // The salted password is handed to the caller with the result. It is null if no step
            // produced one.
            transmissionValue.put("saltedPWD", saltedPassword);
            reqResponse.setTransmissionValue(transmissionValue);
        }

        super.beforeCompleteCommand();
    }

    private void handleRequestTokenResponse(NIMReqResponse response) {
        spPassword = Freepp.getConfig().getString("key.security.password", "");
        // A copy of the token response becomes the sequence's result, relabelled with this command's
        // request id and tag, so callers receive it as this command's response (the response itself
        // is still on its way to the UI listeners as 10008).
        reqResponse = new NIMReqResponse(HttpUiMessage.TYPE_GET_TOKEN, response.getHttpValue());
        reqResponse.setCgiJsonValue(response.getJsonValue());
        reqResponse.setResult(response.getResult());
        reqResponse.setUid(response.getUid());
        reqResponse.setPid(response.getPid());
        reqResponse.setTag(getTag());
        if (response.getResult().getValue() == null || "".equals(response.getResult().getValue())) {
            Print.d(TAG, "获取Token失败");
            BaseActivity.hideProDlg();
            if ((null == spPassword) || "".equals(spPassword)) {
                Print.toast("Timeout Error");
            }
            FileLog.log(TAG, "handleGetSaltResponse fail reset...");
            reset();
        } else {

            String type = response.getResult().getType();
            long ttl;
            switch (type) {
                case "RequestToken.Success" :

                    Print.e(TAG, "获取token正确返回的Json");
                    try {
                        JSONObject json = new JSONObject(response.getResult().getValue());
                        String token = json.getString("token");
                        String minVer = json.optString("minVer");
                        String uid = json.optString("uid");
                        String clientId = Freepp.getConfig().getString("key.client.id", "");

                        String serverKey = json.optString("serverKey");
                        boolean tmplogin = json.optBoolean("tmplogin", false);
                        TokenFileLog.log(TAG, "uid : " + uid + " | cid : " + clientId + " | token length : " + token.length());
                        TokenFileLog.log(TAG, "minVer : " + minVer);
                        TokenFileLog.log(TAG, "tmplogin : " + tmplogin);
                        TokenFileLog.log(TAG, "serverKey : " + serverKey);
                        // When no step produced a salted password, the current account's stored
                        // password is used for the key check and is later handed to the caller.
                        if (TextUtils.isEmpty(saltedPassword)) {
                            saltedPassword = NIMAccountManager.getInstance().getCurrentAccount().getPassword();
                        }
                        FileLog.log(TAG, "REQUEST_TOKEN_SUCCESS set KEY_REQ_TOKEN_LOCK unlock");
                        Freepp.getConfig().put("key.req.token.lock", "unlock");
                        SecurityLevel securityLevel = SecurityFactory
                                .getSecurityLevel(10);
                        // serverKey must equal an HMAC built from saltedPassword and the fixed
                        // text "Server Key" with level 10's second algorithm. A mismatch stops the
                        // push socket and retries before anything is stored.
                        String verify = CryptoHelper.hmac(saltedPassword,
                                "Server Key",
                                securityLevel.getAlgorithms()[1]);
                        if (!serverKey.equals(verify)) {
                            WebSocketOperator.stopWebSocketService();
                            reset();
                            return;
                        }
                        this.uid = uid;
                        // Token and uid are stored before the upgrade check, so they persist even
                        // when an upgrade blocks the login.
                        Freepp.getConfig().put("key.token", token);
                        Freepp.getConfig().put("key.user.id", uid);

                        Print.e(TAG, "获取token和UID已存储成功");

                        boolean upgradeFlag = UpgradeManager.getInstance().checkAppVersionWithServer(minVer); // 判断版本是否需要升级以及弹框提示
                        CommonConfig.getInstance().put("key.app.version", minVer); // 将版本信息进行存储
                        // When an upgrade is required, the sequence advances with the socket
                        // stopped, without storing the expiry or the temporary-login flag.
                        if (upgradeFlag) {
                            // 需要升级 则不执行登陆操作
                            WebSocketOperator.stopWebSocketService();
                            doNextCommand();
                            Print.e(TAG, "handleRequestTokenResponse: 在这之前就结束了");
                            return;
                        }
                        // The expiry is stored as an absolute time in seconds. For example, a
                        // clock of 1,000,000 ms and a ttl of 3600 give 1000 + 3600 = 4600.
                        ttl = System.currentTimeMillis() / 1000 + json.getInt("ttl");
                        Freepp.getConfig().put("key.ttl", ttl);
                        TokenFileLog.log(TAG, "ttl : " + ttl);
                        Freepp.getConfig().put("key.tmplogin", tmplogin);
                        // A temporary login is reported with an alert code and finishes without
                        // starting the push socket.
                        if (tmplogin) {
                            handleCommandError(Command.COMMAND_ALERT_TEMP_LOGIN);
                            doNextCommand();
                            return;
                        }
                        WebSocketOperator.startWebSocketService();
                        doNextCommand();
                        Print.e(TAG, "获取token数据保存完成");
                        reqResponse.setRequestId(HttpUiMessage.TYPE_GET_TOKEN);

                    } catch (Exception e) {
                        TokenFileLog.log_e(getType(), response.getResult().getType(), e);
                        reset();
                    }

                    break;
                // Auth-required and denied answers are retried like network failures.
                // User-not-found, invalid-level and wrong-password answers end the sequence with
                // an error.
                case "RequestToken.AuthRequired" :
                    TokenFileLog.log_w(getType(), response.getResult().getType());
                    reset();
                    break;

                case "RequestToken.UserNotFound" :

                    handleCommandError(Command.COMMAND_ERROR_USER_NOT_FOUND);
                    doNextCommand();

                    break;
                case "RequestToken.Denied" :
                    TokenFileLog.log_w(getType(), response.getResult().getType());
                    reset();

                    break;
                case "RequestToken.InvalidSecurityLevel" :

                    Freepp.getConfig().put("key.is.security.level.valid", false);

                    handleCommandError(Command.COMMAND_ERROR_INVALID_SECURITY_LEVEL);
                    doNextCommand();

                    break;

                case "RequestToken.WrongPassword" :
                    // Login and refresh report a wrong password with different codes.
                    if (isLogin) {
                        handleCommandError(-909);
                    } else {
                        handleCommandError(-911);
                    }


                    doNextCommand();

                    break;
                default :
                    break;
            }

        }
    }

    /**
     * A non-success type or an exception shows the change-password error, and the sequence
     * advances in every case.
     */
    private void handleChangePasswordResult(NIMReqResponse response) {
        try {
            if (!response.getResult().getType().equals("ChangePassword.Success")) {
                HttpUtil.showError(response.getResult(), "ChangePassword");
            }

        } catch (Exception e) {
            e.printStackTrace();

            HttpUtil.showError(response.getResult(), "ChangePassword");

        }

        doNextCommand();
    }

    /**
     * Set only after a token response whose server key verified.
     */
    public String getUid() {
        return uid;
    }

    public String getSaltedPWD() {
        return saltedPassword;
    }

    @Override
    public int getApiType() {
        return API_TYPE_GET_TOKEN;
    }

    @Override
    public int getPriority() {
        return 2;
    }
}
