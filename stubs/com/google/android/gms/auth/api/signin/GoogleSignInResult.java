package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Play services' GoogleSignInResult (Google sign-in stand-in). The account picker's
 * reply carries the chosen account; the ID token for it is a Base64 JSON of that account and the
 * requested client id, which the Firebase Auth stand-in reads back.
 */
public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    private GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public static GoogleSignInResult fromPickerReply(Intent data) {
        // Without a requested client id this fails, while Play services signs in and leaves the ID
        // token null.
        if (data == null || data.getStringExtra("email") == null || data.getStringExtra("clientId") == null) {
            return new GoogleSignInResult(null);
        }
        try {
            JSONObject token = new JSONObject()
                    .put("aud", data.getStringExtra("clientId"))
                    .put("email", data.getStringExtra("email"))
                    .put("name", data.getStringExtra("name"))
                    .put("picture", data.getStringExtra("picture"));
            String idToken = Base64.encodeToString(token.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            return new GoogleSignInResult(new GoogleSignInAccount(idToken));
        } catch (Exception e) {
            return new GoogleSignInResult(null);
        }
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
