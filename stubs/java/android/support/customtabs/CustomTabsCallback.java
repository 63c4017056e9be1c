/*
 * Stand-in for com.android.support:customtabs (not served here): a small replacement with the
 * members the app uses. Custom Tabs opens a web page in the user's browser with the app's toolbar
 * colour and animations; this replacement binds the browser's Custom Tabs service and sends the
 * page to it as an ACTION_VIEW intent carrying the Custom Tabs extras.
 */
package android.support.customtabs;

import android.os.Bundle;

/**
 * Told of navigation in a tab opened with its session. This replacement has no channel back from
 * the browser, so no events arrive.
 */
public class CustomTabsCallback {
    public static final int NAVIGATION_STARTED = 1;
    public static final int NAVIGATION_FINISHED = 2;
    public static final int NAVIGATION_FAILED = 3;
    public static final int NAVIGATION_ABORTED = 4;

    public void onNavigationEvent(int navigationEvent, Bundle extras) {
    }
}
