// Stand-in for Firebase Cloud Messaging's RemoteMessage (not served here): the sender, the data map and the
// notification part of one push, read from a Bundle as the real class does.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    /** Every string extra except the sender and the notification keys ("gcm.notification.*"). */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            Object value = mBundle.get(key);
            // Keys such as collapse_key and other "google." or "gcm." keys stay in the map here;
            // the real getData leaves them out.
            if (value instanceof String && !"from".equals(key) && !key.startsWith("gcm.notification.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** Null unless the push carries a notification part ("gcm.notification.body"). */
    public Notification getNotification() {
        return mBundle.containsKey("gcm.notification.body") ? new Notification(mBundle.getString("gcm.notification.body")) : null;
    }

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
