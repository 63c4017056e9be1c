// Stand-in for Alibaba's feedback SDK (not served): there is no feedback service to open here.
package com.alibaba.sdk.android.feedback.impl;

import android.util.Log;

public final class FeedbackAPI {

    private FeedbackAPI() {
    }

    public static void openFeedbackActivity() {
        // Only logs; the SDK opens its feedback screen.
        Log.w("FeedbackAPI", "feedback service not available");
    }
}
