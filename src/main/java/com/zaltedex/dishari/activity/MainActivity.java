/*
 * Shows the home screen: a grid of subjects read from the external SQLite database through
 * MyPersonalData, framed by a header with the user's greeting, picture and total quiz score, and
 * by a footer. onCreate reads the launch extra and stored preferences, saves the score total back
 * to preferences, builds one aggregated cursor row per subject and hands it to CategoryAdaptor,
 * which keeps it until onDestroy closes it. If the launch passes saved_info as "true" and a last
 * activity is stored, a share dialog is posted a second later; its button starts an Intent rebuilt
 * from the stored last-activity string. Back must be pressed twice within two seconds to leave.
 */
package com.zaltedex.dishari.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zaltedex.dishari.R;
import com.zaltedex.dishari.adapter.CategoryAdaptor;
import com.zaltedex.dishari.alerts.AlertListActivity;
import com.zaltedex.dishari.onlinetest.TestsAllActivity;
import com.zaltedex.dishari.profile.ProfileActivity;
import com.zaltedex.dishari.quiz.PreQuizQuestionActivity;
import com.zaltedex.dishari.videonew.VideoNewActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

public class MainActivity extends AppCompatActivity {
    private SQLiteDatabase database;
    Boolean networkAvailable = false;
    /**
     * Set by the first back press and cleared by exitRunnable two seconds later; a second press
     * while it is true leaves the screen.
     */
    private boolean exitPending = false;
    private Handler exitHandler = new Handler();
    GridViewWithHeaderAndFooter gridView;
    String userName, userPic, savedInfo, lastActivity, registrationInfo;
    ImageView userImage;
    MyPersonalData personalData;

    @Override
    public void onBackPressed() {

        if (exitPending) {
            // The pending reset is removed so it cannot run after the screen has gone.
            exitHandler.removeCallbacks(exitRunnable);
            exitHandler = null;
            super.onBackPressed();
        } else {
            exitPending = true;
            Toast.makeText(this, "Press again to exit !", Toast.LENGTH_SHORT).show();

            exitHandler.postDelayed(exitRunnable, 2000);


        }

    }

    private final Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            exitPending = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        personalData = new MyPersonalData(this);
        database = personalData.getExternalDb();

        networkAvailable = personalData.isNetworkAvailable();


