/*
 * Signs the user in with a Google account, swaps the Google ID token for a Firebase credential,
 * then registers the Firebase user's profile with a server and stores it in shared preferences.
 * Control runs from the button click to startGoogleSignIn, through onActivityResult,
 * firebaseAuthWithGoogle and onAuthComplete, into registerUser. From there the registration
 * observer calls handleRegistration, which greets the user, saves the profile and moves on to
 * PreRegistrationActivity. The progress bar and sign-in button are shared UI state: sign-in shows
 * the bar and disables the button, and several failure branches restore them. onCreate must run
 * first because it creates auth, googleApiClient and personalData, which the later steps use.
 */
package com.zaltedex.dishari.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.MyPersonalData;
import com.zaltedex.dishari.retrofitapi.RegisterViewModel;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.messaging.FirebaseMessaging;

public class SignInActivity extends AppCompatActivity implements OnConnectionFailedListener, View.OnClickListener {
    /**
     * Request code that links the intent started in startGoogleSignIn to the result checked in
     * onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    private FirebaseAuth auth;
    private SignInButton signInButton;
    private GoogleApiClient googleApiClient;
    /**
     * Profile values copied from the Firebase user in registerUser; showWelcomeAndContinue and
     * saveUserPrefs read them later, so they must be filled before the server reply arrives.
     */
    String userName;
    String photoUrl;
    String email;
    String userId;
    String messageToken;
    ProgressBar progressBar;
    MyPersonalData personalData;
    /**
     * Set once in onCreate from the network check, and used there to decide whether to show the
     * offline dialog.
     */
    Boolean isOnline = false;

