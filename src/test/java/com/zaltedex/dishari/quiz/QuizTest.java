/*
 * Walks a quiz end to end on the bundled data: the quiz list for a category, the pre-quiz screen,
 * answering questions, the result screen with its score upload, and the About screen. quiz()
 * builds the shared launch intent with catid, subjectid and position. Each screen passes these on
 * to the next, and the tests check them in the extras of the started intents. Answers and scores
 * are read straight from the external database. savedAnswer reads a question's yourans. column(),
 * with its status and score wrappers, reads the quizscore row for a category and quiz.
 */
package com.zaltedex.dishari.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltedex.dishari.AppTest;
import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.AboutActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

public class QuizTest extends AppTest {

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Targets any quiz screen by class name under the com.zaltedex.dishari package. subjectid is
     * always 3.
     */
    private static Intent quiz(Class<?> screen, int catid, int position) {
        return new Intent().setClassName("com.zaltedex.dishari", screen.getName())
                .putExtra("catid", catid).putExtra("subjectid", 3).putExtra("position", position);
    }

    /**
     * Returns the first character of yourans widened to int, so callers compare it with a char
     * such as 'a'. The question row must exist.
     */
    private int savedAnswer(int questionId) {
        try (Cursor c = data().getExternalDb().rawQuery("SELECT yourans FROM questions WHERE _id=?", new String[]{String.valueOf(questionId)})) {
            c.moveToFirst();
            return c.getString(0).charAt(0);
        }
    }

