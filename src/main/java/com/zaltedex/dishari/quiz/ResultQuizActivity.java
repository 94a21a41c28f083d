package com.zaltedex.dishari.quiz;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.AboutActivity;
import com.zaltedex.dishari.activity.MyPersonalData;
import com.zaltedex.dishari.adapter.QuestionsAdapter;
import com.zaltedex.dishari.profile.ProfileActivity;
import com.zaltedex.dishari.service.MyScoreSavingWorker;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ResultQuizActivity extends AppCompatActivity {

    TextView quizTitleView,percentView,subjectView;
    int pageOffset,voiceStatus,percent,totalPages,totalQuestions,questionsPerPage,position,pageCount,baseOffset,score,subjectId,nextRealQuizId;
    String quizTitle,categoryName,subjectName;
    MediaPlayer player;

    ListView questionList;

    CardView resultCard;
    Toolbar toolbar;
    AppCompatButton nextButton,toggleButton,restartButton;


    Animation slideInAnim,slideOutAnim,bounceAnim;
    View reviewPanel;
    LinearLayout buttonLayout;



    static String userEmail,quizDate;
    static int savedScore,categoryId,realQuizId,categoryStage;
    MyPersonalData personalData;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_quiz);


        /*
        The toolbar hosts the options menu.
        Its home button hides the quiz review panel, or returns to the quiz list.
         */

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        personalData=new MyPersonalData(this);


        questionsPerPage=getResources().getInteger(R.integer.questions_per_page);


        reviewPanel=findViewById(R.id.review_container);
        buttonLayout=findViewById(R.id.btnlist); //this is the layout with next and recheck buttons



        Bundle extras=getIntent().getExtras();

        categoryId=extras.getInt("catid");
        subjectId=extras.getInt("subjectid");
        realQuizId=extras.getInt("realquizid");
        position=extras.getInt("position");
        score=extras.getInt("score");
        quizTitle=extras.getString("quiztstring");
        // getInt returns 0 when the extra is absent, so the result sound plays only when the
        // caller passes 1 explicitly.
        voiceStatus=extras.getInt("voicestatus");

        quizTitleView=findViewById(R.id.quiztitle);
        quizTitleView.setText(quizTitle);

        player=MediaPlayer.create(this, R.raw.result);
        if(voiceStatus==1) {
            if (player != null) {
                player.start();
            }
        }

        //Open connection with external database using class personal data.
        SQLiteDatabase database = personalData.getExternalDb();


        /*
        SQL query for get subject name for saving in subjectName TextView
         */
        Cursor subjectCursor=database.rawQuery("select subjectname FROM subjects WHERE _id="+subjectId,null);

        // If several rows match, the last one wins. If none match, subjectName keeps its earlier
        // value, or null on first creation.
        subjectCursor.moveToFirst();
        while (!subjectCursor.isAfterLast()){

            subjectName=subjectCursor.getString(0);

            subjectCursor.moveToNext();
        }
        subjectCursor.close();
        subjectView=findViewById(R.id.quiz_subname);
        subjectView.setText(subjectName);



        resultCard=findViewById(R.id.cardResult);
        TextView resultText=findViewById(R.id.resultTextView);
        ImageView resultImage=findViewById(R.id.resultImageId);

        getSupportActionBar().setTitle(quizTitle);

        // Integer division truncates, so with 10 questions per page and a score of 7 the percent
        // is 70, and 6 of 7 gives 85. The questions_per_page resource must not be zero.
        percent=score*100/questionsPerPage;

        percentView=findViewById(R.id.percentview);
        percentView.setText(String.valueOf(percent));




        String resultString;
        // Only scores below 60 hide the result card. Every other band keeps it visible and shows a
        // different image and message.
        if(percent<60) {
            resultString = getString(R.string.exs);
            resultCard.setVisibility(View.GONE);
            resultImage.setImageResource(R.drawable.fail);
        }

        else if(percent<80) {
            resultString = getString(R.string.gs);
            resultImage.setImageResource(R.drawable.passone);
        }

        else if(percent<100) {
            resultString = getString(R.string.vgs);
            resultImage.setImageResource(R.drawable.passtwo);
        }

        else {
            resultString=getString(R.string.a1s);
            resultImage.setImageResource(R.drawable.passthree);
        }

        /*
        This SQL query gets the number of quiz pages in the category (COUNT(questions._id)/questionsPerPage),
        the category name and the category stage.
         */
        Cursor categoryCursor=database.rawQuery("select COUNT(questions._id)/"+ questionsPerPage + ", category.catname" + ", category.stage" +" FROM questions" +
                " INNER JOIN category ON questions.catid=category._id" +
                " WHERE questions.catid="+ categoryId,null);

        // Each pass overwrites the page count, category name and stage, so only the last row's
        // values remain.
        categoryCursor.moveToFirst();
        while (!categoryCursor.isAfterLast()){

            pageCount=categoryCursor.getInt(0);
            categoryName=categoryCursor.getString(1);
            categoryStage=categoryCursor.getInt(2);

            categoryCursor.moveToNext();
        }
        categoryCursor.close();

        //Show result
        resultText.setText(personalData.applyMarkup(resultString));


         /*
          Code for saving the score after quiz completion. There is an autoincrement primary key(_id) for this table, hence if a new record is
          inserted a new _id is generated which is an unique number. Now the problem is that there is a chance that the user may take the quiz
          more than once, hence it may create multiple entry for the same quiz in the table. This can create data redundency. To fix this issue
          first it identifies if there is a entry in the quizscore table for this cat_id and realquizid. If not, a new entry would be created. But if
          it find any entry againt this information, it would update that row.
            */


        //Get today's date. This would be saved as entry date
        Date dateToday = new Date();
        SimpleDateFormat today = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        quizDate = today.format(dateToday);
        Log.d("MIK DATE",quizDate);


        ContentValues values = new ContentValues();

        values.put("realquizid", realQuizId);
        values.put("catid", categoryId);
        values.put("score", score);
        values.put("datequiz", quizDate);
        values.put("status", 0);


        /*
        The below code first checks if there is already any row available for the same quizid and category id.
        If so, the row would be updated, otherwise a new row would be inserted.

         */


        String sql="SELECT COUNT(_id), quizscore._id" +
                "  FROM quizscore" +
                " WHERE quizscore.catid="+ categoryId +

                " AND realquizid=" +realQuizId;


        // An aggregate query without GROUP BY always returns exactly one row, so moveToFirst
        // succeeds even when this quiz has no saved score. In that case the count is 0, and
        // scoreId is read but only used when the count is above 0.
        Cursor scoreCursor=database.rawQuery(sql,null);
        scoreCursor.moveToFirst();
        int scoreCount=scoreCursor.getInt(0);
        int scoreId=scoreCursor.getInt(1);
        scoreCursor.close();


        /*
        Update the existing row if one was found, otherwise insert a new row for this quiz
         */


        if(scoreCount>0) {
            // Updating Row
            database.update("quizscore", values, "_id="+scoreId, null);
        }
        else{
            database.insert("quizscore", null, values);
        }



        /*
        End of saving quiz score code block
         */




        //Set data on the Dynamic List fileds
        TextView quizNumberView=findViewById(R.id.quiz_num);
        quizNumberView.setText(String.valueOf(realQuizId));

        TextView totalQuiz=findViewById(R.id.total_quiz);
        totalQuiz.setText(String.valueOf(questionsPerPage));

        TextView attempted=findViewById(R.id.attempted_ques);
        attempted.setText(String.valueOf(score));

        TextView skipped=findViewById(R.id.skipped_ques);
        // With 10 questions per page and a score of 7, this shows 3.
        skipped.setText(String.valueOf(questionsPerPage-score));



        //Read private shared preferences
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
        //email data is saved with key email. Here user email is taken for the backup
        userEmail=sharedPref.getString("email","no");

        savedScore=score;

        nextButton=findViewById(R.id.btn_nextquiz);


        // position is zero-based, so with 4 pages the next button hides at position 3 and stays
        // hidden for any later position.
        if(position>=pageCount-1){
            nextButton.setVisibility(View.GONE);
        }
        else{
            nextButton.setVisibility(View.VISIBLE);
        }

        toggleButton=findViewById(R.id.btn_recheck);

         restartButton=findViewById(R.id.btn_restart);

        /*
        Next button opens the quiz list at the next quiz
                                */


        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openNextQuiz();

            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent restartIntent = new Intent(ResultQuizActivity.this, QuizQuestionActivity.class);
                restartIntent.putExtra("catid", categoryId);
                restartIntent.putExtra("subjectid", subjectId);
                restartIntent.putExtra("position", position);
                startActivity(restartIntent);

            }
        });

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toggleReviewPanel();

            }
        });

        nextRealQuizId=realQuizId+1;


        Cursor questionNumCursor=database.rawQuery("select COUNT(questions._id)" +" FROM questions" +
                " INNER JOIN category ON questions.catid=category._id" +
                " WHERE questions.catid="+ categoryId,null);

        questionNumCursor.moveToFirst();
        while (!questionNumCursor.isAfterLast()){

            totalQuestions=questionNumCursor.getInt(0);


            questionNumCursor.moveToNext();
        }
        questionNumCursor.close();

        totalPages=totalQuestions/questionsPerPage;

        // baseOffset is never assigned, so it stays at Java's default of 0. With 10 questions per
        // page and position 2, the offset is 20 and the list shows rows 21 to 30 of the category.
        pageOffset=baseOffset+position*questionsPerPage;

        questionList=findViewById(R.id.questionlistid);

        // The cursor is handed to the adapter still open, because the adapter reads rows from it
        // while the list is shown.
        Cursor questionCursor=database.rawQuery("SELECT * from questions " +
                        "WHERE questions.catid="+ categoryId + " LIMIT " + questionsPerPage +
                        " OFFSET " + pageOffset,
                null);
        QuestionsAdapter questionsAdapter=new QuestionsAdapter(this,R.layout.question_item_result,questionCursor,0);
        questionList.setAdapter(questionsAdapter);


        slideInAnim= AnimationUtils.loadAnimation(this,R.anim.slide_in);
        slideOutAnim=AnimationUtils.loadAnimation(this,R.anim.slide_out);
        bounceAnim=AnimationUtils.loadAnimation(this,R.anim.bounce_anim);





        // These keys are what MyScoreSavingWorker reads, so renaming one here means renaming it in
        // the worker too.
        Data inputDataForBackup=new Data.Builder()
                .putString("email",userEmail)
                .putInt("quizscore",savedScore)
                .putInt("catid",categoryId)
                .putString("todays",quizDate)
                .putInt("realquizid",realQuizId)
                .build();


        // The upload waits until a network connection is available, so a result saved offline is
        // queued rather than sent at once.
        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();



        OneTimeWorkRequest backupUpload= new OneTimeWorkRequest.Builder(MyScoreSavingWorker.class)
                .setConstraints(myConstraints)
                .setInputData(inputDataForBackup)
                .build();

        WorkManager.getInstance(this).enqueue(backupUpload);

        // Initialize the Mobile Ads SDK
           MobileAds.initialize(this, initializationStatus -> handleInitStatus(initializationStatus));

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();



        if (id == R.id.action_feedback){

            sendFeedbackEmail();
            return true;
        }

        if (id == R.id.action_pub){

            openPublisherPage();
            return true;
        }

        if (id == R.id.action_profile){

            openProfile();
            return true;
        }

        if (id == R.id.action_about){

            openAbout();
            return true;
        }


        // The toolbar's up arrow behaves like the back action: it closes the review panel first
        // and only then leaves the screen.
        if (id == android.R.id.home){

            toggleReviewPanel();
            return true;
        }



        return super.onOptionsItemSelected(item);
    }


    /**
     * This hides the button row while the review panel slides in. toggleReviewPanel restores the
     * row.
     */
    public void goreview(View view){

        reviewPanel.startAnimation(slideInAnim);
        reviewPanel.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.GONE);





    }

    public void sharenow(View view){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Quiz Result");
        shareIntent.putExtra(Intent.EXTRA_TEXT,"दिशारी एप की " +  quizTitle + " में\n मेरा स्कोर " + percent + "% है।  \n आप भी प्रयास करें। \n https://play.google.com/store/apps/details?id=" + getPackageName());

        startActivity(Intent.createChooser(shareIntent, "How do you want to share?"));


    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }



    @Override
    public void onDestroy() {
        // The player is created whatever voiceStatus is, so it is released whatever it is.
        if(player != null) {
            player.stop();
            player.release();
        }
        ((QuestionsAdapter) questionList.getAdapter()).getCursor().close();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open review panel, else toggleReviewPanel leaves for the quiz list.
        toggleReviewPanel();
    }

    public void openQuizList(){

        Intent quizIntent = new Intent(ResultQuizActivity.this, QuizListActivityNew.class);
        quizIntent.putExtra("catid",categoryId);
        quizIntent.putExtra("position",position);
        quizIntent.putExtra("subjectid",subjectId);

        // Together these flags start the quiz list on a fresh task, so going back from it does not
        // return to this result screen.
        quizIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        quizIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(quizIntent);
    }


    /**
     * When the review panel is open, this closes it and brings back the buttons that goreview hid.
     * Otherwise the screen leaves for the quiz list.
     */
    public void toggleReviewPanel(){
        if(reviewPanel.getVisibility()==View.VISIBLE){
            buttonLayout.setVisibility(View.VISIBLE);
            reviewPanel.startAnimation(slideOutAnim);
            reviewPanel.setVisibility(View.GONE);
        }else {

            openQuizList();

        }
    }

    public void openNextQuiz(){

        Intent nextIntent = new Intent(getBaseContext(), QuizListActivityNew.class);
        nextIntent.putExtra("catid",categoryId);
        nextIntent.putExtra("subjectid",subjectId);
        nextIntent.putExtra("position", realQuizId);

        startActivity(nextIntent);
    }

    public void openProfile(){
        Intent intent = new Intent(ResultQuizActivity.this, ProfileActivity.class);
        startActivity(intent);
    }

    public void openAbout(){
        //Code to open about page
        Intent i=new Intent(ResultQuizActivity.this,AboutActivity.class);
        i.putExtra("page","about");

        startActivity(i);

    }

    private static void handleInitStatus(InitializationStatus initializationStatus) {
        // called when the Mobile Ads SDK initialization completes
    }

    //Function for Publisher page
    public void openPublisherPage(){
        MyPersonalData.openPublisherPage(this, "sample_publisher");
    }

    public void sendFeedbackEmail(){


        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email_id)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback from " + getString(R.string.app_name));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Please write your feedback here.......");
        // The catch shows a toast when no installed app can handle the mail intent.
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {

            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();

        }

    }


}
