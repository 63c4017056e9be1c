/*
 * Receives intents from other apps and turns them into MainActivity navigation intents. If no
 * account is registered, it opens the welcome screen instead. Single and multiple shares are
 * forwarded with their type and extras plus a multi flag. freepp: view links with a "callu" or
 * "messageto" host map to dialer-call or conversation actions. Every path finishes this activity
 * right after starting the next one.
 */
package com.quarovex.freeppmobile.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elvefen.faces.android.ui.NavigatorBroadcast;
import android.os.Bundle;
import android.view.Window;

import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.utility.AnalyticsUtil;

import java.util.Locale;

public class ReceiveThirdInfoActivity extends Activity {

	public static final String TAG = ReceiveThirdInfoActivity.class
			.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final AccountManager am = AccountManager.getInstance();
		// An unregistered user is sent to WelcomeActivity, and the incoming share or link is
		// dropped.
		if (!am.hasRegisterd()) {
			startActivity(new Intent(this, WelcomeActivity.class));
			finish();

		} else {
			Intent third = getIntent();
			if (third != null) {
				String action = third.getAction();
				// Any other action, or an unrecognised link, still opens MainActivity, but with no
				// action set.
				Intent intent = new Intent(this, MainActivity.class);
				if (Intent.ACTION_SEND.equals(action)) {
					intent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_SHARE);
					intent.setType(third.getType());
					intent.putExtras(third.getExtras());
					// The key is spelled as it stands. false marks a single share, true a multiple
					// one.
					intent.putExtra("key.outside.share.ismutil", false);
				} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
					intent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_SHARE);
					intent.setType(third.getType());
					intent.putExtras(third.getExtras());
					intent.putExtra("key.outside.share.ismutil", true);
				} else if (Intent.ACTION_VIEW.equals(action)) {
					// The scheme test is case-sensitive, since it runs before the lowercasing.
					if ("freepp".equals(third
							.getScheme())
							&& third.getData() != null) {
						Uri uri = Uri.parse(third.getData().toString()
								.toLowerCase(Locale.US));
						String authority = uri.getAuthority();
						if ("callu".equals(authority)) {
							intent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_DIALER_CALL);
							intent.putExtra("src",
									uri.getEncodedQuery());
							intent.putExtra("num",
									uri.getQueryParameter("calleenumber"));
							intent.putExtra("via",
									uri.getQueryParameter("via"));
							// True only when savelog is exactly "1". A missing value gives false.
							intent.putExtra("log", "1".equals(uri
									.getQueryParameter("savelog")));
							intent.putExtra("schm",
									uri.getQueryParameter("backto"));
						} else if ("messageto"
								.equals(authority)) {
							// Only the action is set. No query values are passed for this host.
							intent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_CONV);
						}
					}
				}
				startActivity(intent);
				finish();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The pause and resume calls to AnalyticsUtil are paired on this activity.
		AnalyticsUtil.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsUtil.onResume(this);
	}
}
