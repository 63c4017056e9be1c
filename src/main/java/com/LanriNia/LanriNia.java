/*
 * Sends commands to peers over the inherited link and matches incoming replies to the requests
 * that produced them. sendCommand clones the command, stamps it with the current uid and records
 * it with its callback in the request manager. It also starts a once-a-second timeout sweep on a
 * dedicated handler thread, which reschedules itself while the manager is not empty.
 * onDataReceived parses incoming bytes into commands: a serial with a pending request goes to that
 * request's callback, a serial already answered is dropped, and anything else goes to the main
 * callback. Link events and logs are passed to the main callback, and exceptions thrown by user
 * callbacks are caught and logged.
 */
package com.LanriNia;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.LanriNia.callback.SendCommandCallback;
import com.LanriNia.callback.LanriNiaCallback;
import com.rendara.callback.SendDataCallback;
import com.rendara.utility.TLV;
import com.rendara.utility.Util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * LanriNia SDK的主类
 * <p>可以提供了发送命令以及接收命令的功能</p>
 */
public class LanriNia extends AbstractLanriNia {

    private static final String TAG = "LanriNia-Android";

    /**
     * 该宏定义用打印Debug信息开关。<br/>
     * 当测试程序时，宏应该为true，当发布时，宏应该为false。<br/>
     * 当为false时，不打印LOG。<br/>
     * 当为true时，打印LOG。
     */
    private static final boolean DEBUG = true;

    /**
     * 正在处理指令的线程的名称
     */
    private static final String THREAD_NAME = "LanriNiaThread";

    /**
     * 检查指令超时的动作类型
     */
    private static final int ACTION_CHECK_REQUEST_TIMEOUT = 0;

    /**
     * 主要回调函数，用于回复信息。
     */
    private LanriNiaCallback mLanriNiaCallback = null;
    /**
     * 请求队列管理器
     */
    private LanriNiaRequestManager mRequestManager = new LanriNiaRequestManager();
    /**
     * 纪录所有已经收到回复的请求的序列号。
     * <p>这个集合不会定期清空。但是，当SmartAgent Object被销毁时，这个集合就被销毁。</p>
     */
    private Set<String> mResponseSerialSet = new HashSet<>();
    /**
     * 指令超时的时间
     */
    private long mTimeoutMilliseconds = 10 * 1000;
    /**
     * 是否已经开启了请求超时机制
     */
    private boolean isStartCheckRequestTimeout = false;

    /**
     * 单个线程，用于处理指令超时检查。
     */
    private HandlerThread mThread;
    /**
     * Bound to mThread's looper, so every timeout sweep runs on that thread rather than on the
     * sender's thread.
     */
    private Handler mHandler;

