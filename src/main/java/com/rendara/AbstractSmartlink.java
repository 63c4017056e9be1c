/*
 * Declares the public API of the SDK: version and uid queries, SSDP discovery settings, the LAN
 * peer list, connection management and data sending, with results delivered through callback
 * objects. It also holds the error codes and log levels shared by implementations and callbacks.
 * Because the class implements SmartlinkJNICallback, any concrete subclass also receives the
 * native events.
 */
package com.rendara;

import com.rendara.callback.ConnectCallback;
import com.rendara.callback.DisconnectCallback;
import com.rendara.callback.SendDataCallback;

import java.util.List;

/**
 * Package-private, so code outside com.rendara reaches this API only through a public subclass
 * such as Smartlink.
 */
abstract class AbstractSmartlink implements SmartlinkJNICallback {
    /**
     * ERR_SUCCESS is 0 and ERR_FAILURE is -1. The positive codes name specific outcomes, and
     * callbacks receive them as their flag argument.
     */
    public static final int ERR_SUCCESS                  = 0;
    public static final int ERR_FAILURE                  = -1;
    public static final int ERR_IN_PROGRESS              = 1;    // 正在执行指定操作
    public static final int ERR_ALREADY_CONNECTED        = 2;    // 重复连接
    public static final int ERR_MQTT_DISCONNECTED        = 3;    // 云平台连接断开
    public static final int ERR_TIMEOUT                  = 4;    // 操作超时
    public static final int ERR_CONNECT_REJECT           = 5;    // 连接被拒绝
    public static final int ERR_TCP_SOCKET_CLOSE         = 6;    // TCP连接断开
    public static final int ERR_TCP_KEEPALIVE_TIMEOUT    = 7;    // TCP保活超时
    public static final int ERR_DISCONNECT_NOTIFY        = 8;    // 连接被主动断开
    public static final int ERR_OFFLINE_NOTIFY           = 9;    // 连接被多端登录时挤掉
    public static final int ERR_USER_SELF_LOGOUT         = 10;   // 主动注销

    /**
     * Each level is a distinct bit (DEBUG 1, INFO 2, WARN 4, ERROR 8), so levels can be tested or
     * combined as a mask.
     */
    public static final int LOG_DEBUG = 1 << 0;    // 调试信息, 可不关注
    public static final int LOG_INFO  = 1 << 1;    // 通知信息
    public static final int LOG_WARN  = 1 << 2;    // 警告信息
    public static final int LOG_ERROR = 1 << 3;    // 错误信息

    // 获取本SDK/本库的版本号
    public abstract String getVersion();

    // 根据 flag 获取错误描述
    public abstract String getDescription(int flag);

    // 获取本产品的代号
    public abstract String getUid();


    // 启用 SSDP
    public abstract void ssdpEnable(int bEnable);

    // 设置 SSDP profile
    public abstract void ssdpSetProfile(String profile);

    // 修改 SSDP 端口号
    public abstract void ssdpSetPort(int port);

    // 获取当前局域网中设备列表
    public abstract List<Peer> getPeerListInCurrentLAN();


    // 主动建立连接
    public abstract void localConnect(String peerId, ConnectCallback cb);

    // 获取当前所有连接列表
    public abstract List<Peer> getConnectedPeerList();


    // 断开连接
    public abstract void disconnect(String id, DisconnectCallback cb);

    // 断开所有连接
    public abstract void disconnectAll(String peerId, DisconnectCallback cb);


    // 发送数据
    public abstract void sendData(String peerId, byte[] data, SendDataCallback cb);
}
