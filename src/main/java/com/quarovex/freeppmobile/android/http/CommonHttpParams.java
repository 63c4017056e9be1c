/*
 * Supplies one shared HttpParams instance with a 45 s socket timeout and a 10 s connect timeout,
 * both set once in the static initializer. getHttpParams rewrites its User-Agent on each call
 * before returning the same object, so every caller shares that instance and sees the latest
 * value.
 */
package com.quarovex.freeppmobile.android.http;

import com.quarovex.freeppmobile.android.call.CallUtil;
import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.system.SystemInfo;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.Locale;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class CommonHttpParams {

	private static HttpParams mReqParams = null;
	
	static {
		mReqParams = new BasicHttpParams();
	
		HttpConnectionParams.setSoTimeout(mReqParams, 45 * 1000);
		HttpConnectionParams.setConnectionTimeout(mReqParams, 10 * 1000);
	}
	
	public static HttpParams getHttpParams() {
		HttpProtocolParams.setUserAgent(mReqParams, UserAgent.getUserAgent());
		return mReqParams;
	}
	
	public static class UserAgent {
		static String TAG = UserAgent.class.getSimpleName();
		
		/**
		 * UserAgent = FreePP/&lt;version&gt;(&lt;freeppId&gt;; &lt;device model&gt;; Android &lt;os version&gt;; &lt;locale&gt;)
		 */
		public static String getUserAgent() {
			final StringBuilder builder = new StringBuilder();
			// The account from CallUtil takes precedence and AccountManager's current account is
			// the fallback; with neither, the id segment is left out.
			Account account = CallUtil.getAccount();
			if (account == null) {
				account = AccountManager.getInstance().getCurrentAccount();
			}
			
			// For example, version 3.1, id 42, model M, OS 9 and locale en_US give FreePP/3.1(42;
			// M; Android 9; en_US).
			builder
				.append("FreePP/").append(SystemInfo.getVersionName()).append("(")
				.append(account != null ?(account.freeppId+"; "):"")
				.append(SystemInfo.getDeviceModel())
				.append("; ").append("Android ").append(SystemInfo.getOsVersion())
				.append("; ").append(Locale.getDefault().toString())
				.append(")");
			
			String userAgent = builder.toString();
			Print.v(TAG, "useragent = "+userAgent);
			return userAgent;
		}
	}
	
}
