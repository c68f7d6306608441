// Stand-in for Google Play services' Task: a finished task that calls the matching listener on the
// main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Unlike Play services, where Task is abstract, this one starts already finished.
 */
public class Task<T> {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final T mResult;
    private final Exception mException;

    /** A task that succeeded with result, or failed with exception when that is not null. */
    public Task(T result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
        if (mException == null) {
            mHandler.post(() -> listener.onSuccess(mResult));
        }
        return this;
    }

    public Task<T> addOnFailureListener(final OnFailureListener listener) {
        if (mException != null) {
            mHandler.post(() -> listener.onFailure(mException));
        }
        return this;
    }
}
