/*
 * Queues HTTP requests for friend and profile data. It keeps the mobile, MEC and CS hosts, builds
 * PostRequest objects carrying the session and call parameters, and hands them to an
 * AsyncThreadPool. Each request method checks the mobile host, its input, and the current account
 * and session, and returns null if any is missing. Otherwise it returns a request id, which the
 * caller later passes to query or cancelOperation. initSubClient must run before those methods do
 * anything, while the MEC and CS hosts fall back to values read from the Freepp config;
 * destroyClient clears all hosts and cancels pending work.
 */
package com.quarovex.freeppmobile.android.ui.device.util;

import android.content.Context;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.http.AsyncThreadPool;
import com.quarovex.freeppmobile.android.http.BaseRequest;
import com.quarovex.freeppmobile.android.http.PostRequest;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.Set;

import org.apache.http.HttpHost;

public class CamtalkHttpKit implements CamtalkHttpApi {
    private static final String TAG = CamtalkHttpKit.class.getSimpleName();

    private HttpHost mMobileHost;
    private HttpHost mMecHost;
    private HttpHost mCsHost;

    /**
     * Pool that runs the queued requests; queryTask and cancelTask look up tasks by the request id
     * string returned to callers.
     */
    private AsyncThreadPool execute;
    private CamtalkSynRequest mSynRequest;
    /**
     * Counter for request ids, touched only inside the synchronized getNextRequestId.
     */
    private long serial_numbers = 0;

    public enum Status {PENDING, RUNNING, FINISHED}

    public CamtalkHttpKit(Context context) {
        mSynRequest = new CamtalkSynRequest();
        execute = new AsyncThreadPool();
    }

    public static void setRootHost(String ip) {
        Freepp.getConfig().put("key.root.cs.ip", ip);
    }

    /**
     * Returns the address saved by setRootHost, or ROOT_HOST_NAME if none was saved, with
     * surrounding whitespace trimmed.
     */
    public static String getRootHostIP() {
        String ip = Freepp.getConfig().getString(
                "key.root.cs.ip", ROOT_HOST_NAME);
        return ip.trim();
    }

    public void initCsClient(String csip) {
        Print.i(TAG, "initCsClient:" + csip);
        mCsHost = new HttpHost(csip);
    }

    /**
     * Builds a new HttpHost on every call, so a setRootHost change applies to the next call; the
     * single-argument constructor leaves the port unset, meaning the scheme's default.
     */
    static HttpHost getRootHost() {
        return new HttpHost(getRootHostIP());
    }

    /**
     * Built lazily from the config keys "key.mec.ip" and "key.mec.port" (port 80 if absent). With
     * no ip it returns null and tries again on the next call; once built, it is reused until
     * destroyClient clears it.
     */
    HttpHost getMecHost() {
        if (mMecHost == null) {
            String ip = Freepp.getConfig().getString("key.mec.ip", null);
            int port = Freepp.getConfig().getInt("key.mec.port", 80);
            if (!TextUtils.isEmpty(ip)) {
                mMecHost = new HttpHost(ip, port);
            }
        }
        return mMecHost;
    }

    /**
     * Has no config fallback: it stays null until initSubClient runs, and every request method
     * below returns null while it is null.
     */
    HttpHost getMobileHost() {
        return mMobileHost;
    }

    HttpHost getCsHost() {
        if (mCsHost == null) {
            // Read only while no CS host is set, so a host from initCsClient or an earlier load
            // takes precedence over a later config change.
            String going_address = Freepp.getConfig().getString("key.cs.ip", null);
            if (!TextUtils.isEmpty(going_address)) {
                mCsHost = new HttpHost(going_address);
            }
        }
        return mCsHost;
    }


    /**
     * Overrides any MEC host loaded earlier from config.
     */
    public void initSubClient(String ip, int port, String swip, int swport) {
        mMobileHost = new HttpHost(ip, port);
        mMecHost = new HttpHost(swip, swport);
    }

    /**
     * Afterwards the request methods return null until initSubClient runs again, while the MEC and
     * CS hosts can reload from config on their next use.
     */
    public void destroyClient() {
        mMobileHost = null;
        mMecHost = null;
        mCsHost = null;
        mSynRequest.interuptAllRequest();
        execute.cancelAllTask();
    }

    public void cancelOperation(String strReuesterId) {
        // Gives the synchronous request layer the first chance; only if it reports no match is the
        // id cancelled in the thread pool.
        if (mSynRequest.cancelReq(strReuesterId)) {
            return;
        }
        execute.cancelTask(strReuesterId);
    }

    /**
     * Maps the thread pool's task state (0 pending, 1 running, otherwise finished).
     */
    public Status query(String requesterId) {
        int status = execute.queryTask(requesterId);
        switch (status) {
            case 0:
                return Status.PENDING;
            case 1:
                return Status.RUNNING;
            // Any code other than 0 or 1 counts as finished.
            default:
                return Status.FINISHED;
        }
    }

