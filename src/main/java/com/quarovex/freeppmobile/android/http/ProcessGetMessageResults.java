/*
 * Turns a batch of raw pushed messages into typed push messages and dispatches them. One shared
 * instance keeps a map from message type to listener sets. parseMsgResults reads each message's
 * serial and routes call signalling and GMP messages to dedicated handlers. It groups the rest by
 * type, calls each listener's processMsg per message, and then calls processMsgs once per group.
 * Registration and parsing share the instance lock, and the returned highest serial tells the
 * caller how far the batch reached.
 */
package com.quarovex.freeppmobile.android.http;

import com.quarovex.freeppmobile.android.analyze.uploadlog.UploadLogUtil;
import com.quarovex.freeppmobile.android.push.message.GMP;
import com.quarovex.freeppmobile.android.push.message.PushMessage;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.system.NotifiProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @Description 处理返回的push消息，解析结果为业务消息，并上报给上层模块
 */
public class ProcessGetMessageResults {

    public final static String MSG_TYPE_DCN = "DCN";
    public final static String MSG_TYPE_OCN = "OCN";
    public final static String MSG_TYPE_JMG = "JMG";
    public final static String MSG_TYPE_LMG = "LMG";
    public final static String MSG_TYPE_MMG = "MMG";
    public final static String MSG_TYPE_DTYM = "DTYM";
    public final static String MSG_TYPE_GMP = "GMP";
    public final static String MSG_TYPE_NCL = "NCL";
    public final static String MSG_TYPE_RCL = "RCL";
    public final static String MSG_TYPE_RCK = "RCK";
    public final static String MSG_TYPE_PMS = "PMS";
    public final static String MSG_TYPE_MLG = "MLG";

    public final static String MSG_TYPE_IFM = "IFM";
    public final static String MSG_TYPE_MMS = "MMS";
    public final static String MSG_TYPE_MRD = "MRD";
    public final static String MSG_TYPE_NMN = "NMN";
    public final static String MSG_TYPE_MRV = "MRV";
    public final static String MSG_TYPE_UFM = "UFM";
    public final static String MSG_TYPE_UPL = "UPL";

    /**
     * Created eagerly when the class loads, so getInstance always returns the same object.
     */
    private static ProcessGetMessageResults mInstance = new ProcessGetMessageResults();

    /**
     * Keyed by message type, and guarded by the synchronized methods. Each set holds distinct
     * listeners, so registering the same listener twice for a type has no extra effect.
     */
    private Map<String, Set<ProcessMessageListener>> listeners;

    /**
     * constructor
     */
    private ProcessGetMessageResults() {
        listeners = new HashMap<String, Set<ProcessMessageListener>>();
    }

    /**
     * get current object's instance
     * 
     * @return current process get message result's instance
     */
    public static ProcessGetMessageResults getInstance() {
        return mInstance;
    }

    /**
     * register listener of new message comes
     * 
     * @param type
     *            : message type
     * @param listener
     *            : the message listener
     */
    public synchronized void registerListener(String type, ProcessMessageListener listener) {
        // The first listener for a type creates the set, and later ones join it.
        Set<ProcessMessageListener> set = listeners.get(type);
        if (set == null) {
            set = new HashSet<ProcessMessageListener>();
            set.add(listener);
            listeners.put(type, set);
        }else{
            if(!set.contains(listener)){
                set.add(listener);
            }
        }

    }

    /**
     * register listeners of new message comes
     * 
     * @param types
     *            : message types
     * @param listener
     *            : the message listener
     */
    public synchronized void registerListeners(final List<String> types,
            final ProcessMessageListener listener) {
        for (String type : types) {
            registerListener(type, listener);
        }
    }

    /**
     * unregister one listener of a message type
     * 
     * @param type
     *            : the message type
     * @param listener
     *            : the message listener
     */
    public synchronized void unRegisterListener(String type, ProcessMessageListener listener) {
        // Removing leaves the set in the map even when it becomes empty. An unknown type is
        // ignored.
        Set<ProcessMessageListener> set = listeners.get(type);
        if (set != null) {
            set.remove(listener);
            listeners.put(type, set);
        }
    }

    /**
     * unregister all messages listener
     * 
     * @param listener
     *            : the message listener
     */
    public synchronized void unRegisterListeners(ProcessMessageListener listener) {
        // Removes the listener from every type's set, leaving empty sets in place.
        for (Set<ProcessMessageListener> set : listeners.values()) {
            set.remove(listener);
        }
    }

