package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

/**
 * Stand-in of Google sign-in (no Play services app here): the account signed in on the device
 * (GoogleSignIn), the sign-in screen's Intent, and its result Intent.
 */
public final class Auth {
    public static final Api GOOGLE_SIGN_IN_API = new Api(false);
    public static final SignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    public static final class SignInApi {
        private static final int SIGN_IN_REQUIRED = 4;
        private static final int SIGN_IN_CANCELLED = 12501;

        /** Succeeds only for an account signed in before; the result comes on the main looper. */
        public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(client.getContext());
            return new OptionalPendingResult<>(new GoogleSignInResult(account, account != null ? 0 : SIGN_IN_REQUIRED));
        }

        /** The sign-in screen's Intent with what the client's options request. */
        public Intent getSignInIntent(GoogleApiClient client) {
            GoogleSignInOptions options = (GoogleSignInOptions) client.getOptions(GOOGLE_SIGN_IN_API);
            return new Intent(GoogleSignIn.ACTION_SIGN_IN)
                    .putExtra(GoogleSignIn.EXTRA_SCOPES, options.getScopes().toArray(new String[0]))
                    .putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.getServerClientId());
        }

        /** Reads the sign-in screen's result Intent; none counts as cancelled. */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            Intent result = data != null ? data : new Intent();
            return new GoogleSignInResult((GoogleSignInAccount) result.getSerializableExtra(GoogleSignIn.EXTRA_ACCOUNT),
                    result.getIntExtra(GoogleSignIn.EXTRA_STATUS, SIGN_IN_CANCELLED));
        }

        public void signOut(GoogleApiClient client) {
            // Nothing is returned and the sign-out happens at once; the real call returns a
            // PendingResult whose Status comes later.
            GoogleSignIn.store(client.getContext(), null);
        }
    }
}