    /**
     * LanriNia SDK 主类的构造函数
     *
     * @param callback 详见{@link LanriNiaCallback}
     */
    public LanriNia(LanriNiaCallback callback) {
        // Registers this instance as the underlying link callback so that link events are relayed
        // to mLanriNiaCallback.
        setCallback(this);
        // A null callback is replaced by LanriNiaCallback.DEFAULT, so the relay methods below call
        // mLanriNiaCallback without a null check.
        this.mLanriNiaCallback = callback == null ? LanriNiaCallback.DEFAULT : callback;
        // The thread is started before getLooper is called, because the Handler needs a running
        // looper.
        mThread = new HandlerThread(THREAD_NAME);
        mThread.start();
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each sweep asks the manager to clear requests older than mTimeoutMilliseconds,
                // then either schedules the next sweep or stops the chain when nothing is pending.
                if (msg.what == ACTION_CHECK_REQUEST_TIMEOUT) {
                    mRequestManager.clearTimeoutRequest(mTimeoutMilliseconds);
                    checkRequestTimeout();
                } else {
                    invokeLogCallback(TAG, 8, "Unknown Action " + msg.what);
                }
            }
        };
    }

    /**
     * 检查请求的超时
     */
    private synchronized void checkRequestTimeout() {
        // Called from both the handler thread and sendCommand, hence synchronized. An empty
        // manager ends the chain and clears the flag, so the next sendCommand starts a new one.
        if (mRequestManager.isEmpty()) {
            isStartCheckRequestTimeout = false;
            return;
        }
        isStartCheckRequestTimeout = true;
        Message msg = Message.obtain();
        msg.what = ACTION_CHECK_REQUEST_TIMEOUT;
        // Sweeps run about once per second, so timeouts are checked at one-second granularity.
        mHandler.sendMessageDelayed(msg, 1000);
    }

    @Override
    public void setRequestTimeout(long milliseconds) {
        // Zero or negative values are logged and ignored, and the previous timeout (default 10000
        // ms) stays in effect.
        if (milliseconds <= 0) {
            invokeLogCallback(TAG, 8, "setRequestTimeout: milliseconds %d should be positive integer",
                    milliseconds);
            return;
        }
        // Each sweep reads this field, so the new value also applies to requests already pending.
        this.mTimeoutMilliseconds = milliseconds;
    }

    @Override
    public void sendCommand(final String peerId, LanriNiaCommand command, SendCommandCallback callback) {
        if (callback == null) {
            callback = SendCommandCallback.DEFAULT;
        }
        // Invalid input is reported through callback.onError with error -1, and nothing is queued
        // or sent.
        if (peerId == null || peerId.equals("")) {
            invokeLogCallback(TAG, 8, "peerId shoud not be null or empty");
            invokeSendCommandErrorCallback(callback, peerId, command, -1);
            return;
        }
        if (command == null) {
            invokeLogCallback(TAG, 8, "Smart Agent Command should not be null");
            invokeSendCommandErrorCallback(callback, peerId, command, -1);
            return;
        }

        // The clone, not the caller's object, gets setUser, and the clone is what is queued, sent
        // and handed back to callbacks.
        final LanriNiaCommand cloneCommand = command.clone();
        String uid = getUid();
        if (uid != null) {
            cloneCommand.setUser(uid);
        }
        // The request is queued before sending, so a reply that arrives quickly still finds it. A
        // new sweep starts only when none is running.
        mRequestManager.add(peerId, cloneCommand, callback);
        if (!isStartCheckRequestTimeout) {
            checkRequestTimeout();
        }

        final SendCommandCallback callback1 = callback;
        // build() gives the bytes that are sent. onSendOut only reports that they went out; the
        // reply comes later through onDataReceived.
        sendData(peerId, cloneCommand.build(), new SendDataCallback() {
            @Override
            public void onSuccess(String peerId, int linkType, byte[] data) {
                try {
                    callback1.onSendOut(peerId, cloneCommand);
                } catch (Exception e) {
                    showCallbackExceptionLog("SendCommandCallback.onSendOut", e);
                }
            }

            @Override
            public void onFailure(String peerId, int linkType, byte[] data, int error) {
                // On send failure, the pending request is taken out by serial so it no longer
                // waits for a reply, and onError receives the link's error code.
                mRequestManager.popRequsetBySerial(cloneCommand.getSerial());
                invokeSendCommandErrorCallback(callback1, peerId, cloneCommand, error);
            }
        });
    }

    protected void invokeSendCommandErrorCallback(SendCommandCallback callback,
                                                  String peerId, LanriNiaCommand command, int error) {
        // Exceptions from user callbacks are caught here so they cannot break the SDK's own flow.
        try {
            callback.onError(peerId, command, error);
        } catch (Exception e) {
            showCallbackExceptionLog("SendCommandCallback.onError", e);
        }
    }

    private void invokeLogCallback(String tag, int priority, String msg) {
        // With DEBUG false, both overloads return at once, and the varargs form also skips
        // String.format.
        if (!DEBUG) {
            return;
        }
        try {
            mLanriNiaCallback.onLogCallback(tag, priority, msg);
        } catch (Exception e) {
            showCallbackExceptionLog("LanriNia.onLogCallback", e);
        }
    }

    private void invokeLogCallback(String tag, int priority, String format, Object... args) {
        if (!DEBUG) {
            return;
        }
        // Placeholders must match argument types; for example, setRequestTimeout passes a long to
        // %d.
        invokeLogCallback(tag, priority, String.format(format, args));
    }

    /**
     * SsdpNeighbor（局域网中其他伙伴的列表）发生改变时的回调函数
     */
    @Override
    public void onSsdpNeighborChanged() {
        try {
            mLanriNiaCallback.onSsdpNeighborChanged();
        } catch (Exception e) {
            showCallbackExceptionLog("LanriNia.onSsdpNeighborChanged", e);
        }
    }

    /**
     * 连接断开时的回调函数
     */
    @Override
    public void onDisconnected(String peerId, int linkType, int error) {
        try {
            mLanriNiaCallback.onDisconnected(peerId, linkType, error);
        } catch (Exception e) {
            showCallbackExceptionLog("LanriNia.onDisconnected", e);
        }
    }

    /**
     * 接收到对面发来的消息数据，并作出相应的处理。
     * <p>
     * 存在相对应的Request时，向Request的Callback传递回复消息；<br/>
     * 序列号已经回复过时，丢弃该消息；<br/>
     * 否则向主类的Smart Agent Callback传递该命令。
     * </p>
     *
     * @param peerId   该消息所对应的Peer ID
     * @param linkType 该消息所对应的连接状态
     * @param data     接收到的数据
     */
    @Override
    public void onDataReceived(String peerId, int linkType, byte[] data) {
        try {
            // One buffer can hold several commands. A TlvException from parsing drops the whole
            // buffer and jumps to the catch below.
            List<LanriNiaCommand> commands = LanriNiaCommand.parser(data);
            for (LanriNiaCommand command : commands) {//批量处理
                LanriNiaRequestManager.Request request = mRequestManager.popRequsetBySerial(command.getSerial());
                if (request != null) {//含有相对应的请求
                    // The serial is remembered so that a repeated reply with the same serial,
                    // arriving after its request is gone, is dropped instead of being treated as a
                    // new command.
                    mResponseSerialSet.add(command.getSerial());
                    try {
                        request.callback.onResponse(request.peerId, command);
                    } catch (Exception e) {
                        showCallbackExceptionLog("SendCommandCallback.onResponse", e);
                    }
                } else {//没有相对应的请求
                    if (mResponseSerialSet.contains(command.getSerial())) {//已经回复过
                        invokeLogCallback(TAG, 8, "Repeated Smart Agent Command Response. Serial = %s",
                                command.getSerial());
                        continue;
                    }
                    try {
                        // Commands that match no request and no earlier reply are treated as new
                        // incoming commands and passed on with the link type.
                        mLanriNiaCallback.onReceivedCommand(peerId, linkType, command);
                    } catch (Exception e) {
                        showCallbackExceptionLog("LanriNia.onReceivedCommand", e);
                    }
                }
            }

        } catch (TLV.TlvException tlve) {
            invokeLogCallback(TAG, 8, "Received Data is not the Smart Agent Command Format");
            // The rejected bytes are dumped so malformed input can be inspected.
            Util.showByteArray(data, "Dropped Data");
        }
    }

    /**
     * SDK日志回调.
     *
     * @param tag      调试日志标签
     * @param priority 错误的优先级
     * @param message  LOG错误信息
     */
    @Override
    public void onLogCallback(String tag, int priority, String message) {
        try {
            // Log messages from the link layer go to the same user log callback, guarded like the
            // other relays.
            mLanriNiaCallback.onLogCallback(tag, priority, message);
        } catch (Exception e) {
            showCallbackExceptionLog("LanriNia.onLogCallback", e);
        }
    }

}
