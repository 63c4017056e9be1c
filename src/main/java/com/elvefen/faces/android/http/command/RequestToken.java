/*
 * Builds and sends the JSON request that asks the server for a token. buildCommand sets a lock
 * flag in the shared config, then derives a client proof from the password, the salt and a fresh
 * 21-character nonce, and wraps it with device info and identity in a "RequestToken" command.
 * doCommand posts that JSON to "/rest/sys" through the shared HTTP kit on a single-thread queue.
 * It returns the command tag, or a JSON-format error code when building failed.
 */
package com.elvefen.faces.android.http.command;

import android.text.TextUtils;

import com.elvefen.faces.android.http.HttpKit;
import com.elvefen.faces.android.http.security.SecurityFactory;
import com.elvefen.faces.android.http.security.SecurityLevel;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.SystemInfo;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.RandomUtil;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.ktlibs.crypto.CryptoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This command will request token from faces server.
 */
public class RequestToken extends Command {
    String id;
    String salt;
    private String password;

    /**
     * When password is empty, buildCommand falls back to the current account's password.
     */
    public RequestToken(String _id, String _salt, String password) {
        id = _id;
        salt = _salt;
        this.password = password;
        apiHost = "/rest/sys";
    }

    /**
     * Leaves password null, so buildCommand always uses the current account's password.
     */
    public RequestToken(String _id, String _salt) {
        id = _id;
        salt = _salt;
        apiHost = "/rest/sys";
    }

    @Override
    public JSONObject buildCommand() {
        FileLog.log(TAG, " buildCommand() set KEY_REQ_TOKEN_LOCK to lock");
        // Written before the try, so the lock flag is set even when building fails and null is
        // returned.
        Freepp.getConfig().put("key.req.token.lock", "lock");
        try {
            SecurityLevel level = SecurityFactory.getSecurityLevel(10);

            Freepp.getConfig().getString("key.password.salt", "");
            String pwd = password;
            if (TextUtils.isEmpty(pwd)) {
                pwd = NIMAccountManager.getInstance().getCurrentAccount().getPassword();
            }
            String SaltedPWD = pwd;

            // B is an HMAC over the password and the constant "Client Key", using the second
            // algorithm of security level 10.
            String B = CryptoHelper.hmac(SaltedPWD, "Client Key", level.getAlgorithms()[1]);
            String nonce = RandomUtil.generatePassword(21);
            // Hashes B with the first algorithm, then takes an HMAC with salt + nonce; the nonce
            // is random, so the proof changes on every call.
            String ServerProof = CryptoHelper.hmac(CryptoHelper.hash(B, level.getAlgorithms()[0]), salt + nonce, level.getAlgorithms()[1]);
            // The nonce and salt used here go into the same command, next to this proof.
            String clientProof = CryptoHelper.xor(B, ServerProof);
            Print.d(TAG, "clientProof = " + clientProof);

            JSONObject command = new JSONObject();
            command.put("cid", Util.getClientID(Freepp.context));
            command.put("tag", getTag());
            
            JSONObject json = new JSONObject();

            JSONObject dev = new JSONObject();
            dev.put("type", SystemInfo.getOsName());
            dev.put("model", SystemInfo.getDeviceModel());
            dev.put("ver", SystemInfo.getOsVersion());
            
            json.put("dev", dev);
            json.put("swVer", SystemInfo.getVersionName());
            json.put("locale", SystemInfo.getLanguageCodes());
            JSONArray cap = new JSONArray();
            cap.put("WebSocket");
            cap.put("GCM");
            json.put("cap", cap);

            JSONObject idenJson = new JSONObject();
            // Any "@" marks the id as an email address; anything else, such as a plain digit
            // string, is sent as mobile.
            if (id.contains("@"))
                idenJson.put("type", "email");
            else
                idenJson.put("type", "mobile");
            idenJson.put("id", id);
            
            JSONObject cmd = new JSONObject();
            cmd.put("nonce",  nonce);

            cmd.put("auth", clientProof);
            cmd.put("info", json);
            cmd.put("id", idenJson);
            cmd.put("salt", salt);
            // Sends an empty string when no Firebase token is stored.
            cmd.put("fcmToken", Freepp.getConfig().getString("key.firebase.token", ""));
            cmd.put("securityLevel", 10);

            JSONObject reqobj = new JSONObject();
            reqobj.put("type", "RequestToken");
            reqobj.put("value", cmd);
            
            command.put("cmd", reqobj);

            Print.e(TAG, "请求token 传递的json" + command);
            
            return command;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }

    @Override
    public String getType() {
        return RequestToken.class.getSimpleName();
    }

    @Override
    protected int doCommand() {
        JSONObject command = buildCommand();
        // A null command is reported as a JSON-format error and nothing is sent.
        if (command == null)
            return Command.COMMAND_ERROR_JSON_FORMAT;
        
        Freepp.httpKit.doCommand(getTag(), getApiType(),apiHost ,command, HttpKit.THREAD_TYPE_SINGLE);
        
        // On success the tag of the dispatched request is returned instead of a status code.
        return getTag();
    }

    @Override
    public int getApiType() {
        return 10008;
    }

    @Override
    protected boolean needTokenCheck() {
        return false;
    }
}
