package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Play services' Google Sign-In (the real client needs Google Play services, which no
 * machine here has). The Google account on the device is set by the run (a test or the start
 * command) with setDeviceAccount; the app never makes one up. The sign-in intent is the account
 * picker: with one account on the device it picks that one, and its reply is the intent itself,
 * which the run hands back as the activity result.
 */
public class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private static String[] deviceAccount;

    /** Sets the Google account on this device: name, email and photo URL; null removes it. */
    public static synchronized void setDeviceAccount(String name, String email, String photoUrl) {
        deviceAccount = email == null ? null : new String[]{name, email, photoUrl};
    }

    public static class GoogleSignInApi {
        public Intent getSignInIntent(GoogleApiClient client) {
            Intent picker = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
            String[] account;
            synchronized (Auth.class) {
                account = deviceAccount;
            }
            // Without a device account the reply fails and no screen is shown, where Play services
            // opens its own sign-in screen.
            if (account != null) {
                picker.putExtra("name", account[0]).putExtra("email", account[1]).putExtra("picture", account[2]);
                picker.putExtra("clientId", ((GoogleSignInOptions) client.apiOptions).getServerClientId());
            }
            return picker;
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return GoogleSignInResult.fromPickerReply(data);
        }
    }
}
