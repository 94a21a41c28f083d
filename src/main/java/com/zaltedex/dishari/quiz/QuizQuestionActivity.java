/*
 * Shows one multiple-choice question per screen and chains the screens together. onCreate reads
 * the category, page position, question number and running score from the intent. It then loads
 * the matching row from the external SQLite database, decodes its Base64 fields and resets that
 * row's stored answer. Tapping an option locks all four buttons, records the choice and colours
 * the card. It also plays a sound if voice is on, and half a second later it shows the explanation
 * and the Next button. Next starts either a new instance of this activity for the following
 * question or the result screen, and it passes the score forward in the intent.
 */
package com.zaltedex.dishari.quiz;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.AboutActivity;
import com.zaltedex.dishari.activity.MyPersonalData;

import java.nio.charset.StandardCharsets;

public class QuizQuestionActivity extends AppCompatActivity {

    TextView infoText;
    /**
     * Base64 hint read from column 12 of the question row. The literal "0" means there is no hint,
     * and a hint is only shown in category 1.
     */
    String hintCode;
    int questionCount;
    int categoryId;
    int subjectId;
    int position;
    int questionNumber;
    /**
     * Questions left on this page, counting the current one: questionsPerPage minus
     * questionNumber. The value 1 marks the last question, and then Next goes to the result screen
     * instead of another question.
     */
    int quizMode;
    /**
     * Zero-based row offset of the current question within its category. With position 2, 10 per
     * page and questionNumber 3 it is 2*10+3 = 23.
     */
    int questionOffset;
    int questionsPerPage;
    Toolbar toolbar;
    String questionId;
    String questionText;
    String imageUrl;
    String optionAText;
    String optionBText;
    String optionCText;
    String optionDText;
    String explanation;
    TextView answerSummary;
    String correctOption;
    Button optionAButton;
    Button optionBButton;
    Button optionCButton;
    Button optionDButton;
    Button nextButton;
    CardView optionACard;
    CardView optionBCard;
    CardView optionCCard;
    CardView optionDCard;
    /**
     * True until a wrong option is picked. It gates both saving the answer and adding to the
     * score, and each new screen starts with it set to true.
     */
    boolean awaitingAnswer;
    /**
     * Running count of correct answers, carried from screen to screen in the "score" extra.
     */
    int score;
    LinearLayout explanationLayout;
    /**
     * 1 when sound is on. It is read from the voice table, and the toggle button updates both this
     * field and the table.
     */
    int voiceStatus;
    int pageCount;
    /**
     * One-based quiz number, always position plus one. It is shown in the title and passed to the
     * result screen.
     */
    int realQuizId;
    MediaPlayer wrongSound;
    MediaPlayer correctSound;
    MediaPlayer clickSound;
    String quizTitle;
    String categoryName;
    ImageView answerIcon;
    Animation animation;
    /**
     * Posted with a 500 ms delay after an answer so the coloured card stays on screen before the
     * explanation appears.
     */
    Runnable advanceRunnable = this::advanceQuestion;

    /**
     * Each onCreate replaces it, and it is null until the first onCreate runs.
     */
    private static SQLiteDatabase database;

