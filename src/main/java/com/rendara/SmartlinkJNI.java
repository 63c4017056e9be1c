/*
 * Bridges to the native smart_link library. Native methods carry requests down, and private
 * methods forward events up to one SmartlinkJNICallback that is fixed at construction.
 */
package com.rendara;

final class SmartlinkJNI {
    static {
        // Loads the library once, when the class is initialized, before any native method here can
        // run.
        System.loadLibrary("smart_link");
    }

    private SmartlinkJNICallback mCallback;

    public SmartlinkJNI(SmartlinkJNICallback cb) {
        // A null callback is replaced by DEFAULT before init() runs, so the forwarding methods
        // never call through null.
        mCallback = (cb == null) ? SmartlinkJNICallback.DEFAULT : cb;
        init();
    }

    private native int init();
    public native int setDevType(String devType);
    public native String getVersion();
    public native String getUid();
    public native String getDescription(int flag);
    public native int ssdpSetUserId(String key, String account);
    public native int ssdpSetClientId(String uuid);
    public native int ssdpEnable(int bEnable);
    public native int ssdpSetPort(int port);
    public native int ssdpSetProfile(String profile);
    public native int localConnect(String peerId);
    public native int disconnect(String id, int cid);
    public native int disconnectAll(String peerId);
    public native int sendData(String peerId, int cid, byte[] data);
    public native String getPeerJsonArrayInCurrentLAN();
    public native String getConnectedClientJsonArray();

    /**
     * Each forwarding method passes its arguments unchanged to the matching callback method and
     * returns 0. An exception thrown by the callback propagates to the caller.
     */
    private int ssdpNeighborCallback() {
        mCallback.onSsdpNeighborCallback();
        return 0;
    }

    private int remoteConnectCallback(String id, int flag) {
        mCallback.onRemoteConnectCallback(id, flag);
        return 0;
    }

    private int disconnectCallback(String id, int cid, int flag) {
        mCallback.onDisconnectCallback(id, cid, flag);
        return 0;
    }

    private int messageCallback(String peerId, int cid, byte[] data) {
        mCallback.onMessageCallback(peerId, cid, data);
        return 0;
    }

    private int logCallback(String caller, String function,
                            int level, int flags,
                            String fileName, String message) {
        mCallback.onLogCallback(caller, function, level, flags, fileName, message);
        return 0;
    }
}
