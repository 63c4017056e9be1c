/*
 * Refreshes the session token through the SSO manager. `execute` takes the command manager's
 * global lock and starts the SSO refresh. The SSO success callback queues a token request with the
 * SSO data and runs it. A successful token response stores the user id, token and expiry, restarts
 * the push socket and continues the sequence. SSO failures, cancellations and failed token
 * responses go through `retry`, which waits longer on each attempt. The global lock is released on
 * negative errors, on reaching the retry limit, and before completion.
 */
package com.elvefen.faces.android.http.command;

import com.quarovex.singlesignon.SSOCallback;
import com.quarovex.singlesignon.SSOData;
import com.quarovex.singlesignon.SSOError;
import com.quarovex.singlesignon.SSOManager;
import com.elvefen.faces.android.call.CallUtil;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.push.service.WebSocketOperator;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshTokenSSO extends SequenceCommands implements SSOCallback {

    private static final String TAG = RefreshTokenSSO.class.getSimpleName();

    private int retryCount = 0;

    public RefreshTokenSSO(String ssoType) {
        // The SSO type is set on the shared manager singleton, so it affects any later use of that
        // manager.
        SSOManager.getInstance().setSSOType(ssoType);
    }

    @Override
    protected void handleCommandError(int result) {
        // Only negative results release the global lock.
        super.handleCommandError(result);
        if (result < 0) {
            CommandManager.getInstance().setLock(false);
        }
    }

    @Override
    protected void beforeCompleteCommand() {
        CommandManager.getInstance().setLock(false);
        super.beforeCompleteCommand();
    }

    @Override
    public int execute() {
        // The lock stays set until completion, a negative error or the retry limit releases it.
        if (!CommandManager.getInstance().isLock()) {
            CommandManager.getInstance().setLock(true);
        }
        SSOManager.getInstance().refreshToken(Freepp.context, this);
        // Returns at once; the outcome arrives later through the SSO callbacks.
        return COMMAND_ALERT_WAITING_SILENT_SIGN_IN;
    }

    public int retry() {
        // back off before the next attempt, giving up after three tries
        int sleepTime = (int) Math.pow(2, retryCount);
        try {
            // This blocks the calling thread for the whole wait.
            Thread.sleep(1000 * sleepTime * (retryCount + 1));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        retryCount++;
        FileLog.log(TAG, "[GetTokenSSO]retry:" + retryCount + ", sleepTime:" + sleepTime);
        if (retryCount >= 3) {
            FileLog.log(TAG, "[GetTokenSSO]retry:重试次数大于=3次");
            CommandManager.getInstance().setLock(false);
            handleCommandError(Command.COMMAND_ERROR_GET_TOKEN_SSO_UP_TO_MAX_RETRY);
            return Command.COMMAND_ERROR_GET_TOKEN_SSO_UP_TO_MAX_RETRY;
        } else {
            // Queued commands are cleared before re-executing, so the next SSO success starts from
            // an empty queue.
            removeAllCommands(false);
            execute();
            return COMMAND_GET_TOKEN_SSO_RETRY;
        }
    }

    @Override
    protected boolean handleCommandResponse(NIMReqResponse reqResponse) {
        if (reqResponse.getTag() != getCurrentCommand().getTag()) {
            return false;
        }

        int responseType = reqResponse.getRequestId();
        switch (responseType) {
            case HttpUiMessage.TYPE_REQUEST_TOKEN_SSO:
                boolean ssoRequestSuccess = handleRequestTokenSSOResponse(reqResponse);
                if (ssoRequestSuccess) {
                    // The successful sub-response becomes the aggregate response, re-labelled with
                    // this command's api type and tag.
                    this.reqResponse = reqResponse;
                    this.reqResponse.setRequestId(API_TYPE_REFRESH_TOKEN_SSO);
                    this.reqResponse.setTag(getTag());
                    doNextCommand();
                } else {
                    FileLog.log_w("TYPE_REQUEST_TOKEN_SSO失败：  " + getType(), reqResponse.getResult().getType());
                    retry();
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public String getType() {
        return RefreshTokenSSO.class.getSimpleName();
    }

    private boolean handleRequestTokenSSOResponse(NIMReqResponse reqResponse) {
        String type = reqResponse.getResult().getType();
        Print.d(TAG, "handleRequestTokenSSOResponse");

        // Starts from an empty object, so a malformed body still leaves a non-null object for the
        // reads below.
        JSONObject jobject = new JSONObject();
        try {
            jobject = new JSONObject(reqResponse.getResult().getValue());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        switch (type) {
            case "RequestTokenSSO.Success":
                String uid = HttpUtil.getString(jobject, "uid");
                String tok = HttpUtil.getString(jobject, "token");
                HttpUtil.getString(jobject, "permId");
                long ttl = HttpUtil.getLong(jobject, "ttl");
                Freepp.getConfig().getString("key.client.id", "");

                Freepp.getConfig().put("key.user.id", uid);
                Freepp.getConfig().put("key.token", tok);

                // The expiry is stored as absolute epoch seconds. Example: now 1,000,000 s with
                // ttl 3600 gives 1,003,600.
                long timeStamp = System.currentTimeMillis() / 1000 + ttl;
                Freepp.getConfig().put("key.ttl", timeStamp);
                WebSocketOperator.startWebSocketService();
                // Call parameters are set only when an account is currently loaded.
                if (NIMAccountManager.getInstance().getCurrentAccount() != null) {
                    FileLog.log(TAG, " handleRequestTokenSSOResponse() REQUEST_TOKEN_SUCCESS call SetUserProfile");
                    CallUtil.setCallParam();
                }
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onSuccess(SSOData ssoData) {
        FileLog.log(TAG, "SSOCallback onSuccess");
        addCommand(new RequestTokenSSO(ssoData.getType(), ssoData.getToken(), ssoData.getOpenId()));
        doCommand();
    }

    @Override
    public void onFailed(SSOError ssoError) {
        FileLog.log(TAG, "SSOCallback onFailed");
        FileLog.log(TAG, "SSOCallback onFailed: " + ssoError.getErrorCode());
        // Error code -901 skips retrying and fails directly with -800, which also releases the
        // lock.
        if (ssoError.getErrorCode() == -901) {
            FileLog.log(TAG, "SSOCallback onFailed:  handleCommandError    " + ssoError.getErrorCode());
            handleCommandError(-800);
        } else {
            retry();
            FileLog.log(TAG, "SSOCallback onFailed: retry");
        }
    }

    @Override
    public void onCancel(SSOError ssoError) {
        FileLog.log(TAG, "SSOCallback onCancel");
        retry();
    }


    @Override
    public int getApiType() {
        return API_TYPE_REFRESH_TOKEN_SSO;
    }

    @Override
    public int getPriority() {
        return 2;
    }
}
