/*
 * Stand-in for com.android.support:customtabs (not served here); see CustomTabsCallback.
 */
package android.support.customtabs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the app a CustomTabsClient once the browser's service is bound.
 */
public abstract class CustomTabsServiceConnection implements ServiceConnection {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Drops the binder, through which the library's client reaches the service.
        onCustomTabsServiceConnected(name, new CustomTabsClient(name));
    }

    public abstract void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client);
}
