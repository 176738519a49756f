package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in of the Google sign-in screen and the user at it (host side, for the example and the
 * tests): answers the sign-in Intent the game started with the result Intent.
 */
public final class SignInScreen {
    private SignInScreen() {
    }

    /** The user picks the account: it is signed in on the device with what the Intent asked for. */
    public static Intent signIn(Context ctx, Intent started, String id, String name, String email) {
        if (!GoogleSignIn.ACTION_SIGN_IN.equals(started.getAction())) {
            throw new IllegalArgumentException("not the sign-in screen: " + started);
        }
        List<String> scopes = Arrays.asList(started.getStringArrayExtra(GoogleSignIn.EXTRA_SCOPES));
        String serverClientId = started.getStringExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID);
        GoogleSignInAccount account = new GoogleSignInAccount(id, scopes.contains("profile") ? name : null,
                scopes.contains("email") ? email : null,
                serverClientId != null ? serverClientId + "/" + UUID.randomUUID() : null);
        GoogleSignIn.store(ctx, account);
        return new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, account).putExtra(GoogleSignIn.EXTRA_STATUS, 0);
    }

    /** The user backs out of the screen. */
    public static Intent cancel() {
        return new Intent().putExtra(GoogleSignIn.EXTRA_STATUS, 12501);
    }
}
