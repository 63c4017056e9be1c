/*
 * Bridges app broadcasts into one WebView page: register installs a receiver for the h5notify
 * action, the source-id set records which notifications the page wants, and postToJS turns a
 * notification into a CustomEvent dispatched on the page's window. Call unregister when the page
 * is done, because the registration holds the receiver on the context.
 */
package com.alibaba.sdk.android.feedback.xblink.notify;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Hosts the h5notify broadcasts for one WebView page: while registered, each
 * "com.alibaba.mobileim.ui.windvane.h5notify" broadcast whose source id the page listens to is
 * handed to the page's script as an "h5notify" event carrying sourceId, fromId and data.
 */
public class H5NotifyHost {
    public static final String ACTION_H5_NOTIFY = "com.alibaba.mobileim.ui.windvane.h5notify";
    public static final String JS_EVENT = "h5notify";

    /**
     * A set, so adding an id twice keeps one entry and removing an absent id does nothing.
     */
    final Set<String> sourceIds = new HashSet<String>();
    private final Context context;
    private final WebView webView;
    private H5NotifyReceiver receiver;

    public H5NotifyHost(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /** The page listens to the notifications of this source id. */
    public void addSourceId(String sourceId) {
        sourceIds.add(sourceId);
    }

    public void removeSourceId(String sourceId) {
        sourceIds.remove(sourceId);
    }

    public void register() {
        // The null check makes register idempotent, so a second call cannot register another
        // receiver.
        if (receiver == null) {
            receiver = new H5NotifyReceiver(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, new IntentFilter(ACTION_H5_NOTIFY), Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, new IntentFilter(ACTION_H5_NOTIFY));
            }
        }
    }

    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Cleared so a later register can build a new receiver and a repeated unregister skips
            // the platform call.
            receiver = null;
        }
    }

    void postToJS(String sourceId, String originId, String data) {
        // quote wraps each value in double quotes and escapes inner quotes and backslashes, so a
        // sourceId of a"b reaches the script as the single literal "a\"b" instead of ending the
        // string early.
        String detail = "{sourceId:" + JSONObject.quote(sourceId) + ",fromId:" + JSONObject.quote(originId)
                + ",data:" + JSONObject.quote(data) + "}";
        webView.loadUrl("javascript:window.dispatchEvent(new CustomEvent('" + JS_EVENT + "',{detail:" + detail + "}));");
    }
}
