package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Stand-in of Google sign-in options: the scopes asked for and the server client id of an auth code. */
public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(
            Collections.singletonList("https://www.googleapis.com/auth/games_lite"), null);

    private final List<String> mScopes;
    private final String mServerClientId;

    private GoogleSignInOptions(List<String> scopes, String serverClientId) {
        mScopes = scopes;
        mServerClientId = serverClientId;
    }

    public List<String> getScopes() {
        return mScopes;
    }

    /** The client id a server auth code is asked for, or null. */
    public String getServerClientId() {
        return mServerClientId;
    }

    public static final class Builder {
        private final Set<String> mScopes;
        private String mServerClientId;

        public Builder(GoogleSignInOptions options) {
            mScopes = new LinkedHashSet<>(options.mScopes);
            mServerClientId = options.mServerClientId;
        }

        public Builder requestProfile() {
            mScopes.add("profile");
            return this;
        }

        public Builder requestEmail() {
            mScopes.add("email");
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            mScopes.add(scope.getScopeUri());
            for (Scope s : more) {
                mScopes.add(s.getScopeUri());
            }
            return this;
        }

        /** Nothing here reads an id token. */
        public Builder requestIdToken(String serverClientId) {
            // The id is dropped, whereas the real builder makes sign-in also return an ID token
            // for that server client.
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            mServerClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new ArrayList<>(mScopes), mServerClientId);
        }
    }
}
