/*
 * Sends one named analytics event through Umeng's MobclickAgent. The class has no state, so any
 * code with a Context can call it.
 */
package com.elvefen.faces.android.utility;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * Hands the app's analytics events (the names in AnalyticsConstant, or written at the call) to the
 * Umeng agent, as BaseActivity hands it the page visits.
 */
public class AnalyticsUtil {

    public static void onEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }
}
