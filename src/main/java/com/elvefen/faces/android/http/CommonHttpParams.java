/*
 * Keeps one shared HttpParams with fixed timeouts and stamps a freshly built user agent string
 * onto it whenever it is handed out.
 */
package com.elvefen.faces.android.http;

import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.system.SystemInfo;
import com.elvefen.faces.android.utility.Print;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class CommonHttpParams {

    private static HttpParams mReqParams = null;
    static {
        mReqParams = new BasicHttpParams();
        // Timeouts are in milliseconds: 15 s waiting for data and 10 s to connect.
        HttpConnectionParams.setSoTimeout(mReqParams, 15 * 1000);// set time out
        HttpConnectionParams.setConnectionTimeout(mReqParams, 10 * 1000);
    }

    public static HttpParams getHttpParams() {
        // Every caller receives the same instance, so the user agent set here is what all of them
        // send.
        HttpProtocolParams.setUserAgent(mReqParams, CommonHttpParams.UserAgent.getUserAgent());
        return mReqParams;
    }

    public static class UserAgent {
        static String TAG = "CommonHttpParams$UserAgent";
        public static String getUserAgent() {
            String versionName = SystemInfo.getVersionName();
            NIMAccountManager.getInstance().getCurrentAccount();
            // E.g. version 3.2, OS 4.4 and languages ZH-TW give "FreePP/3.2 (Android; 4.4;
            // zh-tw)".
            String userAgent = "FreePP/" + versionName + " (Android; " + SystemInfo.getOsVersion() + "; "
                    + SystemInfo.getLanguageCodes().toLowerCase() + ")";
            Print.e(TAG, "useragent = " + userAgent);
            return userAgent;
        }
    }

}
