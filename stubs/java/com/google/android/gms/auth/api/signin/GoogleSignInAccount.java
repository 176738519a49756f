package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

/** Stand-in of a signed-in Google account: what the sign-in screen granted. It rides in the result Intent. */
public class GoogleSignInAccount implements Serializable {
    /**
     * Unlike the real class, which is Parcelable and built by Play services, this one is
     * Serializable and has a public constructor.
     */
    private final String mId;
    private final String mDisplayName;
    private final String mEmail;
    private final String mServerAuthCode;

    public GoogleSignInAccount(String id, String displayName, String email, String serverAuthCode) {
        mId = id;
        mDisplayName = displayName;
        mEmail = email;
        mServerAuthCode = serverAuthCode;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getServerAuthCode() {
        return mServerAuthCode;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{id=" + mId + ", email=" + mEmail + "}";
    }
}
