/*
 * Stand-in for com.android.support:customtabs (not served here); see CustomTabsCallback.
 */
package android.support.customtabs;

import android.content.ComponentName;

/**
 * A session with the browser's Custom Tabs service: which browser it is, and who hears of
 * navigation in its tabs.
 */
public final class CustomTabsSession {
    private final ComponentName mComponentName;
    private final CustomTabsCallback mCallback;

    CustomTabsSession(ComponentName componentName, CustomTabsCallback callback) {
        this.mComponentName = componentName;
        this.mCallback = callback;
    }

    ComponentName getComponentName() {
        return mComponentName;
    }

    CustomTabsCallback getCallback() {
        return mCallback;
    }
}
