/*
 * Shows the user's profile and settings. The values come from shared preferences and from the
 * local questions database. onCreate reads stored ids and turns them into district, class and
 * college names with one scalar query. It then wires sound and night-mode switches that write back
 * to the preferences, and starts the interstitial ad and screen tracking. Click handlers open
 * other activities or start the score service. One handler runs QuestionSyncTask, which downloads
 * a JSON array of questions, replaces the questions table in one transaction, then reopens
 * MainActivity in a cleared task. Connectivity is checked once in onCreate and kept for every
 * later handler.
 */
package com.zaltedex.dishari.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import b.a.k.c_2;
import b.a.k.e_2;
import c.b.a.b_2;
import c.b.a.r.f_2;
import c.f.b.b.a.d_2;
import c.f.b.b.a.j;
import c.f.b.b.a.l;
import c.f.b.b.b.i;
import common.quiz.app.data.DatabaseHelper;
import common.quiz.app.util.ConnectionChecker;
import common.quiz.app.util.VersionStore;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.alerts.AlertListActivity;
import com.zaltedex.dishari.dbhelper.AppController;
import com.zaltedex.dishari.service.MyServiceScore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Profile and settings screen. Most fields are set in onCreate and then shared by the click
 * handlers, the switch listeners and QuestionSyncTask.
 */
public class ProfileActivity extends c_2 {
    public ImageView imageView;
    /**
     * Both database names are read once, when the class loads, and used by every instance.
     */
    public static final String questionsDbName = ConnectionChecker.getQuestionsDbName();
    public static final String userDbName = ConnectionChecker.getUserDbName();
    public String userName;
    /**
     * Set once in onCreate and never rechecked, so a connection lost after the screen opened still
     * passes the checks in gorefreshdata and gorefreshscore.
     */
    public Boolean hasInternet = false;
    public String userPicUrl;
    public Toolbar toolbar;
    public j interstitialAd;
    /**
     * Posted by gorefreshscore to run 5000 ms later. Unlike goHome, it opens MainActivity without
     * clearing the back stack.
     */
    public Runnable returnToMainTask = new Runnable() {
        @Override
        public void run() {
            openMainActivity();
        }
    };
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    public DatabaseHelper questionsHelper;
    public DatabaseHelper userHelper;
    public SQLiteDatabase questionsDatabase;
    public SQLiteDatabase userDatabase;

