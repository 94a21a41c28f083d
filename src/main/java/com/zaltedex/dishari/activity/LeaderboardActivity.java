/*
 * Shows a leaderboard with an overall list, two category tabs and the user's own rank, built from
 * JSON that is either cached in shared preferences or fetched from the server. onCreate reads
 * profile values and the cached ranks from the "<package_name>_prefs" file. When the network is
 * available, it starts SavedRanksTask, which parses the JSON into the shared lists off the UI
 * thread and then fills the list and rank label. The tab buttons swap the list adapter between
 * those lists and show the matching rank field ("ra", "rb" or "rc"). onCreate also compares the
 * cache age with the leaderboard_update interval, then either enqueues MyRanksWorker or tells the
 * user how long until an update is allowed.
 */
package com.zaltedex.dishari.activity;

import android.content.DialogInterface;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.profile.ProfileActivity;
import com.zaltedex.dishari.service.MyRanksWorker;
import com.zaltedex.dishari.utils.HttpHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardActivity extends AppCompatActivity {

    /**
     * Set from isNetworkAvailable in onCreate; when false, the tabs, list and rank label are never
     * looked up and SavedRanksTask never runs.
     */
    Boolean connected;
    private ListView leaderboardList;
    /**
     * rankString and rankTime hold the cached JSON and its save time in epoch seconds, both read
     * in onCreate. An empty rankString makes SavedRanksTask fetch from the server instead.
     */
    String registrationInfo,email,username,name,rankTime,rankString;
    JSONObject response;
    JSONArray contactsArray = null,contactsAArray = null,contactsBArray = null,ranksArray = null;
    /**
     * Filled on a background thread in doInBackground and read on the UI thread by onPostExecute
     * and the tab handlers. Each entry maps the keys "rank", "name", "score" and "district";
     * myRanks instead holds "ra", "rb" and "rc", and only its first element is ever read.
     */
    ArrayList<HashMap<String, String>> overallEntries,entriesA,entriesB,myRanks;
    MyPersonalData  personalData;
    TextView rankLabel;
    ProgressBar progressBar;
    /**
     * Read from prefs with default 0; each rank display shows a rank only when this is above zero.
     */
    int totalScore;
    // Declare buttons
    Button tabOverall, tabA, tabB;
    Toolbar toolbar;

    public LeaderboardActivity() {
        this.connected = false;
        this.contactsArray = null;
        this.contactsAArray = null;
        this.contactsBArray = null;
        this.ranksArray = null;
    }


    /**
     * Binds entriesA with the same key-to-view mapping the other tabs use, highlights tab A and
     * shows the "rb" rank from the first myRanks entry. When totalScore is 0 the label keeps its
     * current text, whereas the overall handler writes a prompt. The tabs stay disabled until
     * SavedRanksTask finishes, so the list is complete by the time this can run.
     */
    private void showTabA(View v) {
        SimpleAdapter sadapter = new SimpleAdapter(LeaderboardActivity.this, entriesA,
                R.layout.custom_listview_lay,
                new String[]{"rank", "name", "score", "district"},
                new int[]{R.id.leadranknum, R.id.leadname, R.id.leadscore, R.id.leaddist});
        leaderboardList.setAdapter(sadapter);
        tabA.setTextColor(getResources().getColor(R.color.colorPrimary));
        tabB.setTextColor(getResources().getColor(R.color.text_gray));
        tabOverall.setTextColor(getResources().getColor(R.color.text_gray));
        if (myRanks!=null && myRanks.size()!=0)
        {
            String myCRank = myRanks.get(0).get("rb");
            if (totalScore>0) {
                rankLabel.setText(getString(R.string.my_rank, myCRank));
            }
        }
    }

    /**
     * Same as showTabA but for entriesB and the "rc" rank field.
     */
    private void showTabB(View v) {
        SimpleAdapter sadapter = new SimpleAdapter(LeaderboardActivity.this, entriesB,
                R.layout.custom_listview_lay,
                new String[]{"rank", "name", "score", "district"},
                new int[]{R.id.leadranknum, R.id.leadname, R.id.leadscore, R.id.leaddist});
        leaderboardList.setAdapter(sadapter);
        tabB.setTextColor(getResources().getColor(R.color.colorPrimary));
        tabA.setTextColor(getResources().getColor(R.color.text_gray));
        tabOverall.setTextColor(getResources().getColor(R.color.text_gray));
        if (myRanks!=null && myRanks.size()!=0)
        {
            String myCRank = myRanks.get(0).get("rc");
            if (totalScore>0) {
                rankLabel.setText(getString(R.string.my_rank, myCRank));
            }
        }
    }

    public void openAbout() {
        Intent about_intent = new Intent(LeaderboardActivity.this, AboutActivity.class);
        startActivity(about_intent);
    }
    public void openStore() {
        MyPersonalData.openPublisherPage(this, "example_publisher");
    }

    public void finishScreen() {
        finish();
    }

    /**
     * Both flags together clear the whole task, so ProfileActivity becomes its only activity; the
     * "gonow" extra is set to "main".
     */
    public void openProfile() {
        Intent i = new Intent(this, ProfileActivity.class);
        i.putExtra("gonow", "main");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Stores the JSON and the current time in epoch seconds; onCreate subtracts that time from the
     * clock to decide whether a refresh is allowed. apply() writes asynchronously, so the call
     * returns before the file is written.
     */
    public void saveRanks(String ranksJson)
    {
        // The file name must match the one read in onCreate and in SavedRanksTask.
        SharedPreferences mPrefs = getApplicationContext().getSharedPreferences(getString(R.string.package_name)+"_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        String ranktime = Long.toString(System.currentTimeMillis() / 1000L);
        prefsEditor.putString("rankstring", ranksJson);
        prefsEditor.putString("ranktime", ranktime);
        prefsEditor.apply();
    }


    /**
     * The "message/rfc822" type limits the chooser to email-capable apps. When no app handles it,
     * the ActivityNotFoundException is caught and a toast is shown instead.
     */
    public void sendFeedback() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        String[] recipients = {getString(R.string.share_email)};
        i.putExtra(Intent.EXTRA_EMAIL, recipients);
        i.putExtra(Intent.EXTRA_SUBJECT, "Feedback from " + getString(R.string.package_name));
        i.putExtra(Intent.EXTRA_TEXT, "Please write your feedback here.......");
        try {
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(LeaderboardActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onBackPressed()  {
        super.onBackPressed();
        finishScreen();
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //set back button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // "no" is the default meaning a value was never stored.
        SharedPreferences mPrefs = getApplicationContext().getSharedPreferences(getString(R.string.package_name)+"_prefs", Context.MODE_PRIVATE);
        email = mPrefs.getString("email", "no");
        name = mPrefs.getString("name", "no");
        username = mPrefs.getString("username", "no");

        registrationInfo = mPrefs.getString("registrationinfo", "no");
        totalScore = mPrefs.getInt("totalscore", 0);

        TextView myUsername = findViewById(R.id.tvMyUsername);
        // Falls back to the stored name when the username is the "no" default or empty.
        if ((username!=null && username.equals("no")) || username.equals("")) {
            myUsername.setText(name);
        }  else {
            myUsername.setText(username);
        }


        personalData = new MyPersonalData(this);
        connected = personalData.isNetworkAvailable();
        if (connected) {
            tabOverall = findViewById(R.id.tabOverall);
            tabA = findViewById(R.id.tabA);
            tabB = findViewById(R.id.tabB);
            rankLabel = findViewById(R.id.rankLabel);
            progressBar = findViewById(R.id.progressBar);
            overallEntries = new ArrayList<HashMap<String, String>>();
            entriesA = new ArrayList<HashMap<String, String>>();
            entriesB = new ArrayList<HashMap<String, String>>();
            myRanks = new ArrayList<HashMap<String, String>>();
            // An empty rankString makes the task fetch from the server; "0" marks ranks that were
            // never saved.
            rankString = mPrefs.getString("rankstring", "");
            rankTime = mPrefs.getString("ranktime", "0");
            // execute() runs onPreExecute at once on this thread, so the tab buttons must already
            // be looked up above. onPostExecute is posted to the main thread and runs only after
            // onCreate returns, so leaderboardList, assigned below, is set by then.
            SavedRanksTask savedRanksTask = new SavedRanksTask();
            savedRanksTask.execute();
            String currentTime = Long.toString(System.currentTimeMillis() / 1000L);


            // Example with a 3600-second interval: ranks saved 600 s ago give secondsRemaining
            // 3000 and minutesToShow 50, so "You may update after 50 Min." is shown. Saved 3570 s
            // ago gives 30 remaining and 0 minutes, so the seconds message appears. If nothing was
            // saved, rankTime is "0", timediff is the whole epoch time, and secondsRemaining is
            // negative, so no toast is shown.
            int timediff = (Integer.parseInt(currentTime)-Integer.parseInt(rankTime));
            int secondsRemaining = getResources().getInteger(R.integer.leaderboard_update)-timediff;
            int minutesToShow = secondsRemaining/60;
            // A refresh is requested only when a saved copy exists and is older than the interval;
            // meanwhile SavedRanksTask still shows the old cached ranks.
            if (timediff > getResources().getInteger(R.integer.leaderboard_update) && !rankTime.equals("0")) {

                OneTimeWorkRequest uploadWorkRequest =
                        new OneTimeWorkRequest.Builder(MyRanksWorker.class)
                                .build();
                WorkManager.getInstance(getApplicationContext())
                        .enqueue(uploadWorkRequest);
                Toast.makeText(LeaderboardActivity.this, "You will find updated Leaderboard asap.!", Toast.LENGTH_SHORT).show();

            } else {
                if (minutesToShow>=1) {
                    Toast.makeText(LeaderboardActivity.this, "You may update after " + minutesToShow+" Min.", Toast.LENGTH_LONG).show();
                } else {
                    if(secondsRemaining>0){
                        Toast.makeText(LeaderboardActivity.this, "You may update after " + secondsRemaining +" Sec.", Toast.LENGTH_LONG).show();
                    }

                }
            }

            leaderboardList = findViewById(R.id.leaderboardlist);

            // A "nodone" registration hides both category tabs, leaving only the overall list.
            if (registrationInfo.equals("nodone")) {
                tabA.setVisibility(View.GONE);
                tabB.setVisibility(View.GONE);
            } else {
                tabA.setVisibility(View.VISIBLE);
                tabB.setVisibility(View.VISIBLE);
            }
            tabOverall.setTextColor(getResources().getColor(R.color.colorPrimary));
            // Like showTabA, but uses overallEntries and the "ra" rank, and writes a prompt
            // instead of a rank when totalScore is 0.
            tabOverall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SimpleAdapter sadapter = new SimpleAdapter(LeaderboardActivity.this, overallEntries,
                            R.layout.custom_listview_lay,
                            new String[]{"rank", "name","score","district"},
                            new int[]{R.id.leadranknum, R.id.leadname, R.id.leadscore,R.id.leaddist});
                    leaderboardList.setAdapter(sadapter);
                    tabA.setTextColor(getResources().getColor(R.color.text_gray));
                    tabB.setTextColor(getResources().getColor(R.color.text_gray));
                    tabOverall.setTextColor(getResources().getColor(R.color.colorPrimary));
                    if (myRanks!=null && myRanks.size()!=0)
                    {
                        String myCRank = myRanks.get(0).get("ra");
                        if (totalScore>0) {
                            rankLabel.setText(getString(R.string.my_rank, myCRank));
                        } else {
                            rankLabel.setText("Play quiz for rank.");
                        }
                    }
                }
            });
            tabA.setOnClickListener(v -> showTabA(v));
            tabB.setOnClickListener(v -> showTabB(v));
        } else {
            // Offline path: only this dialog is shown. Pressing OK closes the dialog and finishes
            // the activity; because it is cancelable, dismissing it another way leaves the
            // activity open.
            AlertDialog.Builder builder = new AlertDialog.Builder(LeaderboardActivity.this);
            builder.setMessage("Check Internet Connectivity!");
            builder.setCancelable(true);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    LeaderboardActivity.this.finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_review:
                openStore();
                return true;
            case R.id.menu_profile:
                openProfile();
                return true;
            case R.id.menu_share:
                sendFeedback();
                return true;
            case R.id.menu_about:
                openAbout();
                return true;
            case android.R.id.home:
                finishScreen();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Tabs are disabled in onPreExecute and re-enabled in onPostExecute, so no tab handler reads
     * the lists while doInBackground is still adding to them.
     */
    private class SavedRanksTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tabOverall.setEnabled(false);
            tabA.setEnabled(false);
            tabB.setEnabled(false);
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            String jsonStr;
            // The saved copy takes priority; the server is asked only when nothing is cached.
            if (rankString.equals("")) // If no local Ranks then, get from server.
            {
                HttpHandler sh = new HttpHandler();
                SharedPreferences mPrefs = getApplicationContext().getSharedPreferences(getString(R.string.package_name)+"_prefs", Context.MODE_PRIVATE);
                email = mPrefs.getString("email", "no");
                // Base64.DEFAULT output can end with a newline and contain '+', '/' and '=', so it
                // is passed through Uri.encode before going into the query string.
                String useremail = Base64.encodeToString(email.getBytes(), Base64.DEFAULT);
                String getURL = MyPersonalData.getServerUrl() + "v4/v5_arrayofleaderboard.php?email="+Uri.encode(useremail, "UTF-8");
                jsonStr = sh.httpGet(getURL);
            } else {
                jsonStr = rankString; // Getting from local saved ranks.
            }
            // A null result from httpGet skips parsing and shows a generic error toast; the lists
            // stay empty.
            if (jsonStr != null) {
                try {
                    // All four arrays are required. A missing key throws JSONException partway,
                    // which leaves the lists partly filled and skips the save below.
                    response = new JSONObject(jsonStr);
                    contactsArray = response.getJSONArray("contacts"); //overall
                    for (int i = 0; i < contactsArray.length(); i++) {
                        JSONObject c = contactsArray.getJSONObject(i);
                        String ranknum = c.getString("ranknum");
                        String username = c.getString("username");
                        // Picks username if longer than 2 characters, otherwise name if longer
                        // than 2, otherwise "Anonymous". For example, username "ab" with name
                        // "xyz1" gives "xyz1", and "ab" with "cd" gives "Anonymous".
                        String name = c.getString("username").length()>2 ? c.getString("username") : (c.getString("name").length()>2 ? c.getString("name") : "Anonymous");
                        String district = c.getString("district");
                        String sumscore = c.getString("sumscore");
                        HashMap<String, String> contact = new HashMap<>();
                        contact.put("rank", ranknum);
                        contact.put("name", name);
                        contact.put("score", sumscore);
                        contact.put("district", district);
                        // adding contact to contact list
                        overallEntries.add(contact);
                    }
                    contactsAArray = response.getJSONArray("contactsa"); //entriesA
                    for (int i = 0; i < contactsAArray.length(); i++) {
                        JSONObject c = contactsAArray.getJSONObject(i);
                        String ranknum = c.getString("ranknum");
                        String categoryA = c.getString("name");
                        // Unlike the overall list, there is no "Anonymous" fallback here, so a
                        // short name is shown as it is.
                        String displayName = (c.getString("username").length()>2) ? c.getString("username") : c.getString("name");
                        String score = c.getString("sumscore");
                        String district = c.getString("district");
                        HashMap<String, String> contact = new HashMap<>();
                        contact.put("rank", ranknum);
                        contact.put("name", displayName);
                        contact.put("score", score);
                        contact.put("district", district);
                        entriesA.add(contact);
                    }
                    contactsBArray = response.getJSONArray("contactsb"); //entriesB
                    for (int i = 0; i < contactsBArray.length(); i++) {
                        JSONObject c = contactsBArray.getJSONObject(i);
                        String ranknum = c.getString("ranknum");
                        String categoryB = c.getString("name");
                        String displayName = (c.getString("username").length()>2) ? c.getString("username") : c.getString("name");
                        String score = c.getString("sumscore");
                        String district = c.getString("district");
                        HashMap<String, String> contact = new HashMap<>();
                        contact.put("rank", ranknum);
                        contact.put("name", displayName);
                        contact.put("score", score);
                        contact.put("district", district);
                        entriesB.add(contact);
                    }
                    // Only the first element is used by the UI; its "ra", "rb" and "rc" values are
                    // the user's ranks for the overall list, tab A and tab B.
                    ranksArray = response.getJSONArray("ranks");
                    for (int i = 0; i < ranksArray.length(); i++) {
                        JSONObject r = ranksArray.getJSONObject(i);
                        String ranka = r.getString("ra");
                        String rankb = r.getString("rb");
                        String rankc = r.getString("rc");
                        HashMap<String, String> contact = new HashMap<>();
                        contact.put("ra", ranka);
                        contact.put("rb", rankb);
                        contact.put("rc", rankc);
                        myRanks.add(contact);
                    }
                    // The save happens only for a server response that parsed whole, so the cached
                    // copy is never rewritten from itself. Its save time limits refreshes in onCreate.
                    if (rankString.equals("")) // Saving the server response locally.
                    {
                        saveRanks(jsonStr);
                    }
                } catch (final JSONException e) {
                    // doInBackground runs on a worker thread, so the toast has to be posted to the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    getApplicationContext(),
                                    "Error! Try Later.",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            } else {
                runOnUiThread(() -> showError());
            }
            return null;
        }
        private void showError() {
            Toast.makeText(
                    getApplicationContext(),
                    "Error!",
                    Toast.LENGTH_LONG)
                    .show();
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            SimpleAdapter sadapter ;

            sadapter = new SimpleAdapter(LeaderboardActivity.this, overallEntries,
                    R.layout.custom_listview_lay,
                    new String[]{"rank", "name","score","district"},
                    new int[]{R.id.leadranknum, R.id.leadname, R.id.leadscore,R.id.leaddist});
            leaderboardList.setAdapter(sadapter);
            if (myRanks.size()>0) {
                String myCRank = myRanks.get(0).get("ra");
                if (totalScore>0) {
                    rankLabel.setText("Your Rank is "+myCRank);
                } else {
                    rankLabel.setText("Play Quiz for Rank.");
                }
            } else {
                rankLabel.setVisibility(View.GONE);
            }
            // The progress bar is hidden only here, so it stays visible until the task completes.
            progressBar.setVisibility(View.GONE);
            tabOverall.setEnabled(true);
            tabA.setEnabled(true);
            tabB.setEnabled(true);
        }
    }

}
