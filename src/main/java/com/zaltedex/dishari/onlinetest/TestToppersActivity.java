/*
 * Lists the top scorers of one test. onCreate fills a list header with the title, date and maximum
 * marks passed in by the review screen. It then either shows a connectivity dialog or starts a
 * background task. The task fetches the ranking rows for the test id and turns each row into a map
 * of rank, name, score and district. onPostExecute binds those maps to the list through a
 * SimpleAdapter and hides the progress bar.
 */
package com.zaltedex.dishari.onlinetest;

import android.content.DialogInterface;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.AboutActivity;
import com.zaltedex.dishari.activity.MyPersonalData;
import com.zaltedex.dishari.profile.ProfileActivity;
import com.zaltedex.dishari.utils.HttpHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestToppersActivity extends AppCompatActivity {

    MyPersonalData personalData;
    /**
     * Created only when the network is available; rows are added on the worker thread and read in
     * onPostExecute.
     */
    ArrayList<HashMap<String, String>> toppers;
    Boolean connected = false;
    ProgressBar progressBar;
    Toolbar toolbar;
    private ListView toppersList;
    JSONObject response;
    JSONArray toppersArray = null;
    TextView subtitleView;
    /**
     * Copied from the intent extras in onCreate; testId also keys the server request.
     */
    String testId, title, dated, maxMarks;

    public void openAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    public void openPublisherPage() {
        MyPersonalData.openPublisherPage(this, "example_publisher");
    }

    public void closeScreen() {

        finish();

    }

    /**
     * NEW_TASK with CLEAR_TASK drops the current back stack, so the profile screen opens as the
     * only activity.
     */
    public void openProfile() {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void sendFeedback() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.feedback_email) });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback from " + getString(R.string.app_name));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Please write your feedback here.......");
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(TestToppersActivity.this, "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toppers);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        LayoutInflater headerInflater = LayoutInflater.from(TestToppersActivity.this);
        // The header is inflated without a parent and attached only through addHeaderView, and
        // only when the network is available.
        View header = headerInflater.inflate(R.layout.toppers_header, null, false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Bundle extras = getIntent().getExtras();
        // These keys match the extras that ReviewTestActivity.startToppers puts.
        testId = extras.getString("testid");
        title = extras.getString("title");
        dated = extras.getString("dated");
        maxMarks= extras.getString("maxmarks");

        TextView titleText = header.findViewById(R.id.header_title);
        titleText.setText(title);

        String max = "Maximum Marks: " + maxMarks;
        TextView markView = header.findViewById(R.id.marks_text);
        markView.setText(max);

        TextView dateField = header.findViewById(R.id.date_text);
        dateField.setText(dated);

        personalData = new MyPersonalData(TestToppersActivity.this);
        // When offline, the dialog's OK button closes the screen. Because the dialog is
        // cancelable, back or an outside tap dismisses only the dialog and leaves an empty screen.
        connected = personalData.isNetworkAvailable();
        if (!connected) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Check Internet Connectivity!");
            builder.setCancelable(true);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        } else {

            subtitleView = findViewById(R.id.histtitletext);
            progressBar = findViewById(R.id.progressbar);

            toppers = new ArrayList<>();

            TestToppersTask toppersTask = new TestToppersTask();
            // toppersList is looked up after execute. This works because onPostExecute is
            // delivered on the main thread after onCreate has returned.
            toppersTask.execute();

            toppersList = findViewById(R.id.list_toppers);

            // The header must be added here, before onPostExecute calls setAdapter.
            toppersList.addHeaderView(header);
            toppersList.setDividerHeight(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.testwiz_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                closeScreen();
                return true;
            case R.id.action_about:
                openAbout();
                return true;
            case R.id.action_publisher:
                openPublisherPage();
                return true;
            case R.id.feedback:
                sendFeedback();
                return true;
            case R.id.action_profile:
                openProfile();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches and parses the toppers off the main thread; all rows are collected into the
     * activity's toppers list.
     */
    private class TestToppersTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler httpHandler = new HttpHandler();
            // The toppers request is keyed by testId alone.
            String url = MyPersonalData.getServerUrl() + "test/v5_arrayoftesttoppers.php?testid=" + testId;

            try {
                String jsonStr = httpHandler.httpGet(url);
                response = new JSONObject(jsonStr);
                // Each "contacts" row becomes one entry in the list, in the order the server sends
                // them.
                toppersArray = response.getJSONArray("contacts");
                for (int i = 0; i < toppersArray.length(); i++) {
                    JSONObject c = toppersArray.getJSONObject(i);
                    String rank = c.getString("ranknum");
                    String maxMarks = c.getString("maxmarks");
                    String sumScore = c.getString("sumscore");
                    String district = c.getString("district");
                    String user = c.getString("username");

                    // fall back to the real name, then to "Anonymous", when the username is too short
                    String username;
                    // A name needs at least three characters to be used. For example, username
                    // "xy" with name "abc" shows "abc", and if both are two characters or fewer
                    // the row shows "Anonymous".
                    if (c.getString("username").length() > 2) {
                        username = c.getString("username");
                    } else {
                        if (c.getString("name").length() > 2) {
                            username = c.getString("name");
                        } else {
                            username = "Anonymous";
                        }
                    }

                    HashMap<String, String> map = new HashMap<>();

                    // The rank shown is the row's position plus one, so the third row shows "3"
                    // and the server's row order sets the ranking.
                    map.put("rank", String.valueOf(i+1));
                    map.put("name", username);
                    map.put("score", sumScore);
                    map.put("district", district);
                    toppers.add(map);
                }

            } catch (final JSONException e) {

                // A parse error is told. onPostExecute still runs and lists whatever rows were
                // added before the error.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the main thread, because a toast cannot be shown from the
                        // worker thread.
                        Toast.makeText(TestToppersActivity.this, "Error! Try Later.", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The key array and the view id array pair up by index: "rank" goes to R.id.Rank,
            // "name" to R.id.Name, and so on.
            ListAdapter topperAdapter = new SimpleAdapter(
                    TestToppersActivity.this, toppers,
                    R.layout.toppers_row, new String[]{"rank", "name", "score", "district"},
                    new int[]{R.id.Rank, R.id.Name, R.id.Score, R.id.District});

            toppersList.setAdapter(topperAdapter);
            // The bar is hidden after binding even when the list is empty, leaving only the header
            // visible.
            progressBar.setVisibility(View.GONE);
        }
    }
}
