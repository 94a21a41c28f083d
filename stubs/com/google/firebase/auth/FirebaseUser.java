/*
 * Returns constructor-set fields; a null or empty photo string gives a null Uri.
 */
package com.google.firebase.auth;

import android.net.Uri;

/** Stand-in for Firebase Auth's FirebaseUser (not served): the account that signed in. */
public class FirebaseUser {
    private final String uid, displayName, email, photoUrl;

    FirebaseUser(String uid, String displayName, String email, String photoUrl) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null || photoUrl.isEmpty() ? null : Uri.parse(photoUrl);
    }
}
