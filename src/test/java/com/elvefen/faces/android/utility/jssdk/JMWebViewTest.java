/*
 * Drives the JMWebView JavaScript bridge under Robolectric the way a page would: the call helper
 * takes the object registered under "_jmbridge" and invokes its call(method, args) by reflection.
 * An api object given to setJavascriptInterface answers through a CompletionHandler. The view
 * hands that answer back to the page by loading a javascript: url that calls _jmbridge_callback
 * with the id from the "_jmcb" argument. That url is loaded through the main looper, so each test
 * idles the looper before reading the last loaded url. The last test goes through jsbdemoActivity,
 * whose api answers by starting another screen, and the answer helper opens that screen by hand.
 */
package com.elvefen.faces.android.utility.jssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.JavascriptInterface;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.jsbdemoActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class JMWebViewTest {

    /** A js api in the form of JsApi: one JSON argument, the answer through the handler. */
    public static class NetworkApi {
        @JavascriptInterface
        public void JSBAPI_GetNetworkType(JSONObject jsref, CompletionHandler handler) throws JSONException {
            // Answers at once with a fixed value, so the callback url can be checked without any
            // other screen.
            handler.complete(new JSONObject().put("networkType", "wifi"));
        }
    }

    /**
     * Returns whatever the bridge's call returns; setAccessible lets the reflective call go
     * through even when the bridge's class is not public.
     */
    private static String call(JMWebView view, String method, String args) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("_jmbridge");
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        return (String) call.invoke(bridge, method, args);
    }

    @Test
    public void pageCallingAnApiGetsItsAnswerInItsCallback() throws Exception {
        JMWebView view = new JMWebView(RuntimeEnvironment.getApplication());
        view.setJavascriptInterface(new NetworkApi());

        // The "_jmcb" value 7 is the callback id the answer must carry back as the first argument
        // of _jmbridge_callback.
        call(view, "JSBAPI_GetNetworkType", "{\"_jmcb\":\"7\"}");
        // The answer's url is loaded through the main looper; without idling it, getLastLoadedUrl
        // would not yet show it.
        ShadowLooper.idleMainLooper();

        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:"));
        assertTrue(url, url.contains("_jmbridge_callback(\"7\",{\"networkType\":\"wifi\"},true)"));
    }

    @Test
    public void unknownApiAnswersEmpty() throws Exception {
        JMWebView view = new JMWebView(RuntimeEnvironment.getApplication());
        view.setJavascriptInterface(new NetworkApi());
        // A method the api object lacks gets no handler call, and the bridge returns an empty
        // string straight away.
        assertEquals("", call(view, "JSBAPI_NoSuchThing", "{}"));
    }

    /**
     * The test page asks for the network type and the current Wi-Fi: the page's JsApi starts the
     * screen the manifest declares for START_JS_API_ACTIVITY, which answers the page's callback.
     */
    @Test
    public void pageGetsTheNetworkTypeAndTheCurrentWifiFromTheJsApiScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fakes an active, connected Wi-Fi network and a WifiInfo with a known SSID and BSSID,
        // which the demo screen's apis read back.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Home");
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Activity page = Robolectric.buildActivity(jsbdemoActivity.class).setup().get();
        JMWebView view = (JMWebView) page.findViewById(R.id.webview);
        // Counts the pending requests before the calls; the same size after both answers shows
        // that each request leaves the map once it is answered.
        int waiting = JsApiHelper.getJsApiMap().size();

        String url = answer(page, view, "JSBAPI_GetNetworkType", "{\"_jmcb\":\"1\"}");
        // Unlike NetworkApi, this answer echoes _jmcb, adds a state of ok and puts the value under
        // result; the type reads WIFI from the connectivity set above.
        assertTrue(url, url.contains("(\"1\",{\"_jmcb\":\"1\",\"state\":\"ok\",\"result\":{\"networkType\":\"WIFI\"}},true)"));
        url = answer(page, view, "JSBAPI_GetCurrentWifi", "{\"_jmcb\":\"2\"}");
        assertTrue(url, url.contains("(\"2\",{\"_jmcb\":\"2\",\"state\":\"ok\",\"result\":{\"SSID\":\"Home\",\"BSSID\":\"02:00:00:00:00:01\"}},true)"));
        assertEquals(waiting, JsApiHelper.getJsApiMap().size());
    }

    /** Calls the api from the page, opens the screen that the intent it started resolves to, and gives the page's last url. */
    private static String answer(Activity page, JMWebView view, String method, String args) throws Exception {
        call(view, method, args);
        // The page's api answers by starting an activity; the shadow records the intent instead of
        // launching it.
        Intent started = shadowOf(page).getNextStartedActivity();
        String screen = page.getPackageManager().resolveActivity(started, 0).activityInfo.name;
        // setup takes the screen through create, start and resume, and during this the screen
        // answers the page's callback.
        Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), started).setup();
        ShadowLooper.idleMainLooper();
        return shadowOf(view).getLastLoadedUrl();
    }
}
