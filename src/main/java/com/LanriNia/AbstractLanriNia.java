package com.LanriNia;

import com.LanriNia.callback.SendCommandCallback;
import com.rendara.Smartlink;
import com.rendara.callback.SmartlinkCallback;

/**
 * LanriNia 的抽象层
 */

abstract class AbstractLanriNia extends Smartlink implements SmartlinkCallback{

    /**
     * 发送命令
     *
     * @param peerId   接收者的Peer Id
     * @param command  命令内容
     * @param callback 发送完毕的回调
     */
    public abstract void sendCommand(String peerId, LanriNiaCommand command, SendCommandCallback callback);

    /**
     * 设置发送命令的超时时间
     * <p>
     * 一条请求指令，如果在这个回复时间之内，没有收到回复的话，则会超时，被SDK丢弃
     * </p>
     *
     * @param milliseconds 毫秒例如 10 * 1000
     */
    public abstract void setRequestTimeout(long milliseconds);
}
