package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for Firebase Auth (not served; it needs Google's servers). A credential made from the
 * Google sign-in stand-in's ID token signs that account in; the user id is derived from the email,
 * so the same account always gets the same uid. The signed-in user lasts until signOut, as on a
 * device.
 */
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    /**
     * Works without initializeApp, unlike Firebase.
     */
    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            // No signature or audience check, which Firebase does on a Google ID token.
            JSONObject token = new JSONObject(new String(Base64.decode(credential.idToken, Base64.NO_WRAP), StandardCharsets.UTF_8));
            String email = token.getString("email");
            String uid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
            currentUser = new FirebaseUser(uid, token.optString("name"), email, token.optString("picture"));
            return Task.forResult(new AuthResult(currentUser));
        } catch (Exception e) {
            return Task.forException(e);
        }
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
