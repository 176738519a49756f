package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/** Stand-in of a failed connection's result: its code and the screen that may resolve it. */
public class ConnectionResult {
    private final int mCode;
    private final PendingIntent mResolution;

    public ConnectionResult(int code, PendingIntent resolution) {
        mCode = code;
        mResolution = resolution;
    }

    public boolean hasResolution() {
        return mResolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (hasResolution()) {
            activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }

    @Override
    public String toString() {
        // Prints only the numeric code, while Play services also gives the code's name, resolution
        // and message.
        return "ConnectionResult{statusCode=" + mCode + "}";
    }
}
