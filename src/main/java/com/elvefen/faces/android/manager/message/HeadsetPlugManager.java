/*
 * Forwards wired-headset plug broadcasts to one listener through an eagerly created singleton.
 * registerListener stores the listener and registers the inner receiver for
 * Intent.ACTION_HEADSET_PLUG on the given context, and the receiver then maps the broadcast's
 * state extra to a boolean callback. unregisterListener clears the listener and unregisters the
 * receiver, so it must follow a registerListener on the same context.
 */
package com.elvefen.faces.android.manager.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HeadsetPlugManager {
    
    private static HeadsetPlugManager       mInstance = new HeadsetPlugManager();
    
    private HeadsetPlugListener             m_listener = null;
    private HeadsetPlugReciver              m_reciver =  new HeadsetPlugReciver();
    
    public static HeadsetPlugManager getInstance() {
        return mInstance;
    }
    
    private HeadsetPlugManager() {
        
    }
    
    /**
     * A second call replaces the stored listener; only the latest one gets callbacks.
     */
    public void registerListener(HeadsetPlugListener listener, Context context) {
        m_listener  = listener;
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        
        //register audio receiver for phone
        if (m_reciver != null) {
            context.registerReceiver(m_reciver, filter);
        }
    }
    
    public void unregisterListener(Context context) {
        m_listener  = null;
        
        if (m_reciver != null) {
            context.unregisterReceiver(m_reciver);
        }
    }
    
    private class HeadsetPlugReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only state values 0 (unplugged, reported as false) and 1 (plugged, reported as true)
            // reach the listener; a missing extra or any other value is ignored.
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    if(m_listener != null) {
                        m_listener.onReciveHeadsetStateChange(false);
                    }
                } else if (intent.getIntExtra("state", 0) == 1) {
                    if(m_listener != null) {
                        m_listener.onReciveHeadsetStateChange(true);
                    }
                }
            }
        }
    }
}
