/*
 * Relays notify broadcasts to its host. An intent with the notify action, whose sourceId the host
 * lists in sourceIds, has its sourceId, fromId and data extras passed to the host's postToJS.
 */
package com.alibaba.sdk.android.feedback.xblink.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class H5NotifyReceiver extends BroadcastReceiver {
    final H5NotifyHost host;

    H5NotifyReceiver(H5NotifyHost h5NotifyHost) {
        this.host = h5NotifyHost;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String sourceId = intent.getStringExtra("sourceId");
            String data = intent.getStringExtra("data");
            String originId = intent.getStringExtra("fromId");
            // Both checks must pass. An intent with another action, or from a source not in the
            // host's list, is dropped with nothing logged.
            if ("com.alibaba.mobileim.ui.windvane.h5notify".equals(intent.getAction()) && this.host.sourceIds.contains(sourceId)) {
                this.host.postToJS(sourceId, originId, data);
            }
        }
    }
}