    public String getUserProfile(Set<String> e164Numbers) {
        if (mMobileHost == null) {
            Print.w(TAG, "mMobileHost is null, so getUserProfile do nothing.");
            return null;
        }
        if (e164Numbers == null || e164Numbers.isEmpty()) {
            Print.d(TAG, "getUserProfile error : freeppIdOrE164Number is null");
            return null;
        }
        Account account = AccountManager.getInstance().getCurrentAccount();
        if (account == null || TextUtils.isEmpty(AccountManager.getSession())) {
            Print.d(TAG, "account or session value is null");
            return null;
        }

        // The id is created before the request is queued so that the same string can later be used
        // with query or cancelOperation.
        String requestId = getNextRequestId();
        BaseRequest req = new PostRequest(20205,
                requestId, mMobileHost, MOBILE_GET_USER_PROFILE_URL);
        StringBuilder strBuilder = new StringBuilder();
        // Joins the numbers with commas and no trailing comma, e.g. {"a","b"} gives "a,b", in the
        // set's iteration order.
        for (String num : e164Numbers) {
            if (strBuilder.length() != 0) {
                strBuilder.append(",");
            }
            strBuilder.append(num);
        }
        // This endpoint takes the session under "css", while the friend endpoints below send it
        // under "session".
        req.params.put("css",AccountManager.getSession());
        req.params.put("freeppdst", "");
        req.params.put("mobiledst", strBuilder.toString());
        // The original set travels with the request in extraData, not as a POST parameter.
        req.extraData.put("nums", e164Numbers);
        execute.execute(req);
        return requestId;
    }

    public String setFriends(String friendsinfo) {
        if (mMobileHost == null) {
            Print.w(TAG, "mMobileHost is null, so setFriends do nothing.");
            return null;
        }
        // Rejects null or empty text, but whitespace-only text passes.
        if (friendsinfo == null || "".equals(friendsinfo)) {
            Print.d(TAG, "setFriends error : friendsinfo is null");
            return null;
        }
        Account account = AccountManager.getInstance().getCurrentAccount();
        if (account == null || TextUtils.isEmpty(AccountManager.getSession())) {
            Print.d(TAG, "account or session value is null");
            return null;
        }

        String requestId = getNextRequestId();
        BaseRequest req = new PostRequest(20206,
                requestId, mMobileHost, MOBILE_SET_FRIENDS_URL);
        req.params.put("session", AccountManager.getSession());
        req.params.put("friendsinfo", friendsinfo);
        execute.execute(req);
        return requestId;
    }

    public String delFriends(String friends) {
        if (mMobileHost == null) {
            Print.w(TAG, "mMobileHost is null, so delFriends do nothing.");
            return null;
        }
        if (friends == null || "".equals(friends)) {
            Print.d(TAG, "delFriends error : friends is null");
            return null;
        }
        Account account = AccountManager.getInstance().getCurrentAccount();
        if (account == null || TextUtils.isEmpty(AccountManager.getSession())) {
            Print.d(TAG, "account or session value is null");
            return null;
        }

        String requestId = getNextRequestId();
        BaseRequest req = new PostRequest(20207,
                requestId, mMobileHost, MOBILE_DEL_FRIENDS_URL);
        req.params.put("session",AccountManager.getSession());
        req.params.put("friends", friends);
        execute.execute(req);
        return requestId;
    }

    public String getFriends(int page) {
        if (mMobileHost == null) {
            Print.w(TAG, "mMobileHost is null, so getFriends do nothing.");
            return null;
        }
        // Page 0 is allowed, and the number is sent as decimal text.
        if (page < 0) {
            Print.d(TAG, "getFriends error : page < 0");
            return null;
        }
        Account account = AccountManager.getInstance().getCurrentAccount();
        if (account == null || TextUtils.isEmpty(AccountManager.getSession())) {
            Print.d(TAG, "account or session value is null");
            return null;
        }

        String requestId = getNextRequestId();
        BaseRequest req = new PostRequest(20208, requestId,
                mMobileHost, MOBILE_GET_FRIENDS_URL);
        req.params.put("session",AccountManager.getSession());
        req.params.put("page", Integer.toString(page));
        execute.execute(req);
        return requestId;
    }

    /**
     * Ids look like "<millis>_<counter>", e.g. time 1000 with counter 5 gives "1000_5" and
     * advances the counter to 6. synchronized keeps two threads from reading the same counter
     * value, and the counter wraps to 0 at Long.MAX_VALUE instead of overflowing to a negative
     * number.
     */
    private synchronized String getNextRequestId() {
        StringBuilder sb = new StringBuilder();
        sb.append(System.currentTimeMillis()).append("_");
        sb.append(serial_numbers);
        if (serial_numbers == Long.MAX_VALUE) {
            serial_numbers = 0;
        } else {
            serial_numbers++;
        }
        return sb.toString();
    }
}
