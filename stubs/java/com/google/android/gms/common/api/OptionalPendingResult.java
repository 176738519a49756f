package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** Stand-in of a pending result: the result is handed to its callback on the main looper. */
public class OptionalPendingResult<R> {
    private final R mResult;

    public OptionalPendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(mResult));
    }
}