        // saved_info defaults to "false" when the launching Intent lacks it, so the share dialog
        // is only scheduled when a caller passes "true".
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && getIntent().hasExtra("saved_info"))
            savedInfo = bundle.getString("saved_info");
        else savedInfo = "false";

        // Must come after the savedInfo assignment, because resumeLastActivity tests it.
        resumeLastActivity();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);

        // "no" marks a missing key; an empty or missing username falls back to the older "name"
        // entry.
        userName = prefs.getString("username", "no");
        userPic = prefs.getString("userpic", "no");
        registrationInfo = prefs.getString("registrationinfo", "no");
        String oldName = prefs.getString("name", "no");


        String userId = new MyPersonalData(this).getPref("uid");
        personalData.doNothing(userId);

        if (userName.equals("no") || userName.equals(""))
            userName = oldName;


        // SUM over an empty quizscore table gives NULL, which getInt reads as 0, so a new user's
        // header shows 0.
        Cursor c1 = database.rawQuery("SELECT SUM(score) FROM quizscore", null);
        c1.moveToFirst();
        int numScore = c1.getInt(0);
        c1.close();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("totalscore", numScore);
        editor.apply();

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflated without a parent because the grid attaches header and footer itself.
        View footerView = layoutInflater.inflate(R.layout.base_footer_view, null, false);
        View headerView = layoutInflater.inflate(R.layout.base_header_view, null, false);


        TextView greetUser = headerView.findViewById(R.id.greetuser);
        TextView totalScore = headerView.findViewById(R.id.totalScore);

        userImage = headerView.findViewById(R.id.userimage);


        greetUser.setText(getString(R.string.hello_greet_user, userName));
        totalScore.setText(getString(R.string.number_score, numScore));


        // userPic may be the "no" marker when nothing is stored; the silhouette placeholder shows
        // while the image loads.
        Glide.with(this).load(userPic).apply(RequestOptions
                .circleCropTransform()).apply(RequestOptions.placeholderOf(R.drawable.ic_silhouette)).into(userImage);


        gridView = findViewById(R.id.gridView);
        int colNum = getResources().getInteger(R.integer.numquiz_in_category);
        // Questions whose id is above this stored id are counted as new in the query below.
        int lastQid = PreferenceManager.getLastQuestionId(getBaseContext());
        // Gives one row per subject in subjectorder: img falls back to 'abc', TotalQu counts
        // questions across its categories, NewQu counts those above lastQid, scoring sums its quiz
        // scores, and totalquizzes adds each category's question count divided by colNum using
        // integer division. With colNum 20, categories of 45 and 19 questions give 2 + 0 = 2
        // quizzes.
        Cursor c = database.rawQuery("SELECT *, coalesce(subjects._img, 'abc') as img," +
                " subjects.subjectname AS catname, coalesce(catquizcount.tq, 0) AS totalquizzes," +
                " COUNT(questions._id) AS TotalQu, coalesce(NewQua,0) AS NewQu," +
                " sc AS scoring  FROM subjects LEFT JOIN category ON (category.subjectid=subjects._id) " +
                "LEFT JOIN questions  ON (category._id=questions.catid) " +


                " LEFT JOIN (SELECT subjects._id AS subnew, COUNT(questions._id) AS NewQua from questions" +
                " INNER JOIN category ON (questions.catid=category._id) " +
                "  INNER JOIN subjects ON subjects._id=category.subjectid" +
                " where questions._id>" + lastQid + "" +
                "   GROUP BY subjects._id) AS newtab " +
                "  ON (subjects._id=newtab.subnew)" +


                " LEFT JOIN (SELECT  category.subjectid AS cat, SUM(score) AS sc" +
                " FROM quizscore INNER JOIN category ON category._id=quizscore.catid " +
                "GROUP BY category.subjectid) AS quizscorea ON (quizscorea.cat=subjects._id) " +
                " LEFT JOIN (SELECT category.subjectid AS catsub, SUM(coalesce(catwisequcount.tquiz,'0')) AS tq" +


                " FROM category LEFT JOIN" +
                " (SELECT category._id AS cid, coalesce(COUNT(questions._id),0)/" + colNum + " AS tquiz " +
                "FROM questions LEFT JOIN category ON " +
                "category._id=questions.catid GROUP BY category._id) AS catwisequcount" +
                " ON catwisequcount.cid=category._id GROUP BY category.subjectid) " +
                "AS catquizcount ON catquizcount.catsub=subjects._id GROUP BY subjects._id " +
                " ORDER BY subjects.subjectorder", null);
        // The adapter keeps this cursor open while the grid shows it; onDestroy closes it.
        CategoryAdaptor sca = new CategoryAdaptor(this, R.layout.maincard, c, 0);


        gridView.addHeaderView(headerView);
        gridView.addFooterView(footerView);

        gridView.setAdapter(sca);

        // Clicks are routed to openSubject with the grid's own position.
        gridView.setOnItemClickListener((parent, view, position, id) -> openSubject(parent, view, position, id));


    }

    public void resumeLastActivity() {


        // A null or empty stored value both become "", which suppresses the dialog below.
        lastActivity = personalData.getPref("lastactivity") == null || personalData.getPref("lastactivity").equals("") ? "" : personalData.getPref("lastactivity");


        if (!lastActivity.isEmpty() &&
                savedInfo != null && savedInfo.equals("true"))

            new Handler().postDelayed(() -> {
                // a screen left within the second has no window for the dialog
                if (!isFinishing()) showShareDialog();
            }, 1000);

    }

    @Override
    public void onDestroy() {
        ((CategoryAdaptor) gridView.getOriginalAdapter()).getCursor().close();
        super.onDestroy();

    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Parses "target#key_value,key_value_string": for example "prequiz#catid_5,title_Intro_string"
     * gives a PreQuizQuestionActivity Intent with int extra catid 5 and string extra title
     * "Intro". Any other target reopens MainActivity. A null or empty param returns a bare
     * MainActivity Intent and leaves the text view unchanged.
     */
    public Intent buildLastActivityIntent(String param, TextView last_activity_shot) {
        String[] lastActivityArray;
        Intent passedIntent = new Intent(this, MainActivity.class);


        if (param != null && !param.isEmpty()) {


            lastActivityArray = param.split("#");

            // Falls back to a fixed display name when lastactivityname is unset or empty.
            String appName = personalData.getPref("lastactivityname") == null || personalData.getPref("lastactivityname").equals("") ? "\u0926\u093f\u0936\u093e\u0930\u0940 \u090f\u092a" : personalData.getPref("lastactivityname");

            String goTo = lastActivityArray[0];

            if (goTo != null) {
                if (goTo.equals("prequiz")) {
                    passedIntent = new Intent(this, PreQuizQuestionActivity.class);


                } else passedIntent = new Intent(this, MainActivity.class);

                last_activity_shot.setText(personalData.htmlToSpanned(getResources().getString(R.string.last_activity_share, appName)));


                // With nothing after the '#', the Intent carries no extras.
                if (lastActivityArray.length > 1) {
                    String fetchParamsValue;
                    String[] fetchParams;
                    fetchParamsValue = lastActivityArray[1];
                    if (fetchParamsValue != null && !fetchParamsValue.equals("")) {
                        fetchParams = lastActivityArray[1].split(",");

                        // each entry is key_value or key_value_string
                        for (String currentFetch : fetchParams) {
                            // Neither keys nor values may contain '_' or ','; only a third part
                            // equal to "string" keeps the value as text.
                            String[] currentFetchPart = currentFetch.split("_");
                            String currentFetchKey = currentFetchPart[0];

                            // Each entry needs at least one underscore, and a value without the
                            // string suffix must parse as an integer, or parseInt throws
                            // NumberFormatException.
                            String currentFetchValue = currentFetchPart[1];
                            String dataType = currentFetchPart.length > 2 ? currentFetchPart[2] : "";
                            if (currentFetchPart.length > 2 && dataType != null && dataType.equals("string"))
                                passedIntent.putExtra(currentFetchKey, currentFetchValue);
                            else passedIntent.putExtra(currentFetchKey, Integer.parseInt(currentFetchValue));


                        }
                    }

                }
            }


        }
        return passedIntent;

    }


    private void showShareDialog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.ShareDialogTheme);

        // The sharelayout view is passed only for layout parameters; the inflated view is not
        // attached to it.
        View sharelayout = LayoutInflater.from(this).inflate(R.layout.dialog_share, findViewById(R.id.sharelayout), false);

        TextView last_activity_shot = sharelayout.findViewById(R.id.last_activity_shot);
        final Intent shareIntent = buildLastActivityIntent(lastActivity, last_activity_shot);
        View cancel_action = sharelayout.findViewById(R.id.cancel_action);

        // Tapping cancel_action launches the rebuilt Intent; the dialog is not dismissed in this
        // handler.
        cancel_action.setOnClickListener(view -> startActivity(shareIntent));


        dialog.setContentView(sharelayout);
        dialog.show();
    }

    private void openSubject(AdapterView<?> parent, View view, int position, long id) {


        // Only the first six positions open a subject; position n fetches the subject at rank n in
        // subjectorder, so position 2 gives OFFSET 2, the third subject.
        if (position < 6) {
            Intent i = new Intent(this, MainCategoryActivity.class);
            Cursor cur = database.rawQuery("SELECT * FROM subjects ORDER BY subjects.subjectorder LIMIT 1 OFFSET " + position, null);
            cur.moveToFirst();

            // LIMIT 1 yields at most one row; with none, MainCategoryActivity starts without a
            // subjectid extra.
            while (!cur.isAfterLast()) {
                int subjectId = cur.getInt(0);


                i.putExtra("subjectid", subjectId);
                cur.moveToNext();
            }
            cur.close();
            startActivity(i);

        }


    }


    public void goTests(View v) {
            Intent i = new Intent(this, TestsAllActivity.class);

            startActivity(i);
    }

    public void goVideos(View v) {
        Intent i = new Intent(this, VideoNewActivity.class);

        startActivity(i);
    }

    public void goRanks(View v) {
        Intent i = new Intent(this, LeaderboardActivity.class);

        startActivity(i);
    }

    public void goupdates(View v) {
        Intent i = new Intent(this, UpdateActivity.class);
        startActivity(i);
    }

    public void go_alert(View v) {


        Intent i = new Intent(this, AlertListActivity.class);
        startActivity(i);

    }

    public void go_apps(View v) {
        // Opens the publisher's store page through MyPersonalData.
        MyPersonalData.openPublisherPage(this, "example_dev");
    }

    public void go_profile(View v) {

        Intent i = new Intent(this, ProfileActivity.class);
        startActivity(i);


    }

    public void go_about(View v) {

        // While no registration info is stored, this reopens MainActivity instead of the about
        // screen.
        if (registrationInfo.equals("no")) {
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);

        } else {
            Intent i = new Intent(this, AboutActivity.class);
            startActivity(i);

        }

    }
}
