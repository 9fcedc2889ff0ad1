/*
 * Stand-in for Firebase Cloud Messaging's com.google.android.gms.tasks.Task: the AAR chain of firebase-messaging does not
 * resolve as published (firebase-messaging 24.0.1 names firebase-installations 17.2.0, which is not
 * served). Only the members the project calls; there is no push service here, so no token is ever
 * issued and no message arrives.
 */
package com.google.android.gms.tasks;

/** A finished task: listeners run at once. */
public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    /** A task that failed with exception. Not part of the real API. */
    public static <T> Task<T> failed(final Exception exception) {
        return new Task<T>() {
            @Override
            public boolean isSuccessful() {
                return false;
            }

            @Override
            public T getResult() {
                throw new IllegalStateException(exception);
            }

            @Override
            public Exception getException() {
                return exception;
            }
        };
    }
}
