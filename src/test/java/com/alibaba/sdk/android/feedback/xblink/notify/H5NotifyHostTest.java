/*
 * Checks that a host object bound to a WebView forwards notification broadcasts to the page as a
 * script, but only for source ids it has been told to watch. The watched id is added before the
 * receiver is registered. One unwatched and one watched broadcast are then sent, and after each
 * the main looper is drained so the receiver has run before the page's last loaded URL is read.
 */
package com.alibaba.sdk.android.feedback.xblink.notify;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class H5NotifyHostTest {

    /**
     * Builds a notify broadcast with a fixed fromId; only sourceId decides whether the host
     * forwards it.
     */
    private static Intent notify(String sourceId, String data) {
        return new Intent(H5NotifyHost.ACTION_H5_NOTIFY).putExtra("sourceId", sourceId)
                .putExtra("fromId", "im-1").putExtra("data", data);
    }

    @Test
    public void notificationsOfAWatchedSourceReachThePageScriptOthersDoNot() {
        Application app = RuntimeEnvironment.getApplication();
        WebView page = new WebView(app);
        H5NotifyHost host = new H5NotifyHost(app, page);
        host.addSourceId("feedback");
        host.register();

        app.sendBroadcast(notify("other", "ignored"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(page).getLastLoadedUrl());

        app.sendBroadcast(notify("feedback", "reply \"ok\""));
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(page).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:window.dispatchEvent(new CustomEvent('h5notify'"));
        // The quotes in the data come back backslash-escaped inside a double-quoted script string,
        // so the script stays well formed.
        assertTrue(script.contains("sourceId:\"feedback\",fromId:\"im-1\",data:\"reply \\\"ok\\\"\""));

        host.unregister();
    }
}
