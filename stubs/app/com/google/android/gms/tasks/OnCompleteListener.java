/*
 * Stand-in for Firebase Cloud Messaging's com.google.android.gms.tasks.OnCompleteListener: the AAR chain of firebase-messaging does not
 * resolve as published (firebase-messaging 24.0.1 names firebase-installations 17.2.0, which is not
 * served). Only the members the project calls; there is no push service here, so no token is ever
 * issued and no message arrives.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
