/*
 * Describes one device as a read-only value. It is built either from a LAN discovery entry or from
 * a connected-client entry, and any field the source lacks is left null (cid is left 0). showInfo
 * and toString print only the fields that are set, and connectType turns cid into a readable
 * label.
 */
package com.rendara;

import com.rendara.utility.Log;

public class Peer {
    private static final String TAG = "Peer";

    public final String id;          // 设备名
    /**
     * The sign of cid gives the connection kind: above 0 is LOCAL, 0 is INVALID, -1 is MQTT and
     * any other negative value is UNKNOWN.
     */
    public final int cid;           // 当前连接id 0:无连接 -1:MQTT连接 大于0:本地连接
    public final String clientid;   // MQTT唯一标识
    public final String ip;
    public final String name;
    public final String bindstate;
    public final String deviceType;
    public final String profile;

    /**
     * Package-private, so only code in com.rendara, such as Smartlink's JSON parsing, builds
     * peers.
     */
    Peer(String id, int connId, String clientId, String ip,
         String name, String bindState, String devType, String profile) {
        this.id = id;
        this.cid = connId;
        this.clientid = clientId;
        this.ip = ip;
        this.name = name;
        this.bindstate = bindState;
        this.deviceType = devType;
        this.profile = profile;
    }

    public void showInfo() {
        if (id != null)
            Log.i(TAG, "        id = %s", id);
        // cid 0 is skipped here, just as null strings are, because it means there is no
        // connection.
        if (cid != 0)
            Log.i(TAG, "       cid = %d (%s)", cid, connectType(cid));
        if (clientid != null) {
            Log.i(TAG, "  clientid = %s", clientid);
        }
        if (ip != null) {
            Log.i(TAG, "        ip = %s", ip);
        }
        if (name != null) {
            Log.i(TAG, "      name = %s", name);
        }
        if (bindstate != null) {
            Log.i(TAG, "bind_state = %s", bindstate);
        }
        if (deviceType != null) {
            Log.i(TAG, "deviceType = %s", deviceType);
        }
        if (profile != null) {
            Log.i(TAG, "   profile = %s", profile);
        }
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        if (id != null)
            str.append(String.format("id = %s, ", id));
        if (cid != 0)
            str.append(String.format("cid = %d (%s), ", cid, connectType(cid)));
        if (clientid != null) {
            str.append(String.format("clientid = %s, ", clientid));
        }
        if (ip != null) {
            str.append(String.format("ip = %s, ", ip));
        }
        if (name != null) {
            str.append(String.format("name = %s, ", name));
        }
        if (bindstate != null) {
            str.append(String.format("bind_state= %s, ", bindstate));
        }
        if (deviceType != null) {
            str.append(String.format("deviceType = %s, ", deviceType));
        }
        if (profile != null) {
            str.append(String.format("profile = %s, ", profile));
        }

        // Removes the trailing ", " left by the last field appended. For example, id "lamp" with
        // cid 3 builds "id = lamp, cid = 3 (LOCAL), " and returns "id = lamp, cid = 3 (LOCAL)".
        return str.substring(0, str.length() - 2).toString();
    }

    /**
     * Positive values are checked first because the switch only covers exact values, so every
     * local connection id maps to LOCAL.
     */
    private final String connectType(int cid) {
        if (cid > 0) {
            return "LOCAL";
        }

        switch (cid) {
            case 0: return "INVALID";
            case -1: return "MQTT";
            default: return "UNKNOWN";
        }
    }
}
