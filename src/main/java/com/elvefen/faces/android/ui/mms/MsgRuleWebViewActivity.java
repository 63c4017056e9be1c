/*
 * Shows a web page in a JMWebView with a bottom menu of browser actions and share targets.
 * onCreate builds the menu dialog: a fixed row of options plus one entry per installed app that
 * accepts plain-text ACTION_SEND. initUI then reads the launch extras, sets up the WebView and its
 * chrome and page clients, and starts WebViewTask. That task clears session cookies, waits about a
 * second, writes the login cookies for several hosts and only then loads the URL, so the page
 * never loads before its cookies exist. File inputs in the page open the camera or gallery through
 * takePhoto, and onActivityResult returns the chosen Uri to whichever upload callback is pending.
 */
package com.elvefen.faces.android.ui.mms;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The View.OnClickListener implementation serves only the back arrow; every other view gets its
 * own anonymous listener.
 */
public class MsgRuleWebViewActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = MsgRuleWebViewActivity.class.getSimpleName();

    public static final String KEY_TITLE = "key.title";
    public static final String KEY_WEB_URL = "key.web.url";
    public static final String KEY_HEADERS = "key.headers";
    public static final String KEY_VIA = "key.via";
    /**
     * Intent extra keys read by initUI. KEY_HEADERS is cast straight to HashMap<String, String>,
     * and KEY_VIA and KEY_GID are copied into static fields that PersistentConfig reads.
     */
    public static final String KEY_GID = "key.gid";

    /**
     * takePhoto uses this code for both the camera launch and the chooser launch, and
     * onActivityResult ignores any other request code.
     */
    private int REQUEST_CODE = 1234;
    private String mTtile = "";
    private TextView mTitle;
    private JMWebView mWebView;
    private ImageView mBackBtn;
    /**
     * At most one of these two callbacks is set while a chooser is open. onActivityResult answers
     * whichever is set, and each choose method clears its own callback afterwards, so WebView gets
     * exactly one reply.
     */
    private ValueCallback<Uri> mUploadCallbackBelow;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * A file: Uri for the camera output path, set by takePhoto. It is returned when the camera
     * sends back no data, and it is the target of the media scan.
     */
    private Uri imageUri;
    private Context mContext;
    /**
     * These are static so the static nested PersistentConfig can read them. initUI overwrites them
     * on every launch, so the most recently created instance sets the values.
     */
    protected static String mVia = "";
    private static String mGid;
    private Map<String, String> mExtraHeaders;
    private GestureDetectorCompat mGestureDetectorCompat;
    /**
     * The launch URL, which WebViewTask loads and the share entries send. Unlike urlStr, it does
     * not change when the page navigates.
     */
    private String mWebUrl;

    private GridView mOptionGridView;
    private GridView mShareGridView;
    private MenuDialog mMenuDialog;// the bottom menu
    private Button mSettingsBtn;// top right button
    private DialogMenuAdapter mOptionAdapter;
    private DialogMenuAdapter mshareAdapter;
    private ArrayList<MenuItemInfo> mOptionInfoList = new ArrayList<MenuItemInfo>();
    private ArrayList<MenuItemInfo> mShareInfoList = new ArrayList<MenuItemInfo>();
    private Animation mLoadingAni;
    private Animation mBottomLayoutAniIn;
    private Animation mBottomLayoutAniOut;
    private LinearLayout mBottomLayout;
    private PopupWindow mPopupWindow;

    private Button mCloseBtn;
    private ProgressBar mLoadPercent;
    private RelativeLayout mTitleLayout;

    //refresh, backward, forward
    private ImageButton mRefreshImgBt;
    private ImageButton mPreImgBt;
    private ImageButton mNextImgBt;
    private View mMenuLayouView;

    //for location
    private String mOrigin;
    /**
     * onGeolocationPermissionsShowPrompt saves these so onRequestPermissionsResult can grant the
     * origin once the runtime location prompt is answered.
     */
    private GeolocationPermissions.Callback mCallback;
    /**
     * The last URL passed to shouldOverrideUrlLoading, starting as the launch URL. The option row
     * uses it for the browser, copy and SMS actions.
     */
    private String urlStr;
    private JavaScriptInterface mJavascriptInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule_web_view);
        mWebView = (JMWebView) findViewById(R.id.webView);

        mSettingsBtn = (Button) findViewById(R.id.btn_menu);
        // mMenuDialog is assigned a few lines below this listener. That works because a click can
        // only arrive after onCreate returns.
        mSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMenuDialog.show();
            }
        });

        mMenuDialog = new MenuDialog(this, R.style.WebMenuDialogStyle);
        mMenuLayouView = LayoutInflater.from(this).inflate(R.layout.webview_bottom_menu, null);
        Window dialogWindow = mMenuDialog.getWindow();
        dialogWindow.setContentView(mMenuLayouView);
        dialogWindow.setWindowAnimations(R.style.webview_menu_animstyle);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        // Setting y to the full display height pushes the dialog window toward the bottom edge, so
        // the menu sits below the page.
        lp.y = getWindowManager().getDefaultDisplay().getHeight();
        dialogWindow.setAttributes(lp);
        mMenuDialog.setCanceledOnTouchOutside(true);

        // init GridView item
        mOptionGridView = (GridView) mMenuLayouView.findViewById(R.id.wv_bottom_option_grid);
        mShareGridView = (GridView) mMenuLayouView.findViewById(R.id.wv_bottom_share_grid);

        // The order of these entries matters: setMenuItemClickListener dispatches on positions 0
        // to 4, so reordering them means changing that switch.
        mOptionInfoList.add(new MenuItemInfo(getString(R.string.STRID_081_002), R.drawable.browser_share_ie_select));
        mOptionInfoList.add(new MenuItemInfo(getString(R.string.STRID_081_001), R.drawable.browser_share_copy_select));
        mOptionInfoList.add(new MenuItemInfo(getString(R.string.STRID_081_008), R.drawable.browser_share_refresh_select));
        mOptionInfoList.add(new MenuItemInfo(getString(R.string.STRID_081_003), R.drawable.browser_share_information_select));
        mOptionInfoList.add(new MenuItemInfo(getString(R.string.STRID_081_004), R.drawable.browser_share_email_select));
        mOptionAdapter = new DialogMenuAdapter(mOptionInfoList, this);

        // Adds one entry per activity that resolves a plain-text ACTION_SEND intent, built by
        // getShareAppList.
        mShareInfoList.addAll(getShareAppList());
        mshareAdapter = new DialogMenuAdapter(mShareInfoList, this);

        mOptionGridView.setNumColumns(mOptionInfoList.size());
        mOptionGridView.setAdapter(mOptionAdapter);

        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) mShareGridView.getLayoutParams();
        // Each share cell takes the item width plus the horizontal spacing, in pixels. The grid is
        // made cells × count wide with one column per app, so all apps sit in one row. For
        // example, a 60 px item with 10 px spacing and 8 apps gives a 560 px grid of 8 columns.
        int gvItemWidth = (int) getResources().getDimension(R.dimen.browser_share_gridview_item_width)
                + (int) getResources().getDimension(R.dimen.browser_share_gridview_hspace);
        linearParams.width = gvItemWidth * mShareInfoList.size();
        mShareGridView.setLayoutParams(linearParams);
        mShareGridView.setNumColumns(mShareInfoList.size());
        mShareGridView.setAdapter(mshareAdapter);

        mLoadingAni = AnimationUtils.loadAnimation(this, R.anim.wv_loading);

        mBottomLayoutAniIn = AnimationUtils.loadAnimation(this, R.anim.window_in);
        mBottomLayoutAniOut = AnimationUtils.loadAnimation(this, R.anim.window_out);
        // setFillAfter keeps the end state of each animation, so the bottom layout stays shown or
        // hidden instead of snapping back when the animation finishes.
        mBottomLayoutAniIn.setFillAfter(true);
        mBottomLayoutAniIn.setFillBefore(false);
        mBottomLayoutAniOut.setFillAfter(true);
        mBottomLayoutAniOut.setFillBefore(false);

        // initUI reads the launch extras and starts the cookie task that eventually loads the
        // page.
        initUI();
        setMenuItemClickListener();
    }

    /* This method is used to make menu item clickable. */
    private void setMenuItemClickListener() {
        mOptionGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Print.d(TAG, MsgRuleWebViewActivity.this.mOptionAdapter.getItem(position).toString());
                // This uses urlStr rather than mWebUrl, so these actions apply to the last link
                // the page navigated through.
                String url = urlStr;
                switch (position) {
                    case 0:// ie
                        SystemIntent.openSystemBrowser(MsgRuleWebViewActivity.this, urlStr);
                        break;
                    case 1:// copy
                        SystemIntent.copyClipboard(urlStr);
                        break;
                    case 2:// reload
                        mWebView.reload();
                        break;
                    case 3:// shortmessage
                        SystemIntent.sendSms(MsgRuleWebViewActivity.this, null, url);
                        break;
                    case 4:// email
                        SystemIntent.sendEmail(MsgRuleWebViewActivity.this, mWebView.getTitle(), url);
                        break;
                }
            }

        });

        mShareGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Print.d(TAG, MsgRuleWebViewActivity.this.mshareAdapter.getItem(position).toString());

                String str = mWebUrl;
                // Grid positions map directly onto mShareInfoList because the adapter was built
                // from that list. The explicit ComponentName sends the page URL and title straight
                // to the chosen activity, with no system chooser.
                MenuItemInfo value = (MenuItemInfo) MsgRuleWebViewActivity.this.mShareInfoList.get(position);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setComponent(new ComponentName(value.pkg, value.launchername));
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, str);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, mWebView.getTitle());
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(shareIntent);
            }
        });
    }

    /**
     * Asks PackageManager, with no flags, for every activity matching ACTION_SEND with type
     * text/plain. The list created first is replaced by the query result.
     */
    private List<ResolveInfo> getShareApps() {
        List<ResolveInfo> mApps = new ArrayList<ResolveInfo>();
        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");
        PackageManager pm = this.getPackageManager();
        mApps = pm.queryIntentActivities(intent, 0);
        return mApps;
    }

    /**
     * Turns each resolved activity into a MenuItemInfo. The package and class names are needed to
     * build the explicit ComponentName in the share listener; the label and icon bitmap are for
     * display.
     */
    private List<MenuItemInfo> getShareAppList() {
        List<MenuItemInfo> list = new ArrayList<MenuItemInfo>();
        MenuItemInfo info;
        ActivityInfo activityInfo;

        PackageManager pm = this.getPackageManager();
        List<ResolveInfo> mApps = getShareApps();
        if (null == mApps) {
            return null;
        }

        for (Iterator it = mApps.iterator(); it.hasNext(); ) {
            ResolveInfo resolveinfo = (ResolveInfo) it.next();
            info = new MenuItemInfo();
            activityInfo = resolveinfo.activityInfo;
            info.pkg = activityInfo.packageName;
            info.launchername = activityInfo.name;
            info.appname = resolveinfo.loadLabel(pm).toString();
            info.bitmap = ImageUtil.drawableToBitmap(resolveinfo.loadIcon(pm));

            list.add(info);
            Print.i(TAG, resolveinfo);
            Print.i(TAG, info);
        }
        return list;
    }

    private void initUI() {
        Intent intent = getIntent();
        mTtile = intent.getStringExtra(KEY_TITLE);
        mWebUrl = intent.getStringExtra(KEY_WEB_URL);
        urlStr = mWebUrl;
        Print.e(TAG, "mWebUrl: " + mWebUrl);
        // A missing extra yields null. An extra of any other map type throws ClassCastException
        // here.
        mExtraHeaders = (HashMap<String, String>) intent.getSerializableExtra(KEY_HEADERS);
        mVia = intent.getStringExtra(KEY_VIA);
        mGid = getIntent().getStringExtra(KEY_GID);

        RelativeLayout title = (RelativeLayout)findViewById(R.id.rl_title_bar);
        title.setBackgroundColor(ThemeUtils.getColorByIndex());

        mTitle = (TextView) findViewById(R.id.tv_gallery_title);
        mTitle.setText(mTtile);
        mTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // In a non-debuggable build the long press returns false and does nothing.
                // Otherwise it copies the cid, uid, pid and token values to the clipboard and also
                // shows them in a dialog.
                if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
                    return false;
                }
                String pid = Util.getCurrentProfileId();
                String cookies = "cid=" + Util.getClientID(Freepp.context)
                        + ";\nuid=" + Freepp.getConfig().getString("key.user.id", "")
                        + ";\npid=" + pid
                        + ";\ntoken=" + Freepp.getConfig().getString("key.token", "")
                        + ";";
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("cookies", cookies);
                clipboard.setPrimaryClip(clip);
                Print.toastForDebug("Copied to Clipboard");
                showAlertDialogWithOK("Debug Info", cookies, null);
                return true;
            }
        });

        mBackBtn = (ImageView) findViewById(R.id.iv_gallery_back);
        mBackBtn.setOnClickListener(this);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden twice: once by the
        // reflective swap in setZoomControlGone and once by setDisplayZoomControls(false).
        setZoomControlGone(mWebView);
        mWebView.getSettings().setDisplayZoomControls(false);

        mWebView.getSettings().setDatabaseEnabled(true);
        // Geolocation permissions are stored in the app-private "database" directory.
        String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

        //geolocation database path
        mWebView.getSettings().setGeolocationDatabasePath(dir);

        //geolocation can be used
        mWebView.getSettings().setGeolocationEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            //get the title
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page title replaces the title bar text only when the launcher passed no
                // KEY_TITLE.
                if (TextUtils.isEmpty(mTtile)) {
                    mTitle.setText(title);
                }
            }

            //for geolocation
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                mCallback = callback;
                mOrigin = origin;

                // On API 23 and later the location runtime permission is checked first. If it is
                // missing, the answer waits for onRequestPermissionsResult with request code 1;
                // otherwise the origin is allowed at once. The final false means the grant is not
                // remembered.
                if (Build.VERSION.SDK_INT >= 23) {
                    List listPermission = getPermissionList(MsgRuleWebViewActivity.this);
                    if (listPermission.size() > 0) {
                        requestPermissions((String[]) listPermission.toArray(new String[listPermission.size()]), 1);
                    } else {
                        callback.invoke(origin, true, false);
                    }
                } else {
                    //callback when the location is allowed
                    callback.invoke(origin, true, false);
                }

            }

            @Override
            @RequiresApi(api = 21)
            public void onPermissionRequest(PermissionRequest request) {
                // Every other web permission request, such as camera or microphone access from the
                // page, is refused.
                request.deny();//deny the request
            }

            //selectImage
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                Log.e("FileUpload", "运行方法 openFileChooser-1");
                mUploadCallbackBelow = uploadMsg;
                takePhoto(false);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                Log.e("FileUpload", "运行方法 openFileChooser-2" + " (acceptType: " + acceptType + ")");
                openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                Log.e("FileUpload", "运行方法 openFileChooser-3" + " (acceptType: " + acceptType + "; capture: " + capture + ")");
                openFileChooser(uploadMsg);
            }

            // For Android +21  API+21
            @RequiresApi(api = 21)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.e("FileUpload", "运行方法 onShowFileChooser");
                // isCaptureEnabled reflects the input's capture attribute and sends the user
                // straight to the camera. Returning true tells WebView that filePathCallback will
                // be answered later.
                boolean isCaptureEnabled = fileChooserParams.isCaptureEnabled();
                Log.e(TAG, "captureEnabled: " + isCaptureEnabled);
                mUploadCallbackAboveL = filePathCallback;
                takePhoto(isCaptureEnabled);
                return true;
            }

        });

        mWebView.setVisibility(View.VISIBLE);

        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.requestFocus();
        mWebView.setJavascriptInterface(new JsApi(mWebView.getContext()));

        // The app's own product token is appended to the WebView user agent, and the "; wv" marker
        // is removed. For example, "...; Build/X; wv) ..." becomes "...; Build/X) ... <app
        // token>".
        String ua = mWebView.getSettings().getUserAgentString();
        ua += " " + getUserAgent();
        ua = ua.replace("; wv", "");
        Print.e(TAG, "U_Agent: " + ua);
        mWebView.getSettings().setUserAgentString(ua);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // After each load the page's onUrlChange function is called with the current href.
                // A page that does not define it only gets a script error.
                super.onPageFinished(view, url);
                StringBuilder sb = new StringBuilder();
                sb.append("javascript:");
                sb.append("onUrlChange(");
                sb.append("window.location.href");
                sb.append(");");
                view.loadUrl(sb.toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets WebView load http and https links itself. Any other scheme
                // is handed to the system as ACTION_VIEW. If no activity can handle it,
                // startActivity throws and the catch returns false.
                urlStr = url;
                Print.e(TAG, "=====查看链接url: " + urlStr);
                if (url == null)
                    return false;
                try {
                    if (!url.startsWith("http:") && !url.startsWith("https:")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else
                        return false;
                } catch (Exception e) {
                    return false;
                }
            }
        });

        // The page is loaded at the end of this task, not here.
        WebViewTask task = new WebViewTask();
        task.execute();
    }

    /**
     * getCookieString builds name=value strings from the current profile id, client id, stored
     * user id and token, and the lowercased language codes. A gid entry is added as a sixth
     * element only when a via value was supplied at launch.
     */
    public static class PersistentConfig {
        private static final String PREFS_NAME = "prefs_file";
        private SharedPreferences settings;

        public PersistentConfig(Context context) {
            this.settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }

        public String[] getCookieString() {
            String pid = Util.getCurrentProfileId();
            String cid = Util.getClientID(Freepp.context);
            String uid = Freepp.getConfig().getString("key.user.id", "");
            String token = Freepp.getConfig().getString("key.token", "");
            String lng = SystemInfo.getLanguageCodes().toLowerCase();

            if (TextUtils.isEmpty(mVia)) {
                return new String[]{"cid=" + cid, "uid=" + uid, "pid=" + pid, "token=" + token, "lng=" + lng};
            } else {
                return new String[]{"cid=" + cid, "uid=" + uid, "pid=" + pid, "token=" + token, "lng=" + lng, "gid=" + mGid};
            }
        }

        /**
         * Stores the given string under "my_cookie" in prefs_file, committing synchronously.
         */
        public void setCookie(String cookie) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("my_cookie", cookie);
            editor.commit();
        }
    }


    /**
     * onPreExecute runs on the main thread and clears the session cookies. doInBackground only
     * sleeps for about one second. onPostExecute runs back on the main thread, writes the cookies
     * and loads the page.
     */
    private class WebViewTask extends AsyncTask<Void, Void, Boolean> {

        CookieManager cookieManager;
        String[] sessionCookie;

        @Override
        protected void onPreExecute() {
            // createInstance must happen before CookieSyncManager.getInstance().sync() in
            // onPostExecute.
            CookieSyncManager.createInstance(MsgRuleWebViewActivity.this);
            cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            sessionCookie = new PersistentConfig(getApplicationContext()).getCookieString();
            Log.e(TAG, "sessionCookiesessionCookie" + sessionCookie.toString());

            if (sessionCookie != null) {
                // Existing session cookies are removed before the new set is written in
                // onPostExecute.
                cookieManager.removeSessionCookie();
            }

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            SystemClock.sleep(1000);
            // The Boolean result is ignored by onPostExecute; the task exists only to delay the
            // load.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (sessionCookie != null) {
                for (String cookie : sessionCookie) {
                    // Each cookie is written for the JSC host, the current HTTP host and the fixed
                    // domain, so requests to any of them carry the session.
                    cookieManager.setCookie(HttpUtil.getJSCHttpHost(), cookie);
                    cookieManager.setCookie(HttpUtil.getCurrentHttpHost(), cookie);
                    cookieManager.setCookie("freepp.com", cookie);
                }

                // When the launch URL's host exactly matches one of the hosts in isDomainHighway,
                // the cookies are also set for that URL itself.
                if (isDomainHighway(mWebUrl)) {
                    for (String cookie : sessionCookie) {
                        //或直接设置url
                        cookieManager.setCookie(mWebUrl, cookie);
                    }
                }

                CookieSyncManager.getInstance().sync();

                String cookie = cookieManager.getCookie(HttpUtil.getJSCHttpHost());
                String cookie1 = cookieManager.getCookie(HttpUtil.getCurrentHttpHost());
                // cookie values carry the session token, so only their presence is logged
                FileLog.log(TAG, "cookie :   " + (cookie != null ? "[set]" : "null"));
                FileLog.log(TAG, "cookie 1 :   " + (cookie1 != null ? "[set]" : "null"));
            }
            // This is the only place the page is loaded, so every cookie above is written before
            // the first request goes out.
            mWebView.getSettings().setJavaScriptEnabled(true);
            FileLog.log(TAG, "[#Url]" + mWebUrl);
            mWebView.loadUrl(mWebUrl);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first and only closes the activity when no
        // earlier page remains.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack(); //goBack()表示返回WebView的上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches the requestPermissions call in the geolocation prompt. Only one
        // permission is ever requested, so only the first result is checked. The phone state value
        // is only logged.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            int phoneStatePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
            Log.d(TAG, "权限通过 " + phoneStatePermission);

            mCallback.invoke(mOrigin, true, false);
        }
    }

    /**
     * Returns ACCESS_FINE_LOCATION if it has not been granted. An empty list means the geolocation
     * prompt can grant the origin immediately.
     */
    private List<String> getPermissionList(MsgRuleWebViewActivity activity) {
        List<String> listPermission = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        return listPermission;
    }

    /**
     * Builds "<product>/<versionName> (Android; <osVersion>; <lang>)". For example, version 3.2.1
     * on OS 9 with language en gives ".../3.2.1 (Android; 9; en)". The account lookup's result is
     * discarded.
     */
    public static String getUserAgent() {
        String osVersion = SystemInfo.getVersionName();
        NIMAccountManager.getInstance().getCurrentAccount();
        String userAgent = "FreePP/" + osVersion + " (Android; " + SystemInfo.getOsVersion() + "; " + SystemInfo.getLanguageCodes().toLowerCase() + ")";
        Print.e(TAG, "useragent = " + userAgent);
        return userAgent;

    }

    /**
     * Returns the host from its first dot onward, dot included. For example, host a.b.c gives
     * ".b.c". A host without a dot, a URL not starting with "http", or a parse failure gives "".
     */
    public static String getDomain(String url) {
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            try {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                if (!TextUtils.isEmpty(host) && host.contains(".")) {
                    int start = host.indexOf(".");
                    return host.substring(start, host.length());
                }
            } catch (Exception e) {

            }
        }
        return "";
    }

    public static boolean isDomainFreePP(String url) {
        // Only the first label is removed, so a host with two labels in front of the fixed domain
        // gives a longer suffix and does not match.
        return getDomain(url).equals(".freepp.com");
    }

    /**
     * Returns the full host of an http or https URL, or "" when the URL is empty or has another
     * scheme.
     */
    public static String getDomainHighway(String url) {
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            try {
                Uri uri = Uri.parse(url);
                return uri.getHost();
            } catch (Exception e) {

            }
        }
        return "";
    }

    public static boolean isDomainHighway(String url) {
        // The host is compared by exact, case-sensitive equality against two fixed hosts.
        return getDomainHighway(url).equals("ec2-18-208-65-62.compute-1.amazonaws.com")
                || getDomainHighway(url).equals("ec2-100-24-254-137.compute-1.amazonaws.com");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_gallery_back) {
            finish();
        }
    }

    private void takePhoto(boolean isCaptureEnabled) {

        // The photo goes into the public Pictures directory as IMG_ followed by a yyyyMMdd_hhmmss
        // timestamp and .jpg.
        String savePath = Environment.getExternalStorageDirectory() + File.separator
                + Environment.DIRECTORY_PICTURES + File.separator;
        String filename = "IMG_" + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
        imageUri = Uri.fromFile(new File(savePath + filename));

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // From API 24 a file: Uri passed to another app throws FileUriExposedException, so the
        // camera gets a content Uri from FileProvider7 instead. imageUri stays a file: Uri for the
        // callback and the media scan.
        if (Build.VERSION.SDK_INT >= 24) {
            File fileLocal = new File(savePath + filename);
            Uri contentUri = FileProvider7.getUriForFile(MsgRuleWebViewActivity.this, fileLocal);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        } else {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        }


        // The chooser shows a gallery pick and adds the camera as an extra initial option. When
        // capture is enabled, the camera is launched directly instead.
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{cameraIntent});

        if (isCaptureEnabled) {
            startActivityForResult(cameraIntent, REQUEST_CODE);
        } else {
            startActivityForResult(chooserIntent, REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != REQUEST_CODE)
            return;
        // The pre-Lollipop callback is checked first. Only one of the two is ever set at a time.
        if (mUploadCallbackBelow != null) {
            chooseBelow(resultCode, intent);
        } else if (mUploadCallbackAboveL != null) {
            chooseAbove(resultCode, intent);
        }
    }

    /**
     * On RESULT_OK, the data Uri is returned when present, which is the gallery pick case.
     * Otherwise the camera's imageUri is returned. A cancel sends null, which WebView needs before
     * it will open another chooser. The callback is cleared either way.
     */
    private void chooseBelow(int resultCode, Intent intent) {
        Log.e("FileUpload", "返回调用方法--chooseBelow");
        if (RESULT_OK == resultCode) {
            updatePhotos();
            if (intent != null) {
                Uri result = intent.getData();
                if (result != null) {
                    Log.e("FileUpload", "系统返回URI：" + result.toString());
                    mUploadCallbackBelow.onReceiveValue(result);
                } else {
                    mUploadCallbackBelow.onReceiveValue(imageUri);
                }
            } else {
                Log.e("FileUpload", "自定义结果：" + imageUri.toString());
                mUploadCallbackBelow.onReceiveValue(imageUri);
            }
        } else {
            mUploadCallbackBelow.onReceiveValue(null);
        }
        mUploadCallbackBelow = null;
    }

    /**
     * Works the same way as chooseBelow, but wraps the single Uri in an array for the
     * Lollipop-style callback. A cancel again sends null.
     */
    private void chooseAbove(int resultCode, Intent intent) {
        Log.e("FileUpload", "返回调用方法--chooseAbove");
        if (RESULT_OK == resultCode) {
            updatePhotos();
            if (intent != null) {
                Uri result = intent.getData();
                if (result != null) {
                    Uri[] uris = new Uri[]{result};
                    for (Uri ur : uris) {
                        Log.e("FileUpload", "系统返回URI：" + ur.toString());
                    }
                    mUploadCallbackAboveL.onReceiveValue(uris);
                } else {
                    mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
                }
            } else {
                Log.e("FileUpload", "自定义结果：" + imageUri.toString());
                mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
            }
        } else {
            mUploadCallbackAboveL.onReceiveValue(null);
        }
        mUploadCallbackAboveL = null;
    }

    /**
     * 更新图库
     */
    private void updatePhotos() {
        // Asks the media scanner to index imageUri so a photo taken with the camera shows up in
        // the gallery.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(imageUri);
        sendBroadcast(intent);
    }

    /**
     * Hides the WebView's built-in zoom buttons by replacing its
     * zoom controller through reflection.
     */
    public void setZoomControlGone(View view) {
        Class classType;
        Field field;

        try {
            classType = WebView.class;

            // This private field exists only in older WebView versions. Elsewhere
            // NoSuchFieldException is caught and printed, and hiding the buttons is left to
            // setDisplayZoomControls.
            field = classType.getDeclaredField("mZoomButtonsController");
            field.setAccessible(true);

            ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(view);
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
