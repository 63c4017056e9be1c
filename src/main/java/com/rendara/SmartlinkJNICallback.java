/*
 * Package-private event interface between SmartlinkJNI and its listener. DEFAULT is a do-nothing
 * implementation used when no listener is supplied.
 */
package com.rendara;

interface SmartlinkJNICallback {
    /**
     * Ignores every event, so forwarding to it is a harmless no-op.
     */
    SmartlinkJNICallback DEFAULT = new SmartlinkJNICallback() {
        @Override
        public void onSsdpNeighborCallback() {

        }

        @Override
        public void onRemoteConnectCallback(String id, int errCode) {

        }

        @Override
        public void onDisconnectCallback(String id, int cid, int errCode) {

        }

        @Override
        public void onMessageCallback(String peerId, int cid, byte[] data) {

        }

        @Override
        public void onLogCallback(String caller, String function, int level, int flags, String fileName, String message) {

        }


    };

    void onSsdpNeighborCallback();
    void onRemoteConnectCallback(String id, int errCode);
    void onDisconnectCallback(String id, int cid, int errCode);
    void onMessageCallback(String peerId, int cid, byte[] data);
    /**
     * Smartlink's implementation treats the third argument as the log level and the second as the
     * tag.
     */
    void onLogCallback(String file, String function,
                       int line, int level,
                       String tag, String message);

}