    /**
     * The ID token exists only because onCreate requested it with requestIdToken. Passing the
     * activity to addOnCompleteListener scopes the callback to this activity's lifecycle.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        AuthCredential authCredential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        auth.signInWithCredential(authCredential).addOnCompleteListener(this, this::onAuthComplete);
    }

    /**
     * On success the flow continues to server registration; on failure the button is re-enabled so
     * the user can try again.
     */
    private void onAuthComplete(Task<AuthResult> task) {
        if (task.isSuccessful()) {
            registerUser();

        } else {
            signInButton.setEnabled(true);
            Toast.makeText(SignInActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Positive button of the offline dialog: it closes the dialog and then the activity, because
     * sign-in cannot go on without a network.
     */
    private void onConnectionDialogOk(DialogInterface dialog, int which) {

        dialog.cancel();
        finish();

    }

    /**
     * Runs when the server replies. The toast and navigation happen and prefs are saved whatever
     * the status or message is. Without a reply (null) the user may try again.
     */
    private void handleRegistration(RegistrationResponse response) {
        if (response == null) {
            progressBar.setVisibility(View.GONE);
            signInButton.setEnabled(true);
            Toast.makeText(SignInActivity.this, "Google Sign In Failed. Try Again.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Status and message are only handed to personalData.doNothing here; the message alone
        // then picks the toast shown in showWelcomeAndContinue.
        String status = response.getStatus(); String message = response.getMessage();
        personalData.doNothing(status + " " + message);
        showWelcomeAndContinue(message);
        // Saves the values registerUser copied from the Firebase user, not anything taken from the
        // server reply.
        saveUserPrefs(userName, email, photoUrl, userId);

        progressBar.setVisibility(View.GONE);
    }
    /**
     * Starts the Google account picker. Disabling the button while the result is pending stops a
     * second sign-in flow from being started.
     */
    private void startGoogleSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN, null);
        progressBar.setVisibility(View.VISIBLE);
        signInButton.setEnabled(false);
    }
    private void saveUserPrefs(String userName, String email, String photoUrl, String userId) {
        // The preference file name is the app_name1 string plus "_prefs", and it is private to the
        // app.
        SharedPreferences settings = getApplicationContext().getSharedPreferences(getString(R.string.app_name1) + "_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("name", userName);
        // The display name is stored under both "name" and "username".
        editor.putString("username", userName);
        editor.putString("userpic", photoUrl);
        editor.putString("email", email);
        editor.putString("uid", userId);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Known message codes are "a", "b" and "c"; "c" and any unknown value both give the welcome
     * toast. Every branch then opens PreRegistrationActivity and finishes this screen. For
     * example, message "b" shows "Error!" and still moves on.
     */
    public void showWelcomeAndContinue(String message) {
        if (message.equals("a")) {
            Toast.makeText(this, "Congrats " + userName + "!", Toast.LENGTH_SHORT).show();
        }
        else if (message.equals("b")){
            Toast.makeText(this, "Error!", Toast.LENGTH_SHORT).show();
        }
        else if (message.equals("c")){
            Toast.makeText(this, "Welcome " + userName + "!", Toast.LENGTH_SHORT).show();
        }
        else {Toast.makeText(this, "Welcome " + userName + "!", Toast.LENGTH_SHORT).show(); }


        startActivity(new Intent(SignInActivity.this, PreRegistrationActivity.class));
        finish();

    }

    public void registerUser() {
        // With no network the method returns without hiding the progress bar or re-enabling the
        // button.
        if(personalData.isNetworkAvailable()) {
            FirebaseUser firebaseUser= null;

            auth = FirebaseAuth.getInstance();

            firebaseUser = auth.getCurrentUser();




            // photoUrl is reset first so it stays empty when the photo is missing. An exception
            // inside the try keeps the fields assigned before it: with a null photo, name, email
            // and uid are set, photoUrl stays "" and messageToken is not updated.
            photoUrl = "";
            try{
                userName = firebaseUser.getDisplayName(); // Name
                email =  firebaseUser.getEmail(); // Email
                userId = firebaseUser.getUid(); // UID
                Uri photo = firebaseUser.getPhotoUrl(); // Photo
                photoUrl = photo.toString();
                // Task.getResult throws IllegalStateException if the token task has not yet
                // completed; the catch below absorbs it.
                messageToken = FirebaseMessaging.getInstance().getToken().getResult(); // Message Token
            } catch (Exception ex){

            }

            progressBar.setVisibility(View.VISIBLE);


            // Email, photo URL and uid are Base64-encoded by personalData before sending, while
            // the name is sent as is. Observing with this activity as owner means
            // handleRegistration is called for each response the registration returns.
            RegisterViewModel viewModel = new RegisterViewModel();
            viewModel.observeRegistration(userName,
                    personalData.encodeBase64(email), personalData.encodeBase64(photoUrl),
                    personalData.encodeBase64(userId)).observe(this, response -> handleRegistration(response));

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A failed result, including one where the user cancels the picker, restores the
            // button and hides the progress bar.
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                // Exceptions thrown while starting the Firebase sign-in are passed to
                // personalData.doNothing and are not rethrown.
                try{
                    firebaseAuthWithGoogle(account);

                }

                catch (Exception ex){
                    personalData.doNothing(ex.getMessage());
                }

            } else {
                progressBar.setVisibility(View.GONE);
                signInButton.setEnabled(true);
                Toast.makeText(SignInActivity.this, "Google Sign In Failed. Try Again.", Toast.LENGTH_SHORT).show();

            }
        }

    }

    @Override
    public void onClick(View v) {
        // Only the sign-in button is handled; clicks with any other id are ignored.
        switch (v.getId()) {
            case R.id.sign_in_button:
                startGoogleSignIn();
                break;

        }

    }

    /**
     * Called through enableAutoManage when the Google Play services connection fails; it
     * re-enables the button so the user can retry.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        signInButton.setEnabled(true);
        Toast.makeText(SignInActivity.this, "Google Play Services error.", Toast.LENGTH_SHORT).show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        auth = FirebaseAuth.getInstance();
        signInButton= findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(this);
        progressBar = findViewById(R.id.progressbar);

        // requestIdToken with the web client id makes the Google account carry the token used in
        // firebaseAuthWithGoogle; requestEmail adds the email address to the account.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // enableAutoManage connects and disconnects the client along with the activity lifecycle.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this::onConnectionFailed )
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // personalData is created here, and every later step that calls it depends on this line
        // running first.
        isOnline= (personalData = new MyPersonalData(this)).isNetworkAvailable();

        if (!isOnline) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Check Internet Connectivity!");
            builder.setCancelable(true);
            // The dialog can be cancelled, so Back dismisses it without calling finish, while OK
            // closes the activity.
            builder.setPositiveButton("OK", this::onConnectionDialogOk);

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

}
