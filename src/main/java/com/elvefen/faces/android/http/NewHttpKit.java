/*
 * Keeps one counter that numbers every request it starts, an in-flight count per request id, and
 * the servers set by initSubClient. The older CS requests and the icon download run on the shared
 * HTTP executor and end by handing a ReqResponse to HttpCallbackManager. checkUpgrade goes through
 * OkGo instead and reports on UiEventCenter. Message and sticker fetches are passed on to
 * SyncMessageManager and CommandManager. The static helpers read the HTTPS switch and port from
 * Freepp's config on each call, so a config change applies to the next request.
 */
package com.elvefen.faces.android.http;

import android.content.Context;
import android.os.Message;

import com.elvefen.faces.android.bean.CheckUpdate.RequestCheckUpdate;
import com.elvefen.faces.android.bean.CheckUpdate.ResponseCheckUpdate;
import com.elvefen.faces.android.config.CommonConfig;
import com.elvefen.faces.android.config.ConfigKey;
import com.elvefen.faces.android.http.command.RequestGetStickerPkgList;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.impl.UiEventTopic;
import com.elvefen.faces.android.manager.impl.UiEventType;
import com.elvefen.faces.android.manager.impl.UpgradeManager;
import com.elvefen.faces.android.manager.nim.SyncMessageManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Util;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * The older request kit, kept as Freepp.http_kit for the callers that still use it: the sub-servers
 * (mobile API and MEC push hosts) it was given, the ids of the older requests (ReqResponse) still in
 * flight, and the HTTPS settings the older request classes (PostRequest) read. New requests go
 * through HttpKit (Freepp.httpKit).
 */
public class NewHttpKit {
    private static final String TAG = NewHttpKit.class.getSimpleName();
    /**
     * Starts at a random 0 to 999 and is shared by checkUpgrade's tag, the PostRequest ids and the
     * download ids, so each call takes the next value: from a start of 500 the first id is 501,
     * then 502. AtomicInteger keeps ids distinct when several threads ask at once.
     */
    private final AtomicInteger mTag = new AtomicInteger((int) (Math.random() * 1000));
    private final Context mContext;
    /**
     * Null and 0 until initSubClient is called.
     */
    private String mMobileHost;
    private int mMobilePort;
    private String mMecHost;
    private int mMecPort;
    /** request id -> how many of its requests are still in flight */
    private final Map<String, Integer> mRequestCache = new ConcurrentHashMap<String, Integer>();

    public NewHttpKit(Context context) {
        mContext = context;
    }

    /** Keeps the mobile API and MEC push servers the account was given. */
    public void initSubClient(String mobileIp, int mobilePort, String mecIp, int mecPort) {
        mMobileHost = mobileIp;
        mMobilePort = mobilePort;
        mMecHost = mecIp;
        mMecPort = mecPort;
    }

    /**
     * A push said messages are waiting: fetch what arrived since the last sync, as the app does when
     * it comes back to the front.
     */
    public void retrieveMessage() {
        SyncMessageManager.getInstance().reconnectionStart(DateUtil.getCurrentTime(), false);
    }

    /** The UI came to the front: fetch what arrived while it was away, as retrieveMessage does. */
    public void uiRetrieveMessage() {
        retrieveMessage();
    }

    /** Asks the server for the sticker package list; StickerManager stores what comes back. */
    public void retrieveStickerPackageInfo() {
        CommandManager.getInstance().pushCommand(new RequestGetStickerPkgList());
    }