    /**
     * Uses the legacy parsing mode on API 24 and later and the single-argument overload before
     * that. Callers take toString() of the result, which keeps the text and drops the markup.
     */
    public static Spanned toSpanned(String htmlString) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(htmlString);
        }
    }

    /**
     * Handles a tap on option A; the B, C and D handlers differ only in their letter and views.
     * All buttons are disabled first, so a second tap cannot save or score again. The choice is
     * saved only while awaitingAnswer is true. In both branches advanceRunnable is posted on
     * optionDButton to show the explanation half a second later.
     */
    private void checkAnswerA(View view) {
        optionAButton.setEnabled(false);
        optionBButton.setEnabled(false);
        optionCButton.setEnabled(false);
        optionDButton.setEnabled(false);
        if (awaitingAnswer) {
            saveAnswer(questionId, "a");
        }
        // correctOption holds the letter left after onCreate decodes the value and strips the
        // question id.
        if (correctOption.equals("a")) {

            // Correct answer
            optionACard.setCardBackgroundColor(getResources().getColor(R.color.nested_cardcolor));
            optionAButton.setTextColor(getResources().getColor(R.color.teal_700));
            optionAButton.setEnabled(false);
            optionBButton.setEnabled(false);
            optionCButton.setEnabled(false);
            optionDButton.setEnabled(false);
            optionDButton.postDelayed(advanceRunnable, 500);

            // Play correct voice
            if (voiceStatus == 1) {
                if (correctSound != null)
                    correctSound.start();
            }
            // Add score only if correct
            if (awaitingAnswer) {
                score++;
                answerIcon.setVisibility(View.VISIBLE);
            }
        } else {


            // Only the chosen card is marked here. The correct letter and its text are revealed
            // later in showExplanation's summary.
            optionDButton.postDelayed(advanceRunnable, 500);

            answerIcon.setVisibility(View.VISIBLE);

            // Wrong answer
            if (voiceStatus == 1) {
                if (wrongSound != null)
                    wrongSound.start();
            }
            optionAButton.setEnabled(false);
            optionACard.setCardBackgroundColor(getResources().getColor(R.color.optioncancelcard));
            // Clearing the flag makes any later tap on this screen skip saveAnswer and the score
            // increment.
            awaitingAnswer = false;
        }
    }


    /**
     * Same flow as checkAnswerA, for letter b and the B views.
     */
    private void checkAnswerB(View view) {
        optionAButton.setEnabled(false);
        optionBButton.setEnabled(false);
        optionCButton.setEnabled(false);
        optionDButton.setEnabled(false);
        if (awaitingAnswer) {
            saveAnswer(questionId, "b");
        }
        if (correctOption.equals("b")) {

            // Correct answer
            optionBCard.setCardBackgroundColor(getResources().getColor(R.color.nested_cardcolor));
            optionBButton.setTextColor(getResources().getColor(R.color.teal_700));
            optionAButton.setEnabled(false);
            optionBButton.setEnabled(false);
            optionCButton.setEnabled(false);
            optionDButton.setEnabled(false);
            optionDButton.postDelayed(advanceRunnable, 500);

            // Play correct voice
            if (voiceStatus == 1) {
                if (correctSound != null)
                    correctSound.start();
            }
            // Add score only if correct
            if (awaitingAnswer) {
                score++;
                answerIcon.setVisibility(View.VISIBLE);
            }
        } else {

            optionDButton.postDelayed(advanceRunnable, 500);

            answerIcon.setVisibility(View.VISIBLE);

            // Wrong answer
            if (voiceStatus == 1) {
                if (wrongSound != null)
                    wrongSound.start();
            }
            optionBButton.setEnabled(false);
            optionBCard.setCardBackgroundColor(getResources().getColor(R.color.optioncancelcard));
            awaitingAnswer = false;
        }
    }


    /**
     * Same flow as checkAnswerA, for letter c and the C views.
     */
    private void checkAnswerC(View view) {
        optionAButton.setEnabled(false);
        optionBButton.setEnabled(false);
        optionCButton.setEnabled(false);
        optionDButton.setEnabled(false);
        if (awaitingAnswer) {
            saveAnswer(questionId, "c");
        }
        if (correctOption.equals("c")) {

            // Correct answer
            optionCCard.setCardBackgroundColor(getResources().getColor(R.color.nested_cardcolor));
            optionCButton.setTextColor(getResources().getColor(R.color.teal_700));
            optionAButton.setEnabled(false);
            optionBButton.setEnabled(false);
            optionCButton.setEnabled(false);
            optionDButton.setEnabled(false);
            optionDButton.postDelayed(advanceRunnable, 500);

            // Play correct voice
            if (voiceStatus == 1) {
                if (correctSound != null)
                    correctSound.start();
            }
            // Add score only if correct
            if (awaitingAnswer) {
                score++;
                answerIcon.setVisibility(View.VISIBLE);
            }
        } else {

            optionDButton.postDelayed(advanceRunnable, 500);

            answerIcon.setVisibility(View.VISIBLE);

            // Wrong answer
            if (voiceStatus == 1) {
                if (wrongSound != null)
                    wrongSound.start();
            }
            optionCButton.setEnabled(false);
            optionCCard.setCardBackgroundColor(getResources().getColor(R.color.optioncancelcard));
            awaitingAnswer = false;
        }
    }


    /**
     * Same flow as checkAnswerA, for letter d and the D views.
     */
    private void checkAnswerD(View view) {
        optionAButton.setEnabled(false);
        optionBButton.setEnabled(false);
        optionCButton.setEnabled(false);
        optionDButton.setEnabled(false);
        if (awaitingAnswer) {
            saveAnswer(questionId, "d");
        }
        if (correctOption.equals("d")) {

            // Correct answer
            optionDCard.setCardBackgroundColor(getResources().getColor(R.color.nested_cardcolor));
            optionDButton.setTextColor(getResources().getColor(R.color.teal_700));
            optionAButton.setEnabled(false);
            optionBButton.setEnabled(false);
            optionCButton.setEnabled(false);
            optionDButton.setEnabled(false);
            optionDButton.postDelayed(advanceRunnable, 500);

            // Play correct voice
            if (voiceStatus == 1) {
                if (correctSound != null)
                    correctSound.start();
            }
            // Add score only if correct
            if (awaitingAnswer) {
                score++;
                answerIcon.setVisibility(View.VISIBLE);
            }
        } else {

            optionDButton.postDelayed(advanceRunnable, 500);

            answerIcon.setVisibility(View.VISIBLE);

            // Wrong answer
            if (voiceStatus == 1) {
                if (wrongSound != null)
                    wrongSound.start();
            }
            optionDButton.setEnabled(false);
            optionDCard.setCardBackgroundColor(getResources().getColor(R.color.optioncancelcard));
            awaitingAnswer = false;
        }
    }

    /**
     * Completion listener for correctSound. onCreate registers it only when that player is already
     * playing at the end of setup.
     */
    private void onSoundCompleted(MediaPlayer mp) {
        correctSound.release();
    }

    /**
     * The Next button stays hidden until showExplanation makes it visible.
     */
    private void onNextClick(View v) {
        goToNextQuestion();
    }

    /**
     * Confirmation shown for the back key. Yes reopens the quiz list for the same category,
     * subject and page and closes this screen, and No only dismisses the dialog.
     */
    protected void showExitConfirmation() {
        new AlertDialog.Builder(this).setMessage(getString(R.string.exit_quiz_confirmation)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                openQuizList();

                finish();
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();

    }

    public void openAbout() {
        Intent i = new Intent(this, AboutActivity.class);
        i.putExtra("page", "about");
        startActivity(i);
    }

    /**
     * Delegates to MyPersonalData with a fixed publisher id; what opens is decided there.
     */
    public void openDeveloperStore() {
        MyPersonalData.openPublisherPage(this, "example_publisher");
    }

    /**
     * NEW_TASK together with CLEAR_TASK empties the task before the list starts. This also drops
     * the stack of question screens left by goToNextQuestion, which never finishes them.
     */
    public void openQuizList() {
        Intent i = new Intent(this, QuizListActivityNew.class);
        i.putExtra("catid", categoryId);
        i.putExtra("subjectid", subjectId);
        i.putExtra("position", position);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Same dialog as showExitConfirmation, reached from the toolbar Up arrow.
     */
    protected void showHomeConfirmation() {
        new AlertDialog.Builder(this).setMessage(getString(R.string.exit_quiz_confirmation)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openQuizList();
                finish();
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();

    }

    /**
     * When quizMode is 1 the current question was the last of its page, so the result screen gets
     * the quiz id, voice status and title. Otherwise this activity starts again with qunumber one
     * higher. Both routes carry the category, subject, position and the score so far.
     */
    public void goToNextQuestion() {
        Intent intent;

        if (quizMode == 1) {
            intent = new Intent(this, ResultQuizActivity.class);
            intent.putExtra("realquizid", realQuizId);
            intent.putExtra("voicestatus", voiceStatus);
            intent.putExtra("quiztstring", quizTitle);
        } else {
            intent = new Intent(this, QuizQuestionActivity.class);
            intent.putExtra("qunumber", questionNumber + 1); // go to next question
        }

        intent.putExtra("catid", categoryId);
        intent.putExtra("score", score);
        intent.putExtra("position", position);
        intent.putExtra("subjectid", subjectId);
        startActivity(intent);
    }


    /**
     * Same routing as goToNextQuestion, but the intent is built from the base context.
     * NextQuestionDialogListener calls this from a dialog.
     */
    public void goToNextQuestionFromBaseContext() {
        Intent intent;

        if (quizMode == 1) {
            intent = new Intent(getBaseContext(), ResultQuizActivity.class);
            intent.putExtra("realquizid", realQuizId);
            intent.putExtra("voicestatus", voiceStatus);
            intent.putExtra("quiztstring", quizTitle);
        } else {
            intent = new Intent(getBaseContext(), QuizQuestionActivity.class);
            intent.putExtra("qunumber", questionNumber + 1); // go to next question
        }

        intent.putExtra("catid", categoryId);
        intent.putExtra("score", score);
        intent.putExtra("position", position);
        intent.putExtra("subjectid", subjectId);
        startActivity(intent);
    }

    /**
     * Runs from advanceRunnable after an answer. An empty or "nothing" explanation is replaced by
     * empty text, then the explanation panel and Next button are shown. Moving on to the next
     * screen waits for a tap on Next.
     */
    public void advanceQuestion() {
        Intent intent;
        if (quizMode == 1) {
            intent = new Intent(QuizQuestionActivity.this, ResultQuizActivity.class);
            intent.putExtra("realquizid", realQuizId);
            intent.putExtra("voicestatus", voiceStatus);
            intent.putExtra("quiztstring", quizTitle);
        } else {
            intent = new Intent(this, QuizQuestionActivity.class);
            intent.putExtra("qunumber", questionNumber + 1); // go to next question
        }
        intent.putExtra("catid", categoryId);
        intent.putExtra("score", score);
        intent.putExtra("position", position);
        intent.putExtra("subjectid", subjectId);
        if(explanation.isEmpty() || explanation.equals("nothing")){
            explanation = "";
        }
        showExplanation(explanation, correctOption);
    }


    /**
     * Stores the letter in the yourans column of the row whose _id equals id. The where clause is
     * built by joining the id into the string.
     */
    public void saveAnswer(String id, String answer) {

        ContentValues values = new ContentValues();
        values.put("yourans", answer);
        database.update("questions", values, "_id=" + id, null);
    }

    /**
     * The message/rfc822 type limits the chooser to mail apps. When nothing can handle it,
     * startActivity throws ActivityNotFoundException and a toast is shown instead.
     */
    public void sendFeedback() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.appemail)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback from " + getString(R.string.app_name));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Please write your feedback here.......");
        try {

            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps the letter to its decoded option text, and any letter other than a, b or c falls
     * through to D. For "b" the summary reads "Answer : B", then a newline, then option B's text.
     */
    public void showExplanation(String explain, String correctOption) {
        String correctAnswerText;
        if (correctOption.equals("a")) {
            correctAnswerText = optionAText;
        } else if (correctOption.equals("b")) {
            correctAnswerText = optionBText;
        } else if (correctOption.equals("c")) {
            correctAnswerText = optionCText;
        } else {
            correctAnswerText = optionDText;
        }
        // The panel is made visible even when explain is empty, and then only the answer summary
        // has content.
        explanationLayout.setVisibility(View.VISIBLE);
        String answerSummaryString = "Answer : " + correctOption.toUpperCase() + " " + "\n" + correctAnswerText;
        answerSummary.setText(answerSummaryString);
        ((TextView)findViewById(R.id.explanation_text)).setText(explain);

        // Show nextButton after giving the answer
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Runs the default back handling, then reopens the quiz list.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        openQuizList();
    }

    /**
     * Builds one question screen. It needs the catid, subjectid and position extras, and qunumber
     * and score default to 0 when they are absent. All database reads happen here, and every
     * handler relies on the fields set in this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);


        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Bundle extras = getIntent().getExtras();

        categoryId = extras.getInt("catid");
        subjectId = extras.getInt("subjectid");
        position = extras.getInt("position");

        if (getIntent().hasExtra("qunumber")) {

            questionNumber = extras.getInt("qunumber");
        } else {
            questionNumber = 0;
        }
        score = extras.getInt("score");
        awaitingAnswer = true;
        // The page size comes from an integer resource, and both pageCount and questionOffset
        // depend on it.
        questionsPerPage = getResources().getInteger(R.integer.QUESTIONS_PER_QUIZ);



        TextView questionNumberTextView = findViewById(R.id.question_number_id);
        TextView questionTextView = findViewById(R.id.question_text);

        ImageView questionImageView = findViewById(R.id.question_image);

        optionAButton = findViewById(R.id.optionA_id);
        optionBButton = findViewById(R.id.optionB_id);
        optionCButton = findViewById(R.id.optionC_id);
        optionDButton = findViewById(R.id.optionD_id);
        infoText = findViewById(R.id.quiz_info);

        answerSummary = findViewById(R.id.correct_answer_id);
        explanationLayout = findViewById(R.id.explanationLayout_id);
        explanationLayout.setVisibility(View.GONE);

        nextButton = findViewById(R.id.next_button_id);
        nextButton.setVisibility(View.GONE);

        optionACard = findViewById(R.id.optionA_card);
        optionBCard = findViewById(R.id.optionB_card);
        optionCCard = findViewById(R.id.optionC_card);
        optionDCard = findViewById(R.id.optionD_card);

        MyPersonalData myPersonalData = new MyPersonalData(this);

        database = myPersonalData.getExternalDb();

        // Get voice status whether on or off
        Cursor voiceCursor = database.rawQuery("SELECT status  FROM voice LIMIT 1", null);
        voiceCursor.moveToFirst();
        voiceStatus = voiceCursor.getInt(0);
        voiceCursor.close();

        // get question count in this category
        String query = "select COUNT(questions._id), category.catname FROM questions INNER JOIN category ON questions.catid=category._id WHERE questions.catid=" + categoryId;
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            questionCount = cursor.getInt(0);
            categoryName = cursor.getString(1);
            cursor.moveToNext();
        }
        cursor.close();
        // Determine total number of pages for this category
        pageCount = questionCount / questionsPerPage;

        questionOffset = (position * questionsPerPage) + questionNumber; // where to show the next  question

        realQuizId = position + 1;
        quizTitle = categoryName + " " + "अभ्यास :" + " " + (realQuizId);
        ((TextView) findViewById(R.id.quiztitle_text)).setText(quizTitle);

        // sound control button like sound on-off

        ImageButton voiceButton = findViewById(R.id.voice_button);
        if (voiceStatus == 1) {
            voiceButton.setImageResource(R.drawable.voice_on);
        } else {
            voiceButton.setImageResource(R.drawable.voice_off);
        }

        // Writes the new status to the voice row with _id 1, swaps the icon and updates
        // voiceStatus. No player is created or released here.
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues values = new ContentValues();
                if (voiceStatus == 1) {
                    values.put("status", 0);
                    database.update("voice", values, "_id=1", null);
                    voiceButton.setImageResource(R.drawable.voice_off);
                    voiceStatus = 0;
                } else {
                    values.put("status", 1);
                    database.update("voice", values, "_id=1", null);
                    voiceButton.setImageResource(R.drawable.voice_on);
                    voiceStatus = 1;
                }
            }
        });


        // show data in quiz section
        Cursor crs = database.rawQuery("SELECT * from questions WHERE questions.catid=" + categoryId + " LIMIT 1 OFFSET " + questionOffset, null);
        // Move to first row
        crs.moveToFirst();

        // The row is read by column index: 0 id, 1 text, 2 to 5 options A to D, 6 correct option,
        // 11 explanation, 12 hint and 13 image. Reordering the table's columns breaks these reads.
        questionId = crs.getString(0);
        questionText = crs.getString(1);
        optionAText = crs.getString(2);
        optionBText = crs.getString(3);
        optionCText = crs.getString(4);
        optionDText = crs.getString(5);
        correctOption = crs.getString(6);
        explanation = crs.getString(11);
        imageUrl = crs.getString(13);
        hintCode = crs.getString(12);

        // decode questions from database. it is encoded with base64

        questionText = new String(Base64.decode(questionText, Base64.DEFAULT), StandardCharsets.UTF_8);
        // fromHtml treats raw newlines as whitespace, so they are turned into <br /> first to
        // survive as line breaks. The options get the same treatment.
        questionText = questionText.replace("\n", "<br />");
        questionText = toSpanned(questionText).toString();

        optionAText = new String(Base64.decode(optionAText, Base64.DEFAULT), StandardCharsets.UTF_8);
        optionAText = optionAText.replace("\n", "<br />");
        optionAText = toSpanned(optionAText).toString();

        optionBText = new String(Base64.decode(optionBText, Base64.DEFAULT), StandardCharsets.UTF_8);
        optionBText = optionBText.replace("\n", "<br />");
        optionBText = toSpanned(optionBText).toString();

        optionCText = new String(Base64.decode(optionCText, Base64.DEFAULT), StandardCharsets.UTF_8);
        optionCText = optionCText.replace("\n", "<br />");
        optionCText = toSpanned(optionCText).toString();

        optionDText = new String(Base64.decode(optionDText, Base64.DEFAULT), StandardCharsets.UTF_8);
        optionDText = optionDText.replace("\n", "<br />");
        optionDText = toSpanned(optionDText).toString();

        // The correct option is decoded but not passed through HTML, because only its letter is
        // used.
        correctOption = new String(Base64.decode(correctOption, Base64.DEFAULT), StandardCharsets.UTF_8);

        if (explanation != null) {
            if (!explanation.equals("")) {

                explanation = new String(Base64.decode(explanation, Base64.DEFAULT), StandardCharsets.UTF_8);
                // The second pass matters. The first turns entities such as &lt;b&gt; into literal
                // tags, and the second strips those tags.
                explanation = toSpanned(explanation).toString();
                explanation = toSpanned(explanation).toString();
            }
        }
        // Removes every occurrence of the question id, so for id "12" a value of "12b" becomes
        // "b". replaceAll reads the id as a regular expression, and a string of digits matches
        // literally.
        correctOption = correctOption.replaceAll(questionId, "");

        questionTextView.setText(questionText);

        // Hide the exlanation view if it's not available

        if (explanation == null || explanation.equals("nothing") || explanation.equals("") || explanation.equals("MA==") || explanation.equals("0")) {

            // These markers on the decoded text mean there is no explanation. The text is emptied
            // and the panel starts hidden.
            explanation = "";
            explanationLayout.setVisibility(View.GONE);
        }

        correctOption = correctOption.replaceAll(questionId, "");

        questionNumberTextView.setText(String.valueOf(questionNumber + 1));
        optionAButton.setText(optionAText);
        optionBButton.setText(optionBText);
        optionCButton.setText(optionCText);
        optionDButton.setText(optionDText);

        if(imageUrl == null || imageUrl.isEmpty() || imageUrl.equals("0") || imageUrl.equals(" ") || imageUrl.equals("no")){
            questionImageView.setVisibility(View.GONE);
        } else {
            // A bare name is expanded to the server's images folder with a .jpg suffix, so "q45"
            // becomes the server URL followed by images/q45.jpg. Values that start with http are
            // used as they are.
            if (!imageUrl.startsWith("http")) {
                imageUrl = MyPersonalData.getServerUrl() + "images/" + imageUrl + ".jpg";
            }
            if (!imageUrl.equals("null") && !imageUrl.isEmpty()) {
                questionImageView.setVisibility(View.VISIBLE);
                // Glide loads the image in the background and keeps it in its disk cache.
                Glide.with(this).load(imageUrl).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(questionImageView);
            } else {
                questionImageView.setVisibility(View.GONE);
            }
        }

    // hint text

        if (hintCode != null && hintCode.equals("0")) {
            infoText.setVisibility(View.GONE);
        } else {
            // Outside category 1 the view stays hidden even when a hint exists.
            if(categoryId == 1) {
                infoText.setVisibility(View.VISIBLE);
                infoText.setText(myPersonalData.decodeBase64(hintCode));
            } else {
                infoText.setVisibility(View.GONE);
            }
        }
        // reset the stored answer for this question

        ContentValues values = new ContentValues();
        // Stores "0" each time the question is shown, so the column only holds a letter if an
        // option is picked on this showing.
        values.put("yourans", "0");
        database.update("questions", values, "_id=" + questionId, null);

        crs.close();

        // Players are only created when sound is on at this point.
        if (voiceStatus == 1) {
            correctSound = MediaPlayer.create(this, R.raw.correct_answer_3);
            wrongSound = MediaPlayer.create(this, R.raw.wrong_answer);
            clickSound = MediaPlayer.create(this, R.raw.button_click_1);
        }

        // Retrieve the total number of questions from the database
        String countQuery = "SELECT COUNT(*) AS qucount FROM questions WHERE questions.catid= " + categoryId;
        // Recounts with the same category filter but without the join, and the result overwrites
        // questionCount.
        Cursor countCrs = database.rawQuery(countQuery, null);

        // Get the count value
        countCrs.moveToFirst();
        questionCount = countCrs.getInt(0);
        countCrs.close();

        // Show progress status

        quizMode = questionsPerPage - questionNumber;

        // The progress bar works by layout weights. The right view gets questionNumber and the
        // left gets quizMode, so questionNumber 3 with 10 per page splits them 3 to 7.
        LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, questionNumber);
        LinearLayout.LayoutParams remainingParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, quizMode);
        LinearLayout leftLayout = findViewById(R.id.totalQ);
        LinearLayout rightLayout = findViewById(R.id.youransRightAnswer);
        leftLayout.setLayoutParams(remainingParams);
        rightLayout.setLayoutParams(doneParams);

        answerIcon = findViewById(R.id.answer_status_icon);

        animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in_zoom_out);

        // Listeners are attached last, once every field the handlers read has been set.
        optionAButton.setOnClickListener(view -> checkAnswerA(view));

        optionBButton.setOnClickListener(view -> checkAnswerB(view));

        optionCButton.setOnClickListener(view -> checkAnswerC(view));

        optionDButton.setOnClickListener(view -> checkAnswerD(view));


        if (correctSound != null) {
            if (correctSound.isPlaying()) {
                correctSound.setOnCompletionListener(mp -> onSoundCompleted(mp));
            }
        }

        // button intialise
        nextButton.setOnClickListener(view -> onNextClick(view));

     }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_question, menu);
        return true;
    }


    @Override
    public void onDestroy() {
        // Players that are still playing are stopped, and every player is released. Any exception
        // is swallowed so that super.onDestroy always runs.
        try {
            if (clickSound != null) {
                if (clickSound.isPlaying()) {
                    clickSound.stop();
                }
                clickSound.release();
            }

            if (wrongSound != null) {
                if (wrongSound.isPlaying()) {
                    wrongSound.stop();
                }
                wrongSound.release();
            }
            if (correctSound != null) {
                if (correctSound.isPlaying()) {
                    correctSound.stop();
                }
                correctSound.release();
            }
        } catch (Exception e) {

        }
        super.onDestroy();
    }


    /**
     * The back key is consumed and a confirmation is shown instead of leaving directly. Other keys
     * get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            showExitConfirmation();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * The share_app item sends feedback by email. android.R.id.home is the Up arrow enabled in
     * onCreate, and it asks for confirmation before returning to the list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.moreapps_settings:
                openDeveloperStore();

                return true;
            case R.id.share_app:
                sendFeedback();

                return true;
            case R.id.about_option:
                openAbout();
                return true;

            case android.R.id.home:
                showHomeConfirmation();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPause() {
        // Like onDestroy, but only players that are playing are released; super.onPause sits after
        // the try so it always runs.
        try {
            if (clickSound != null) {
                if (clickSound.isPlaying()) {
                    clickSound.stop();
                    clickSound.release();
                }
            }

            if (wrongSound != null) {
                if (wrongSound.isPlaying()) {
                    wrongSound.stop();
                    wrongSound.release();
                }
            }
            if (correctSound != null) {
                if (correctSound.isPlaying()) {
                    correctSound.stop();
                    correctSound.release();
                }
            }
        } catch (Exception e) {

        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
