/*
 * Base for the incoming-call screen. onCreate binds a UiHandler to CallManager, so call events
 * reach the screen as soon as it exists. The handler closes the screen on code 9060083. On code
 * 9060084 it opens CallActivity and then closes itself.
 */
package com.quarovex.freeppmobile.android.ui.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.quarovex.freeppmobile.android.call.CallManager;
import com.quarovex.freeppmobile.android.utility.AnalyticsUtil;

import java.lang.ref.WeakReference;

public abstract class BaseIncomingCallActivity extends Activity{

	protected UiHandler mUiHandler = null;
	protected Context mContext = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mUiHandler = new UiHandler(this);
		CallManager.getInstance().bindUi(mUiHandler);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsUtil.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsUtil.onPause(this);
	}

	static class UiHandler extends Handler{
		/**
		 * Weak, so a handler passed to CallManager does not on its own keep a closed screen
		 * reachable.
		 */
		private final WeakReference<Activity> context;
		
		UiHandler(Activity c){
			context = new WeakReference<Activity>(c);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(null == context){
				return;
			}
			
			Activity activity = context.get();
			if(null == activity){
				return;
			}
			// message codes posted by CallManager
			switch (msg.what) {
			case 9060083:
				activity.finish();
				
				break;
			case 9060084:
				// The in-call screen is started before finish, so the user moves straight from
				// ringing to the call view.
				Intent callPage = new Intent(activity, CallActivity.class);
				activity.startActivity(callPage);
				activity.finish();
				
				break;
			default:
				break;
			}
		}
	}
}
