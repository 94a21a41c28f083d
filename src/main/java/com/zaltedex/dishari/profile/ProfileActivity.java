/*
 * Shows the signed-in user's profile, offers sound and night-mode switches, and routes menu items
 * and button clicks to other screens, a mail chooser or the publisher page. Profile values come
 * from the shared preferences file named after the app name plus "_prefs". Numeric ids stored
 * there are turned into district, class and college names by one SQL query on the colleges
 * database. Refreshing data downloads a JSON array of questions on a background thread, replaces
 * the questions table inside one transaction on the main thread, and then restarts the main
 * screen. Refreshing score enqueues a one-time WorkManager job and opens the main screen five
 * seconds later, using the network state that was read once in onCreate.
 */
package com.zaltedex.dishari.profile;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.AboutActivity;
import com.zaltedex.dishari.activity.LeaderboardActivity;
import com.zaltedex.dishari.activity.MainActivity;
import com.zaltedex.dishari.activity.MyPersonalData;
import com.zaltedex.dishari.activity.PreferenceManager;
import com.zaltedex.dishari.alerts.AlertListActivity;
import com.zaltedex.dishari.service.MyServiceScoreWorker;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    /**
     * Two separate MyPersonalData instances are built on this activity. statusData serves only the
     * network check, while personalData supplies the databases, night mode, sign-out,
     * notifications and the highest question id.
     */
    MyPersonalData statusData,personalData;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * hasInternet is set once in onCreate and never rechecked, so both refresh buttons act on that
     * snapshot. nightMode holds the result of applyNightMode and decides the starting state of the
     * night switch.
     */
    Boolean hasInternet = false, nightMode;
    /**
     * Both background tasks write this field from their worker threads and return it as their
     * result, so its value reflects whichever task wrote it last.
     */
    String responseText;
    /**
     * writeDatabase comes from getExternalDb and holds the questions table that a data refresh
     * rewrites. readDatabase comes from getCollegesDb and answers the profile lookups;
     * sendUnsentScoreAgain also reads quizscore from it.
     */
    private SQLiteDatabase writeDatabase;
    private SQLiteDatabase readDatabase;
    ProgressBar progressBar;
    /**
     * Set after each refresh attempt to the last question id stored in PreferenceManager, and
     * compared with the highest id in the questions table.
     */
    int dataVersion;
    String userName, userPicUrl;
    ImageView profileImage;
    Toolbar toolbar;

    /**
     * Removes every row of questions and swallows any error, so the caller cannot tell whether it
     * worked. During a refresh it runs on the same database as the open transaction, so the delete
     * is rolled back with a failed insert.
     */
    public void clearQuestions() {
        try {
            writeDatabase.delete("questions", null, null);
        } catch (Exception e) {
        }
    }

    public void openAbout() {
        final Intent intent = new Intent(this, AboutActivity.class);
        this.startActivity(intent);
    }

    public void openPlayStore() {
        MyPersonalData.openPublisherPage(this, "example_dev");
    }

    /**
     * NEW_TASK together with CLEAR_TASK removes the existing task's activities, so MainActivity
     * becomes the only screen and Back cannot return here. restartMain below starts the same
     * intent with the same flags.
     */
    public void returnToMain() {
        final Intent main = new Intent(this, MainActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(main);
    }

    public void restartMain() {
        final Intent main = new Intent(this, MainActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(main);
    }

    /**
     * Passes the extra "gonow" with the value "main" to RegisterActivity. go_profilea opens the
     * same screen without that extra.
     */
    public void openRegister() {
        final Intent register = new Intent(this, RegisterActivity.class);
        register.putExtra("gonow", "main");
        this.startActivity(register);
    }

    public void openLeaderboard() {
        final Intent intent = new Intent(this, LeaderboardActivity.class);
        this.startActivity(intent);
    }

    public void openMain() {
        final Intent intent = new Intent(this, MainActivity.class);
        this.startActivity(intent);
    }

    /**
     * The message/rfc822 type limits the chooser to apps that handle mail. If no app can take the
     * intent, a toast replaces the ActivityNotFoundException. send_mail_now builds the identical
     * intent.
     */
    public void sendFeedbackMail() {
        final Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{this.getString(R.string.contact_mail)});
        email.putExtra(Intent.EXTRA_SUBJECT, "Feedback from " + getString(R.string.app_name));
        email.putExtra(Intent.EXTRA_TEXT, "Please write your feedback here.......");
        try {
            startActivity(Intent.createChooser(email, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The go_ methods and send_mail_now take a single View, which is the public void signature
     * that a layout's onClick attribute needs in order to call them.
     */
    public void go_about(View view) {
        final Intent intent = new Intent(this, AboutActivity.class);
        this.startActivity(intent);
    }

    public void go_alert(View view) {
        final Intent intent = new Intent(this, AlertListActivity.class);
        this.startActivity(intent);
    }

    public void go_apps(View view) {
        MyPersonalData.openPublisherPage(this, "example_dev");
    }

    /**
     * Sign-out is left entirely to MyPersonalData. This activity does not navigate anywhere
     * afterwards.
     */
    public void go_logout(View view) {
        personalData.signOut();
    }

    public void go_profilea(View view) {
        final Intent register = new Intent(this, RegisterActivity.class);
        this.startActivity(register);
    }

    public void go_rank(View view) {
        openLeaderboard();
    }

    /**
     * Does nothing but show a toast when no network was found at onCreate. Otherwise it passes the
     * fixed question URL, with qid=0, as the task's only parameter and shows the progress bar;
     * onPreExecute shows it again.
     */
    public void go_refresh_data(View view) {
        if (hasInternet) {
            String[] allUrl = new String[1];
            String serverUrl = MyPersonalData.getServerUrl();
            String dataUrl = serverUrl + "v4/v4_arrayofquenc.php?categoryid=gahg&qid=0";
            allUrl[0] = dataUrl;
            new ProfileActivity.newQuestionAddingTask().execute(allUrl);
            progressBar.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Data Refreshing", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Need Internet!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The job is only enqueued, not awaited. The runnable posted on the toolbar opens MainActivity
     * after 5000 ms whether or not the upload has finished.
     */
    public void go_refresh_score(View view) {
        if (hasInternet) {
            OneTimeWorkRequest uploadWorkRequest =
                    new OneTimeWorkRequest.Builder(MyServiceScoreWorker.class)
                            .build();
            WorkManager.getInstance(getApplicationContext()).enqueue(uploadWorkRequest);
            Toast.makeText(this, "Score Refreshing", Toast.LENGTH_SHORT).show();
            toolbar.postDelayed(mainRunnable, 5000L);
        } else {
            Toast.makeText(this, "Need Internet!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * super finishes this activity first, and then returnToMain starts MainActivity in a fresh,
     * cleared task.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        returnToMain();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // personalData has to exist before night mode is applied and before the databases are
        // fetched below. applyNightMode runs before the layout is inflated.
        personalData = new MyPersonalData(this);
        nightMode = personalData.applyNightMode();
        // Private preferences file whose name is the app_name string plus "_prefs". The same file
        // is opened again before the switches are set up and inside sendUnsentScoreAgain.
        prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_profile);
        // Setup the toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        progressBar = findViewById(R.id.progress_bar);
        statusData = new MyPersonalData(this);
        hasInternet = statusData.isNetworkAvailable();
        writeDatabase = personalData.getExternalDb();
        readDatabase = personalData.getCollegesDb();


        TextView textUsername = findViewById(R.id.username);
        TextView textCollege = findViewById(R.id.college);
        TextView textClass = findViewById(R.id.classs);
        TextView textDist = findViewById(R.id.district);
        TextView textRegNo = findViewById(R.id.regno);
        TextView textPhone = findViewById(R.id.phone);
        TextView textScore = findViewById(R.id.score);
        // "no" marks a missing username or picture. A missing score shows as 0, and missing ids
        // default to "0".
        userName = prefs.getString("username", "no");

        userPicUrl = prefs.getString("userpic", "no");
        int totalScore = prefs.getInt("totalscore", 0);

        String userPhone = prefs.getString("phone", "----------");
        String storedName = prefs.getString("name", "no");
        String userDistrictId = prefs.getString("district", "0");
        String collegeId = prefs.getString("college", "0");
        String educationTypeId = prefs.getString("educationtype", "0");
        String classId = prefs.getString("classstudy", "0");
        String userRegNo = prefs.getString("regno", "---");

        // An empty id becomes 0; anything else goes through Integer.parseInt, so a non-numeric
        // stored value throws NumberFormatException out of onCreate. The district, education type
        // and class ids below follow the same rule.
        int collegeIndex;
        if (collegeId.equals("")){
            collegeIndex=0;
        }else{
            collegeIndex=Integer.parseInt(collegeId);
        }
        // The stored college value is a 1-based position among the colleges that share the user's
        // district and education type. For example, "3" gives OFFSET 2, which is the third
        // matching row. A value of 0 gives -1, which SQLite treats as an offset of zero.
        int collegeOffset = collegeIndex-1;
        int distId;
        if (userDistrictId.equals("")) {
            distId = 0;
        } else {
            distId = Integer.parseInt(userDistrictId);
        }
        int eduTypeId;
        if (educationTypeId.equals("")) {
            eduTypeId = 0;
        } else {
            eduTypeId = Integer.parseInt(educationTypeId);
        }
        int classIx;
        if (classId.equals("")) {
            classIx = 0;
        } else {
            classIx = Integer.parseInt(classId);
        }
        // A non-empty value means the user entered a college by hand. It is then shown directly,
        // and the college subquery is left out of the lookup.
        String otherPlaceName=prefs.getString("othercollege", "");

        profileImage = findViewById(R.id.prof_image);
        // Glide loads the picture asynchronously into a circular crop and shows ic_account until
        // the image is ready.
        Glide.with(this).load(userPicUrl)
                .apply(RequestOptions.circleCropTransform())
                .apply(RequestOptions.placeholderOf(R.drawable.ic_account))
                .into(profileImage);
        // Falls back to the stored full name when no username was saved or the saved one is empty.
        if (userName.equals("no") || userName.equals("")) {
            userName = storedName;
        }
        textUsername.setText(userName);
        textPhone.setText(userPhone);
        textRegNo.setText(userRegNo);
        textScore.setText(String.valueOf(totalScore));

        // Each scalar subquery yields NULL when its id has no match. Column 0 is the district, 1
        // the education type (not displayed), 2 the class and, only in the else branch, 3 the
        // college.
        Cursor curUserDist;
        if(!otherPlaceName.equals("")){
            curUserDist = readDatabase.rawQuery(
                    "SELECT " +
                            "(SELECT districts.district FROM districts WHERE districts._id=" + distId + ") AS udis, " +
                            "(SELECT educationtype.edutype FROM educationtype WHERE educationtype._id=" + eduTypeId + ") AS edutype, " +
                            " (SELECT classes.classname  FROM classes WHERE classes._id=" + classIx + ") AS uclass"
                    , null);
            textCollege.setText(otherPlaceName);
        }else{
            curUserDist = readDatabase.rawQuery(
                    "SELECT " +
                            "(SELECT districts.district FROM districts WHERE districts._id=" + distId + ") AS udis, " +
                            "(SELECT educationtype.edutype FROM educationtype WHERE educationtype._id=" + eduTypeId + ") AS edutype, " +
                            " (SELECT classes.classname  FROM classes WHERE classes._id=" + classIx + ") AS uclass,\n" +
                            "(SELECT coalesce(colleges.collegename,'') FROM colleges WHERE colleges.districtid=" + distId +
                            " AND colleges.eduid=" + eduTypeId + " LIMIT 1 OFFSET " + collegeOffset + ") AS ucolaa"
                    , null);
        }


        // A SELECT without a FROM clause returns exactly one row, so moving to the first row
        // always lands on data.
        curUserDist.moveToFirst();

        textDist.setText(curUserDist.getString(0));
        textClass.setText(curUserDist.getString(2));
        // Column 3 is read only when the query that includes it was run. It is also skipped when
        // the stored college value is the literal "no".
        if (otherPlaceName.equals("")) {
            if (!collegeId.equals("no")) {
                textCollege.setText(curUserDist.getString(3));
            }
        }
        curUserDist.close();
        // The label is hidden only when regno was saved as an empty string. A missing key yields
        // "---", so the label stays visible.
        if (userRegNo.equals("")) {
            TextView regNoLabel = findViewById(R.id.regnolabel);
            regNoLabel.setVisibility(View.GONE);
        }
        final SwitchMaterial swSound =  findViewById(R.id.sound_swt);
        final SwitchMaterial swNight =   findViewById(R.id.nite_swt);
        // Reopens the same preferences file. The single editor created here is shared by both
        // switch listeners.
        prefs = getApplicationContext().getSharedPreferences(getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        swSound.setChecked(prefs.getBoolean("sound", true));
        // The switches are given their starting state before any listener is attached, so these
        // setChecked calls do not trigger the toasts or the restart. The night setting is also
        // applied app-wide through AppCompatDelegate.
        if (nightMode) {
            swNight.setChecked(true);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            swNight.setChecked(false);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // Stores the sound choice under "sound", which was read above with a default of true, and
        // confirms it with a toast.
        swSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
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
        // Stores the choice under "nightmode", then finishes this activity and starts its own
        // intent again, with both transitions set to zero. The new instance runs onCreate, and
        // therefore applyNightMode, from scratch.
        swNight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    prefsEditor.putBoolean("nightmode", true);
                    prefsEditor.apply();
                    Toast.makeText(getApplicationContext(), "Night Mode", Toast.LENGTH_SHORT).show();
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


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * The Up button goes through returnToMain and clears the task instead of just finishing. Any
     * id not matched here is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            returnToMain();
            return true;
        }
        if (id == R.id.action_apps) {
            openPlayStore();
            return true;
        }
        if (id == R.id.action_register) {
            openRegister();
            return true;
        }
        if (id == R.id.action_about) {
            openAbout();
            return true;
        }
        if (id == R.id.action_feedback) {
            sendFeedbackMail();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void send_mail_now(View view) {
        final Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{this.getString(R.string.contact_mail)});
        email.putExtra(Intent.EXTRA_SUBJECT, "Feedback from " + getString(R.string.app_name));
        email.putExtra(Intent.EXTRA_TEXT, "Please write your feedback here.......");
        try {
            startActivity(Intent.createChooser(email, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posted from go_refresh_score. It opens MainActivity with default flags, so the new screen
     * sits on top of this one.
     */
    Runnable mainRunnable = new Runnable() {
        @Override
        public void run() {
            openMain();
        }
    };

    /**
     * Collects every quizscore row with status 0 and serialises columns 1 to 4 of each row as
     * comma-separated values ending in "##". A row of 5, 12, 3, 40 becomes "5,12,3,40##". The
     * collected text is sent together with the stored email, and the server's reply is shown in a
     * toast. All database and preference access goes through the profileActivity field.
     */
    class sendUnsentScoreAgain extends AsyncTask<String, Void, String> {
        ProfileActivity profileActivity;


        @Override
        protected String doInBackground(String... params) {
            try {
                Cursor cursor = profileActivity.readDatabase.rawQuery("SELECT * FROM quizscore WHERE status=0", null);
                cursor.moveToFirst();
                String scoreData = "";
                while (!cursor.isAfterLast()) {
                    scoreData = scoreData
                            + cursor.getInt(1) + "," + cursor.getInt(2) + ","
                            + cursor.getInt(3) + "," + cursor.getInt(4) + "##";
                    cursor.moveToNext();
                }
                cursor.close();
                SharedPreferences prefs = profileActivity.getApplicationContext().getSharedPreferences(profileActivity.getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
                String gmail = prefs.getString("email", "no");

                // Form-encoded body. The example row above is sent as
                // unsentscor=5%2C12%2C3%2C40%23%23&email=..., and the email defaults to "no" when
                // none is stored.
                String data = URLEncoder.encode("unsentscor", "UTF-8") + "=" + URLEncoder.encode(scoreData, "UTF-8");
                data += "&" + URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(gmail, "UTF-8");
                BufferedReader reader = null;
                // Cleared before the request, so a failed POST returns an empty string rather than
                // an earlier reply.
                profileActivity.responseText = "";
                try {
                    String serverUrl = MyPersonalData.getServerUrl();
                    String dataUrl = serverUrl + "v4/v30_unsent_score_api.php";
                    // Defined URL  where to send dataUrl
                    URL url = new URL(dataUrl);
                    // Send POST data request
                    URLConnection conn = url.openConnection();
                    // setDoOutput lets the body be written to the connection, which sends the
                    // request as an HTTP POST.
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();
                    // Get the server response
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // Read Server Response
                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    // Append Server Response To Content String
                    profileActivity.responseText = sb.toString();


                    reader.close();
                } catch (Exception ex) {
                } finally {
                    // The finally block closes the reader again and ignores any error from that
                    // close.
                    try {
                        reader.close();
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception e) {
            }

            // Returns the shared field, not a local value, so the toast shows whatever that field
            // holds when the task finishes.
            return profileActivity.responseText;
        }

        @Override
        protected void onPostExecute(String s) {
            Toast.makeText(profileActivity, "Data :" + s, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An inner, non-static task that reads and writes this activity's fields directly:
     * responseText, progressBar, writeDatabase, personalData and dataVersion.
     */
    class newQuestionAddingTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // The single URL that go_refresh_data passes in. The request sends no body, and the
            // whole reply is joined into one string with its line breaks removed.
            String dataUrl = params[0];
            try {
                URL url = new URL(dataUrl);
                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);
                // Get the server response
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // Read Server Response
                while ((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line);
                }
                // Append Server Response To Content String
                responseText = sb.toString();
            } catch (Exception ex) {
                responseText = null;
            }
            // responseText is a shared activity field; a failed fetch leaves null in it.
            return responseText;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String s) {
            JSONArray myJsonArray;
            JSONObject myJsonObject;
            SQLiteDatabase db = writeDatabase;
            int newData = 0;
            boolean refreshed = false;

            // The old rows are cleared and the new ones inserted inside one transaction, which is
            // marked successful only when all of them went in, so a failed refresh keeps the old.
            db.beginTransaction();

            try {
                myJsonArray = new JSONArray(s);
                clearQuestions();

                for (int i = 0; i < myJsonArray.length(); i++) {

                    // Every listed key is required. getString throws JSONException when a key is
                    // missing, which stops the loop and rolls back the rows already inserted.
                    myJsonObject = (JSONObject) myJsonArray.get(i);
                    String idfrmserver = myJsonObject.getString("id");
                    String qsfrmserver = myJsonObject.getString("question");
                    String o1frmserver = myJsonObject.getString("opta");
                    String o2frmserver = myJsonObject.getString("optb");
                    String o3frmserver = myJsonObject.getString("optc");
                    String o4frmserver = myJsonObject.getString("optd");
                    String ansfrmserver = myJsonObject.getString("ans");
                    String catidfrmserver = myJsonObject.getString("catid");
                    String explfrmserver = myJsonObject.getString("explanation");
                    String imgfrmserver = myJsonObject.getString("img");
                    String yourans = myJsonObject.getString("yourans");
                    ContentValues cv = new ContentValues();
                    // Each downloaded question is stored with status 0, and yourans is copied from
                    // the server.
                    cv.put("_id", idfrmserver);
                    cv.put("question", qsfrmserver);
                    cv.put("opta", o1frmserver);
                    cv.put("optb", o2frmserver);
                    cv.put("optc", o3frmserver);
                    cv.put("optd", o4frmserver);
                    cv.put("ans", ansfrmserver);
                    cv.put("catid", catidfrmserver);
                    cv.put("status", 0);
                    cv.put("explanation", explfrmserver);
                    cv.put("img", imgfrmserver);
                    cv.put("yourans", yourans);
                    // insertOrThrow throws on a constraint failure such as a duplicate _id. That
                    // ends the loop and rolls the refresh back.
                    db.insertOrThrow("questions", null, cv);
                    newData++;

                }
                // The transaction is marked successful only after every element has been inserted.
                // On any exception, newData is reset so that no notification is shown for a
                // refresh that was rolled back.
                db.setTransactionSuccessful();
                refreshed = true;
            } catch (Exception e) {
                newData = 0;
            } finally {

                // Runs on success and on failure alike. If the stored "now" id was 120 and the
                // table's highest id is 150, then 120 is saved as the last id and 150 as the new
                // "now". Nothing changes when the highest id is not greater than the stored one.
                dataVersion = PreferenceManager.getLastQuestionNow(getBaseContext());

                Toast.makeText(ProfileActivity.this, refreshed ? "UPDATED" : "Error! Try Later.", Toast.LENGTH_SHORT).show();
                int maxQuestionId = personalData.getMaxQuestionId();
                if (dataVersion < maxQuestionId) {
                    PreferenceManager.setLastQuestionId(dataVersion, getBaseContext());
                    PreferenceManager.setLastQuestionNow(maxQuestionId, getBaseContext());
                }
                if (newData > 0) {
                    personalData.showNotification("Project Dishari", "Project Dishari " + newData + "  Questions Updated", "", "", "");
                }
                // beginTransaction was called above and not yet ended, so this branch is taken.
                // endTransaction commits if the transaction was marked successful and rolls back
                // otherwise. In both branches the progress bar is then hidden and MainActivity is
                // restarted in a cleared task.
                if (db.inTransaction()) {
                    db.endTransaction();
                    progressBar.setVisibility(View.GONE);
                    restartMain();
                } else {
                    progressBar.setVisibility(View.GONE);
                    restartMain();
                }
            }
        }
    }

}
