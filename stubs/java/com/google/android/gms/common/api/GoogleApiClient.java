package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the Play services client. connect() completes on the main looper with onConnected
 * (the service is always there, so it never fails); an API that needs an account counts as
 * connected only while one is signed in.
 */
public class GoogleApiClient {
    public static final int SIGN_IN_MODE_OPTIONAL = 2;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context mCtx;
    private final Map<Api, Object> mApis;
    private final List<ConnectionCallbacks> mCallbacks;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private volatile boolean mConnecting;
    private volatile boolean mConnected;
    private final Runnable mConnect = new Runnable() {
        @Override
        public void run() {
            mConnecting = false;
            mConnected = true;
            for (ConnectionCallbacks callbacks : mCallbacks) {
                callbacks.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Builder builder) {
        mCtx = builder.mCtx;
        mApis = builder.mApis;
        mCallbacks = builder.mCallbacks;
    }

    public Context getContext() {
        return mCtx;
    }

    /** The options the API was added with (the sign-in part reads its own). */
    public Object getOptions(Api api) {
        return mApis.get(api);
    }

    public synchronized void connect(int signInMode) {
        // signInMode is ignored here, while the real client honours the sign-in mode it is given.
        if (!mConnected && !mConnecting) {
            mConnecting = true;
            mMain.post(mConnect);
        }
    }

    public synchronized void disconnect() {
        mMain.removeCallbacks(mConnect);
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public boolean hasConnectedApi(Api api) {
        return mConnected && mApis.containsKey(api)
                && (!api.mNeedsAccount || GoogleSignIn.getLastSignedInAccount(mCtx) != null);
    }

    public static final class Builder {
        private final Context mCtx;
        private final Map<Api, Object> mApis = new HashMap<>();
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

        public Builder(Context ctx) {
            mCtx = ctx;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /** Connecting never fails here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            return addApi(api, null);
        }

        public Builder addApi(Api api, Object options) {
            mApis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
