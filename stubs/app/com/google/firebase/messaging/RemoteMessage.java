/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage: the AAR chain of firebase-messaging does not
 * resolve as published (firebase-messaging 24.0.1 names firebase-installations 17.2.0, which is not
 * served). Only the members the project calls; there is no push service here, so no token is ever
 * issued and no message arrives.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** A message read from its bundle, as the real class does. */
public final class RemoteMessage {

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    /** The data payload: string extras, without the keys the transport itself uses. */
    public Map<String, String> getData() {
        HashMap<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            Object value = mBundle.get(key);
            if (!(value instanceof String)) continue;
            if (key.startsWith("google.") || key.startsWith("gcm.")) continue;
            if (key.equals("from") || key.equals("message_type") || key.equals("collapse_key")) continue;
            data.put(key, (String) value);
        }
        return data;
    }

    /** The notification part, or null when the message has none. */
    public Notification getNotification() {
        if (mBundle.getString("gcm.n.title") == null && mBundle.getString("gcm.n.body") == null) {
            return null;
        }
        return new Notification(mBundle.getString("gcm.n.title"), mBundle.getString("gcm.n.body"));
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
