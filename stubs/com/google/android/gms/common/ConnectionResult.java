package com.google.android.gms.common;

/** Stand-in for Play services' ConnectionResult (Google sign-in stand-in): a failed connection. */
public class ConnectionResult {
}
