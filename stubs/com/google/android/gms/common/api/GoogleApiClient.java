package com.google.android.gms.common.api;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

/**
 * Stand-in for Play services' GoogleApiClient (Google sign-in stand-in): no Play services run
 * here, so the client only carries the sign-in options it was built with.
 */
public class GoogleApiClient {
    /** The options handed to addApi (the sign-in options). */
    public final Object apiOptions;

    private GoogleApiClient(Object apiOptions) {
        this.apiOptions = apiOptions;
    }

    public interface OnConnectionFailedListener extends com.google.android.gms.common.api.internal.OnConnectionFailedListener {
    }

    public static class Builder {
        private Object options;

        public Builder(Context context) {
        }

        /**
         * Does nothing; the listener is never called.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            // Only the last options given are kept.
            this.options = options;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(options);
        }
    }
}
