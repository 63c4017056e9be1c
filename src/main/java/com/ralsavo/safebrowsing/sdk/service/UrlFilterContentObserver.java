package com.ralsavo.safebrowsing.sdk.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.ralsavo.safebrowsing.sdk.util.UrlFilterMatchProcess;
import com.ralsavo.utility.LCLog;
import com.ralsavo.utility.SCSAdapter;

/**
 * UrlFilterContentObserver monitor build-in browser in Android
 */
public class UrlFilterContentObserver extends ContentObserver {

    private static final String PACKAGENAME_NATIVE = "com.google.android.browser";
    private static final String PACKAGENAME_NATIVE_SANSUNG = "com.sec.android.app.sbrowser";
    private static final String PACKAGENAME_NATIVE_2 = "com.android.browser";
    private static final String PACKAGENAME_CHROME = "com.android.chrome";
    private static final String PACKAGENAME_NATIVE_KINDLE = "com.amazon.cloud9";
    private static final String PACKAGENAME_NATIVE_HTC = "com.htc.sense.browser";
    private static final Uri URI_NATIVE = Uri.parse("content://browser/bookmarks");
    private static final Uri URI_NATIVE_SAMSUNG = Uri.parse("content://com.sec.android.app.sbrowser.browser/history");
    private static final Uri URI_NATIVE_KINDLE = Uri.parse("content://com.amazon.cloud9/pages");
    private static final Uri URI_NATIVE_HTC = Uri.parse("content://com.htc.sense.browser/history");
    private static final Uri URI_CHROME = Uri.parse("content://com.android.chrome.browser/bookmarks");
    private static final Uri URI_CHROME_NEW = Uri.parse("content://com.android.chrome.browser/history");
    /**
     * Only a URL different from the last one seen is checked, so repeated notifications for the
     * same newest row do not trigger another lookup.
     */
    private String origURL;// Save the previous detected target URL
    private Context context;
    private ContentObserverType contentObserverType;
    private SCSAdapter scsAdapter;
    private UrlFilterMatchProcess urlFilterMatchProcess;

    /**
     * Constructor
     *
     * @param context              Context that allows UrlFilterContentObserver to manipulate database through SafeBrowsingDatabaseHelper
     * @param handler              Handler the handler to run onChange(boolean selfChange, Uri uri) on
     * @param contentObserverType  Tell which content observer is used
     * @param scsAdapter           Safe Web Services adapter package that allows to use safe web checking service
     * @param urlFilterMatchProcess   Interface UrlFilterMatchProcess (custom process)
     */
    public UrlFilterContentObserver(Context context, Handler handler, ContentObserverType contentObserverType, SCSAdapter scsAdapter, UrlFilterMatchProcess urlFilterMatchProcess) {
        super(handler);
        this.context = context;
        this.contentObserverType = contentObserverType;
        this.scsAdapter = scsAdapter;
        this.urlFilterMatchProcess = urlFilterMatchProcess;
    }

    public ContentObserverType getContentObserverType() {
        return contentObserverType;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // The callback without a URI falls back to the URI of this observer's type.
        matchURL(getContentObserverType().getUri());
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        matchURL(uri);
    }

    private void matchURL(Uri uri) {
        LCLog.d("matchURL = " + uri.toString());
        if (scsAdapter.checkLicense(context)) {// Check license
            LCLog.d("License available");
            String[] projection = {"url"};
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor;
            try {
                // Rows are sorted by "date" ascending, so the last row read below is the newest.
                cursor = contentResolver.query(uri, projection, null, null, "date");
            } catch (UnsupportedOperationException e) {
                LCLog.e("UnsupportedOperationException = " + uri.toString());
                // The retry on URI_NATIVE happens only when the failing URI's text is a shorter
                // part of URI_NATIVE's text (a change notified on the provider's root), never for
                // URI_NATIVE itself; a provider that rejects URI_NATIVE too leaves no cursor.
                if (!uri.equals(URI_NATIVE) && URI_NATIVE.toString().contains(uri.toString())) {
                    try {
                        cursor = contentResolver.query(URI_NATIVE, projection, null, null, "date");
                    } catch (UnsupportedOperationException retryFailed) {
                        cursor = null;
                    }
                } else {
                    cursor = null;
                }
            }
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToLast();
                    String url = cursor.getString(cursor.getColumnIndex("url"));
                    if (!TextUtils.isEmpty(url)) {
                        if (!url.equals(origURL)) {
                            // origURL is updated before the localhost check, so a skipped
                            // localhost URL still replaces the previous URL.
                            origURL = url;
                            // Skip local URLs
                            if (url.contains("://localhost:")) {
                                cursor.close();
                                return;
                            }
                            try {
                                // get() blocks the observer's handler thread until the license
                                // check and service call finish. Expansion is disabled for this
                                // task.
                                Integer[] groupIDs = (Integer[]) new SafeBrowsingAsyncTask(context, scsAdapter, false).execute(url).get();
                                urlFilterMatchProcess.matchProcess(contentObserverType, url, groupIDs);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                cursor.close();
            }
        }
    }

    public enum ContentObserverType {
        /**
         * The package lists map browser packages to observer types. The Chrome package appears in
         * two types.
         */
        NATIVE_TYPE(URI_NATIVE, new String[] {PACKAGENAME_NATIVE, PACKAGENAME_NATIVE_2, PACKAGENAME_NATIVE_HTC}),
        NATIVE_HTC_TYPE(URI_NATIVE_HTC, new String[] {PACKAGENAME_NATIVE_HTC}),
        NATIVE_SAMSUNG_TYPE(URI_NATIVE_SAMSUNG, new String[] {PACKAGENAME_NATIVE_SANSUNG}),
        NATIVE_KINDLE_TYPE(URI_NATIVE_KINDLE, new String[] {PACKAGENAME_NATIVE_KINDLE}),
        CHROME_TYPE(URI_CHROME, new String[] {PACKAGENAME_CHROME}),
        CHROME_NEW_TYPE(URI_CHROME_NEW, new String[] {PACKAGENAME_CHROME});

        private Uri uri;
        private String[] packageName;
        ContentObserverType(Uri uri, String[] packageName) {
            this.uri = uri;
            this.packageName = packageName;
        }
        public Uri getUri() {
            return uri;
        }
        public String[] getPackageName() {
            return packageName;
        }
    }
}
