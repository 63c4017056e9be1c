package com.ralsavo.safebrowsing.sdk.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Accessibility service that reports the text of changed window content (e.g., a browser's URL) to matchURL
 */
public abstract class UrlFilterAccessibilityServiceAdapter extends AccessibilityService {

    /**
     * Event time of the last TYPE_VIEW_TEXT_CHANGED. 0 means none has been seen yet.
     */
    private long triggerTime = 0;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
                // Remember the last text change to skip content changes that closely follow it
                triggerTime = event.getEventTime();
                break;
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                // Content changes within 500 ms of the last text change, before or after it, are
                // skipped. With a text change at 1000, a content change at 1400 is dropped and one
                // at 1600 is reported.
                if (Math.abs(event.getEventTime() - triggerTime) > 500) {// PS: This threshold is heuristic
                    AccessibilityNodeInfo nodeInfo = event.getSource();
                    if (nodeInfo != null) {
                        // String.valueOf on a null CharSequence gives the text "null", hence the
                        // equalsIgnoreCase check below.
                        String url = String.valueOf(nodeInfo.getText());
                        if ((!TextUtils.isEmpty(url)) && (!url.equalsIgnoreCase("null"))) {
                            matchURL(String.valueOf(event.getPackageName()), url);
                        }
                    }
                }
                break;
        }
    }

    public abstract void matchURL(String packageName, String url);

    @Override
    public void onInterrupt() {

    }

    /**
     * Below API 23 this always returns true. From API 23 it needs accessibility enabled and an
     * enabled service entry containing this app's package name.
     */
    public static boolean isUrlFilterAvailable(Context context) {
        boolean isUrlFilterAvailable = false;
        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= 23) {
            int isAccessibilityEnabled;
            try {
                isAccessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
            } catch (Settings.SettingNotFoundException e) {
                isAccessibilityEnabled = 0;
                e.printStackTrace();
            }
            if (isAccessibilityEnabled == 1) {
                String runningServices = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                if (!TextUtils.isEmpty(runningServices)) {
                    for (String mService : runningServices.split(":")) {
                        // This is a substring test, so any enabled service whose name contains the
                        // package name counts.
                        if (mService.contains(context.getPackageName())) {
                            isUrlFilterAvailable = true;
                            break;
                        }
                    }
                }
            }
        } else {
            isUrlFilterAvailable = true;
        }
        return isUrlFilterAvailable;
    }
}
