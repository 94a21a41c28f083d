/*
 * Launch screen that prepares app state and routes the user onward. onCreate applies the stored
 * night-mode choice, seeds the first-run question markers and a background worker, subscribes to
 * messaging topics once, and sends signed-out users to sign-in. For a signed-in user it fills
 * username, picture, email and uid from preferences or from the account, saves them, and posts a
 * delayed jump to the main or pre-registration screen through handler; go_homenow can cancel that
 * jump to skip the wait. The notification channel is created last, so the signed-out path returns
 * before reaching it.
 */
package com.zaltedex.dishari.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.profile.PreRegistrationActivity;
import com.zaltedex.dishari.profile.SignInActivity;
import com.zaltedex.dishari.service.MyServiceWorker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;

@SuppressLint({"HandlerLeak", "CustomSplashScreen"})
public class SplashActivity extends Activity {
    TextView splashText;

    SharedPreferences prefs;
    // handler and nextScreenTask are fields so that go_homenow can remove the pending jump before
    // it starts MainActivity itself.
    private Handler handler;
    private Runnable nextScreenTask;

    // Notification channels exist only from API 26 (O); older versions skip this step.
    private void createNotificationChannel() {
        // Create a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id comes from channel_id, the same resource NotificationClickActivity uses when
            // it builds its notifications.
            NotificationChannel channel = new NotificationChannel(getString(R.string.channel_id), name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            try {
                notificationManager.createNotificationChannel(channel);
            } catch (Exception e) {
            }
        }
    }


    String username,userPic,email,uid;

    // Writes into the app_name plus _prefs file, where NotificationClickActivity later reads uid.
    private void saveUserInfo(String username,String userPic,String email,String uid) {

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("username",username);
        editor.putString("userpic",userPic);
        editor.putString("email",email);
        editor.putString("uid",uid);
        editor.apply();

    }

    // An aggregate MAX always yields one row, so moveToFirst lands on it; the caller passes in the
    // database opened in onCreate.
    public int getMaxQuestionId(SQLiteDatabase qdb) {

        Cursor cu;
        cu = qdb.rawQuery("select MAX(_id) as maxidapp from questions", null);
        cu.moveToFirst();
        int maxid = cu.getInt(0);
        cu.close();
        return maxid;
    }

    public void go_homenow(View v) {
        // Removing the posted runnable first stops it from opening a second MainActivity after
        // this one.
        handler.removeCallbacks(nextScreenTask);
        Intent int_home = new Intent(SplashActivity.this, MainActivity.class);
        int_home.putExtra("saved_info","true");
        startActivity(int_home);
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Read before super.onCreate so the night mode is set before any views are created.
        SharedPreferences setPref = getApplicationContext().getSharedPreferences(getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);

        if (setPref.getBoolean("nightmode", false)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);
        splashText = findViewById(R.id.splashText);


        // Getting QuestionDB
        MyPersonalData myPersonalData = new MyPersonalData(this);
        SQLiteDatabase qdb = myPersonalData.getExternalDb();


        handler = new Handler();
        // MyPrefs is a separate file used only as a first-run marker: nameKey is absent until the
        // block below writes it.
        prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        if (!prefs.contains("nameKey")) {

            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("nameKey", getString(R.string.app_name) + "_prefs");

            // Both markers start at the local highest _id, so later NotificationClickActivity runs
            // compare against the database as it stood on first run.
            PreferenceManager.setLastQuestionId(getMaxQuestionId(qdb), getBaseContext());
            PreferenceManager.setLastQuestionNow(getMaxQuestionId(qdb), getBaseContext());

            editor.apply();

            // The one-time MyServiceWorker request is enqueued only on this first run.
            WorkRequest uploadWorkRequest =
                    new OneTimeWorkRequest.Builder(MyServiceWorker.class)
                            .build();

            WorkManager
                    .getInstance(getApplicationContext())
                    .enqueue(uploadWorkRequest);

        }

        // regId holds the no default only until this block has run once; writing an empty string
        // afterwards stops the subscriptions from repeating on later launches.
        if (setPref.getString("regId", "no").equals("no")) {
            FirebaseApp.initializeApp(getApplicationContext());

            // Subscribing all users to the common topic
            FirebaseMessaging.getInstance().subscribeToTopic(getResources().getString(R.string.allusers));

            // Topic per version code
            int versioncode= MyPersonalData.getVersionCode();

            String topic;
            // The topic is the allusers string with the version code appended; for example,
            // version code 42 gives the allusers value followed by 42.
            topic=getResources().getString(R.string.allusers)+versioncode;
            FirebaseMessaging.getInstance().subscribeToTopic(topic);

            SharedPreferences.Editor editor = setPref.edit();
            editor.putString("regId", "");
            editor.apply();
        }


        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();

        // Without a signed-in account the activity finishes and returns early, which skips the
        // delayed routing and the channel creation.
        if (currentUser == null) {
            Intent j = new Intent(SplashActivity.this, SignInActivity.class);
            startActivity(j);
            finish();
            return;
        } else {

            // Get saved UserInformation
            username = setPref.getString("username", "no");
            // Each field keeps the stored value and falls back to the account only while the key
            // still holds the no default.
            if (username.equals("no")) {
                username = currentUser.getDisplayName();
            }
            userPic = setPref.getString("userpic", "no");
            if (userPic.equals("no")) {
                // An account without a photo (an email account) has no URL; it keeps an empty one.
                userPic = currentUser.getPhotoUrl() == null ? "" : currentUser.getPhotoUrl().toString();
            }
            email = setPref.getString("email", "no");
            if (email.equals("no")) {
                email = currentUser.getEmail();
            }
            uid = setPref.getString("uid", "no");
            if (uid.equals("no")) {
                uid = currentUser.getUid();
            }

            // Update SharedPreferences with most updated information
            saveUserInfo(username,userPic,email,uid);



            // Both done and nodone count as finished registration and lead to MainActivity after
            // 500 ms; any other value, including the no default, leads to pre-registration after
            // 3000 ms.
            if (setPref.getString("registrationinfo", "no").equals("done") || setPref.getString("registrationinfo", "no").equals("nodone")) {

                nextScreenTask = () -> {
                    Intent int_home = new Intent(SplashActivity.this, MainActivity.class);
                    int_home.putExtra("saved_info","true");
                    startActivity(int_home);
                    finish();
                };
                handler.postDelayed(nextScreenTask, 500);

            } else {

                nextScreenTask = () -> {
                    Intent int_pre_register = new Intent(SplashActivity.this, PreRegistrationActivity.class);
                    startActivity(int_pre_register);
                    finish();
                };
                handler.postDelayed(nextScreenTask, 3000);
            }
        }

        createNotificationChannel();
    }
}
