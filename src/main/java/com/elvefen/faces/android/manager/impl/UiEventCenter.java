/*
 * Topic-based event bus with two separate registries: UI callbacks kept in sets per topic and
 * delivered on the main looper, and non-UI callbacks kept in copy-on-write lists and called right
 * away on the posting thread. post and broadcast wrap a Message in a MessageTask posted to the
 * main-thread handler, which then delivers to one topic or to every UI subscriber. UI registry
 * reads and writes all hold the class lock, so delivery on the main thread never overlaps a
 * subscribe or unsubscribe from another thread.
 */
package com.elvefen.faces.android.manager.impl;

import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.TextUtils;

import com.elvefen.faces.android.system.Freepp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UiEventCenter {

    /**
     * UI subscribers per topic; a set keeps a callback once per topic, and the map is only touched
     * under the class lock.
     */
    private static HashMap<String, HashSet<Callback>>               m_CallbackMap       = new HashMap<String, HashSet<Callback>>();
    /**
     * Built at class load from Freepp.context, so that context must be set before this class is
     * first used.
     */
    private static final Handler                                    handler             = new Handler(Freepp.context.getMainLooper());
    /**
     * Non-UI subscribers per topic, kept apart from the UI map and read without the class lock
     * when posting.
     */
    private static ConcurrentHashMap<String, CopyOnWriteArrayList<Callback>> mNonUiCallbackMap = new ConcurrentHashMap<String, CopyOnWriteArrayList<Callback>>();

    /** UI事件订阅 */
    public synchronized static void subscribe(String topic, Callback callback)
    {
        // The topic's set is created on first subscription and reused afterwards.
        HashSet<Callback> callbacks = m_CallbackMap.get(topic);
        if (callbacks == null) {
            callbacks = new HashSet<Callback>();
            m_CallbackMap.put(topic, callbacks);
        }

        callbacks.add(callback);
    }

    /** UI事件取消订阅 */
    public synchronized static void unSubscribe(String topic, Callback callback)
    {
        // Emptied sets stay in the map.
        HashSet<Callback> callbacks = m_CallbackMap.get(topic);
        if (callbacks != null && callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
    }

    /** 取消所有订阅某个回调的事件 */
    public synchronized static void unSubscribeAll(Callback callback)
    {
        // Removes the callback from every topic it was subscribed to.
        for (HashSet<Callback> callbacks : m_CallbackMap.values()) {
            if (callbacks.contains(callback)) {
                callbacks.remove(callback);
            }
        }
    }

    /** Note: 非UI回调，subscribeNonUi后记得使用该方法取消，否则内存会泄露 */
    public synchronized static void unSubscribeNonUiCallBack(String topic, Callback callback) {
        CopyOnWriteArrayList<Callback> callbacks = mNonUiCallbackMap.get(topic);
        if (null != callbacks && callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
    }

    public static void post(String topic, Message msg)
    {
        // Always queued on the main looper, even from the main thread, so callbacks run after the
        // current call returns.
        handler.post(new MessageTask(topic, msg));
    }

    private synchronized static void postInternalUse(String topic, Message msg)
    {
        // Messages for topics with no subscribers are dropped.
        HashSet<Callback> callbacks = m_CallbackMap.get(topic);
        if (callbacks != null) {
            // Callbacks run while holding the class lock over a copy of the set, so a callback
            // that subscribes or unsubscribes the same topic takes effect from the next post.
            for (Callback cb : new HashSet<Callback>(callbacks)) {
                cb.handleMessage(msg);
            }
        }
    }

    public static void post(String topic, int what, Object obj)
    {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        post(topic, msg);
    }

    public static void post(String topic, int what)
    {
        Message msg = Message.obtain();
        msg.what = what;
        post(topic, msg);
    }

    public static void post(String topic, int what, int arg1, int arg2, Object object)
    {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = object;
        post(topic, msg);
    }

    /** Note: 非UI订阅，订阅后必须使用unSubscribeNonUiCallBack方法取消订阅，否则会引起内存泄漏 */
    public static void subscribeNonUi(String topic, Callback callback)
    {
        CopyOnWriteArrayList<Callback> callbacks = mNonUiCallbackMap.get(topic);
        if (callbacks == null) {
            callbacks = new CopyOnWriteArrayList<>();
            mNonUiCallbackMap.put(topic, callbacks);
        }

        // The contains check keeps one entry per callback, matching the set behaviour of the UI
        // registry.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /** Note: 该方法发送的消息直接在调用者线程中处理，使用时需要考虑线程安全及线程同步相关问题 */
    public static void postNonUi(String topic, Message msg)
    {
        // Iteration sees a snapshot of the list, so callbacks added or removed during delivery
        // only affect later posts.
        CopyOnWriteArrayList<Callback> callbacks = mNonUiCallbackMap.get(topic);
        if (callbacks != null) {
            for (Callback cb : callbacks) {
                cb.handleMessage(msg);
            }
        }
    }

    private synchronized static void broadcastInternalUse(Message msg)
    {
        // A callback subscribed to several topics receives the broadcast once per topic.
        for (HashSet<Callback> callbacks : m_CallbackMap.values()) {
            for (Callback cb : callbacks) {
                cb.handleMessage(msg);
            }
        }
    }

    private synchronized static void broadcastInternalUseNoUi(Message msg) {
        for (CopyOnWriteArrayList<Callback> callbacks : mNonUiCallbackMap.values()) {
            for (Callback cb : callbacks) {
                cb.handleMessage(msg);
            }
        }

        msg.recycle();
    }

    public static void broadcast(Message msg)
    {
        // A null topic makes MessageTask deliver to every UI subscriber.
        MessageTask task = new MessageTask(null, msg);
        handler.post(task);
    }

    public static void broadcast(int what, Object object)
    {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = object;
        broadcast(msg);
    }

    public static void broadcast(int what, int arg1, int arg2, Object object)
    {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = object;
        broadcast(msg);
    }

    private static class MessageTask implements Runnable {

        final String        topic;
        final Message       msg;

        MessageTask(String topic, Message msg) {
            this.topic = topic;
            this.msg = msg;
        }

        public void run() {
            // Both a null and an empty topic broadcast to all UI subscribers instead of delivering
            // to one topic.
            if (TextUtils.isEmpty(topic)) {
                broadcastInternalUse(msg);
            }
            else {
                postInternalUse(topic, msg);
            }
        }
    }
}