    @Test
    public void theQuizListShowsEachQuizWithItsSavedScore() {
        // A stored score of 15 for category 1, quiz 1 is what the list shows as 75%: 15 out of 20
        // questions.
        ContentValues score = new ContentValues();
        score.put("catid", 1);
        score.put("realquizid", 1);
        score.put("score", 15);
        data().getExternalDb().insert("quizscore", null, score);
        QuizListActivityNew screen = launch(QuizListActivityNew.class, quiz(QuizListActivityNew.class, 1, 0));
        assertEquals("Science : Elements", screen.getSupportActionBar().getTitle());
        ListView list = screen.findViewById(R.id.quiz_list);
        // Category 1 has two quizzes. The title joins the subject and category names.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Elements अभ्यास : 1", ((TextView) first.findViewById(R.id.quiz_name)).getText().toString());
        assertEquals("75%", ((TextView) first.findViewById(R.id.quiz_score)).getText().toString());
        // Clicking position 1 opens PreQuizQuestionActivity with that position passed as an extra.
        list.performItemClick(null, 1, 1);
        Intent pre = nextScreen(screen);
        assertEquals(PreQuizQuestionActivity.class.getName(), pre.getComponent().getClassName());
        assertEquals(1, pre.getIntExtra("position", -1));
        // With noStoreApp called, the rating item opens an https link and no further screen
        // follows.
        noStoreApp();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_rating));
        assertEquals("https", nextScreen(screen).getData().getScheme());
        assertNull(nextScreen(screen));
    }

    @Test
    public void beforeTheQuizTheScreenShowsItAndRemembersIt() {
        PreQuizQuestionActivity screen = launch(PreQuizQuestionActivity.class, quiz(PreQuizQuestionActivity.class, 4, 0));
        assertEquals("General Knowledge", text(screen, R.id.subject_text));
        assertEquals("State capitals", text(screen, R.id.category_text));
        assertEquals("अभ्यास संख्या - 1", text(screen, R.id.attempt_text));
        // Category 4 quizzes have 20 questions.
        assertEquals("20", text(screen, R.id.question_count_text));
        // The pre-quiz screen stores its catid, subjectid and position in the lastactivity pref in
        // this format.
        assertEquals("prequiz#catid_4,subjectid_3,position_0", data().getPref("lastactivity"));
        screen.gotoQuiz(null);
        Intent question = nextScreen(screen);
        assertEquals(QuizQuestionActivity.class.getName(), question.getComponent().getClassName());
        assertEquals(4, question.getIntExtra("catid", 0));
    }

    @Test
    public void aRightAnswerScoresAndShowsTheAnswerThenNextMovesOn() {
        // Starts at question 0 of category 4 with 3 points carried in. The tapped answer is
        // written to question row 86 at once, and the other options are disabled.
        QuizQuestionActivity screen = launch(QuizQuestionActivity.class, quiz(QuizQuestionActivity.class, 4, 0).putExtra("score", 3));
        assertEquals("What is the capital of Bihar?", text(screen, R.id.question_text));
        assertEquals("Patna", text(screen, R.id.optionA_id));
        screen.findViewById(R.id.optionA_id).performClick();
        assertFalse(screen.findViewById(R.id.optionB_id).isEnabled());
        assertEquals('a', savedAnswer(86));
        // The answer and the Next button appear only after a delay, so the looper is advanced 500
        // ms first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.next_button_id).getVisibility());
        assertEquals("Answer : A \nPatna", text(screen, R.id.correct_answer_id));
        screen.findViewById(R.id.next_button_id).performClick();
        Intent next = nextScreen(screen);
        assertEquals(QuizQuestionActivity.class.getName(), next.getComponent().getClassName());
        // A right answer moves on to qunumber 1 with the score raised from 3 to 4.
        assertEquals(1, next.getIntExtra("qunumber", 0));
        assertEquals(4, next.getIntExtra("score", 0));
    }

    @Test
    public void aWrongAnswerDoesNotScoreTheLastQuestionEndsTheQuizAndHintsShowInCategoryOne() {
        // qunumber 19 is the twentieth and last question, row 105. Option A scores nothing there,
        // so the score of 3 passes unchanged to ResultQuizActivity along with realquizid 1.
        QuizQuestionActivity last = launch(QuizQuestionActivity.class, quiz(QuizQuestionActivity.class, 4, 0).putExtra("qunumber", 19).putExtra("score", 3));
        assertEquals("What is the capital of Tripura?", text(last, R.id.question_text));
        last.findViewById(R.id.optionA_id).performClick();
        assertEquals('a', savedAnswer(105));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        last.findViewById(R.id.next_button_id).performClick();
        Intent result = nextScreen(last);
        assertEquals(ResultQuizActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(3, result.getIntExtra("score", -1));
        assertEquals(1, result.getIntExtra("realquizid", 0));

        // Category 1 questions show a hint in quiz_info. Tapping voice leaves status 0 in the
        // voice row with id 1.
        QuizQuestionActivity hinted = launch(QuizQuestionActivity.class, quiz(QuizQuestionActivity.class, 1, 0));
        assertEquals("Its symbol is H.", text(hinted, R.id.quiz_info));
        hinted.findViewById(R.id.voice_button).performClick();
        try (Cursor c = data().getExternalDb().rawQuery("SELECT status FROM voice WHERE _id=1", null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
    }

    @Test
    public void theResultSavesTheScoreAndTheWorkerUploadsIt() {
        // The email pref decides whose scores are uploaded, and the same address fetches them back
        // below.
        data().savePref("email", "gopal@example.com");
        Intent finished = quiz(ResultQuizActivity.class, 4, 0).putExtra("score", 15).putExtra("realquizid", 1).putExtra("quiztstring", "State capitals अभ्यास : 1");
        ResultQuizActivity screen = launch(ResultQuizActivity.class, finished);
        // 15 of 20 shows as 75 with Good!, and all 20 questions are listed for review.
        assertEquals("75", text(screen, R.id.percentview));
        assertEquals("Good!", text(screen, R.id.resultTextView));
        assertEquals(20, ((ListView) screen.findViewById(R.id.questionlistid)).getAdapter().getCount());
        // Status becomes 1 once the row has been uploaded. Waiting for it avoids racing the
        // background upload.
        assertTrue(idleUntil(() -> status(4, 1) == 1));
        assertEquals(15, score(4, 1));

        // Relaunching with 18 replaces the saved score for the same category and quiz.
        finished.putExtra("score", 18);
        launch(ResultQuizActivity.class, finished);
        assertEquals(18, score(4, 1));
        // The server's JSON for this email must include category 4, and the local row goes back to
        // status 1 after the new upload.
        String remote = new com.zaltedex.dishari.utils.HttpHandler().httpGet(SERVER.url() + "v4/v4_httpgetquizscorenew.php?email=gopal%40example.com");
        assertTrue(idleUntil(() -> status(4, 1) == 1));
        assertTrue(remote, remote.contains("\"catid\":4"));
    }

    @Test
    public void aLowScoreStillShowsItsResultAndRestartStartsTheSameQuizAgain() {
        ResultQuizActivity screen = launch(ResultQuizActivity.class, quiz(ResultQuizActivity.class, 4, 0).putExtra("score", 5).putExtra("realquizid", 1));
        // A low score hides cardResult but still shows the percentage, text and image. 5 of 20
        // shows as 25.
        assertEquals(View.GONE, screen.findViewById(R.id.cardResult).getVisibility());
        assertTrue(screen.findViewById(R.id.percentview).isShown());
        assertEquals("25", text(screen, R.id.percentview));
        assertTrue(screen.findViewById(R.id.resultTextView).isShown());
        assertTrue(screen.findViewById(R.id.resultImageId).isShown());
        // applyMarkup drops the underscores around marked words.
        assertEquals("a b c", data().applyMarkup("_a_ b _c_").toString());
        // Back pressed while reviewing closes the review panel instead of leaving the screen.
        screen.goreview(null);
        screen.onBackPressed();
        assertEquals(View.GONE, screen.findViewById(R.id.review_container).getVisibility());
        assertFalse(screen.isFinishing());
        assertNull(nextScreen(screen));
        // Restart reopens QuizQuestionActivity with the same catid, subjectid and position.
        screen.findViewById(R.id.btn_restart).performClick();
        Intent again = nextScreen(screen);
        assertEquals(QuizQuestionActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(4, again.getIntExtra("catid", 0));
        assertEquals(3, again.getIntExtra("subjectid", 0));
        assertEquals(0, again.getIntExtra("position", -1));
    }

    private int status(int catid, int quiz) {
        return column("status", catid, quiz);
    }

    private int score(int catid, int quiz) {
        return column("score", catid, quiz);
    }

    private int column(String name, int catid, int quiz) {
        try (Cursor c = data().getExternalDb().rawQuery("SELECT " + name + " FROM quizscore WHERE catid=? AND realquizid=?",
                new String[]{String.valueOf(catid), String.valueOf(quiz)})) {
            // Returns -1 when there is no row for that category and quiz, so a status wait keeps
            // polling instead of throwing.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity about = launch(AboutActivity.class);
        // The About text puts the app name and its version on separate lines.
        assertEquals("Dishari\nVersion 38", text(about, R.id.about_text));
    }
}
