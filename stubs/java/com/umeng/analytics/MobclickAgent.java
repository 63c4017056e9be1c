/*
 * Stand-in for Umeng analytics' MobclickAgent (the SDK is not served and its service can't be
 * reached): only the members the app calls. Nothing is collected or sent; page visits are
 * only counted here so the calls stay paired.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public enum EScenarioType {
        E_UM_NORMAL, E_UM_GAME
    }

    private static volatile EScenarioType sScenarioType = EScenarioType.E_UM_NORMAL;
    private static int sResumed;

    public static void setScenarioType(Context context, EScenarioType type) {
        sScenarioType = type;
    }

    public static synchronized void onResume(Context context) {
        sResumed++;
    }

    public static synchronized void onPause(Context context) {
        if (sResumed > 0) {
            sResumed--;
        }
    }

    /** A counted event (AnalyticsUtil.onEvent); nothing is recorded here. */
    public static void onEvent(Context context, String eventId) {
    }
}
