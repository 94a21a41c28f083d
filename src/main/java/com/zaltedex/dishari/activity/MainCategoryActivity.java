/*
 * Lists the categories of one subject, chosen by the subjectid extra, with question counts,
 * new-question counts and summed scores from the external database. A subject with fewer than two
 * categories skips the list: onCreate forwards to QuizListActivityNew for its first category, or,
 * when wanttogo is anything but "forward", restarts MainActivity in a cleared task. Tapping a row
 * finds the category at the same position and opens its quiz list. The toolbar menu leads to the
 * store page, feedback mail, about and notification screens, and both back and up restart
 * MainActivity as a fresh task.
 */
package com.zaltedex.dishari.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.adapter.MainCategoryAdaptor;
import com.zaltedex.dishari.quiz.QuizListActivityNew;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;
import hotchemi.android.rate.StoreType;

public class MainCategoryActivity extends AppCompatActivity {
    ListView listView;
    private SQLiteDatabase database;
    private ProgressDialog progressDialog;
    int subjectId, categoryCount;

    /**
     * goTo is "forward" unless the caller passes wanttogo.
     */
    String subjectName, subjectImage, goTo;
    Toolbar toolbar;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the normal back handling, goHome restarts MainActivity as the only activity in a
        // new task.
        goHome();

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_category);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        MyPersonalData personalData = new MyPersonalData(this);
        database = personalData.getExternalDb();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        }
        Bundle extras = getIntent().getExtras();
        // Callers must pass extras; getExtras is used without a null check, and a missing
        // subjectid reads as 0.
        subjectId = extras.getInt("subjectid");


        if (getIntent().hasExtra("wanttogo"))
            goTo = extras.getString("wanttogo");
        else goTo = "forward";


        listView = findViewById(R.id.gridView);


        int lastQid = PreferenceManager.getLastQuestionId(getBaseContext());
        // Columns 1 and 3 of subjects are read as name and image; if no row matches, both stay
        // null.
        Cursor c1 = database.rawQuery("SELECT * FROM subjects  WHERE subjects._id=" + subjectId, null);
        if (c1.moveToFirst()) {
            subjectName = c1.getString(1);
            subjectImage = c1.getString(3);

        }
        c1.close();


        getSupportActionBar().setTitle(subjectName);


        // subjectImage is bound as the img column of every row, and String.valueOf turns a null
        // image into "null". totalquizzes uses a fixed 20 questions per quiz with integer
        // division, so 45 questions give 2; NewQu counts questions above lastQid and scoring sums
        // that category's quiz scores.
        Cursor mainc = database.rawQuery("SELECT *, ? AS img,category.catname, COUNT(questions._id) AS TotalQu," +
                " COUNT(questions._id)/20 AS totalquizzes, NewQu, sc AS scoring FROM category \n" +
                "               LEFT JOIN questions\n" +
                "               ON (category._id=questions.catid )\n" +
                "               LEFT JOIN (SELECT COUNT(questions.question) AS NewQu, questions.catid AS catidnew from questions where questions._id>" + lastQid + " GROUP BY questions.catid) AS newtab \n" +
                "               ON (category._id=newtab.catidnew)\n" +
                "               LEFT JOIN (SELECT catid AS cat, SUM(score) AS sc FROM quizscore GROUP BY quizscore.catid) AS quizscorea\n" +
                "               ON (quizscorea.cat=category._id) WHERE category.subjectid=" + subjectId + "\n" +
                "               GROUP BY category._id", new String[]{String.valueOf(subjectImage)});


        // This also covers zero categories, in which case the forwarded Intent carries no catid.
        categoryCount = mainc.getCount();
        // with fewer than two categories the category list is skipped
        if (categoryCount < 2) {


            Intent i = new Intent(this, QuizListActivityNew.class);
            if (goTo.equals("forward")) {
                i = new Intent(this, QuizListActivityNew.class);
                // LIMIT 1 OFFSET 0 takes the first category of the subject.
                Cursor cur = database.rawQuery("SELECT * FROM category WHERE subjectid= " + subjectId + " LIMIT 1 OFFSET 0", null);
                //Moving cursor at index 0
                cur.moveToFirst();


                while (!cur.isAfterLast()) {
                    int catId = cur.getInt(0);

                    i.putExtra("catid", catId);
                    i.putExtra("subjectid", subjectId);
                    cur.moveToNext();
                }
                cur.close();


            } else {
                i = new Intent(this, MainActivity.class);

                // NEW_TASK with CLEAR_TASK leaves MainActivity as the only activity in a new task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }


            // onCreate carries on after this call, so the adapter below is still set.
            startActivity(i);

        }


        // The adapter keeps mainc open; onDestroy closes it.
        MainCategoryAdaptor adapter = new MainCategoryAdaptor(this, R.layout.maincategory, mainc, 0);
        listView.setAdapter(adapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                Intent i = new Intent(MainCategoryActivity.this, QuizListActivityNew.class);


                // onCreate closes the shared handle at its end, so each click gets one from
                // personalData again and closes it after starting the quiz list.
                database = personalData.getExternalDb();


                // The row position maps to an offset into this subject's category rows: position 1
                // gives OFFSET 1, the second category.
                Cursor cur = database.rawQuery("SELECT * FROM category WHERE subjectid= " + subjectId + " LIMIT 1 OFFSET " + position, null);
                //Moving cursor at index 0
                cur.moveToFirst();


                while (!cur.isAfterLast()) {
                    int catId = cur.getInt(0);


                    i.putExtra("catid", catId);
                    i.putExtra("subjectid", subjectId);
                    cur.moveToNext();
                }
                cur.close();


                startActivity(i);
                database.close();
            }
        });

        // Rating prompt settings: no install-day wait, ten launches, a two-day reminder interval,
        // a later button and no cancel; monitor records this launch before the threshold check
        // below.
        AppRate.with(this).setStoreType(StoreType.GOOGLEPLAY).setInstallDays(0).setLaunchTimes(10).setRemindInterval(2).setShowLaterButton(true).setDebug(false).setCancelable(false)
                .setOnClickButtonListener(new OnClickButtonListener() {
                    @Override
                    public void onClickButton(int which) {
                    }
                }).setTitle(R.string.rate_title).setMessage(R.string.rate_message).setTextNever(R.string.rate_never).setTextRateNow(R.string.rate_now).monitor();
        AppRate.showRateDialogIfMeetsConditions(this);


        // The handle is closed while the adapter still holds mainc.
        database.close();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_second supplies the items handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_second, menu);

        return true;


    }

    @Override
    public void onDestroy() {
        ((MainCategoryAdaptor) listView.getAdapter()).getCursor().close();
        database.close();

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar up arrow behaves like back and restarts MainActivity.
            case android.R.id.home:
                goHome();
                return true;


            case R.id.action_appstore:
                openAppStore();
                return true;

            case R.id.action_feedback:
                sendFeedback();
                return true;


            case R.id.action_about:
                openAbout();
                return true;


            case R.id.action_notificationclick:
                openNotificationClick();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }


    }


    public void openAbout() {
        Intent i = new Intent(this, AboutActivity.class);
        startActivity(i);
        // finish removes this screen, so leaving About does not return here.
        finish();
    }

    public void openNotificationClick() {
        Intent i = new Intent(this, NotificationClickActivity.class);
        // subjectid is forwarded so the next screen knows the current subject.
        i.putExtra("subjectid", subjectId);
        startActivity(i);
    }


    public void openAppStore() {
        MyPersonalData.openPublisherPage(this, "example_dev");
    }

    public void goHome() {
        Intent i = new Intent(this, MainActivity.class);

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);

    }

    public void sendFeedback() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // message/rfc822 limits the chooser to mail-capable apps; the catch turns
        // ActivityNotFoundException into a toast.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.send_feedback_email)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback from " + getString(R.string.app_name));
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                "Please write your feedback here.......");
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this,
                    "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
