package com.google.android.gms.auth.api.signin;

/** Stand-in of a sign-in result: the account, if any, and the status code (0 success). */
public class GoogleSignInResult {
    private final GoogleSignInAccount mAccount;
    private final int mStatus;

    public GoogleSignInResult(GoogleSignInAccount account, int status) {
        mAccount = account;
        mStatus = status;
    }

    public boolean isSuccess() {
        return mStatus == 0;
    }

    /**
     * Returns the bare code, where the real method returns a Status object that wraps it.
     */
    public int getStatus() {
        return mStatus;
    }

    public GoogleSignInAccount getSignInAccount() {
        return mAccount;
    }

    @Override
    public String toString() {
        return "GoogleSignInResult{status=" + mStatus + ", account=" + mAccount + "}";
    }
}
