package com.google.firebase.auth;

/** Stand-in for Firebase Auth's AuthCredential (not served): holds the Google ID token it was made from. */
public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
