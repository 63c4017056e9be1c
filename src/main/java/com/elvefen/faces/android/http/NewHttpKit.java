package com.elvefen.faces.android.http;

import android.content.Context;

import com.elvefen.faces.android.config.ConfigKey;
import com.elvefen.faces.android.http.command.RequestGetStickerPkgList;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.SyncMessageManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.DateUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The older request kit, kept as Freepp.http_kit for the callers that still use it: the sub-servers
 * (mobile API and MEC push hosts) it was given, the ids of the older requests (ReqResponse) still in
 * flight, and the HTTPS settings the older request classes (PostRequest) read. New requests go
 * through HttpKit (Freepp.httpKit).
 */
public class NewHttpKit {
    private final Context mContext;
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

    /** One request of this id has been answered; the id is dropped when none is left in flight. */
    public void removeRequestCacheOne(String requestId) {
        mRequestCache.computeIfPresent(requestId, (k, n) -> n > 1 ? n - 1 : null);
    }

    /** True when "key.https.switch" (stored as the server's "https_switch" number) is 1. */
    public static boolean returnHttpsSwitch() {
        return Freepp.getConfig().getInt(ConfigKey.KEY_HTTP_SWITCH, 0) == 1;
    }

    /** The HTTPS port, 443 unless "key.https.port" says otherwise. */
    public static int getHttpsPort() {
        return Freepp.getConfig().getInt(ConfigKey.KEY_HTTPS_PORT, HttpUtil.SERVER_PORT);
    }
}
