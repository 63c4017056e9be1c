/*
 * Shows a web page inside a WebView, loading a URL from the launch Intent only after session
 * cookies have been written for it. It also offers a bottom menu dialog with browser actions and a
 * grid of installed apps that accept plain-text sends. onCreate builds the dialog and both grids,
 * then initUI reads the Intent extras, configures the WebView with its chrome and view clients,
 * and starts WebViewTask, which writes the cookies from PersistentConfig before calling loadUrl.
 * Page geolocation prompts go through runtime permission requests, and page file pickers open a
 * camera or gallery chooser whose result comes back through onActivityResult to whichever upload
 * callback is pending. mVia and mGid are static, so the latest launch's values are what
 * PersistentConfig reads.
 */
package com.elvefen.faces.android.ui.mms;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.command.jsc.JavaScriptInterface;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.SystemInfo;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.webview.DialogMenuAdapter;
import com.elvefen.faces.android.ui.webview.MenuDialog;
import com.elvefen.faces.android.ui.webview.MenuItemInfo;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SystemIntent;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.jssdk.JMWebView;
import com.elvefen.faces.android.utility.jssdk.JsApi;
import com.zhy.base.fileprovider.FileProvider7;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Single-screen browser; the Intent extras named by the KEY_ constants must be supplied by the
 * caller, and KEY_WEB_URL is what is finally loaded.
 */
