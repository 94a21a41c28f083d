/*
 * Shows the extras of a finished test and, as soon as it is created, starts MyJobTestScoreService
 * with the saved email, the test id, an empty testscore and the chosen answers. Leaving by Up or
 * Back always opens TestsAllActivity on tab 2 and finishes this screen.
 */
package com.zaltedex.dishari.onlinetest;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.MyPersonalData;

/**
 * A submitted test: its title, description, date, period and the attempted, unattempted and total
 * counts. The answers are handed to MyJobTestScoreService, which posts them for the server to
 * score; the app holds no score of its own, so testscore goes empty. Up and Back open the results
 * tab of the tests hub.
 */
public class ResultOnlineTestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_online_test);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.online_test);
        }
        // A missing string extra is null, which setText shows as empty text.
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.title)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.description)).setText(intent.getStringExtra("desc"));
        ((TextView) findViewById(R.id.dated)).setText(intent.getStringExtra("ford"));
        ((TextView) findViewById(R.id.period)).setText(intent.getStringExtra("forp"));
        ((TextView) findViewById(R.id.counts)).setText(getString(R.string.test_counts,
                intent.getStringExtra("attempted"), intent.getStringExtra("unattempted"), intent.getStringExtra("allqu")));

        // The submission is started in onCreate, before the user taps anything on this screen.
        Intent job = new Intent(this, MyJobTestScoreService.class);
        job.putExtra("email", new MyPersonalData(this).getPref("email"));
        job.putExtra("testid", intent.getStringExtra("testid"));
        job.putExtra("testscore", "");
        // The answers are passed on as received under "answerchoosen", without being parsed here.
        job.putExtra("answers", intent.getStringExtra("answerchoosen"));
        startService(job);
    }

    private void openResults() {
        // Index 2 is the results tab in TestsAllActivity's titles array: live, incoming, results.
        startActivity(new Intent(this, TestsAllActivity.class).putExtra("fragid", 2));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is routed like Up instead of returning to the previous screen.
        openResults();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            openResults();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
