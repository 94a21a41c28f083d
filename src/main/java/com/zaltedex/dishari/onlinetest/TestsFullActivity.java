/*
 * Shows one online test fetched from the server. A background task downloads the test's details
 * and questions as JSON and Base64-decodes most fields. Back on the main thread it fills the
 * header views, hands the questions to the list adapter and starts a countdown from the server's
 * remaining seconds. Answers are read from the local testdata table, one row per question number,
 * into a comma-joined string. Submitting, by the button or when time runs out, shows a count
 * dialog; confirming records the test as attempted, opens the result screen and closes this one.
 */
package com.zaltedex.dishari.onlinetest;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestsFullActivity extends AppCompatActivity  {
    private RecyclerView questionsRecycler;
    private SQLiteDatabase database;
    ProgressBar progressBar;
    /**
     * Written by the background task; holds the "contacts" array of the latest response.
     */
    JSONArray testsArray = null;
    JSONArray questionsArray = null;
    JSONObject response;
    TextView titleView, timerView, periodView, dateView,wrongMarksView,rightMarksView;
    /**
     * questionCount stays null until the background task reads a test entry, which the submit
     * button checks. answers is rebuilt by collectAnswers. testId starts as the intent extra and
     * is replaced by the server's tid once loaded.
     */
    String testTitle, testDescription,testDate,testPeriod,testId,questionCount,answers,rightMarks,wrongMarks;
    RelativeLayout contentLayout;
    MyPersonalData personalData;
    private QuestionsAdapter questionsAdapter;
    /**
     * The adapter's list; it is only added to on the main thread, in onPostExecute.
     */
    private List<QuestionsTest> questionList;
    /**
     * One map per "contacts" entry; only the first entry is shown.
     */
    ArrayList<HashMap<String, String>> testList;
    /**
     * Countdown length in milliseconds, set as 1000 times the server's remtime.
     */
    int remainingMillis;
    LinearLayout detailsLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Cancelled in onDestroy so no tick or time-up dialog fires after the screen is gone.
     */
    private CountDownTimer timer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_full);
        personalData = new MyPersonalData(this);
        database = personalData.getExternalDb();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Clears answers left from an earlier test; collectAnswers reads this table by question
        // number, so stale rows would be counted as this test's answers.
        database.execSQL("delete from testdata");
        // The launching intent must carry a "testid" extra; it is put into the request URL.
        testId= getIntent().getExtras().getString("testid");
        questionsRecycler = findViewById(R.id.questionsrecycler);
        progressBar=findViewById(R.id.progressbar);
        titleView =findViewById(R.id.testtitle);
        timerView =findViewById(R.id.timer);
        dateView =findViewById(R.id.testdate);
        periodView =findViewById(R.id.testperiod);
        rightMarksView =findViewById(R.id.rightmarks);
        wrongMarksView =findViewById(R.id.wrongmarks);
        detailsLayout=findViewById(R.id.linearLayout_details);
        questionList = new ArrayList<>();
        testList = new ArrayList<>();
        questionsAdapter = new QuestionsAdapter(this, questionList);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 1);
        questionsRecycler.setLayoutManager(mLayoutManager);
        questionsRecycler.setItemAnimator(new DefaultItemAnimator());
        questionsRecycler.setAdapter(questionsAdapter);
        contentLayout=findViewById(R.id.top_layout);
        // The header stays hidden until the task finds at least one test entry.
        contentLayout.setVisibility(View.GONE);
        // run the asynctask to get the data
        GetQuestionsTest task = new GetQuestionsTest();
        task.execute();
        setupToolbar();
        FloatingActionButton fabsubmit = findViewById(R.id.fab);
        fabsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is submitted before a test has loaded.
                if (questionCount == null) return;
                //show message "are you sure?"
                collectAnswers();
                // showSubmitDialog counts from the answers string, so collectAnswers must run
                // first.
                showSubmitDialog();
            }
        });
    }

    /**
     * Keeps the collapsing toolbar's title blank while expanded and shows the online-test title
     * only when fully collapsed.
     */
    private void setupToolbar() {
        // Initialize the CollapsingToolbarLayout
        collapsingToolbar = findViewById(R.id.collapse_toolbar);
        collapsingToolbar.setTitle(" ");
        AppBarLayout appBarLayout = findViewById(R.id.appbarlayout);
        appBarLayout.setExpanded(true);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            boolean isShow = false;
            int scrollRange = -1;
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
            {
                // The scroll range is measured once, on the first offset callback; -1 marks it as
                // not yet measured.
                if (scrollRange == -1)
                {
                    scrollRange = appBarLayout.getTotalScrollRange();
                    collapsingToolbar.setTitle(" "); //carefull there should a space between double quote otherwise it wont work
                }
                // verticalOffset runs from 0 when expanded down to minus the scroll range, so the
                // sum is zero only when fully collapsed, e.g. range 300 with offset -300. isShow
                // makes the title reset happen once on leaving that state, not on every callback.
                if (scrollRange + verticalOffset == 0)
                {
                    collapsingToolbar.setTitle(getString(R.string.online_test));
                    isShow = true;
                }
                else if(isShow)
                {
                    collapsingToolbar.setTitle(" ");
                    isShow = false;
                }
            }
        });
    }
    /**
     * doInBackground fills testList and the task's own list off the UI thread. Views are touched only in
     * onPreExecute, onPostExecute or through runOnUiThread.
     */
    private class GetQuestionsTest extends AsyncTask<Void, Void, Void> {
        /**
         * Filled off the main thread and moved into questionList in onPostExecute, so the
         * adapter's list is not changed from the background thread.
         */
        private final List<QuestionsTest> fetched = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            // Making a request to url and getting response
            String jsonStr = sh.httpGet(MyPersonalData.getServerUrl()+"test/v5_arryofonlinequestions.php?testid=" + testId);
            // A null response leaves both lists empty; onPostExecute then only hides the progress
            // bar.
            if (jsonStr != null) {
                try {
                    response = new JSONObject(jsonStr);
                    // Getting tests JSON Array node
                    testsArray = response.getJSONArray("contacts");

                    // looping through all tests, fetching JSON data and adding it to the test list
                    for (int i = 0; i < testsArray.length(); i++) {
                        JSONObject c = testsArray.getJSONObject(i);
                        // Every field except tid and remtime is Base64-decoded through
                        // personalData; remtime stays plain text and is parsed as an integer
                        // later.
                        String tid = c.getString("tid");
                        String title = c.getString("title");
                        title = personalData.decodeBase64(title);
                        String desc = c.getString("description");
                        desc = personalData.decodeBase64(desc);
                        String date = c.getString("startdate");
                        date = personalData.decodeBase64(date);
                        String starttime = c.getString("startime");
                        starttime = personalData.decodeBase64(starttime);
                        String endtime = c.getString("endtime");
                        endtime = personalData.decodeBase64(endtime);
                        String testperiod = c.getString("testperiod");
                        testperiod = personalData.decodeBase64(testperiod);
                        String qucount = c.getString("qucount");
                        qucount = personalData.decodeBase64(qucount);
                        String author = c.getString("author");
                        author = personalData.decodeBase64(author);
                        String remtime = c.getString("remtime");
                        String maxmarks = c.getString("maxmarks");
                        maxmarks = personalData.decodeBase64(maxmarks);
                        String right_marks = c.getString("right_marks");
                        right_marks = personalData.decodeBase64(right_marks);
                        String wrong_marks = c.getString("wrong_marks");
                        wrong_marks = personalData.decodeBase64(wrong_marks);

                        // questionCount ends as the last entry's count; it sets how many testdata
                        // rows collectAnswers reads.
                        questionCount=qucount;
                        // With date D, start S and end E this gives "D (S - E)".
                        String fordate=date+" ("+starttime+" - "+endtime+")";
                        // Three lines: maximum marks, time in minutes and question count.
                        String forperiod="Max. Marks : "+maxmarks+" " +
                                "\nTime : "+testperiod+" Min" +
                                "\n"+qucount+" Questions";
                        // tmp hash map for a single test
                        HashMap<String, String> test = new HashMap<>();
                        // adding each child node to the map
                        test.put("tid", tid);
                        test.put("title", title);
                        test.put("description", desc);
                        test.put("fordate", fordate);
                        test.put("forperiod", forperiod);
                        test.put("remtime", remtime);
                        test.put("author", author);
                        test.put("qucount", qucount);
                        test.put("right_marks", right_marks);
                        test.put("wrong_marks", wrong_marks);
                        // adding test details to main list
                        testList.add(test);
                    }
                    // Getting Questions
                    questionsArray = response.getJSONArray("questions");

                    // looping through All Questions
                    for (int i = 0; i < questionsArray.length(); i++) {
                        JSONObject c = questionsArray.getJSONObject(i);
                        String quid = c.getString("quid");
                        String question = c.getString("question");
                        question = personalData.decodeBase64(question);
                        // Display text is numbered by position starting at 1, so the first
                        // question reads "1. ...".
                        question=(i+1)+". "+question;
                        String opta = c.getString("opta");
                        opta = personalData.decodeBase64(opta);
                        String optb = c.getString("optb");
                        optb = personalData.decodeBase64(optb);
                        String optc = c.getString("optc");
                        optc = personalData.decodeBase64(optc);
                        String optd = c.getString("optd");
                        optd = personalData.decodeBase64(optd);
                        String ans = c.getString("ans");
                        ans = personalData.decodeBase64(ans);
                        String img = c.getString("img");
                        img = personalData.decodeBase64(img);
                        String explanation = c.getString("explanation");
                        explanation = personalData.decodeBase64(explanation);
                        QuestionsTest quest = new QuestionsTest(quid, question, opta, optb, optc, optd,ans,img,explanation);

                        // adding Questions to the task's list; onPostExecute hands them on
                        fetched.add(quest);
                    }
                } catch (final JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error! ", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A screen left while loading starts no timer, so no time-up dialog comes after it.
            if (isDestroyed()) return;
            //here we display the data
            progressBar.setVisibility(View.GONE);
            // With no test entry, the header, timer and questions all stay hidden, even if
            // questions were parsed.
            if(testList.size()>0) {
                contentLayout.setVisibility(View.VISIBLE);
                HashMap<String, String> map = testList.get(0);
                testTitle=map.get("title");
                testDescription=map.get("description");
                testDate =map.get("fordate");
                testPeriod =map.get("forperiod");
                // From here on testId is the server's tid, which showResult saves and passes on.
                testId =map.get("tid");
                rightMarks=map.get("right_marks");
                wrongMarks=map.get("wrong_marks");
                detailsLayout.setVisibility(View.VISIBLE);
                titleView.setText(testTitle);
                dateView.setText(testDate);
                periodView.setText(testPeriod);
                rightMarksView.setText(rightMarks);
                wrongMarksView.setText(wrongMarks);
                //set the timer
                remainingMillis = 1000 * Integer.parseInt(map.get("remtime"));
                // Ticks once per 1000 ms until remainingMillis has passed.
                timer = new CountDownTimer(remainingMillis, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // 65000 ms left is shown as "01:05".
                        timerView.setText(DateUtils.formatElapsedTime(millisUntilFinished/1000));
                        remainingMillis--;
                    }
                    @Override
                    public void onFinish() {
                        //show message that time up, alert...
                        collectAnswers();
                        // Answers are gathered before the dialog because it counts from the
                        // answers string.
                        showTimeUpDialog();
                    }
                }.start();
                // questionList, the adapter's list, takes the questions on the main thread.
                questionList.addAll(fetched);
                // Without this notification the adapter would not show the questions just added.
                questionsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds answers with one entry per question number from 1 to questionCount, reading
     * testdata's ans where _id equals that number. A missing row or a null ans gives "0". For
     * count 3, with row 1 holding "b" and row 3 holding null, the result is "b,0,0". questionCount
     * must hold an integer string.
     */
    public void collectAnswers(){
        answers = "";
        for(int i=1;i<=Integer.parseInt(questionCount);i++) {
            Cursor cursor = database.rawQuery("SELECT coalesce(ans, '0') "
                    + " FROM testdata WHERE _id=" + i, null);
            String answer;
            if (cursor.moveToFirst()) {
                answer = cursor.getString(0);
            }else{
                answer="0";
            }
            // The first entry gets no leading comma.
            if(answers.equals("")){
                answers=answer;
            }else{
                answers=answers+","+answer;
            }
            // Each cursor is closed inside the loop, so at most one is open at a time.
            cursor.close();
        }
    }
    public void showanswer(View view) {
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the tests_menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tests_menu, menu);
        return true;
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                closeScreen();
                return true;
            case R.id.getpremium:
                openPublisherMarket();
                return true;
            case R.id.feedback:
                sendFeedbackEmail();
                return true;
            case R.id.changestate:
                openStateActivity();
                return true;
            default:
                // Items not handled here go to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }
    public void openStateActivity() {
        Intent intent = new Intent(this, StateActivity.class);
        startActivity(intent);
    }
    public void openPublisherMarket() {
        MyPersonalData.openPublisherPage(this, "example_publisher");
    }
    public void closeScreen() {
        finish();
    }
    /**
     * Marks a test as attempted by storing its id under "attemptedtest" plus the id, in private
     * prefs named after the app. Saving the same id again overwrites the same key.
     */
    public void saveAttemptedTest(String testId) {
        Context context = getApplicationContext();
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                getString(R.string.app_name) + "_prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("attemptedtest" + testId, testId);
        // apply writes in the background without blocking the caller.
        editor.apply();
    }
    public void sendFeedbackEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedbackemail)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback from " + getString(R.string.app_name));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Please write your feedback here.......");
        // If no app can take the intent, a toast is shown instead of the exception propagating.
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts from answers: commas are removed, the length left is the total, and the number of '0'
     * characters is the unattempted count. "b,0,d" becomes "b0d", giving total 3, unattempted 1
     * and attempted 2. These counts hold only while every answer is a single character.
     */
    public void showSubmitDialog(){
        String ans=answers.replaceAll(",","");
        int totalQuestion=ans.length();
        int unattempted=ans.length()-ans.replaceAll("0", "").length();
        int attempted=totalQuestion-unattempted;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so only OK or NO closes it; NO leaves the test and its timer running.
        builder.setCancelable(false);
        builder.setTitle(R.string.testsubmitconfirmtitle);
        builder.setMessage(Html.fromHtml(getString(R.string.testsubmitconfirmdesc,String.valueOf(totalQuestion),String.valueOf(attempted))));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK hands the current field values and the counts above to the result screen.
                showResult(answers,testTitle,testDescription,testDate,testPeriod,testId,String.valueOf(attempted),
                        String.valueOf(unattempted),String.valueOf(totalQuestion));
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //nothing to do
            }
        });
        builder.create().show();
    }

    /**
     * Uses the same counting as showSubmitDialog, but its only button is OK, so time-up always
     * leads to the result screen.
     */
    public void showTimeUpDialog(){
        String ans=answers.replaceAll(",","");
        int totalQuestion=ans.length();
        int unattempted=ans.length()-ans.replaceAll("0", "").length();
        int attempted=totalQuestion-unattempted;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The window background changes before the dialog is shown, marking the expired test.
        getWindow().setBackgroundDrawableResource(R.color.time_up_background);
        builder.setCancelable(false);
        builder.setTitle("Time Up!");
        builder.setMessage(Html.fromHtml(getString(R.string.testsubmitconfirmdesc,String.valueOf(totalQuestion),String.valueOf(attempted))));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showResult(answers,testTitle,testDescription,testDate,testPeriod,testId,String.valueOf(attempted),
                        String.valueOf(unattempted),String.valueOf(totalQuestion));
            }
        });
        builder.create().show();
    }
    /**
     * Records the attempt, then passes answers, test details and counts to the result screen as
     * string extras.
     */
    public void showResult(String answers,String testTitle,String description,String fordate,String forperiod,String testId,
                           String attempted,String unattempted,String allqu){
        saveAttemptedTest(testId);
        Intent intent = new Intent(this, ResultOnlineTestActivity.class);
        intent.putExtra("title", testTitle);
        intent.putExtra("answerchoosen", answers);
        intent.putExtra("desc", description);
        intent.putExtra("ford", fordate);
        intent.putExtra("forp", forperiod);
        intent.putExtra("testid", testId);
        intent.putExtra("attempted", attempted);
        intent.putExtra("unattempted", unattempted);
        intent.putExtra("allqu", allqu);
        startActivity(intent);
        // Finishing keeps Back from returning to the finished test.
        finish();
    }
    @Override
    public void onDestroy() {
        // The timer is null if loading found no test or never finished, so cancel only when it
        // exists.
        if(timer!=null){
            timer.cancel();
        }
        super.onDestroy();
    }
}