    public ProgressBar progressBar;
    public ConnectionChecker networkHelper;
    /**
     * Written on the background thread by doInBackground and handed to onPostExecute as its return
     * value.
     */
    public String fetchedData;
    public int storedVersion;
    /**
     * A second ConnectionChecker, separate from networkHelper. It supplies the night-mode flag,
     * the database version and the sync notification.
     */
    public ConnectionChecker notifier;
    public Boolean nightModeEnabled;
    public i tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notifier = new ConnectionChecker(this);
        nightModeEnabled = notifier.isNightModeEnabled();
        // Every profile value below comes from this preference file, named after the app_name
        // string with "_prefs" added.
        prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.app_name) + "_prefs", MODE_PRIVATE);
        setContentView(R.layout.simpleprofile);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);
        if (k() != null) {
            k().d(true);
        }
        progressBar = findViewById(R.id.pbar);
        networkHelper = new ConnectionChecker(this);
        hasInternet = networkHelper.hasInternetConnection();
        questionsHelper = new DatabaseHelper(this, questionsDbName);
        userHelper = new DatabaseHelper(this, userDbName);
        questionsDatabase = questionsHelper.openDatabase();
        userDatabase = userHelper.openDatabase();

        TextView uname1 = findViewById(R.id.uname);
        TextView ucol = (TextView) findViewById(R.id.ucol);
        TextView urclass = (TextView) findViewById(R.id.urclass);
        TextView udist = (TextView) findViewById(R.id.udist);
        TextView uenrol = (TextView) (findViewById(R.id.uenrol));
        TextView uphone = findViewById(R.id.uphone);
        TextView ulevel = findViewById(R.id.uscore);
        userName = prefs.getString("username", "no");
        userPicUrl = prefs.getString("userpic", "no");
        int finalScore = prefs.getInt("totalscore", 0);
        String uuphone = prefs.getString("phone", "----------");
        String uuname = prefs.getString("name", "no");
        // District, college, education type and class are stored as numeric strings. An empty
        // string becomes 0 below; any other non-numeric text makes Integer.parseInt throw and ends
        // onCreate.
        String districtid = prefs.getString("district", "0");
        String collegenamep = prefs.getString("college", "0");

        String eduid = prefs.getString("educationtype", "0");
        String classypge = prefs.getString("classstudy", "0");
        String uregno = prefs.getString("regno", "---");
        int collegepos;
        int dist = 0;
        int edut = 0;
        if (collegenamep.equals("")) {
            collegepos = 0;
        } else {
            collegepos = Integer.parseInt(collegenamep);
        }
        // stored college value is 1-based, the query offset is 0-based
        collegepos--;

        if (districtid.equals("")) {
            dist = 0;
        } else {
            dist = Integer.parseInt(districtid);
        }

        if (eduid.equals("")) {
            edut = 0;
        } else {
            edut = Integer.parseInt(eduid);
        }

        int clss;
        if (classypge.equals("")) {
            clss = 0;
        } else {
            clss = Integer.parseInt(classypge);
        }
        // A non-empty value means the college name was typed in by hand. It is shown as is, and
        // the college lookup by position is skipped.
        String college = prefs.getString("othercollege", "");

        Log.d("MIK", "Dist : " + dist + "Col : " + collegenamep + " Othercol: " + college + "Colpos : " + collegepos + " Edutype : " + edut);

        imageView = findViewById(R.id.profile_image);
        b_2
                .a(this)
                .a(userPicUrl)
                .a(f_2.O())
                .a(f_2.c(R.drawable.user))
                .a(imageView);

        // Falls back to the "name" preference when "username" is missing (default "no") or empty.
        if (userName.equals("no") || userName.equals("")) {
            userName = uuname;
        }

        uname1.setText(userName);
        uphone.setText(uuphone);
        uenrol.setText(uregno);
        // Appending "" passes text. setText with a bare int would treat the score as a string
        // resource id.
        ulevel.setText(finalScore + "");

        Cursor cursor;
        questionsDatabase = new DatabaseHelper(this, questionsDbName).openDatabase();

        /*--------------------------------------College Manual---------------------------*/
        if (!college.equals("")) {
            // Every column is a scalar subquery, so the query always returns exactly one row and
            // moveToFirst succeeds. A column is null when no row matches its id. This cursor has
            // only three columns.
            cursor = questionsDatabase.rawQuery("SELECT (SELECT districts.district FROM districts WHERE districts._id=" + dist + ") AS udis," +
                    " (SELECT educationtype.edutype FROM educationtype WHERE educationtype._id=" + edut + ") AS edutype," +
                    "  (SELECT classes.classname  FROM classes WHERE classes._id=" + clss + ") AS uclass", null);
            cursor.moveToFirst();
            ucol.setText(college);
            Log.d("MIK", "Q1 RUN");

        } else {
            /*--------------------------------------College in List---------------------------*/
            cursor = questionsDatabase.rawQuery("SELECT (SELECT districts.district FROM districts WHERE districts._id=" + dist + ") AS udis," +
                    " (SELECT educationtype.edutype FROM educationtype WHERE educationtype._id=" + edut + ") AS edutype," +
                    "  (SELECT classes.classname  FROM classes WHERE classes._id=" + clss + ") AS uclass,\n" +
                    "(SELECT coalesce(colleges.collegename,'') FROM colleges WHERE colleges.districtid=" + dist +
                    " AND colleges.eduid=" + edut +
                    " LIMIT 1 OFFSET " + collegepos + ") AS ucolaa", null);
            // The fourth column picks a college by position. A stored college of "3" gives
            // collegepos 2, so OFFSET 2 returns the third college with this district and education
            // type. The column is null if no college sits at that offset.
            cursor.moveToFirst();
        }
        // Column 0 is the district name. It may be null, which leaves the view empty.
        udist.setText(cursor.getString(0));

        // Column 1, the education type, is queried but not displayed.
        urclass.setText(cursor.getString(2));
        // Only the list query has column 3. Testing college for emptiness means the three-column
        // cursor is never read at index 3.
        if (college.equals("") && !collegenamep.equals("no")) {
            ucol.setText(cursor.getString(3));
        }
        cursor.close();

        // The enrolment row is hidden only for an empty stored value. A missing key keeps the
        // "---" default and stays visible.
        if (uregno.equals("")) {
            ((TextView) findViewById(R.id.enro)).setVisibility(View.GONE);
        }

        /*
         *---------------------Sound and NightMode switches---------------------------
         */
        Switch mySwitch = (Switch) findViewById(R.id.switch1);
        Switch mySwitch2 = (Switch) findViewById(R.id.switch2);

        /*
         *--------------- Shared Preference ------------------------------
         */
        prefs = getApplicationContext().getSharedPreferences(getString(R.string.app_name) + "_prefs", MODE_PRIVATE);

        /*
         *--------------- editor ------------------------------
         */
        prefsEditor = prefs.edit();
        // Sound counts as on until the user turns it off.
        Boolean issound = prefs.getBoolean("sound", true);

        if (issound) {
            mySwitch.setChecked(true);
        } else {
            mySwitch.setChecked(false);
        }

        // Both switches are set before their listeners are attached. This keeps the initial state
        // from firing a toast and, for night mode, from restarting the activity in a loop.
        if (nightModeEnabled) {
            mySwitch2.setChecked(true);
            e_2.d(2);
        } else {
            mySwitch2.setChecked(false);
            e_2.d(1);
        }
        /*
         *--------------------Onchange of Sound Setting--------------------------
         */
        mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both listeners share the single prefsEditor. apply writes asynchronously, so the
                // toast can show before the value reaches disk.
                if (isChecked) {

                    prefsEditor.putBoolean("sound", true);
                    prefsEditor.apply();
                    Toast.makeText(getApplicationContext(), "Enabled", Toast.LENGTH_SHORT).show();
                } else {
                    prefsEditor.putBoolean("sound", false);
                    prefsEditor.apply();
                    Toast.makeText(getApplicationContext(), "Disabled", Toast.LENGTH_SHORT).show();
                }
            }
        });

        /*
         *-------------------- Onchange of NightModeSettings--------------------------
         */
        mySwitch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    prefsEditor.putBoolean("nightmode", true);
                    prefsEditor.apply();
                    Toast.makeText(getApplicationContext(), "Night Mode", Toast.LENGTH_SHORT).show();
                    // The activity finishes and restarts from its own intent with zero-length
                    // transitions. The new onCreate rereads night mode through notifier and sets
                    // the switch and theme again.
                    finish();
                    overridePendingTransition(0, 0);
                    startActivity(getIntent());
                    overridePendingTransition(0, 0);
                } else {
                    prefsEditor.putBoolean("nightmode", false);
                    prefsEditor.apply();
                    Toast.makeText(getApplicationContext(), "Day Mode", Toast.LENGTH_SHORT).show();
                    finish();
                    overridePendingTransition(0, 0);
                    startActivity(getIntent());
                    overridePendingTransition(0, 0);
                }
            }
        });

        // Initialize the Mobile Ads SDK.
        l.a(ProfileActivity.this, getString(R.string.appID));
        // Create the InterstitialAd and set the adUnitId.
        interstitialAd = new j(this);
        interstitialAd.a(getString(R.string.int_ad_unit_id));
        // Create ad request.
        d_2 adRequest = new d_2.a_2().a();

        // Begin loading ad.
        interstitialAd.a(adRequest);
        interstitialAd.a(new c.f.b.b.a.b_2() {
            @Override
            public void a() {
                showLeaderboard();
            }
        });


        // Tracking runs only when online at creation. Otherwise tracker stays null.
        if (hasInternet) {
            // Record screen view

            AppController application = (AppController) getApplication();
            // The cast requires the application object to be an AppController; any other type
            // throws ClassCastException here.
            tracker = application.getTracker();
            tracker.f(ProfileActivity.class.getSimpleName() + "");
            tracker.a(new c.f.b.b.b.f_2().a());

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Opens RegisterActivity without the "gonow" extra that openProfileEditor adds.
     */
    public void goprofilea(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    public void gorefreshdata(View view) {
        if (hasInternet) {
            String base_ip = ConnectionChecker.getBaseUrl();
            // The category and question id parameters are fixed, so every refresh asks for the
            // same data set.
            String url = base_ip + "v4/v4_arrayofquenc.php?categoryid=gahg&qid=0";
            // The task shows the progress bar itself in onPreExecute. The line below only repeats
            // that. The bar is hidden again in onPostExecute.
            new ProfileActivity.QuestionSyncTask().execute(url);
            progressBar.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Data Refreshing", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Need Internet!", Toast.LENGTH_SHORT).show();
        }
    }

    public void gorefreshscore(View view) {
        if (hasInternet) {

            Intent mServiceIntent = new Intent(this, MyServiceScore.class);
            startService(mServiceIntent);
            Toast.makeText(this, "Score Refreshing", Toast.LENGTH_SHORT).show();
            // The toolbar is used only as a handler to post returnToMainTask on the main thread
            // after five seconds. The score service is not waited for.
            toolbar.postDelayed(returnToMainTask, 5000);
        } else {
            Toast.makeText(this, "Need Internet!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Goes through showLeaderboard, so whether LeaderboardActivity opens depends on the
     * interstitialAd check there.
     */
    public void gorank(View view) {
        showLeaderboard();
    }

    public void goabout(View view) {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    public void goalert(View view) {
        Intent intent = new Intent(this, AlertListActivity.class);
        startActivity(intent);
    }

    public void goapps(View view) {
        getPackageName();
        try {
            // Tries the store app first. If no app handles that scheme, the catch opens the
            // store's web page in a browser instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:example_publisher")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=example_publisher")));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.profile:
                openProfileEditor();
                return true;
            case R.id.contact:
                sendFeedbackEmail();
                return true;
            case R.id.apps:
                openMarketApps();
                return true;
            case R.id.about:
                openAboutScreen();
                return true;
            // The up arrow enabled in onCreate goes through goHome, the same as the back button.
            case android.R.id.home:
                goHome();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void openAboutScreen() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Needs an app that handles the market scheme. Unlike goapps, there is no web fallback here.
     */
    public void openMarketApps() {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("market://search?q=pub:example_publisher"));
        startActivity(marketIntent);

    }

    /* *******************************************************************************
     * ******************  Back Button Handle
     ***************************************************************
     */
    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen. It starts MainActivity in a fresh, cleared
        // task.
        goHome();

    }

    /* *******************************************************************************
     * ******************  Go Home Now
     ***************************************************************
     */
    public void goHome() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, including this
        // one, before MainActivity starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Starts MainActivity with the same flags as goHome. QuestionSyncTask calls it when a sync
     * ends.
     */
    public void restartMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /* *******************************************************************************
     * ******************  Go To Profile Editor Act
     ***************************************************************
     */
    public void openProfileEditor() {
        Intent intent = new Intent(this, RegisterActivity.class);
        // The only difference from goprofilea is this "gonow" extra.
        intent.putExtra("gonow", "main");
        startActivity(intent);
    }

    /* *******************************************************************************
     * ******************  Send Mail
     ***************************************************************
     */
    public void sendmailnow(View view) {
        Intent contactIntent = new Intent(Intent.ACTION_SEND);
        // The rfc822 type narrows the chooser to apps that handle email. If none is installed, the
        // chooser start throws and the toast below is shown.
        contactIntent.setType("message/rfc822");
        contactIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                getString(R.string.email)
        });
        contactIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback from " + getString(R.string.app_name));
        contactIntent.putExtra(Intent.EXTRA_TEXT, "Please write your feedback here.......");
        try {

            startActivity(Intent.createChooser(contactIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {

            Toast.makeText(ProfileActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds the same email intent as sendmailnow and is used from the options menu rather than a
     * view click.
     */
    public void sendFeedbackEmail() {

        Intent contactIntent = new Intent(Intent.ACTION_SEND);
        contactIntent.setType("message/rfc822");
        contactIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                getString(R.string.email)
        });
        contactIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback from " + getString(R.string.app_name));
        contactIntent.putExtra(Intent.EXTRA_TEXT, "Please write your feedback here.......");
        try {

            startActivity(Intent.createChooser(contactIntent, "Send mail..."));

        } catch (android.content.ActivityNotFoundException ex) {

            Toast.makeText(ProfileActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * If interstitialAd reports true, it takes the ad branch and does not open the leaderboard
     * here. Otherwise LeaderboardActivity opens directly.
     */
    public void showLeaderboard() {
        if (interstitialAd.b()) {
            interstitialAd.c();
        } else {
            Intent intent = new Intent(this, LeaderboardActivity.class);
            startActivity(intent);
        }
    }

    public void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    // Clear Table Question

    public void clearQuestions() {
        try {
            // Runs inside the sync's transaction, on the database the questions are inserted into.
            // Any failure of the delete is ignored, so the sync goes on either way.
            questionsDatabase.delete("questions", null, null);
        } catch (Exception e) {

        }
    }

    /**
     * Lets the inner task reach the field through the activity. It returns whatever
     * questionsDatabase holds at call time, which is the database opened by the second helper in
     * onCreate.
     */
    public static SQLiteDatabase getDatabase(ProfileActivity activity) {
        return activity.questionsDatabase;
    }

    /**
     * A non-static inner class: it reads and writes the activity's fields. onPreExecute and
     * onPostExecute run on the main thread, doInBackground on a worker thread.
     */
    public class QuestionSyncTask extends AsyncTask<String, Void, String> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(String... params) {
            URL url;
            String urll = params[0];

            try {
                url = new URL(urll);
                Log.d("MIK Link", urll);
                URLConnection conn = url.openConnection();

                conn.setDoOutput(true);

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuilder sb = new StringBuilder();
                String line = null;

                // readLine strips line breaks, so a response spread over several lines is joined
                // into one string. This is harmless for JSON.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                fetchedData = sb.toString();

            } catch (Exception e) {
                fetchedData = null;
            }
            // After a failure this returns null, not a previous response kept in the field.
            return fetchedData;
        }

        @Override
        public void onPostExecute(String us) {
            // count tracks rows inserted for the notification. synced becomes true only once the
            // transaction is marked successful.
            int count = 0;
            boolean synced = false;
            // The transaction starts before the try, so the finally block can always end it,
            // whatever fails inside.
            getDatabase(ProfileActivity.this)
                    .beginTransaction();
            try {

                // A null response from a failed download, or text that is not a JSON array, throws
                // here. That happens before clearQuestions, so the old questions are never
                // touched.
                JSONArray collegesArray = new JSONArray(us);
                clearQuestions();
                // Every record must have all eleven keys, or getString throws JSONException. The
                // first bad record ends the loop and rolls the sync back.
                for (int i = 0; i < collegesArray.length(); ++i) {
                    // An element that is not a JSON object throws ClassCastException, which the
                    // catch handles like any other failure.
                    JSONObject rec = (JSONObject) collegesArray.get(i);
                    String id = rec.getString("id");
                    String question = rec.getString("question");
                    String opta = rec.getString("opta");
                    String optb = rec.getString("optb");
                    String optc = rec.getString("optc");
                    String optd = rec.getString("optd");
                    String ans = rec.getString("ans");
                    String catid = rec.getString("catid");
                    String Explanation = rec.getString("explanation");
                    String img = rec.getString("img");
                    String uans = rec.getString("yourans");
                    ContentValues values = new ContentValues();
                    // _id comes from the server. insertOrThrow throws on an id already in the
                    // table, which also ends the loop and rolls the sync back.
                    values.put("_id", id);
                    values.put("question", question);
                    values.put("opta", opta);
                    values.put("optb", optb);
                    values.put("optc", optc);
                    values.put("optd", optd);
                    values.put("ans", ans);
                    values.put("catid", catid);
                    // Every synced row starts with status 0, whatever the server sent.
                    values.put("status", 0);
                    values.put("explanation", Explanation);
                    values.put("img", img);
                    values.put("yourans", uans);
                    getDatabase(ProfileActivity.this)
                            .insertOrThrow("questions", null, values);
                    count++;
                    Log.d("MIK ASYNC Add: ", "Try - " + i);
                }
                // only a whole sync is committed
                getDatabase(ProfileActivity.this)
                        .setTransactionSuccessful();
                synced = true;
            } catch (Exception ie) {
                // A failed sync is rolled back, so no rows remain and the notification below is
                // skipped.
                count = 0;
                Log.d("MIK  Exception", String.valueOf(ie.getMessage()));
            } finally {
                // Runs on success and on failure, after the transaction outcome is known but
                // before it is ended.
                storedVersion = VersionStore.readVersion(getBaseContext());
                Toast.makeText(ProfileActivity.this, synced ? "UPDATED" : "Error! Try Later.", Toast.LENGTH_SHORT).show();

                int dbVersion = notifier.getDbVersion(getDatabase(ProfileActivity.this));
                // update stored version
                if (storedVersion < dbVersion) {
                    VersionStore.writeVersion(storedVersion, getBaseContext());
                    VersionStore.readVersion(dbVersion, getBaseContext());
                }
                // The notification shows how many rows went in. No rows means no notification.
                if (count > 0) {
                    notifier.sendNotification("Project Dishari", "Project Dishari " + count + "  Questions Updated", "", "", "");
                }
                // This is always true here because beginTransaction ran before the try.
                // endTransaction commits if setTransactionSuccessful was reached; otherwise it
                // rolls back and restores the rows the delete removed.
                if (getDatabase(ProfileActivity.this).inTransaction()) {
                    getDatabase(ProfileActivity.this)
                            .endTransaction();
                    progressBar.setVisibility(View.GONE);
                    // restartMain clears the task, so the profile screen closes after every sync,
                    // successful or not.
                    restartMain();
                } else {
                    progressBar.setVisibility(View.GONE);
                    restartMain();
                }

            }

        }
    }

}
