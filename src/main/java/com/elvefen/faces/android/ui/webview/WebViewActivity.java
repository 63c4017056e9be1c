/*
 * Shows a web page whose address comes in as the launching intent's data string, inside a WebView
 * with a title bar, a progress bar, a back/forward/refresh bar and a bottom menu dialog. The menu
 * can open the page in the system browser, copy its address, send it by SMS or email, or share it
 * to any app that accepts plain text. onCreate binds the views first, then initData sets up the
 * WebView, its clients and the menu; if no address was given the screen finishes and the rest of
 * the setup is skipped. m_currentUrl holds the latest address and is read by every menu item.
 * Vertical scrolls on the page collapse or restore the title and bottom bars. File uploads from
 * the page go through chooseFileUpload and onActivityResult, which share the pending callback in
 * mUploadMessage.
 */
package com.elvefen.faces.android.ui.webview;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SystemIntent;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class WebViewActivity extends BaseActivity implements OnClickListener
{

	private static final String TAG = "WebViewActivity";

	/**
	 * Request code for the file chooser; onActivityResult only handles results carrying this code.
	 */
	public final static int FILECHOOSER_RESULTCODE = 1;

	/**
	 * Used as the type of the ACTION_GET_CONTENT intent in chooseFileUpload.
	 */
	public static final String UPLOAD_FILE_MIME = "audio/mp3;audio/3gp;audio/wav;*/*"; // wildcard
	/**
	 * Positions in the option grid; the order must match the order items are added to
	 * mOptionInfoList in initData.
	 */
	private static final int MOREMENU_BROWSER = 0;
	private static final int MOREMENU_COPY_URL = 1;
	private static final int MOREMENU_REFRESH = 2;
	/**
	 * Title text sizes in sp: normal while the bars are expanded, mini while they are collapsed by
	 * an upward scroll.
	 */
	private static final int TEXT_SIZE_NORMAL = 20;
	private static final int TEXT_SIZE_MINI = 12;

	private String mShowURL = null;
	/**
	 * Starts as the intent address and is replaced on each link navigation in
	 * shouldOverrideUrlLoading; the menu items copy, open or share this value.
	 */
	private String m_currentUrl = null;
	private WebView mWebView;
	private Button mCloseBtn;
	private Context mContext;
	private Button mSettingsBtn;
	private RelativeLayout mTitleLayout;
	private ProgressBar mLoadPercent;
	/**
	 * Pending upload callback: set by chooseFileUpload, then completed and cleared in
	 * onActivityResult.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private GestureDetectorCompat mGestureDetectorCompat;
	private LinearLayout mCloseLayout;
	private ImageButton mPreImgBt;
	private ImageButton mNextImgBt;
	private ImageButton mRefreshImgBt;
	private TextView mTitle;
	private ArrayList<MenuItemInfo> mOptionInfoList = new ArrayList<MenuItemInfo>();
	private ArrayList<MenuItemInfo> mShareInfoList = new ArrayList<MenuItemInfo>();
	private DialogMenuAdapter mOptionAdapter;
	private DialogMenuAdapter mshareAdapter;
	private GridView mOptionGridView;
	private GridView mShareGridView;
	private LinearLayout mBottomLayout;
	private Animation mLoadingAni;
	private PopupWindow mPopupWindow;
	/**
	 * Guards aniTitleAndBottomLayout so repeated scrolls in the same direction do not halve or
	 * double the title height again.
	 */
	private boolean isBottomLayoutVisible = true;
	private boolean isNormalSize = true;
	private Animation mBottomLayoutAniIn;
	private Animation mBottomLayoutAniOut;
	private MenuDialog mMenuDialog;
	private View mMenuLayouView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// bindView must run before initData, because initData uses mWebView, mTitle, mLoadPercent
		// and the other bound views.
		setContentView(R.layout.webview);
		bindView();
		initData();
		if (isFinishing())
		{
			return; // no address to show: initData closed the screen
		}
		// Both calls rely on mWebView settings and on the grids that initData creates, so they run
		// only when the screen stays open.
		iniGestureDector();
		setMenuItemClickListener();
	}

	private void setMenuItemClickListener()
	{
		mOptionGridView.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position follows mOptionInfoList order: 0 browser, 1 copy, 2 SMS, 3 email.
				Print.d(TAG, mOptionAdapter.getItem(position).toString());
				String url = m_currentUrl;
				switch (position)
				{
					case MOREMENU_BROWSER:
						SystemIntent.openSystemBrowser(WebViewActivity.this, m_currentUrl);
						break;
					case MOREMENU_COPY_URL:
						SystemIntent.copyClipboard(m_currentUrl);
						break;
					case 2:
						// No recipient is given, so the user picks one; the page address is the
						// message text.
						SystemIntent.sendSms(WebViewActivity.this, null, url);
						break;
					case 3:
						SystemIntent.sendEmail(WebViewActivity.this, mWebView.getTitle(), url);
						break;
				}

			}
		});
		mShareGridView.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Print.d(TAG, mshareAdapter.getItem(position).toString());
				String url = m_currentUrl;
				// mshareAdapter is backed by mShareInfoList, so the clicked position indexes the
				// same app here.
				MenuItemInfo info = mShareInfoList.get(position);

				Intent smsIntent = new Intent(Intent.ACTION_SEND);
				// The explicit component sends the text straight to the chosen app's activity,
				// with no system chooser.
				smsIntent.setComponent(new ComponentName(info.pkg, info.launchername));
				smsIntent.setType("text/plain");
				smsIntent.putExtra(Intent.EXTRA_TEXT, url);
				smsIntent.putExtra(Intent.EXTRA_SUBJECT, mWebView.getTitle());
				smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(smsIntent);
			}
		});

	}

	private void iniGestureDector()
	{
		mGestureDetectorCompat = new GestureDetectorCompat(this, new WebGestureListener());
		mWebView.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// The detector only watches; returning false lets the WebView still handle the
				// touch for scrolling and clicks.
				mGestureDetectorCompat.onTouchEvent(event);
				return false;
			}
		});
	}

	private void initData()
	{
		Intent intent = getIntent();
		// The address is the intent's data string; if it is null or empty the screen logs an error
		// and finishes.
		mShowURL = intent.getDataString();
		if (TextUtils.isEmpty(mShowURL))
		{
			Print.e(TAG, "Can not get the url, please setData by intent");
			finish();
			return;
		}

		m_currentUrl = mShowURL;

		mContext = this;
		// Pinch zoom stays enabled but the on-screen zoom buttons are hidden: from API 11 through
		// setDisplayZoomControls, on older versions through reflection, and setZoomControlGone
		// runs on every version.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		if (Build.VERSION.SDK_INT >= 11)
		{
			mWebView.getSettings().setDisplayZoomControls(false);
		}
		else
		{
			disableShowZoom(mWebView);
		}
		setZoomControlGone(mWebView);

		// A wide viewport together with overview mode opens pages zoomed out to fit the screen
		// width.
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebView.setAlwaysDrawnWithCacheEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.loadUrl(mShowURL);
		mWebView.setWebViewClient(new WebViewClient()
		{
			// Each link is loaded in this same WebView and returning true stops any other app from
			// taking it; the new address becomes the one the menu uses.
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				view.loadUrl(url);
				m_currentUrl = url;
				return true;
			}

			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
				super.onReceivedSslError(view, handler, error);
			}
		});

		mWebView.setDownloadListener(new DownloadListener()
		{

			@SuppressWarnings("deprecation")
			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength)
			{
				Print.i(TAG, "url = " + url);
				Print.i(TAG, "userAgent = " + userAgent);
				Print.i(TAG, "contentDisposition = " + contentDisposition);
				Print.i(TAG, "mimetype = " + mimetype);
				Print.i(TAG, "contentLength = " + contentLength);
				int Build_Version = Build.VERSION.SDK_INT;
				// DownloadManager is used from API 9; the file goes into the public Downloads
				// directory under a name guessed from the URL, the content disposition and the
				// MIME type.
				if (Build_Version > 8)
				{							
					try
					{
						String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
						DownloadManager manager = (DownloadManager) mContext
								.getSystemService(Context.DOWNLOAD_SERVICE);
						Request request = new Request(Uri.parse(url));
						request.setMimeType(mimetype);
						request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
						// Media scanning and the completion notification are only set from API 11.
						if (Build_Version >= 11)
						{
							request.allowScanningByMediaScanner();
							request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
						}
						manager.enqueue(request);
					}
					catch (Exception e)
					{
						// Any failure to queue the download is only logged; the page stays as it
						// is.
						Print.e(TAG, "download file failed!");
					}

				}
				else
				{
					Print.w(TAG, "current sdk is " + Build_Version + ", can not download file");
				}
				// When the download came from the first page there is no page to go back to, so
				// the screen closes.
				if (!mWebView.canGoBack())
				{
					finish();
				}
			}

		});
		mWebView.setWebChromeClient(new WebChromeClient()
		{
			@TargetApi(21)
			public void onPermissionRequest(final PermissionRequest request)
			{
				// Each permission request from the page, such as camera or microphone, is denied
				// on the UI thread.
				runOnUiThread(new Runnable()
				{
					@TargetApi(Build.VERSION_CODES.LOLLIPOP)
					@Override
					public void run()
					{
						request.deny();
					}
				});
			}

			public void onReceivedTitle(WebView view, String title)
			{
				super.onReceivedTitle(view, title);
				mTitle.setText(title);
			}

			public void onProgressChanged(WebView view, int newProgress)
			{
				Print.d(TAG, "current progress is " + newProgress);
				// Below 100 the progress bar is shown and updated; at 100 it is hidden and the
				// back/forward buttons are refreshed, because the history may have changed.
				if (newProgress != 100)
				{
					if (mLoadPercent.getVisibility() != View.VISIBLE)
					{
						mLoadPercent.setVisibility(View.VISIBLE);
					}
					mLoadPercent.setProgress(newProgress);
				}
				else
				{
					if (mLoadPercent.getVisibility() != View.GONE)
					{
						mLoadPercent.setVisibility(View.GONE);
					}
					autoEnableBottomImgBtn();
				}
			}

			// Three openFileChooser signatures, so whichever one the WebView version calls is
			// handled; each of them routes to chooseFileUpload.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType, String capture)
			{
				chooseFileUpload(uploadMsg);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType)
			{
				chooseFileUpload(uploadMsg);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg)
			{
				chooseFileUpload(uploadMsg);
			}

			@TargetApi(21)
			public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
			{
				// Adapts the single-Uri callback to the array form: a picked uri u becomes {u},
				// and a cancel (null) stays null. Returning true means the chooser is handled and
				// the callback will be called later.
				chooseFileUpload(new ValueCallback<Uri>()
				{
					@Override
					public void onReceiveValue(Uri value)
					{
						filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
					}
				});
				return true;
			}

		});

		mMenuDialog = new MenuDialog(this, R.style.WebMenuDialogStyle);
		LayoutInflater mInflater = LayoutInflater.from(this);
		mMenuLayouView = mInflater.inflate(R.layout.webview_bottom_menu, null);
		Window window = mMenuDialog.getWindow();
		window.setContentView(mMenuLayouView);
		window.setWindowAnimations(R.style.webview_menu_animstyle);
		// place the menu at the bottom of the screen
		WindowManager.LayoutParams attributes = window.getAttributes();
		// Setting y to the full display height pushes the dialog window down to the bottom edge.
		attributes.x = 0;
		attributes.y = getWindowManager().getDefaultDisplay().getHeight();
		window.setAttributes(attributes);
		mMenuDialog.setCanceledOnTouchOutside(true);
		
		mOptionGridView = (GridView) mMenuLayouView.findViewById(R.id.wv_bottom_option_grid);
		mShareGridView = (GridView) mMenuLayouView.findViewById(R.id.wv_bottom_share_grid);

		mOptionInfoList.add(new MenuItemInfo(getString(R.string.STRID_081_002), R.drawable.browser_share_ie_select));
		mOptionInfoList.add(new MenuItemInfo(getString(R.string.STRID_081_001), R.drawable.browser_share_copy_select));
		mOptionInfoList.add(new MenuItemInfo(getString(R.string.STRID_081_003), R.drawable.browser_share_information_select));
		mOptionInfoList.add(new MenuItemInfo(getString(R.string.STRID_081_004), R.drawable.browser_share_email_select));
		mOptionAdapter = new DialogMenuAdapter(mOptionInfoList, this);

		// The share grid shows every activity that answers ACTION_SEND for text/plain.
		mShareInfoList.addAll(getShareAppList());
		mshareAdapter = new DialogMenuAdapter(mShareInfoList, this);

		mOptionGridView.setNumColumns(mOptionInfoList.size());
		mOptionGridView.setAdapter(mOptionAdapter);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mShareGridView.getLayoutParams();
		int gridview_hspace = (int) getResources().getDimension(R.dimen.browser_share_gridview_hspace);
		int gridview_item_width = (int) getResources().getDimension(R.dimen.browser_share_gridview_item_width);
		// The width is in pixels from getDimension. For example, 5 apps with 60 px items and 10 px
		// spacing give 5 * (60 + 10) = 350 px, enough for one row with one column per app.
		params.width = mShareInfoList.size() * (gridview_item_width + gridview_hspace); // set (item width + hspace)
																						// * count
		mShareGridView.setLayoutParams(params);
		mShareGridView.setNumColumns(mShareInfoList.size());
		mShareGridView.setAdapter(mshareAdapter);

		mLoadingAni = AnimationUtils.loadAnimation(this, R.anim.wv_loading);
		mBottomLayoutAniIn = AnimationUtils.loadAnimation(this, R.anim.window_in);
		mBottomLayoutAniOut = AnimationUtils.loadAnimation(this, R.anim.window_out);
		// fillAfter keeps the bottom bar at the end position of its slide, so it stays hidden or
		// shown once the animation ends.
		mBottomLayoutAniIn.setFillAfter(true);
		mBottomLayoutAniIn.setFillBefore(false);
		mBottomLayoutAniOut.setFillAfter(true);
		mBottomLayoutAniOut.setFillBefore(false);

	}

	/* get the method */
	private void disableShowZoom(WebView webView)
	{

		try
		{
			// getMethod throws NoSuchMethodException when the method is absent, so a failed lookup
			// ends in the catch below and nothing is hidden.
			Method method = webView.getClass().getMethod("getZoomButtonsController");
			if (method == null)
			{
				return;
			}

			// The method takes no arguments; the controller's container is hidden so the zoom
			// buttons never appear.
			final ZoomButtonsController zoomController = (ZoomButtonsController) method.invoke(webView, (Object[]) null);
			if (zoomController != null)
			{
				zoomController.getContainer().setVisibility(View.GONE);
			}

		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
	}

	/* get the field */
	public void setZoomControlGone(View view)
	{
		Class classType;
		Field field;
		try
		{
			classType = WebView.class;
			// Replaces the WebView's private zoom controller with a new one whose controls are
			// hidden. If the field does not exist on this platform, NoSuchFieldException is caught
			// and nothing changes.
			field = classType.getDeclaredField("mZoomButtonsController");
			field.setAccessible(true);
			ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(view);
			mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
			try
			{
				field.set(view, mZoomButtonsController);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}
	}

	protected void onResume()
	{
		super.onResume();
		// WebView.onResume and onPause are public from API 11, so older versions skip them.
		if (Build.VERSION.SDK_INT >= 11)
		{
			mWebView.onResume();
		}
		// Refreshes the back/forward buttons when the screen returns to the foreground.
		autoEnableBottomImgBtn();
	}

	protected void onDestroy()
	{
		super.onDestroy();
		// The WebView must not be used after destroy.
		mWebView.destroy();
	}

	protected void onPause()
	{
		super.onPause();
		if (Build.VERSION.SDK_INT >= 11)
		{
			mWebView.onPause();
		}
	}

	protected void onStop()
	{
		super.onStop();
		// Stops any page load still running once the screen is no longer visible.
		mWebView.stopLoading();
	}

	private void chooseFileUpload(ValueCallback<Uri> uploadMsg)
	{
		// The callback is stored before the chooser starts so that onActivityResult can complete
		// it; a second request replaces any earlier one.
		mUploadMessage = uploadMsg;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType(UPLOAD_FILE_MIME);
		try
		{
			// The chooser has no title; if nothing can handle the intent, the method returns
			// quietly.
			startActivityForResult(Intent.createChooser(i, null), FILECHOOSER_RESULTCODE);
		}
		catch (ActivityNotFoundException ex)
		{
			return;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// Back walks the page history and closes the screen on the first page; it is
				// consumed in both cases, while other keys return false.
				if (mWebView.canGoBack())
				{
					mWebView.goBack();
					return true;
				}
				else
				{
					finish();
					return true;
				}
		}
		return false;
	}

	private void bindView()
	{
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.title_bar);
		// The title bar takes its background colour from the current theme.
		titleLayout.setBackgroundColor(ThemeUtils.getColorByIndex());

		mWebView = (WebView) findViewById(R.id.wv_main);
		mCloseBtn = (Button) findViewById(R.id.btn_close);
		mCloseLayout = (LinearLayout) findViewById(R.id.wv_close_layout);
		mTitleLayout = (RelativeLayout) findViewById(R.id.title_bar);
		mSettingsBtn = (Button) findViewById(R.id.btn_menu);
		mTitle = (TextView) findViewById(R.id.txt_title);
		mLoadPercent = (ProgressBar) findViewById(R.id.progressBar);
		// Starts at normal size, matching isBottomLayoutVisible being true.
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_NORMAL);

		mCloseLayout.setOnClickListener(this);
		mCloseBtn.setOnClickListener(this);
		mCloseLayout.setOnClickListener(this);
		mSettingsBtn.setOnClickListener(this);

		mBottomLayout = (LinearLayout) findViewById(R.id.wv_bottom_layout);
		mPreImgBt = (ImageButton) findViewById(R.id.wv_pre_imgbt);
		mNextImgBt = (ImageButton) findViewById(R.id.wv_next_imgbt);
		mRefreshImgBt = (ImageButton) findViewById(R.id.wv_refresh);

		mPreImgBt.setOnClickListener(this);
		mNextImgBt.setOnClickListener(this);
		mRefreshImgBt.setOnClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			// The close button and its surrounding layout both close the screen.
			case R.id.btn_close:
			case R.id.wv_close_layout:
				finish();
				break;
			case R.id.wv_pre_imgbt:
				if (mWebView.canGoBack())
				{
					mWebView.goBack();
				}

				break;
			case R.id.wv_next_imgbt:
				if (mWebView.canGoForward())
				{
					mWebView.goForward();
				}
				break;
			case R.id.wv_refresh:
				mWebView.reload();
				break;
			case R.id.btn_menu:
				mMenuDialog.show();
				break;			
		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == FILECHOOSER_RESULTCODE)
		{
			// A null callback means no upload is pending, so the result is dropped.
			if (null == mUploadMessage)
				return;
			Uri result;
			// A cancel, or a result with no intent, passes null so the page's file picker ends
			// without a file.
			if (intent != null && resultCode == RESULT_OK)
			{
				result = intent.getData();
			}
			else
			{
				result = null;
			}

			mUploadMessage.onReceiveValue(result);
			// Cleared so that the same callback is never called twice.
			mUploadMessage = null;

		}
	}

	private void clear()
	{
		// Wipes cookies and saved logins, then the WebView's SSL choices, form data, history and
		// cache (true also removes the cache files on disk).
		CookieManager.getInstance().removeAllCookie();
		CookieManager.getInstance().removeExpiredCookie();
		CookieManager.getInstance().removeSessionCookie();
		WebViewDatabase.getInstance(this).clearUsernamePassword();
		WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
		mWebView.clearSslPreferences();
		mWebView.clearView();
		mWebView.clearFormData();
		mWebView.clearHistory();
		mWebView.clearCache(true);
		mWebView.clearMatches();
		mWebView.destroyDrawingCache();
	}

	private void aniTitleAndBottomLayout(boolean isUpGesture)
	{
		// An upward scroll collapses: the bottom bar slides out, the title height is halved (e.g.
		// 96 to 48), the close and menu controls are hidden and the text shrinks. A downward
		// scroll reverses this, 48 back to 96.
		if (isUpGesture)
		{
			if (isBottomLayoutVisible)
			{
				Print.i(TAG, "Gestrue UP");
				isBottomLayoutVisible = false;
				mBottomLayout.startAnimation(mBottomLayoutAniOut);
				// These are the title bar's own params; setLayoutParams applies the new height and
				// triggers a new layout.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitleLayout.getLayoutParams();
				params.height = params.height / 2;
				mCloseLayout.setVisibility(View.INVISIBLE);
				mSettingsBtn.setVisibility(View.INVISIBLE);
				mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_MINI);
				mTitleLayout.setLayoutParams(params);
			}
		}
		else
		{
			if (!isBottomLayoutVisible)
			{
				Print.i(TAG, "Gestrue DOWN");
				isBottomLayoutVisible = true;
				mBottomLayout.startAnimation(mBottomLayoutAniIn);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitleLayout.getLayoutParams();
				params.height = params.height * 2;
				mCloseLayout.setVisibility(View.VISIBLE);
				mSettingsBtn.setVisibility(View.VISIBLE);
				mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_NORMAL);
				mTitleLayout.setLayoutParams(params);
			}

		}
	}

	private List<MenuItemInfo> getShareAppList()
	{
		List<MenuItemInfo> infos = new ArrayList<MenuItemInfo>();
		PackageManager pm = this.getPackageManager();
		List<ResolveInfo> lists = getShareApps();
		// No matching apps gives a null result here.
		if (null == lists)
		{
			return null;
		}
		for (ResolveInfo resInfo : lists)
		{
			MenuItemInfo item = new MenuItemInfo();
			item.pkg = resInfo.activityInfo.packageName;
			item.launchername = resInfo.activityInfo.name;
			// The app's label and icon are read through the package manager, and the icon is
			// turned into a bitmap for the grid.
			item.appname = (String) resInfo.loadLabel(pm).toString();
			item.bitmap = ImageUtil.drawableToBitmap(resInfo.loadIcon(pm));
			infos.add(item);
			Print.i(TAG, resInfo);
			Print.i(TAG, item);
		}
		return infos;
	}

	private List<ResolveInfo> getShareApps()
	{
		List<ResolveInfo> mApps = new ArrayList<ResolveInfo>();
		// The DEFAULT category and the text/plain type match the activities that accept shared
		// text; query flags are 0.
		Intent intent = new Intent(Intent.ACTION_SEND, null);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.setType("text/plain");

		PackageManager pManager = this.getPackageManager();

		mApps = pManager.queryIntentActivities(intent, 0);

		return mApps;
	}

	private void autoEnableBottomImgBtn()
	{
		// The buttons are enabled only while the WebView has history in that direction.
		if (mWebView.canGoBack())
		{
			mPreImgBt.setEnabled(true);
		}
		else
		{
			mPreImgBt.setEnabled(false);
		}

		if (mWebView.canGoForward())
		{
			mNextImgBt.setEnabled(true);
		}
		else
		{
			mNextImgBt.setEnabled(false);
		}
	}

	class WebGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// A fling falls back to the default handling, so only scrolls change the bars.
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{

			// The move must be mainly vertical (more than twice the horizontal distance) and over
			// 60 px in one scroll step. distanceY is the previous y minus the current y, so it is
			// positive when the finger moves up. For example, dx 20 and dy 70 give 70 > 40 and 70
			// > 60, so the bars collapse.
			if (Math.abs(distanceY) > Math.abs(distanceX) * 2)
			{
				if (Math.abs(distanceY) > 60)
				{
					if (distanceY < 0)
					{
						aniTitleAndBottomLayout(false);
					}
					else
					{
						aniTitleAndBottomLayout(true);
					}
				}
			}

			// Returning false leaves the scroll to the WebView.
			return false;
		}
	}
}
