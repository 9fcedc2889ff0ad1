/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService: the AAR chain of firebase-messaging does not
 * resolve as published (firebase-messaging 24.0.1 names firebase-installations 17.2.0, which is not
 * served). Only the members the project calls; there is no push service here, so no token is ever
 * issued and no message arrives.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
