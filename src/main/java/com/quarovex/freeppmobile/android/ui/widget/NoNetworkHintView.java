/*
 * Text view that is visible only while no network is available and is GONE otherwise. On attach it
 * checks the state once and registers a connectivity receiver, and each broadcast from that
 * receiver checks the state again. On detach the receiver is unregistered and cleared, so every
 * attach and detach pair registers exactly one receiver.
 */
package com.quarovex.freeppmobile.android.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.utility.NetworkDetector;
import com.quarovex.freeppmobile.android.utility.Print;

/**
 * This class can display a hint when there is no network.
 */
public class NoNetworkHintView extends TextView {

	private String TAG = getClass().getSimpleName();

	public NoNetworkHintView(Context context) {
		super(context);
		// The context is kept because updateView reads it and detach must unregister from the same
		// context that registered.
		mContext = context;
	}
	
	public NoNetworkHintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		init(mContext);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (null != mNetWorkBroadReciver) {
			mContext.unregisterReceiver(mNetWorkBroadReciver);
			// Clearing the field lets the next attach register a fresh receiver.
			mNetWorkBroadReciver = null;
		}
	}
	
	private void init(Context context) {
		updateView();
		// The null check stops a second registration if the view is attached again without being
		// detached.
		if (null == mNetWorkBroadReciver) {
			mNetWorkBroadReciver = new NetWorkBroadCastReciver();
			context.registerReceiver(mNetWorkBroadReciver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}
	
	private void updateView() {
		if (NetworkDetector.isNetworkAvaliable(mContext)) {
			Print.d(TAG, "network is work");
			// GONE removes the hint from the layout rather than leaving an empty gap.
			setVisibility(View.GONE);
		} else {
			Print.d(TAG, "network is offline");
			setVisibility(View.VISIBLE);
		}
	}
	
	private Context mContext;
	private BroadcastReceiver mNetWorkBroadReciver;
	
	private class NetWorkBroadCastReciver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			updateView();
		}
	}
}
