package com.google.android.gms.auth.api.signin;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in of Google sign-in's account store: the account signed in on this device (the app's
 * Application), in memory, with the names of the sign-in screen's Intent and result.
 */
public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";
    public static final String EXTRA_STATUS = "googleSignInStatus";
    private static final Map<Context, GoogleSignInAccount> ACCOUNTS = new WeakHashMap<>();

    private GoogleSignIn() {
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context ctx) {
        return ACCOUNTS.get(ctx.getApplicationContext());
    }

    /** Signs the account in on the device (the sign-in screen's part); null signs out. */
    public static synchronized void store(Context ctx, GoogleSignInAccount account) {
        if (account != null) {
            ACCOUNTS.put(ctx.getApplicationContext(), account);
        } else {
            ACCOUNTS.remove(ctx.getApplicationContext());
        }
    }
}
