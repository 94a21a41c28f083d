/*
 * Covers the home screen: the greeting, the total score, one card per subject with quiz counts,
 * new-question badges and progress bars, footer navigation, the sheet offering to resume the last
 * activity, and the press-twice-to-exit back handling. Tests seed prefs and the bundled question
 * database before launch and read started activities with nextScreen.
 */
package com.zaltedex.dishari.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;

import android.content.ContentValues;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zaltedex.dishari.AppTest;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zaltedex.dishari.R;
import com.zaltedex.dishari.alerts.AlertListActivity;
import com.zaltedex.dishari.onlinetest.TestsAllActivity;
import com.zaltedex.dishari.profile.ProfileActivity;
import com.zaltedex.dishari.quiz.PreQuizQuestionActivity;
import com.zaltedex.dishari.videonew.VideoNewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

public class MainActivityTest extends AppTest {

    /**
     * Reads a TextView's text under the given root by id.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsGreetingTotalAndOneCardPerSubjectInOrder() {
        data().savePref("username", "Asha Kumari");
        // One score row of 15 is the only score, so the total shown is 15.
        ContentValues score = new ContentValues();
        score.put("catid", 1);
        score.put("realquizid", 1);
        score.put("score", 15);
        data().getExternalDb().insert("quizscore", null, score);
        // New-question badges are counted against this last-seen id; with 120, General Knowledge
        // shows 5 and Science shows none.
        PreferenceManager.setLastQuestionId(120, context);
        // Removing catid 3 leaves the second subject with no questions, which hides its progress
        // bar below.
        data().getExternalDb().execSQL("DELETE FROM questions WHERE catid=3");

        MainActivity home = launch(MainActivity.class);
        GridViewWithHeaderAndFooter grid = home.findViewById(R.id.gridView);
        assertEquals("Hello Asha Kumari", text(home.findViewById(android.R.id.content).getRootView(), R.id.greetuser));
        assertEquals("Total score: 15", text(home.getWindow().getDecorView(), R.id.totalScore));

        // The original adapter holds only the subject cards, without the grid's header cells.
        ListAdapter subjects = grid.getOriginalAdapter();
        assertEquals(3, subjects.getCount());
        View science = subjects.getView(0, null, grid);
        assertEquals("Science", text(science, R.id.quizname));
        // The card text pairs the number of quiz papers with the number of questions; Science has
        // 3 papers and 60 questions.
        assertEquals("3 अभ्यास पत्र\n(60 प्रश्न)", text(science, R.id.totalquiz));
        assertEquals(View.GONE, science.findViewById(R.id.newqutext).getVisibility());
        View gk = subjects.getView(2, null, grid);
        assertEquals("General Knowledge", text(gk, R.id.quizname));
        assertEquals("5", text(gk, R.id.newqutext));
        assertEquals(View.VISIBLE, gk.findViewById(R.id.newqutext).getVisibility());
        // a card that showed a subject without quizzes shows the bar again for one with quizzes
        View math = subjects.getView(1, null, grid);
        assertEquals(View.GONE, math.findViewById(R.id.progress).getVisibility());
        // Rebinding the recycled math card to Science must set the bar visible again, not keep
        // GONE from the previous bind.
        assertEquals(View.VISIBLE, subjects.getView(0, math, grid).findViewById(R.id.progress).getVisibility());

        // Grid positions include the header cells, so header rows times columns is skipped first;
        // the +1 then picks the second subject, which carries subjectid 2.
        grid.performItemClick(null, grid.getHeaderViewCount() * grid.getNumColumns() + 1, 0);
        Intent subject = nextScreen(home);
        assertEquals(MainCategoryActivity.class.getName(), subject.getComponent().getClassName());
        assertEquals(2, subject.getIntExtra("subjectid", 0));
    }

    @Test
    public void footerButtonsOpenTheirScreens() {
        MainActivity home = launch(MainActivity.class);
        // The footer is inflated with the home activity as its context, so its click handlers run
        // on home.
        View footer = LayoutInflater.from(home).inflate(R.layout.base_footer_view, null);
        // Each pair holds a button label and the screen it must open; while registration is unset
        // the about button leads back to MainActivity.
        Object[][] buttons = {{R.string.tests, TestsAllActivity.class}, {R.string.videos, VideoNewActivity.class},
                {R.string.leaderboard, LeaderboardActivity.class}, {R.string.updates, UpdateActivity.class},
                {R.string.alerts, AlertListActivity.class}, {R.string.profile, ProfileActivity.class},
                {R.string.about, MainActivity.class}};
        for (Object[] button : buttons) {
            ArrayList<View> found = new ArrayList<>();
            footer.findViewsWithText(found, home.getString((Integer) button[0]), View.FIND_VIEWS_WITH_TEXT);
            // Only the first view matching the label text is clicked.
            found.get(0).performClick();
            assertEquals(((Class<?>) button[1]).getName(), nextScreen(home).getComponent().getClassName());
        }
        // After registration is marked done, go_about opens AboutActivity instead.
        data().savePref("registrationinfo", "done");
        home = launch(MainActivity.class);
        home.go_about(null);
        assertEquals(AboutActivity.class.getName(), nextScreen(home).getComponent().getClassName());
        home.go_apps(null);
        // go_apps opens a store search for the publisher rather than a component.
        assertEquals("market://search?q=pub:example_dev", nextScreen(home).getDataString());
    }

    @Test
    public void theLastActivityIsOfferedAgainAndBackTwiceLeaves() {
        // The saved entry names the screen before "#" and its extras as name_value pairs, which
        // come back as catid 4 and position 1.
        data().savePref("lastactivity", "prequiz#catid_4,subjectid_3,position_1");
        data().savePref("lastactivityname", "State capitals");
        // The saved_info extra is what makes home offer the last activity.
        MainActivity home = launch(MainActivity.class, new Intent(context, MainActivity.class).putExtra("saved_info", "true"));
        // The sheet appears after a delay, so the looper is advanced a second before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        assertTrue(text(sheet.findViewById(R.id.sharelayout), R.id.last_activity_shot).contains("State capitals"));
        // Clicking cancel_action in the sheet starts the saved screen.
        sheet.findViewById(R.id.cancel_action).performClick();
        Intent resume = nextScreen(home);
        assertEquals(PreQuizQuestionActivity.class.getName(), resume.getComponent().getClassName());
        assertEquals(4, resume.getIntExtra("catid", 0));
        assertEquals(1, resume.getIntExtra("position", 0));

        home.onBackPressed();
        // The first back press only shows a toast.
        assertEquals("Press again to exit !", ShadowToast.getTextOfLatestToast());
        // Waiting 2100 ms lets the exit window lapse, so the next press again only shows the toast
        // instead of finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        home.onBackPressed();
        assertFalse(home.isFinishing());
        // This press comes within the window opened by the previous one, so the activity finishes.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
