/*
 * Lists the quizzes in one category with their saved scores. onCreate reads catid, subjectid and
 * an optional position, then titles the toolbar "subject : category" from the external database.
 * It works out the number of quizzes from the category's question count and builds one QuizModel
 * per quiz from the quizscore table, which QuizListAdapter then draws. Tapping a row opens
 * PreQuizQuestionActivity with the row index. That screen later returns here with the index so the
 * list scrolls back to it. A category with no full quiz shows the no-attempts container instead of
 * the list.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.AboutActivity;
import com.zaltedex.dishari.activity.MainCategoryActivity;
import com.zaltedex.dishari.activity.MyPersonalData;
import com.zaltedex.dishari.activity.NotificationClickActivity;

import java.util.ArrayList;

public class QuizListActivityNew extends AppCompatActivity {
    ListView quizListView;
    Toolbar toolbar;
    /**
     * Reused on each pass of the loop in onCreate and holds the last quiz's score afterwards.
     */
    int score;
    int categoryId, subjectId;
    ArrayList<QuizModel> quizModels = new ArrayList<>();
    int questionsPerQuiz;
    /**
     * -1 means no row to scroll to; any other value is a row index passed back to this screen.
     */
    int position;

    private static final String dataKey=MyPersonalData.getExternalDbName();

    public void openAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }
    public void openRating() {
        MyPersonalData.openPublisherPage(this, "example_publisher");
    }

    /**
     * The "wanttogo" extra set to "back" is sent along with the ids; this screen does not finish
     * itself here.
     */
    public void goBackToCategory() {
        Intent intent= new Intent(this, MainCategoryActivity.class);
        intent.putExtra("subjectid", subjectId);
        intent.putExtra("catid", categoryId);
        intent.putExtra("wanttogo", "back");
        startActivity(intent);

    }

    public void openNotifications() {
        Intent intent = new Intent(this, NotificationClickActivity.class);
        intent.putExtra("subjectid", subjectId);
        startActivity(intent);
    }
    public void sendFeedback() {
        Intent email = new Intent(Intent.ACTION_SEND);

        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.mail_id) });
        email.putExtra(Intent.EXTRA_SUBJECT, "Feedback from " + getString(R.string.app_name1));
        email.putExtra(Intent.EXTRA_TEXT, "Please write your feedback here.......");

        try {

            startActivity(Intent.createChooser(email, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(QuizListActivityNew.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes this screen before the category screen is started.
        super.onBackPressed();
        goBackToCategory();

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quizlist);
        toolbar = findViewById(R.id.toolbar_quiz_list);
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }



        Bundle extras = getIntent().getExtras();
        // The intent must carry extras, since getExtras is used without a null check; a missing
        // catid or subjectid reads as 0.
        categoryId = extras.getInt("catid");

        subjectId = extras.getInt("subjectid");
        if(getIntent().hasExtra("position")) {
            position = extras.getInt("position");
        } else {
            position = -1;
        }

        MyPersonalData personalData;

        personalData = new MyPersonalData(this);

        questionsPerQuiz = getResources().getInteger(R.integer.questions_per_quiz);
        SQLiteDatabase database = personalData.getExternalDb();

        // Column 1 is the subject name and column 0 the category name. With the LEFT JOIN a
        // missing subject gives null, and the title then begins with "null".
        Cursor cursor = database.rawQuery("SELECT catname, subjects.subjectname FROM category LEFT JOIN subjects ON (subjects._id=category.subjectid) WHERE category._id=" + categoryId, null);
        cursor.moveToFirst();
        String titleName = cursor.getString(1) + " : " + cursor.getString(0);
        cursor.close();

        getSupportActionBar().setTitle(titleName);
        quizListView = findViewById(R.id.quiz_list);

        // Build the quiz entries with their saved scores

        cursor = database.rawQuery("select category.catname, COUNT(questions._id)/" + questionsPerQuiz + " AS tq   FROM questions INNER JOIN category ON questions.catid=category._id WHERE questions.catid=" + categoryId, null);
        cursor.moveToFirst();
        String quizname = cursor.getString(0) + " अभ्यास";
        int totalQuizCount = cursor.getInt(1);
        int topScore = 0;
        cursor.close();

        // Quiz numbers start at 1 to match realquizid, so quiz i sits at list row i - 1.
        // PreQuizQuestionActivity shows that row as attempt i.
        for (int i = 1; i <= totalQuizCount; i++) {
            // SELECT * with columns read by index ties this code to the column order of quizscore:
            // column 3 is the score and column 5 the top score.
            cursor = database.rawQuery("SELECT *  FROM quizscore WHERE catid=" + categoryId + " AND realquizid=" + i + " LIMIT 1", null);
            if (cursor!=null && cursor.moveToFirst()) {
                score = cursor.getInt(3);
                topScore = cursor.getInt(5);
            } else {
                // A quiz with no saved row is listed with score 0 and top score 0.
                score = 0;
                topScore = 0;
            }
            cursor.close();
            String currentQuizname = quizname + " : " + i;
            quizModels.add(new QuizModel(currentQuizname, i , score , 1, categoryId, topScore));

        }

        QuizListAdapter quizListAdapter = new QuizListAdapter(this, R.layout.quiz_grid_item, quizModels);
        quizListView.setAdapter(quizListAdapter);

        // Restores the scroll position passed back from PreQuizQuestionActivity.
        if(position > -1) {
            quizListView.setSelection(position);
        }

        quizListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                Intent intent = new Intent(QuizListActivityNew.this, PreQuizQuestionActivity.class);
                intent.putExtra("catid", categoryId);
                intent.putExtra("subjectid", subjectId);
                intent.putExtra("position", position);
                startActivity(intent);

            }
        });

        // The database is closed only after every query has run; the click listener does not use
        // it.
        database.close();
        LinearLayout noAttemptContainer;

        noAttemptContainer = findViewById(R.id.no_attempts_container);
        // With zero quizzes the list is swapped for the no-attempts container.
        if (totalQuizCount<1) {
            quizListView.setVisibility(View.GONE);
            noAttemptContainer.setVisibility(View.VISIBLE);

        } else {
            quizListView.setVisibility(View.VISIBLE);
            noAttemptContainer.setVisibility(View.GONE);

        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_quiz_list, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up in the toolbar leads to the same category screen as Back.
                goBackToCategory();
                return true;
            case R.id.action_notification:
                openNotifications();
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
     * These lifecycle overrides only call through to the superclass.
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