    /**
     * Asks the server which app versions it wants (CheckUpdate, as the welcome and settings screens
     * do), keeps its minimum version and tells the screens whether this app is older than that. A check the user asked for (byUser) and an automatic one send the same
     * request.
     */
    public void checkUpgrade(boolean byUser) {
        RequestCheckUpdate request = new RequestCheckUpdate();
        RequestCheckUpdate.ReqBean reqBean = new RequestCheckUpdate.ReqBean();
        RequestCheckUpdate.ReqBean.ValueBeanX valueBeanX = new RequestCheckUpdate.ReqBean.ValueBeanX();
        RequestCheckUpdate.ReqBean.ValueBeanX.CmdBean cmdBean = new RequestCheckUpdate.ReqBean.ValueBeanX.CmdBean();
        RequestCheckUpdate.ReqBean.ValueBeanX.CmdBean.ValueBean valueBean = new RequestCheckUpdate.ReqBean.ValueBeanX.CmdBean.ValueBean();
        // Token and user id come from config with empty defaults, so before login the request
        // still goes out with blank credentials.
        request.setTok(Freepp.getConfig().getString("key.token", ""));
        request.setUid(Freepp.getConfig().getString("key.user.id", ""));
        // Each level is created first and then linked, so the Gson JSON carries the full
        // tok/uid/req/value/cmd nesting; an unlinked level would be missing from the body.
        request.setReq(reqBean);
        reqBean.setType("USR");
        reqBean.setValue(valueBeanX);
        valueBeanX.setCid(Util.getClientID(mContext));
        valueBeanX.setCmd(cmdBean);
        // Takes the next shared counter value, so this tag differs from every other id this kit
        // has handed out.
        valueBeanX.setTag(mTag.incrementAndGet());
        cmdBean.setType("CheckUpdate");
        cmdBean.setValue(valueBean);
        valueBean.setOs("Android");

        // tag(this) groups the call under this kit in OkGo, so it can be cancelled together with
        // the kit's other tagged calls.
        OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST)).tag(this)
                .upJson(new Gson().toJson(request))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // Bodies without the text minVer, error answers included, are dropped
                        // before Gson parses them, so the screens hear nothing in that case.
                        if (response.body() == null || !response.body().contains("minVer")) {
                            return;
                        }
                        ResponseCheckUpdate answer = new Gson().fromJson(response.body(), ResponseCheckUpdate.class);
                        // Every level down to rlt's value is checked, since Gson leaves missing
                        // members null; an answer that stops early is ignored.
                        if (answer.getRsp() == null || answer.getRsp().getValue() == null
                                || answer.getRsp().getValue().getRlt() == null
                                || answer.getRsp().getValue().getRlt().getValue() == null) {
                            return;
                        }
                        // Kept and announced as UpgradeManager does with the minVer of a token
                        // answer.
                        String minVer = answer.getRsp().getValue().getRlt().getValue().getMinVer();
                        // Stored before the comparison, so the kept minimum is updated even when
                        // this app is new enough.
                        CommonConfig.getInstance().put("key.app.version", minVer);
                        Message msg = new Message();
                        msg.what = UiEventType.WHAT_CHECK_APP_UPGRADE;
                        // arg1 carries the verdict: UI_APP_VERSION_TOO_OLD when
                        // checkAppVersionWithServer returns true for minVer, otherwise
                        // UI_APP_VERSION_NOT_TOO_OLD.
                        msg.arg1 = UpgradeManager.getInstance().checkAppVersionWithServer(minVer)
                                ? UpgradeManager.UI_APP_VERSION_TOO_OLD : UpgradeManager.UI_APP_VERSION_NOT_TOO_OLD;
                        UiEventCenter.post(UiEventTopic.CHECK_APP_UPDATE_TOPIC, msg);
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // A failed check only logs and posts no event, so screens waiting on
                        // CHECK_APP_UPDATE_TOPIC get nothing.
                        FileLog.log(TAG, "CheckUpdate failed: " + response.getException());
                    }
                });
    }

    /**
     * Asks the CS server for the square (navigation) items; the answer (10207) goes to the
     * HttpCallbackListeners, NavigationManager among them. Returns the request id.
     */
    public String squareItemsGet() {
        // The first argument is the answer type the listeners tell answers apart by (10207 here,
        // 10208 in squareItemsClick); the second is the request id from the shared counter.
        PostRequest request = new PostRequest(10207, mTag.incrementAndGet(), getCsHost(), HttpApi.CS_SQUARE_ITEM_GET_URL);
        // The current account's css value goes with every square request and is empty when none is
        // stored.
        request.params.put("css", Freepp.getConfig().getString(ConfigKey.KEY_CUR_ACCOUNT_CSS, ""));
        return send(request);
    }

    /** Tells the CS server that the user opened the square item of this name (10208). */
    public String squareItemsClick(String itemName) {
        PostRequest request = new PostRequest(10208, mTag.incrementAndGet(), getCsHost(), HttpApi.CS_SQUARE_ITEM_CILCK_URL);
        request.params.put("css", Freepp.getConfig().getString(ConfigKey.KEY_CUR_ACCOUNT_CSS, ""));
        request.params.put("name", itemName);
        return send(request);
    }

    /**
     * Downloads a square item's icon to squareImagePath; the answer (10209, with "file_path") tells
     * NavigationManager to redraw the square. Returns the request id.
     */
    public String downloadSquareImage(final String urlStr, final String squareImagePath) {
        final String requestId = String.valueOf(mTag.incrementAndGet());
        // Counted before the task is queued, so the id is already in flight when the caller gets
        // it back: a new id maps to 1, and a second merge of the same id would make it 2.
        mRequestCache.merge(requestId, 1, Integer::sum);
        ExecutorUtil.getHttpExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Built before the try so an answer is posted even when the download throws or the
                // status is not OK; in that case it carries no result or file_path.
                ReqResponse answer = new ReqResponse(10209, requestId);
                HttpResponse response = null;
                try {
                    response = HttpUtil.getHttpClient().execute(new HttpGet(urlStr));
                    if (HttpUtil.isHttpResponseOk(response)) {
                        File file = new File(squareImagePath);
                        if (file.getParentFile() != null) {
                            file.getParentFile().mkdirs();
                        }
                        InputStream in = response.getEntity().getContent();
                        FileOutputStream out = new FileOutputStream(file);
                        byte[] buffer = new byte[4096];
                        int count;
                        // read returns -1 only at end of stream, so the loop copies in 4096-byte
                        // chunks until then.
                        while ((count = in.read(buffer)) >= 0) {
                            out.write(buffer, 0, count);
                        }
                        out.close();
                        in.close();
                        answer.getHttpValue().put(ReqResponse.OPER_RESULT, "0");
                        answer.getHttpValue().put("file_path", squareImagePath);
                    }
                } catch (Exception e) {
                    FileLog.log(TAG, "downloadSquareImage failed: " + e);
                } finally {
                    // Runs whether the copy succeeded or threw; response stays null when execute
                    // itself failed.
                    if (response != null) {
                        HttpUtil.closeHttpEntity(response.getEntity());
                    }
                }
                // Posted on the executor thread, not the caller's, for success and failure alike.
                HttpCallbackManager.getInstance().reqResponse(answer);
            }
        });
        return requestId;
    }

    /** The CS server: the host and port the app talks to. */
    private HttpHost getCsHost() {
        // Built fresh on each call, so a change to the current host, port or HTTPS switch applies
        // to the next request.
        return new HttpHost(HttpUtil.getCurrentHttpHost(), HttpUtil.getCurrentPort(),
                returnHttpsSwitch() ? "https" : "http");
    }

    /**
     * Runs an older request off the caller's thread and hands its answer to the
     * HttpCallbackListeners; a request that fails answers with no values (result -404).
     */
    private String send(final PostRequest request) {
        // Reuses the id given to the PostRequest rather than drawing a new one from the counter.
        final String requestId = String.valueOf(request.requestId);
        mRequestCache.merge(requestId, 1, Integer::sum);
        ExecutorUtil.getHttpExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ReqResponse answer;
                try {
                    answer = request.doHttpRequest();
                } catch (Exception e) {
                    FileLog.log(TAG, request.url + " failed: " + e);
                    // A request that throws still yields an answer of its type and id, so
                    // listeners still hear back about it.
                    answer = new ReqResponse(request.type, requestId);
                }
                HttpCallbackManager.getInstance().reqResponse(answer);
            }
        });
        return requestId;
    }

    /** One request of this id has been answered; the id is dropped when none is left in flight. */
    public void removeRequestCacheOne(String requestId) {
        // Returning null from computeIfPresent removes the entry: a count of 2 becomes 1, a count
        // of 1 drops the id, and an unknown id is ignored.
        mRequestCache.computeIfPresent(requestId, (k, n) -> n > 1 ? n - 1 : null);
    }

    /** True when "key.https.switch" (stored as the server's "https_switch" number) is 1. */
    public static boolean returnHttpsSwitch() {
        // An unset value reads 0, so plain http is the default.
        return Freepp.getConfig().getInt(ConfigKey.KEY_HTTP_SWITCH, 0) == 1;
    }

    /** The HTTPS port, 443 unless "key.https.port" says otherwise. */
    public static int getHttpsPort() {
        return Freepp.getConfig().getInt(ConfigKey.KEY_HTTPS_PORT, HttpUtil.SERVER_PORT);
    }
}
