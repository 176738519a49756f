package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/** Stand-in of a completed Play services task: its listeners are called on the main looper. */
public class Task<T> {
    private final T mResult;
    private final Exception mError;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    /** A task done with the result, or failed with the error when it is not null. */
    public Task(T result, Exception error) {
        // Unlike this stub, Play services' Task is abstract, has no such constructor, and can
        // still be pending.
        mResult = result;
        mError = error;
    }

    public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
        if (mError == null) {
            mMain.post(() -> listener.onSuccess(mResult));
        }
        return this;
    }

    public Task<T> addOnFailureListener(final OnFailureListener listener) {
        if (mError != null) {
            mMain.post(() -> listener.onFailure(mError));
        }
        return this;
    }
}
