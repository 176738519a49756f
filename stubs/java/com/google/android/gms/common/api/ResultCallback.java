package com.google.android.gms.common.api;

/** Stand-in of a pending result's callback. */
public interface ResultCallback<R> {
    void onResult(R result);
}
