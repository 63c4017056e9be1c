/*
 * Shows a full-screen welcome image for a fixed delay, then closes and opens either the setup
 * wizard or the main screen. The background image from OutboundWelcomeManager is scaled to the
 * display size. A background Runnable does the waiting so the UI thread stays free. Home, back,
 * call and search keys are swallowed meanwhile, so the screen cannot be left early that way.
 */
package com.quarovex.freeppmobile.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.manager.impl.OutboundWelcomeManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.ui.WizardActivity;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;

public class OutBoundWelcome extends Activity {
	private static final String TAG = OutBoundWelcome.class
			.getSimpleName();

	/**
	 * Set on the window inside a try. Any exception is only logged and the screen carries on.
	 */
	public static final int FLAG_HOMEKEY_DISPATCHED = 0x80000000;
	/**
	 * The delay in milliseconds, 2000, before leaving this screen.
	 */
	public static final long SLEEP_TIME = 2 * 1000;

	private RelativeLayout mBg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			getWindow().setFlags(FLAG_HOMEKEY_DISPATCHED,
					FLAG_HOMEKEY_DISPATCHED);
		} catch (Exception e) {
			Print.w(TAG, "set screen error", e);
		}
		

		DisplayMetrics dm= getResources().getDisplayMetrics();
		
		setContentView(R.layout.outbound_wel);
		mBg = (RelativeLayout) findViewById(R.id.bg);
		ImageView icon = (ImageView) findViewById(R.id.icon);
		
		OutboundWelcomeManager manager = OutboundWelcomeManager.getInstence();
		try {
			// If fetching or resizing the image throws, the stack trace is printed and the
			// layout's own background stays.
			mBg.setBackgroundDrawable(new BitmapDrawable(ImageUtil.resizeBitmap(manager.getBgImage(), dm.widthPixels, dm.heightPixels)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs the delay on the local executor, so the sleep never blocks the UI thread.
		ExecutorUtil.getLocalExecurot().execute(new DelayStartActivity());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_SEARCH:
			// Returning true consumes the key, so the system's default handling does not run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Waits on a background thread, then closes this screen and opens the
	 * wizard if its version changed, otherwise the main screen.
	 */
	private class DelayStartActivity implements Runnable {

		@Override
		public void run() {
			
			try {
				Thread.sleep(OutBoundWelcome.SLEEP_TIME);
				OutBoundWelcome.this.finish();
				Intent toMain;
				// Reads -1 when nothing was stored. A first launch therefore opens the wizard,
				// unless WIZARD_VERSION is -1.
				int v = Freepp.getCommonConfig().getInt("key.wizard.version",-1);
				if(WizardActivity.WIZARD_VERSION != v){
					toMain = new Intent(OutBoundWelcome.this, WizardActivity.class);
					// Storing the version now means the wizard opens once per WIZARD_VERSION
					// value.
					Freepp.getCommonConfig().put(
							"key.wizard.version", WizardActivity.WIZARD_VERSION);
				}else{
					toMain = new Intent(OutBoundWelcome.this, MainActivity.class);
				}
				OutBoundWelcome.this.startActivity(toMain);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}
}
