/*
 * On each heartbeat broadcast, runs account, provider, launch image and square item checks at most
 * once per interval while a network is available, and always sends an FPS ping.
 */
package com.quarovex.freeppmobile.android.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.manager.impl.OutboundManager;
import com.quarovex.freeppmobile.android.manager.impl.OutboundWelcomeManager;
import com.quarovex.freeppmobile.android.utility.NetworkDetector;
import com.quarovex.freeppmobile.android.utility.Print;

public class HeartbeatReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		long curTime = System.currentTimeMillis();
		long lastCheckServerTime = Freepp.getConfig().getLong("key.check.server.time", 0);
		// With the default 0 for an unset check time, the interval test passes on the first
		// receipt that finds a network.
		if (curTime - lastCheckServerTime > 21600000 && NetworkDetector.isNetworkAvaliable(context)) { //check per 6 hours
			checkAccountInfor(context);
			OutboundWelcomeManager.getInstence().loadServiceProvider();
			OutboundManager.getInstance().loadServiceProvider();

			// Screen sizes that were never stored reach getlaunchImage as 0.
			int m_width = Freepp.getCommonConfig().getInt("key.screen.whit", 0);
			int m_height = Freepp.getCommonConfig().getInt("key.screen.height", 0);
			Freepp.http_kit.getlaunchImage(m_width, m_height);	
			Freepp.http_kit.squareItemsGet();
		}
		// The ping is outside the interval check, so it is sent on every receipt, even without a
		// network.
		checkFpsConnection(context);
	}


	private void checkAccountInfor(Context context) {

		Print.i("HeartbeatReceiver", "Check Account");
		// Profile and sticker package checks are only requested for a registered account.
		if (AccountManager.getInstance().hasRegisterd()) {
			Freepp.http_kit.checkProfile();
			Freepp.http_kit.retrieveStickerPackageInfo();
		}
	}

	private void checkFpsConnection(Context context) {
		Print.i("HeartbeatReceiver", "Ping fps server");
		NotifiProcess.fpsPing();
	}
}
