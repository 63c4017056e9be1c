/*
 * Stand-in for com.android.support:customtabs (not served here); see CustomTabsCallback.
 */
package android.support.customtabs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The connection to a browser's Custom Tabs service, handed to the app when the bind succeeds.
 */
public class CustomTabsClient {
    static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    private final ComponentName mServiceComponentName;

    CustomTabsClient(ComponentName componentName) {
        this.mServiceComponentName = componentName;
    }

    /**
     * Binds the Custom Tabs service of the given browser package; false when there is none.
     */
    public static boolean bindCustomTabsService(Context context, String packageName, CustomTabsServiceConnection connection) {
        Intent intent = new Intent(ACTION_CUSTOM_TABS_CONNECTION);
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        return context.bindService(intent, connection,
                Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
    }

    public CustomTabsSession newSession(CustomTabsCallback callback) {
        // Built locally; the library asks the bound service for a session and gives null when
        // refused.
        return new CustomTabsSession(mServiceComponentName, callback);
    }
}
