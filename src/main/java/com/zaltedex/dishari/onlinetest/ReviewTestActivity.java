/*
 * Shows the review of one finished online test. onCreate reads the test id from the launching
 * intent, builds the question list and its adapter, and starts a background task. That task
 * fetches the test summary and its questions from the server, decodes every field from Base64 and
 * pairs each question with the user's recorded answer. Back on the main thread, onPostExecute
 * fills the header, score line and list. The share and toppers buttons get their listeners only at
 * that point, so they read the title, score and maximum marks set there.
 */
package com.zaltedex.dishari.onlinetest;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.MyPersonalData;
import com.zaltedex.dishari.activity.StateActivity;
import com.zaltedex.dishari.utils.HttpHandler;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewTestActivity extends AppCompatActivity {
    private CollapsingToolbarLayout collapsingToolbar;
    AppCompatButton toppersButton;
    MyPersonalData personalData;
    private RecyclerView recyclerView;
    private QuestionsReviewAdapter adapter;
    /**
     * The adapter is built over this same list object, so rows added to it later appear once the
     * adapter is notified; it is only changed in onPostExecute, on the main thread.
     */
    private List<QuestionsReviewTest> questionList;
    JSONObject response;
    /**
     * Raw arrays from the last response, kept in fields but only read inside the background task.
     */
    JSONArray tests = null;
    JSONArray questions = null;
    ProgressBar progressBar;
    TextView titleView, dateView, scoreView;
    AppCompatButton shareButton;
    RelativeLayout hiddenLayout;
    /**
     * testId is set from the intent in onCreate and read by the background task to build the
     * request URL, then replaced with the "tid" of the first returned row in onPostExecute.
     * answers holds the decoded answer string of the last "contacts" row; an empty string means
     * the test was not attempted.
     */
    String title, forDate, forPeriod, testId, questionCount, answers, currentAnswer,
            firstScore, maxMarks, scoreText;
    LinearLayout scoreLayout, progressLayout;
    List<String> answerList;
    /**
     * One map per "contacts" row, filled by the background task; only the first entry is ever
     * shown.
     */
    ArrayList<HashMap<String, String>> testList;

    public void showanswer(View v) {
    }

    /**
     * The four extra keys here must match the ones TestToppersActivity reads in its onCreate.
     */
    private void startToppers(String tid, String title, String dated, String maxMarks) {
        Intent intent = new Intent(this, TestToppersActivity.class);
        intent.putExtra("testid", tid);
        intent.putExtra("title", title);
        intent.putExtra("dated", dated);
        intent.putExtra("maxmarks", maxMarks);
        startActivity(intent);
    }

    private void shareScore(String title, String score, String maxMarks) {

        String result = "I scored " + score +
                " marks from " + maxMarks + " in \"" + title + "\" Test."
                + "\nTry online tests at Dishari App"
                + "\nhttps://play.google.com/store/apps/details?id=" + this.getPackageName();
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, "Dishari Online Test Score");
        i.putExtra(Intent.EXTRA_TEXT, result);
        // Wrapping the send intent in a chooser shows the app picker on every share instead of
        // reusing a default app.
        startActivity(Intent.createChooser(i, "Share score..."));
    }

    /**
     * Parsing happens off the main thread in doInBackground. Parsed rows are kept in the task's
     * own list, so the adapter's list is touched only in onPostExecute.
     */
    private class GetQuestionsTest extends AsyncTask<Void, Void, Void> {
        private final List<QuestionsReviewTest> fetched = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the request starts; onPostExecute hides the bar again
            // whatever the outcome.
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            HttpHandler httpHandler = new HttpHandler();

            // The request carries the test id and the stored email, URL-encoded so characters such
            // as '+' or '@' survive the query string.
            String url = MyPersonalData.getServerUrl() + "test/v6_arrayofreviewquestions.php?testid=" + testId;
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(getString(R.string.app_name) + "_prefs", MODE_PRIVATE);

            // Reads the app's private preferences file, named after the app name; "no" is sent
            // when no email has been saved.
            String email = prefs.getString("email", "no");
            url = url + "&email=" + Uri.encode(email);

            // A null body skips all parsing. testList then stays empty and onPostExecute leaves
            // the score area hidden.
            String jsonStr = httpHandler.httpGet(url);

            if (jsonStr != null) {
                try {

                    response = new JSONObject(jsonStr);

                    // questionCount and answers are fields, not locals, so with several "contacts"
                    // rows the last row's values are the ones the question loop and onPostExecute
                    // use.
                    tests = response.getJSONArray("contacts");
                    for (int i = 0; i < tests.length(); i++) {

                        JSONObject c = tests.getJSONObject(i);
                        String tid = c.getString("tid");
                        String title = c.getString("title");
                        String startdate = c.getString("startdate");
                        String startime = c.getString("startime");
                        String endtime = c.getString("endtime");
                        String testperiod = c.getString("testperiod");
                        questionCount = c.getString("qucount");
                        answers = c.getString("answers");
                        String firstScore = c.getString("firstscore");
                        String maxmarks = c.getString("maxmarks");

                        // Each field is decoded from Base64 to bytes and then read as UTF-8 text;
                        // the same two steps repeat for every field.
                        byte[] datatitle = Base64.decode(title, Base64.DEFAULT);
                        title = new String(datatitle, StandardCharsets.UTF_8);
                        byte[] datadate = Base64.decode(startdate, Base64.DEFAULT);
                        startdate = new String(datadate, StandardCharsets.UTF_8);
                        byte[] datastartime = Base64.decode(startime, Base64.DEFAULT);
                        startime = new String(datastartime, StandardCharsets.UTF_8);
                        byte[] dataendtime = Base64.decode(endtime, Base64.DEFAULT);
                        endtime = new String(dataendtime, StandardCharsets.UTF_8);
                        byte[] dataperiod = Base64.decode(testperiod, Base64.DEFAULT);
                        testperiod = new String(dataperiod, StandardCharsets.UTF_8);
                        byte[] dataqucount = Base64.decode(questionCount, Base64.DEFAULT);
                        questionCount = new String(dataqucount, StandardCharsets.UTF_8);
                        byte[] dataanswers = Base64.decode(answers, Base64.DEFAULT);
                        answers = new String(dataanswers, StandardCharsets.UTF_8);
                        byte[] datafirstscore = Base64.decode(firstScore, Base64.DEFAULT);
                        firstScore = new String(datafirstscore, StandardCharsets.UTF_8);
                        byte[] datamaxmarks = Base64.decode(maxmarks, Base64.DEFAULT);
                        maxmarks = new String(datamaxmarks, StandardCharsets.UTF_8);

                        // answers come as a comma-separated list, one entry per question
                        answerList = Arrays.asList(answers.split("\\s*,\\s*"));

                        // Start time "10:00" and end time "11:00" give the date followed by
                        // "(10:00 - 11:00)". A period of "30" with 25 questions gives "30 Min
                        // Total Qu:25".
                        String showDate = startdate + " (" + startime + " - " + endtime + ")";
                        String showPeriod = testperiod + " Min "
                                + "Total Qu:" + questionCount;

                        // onPostExecute reads these keys back from the first map only, so key
                        // names must match there.
                        HashMap<String, String> testmap = new HashMap<>();
                        testmap.put("tid", tid);
                        testmap.put("title", title);
                        testmap.put("fordate", showDate);
                        testmap.put("forperiod", showPeriod);
                        testmap.put("answers", answers);
                        testmap.put("qucount", questionCount);
                        testmap.put("firstscore", firstScore);
                        testmap.put("maxmarks", maxmarks);
                        testList.add(testmap);
                    }

                    // Question i is matched to entry i of answerList purely by position, so both
                    // arrays must come in the same order.
                    questions = response.getJSONArray("questions");
                    for (int i = 0; i < questions.length(); i++) {
                        JSONObject c = questions.getJSONObject(i);

                        String quid = c.getString("quid");
                        String question = c.getString("question");
                        String optA = c.getString("opta");
                        String optB = c.getString("optb");
                        String optC = c.getString("optc");
                        String optD = c.getString("optd");
                        String ans = c.getString("ans");
                        String img = c.getString("img");
                        String explanation = c.getString("explanation");

                        // For answers "2, 4 ,1" the split yields "2", "4" and "1", so the first
                        // question gets "2". When answers is empty, every question gets "0".
                        if (!answers.equals("")) {
                            currentAnswer = answerList.get(i);
                        } else {
                            currentAnswer = "0";
                        }
                        byte[] dataquestion = Base64.decode(question, Base64.DEFAULT);
                        question = new String(dataquestion, StandardCharsets.UTF_8);
                        byte[] dataA = Base64.decode(optA, Base64.DEFAULT);
                        optA = new String(dataA, StandardCharsets.UTF_8);
                        byte[] dataB = Base64.decode(optB, Base64.DEFAULT);
                        optB = new String(dataB, StandardCharsets.UTF_8);
                        byte[] dataC = Base64.decode(optC, Base64.DEFAULT);
                        optC = new String(dataC, StandardCharsets.UTF_8);
                        byte[] dataD = Base64.decode(optD, Base64.DEFAULT);
                        optD = new String(dataD, StandardCharsets.UTF_8);
                        byte[] dataAns = Base64.decode(ans, Base64.DEFAULT);
                        ans = new String(dataAns, StandardCharsets.UTF_8);
                        byte[] dataImg = Base64.decode(img, Base64.DEFAULT);
                        img = new String(dataImg, StandardCharsets.UTF_8);
                        byte[] dataexplanation = Base64.decode(explanation, Base64.DEFAULT);
                        explanation = new String(dataexplanation, StandardCharsets.UTF_8);

                        // Prefixes the 1-based position, so index 0 becomes "1. " plus the
                        // question text.
                        QuestionsReviewTest questionTest = new QuestionsReviewTest(quid, (i + 1) + ". " + question,
                                optA, optB, optC, optD, ans, img, explanation, currentAnswer);

                        // The task's own list: onPostExecute hands the rows to the adapter's list,
                        // the one built in onCreate, on the main thread.
                        fetched.add(questionTest);

                    }

                } catch (final JSONException e) {

                    // doInBackground runs on a worker thread, so the toast is posted to the main
                    // thread. Rows parsed before the error stay in fetched and testList.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Error: " + e.getMessage(),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });

                }

            }

            // Results reach onPostExecute through the task's list and the activity's fields, not
            // through this return value.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);

            // With no test row (null body, an empty array or a parse error before the first row),
            // the questions, score line and button listeners are all skipped.
            if (testList.size() > 0) {
                HashMap<String, String> testData = testList.get(0);
                title = testData.get("title");
                forDate = testData.get("fordate");
                forPeriod = testData.get("forperiod");
                testId = testData.get("tid");
                firstScore = testData.get("firstscore");
                maxMarks = testData.get("maxmarks");

                titleView.setText(title);
                dateView.setText(forDate);

                // answers is the field last written in doInBackground, so the score line and the
                // per-question "0" fallback agree.
                if (!answers.equals("")) {
                    scoreText = "Your Score is " + firstScore + "/" + maxMarks;
                    scoreView.setTextColor(getResources().getColor(R.color.coal));
                } else {
                    scoreText = "UNATTEMPTED TEST";
                    scoreView.setTextColor(getResources().getColor(R.color.new_alert_orange));
                }

                scoreView.setText(scoreText);
                // setTextSize(20) is in scaled pixels, the default unit for this overload.
                scoreView.setTextSize(20);
                scoreView.setTypeface(null, Typeface.BOLD);
                scoreView.setPadding(20,5,20,5);

                // Copies the parsed rows into the adapter's list in one step, then a full refresh
                // redraws every row.
                questionList.addAll(fetched);
                adapter.notifyDataSetChanged();

                scoreLayout.setVisibility(View.VISIBLE);
                // The listeners read the title, firstScore, maxMarks, testId and forDate fields
                // when clicked, which hold the values assigned just above.
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shareScore(title, firstScore, maxMarks);
                    }
                });

                toppersButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startToppers(testId, title, forDate, maxMarks);
                    }
                });

            }
        }
    }

    /**
     * Shows the toppers title in the collapsing toolbar only while the app bar is fully collapsed
     * and keeps a blank title otherwise.
     */
    private void setupAppBar() {

        collapsingToolbar = findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbar.setTitle(" ");
        final AppBarLayout appBarLayout = findViewById(R.id.appbar);
        appBarLayout.setExpanded(true);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The scroll range is read on the first callback, when the layout has been
                // measured, and then cached.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                    collapsingToolbar.setTitle(" ");
                }
                // verticalOffset runs from 0 when expanded to minus the scroll range when
                // collapsed. With a range of 300, an offset of -300 sums to 0 and the title
                // appears.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbar.setTitle(getString(R.string.toppers));
                    isShow = true;
                } else if (isShow) {
                    collapsingToolbar.setTitle(" ");
                    isShow = false;
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testview);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        personalData = new MyPersonalData(
                ReviewTestActivity.this);

        // The launching intent must carry a "testid" string extra; it is read before the task
        // starts so the request URL can use it.
        Bundle bundle = getIntent().getExtras();
        testId = bundle.getString("testid");
        hiddenLayout = findViewById(R.id.relativetestview);
        // This layout stays hidden for the whole life of this screen.
        hiddenLayout.setVisibility(View.GONE);
        recyclerView = findViewById(R.id.recycler_view);
        progressBar = findViewById(R.id.progressbar);
        titleView = findViewById(R.id.titleview);
        dateView = findViewById(R.id.datetext);
        scoreView = findViewById(R.id.scoretext);
        scoreLayout = findViewById(R.id.sbar);
        progressLayout = findViewById(R.id.pbar);
        shareButton = findViewById(R.id.shareButton);
        toppersButton = findViewById(R.id.toppersButton);

        // The score area stays hidden until onPostExecute finds a test row.
        scoreLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        questionList = new ArrayList<>();
        testList = new ArrayList<>();
        adapter = new QuestionsReviewAdapter(this, questionList);

        // A grid with a span count of 1 lays the questions out as a single-column list.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // The task starts before setupAppBar runs, but its onPostExecute is delivered on the main
        // thread, so it cannot run before onCreate has returned.
        GetQuestionsTest gqs = new GetQuestionsTest();
        gqs.execute();
        setupAppBar();
    }

    public void openState() {
        Intent intent = new Intent(this, StateActivity.class);
        startActivity(intent);
    }

    public void openPublisherPage() {
        MyPersonalData.openPublisherPage(this, "example_publisher");
    }

    /**
     * NEW_TASK together with CLEAR_TASK clears the existing task, so the tests screen opens as the
     * only activity; "fragid" 2 is passed to it.
     */
    public void openTests() {
        Intent intent = new Intent(this, TestsAllActivity.class);
        intent.putExtra("fragid", 2);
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
            Toast.makeText(ReviewTestActivity.this, "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes this screen through super and then opens the tests screen, the same target
        // as the toolbar's up button.
        super.onBackPressed();
        openTests();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.review_test_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled ids return true to consume the event; any other id falls through to the default
        // handling below.
        switch (item.getItemId()) {
            case android.R.id.home:
                openTests();
                return true;
            case R.id.action_about:
                openState();
                return true;
            case R.id.action_publisher:
                openPublisherPage();
                return true;
            case R.id.feedback:
                sendFeedback();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
