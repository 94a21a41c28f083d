package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.ConnectionResult;

/** Stand-in for Play services' OnConnectionFailedListener (Google sign-in stand-in). */
public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
}
