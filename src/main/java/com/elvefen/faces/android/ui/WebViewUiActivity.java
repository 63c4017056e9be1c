/*
 * Shows a web page inside the app. The URL and title come from the starting intent's url and title
 * extras, the title bar takes the theme colour, and the back image closes the screen.
 */
package com.elvefen.faces.android.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ThemeUtils;

public class WebViewUiActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "WebViewUiActivity";

    private String mWebUrl;
    private String mTitleText;
    private ImageView mBackBtn;
    private WebView mWebView;
    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initial();
    }

    private void initial() {
        mWebUrl = getIntent().getStringExtra("url");
        mTitleText = getIntent().getStringExtra("title");
        ((RelativeLayout) findViewById(R.id.rl_title_bar)).setBackgroundColor(ThemeUtils.getColorByIndex());
        mBackBtn = (ImageView) findViewById(R.id.iv_gallery_back);
        mBackBtn.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.tv_gallery_title);
        mTitle.setText(mTitleText);
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.setVisibility(View.VISIBLE);
        // Wide viewport together with overview mode makes the page load zoomed out to fit the
        // screen width.
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.requestFocus();
        // Setting any WebViewClient keeps link navigation inside this WebView instead of handing
        // it to another app.
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.loadUrl(mWebUrl);
    }

    public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Defers to the default, which returns false and lets the WebView load the URL itself.
            return super.shouldOverrideUrlLoading(view, url);
        }

    }

    @Override
    public void onClick(View v) {
        // Only the back image is handled; clicks from other views fall through the switch.
        switch (v.getId()) {
            case R.id.iv_gallery_back:
                finish();
                break;

        }
    }

}
