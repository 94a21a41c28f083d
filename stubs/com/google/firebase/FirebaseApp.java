package com.google.firebase;

import android.content.Context;

/** Stand-in for Firebase's FirebaseApp (not served): there is no Firebase project to connect to. */
public class FirebaseApp {
    private static FirebaseApp instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        // Never null, unlike Firebase without configuration.
        if (instance == null) instance = new FirebaseApp();
        return instance;
    }
}
