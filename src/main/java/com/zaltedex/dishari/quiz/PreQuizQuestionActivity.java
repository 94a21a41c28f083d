/*
 * Shows the intro screen for one quiz attempt. It reads catid, subjectid and position from the
 * launching intent, looks up the subject and category names in the external SQLite database, and
 * displays them with the attempt number and question count. It also records this screen as the
 * last activity in preferences. gotoQuiz starts QuizQuestionActivity with the same three extras.
 * Back and Up return to QuizListActivityNew with them, so the list can scroll back to this
 * attempt.
 */
package com.zaltedex.dishari.quiz;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.AboutActivity;
import com.zaltedex.dishari.activity.MyPersonalData;

public class PreQuizQuestionActivity extends AppCompatActivity {
    TextView subjectText;
    TextView categoryText;
    TextView questionCountText;
    TextView attemptText;
    TextView scoreCountText;

    MyPersonalData personalData;
    int categoryId;
    int subjectId;

    int position;

    String subjectName;
    String categoryName;

    Toolbar toolbar;

    /**
     * Name of the external database, read once when the class is loaded.
     */
    private static final String dataKey=MyPersonalData.getExternalDbName();

    public void openAbout() {

        Intent intent = new Intent(PreQuizQuestionActivity.this, AboutActivity.class);
        // Adds the "page" extra set to "about" to the About screen intent.
        intent.putExtra("page", "about");
        startActivity(intent);
    }
    public void openRating() {
        MyPersonalData.openPublisherPage(this, "example_publisher");
    }

    /**
     * Sends catid, subjectid and position back so the list can scroll to this quiz. CLEAR_TASK
     * together with NEW_TASK makes the list the root of a fresh task.
     */
    public void goBackToQuizList() {
        Intent intent= new Intent(this, QuizListActivityNew.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intent.putExtra("catid", categoryId);
        intent.putExtra("subjectid", subjectId);
        intent.putExtra("position", position);
        startActivity(intent);


        // Ends this screen once the list has been started.
        finish();

    }

    /**
     * This screen is not finished here, so going back from the quiz returns to it. The extras use
     * the same keys that onCreate reads.
     */
    public void startQuiz() {
        personalData.doNothing(categoryId + " " + position + " " + subjectId);
        Intent intent = new Intent(PreQuizQuestionActivity.this, QuizQuestionActivity.class);

        intent.putExtra("catid", categoryId);
        intent.putExtra("position", position);
        intent.putExtra("subjectid", subjectId);

        startActivity(intent);
    }

    public void sendFeedback() {
        Intent email = new Intent(Intent.ACTION_SEND);

        // The "message/rfc822" type narrows the chooser to apps that send email. When none is
        // installed, the catch below shows a toast instead of crashing.
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.mail_id) });
        email.putExtra(Intent.EXTRA_SUBJECT, "Feedback from " + getString(R.string.app_name1));
        email.putExtra(Intent.EXTRA_TEXT, "Please write your feedback here.......");

        try {

            startActivity(Intent.createChooser(email, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(PreQuizQuestionActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The View parameter lets this method be wired directly as a click handler.
     */
    public void gotoQuiz(View view) {
        personalData.doNothing("gotoQuiz");
        startQuiz();

    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes this activity first; goBackToQuizList then starts the
        // list.
        super.onBackPressed();
        goBackToQuizList();

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prequizquestion);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        personalData = new MyPersonalData(this);
        Bundle extras = getIntent().getExtras();

        // Each extra falls back to 0 when it is absent. An intent with no extras gives category 0,
        // subject 0 and position 0, and the attempt label shows 1.
        if(getIntent().hasExtra("position") && extras != null) {
            position = extras.getInt("position");
        } else {
            position = 0;
        }

        if(getIntent().hasExtra("catid") && extras != null) {
            categoryId = extras.getInt("catid");
        } else {
            categoryId = 0;
        }
        if(getIntent().hasExtra("subjectid") && extras != null) {
            subjectId = extras.getInt("subjectid");
        } else {
            subjectId = 0;
        }




        SQLiteDatabase database = personalData.getExternalDb();

        // categoryId is an int, so it is joined straight into the SQL. If several rows match, the
        // loop keeps the last one. If none match, both names stay null and the text views show
        // nothing.
        Cursor cursor = database.rawQuery("SELECT subjects.subjectname, " +
                        "category.catname FROM subjects " +
                        "INNER JOIN category ON subjects._id=category.subjectid " +
                        "WHERE category._id=" + categoryId
                , null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            subjectName = cursor.getString(0);
            categoryName = cursor.getString(1);

            cursor.moveToNext();
        }
        cursor.close();

        subjectText = findViewById(R.id.subject_text);
        subjectText.setText(subjectName);
        categoryText = findViewById(R.id.category_text);
        categoryText.setText(categoryName);
        // position is the zero-based list row, so the label shows position + 1; row 2 is shown as
        // attempt 3.
        String attemptName = "अभ्यास संख्या - " + (position + 1);
        attemptText = findViewById(R.id.attempt_text);
        attemptText.setText(attemptName);
        questionCountText = findViewById(R.id.question_count_text);
        // The question count and the score field both show the questions_per_quiz resource value.
        String tq = String.valueOf(getResources().getInteger(R.integer.questions_per_quiz));
        questionCountText.setText(tq);
        scoreCountText = findViewById(R.id.score_count_text);
        String ts = String.valueOf(getResources().getInteger(R.integer.questions_per_quiz));
        scoreCountText.setText(ts);
        // Stores the screen and its ids as one string. Category 5, subject 2 and position 0 are
        // saved as "prequiz#catid_5,subjectid_2,position_0".
        personalData.savePref("lastactivity","prequiz#catid_"+categoryId+",subjectid_"+subjectId+",position_"+position);
        personalData.savePref("lastactivityname",categoryName+" में "+attemptName);

    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_prequiz_question, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up in the toolbar leads to the same place as Back, the quiz list.
                goBackToQuizList();
                return true;

            case R.id.action_about:
                openAbout();
                return true;
            case R.id.action_rating:
                openRating();
                return true;
            case R.id.action_feedback:
                sendFeedback();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * The pause, destroy and resume overrides only call through to the superclass.
     */
    @Override
    public void onPause()
    {
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

    }
    @Override
    public void onResume() {
        super.onResume();

    }

}
