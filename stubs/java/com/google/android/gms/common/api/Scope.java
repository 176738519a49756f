package com.google.android.gms.common.api;

/** Stand-in of an OAuth scope asked for at sign-in. */
public final class Scope {
    private final String mUri;

    public Scope(String uri) {
        mUri = uri;
    }

    public String getScopeUri() {
        return mUri;
    }
}
