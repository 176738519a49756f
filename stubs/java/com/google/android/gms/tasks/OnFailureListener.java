package com.google.android.gms.tasks;

/** Stand-in of a task's failure listener. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