    /**
     * 解析服务器返回消息结果，并进行通知给对应模块
     * 
     * @param result 业务数据
     * @return push 消息列表中最大的消息序列号
     */
    public synchronized long parseMsgResults(Result result) {
        // 获取业务数据
        List<String> msgs = result.messages;
        // Stays -1 when the batch holds no messages, so callers get -1 rather than a real serial.
        long maxSerial = -1;
        // 每个业务的消息汇聚，批量通知应用层
        Map<String, List<PushMessage>> messages = new HashMap<String, List<PushMessage>>();
        // Each message must start with a decimal serial followed by a comma, so "42,...{...}"
        // gives 42. Without a comma, or with a non-numeric prefix, an exception leaves this
        // method.
        for (String msg : msgs) {
            // 序列号,在push的消息中，在消息体前面
            long tempSerial = Long.parseLong(msg.substring(0, msg.indexOf(",")));
            if (tempSerial > maxSerial) {
                maxSerial = tempSerial;
            }

            /**
             * 业务数据为Json,在业务数据中找到Json的起始索引
             */
            int startIndex = msg.indexOf("{");
            // The serial is counted before this check, so a message without JSON still raises
            // maxSerial but reaches no listener.
            if (startIndex < 0) {
                // 没有Json
                continue;
            }
            // Json数据
            String jsonStr = new String(msg.substring(startIndex));
            // Json 数据转换为推送消息对象
            PushMessage pushMessage = PushMessage.build(jsonStr);

            if (pushMessage != null) {
                String type = pushMessage.getType();
                // Call-signalling types have their raw JSON forwarded and are not batched, though
                // their own listeners still get processMsg below.
                if (type.equals(MSG_TYPE_NCL) || type.equals(MSG_TYPE_RCL)
                        || type.equals(MSG_TYPE_RCK) || type.equals(MSG_TYPE_MLG)) {
                    NotifiProcess.sendPushTelSignaling(jsonStr);
                } else if (type.equals(MSG_TYPE_GMP)) {
                    GMP gmp = (GMP) pushMessage;
                    // Action 1 also uploads log files. Every GMP message triggers a profile check,
                    // and GMP is never batched.
                    if (gmp.action == 1) {
                        UploadLogUtil.getDefInstance().uploadFilesToServer();
                    }
                    Freepp.http_kit.checkProfile();
                } else if(type.equals(MSG_TYPE_JMG) || type.equals(MSG_TYPE_LMG) 
                        || type.equals(MSG_TYPE_MMS) || type.equals(MSG_TYPE_MMG)){
                    // These four types are batched under DTYM, so processMsgs for them goes to
                    // DTYM listeners. processMsg below still uses the message's own type.
                    List<PushMessage> msgList = messages.get(MSG_TYPE_DTYM);
                    if (msgList == null) {
                        msgList = new ArrayList<PushMessage>();
                        messages.put(MSG_TYPE_DTYM, msgList);
                    }
                    msgList.add(pushMessage);
                } else {
                    List<PushMessage> msgList = messages.get(type);
                    if (msgList == null) {
                        msgList = new ArrayList<PushMessage>();
                        messages.put(type, msgList);
                    }
                    msgList.add(pushMessage);
                }

                // Per-message callbacks run while this object's lock is held. A listener that
                // changes the set of the type being iterated from inside the callback can make the
                // HashSet iterator throw ConcurrentModificationException.
                Set<ProcessMessageListener> listener = listeners.get(type);
                if (listener != null) {
                    for (ProcessMessageListener l : listener) {
                        l.processMsg(type, pushMessage);
                    }
                }
            }
        }
        // 每个业务的消息汇总通知应用层
        for (Map.Entry<String, List<PushMessage>> entry : messages.entrySet()) {
            // Batches are delivered only after every message has gone out singly. Within a batch
            // the order follows arrival, but the order across types follows HashMap iteration and
            // is unspecified.
            Set<ProcessMessageListener> listener = listeners.get(entry.getKey());
            if (listener != null) {
                for (ProcessMessageListener l : listener) {
                    l.processMsgs(entry.getKey(), entry.getValue());
                }
            }
        }
        return maxSerial;
    }

}
