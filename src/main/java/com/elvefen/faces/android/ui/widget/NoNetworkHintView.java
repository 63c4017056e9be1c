/*
 * A TextView that is visible only while the network is unavailable. While attached, it re-checks
 * NetworkDetector.isNetworkAvailable whenever a connectivity broadcast, either of two custom
 * broadcasts or a NetworkDetector status callback arrives. Attaching registers both sources and
 * detaching removes them.
 */
package com.elvefen.faces.android.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.NetworkDetector;
import com.elvefen.faces.android.utility.NetworkStatusListener;
import com.elvefen.faces.android.utility.Print;

public class NoNetworkHintView extends TextView implements NetworkStatusListener {
    private String TAG = this.getClass().getSimpleName();
    /**
     * Context from the constructor; the receiver is registered and unregistered on this same
     * context.
     */
    private Context mContext;
    private BroadcastReceiver mNetWorkBroadReciver;
    public static boolean isConnectNetwork = true;

    public NoNetworkHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public NoNetworkHintView(Context context) {
        super(context);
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
        if (mNetWorkBroadReciver != null) {
            // One unregister call removes the receiver from all three filters it was registered
            // with.
            mContext.unregisterReceiver(mNetWorkBroadReciver);
            mNetWorkBroadReciver = null;
        }
        NetworkDetector.unregisterNetworkStatusListener(this);
    }

    private void init(Context context) {
        updateView();
        // A second attach without a detach in between refreshes the view but does not register
        // again.
        if (mNetWorkBroadReciver != null) {
            return;
        }
        mNetWorkBroadReciver = new NetWorkBroadCastReciver();
        // The same receiver is registered once per action, so any of the three triggers a refresh.
        context.registerReceiver(mNetWorkBroadReciver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        context.registerReceiver(mNetWorkBroadReciver, new IntentFilter(
                "com.quarovex.freeppmobile.android.ping.lost"));
        context.registerReceiver(mNetWorkBroadReciver, new IntentFilter(
                "com.quarovex.freeppmobile.android.pong.receive"));
        NetworkDetector.registerNetworkStatusListener(this);
    }

    private void updateView() {
        if (NetworkDetector.isNetworkAvailable(mContext)) {
            Print.d(TAG, "network is work");
            this.setVisibility(View.GONE);
        } else {
            Print.d(TAG, "network is offline");
            this.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNetworkStatusChanged(boolean isConnected) {
        updateView();
    }

    private class NetWorkBroadCastReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs the action, then re-reads the network state instead of using the broadcast's
            // contents.
            FileLog.log(TAG, intent.getAction());
            updateView();
        }

    }
}
