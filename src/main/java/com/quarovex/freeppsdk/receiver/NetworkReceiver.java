/*
 * BroadcastReceiver that passes connectivity changes on to listeners. onReceive ignores any other
 * action, then calls onStatusChange on each registered listener, giving no details of the new
 * state.
 */
package com.quarovex.freeppsdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registered for CONNECTIVITY_ACTION by the SDK; tells each registered listener that the network
 * changed, so the engine can move its connections to the new network.
 */
public class NetworkReceiver extends BroadcastReceiver {

    public interface NetWorkListener {
        void onStatusChange();
    }

    /**
     * Copy-on-write, so listeners may register or unregister, even from inside onStatusChange,
     * while onReceive iterates; the loop sees the list as it was when it began.
     */
    private final List<NetWorkListener> m_listeners = new CopyOnWriteArrayList<NetWorkListener>();

    /**
     * A listener registered twice is told once.
     */
    public void registListener(NetWorkListener listener) {
        // contains compares with equals; a null listener is ignored.
        if (listener != null && !m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void unregistListener(NetWorkListener listener) {
        m_listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are dropped, so listeners hear only connectivity changes.
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        for (NetWorkListener listener : m_listeners) {
            listener.onStatusChange();
        }
    }
}
