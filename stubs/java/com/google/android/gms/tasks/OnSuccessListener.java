package com.google.android.gms.tasks;

/** Stand-in of a task's success listener. */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
