package com.google.android.gms.auth.api.signin;

/** Stand-in for Play services' GoogleSignInAccount (Google sign-in stand-in). */
public class GoogleSignInAccount {
    /**
     * Only the ID token is held.
     */
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