public class MsgTextLineWebViewActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = MsgTextLineWebViewActivity.class.getSimpleName();
    private Context mContext;
    private JMWebView mWebView;
    private Button mCloseBtn;
    private ImageButton mPreImgBt;
    private ImageButton mNextImgBt;
    private ImageButton mRefreshImgBt;
    private String mShowURL;
    private ProgressBar mLoadPercent;
    private String mOrigin;
    /**
     * Set by the legacy openFileChooser overloads and cleared in chooseBelow, so it is non-null
     * only while a chooser result is outstanding.
     */
    private ValueCallback<Uri> mUploadCallbackBelow;
    /**
     * Set by onShowFileChooser and cleared in chooseAbove; onActivityResult checks
     * mUploadCallbackBelow first, so this one is served only when no legacy callback is pending.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * File Uri of the photo path prepared in takePhoto; it is returned to the page when the camera
     * result carries no data Uri, and it is what updatePhotos asks the media scanner to index.
     */
    private Uri imageUri;
    /**
     * The same code is used for both the camera and the chooser launch, so onActivityResult cannot
     * tell them apart and relies on the result Intent's data instead.
     */
    private int REQUEST_CODE = 1234;
    /**
     * Held together with mOrigin while a runtime location request is in flight, so
     * onRequestPermissionsResult can answer the page's prompt later.
     */
    private GeolocationPermissions.Callback mCallback;
    private JavaScriptInterface mJavascriptInterface;
    private String mTtile = "";
    private TextView mTitle;
    private ImageView mBackBtn;
    private RelativeLayout mTitleLayout;

    /**
     * Static and overwritten by every launch in initUI; the static nested PersistentConfig reads
     * it to decide whether a gid cookie is added.
     */
    protected static String mVia = "";
    private Map<String, String> mExtraHeaders;
    public static final String KEY_WEB_URL = "key.web.url";
    public static final String KEY_TITLE = "key.title";
    public static final String KEY_HEADERS = "key.headers";
    public static final String KEY_VIA = "key.via";
    public static final String KEY_GID = "key.gid";
    private static String mGid;
    /**
     * Launch URL; used for loading, for sharing, and as the last fallback when the menu needs a
     * URL.
     */
    private String mWebUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or they return null.
        setContentView(com.elvefen.faces.android.R.layout.activity_text_line_web_view);

        mWebView = (JMWebView) findViewById(R.id.webView);

        // The click handler only runs after onCreate has finished, so mMenuDialog, assigned a few
        // lines later, is already set when show() is called.
        mSettingsBtn = (Button) findViewById(com.elvefen.faces.android.R.id.btn_menu);
        mSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMenuDialog.show();
            }
        });

        mMenuDialog = new MenuDialog(this, com.elvefen.faces.android.R.style.WebMenuDialogStyle);
        mMenuLayouView = LayoutInflater.from(this).inflate(com.elvefen.faces.android.R.layout.webview_bottom_menu, null);
        Window win = mMenuDialog.getWindow();
        win.setContentView(mMenuLayouView);
        win.setWindowAnimations(com.elvefen.faces.android.R.style.webview_menu_animstyle);

        // Offsets the dialog window vertically by the full display height so the menu is pushed
        // toward the bottom edge of the screen.
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.x = 0;
        lp.y = getWindowManager().getDefaultDisplay().getHeight();
        win.setAttributes(lp);

        mMenuDialog.setCanceledOnTouchOutside(true);
        mOptionGridView = (GridView) mMenuLayouView.findViewById(com.elvefen.faces.android.R.id.wv_bottom_option_grid);
        mShareGridView = (GridView) mMenuLayouView.findViewById(com.elvefen.faces.android.R.id.wv_bottom_share_grid);
        // The order of these five entries is the contract with the position switch in
        // setMenuItemClickListener (0 browser, 1 copy, 2 reload, 3 SMS, 4 email); reordering them
        // means changing that switch too.
        mOptionInfoList.add(new MenuItemInfo(getString(R.string.STRID_081_002), R.drawable.browser_share_ie_select));//开浏览器打开
        mOptionInfoList.add(new MenuItemInfo(getString(R.string.STRID_081_001), R.drawable.browser_share_copy_select));//复制链接
        mOptionInfoList.add(new MenuItemInfo(getString(R.string.STRID_081_008), R.drawable.browser_share_refresh_select));//刷新
        mOptionInfoList.add(new MenuItemInfo(getString(R.string.STRID_081_003), R.drawable.browser_share_information_select));//短信分享
        mOptionInfoList.add(new MenuItemInfo(getString(R.string.STRID_081_004), R.drawable.browser_share_email_select));//邮箱分享

        mOptionAdapter = new DialogMenuAdapter(mOptionInfoList, this);


        // One entry per installed activity that accepts a plain-text send, in the order
        // PackageManager reported them.
        mShareInfoList.addAll(getShareAppList());

        mshareAdapter = new DialogMenuAdapter(mShareInfoList, this);

        mOptionGridView.setNumColumns(mOptionInfoList.size());
        mOptionGridView.setAdapter(mOptionAdapter);

        // The grid is sized to hold every app in one row. For example, with 4 apps, a 60 px item
        // width and 10 px spacing, the width becomes 4 × 70 = 280 px, with 4 columns.
        LinearLayout.LayoutParams shareGridParams = (LinearLayout.LayoutParams) mShareGridView.getLayoutParams();
        int width_piece = (int) getResources().getDimension(R.dimen.browser_share_gridview_item_width) + (int) getResources().getDimension(com.elvefen.faces.android.R.dimen.browser_share_gridview_hspace);
        int width_count = mShareInfoList.size();
        shareGridParams.width = width_count * width_piece;
        mShareGridView.setLayoutParams(shareGridParams);
        mShareGridView.setNumColumns(mShareInfoList.size());
        mShareGridView.setAdapter(mshareAdapter);


        mLoadingAni = AnimationUtils.loadAnimation(this, com.elvefen.faces.android.R.anim.wv_loading);

        mBottomLayoutAniIn = AnimationUtils.loadAnimation(this, com.elvefen.faces.android.R.anim.window_in);
        mBottomLayoutAniOut = AnimationUtils.loadAnimation(this, com.elvefen.faces.android.R.anim.window_out);
        // With fillAfter set, each animated view keeps its end state once the animation stops
        // instead of snapping back.
        mBottomLayoutAniIn.setFillAfter(true);
        mBottomLayoutAniIn.setFillBefore(false);
        mBottomLayoutAniOut.setFillAfter(true);
        mBottomLayoutAniOut.setFillBefore(false);

        initUI();
        // Must run after the grids and adapters above exist, because it attaches listeners to both
        // grids.
        setMenuItemClickListener();
    }

    /**
     * Wires both grids. The option grid acts on the best URL it can find, while the share grid
     * always sends the launch URL to the chosen app.
     */
    private void setMenuItemClickListener() {
        mOptionGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Print.d(TAG, mOptionAdapter.getItem(position).toString());
                // URL fallback order: the WebView's current URL, then the last URL recorded by
                // shouldOverrideUrlLoading, then mWebUrl. For example, if getUrl() is empty and
                // urlStr holds [a, b], b is used.
                List<String> list = urlStr;
                String url = mWebView.getUrl();
                if (TextUtils.isEmpty(url)) {
                    url = (list == null || list.size() == 0) ? mWebUrl : list.get(list.size() - 1);
                }
                switch (position) {
                    case 0:
                        SystemIntent.openSystemBrowser(MsgTextLineWebViewActivity.this, url);
                        break;
                    case 1:
                        SystemIntent.copyClipboard(url);
                        Print.toast("Copy successful");
                        break;
                    case 2:
                        mWebView.reload();
                        break;
                    case 3:
                        SystemIntent.sendSms(MsgTextLineWebViewActivity.this, null, url);
                        break;
                    case 4:
                        String title = mWebView.getTitle();
                        SystemIntent.sendEmail(MsgTextLineWebViewActivity.this, title, url);
                        break;
                    default:
                        break;
                }
            }
        });

        mShareGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Print.d(TAG, mshareAdapter.getItem(position).toString());

                MenuItemInfo shareAppInfo = null;

                // The shared text is the launch URL, not the page the user may have navigated to
                // since.
                String url = mWebUrl;
                shareAppInfo = mShareInfoList.get(position);
                Intent intent = new Intent(Intent.ACTION_SEND);
                // An explicit component built from the clicked entry sends the Intent straight to
                // that app's activity, skipping the system chooser.
                intent.setComponent(new ComponentName(shareAppInfo.pkg, shareAppInfo.launchername));
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                intent.putExtra(Intent.EXTRA_SUBJECT, mWebView.getTitle());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    @SuppressLint("WrongConstant")
    private List<ResolveInfo> getShareApps() {
        List<ResolveInfo> mApps = new ArrayList<ResolveInfo>();
        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");
        PackageManager pManager = getPackageManager();
        mApps = pManager.queryIntentActivities(intent, PackageManager.PERMISSION_GRANTED);
        return mApps;
    }

    /**
     * Turns each resolved activity into a MenuItemInfo holding its package, class name, label and
     * icon bitmap; the package and class name are what the share click later uses to build the
     * explicit component.
     */
    private List<MenuItemInfo> getShareAppList() {
        List<MenuItemInfo> menuItemInfos = new ArrayList<MenuItemInfo>();
        PackageManager pManager = getPackageManager();
        List<ResolveInfo> shareApps = getShareApps();
        if (shareApps == null) {
            return null;
        }
        for (ResolveInfo resolveInfo : shareApps) {
            MenuItemInfo tmp = new MenuItemInfo();
            tmp.pkg = resolveInfo.activityInfo.packageName;
            tmp.launchername = resolveInfo.activityInfo.name;
            tmp.appname = resolveInfo.loadLabel(pManager).toString();
            tmp.bitmap = ImageUtil.drawableToBitmap(resolveInfo.loadIcon(pManager));
            menuItemInfos.add(tmp);
            Print.i(TAG, resolveInfo);
            Print.i(TAG, tmp);
        }
        return menuItemInfos;
    }


    private void initUI() {

        Intent intent = getIntent();

        mTtile = intent.getStringExtra(KEY_TITLE);
        mWebUrl = intent.getStringExtra(KEY_WEB_URL);
        Print.e(TAG, "mWebUrl: " + mWebUrl);
        // The headers map is null when the caller passed no KEY_HEADERS extra.
        mExtraHeaders = (HashMap<String, String>) intent.getSerializableExtra(KEY_HEADERS);

        mVia = intent.getStringExtra(KEY_VIA);
        // Both static fields are replaced here on every launch; PersistentConfig reads them later,
        // when WebViewTask runs.
        mGid = getIntent().getStringExtra(KEY_GID);

        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.rl_title_bar);
        titleLayout.setBackgroundColor(ThemeUtils.getColorByIndex());

        mTitle = (TextView) findViewById(R.id.tv_gallery_title);
        mTitle.setText(mTtile);
        mTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The long-press does nothing in non-debuggable builds and returns false, so the
                // event is not consumed.
                if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
                    return false;
                }
                String pid = Util.getCurrentProfileId();
                // Builds semicolon-separated key=value lines from the client id, the user id, the
                // profile id and the stored token, the same values PersistentConfig turns into
                // cookies.
                String foo = "cid=" + Util.getClientID(Freepp.context)
                        + ";\n" + "uid=" + Freepp.getConfig().getString("key.user.id", "")
                        + ";\n" + "pid=" + pid + ";\n" + "token=" + Freepp.getConfig().getString("key.token", "") + ";";

                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("cookies", foo));

                Print.toastForDebug("Copied to Clipboard");
                showAlertDialogWithOK("Debug Info", foo, null);
                return true;
            }
        });

        mBackBtn = (ImageView) findViewById(R.id.iv_gallery_back);
        mBackBtn.setOnClickListener(this);

        // JavaScript and pinch zoom are enabled, but the on-screen zoom buttons are hidden:
        // setZoomControlGone covers WebViews that still have the reflected field, and
        // setDisplayZoomControls(false) covers the rest.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        setZoomControlGone(mWebView);
        mWebView.getSettings().setDisplayZoomControls(false);

        mWebView.getSettings().setDatabaseEnabled(true);

        // Geolocation data goes into the app-private "database" directory, created by getDir if it
        // is missing.
        String dir = this.getApplicationContext().getDir("database",
                MODE_PRIVATE).getPath();
        mWebView.getSettings().setGeolocationDatabasePath(dir);
        mWebView.getSettings().setGeolocationEnabled(true);


        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String s) {
                super.onReceivedTitle(webView, s);
                // The page's own title is shown only when the caller supplied no KEY_TITLE.
                if (TextUtils.isEmpty(mTtile)) {
                    mTitle.setText(s);
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // The callback and origin are stored before branching, because the permission path
                // answers asynchronously from onRequestPermissionsResult.
                mCallback = callback;
                mOrigin = origin;
                if (Build.VERSION.SDK_INT >= 23) {
                    List<String> permissionList = getPermissionList(MsgTextLineWebViewActivity.this);

                    // On API 23 and up, fine location is requested with request code 1 if it is
                    // not already granted; otherwise the origin is allowed at once, and the false
                    // argument means the grant is not remembered.
                    if (permissionList.size() > 0) {
                        MsgTextLineWebViewActivity.this.requestPermissions(permissionList.toArray(new String[permissionList.size()]), 1);
                    } else {
                        callback.invoke(origin, true, false);
                    }
                } else {
                    callback.invoke(origin, true, false);
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Every other page permission request, such as for camera or microphone capture,
                // is refused.
                request.deny();
            }

            // These overloads carry no @Override and exist for the legacy file-chooser hook; all
            // three end in takePhoto(false), so the gallery chooser always opens.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                Log.e("FileChooser", "运行方法 openFileChooser-1");
                mUploadCallbackBelow = uploadMsg;
                takePhoto(false);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                Log.e("FileChooser", "运行方法 openFileChooser-2" + " (acceptType: " + acceptType + ")");
                openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                Log.e("FileChooser", "运行方法 openFileChooser-3" + " (acceptType: " + acceptType + "; capture: " + capture + ")");
                openFileChooser(uploadMsg);
            }

            //For Android 5.0+
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true tells the WebView the app will call filePathCallback itself; the
                // page's capture flag decides between opening the camera directly and opening the
                // chooser.
                Log.e("FileChooser", "运行方法 onShowFileChooser");
                boolean captureEnabled = fileChooserParams.isCaptureEnabled();
                Log.e(TAG, "captureEnabled: " + captureEnabled);
                mUploadCallbackAboveL = filePathCallback;
                takePhoto(captureEnabled);
                return true;
            }

        });
        mWebView.setVisibility(View.VISIBLE);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.requestFocus();

        mWebView.setJavascriptInterface(new JsApi(mWebView.getContext()));

        // Appends the app's agent string and strips the "; wv" marker. For example, "(Linux;
        // Android N; wv)" becomes "(Linux; Android N)" before getUserAgent()'s text is appended at
        // the end.
        final String ua = mWebView.getSettings().getUserAgentString();
        String U_Agent = ua + " " + (getUserAgent());
        U_Agent = U_Agent.replace("; wv", "");
        Print.e(TAG, "U_Agent: " + U_Agent);
        mWebView.getSettings().setUserAgentString(U_Agent);
        mWebView.getSettings().setAllowFileAccess(true);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                // After every page load, this calls a page-defined onUrlChange with the current
                // href; the page must define that function for the call to do anything.
                view.loadUrl("javascript:onUrlChange(window.location.href);");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every requested URL is appended before any check, which builds the history the
                // menu falls back on.
                urlStr.add(url);
                Print.e(TAG, "=====查看链接url: " + String.valueOf(urlStr));
                if (url == null) {
                    return false;
                } else {
                    try {
                        // http and https URLs are loaded in this WebView; any other scheme returns
                        // true, so the WebView drops it and nothing else opens it.
                        if (url.startsWith("http:") || url.startsWith("https:")) {
                            view.loadUrl(url);
                            return false;
                        }
                        else {
                            return true;
                        }
                    } catch (Exception e) {
                        return false;
                    }
                }
            }

        });

        // The first page load is deferred to WebViewTask so that cookies are in place before
        // loadUrl runs.
        new WebViewTask().execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history and only closes the activity when there is
        // nothing left to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] paramArrayOfString,
                                           int[] paramArrayOfInt) {
        switch (requestCode) {
            case 1:
                // Request code 1 is the location request from onGeolocationPermissionsShowPrompt.
                // Only a first result of 0, which is PERMISSION_GRANTED, answers the stored
                // callback; a denial leaves the page's prompt unanswered.
                if ((paramArrayOfInt.length <= 0) || (paramArrayOfInt[0] != 0))
                    break;

                int j = ContextCompat.checkSelfPermission(getApplicationContext(),
                        "android.permission.READ_PHONE_STATE");
                Log.d(TAG, "权限通过 " + j);
                mCallback.invoke(mOrigin, true, false);
                break;
        }
    }

    /**
     * Returns a list holding fine location when it is not yet granted, and an empty list
     * otherwise, which the caller treats as "allow now".
     */
    private List<String> getPermissionList(MsgTextLineWebViewActivity activity) {
        List<String> list = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED)
            list.add("android.permission.ACCESS_FINE_LOCATION");
        return list;
    }

    /**
     * Builds "name/version (Android; os; languages)" with the language codes lowercased. For
     * example, version 1.2, OS 9 and codes "EN" give ".../1.2 (Android; 9; en)".
     */
    public static String getUserAgent() {
        final String appVer = SystemInfo.getVersionName();
        NIMAccountManager.getInstance().getCurrentAccount();
        StringBuilder b = new StringBuilder();
        b.append("FreePP");
        b.append("/");
        b.append(appVer);
        b.append(" (");
        b.append("Android");
        b.append("; ");
        b.append(SystemInfo.getOsVersion());
        b.append("; ");
        b.append(SystemInfo.getLanguageCodes().toLowerCase());
        b.append(")");
        String user_agent = b.toString();
        Print.e(TAG, "useragent = " + user_agent);
        return user_agent;
    }

    /**
     * Returns the host from its first dot onward, keeping the dot. For example, host "a.b.c" gives
     * ".b.c". A URL that is empty, does not start with "http", or has a host with no dot gives "".
     */
    public static String getDomain(String url) {
        String domain = "";
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            try {
                String host = Uri.parse(url).getHost();
                if (!TextUtils.isEmpty(host) && host.contains(".")) {
                    int index = host.indexOf(".");
                    int end = host.length();
                    domain = host.substring(index, end);
                }
            } catch (Exception e) {
            }
        }
        return domain;
    }

    /**
     * Because getDomain drops only the first label, a host matches only when removing exactly one
     * label leaves the fixed suffix; a deeper subdomain does not match.
     */
    public static boolean isDomainFreePP(String url) {
        String domain = getDomain(url);
        return domain.equals(".app.example");
    }

    /**
     * Returns the URL's full host, or "" when the URL is empty or does not start with "http".
     */
    public static String getDomainHighway(String url) {
        String host = "";
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            try {
                host = Uri.parse(url).getHost();
            } catch (Exception e) {
            }
        }
        return host;
    }

    /**
     * Requires an exact host match against two fixed hosts; subdomains of those hosts do not
     * match.
     */
    public static boolean isDomainHighway(String url) {
        String host = getDomainHighway(url);
        return host.equals("highway-a.example") ||
                host.equals("highway-b.example");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == com.elvefen.faces.android.R.id.iv_gallery_back) {
            finish();
        }
    }
    
    /**
     * Prepares IMG_<timestamp>.jpg in the public Pictures directory. On API 24 and up, the camera
     * receives a content Uri from FileProvider7, because passing a file Uri to another app fails
     * there. imageUri stays a file Uri for the result and the media scan.
     */
    private void takePhoto(boolean captureEnabled) {
        String imagePaths = Environment.getExternalStorageDirectory() + File.separator
                + Environment.DIRECTORY_PICTURES + File.separator;
        String timeStamp = DateFormat
                .format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)).toString();
        String imageName = "IMG_" + timeStamp + ".jpg";
        imageUri = Uri.fromFile(new File(imagePaths + imageName));
        //用于保存调用相机拍照后所生成的文件
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider7.getUriForFile(MsgTextLineWebViewActivity.this, new File(imagePaths+imageName)));
        } else {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        }
        //用于获取本地图库的图片
        Intent pictureIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        //设置系统图库的Intent
        Intent chooserIntent = Intent.createChooser(pictureIntent, "Image Chooser");
        //设置额外的Intent，用户还没选择拍照或是选择图片时，可以先打开的Intent
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{cameraIntent});
        if (captureEnabled){
            startActivityForResult(cameraIntent, REQUEST_CODE);
        }else {
            startActivityForResult(chooserIntent, REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The result is routed by which callback is set, not by which Intent was launched, since
        // both share REQUEST_CODE.
        if (requestCode == REQUEST_CODE) {
            if (null != mUploadCallbackBelow) {
                chooseBelow(resultCode, intent);
            } else if (null != mUploadCallbackAboveL) {
                chooseAbove(resultCode, intent);
            }
        }
    }

    /**
     * Cancel or failure sends null, which ends the WebView's pending chooser request. On success,
     * a gallery pick returns its data Uri, while a camera result, which usually has no data,
     * returns imageUri. The callback is always cleared afterward.
     */
    private void chooseBelow(int resultCode, Intent intent) {
        Log.e("FileChooser", "返回调用方法--chooseBelow");
        if (RESULT_OK != resultCode) {
            mUploadCallbackBelow.onReceiveValue(null);
        } else {
            updatePhotos();
            if (intent != null) {
                Uri result = intent.getData();
                if (result != null) {
                    Log.e("FileChooser", "系统返回URI：" + result.toString());
                    mUploadCallbackBelow.onReceiveValue(result);
                } else {
                    mUploadCallbackBelow.onReceiveValue(imageUri);
                }
            } else {
                Log.e("FileChooser", "自定义结果：" + imageUri.toString());
                mUploadCallbackBelow.onReceiveValue(imageUri);
            }

        }
        mUploadCallbackBelow = null;
    }

    /**
     * Same flow as chooseBelow, but the result is wrapped in a one-element array. For example, a
     * gallery pick of u sends {u}, and a camera shot sends {imageUri}.
     */
    private void chooseAbove(int resultCode, Intent intent) {
        Log.e("FileChooser", "返回调用方法--chooseAbove");
        if (RESULT_OK != resultCode) {
            mUploadCallbackAboveL.onReceiveValue(null);
        } else {
            updatePhotos();
            if (intent != null) {
                Uri result = intent.getData();
                if (result != null) {
                    Uri[] results = {result};
                    for (Uri r: results) {
                        Log.e("FileChooser", "系统返回URI：" + r.toString());
                    }
                    mUploadCallbackAboveL.onReceiveValue(results);
                } else {
                    mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
                }
            } else {
                Log.e("FileChooser", "自定义结果：" + imageUri.toString());
                mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
            }

        }

        mUploadCallbackAboveL = null;
    }

    /**
     * Asks the media scanner to index imageUri. This happens on every successful result, even when
     * the page receives a gallery Uri instead.
     */
    private void updatePhotos() {
        // update gallery
        Intent intent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(imageUri);
        sendBroadcast(intent);
    }

    /**
     * onPreExecute runs on the UI thread and prepares the cookie values, doInBackground only waits
     * one second, and onPostExecute, back on the UI thread, writes the cookies and then loads
     * mWebUrl.
     */
    private class WebViewTask extends AsyncTask<Void, Void, Boolean> {

        String[] sessionCookie;
        CookieManager cookieManager;

        @Override
        protected void onPreExecute() {
            //cookie
            CookieSyncManager.createInstance(MsgTextLineWebViewActivity.this);
            cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            // The values are read when the task starts, so they reflect the static mVia and mGid
            // that initUI set just before.
            sessionCookie = new PersistentConfig(getApplicationContext()).getCookieString();
            Log.e(TAG, "sessionCookiesessionCookie" + sessionCookie.toString());
            if (sessionCookie != null) {
                // Session cookies are cleared before the new values are written in onPostExecute.
                cookieManager.removeSessionCookie();
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            SystemClock.sleep(1000);
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (sessionCookie != null) {
                for (String cookie : sessionCookie) {
                    // Each "name=value" entry is written for two hosts from HttpUtil and one fixed
                    // domain. For example, five entries lead to fifteen setCookie calls.
                    cookieManager.setCookie(HttpUtil.getJSCHttpHost(), cookie);
                    cookieManager.setCookie(HttpUtil.getCurrentHttpHost(), cookie);
                    cookieManager.setCookie("app.example", cookie);
                }
                //for Highway
                if (isDomainHighway(mWebUrl)) {
                    String highwayHost = getDomainHighway(mWebUrl);
                    for (String cookie : sessionCookie) {
                        cookieManager.setCookie(highwayHost, cookie);
                    }
                }
                // Flushes the cookie store before the page load below, so the first request can
                // carry the cookies.
                CookieSyncManager.getInstance().sync();
                String cookie_1 = cookieManager.getCookie(HttpUtil.getJSCHttpHost());
                String cookie_2 = cookieManager.getCookie(HttpUtil.getCurrentHttpHost());
                // Only whether a cookie is present is logged, as it carries the session token
                FileLog.log(TAG, "cookie :   " + !TextUtils.isEmpty(cookie_1));
                FileLog.log(TAG, "cookie 1 :   " + !TextUtils.isEmpty(cookie_2));
            }
            mWebView.getSettings().setJavaScriptEnabled(true);
            FileLog.log(TAG, "[#Url]" + mWebUrl);
            mWebView.loadUrl(mWebUrl);

        }
    }

    /**
     * getCookieString builds its values from the global config rather than from this preferences
     * file; only setCookie writes to the file, under "my_cookie".
     */
    public static class PersistentConfig {

        private static final String PREFS_NAME = "prefs_file";

        private SharedPreferences settings;

        public PersistentConfig(Context c) {
            settings = c.getSharedPreferences(PREFS_NAME, 0);
        }


        public String[] getCookieString() {
            final String pid = Util.getCurrentProfileId();
            final String cid = Util.getClientID(Freepp.context);
            final String uid = Freepp.getConfig().getString("key.user.id", "");
            final String token = Freepp.getConfig().getString("key.token", "");
            String lng = SystemInfo.getLanguageCodes().toLowerCase();
            // A gid entry is added only when the static mVia is non-empty, which gives six entries
            // instead of five, and it takes its value from the static mGid.
            if (TextUtils.isEmpty(mVia)) {
                return new String[]{"cid=" + cid, "uid=" + uid, "pid=" + pid, "token=" + token, "lng=" + lng};
            } else {
                return new String[]{"cid=" + cid, "uid=" + uid, "pid=" + pid, "token=" + token, "lng=" + lng, "gid=" + mGid};
            }
        }


        public void setCookie(String cookie) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("my_cookie", cookie);
            // commit() writes synchronously and blocks until the preference is stored.
            editor.commit();
        }

    }

    /**
     * URLs recorded by shouldOverrideUrlLoading, in order; the menu uses the last one when the
     * WebView reports no URL.
     */
    private List<String> urlStr = new ArrayList<>();
    private LinearLayout mBottomLayout;
    private MenuDialog mMenuDialog;
    private Button mSettingsBtn;
    private GestureDetectorCompat mGestureDetectorCompat;

    private PopupWindow mPopupWindow;
    private Animation mLoadingAni;
    private Animation mBottomLayoutAniIn;
    private Animation mBottomLayoutAniOut;
    private GridView mOptionGridView;
    private DialogMenuAdapter mOptionAdapter;
    private ArrayList<MenuItemInfo> mOptionInfoList = new ArrayList<>();
    private ArrayList<MenuItemInfo> mShareInfoList = new ArrayList<>();
    private GridView mShareGridView;
    private DialogMenuAdapter mshareAdapter;
    private View mMenuLayouView;

    /**
     * Uses reflection to swap in a ZoomButtonsController whose controls are hidden. Where WebView
     * has no such field, NoSuchFieldException is caught and the method does nothing.
     */
    public void setZoomControlGone(View view) {
        Field field;
        try {
            field = WebView.class.getDeclaredField("mZoomButtonsController");
            field.setAccessible(true);
            ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(
                    view);
            mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
            try {
                field.set(view, mZoomButtonsController);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }
}
