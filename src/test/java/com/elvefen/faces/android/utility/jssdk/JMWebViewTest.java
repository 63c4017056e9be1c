package com.elvefen.faces.android.utility.jssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class JMWebViewTest {

    /** A js api in the form of JsApi: one JSON argument, the answer through the handler. */
    public static class NetworkApi {
        @JavascriptInterface
        public void JSBAPI_GetNetworkType(JSONObject jsref, CompletionHandler handler) throws JSONException {
            handler.complete(new JSONObject().put("networkType", "wifi"));
        }
    }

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

        call(view, "JSBAPI_GetNetworkType", "{\"_jmcb\":\"7\"}");
        ShadowLooper.idleMainLooper();

        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:"));
        assertTrue(url, url.contains("_jmbridge_callback(\"7\",{\"networkType\":\"wifi\"},true)"));
    }

    @Test
    public void unknownApiAnswersEmpty() throws Exception {
        JMWebView view = new JMWebView(RuntimeEnvironment.getApplication());
        view.setJavascriptInterface(new NetworkApi());
        assertEquals("", call(view, "JSBAPI_NoSuchThing", "{}"));
    }
}
