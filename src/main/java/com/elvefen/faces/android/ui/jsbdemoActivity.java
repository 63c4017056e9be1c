/*
 * Hosts a JMWebView on a bundled test page with a JsApi object installed as its script bridge.
 * After each page load, the client calls the page's onUrlChange function with the current
 * location. A script request to close the window finishes the activity.
 */
package com.elvefen.faces.android.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.utility.jssdk.JMWebView;
import com.elvefen.faces.android.utility.jssdk.JsApi;

public class jsbdemoActivity extends AppCompatActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.jsbdemo_activity_main );
        
        // webview
        JMWebView webView = (JMWebView) findViewById( R.id.webview );
        webView.setJavascriptInterface( new JsApi( webView.getContext() ) );
        // Passing true also clears cached disk files, so the asset page is read fresh.
        webView.clearCache( true );
        
        // load assets 文件
        webView.loadUrl( "file:///android_asset/jssdk/test.html" );

        webView.setWebViewClient( new WebViewClient() {
            @Override
            public void onPageFinished( WebView view, String url ) {
                super.onPageFinished( view, url );
                // Runs on every finished load, so each navigation reports its URL to onUrlChange;
                // the page must define that function.
                view.loadUrl( "javascript:onUrlChange(window.location.href);" );
            }
        } );
        
        // console log
        webView.setWebChromeClient( new WebChromeClient() {
            @Override
            public void onConsoleMessage( String message, int lineNumber, String sourceID ) {
                Log.e( "webview", message + " -- From line " + lineNumber + " of " + sourceID );
            }
        } );
        
        // chromeclient
        webView.setWebChromeClient( new WebChromeClient() {
            @Override
            public void onCloseWindow( WebView windows ) {
                super.onCloseWindow( windows );
                // Finishing here is how a window close requested by the page ends this screen.
                jsbdemoActivity.this.finish();
            }
        } );
    }
}
