/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging: the AAR chain of firebase-messaging does not
 * resolve as published (firebase-messaging 24.0.1 names firebase-installations 17.2.0, which is not
 * served). Only the members the project calls; there is no push service here, so no token is ever
 * issued and no message arrives.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

public class FirebaseMessaging {

    private static final FirebaseMessaging sInstance = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    /** Fails: there is no push service to issue a token. */
    public Task<String> getToken() {
        return Task.failed(new IOException("SERVICE_NOT_AVAILABLE"));
    }

    public Task<Void> deleteToken() {
        return Task.failed(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
