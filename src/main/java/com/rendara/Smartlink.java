/*
 * Wraps the native smart_link library behind a Java API. Configuration calls and list queries go
 * straight to SmartlinkJNI on the caller's thread. Connect, disconnect and send requests are
 * instead packed into Messages and run one at a time on a private HandlerThread, and their outcome
 * goes to the callback given with each request. Events arriving through the SmartlinkJNICallback
 * methods are forwarded to the SmartlinkCallback set at construction. Every user callback is
 * invoked inside a try/catch, so an Exception it throws is logged rather than passed up into the
 * handler thread or the calling code.
 */
package com.rendara;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.rendara.callback.ConnectCallback;
import com.rendara.callback.DisconnectCallback;
import com.rendara.callback.SendDataCallback;
import com.rendara.callback.SmartlinkCallback;
import com.rendara.utility.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Smartlink extends AbstractSmartlink {

    private static final String TAG = "Smartlink-Android";

    private SmartlinkJNI mSmartlinkJNI;
    /**
     * Holds pending remote-connect callbacks keyed by peer id. onRemoteConnectCallback removes an
     * entry once it has invoked it, so each callback fires at most once.
     */
    private Map<String, ConnectCallback> mConnectCallbackMap = new HashMap<String, ConnectCallback>();

    private Handler mHandler;
    /**
     * This one background thread runs handleMessage, so queued requests execute in order and their
     * callbacks run on it, not on the caller's thread.
     */
    private HandlerThread mThread = new HandlerThread("SmartlinkThread");
    private SmartlinkCallback mSmartlinkCallback;

    protected void setCallback(SmartlinkCallback cb) {
        // Falls back to DEFAULT so mSmartlinkCallback is never null, and the event and log methods
        // can call it without a check.
        mSmartlinkCallback = (cb == null) ? SmartlinkCallback.DEFAULT : cb;
    }

    /**
     * Same as passing null: the no-op SmartlinkCallback.DEFAULT is used.
     */
    protected Smartlink() {
        this(null);
    }

    public Smartlink(SmartlinkCallback cb) {
        // The listener is set before the JNI bridge is built, so any event forwarded into this
        // object already finds mSmartlinkCallback assigned.
        setCallback(cb);
        mSmartlinkJNI = new SmartlinkJNI(this);
        // The thread must be started first, because HandlerThread.getLooper returns null for a
        // thread that is not yet alive.
        mThread.start();
        // Dispatches on msg.what, which holds an ACTION ordinal. The callback in msg.obj is never
        // null because the enqueuing methods substitute DEFAULT.
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 主动建立连接
                if (msg.what == ACTION.LOCAL_CONNECT.ordinal()) {
                    String peerId = msg.getData().getString("peerId");
                    ConnectCallback connectCallback = (ConnectCallback) msg.obj;
                    // A null or empty id is rejected before reaching native code and is reported
                    // as ERR_FAILURE.
                    if (peerId == null || peerId.equals("")) {
                        invokeLogCallback(TAG, LOG_ERROR, "Connect id should not be null or empty");
                        invokeConnectFailureCallback(connectCallback, peerId, ERR_FAILURE);
                        return;
                    }

                    int err = mSmartlinkJNI.localConnect(peerId);
                    if (err == ERR_SUCCESS) {
                        // The cid is looked up from the connected list after the native connect
                        // succeeds. It is -1 if no matching local connection is listed.
                        invokeConnectSuccessCallback(connectCallback, peerId, getFirstLocalConnectionCid(peerId));
                    }
                    else {
                        invokeConnectFailureCallback(connectCallback, peerId, err);
                    }
                }
                // 断开连接
                else if (msg.what == ACTION.DISCONNECT.ordinal()) {
                    String peerId = msg.getData().getString("peerId");
                    DisconnectCallback cb = (DisconnectCallback) msg.obj;
                    if (peerId == null || peerId.equals("")) {
                        invokeLogCallback(TAG, LOG_ERROR, "Disconnect peerId shoud not be null or empty");
                        // No lookup has happened yet, so cid 0 is reported.
                        invokeDisconnectFailureCallback(cb, peerId, 0, ERR_FAILURE);
                        return;
                    }
                    // The cid is resolved before the native call, which needs it, and the same
                    // value is reported whether the disconnect fails or succeeds.
                    int cid = getFirstLocalConnectionCid(peerId);
                    int err = mSmartlinkJNI.disconnect(peerId, cid);
                    if (err != ERR_SUCCESS) {
                        invokeDisconnectFailureCallback(cb, peerId, cid, err);
                        return;
                    }
                    try {
                        cb.onSuccess(peerId, cid);
                    } catch (Exception e) {
                        showCallbackExceptionLog("DisconnectCallback.onSuccess", e);
                    }
                }
                // 断开所有连接
                else if (msg.what == ACTION.DISCONNECT_ALL.ordinal()) {
                    String peerId = msg.getData().getString("peerId");
                    DisconnectCallback cb = (DisconnectCallback) msg.obj;
                    if (peerId == null || peerId.equals("")) {
                        invokeLogCallback(TAG, LOG_ERROR, "Disconnect peerId shoud not be null or empty");
                        invokeDisconnectFailureCallback(cb, peerId, 0, ERR_FAILURE);
                        return;
                    }
                    // Here the cid is only used for reporting, because the native disconnectAll
                    // takes just the peer id.
                    int cid = getFirstLocalConnectionCid(peerId);
                    int err = mSmartlinkJNI.disconnectAll(peerId);
                    if (err != ERR_SUCCESS) {
                        invokeDisconnectFailureCallback(cb, peerId, cid, err);
                        return;
                    }
                    try {
                        cb.onSuccess(peerId, cid);
                    } catch (Exception e) {
                        showCallbackExceptionLog("DisconnectCallback.onSuccess", e);
                    }
                }
                // 发送数据
                else if (msg.what == ACTION.SEND_DATA.ordinal()) {
                    Bundle bundle = msg.getData();
                    String peerId = bundle.getString("peerId");
                    // The lookup runs before validation. A null id yields -1, and that value is
                    // what the failure callback then receives.
                    int cid = getFirstLocalConnectionCid(peerId);
                    byte[] data = bundle.getByteArray("data");
                    SendDataCallback cb = (SendDataCallback) msg.obj;
                    if (peerId == null || peerId.equals("")) {
                        invokeLogCallback(TAG, LOG_ERROR, "sendData: peerId shoud not be null or empty");
                        invokeSendDataFailureCallback(cb, peerId, cid, data, ERR_FAILURE);
                        return;
                    }
                    // An empty payload is rejected on the Java side, so native sendData only
                    // receives non-empty data.
                    if (data == null || data.length == 0) {
                        invokeLogCallback(TAG, LOG_ERROR, "sendData: data shoud not be null or empty");
                        invokeSendDataFailureCallback(cb, peerId, cid, data, ERR_FAILURE);
                        return;
                    }
                    int err = mSmartlinkJNI.sendData(peerId, cid, data);
                    if (err != ERR_SUCCESS) {
                        invokeSendDataFailureCallback(cb, peerId, cid, data, err);
                        return;
                    }
                    try {
                        cb.onSuccess(peerId, cid, data);
                    } catch (Exception e) {
                        showCallbackExceptionLog("SendDataCallback.onSuccess", e);
                    }
                }
                else {
                    // Only four ACTION values are handled. Any other code is logged and dropped
                    // without calling a callback.
                    invokeLogCallback(TAG, LOG_ERROR, "Unknown Action " + msg.what);
                }
            }
        };
    }

    public int setDevType(String devType) {
        // Returns the native status code unchanged.
        return mSmartlinkJNI.setDevType(devType);
    }

    @Override
    public String getVersion() {
        return mSmartlinkJNI.getVersion();
    }

    public String getUid() {
        // An empty uid from native code is reported as null.
        String uid = mSmartlinkJNI.getUid();
        return uid.equals("") ? null : uid;
    }

    public String getDescription(int flag) {
        return mSmartlinkJNI.getDescription(flag);
    }

    public int ssdpSetUserAccount(String key, String account) {
        // Delegates to the native ssdpSetUserId and returns its status.
        return mSmartlinkJNI.ssdpSetUserId(key, account);
    }
    /**
     * Delegates to the native ssdpSetClientId and returns its status.
     */
    public int ssdpSetUuId(String uuid) {return mSmartlinkJNI.ssdpSetClientId(uuid);}

    public void ssdpEnable(int bEnable) {
        // The int status returned by the native call is not passed to the caller.
        mSmartlinkJNI.ssdpEnable(bEnable);
    }

    public void ssdpSetPort(int port) {
        mSmartlinkJNI.ssdpSetPort(port);
    }
    public void ssdpSetProfile(String profile) {
        mSmartlinkJNI.ssdpSetProfile(profile);
    }

    // 主动建立连接
    public void localConnect(String peerId, ConnectCallback cb) {
        // Returns immediately. The connect runs later on SmartlinkThread, and its result reaches
        // cb.
        Bundle bundle = new Bundle();
        bundle.putString("peerId", peerId);

        // Message.obtain reuses a pooled Message instead of allocating a new one.
        Message msg = Message.obtain();
        msg.what = ACTION.LOCAL_CONNECT.ordinal();
        msg.setData(bundle);
        msg.obj = (cb == null) ? ConnectCallback.DEFAULT : cb;

        mHandler.sendMessage(msg);
    }

    public List<Peer> getPeerListInCurrentLAN() {
        // Parses LAN discovery entries into Peers with cid 0. An entry missing any of the seven
        // keys is logged and skipped while the other entries are kept.
        final String jsonStr = mSmartlinkJNI.getPeerJsonArrayInCurrentLAN();
        try {
            List<Peer> peers = new ArrayList<>();
            JSONArray jsonPeers = new JSONArray(jsonStr);
            for (int i = 0; i < jsonPeers.length(); ++i) {
                try {
                    JSONObject jsonPeer = (JSONObject)jsonPeers.get(i);
                    String id = jsonPeer.getString("id");
                    String clientId = jsonPeer.getString("m_ClientId");
                    String ip = jsonPeer.getString("ip");
                    String name = jsonPeer.getString("name");
                    String bindState = jsonPeer.getString("bind_state");
                    String devType = jsonPeer.getString("dev_type");
                    String profile = jsonPeer.getString("profile");
                    // cid 0 marks a discovered device that has no connection, so showInfo omits it
                    // and connectType would label it INVALID.
                    peers.add(new Peer(id, 0, clientId, ip,name,bindState,devType,profile));
                } catch (Exception e) {
                    invokeLogCallback(TAG, LOG_ERROR, "JSON format error");
                }
            } // end for()
            return peers;
        } catch (JSONException e) {
            e.printStackTrace();
            invokeLogCallback(TAG, LOG_ERROR, "getPeerListInCurrentLAN(): JSON parse error");
            invokeLogCallback(TAG, LOG_ERROR, "JSON string return from JNI: " + jsonStr);
            // If the whole string cannot be parsed, an empty list is returned, never null.
            return new ArrayList<>(); // 返回空列表
        }
    }
    // 获取当前所有连接列表
    public List<Peer> getConnectedPeerList() {
        final String jsonStr = mSmartlinkJNI.getConnectedClientJsonArray();
        try {
            List<Peer> peers = new ArrayList<>();
            JSONArray jsonPeers = new JSONArray(jsonStr);
            // Unlike the LAN list, one malformed entry here aborts the whole loop and the method
            // returns an empty list.
            for (int i = 0; i < jsonPeers.length(); ++i) {
                JSONObject jsonPeer = (JSONObject)jsonPeers.get(i);
                String id = jsonPeer.getString("uid");
                String clientid = jsonPeer.getString("clientid");
                // The JSON "fd" value becomes the Peer's cid, and "uid" becomes its id.
                int connId = jsonPeer.getInt("fd");
                peers.add(new Peer(id, connId, clientid, null, null, null,null,null));
            }
            return peers;
        } catch (JSONException e) {
            e.printStackTrace();
            invokeLogCallback(TAG, LOG_ERROR, "getConnectedPeerList(): JSON parse error");
            invokeLogCallback(TAG, LOG_ERROR, "JSON string return from JNI: " + jsonStr);
            return new ArrayList<>(); // 返回空列表
        }
    }
    // 断开连接
    public void disconnect(String id, DisconnectCallback cb) {
        // Queues a DISCONNECT request and returns at once. cb, or DEFAULT if it is null, receives
        // the peer id, the resolved cid and either success or the error flag.
        Bundle bundle = new Bundle();
        bundle.putString("peerId", id);

        Message msg = Message.obtain();
        msg.what = ACTION.DISCONNECT.ordinal();
        msg.setData(bundle);
        msg.obj = (cb == null) ? DisconnectCallback.DEFAULT : cb;

        mHandler.sendMessage(msg);
    }
    // 断开所有连接
    public void disconnectAll(String peerId, DisconnectCallback cb) {
        // Queues a DISCONNECT_ALL request. The native call takes only the peer id, and cb is
        // handled the same way as in disconnect.
        Bundle bundle = new Bundle();
        bundle.putString("peerId", peerId);

        Message msg = Message.obtain();
        msg.what = ACTION.DISCONNECT_ALL.ordinal();
        msg.setData(bundle);
        msg.obj = (cb == null) ? DisconnectCallback.DEFAULT : cb;

        mHandler.sendMessage(msg);
    }
    // 发送数据
    public void sendData(String peerId, byte[] data, SendDataCallback cb) {
        // Queues a SEND_DATA request. The peer id and payload travel in the Bundle, and the
        // handler validates both before calling native code.
        Bundle bundle = new Bundle();
        bundle.putString("peerId", peerId);
        bundle.putByteArray("data", data);

        Message msg = Message.obtain();
        msg.what = ACTION.SEND_DATA.ordinal();
        msg.setData(bundle);
        msg.obj = (cb == null) ? SendDataCallback.DEFAULT : cb;
        mHandler.sendMessage(msg);
    }

    // 根据设备名称获取连接id
    private int getFirstLocalConnectionCid(String id) {
        // Returns the cid of the first connection for this id whose cid is above 0, or -1 if there
        // is none. Device ids are tried first, then MQTT client ids, and both comparisons ignore
        // case. For example, with entries {uid "x", clientid "abc", fd 3}, the id "ABC" fails the
        // first pass and returns 3 from the second.
        if (id == null)
            return -1;

        for (Peer peer : getConnectedPeerList()) {
            if (id.equalsIgnoreCase(peer.id) && peer.cid > 0) {
                return peer.cid;
            }
        }

        // The second pass fetches and parses the connected list from native code again rather than
        // reusing the first result.
        for (Peer peer : getConnectedPeerList()) {
            if (id.equalsIgnoreCase(peer.clientid) && peer.cid > 0) {
                return peer.cid;
            }
        }
        return -1;
    }


    // 输出回调函数异常错误信息
    protected void showCallbackExceptionLog(String callbackFunction, final Exception e) {
        // Writes through Log directly, not through invokeLogCallback, so a log callback that
        // throws cannot send this method back into itself.
        Log.e(TAG, "============================================================");
        Log.e(TAG, "'%s' occur Exception: %s", callbackFunction, e.getMessage());
        Log.e(TAG, "Please handle this exception in your callback function.");
        e.printStackTrace();
        Log.e(TAG, "============================================================");
    }

    // 安全地回调
    protected void invokeConnectSuccessCallback(ConnectCallback cb, String peerId, int connectId) {
        // Each invoke helper calls one user callback and turns an Exception from it into a log
        // entry, keeping the handler thread and native callers running.
        try {
            cb.onSuccess(peerId, connectId);
        } catch (Exception e) {
            showCallbackExceptionLog("ConnectCallback.onSuccess", e);
        }
    }
    protected void invokeConnectFailureCallback(ConnectCallback cb, String peerId, int flag) {
        try {
            cb.onFailure(peerId, flag);
        } catch (Exception e) {
            showCallbackExceptionLog("ConnectCallback.onFailure", e);
        }
    }
    protected void invokeDisconnectFailureCallback(DisconnectCallback cb, String id, int cid, int flag) {
        try {
            cb.onFailure(id, cid, flag);
        } catch (Exception e) {
            showCallbackExceptionLog("DisconnectCallback.onFailure", e);
        }
    }
    protected void invokeSendDataFailureCallback(
            SendDataCallback cb, String id, int connectionId, byte[] data, int flag) {
        try {
            cb.onFailure(id, connectionId, data, flag);
        } catch (Exception e) {
            showCallbackExceptionLog("SendDataCallback.onFailure", e);
        }
    }
    private void invokeLogCallback(String tag, int level, String message) {
        // Routes SDK log lines to the user's onLogCallback.
        try {
            mSmartlinkCallback.onLogCallback(tag, level, message);
        } catch (Exception e) {
            showCallbackExceptionLog("Smartlink.onLogCallback", e);
        }
    }
    private void invokeLogCallback(String tag, int level, String format, Object... args) {
        // Builds the message with String.format before delegating. A format that does not match
        // its arguments throws here, outside the try.
        invokeLogCallback(tag, level, String.format(format, args));
    }

    /*
     * 搜索回调函数
     */
    @Override
    public void onSsdpNeighborCallback() {
        try {
            // Forwards the SSDP neighbor event to the user's listener without arguments, so the
            // listener has to query getPeerListInCurrentLAN itself.
            mSmartlinkCallback.onSsdpNeighborChanged();
        } catch (Exception e) {
            showCallbackExceptionLog("Smartlink.onSsdpNeighborChanged", e);
        }
    }

    @Override
    public void onRemoteConnectCallback(String peerId, int err) {
        // An event for a peer with no pending callback is ignored.
        ConnectCallback cb = mConnectCallbackMap.get(peerId);
        if (cb == null) {
            return;
        }

        if (err == ERR_SUCCESS) {
            // A successful remote connection is reported with cid -1, not with a local connection
            // id.
            invokeConnectSuccessCallback(cb, peerId, -1);
        }
        else {
            invokeConnectFailureCallback(cb, peerId, err);
        }
        // The entry is removed after the callback runs, so a repeated event for the same peer is
        // ignored.
        mConnectCallbackMap.remove(peerId);
    }

    @Override
    public void onDisconnectCallback(String peerId, int cid, int flag) {
        try {
            // Passes on the peer id, cid and reason flag exactly as they are received.
            mSmartlinkCallback.onDisconnected(peerId, cid, flag);
        } catch (Exception e) {
            showCallbackExceptionLog("Smartlink.onDisconnected", e);
        }
    }

    @Override
    public void onMessageCallback(String peerId, int cid, byte[] data) {
        try {
            // The received payload is handed to the listener as is.
            mSmartlinkCallback.onDataReceived(peerId, cid, data);
        } catch (Exception e) {
            showCallbackExceptionLog("Smartlink.onDataReceived", e);
        }
    }


    @Override
    public void onLogCallback(String caller, String function,
                              int level, int flags,
                              String fileName, String message) {
        // The function name becomes the log tag and the third argument becomes the level. caller,
        // flags and fileName are dropped.
        invokeLogCallback(function, level, message);
    }


    /**
     * Ordinals serve as Message.what codes, and enqueuing and handling use the same enum, so
     * reordering it keeps them consistent. handleMessage acts only on LOCAL_CONNECT, DISCONNECT,
     * DISCONNECT_ALL and SEND_DATA.
     */
    private enum ACTION {
        LOGIN,
        SOCIAL_LOGIN,
        LOGOUT,

        LOCAL_CONNECT,
        REMOTE_CONNECT,
        DISCONNECT,
        DISCONNECT_LOCAL,
        DISCONNECT_REMOTE,
        DISCONNECT_ALL,

        SEND_DATA,
        PUSH_MESSAGE,

        REGISTRATION_BY_EMAIL,
        RESET_PASSWORD,

        GET_DEVICE_LIST,
        ADD_DEVICE,
        REMOVE_DEVICE,
        EDIT_DEVICE
    }
}
