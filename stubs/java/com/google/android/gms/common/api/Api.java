package com.google.android.gms.common.api;

/** Stand-in of a Play services API a client connects; a games API needs a signed-in account. */
public final class Api {
    final boolean mNeedsAccount;

    public Api(boolean needsAccount) {
        mNeedsAccount = needsAccount;
    }
}
