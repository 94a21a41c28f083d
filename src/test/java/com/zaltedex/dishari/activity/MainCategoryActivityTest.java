/*
 * Covers the screen listing one subject's categories: title, card counts, new-question badges,
 * progress bars, opening a category's quizzes and the fetch-questions menu item. It also shows
 * that a subject with a single category skips the list, and that a rate dialog appears only after
 * repeated visits.
 */
package com.zaltedex.dishari.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltedex.dishari.AppTest;
import com.zaltedex.dishari.R;
import com.zaltedex.dishari.quiz.QuizListActivityNew;
import com.zaltedex.dishari.utils.ColorCircleDrawable;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class MainCategoryActivityTest extends AppTest {

    /**
     * Each call builds a fresh activity for the given subject id.
     */
    private MainCategoryActivity open(int subjectId) {
        return launch(MainCategoryActivity.class, new Intent(context, MainCategoryActivity.class).putExtra("subjectid", subjectId));
    }

    @Test
    public void aSubjectListsItsCategoriesWithCountsAndBadges() {
        // With a last-seen id of 30, the Elements badge counts 10 new questions.
        PreferenceManager.setLastQuestionId(30, context);
        // Emptying catid 2 leaves the second card with no questions, so its bar is hidden.
        data().getExternalDb().execSQL("DELETE FROM questions WHERE catid=2");
        MainCategoryActivity screen = open(1);
        assertEquals("Science", screen.getSupportActionBar().getTitle());
        ListView list = screen.findViewById(R.id.gridView);
        assertEquals(2, list.getAdapter().getCount());
        View elements = list.getAdapter().getView(0, null, list);
        assertEquals("Elements", ((TextView) elements.findViewById(R.id.quizname)).getText().toString());
        // Elements shows 2 quiz papers with 40 questions.
        assertEquals("2 अभ्यास पत्र\n(40 प्रश्न)", ((TextView) elements.findViewById(R.id.totalquiz)).getText().toString());
        TextView badge = elements.findViewById(R.id.newqutext);
        assertEquals("10", badge.getText().toString());
        // The badge background is a ColorCircleDrawable, not a plain color.
        assertTrue(badge.getBackground() instanceof ColorCircleDrawable);
        View units = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, units.findViewById(R.id.progress).getVisibility());
        // A recycled Units card rebound to Elements must show the bar again.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, units, list).findViewById(R.id.progress).getVisibility());

        // This ListView has no header, so position 1 is the second category, catid 2.
        list.performItemClick(null, 1, 0);
        Intent quizzes = nextScreen(screen);
        assertEquals(QuizListActivityNew.class.getName(), quizzes.getComponent().getClassName());
        assertEquals(2, quizzes.getIntExtra("catid", 0));

        // The notification-click menu item opens the fetch screen for the same subject id.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_notificationclick));
        Intent fetch = nextScreen(screen);
        assertEquals(NotificationClickActivity.class.getName(), fetch.getComponent().getClassName());
        assertEquals(1, fetch.getIntExtra("subjectid", 0));
    }

    @Test
    public void aSubjectWithOneCategoryGoesStraightToItsQuizzes() {
        // Subject 2 has only catid 3, so the screen forwards straight to its quiz list without
        // waiting for a click.
        Intent next = nextScreen(open(2));
        assertEquals(QuizListActivityNew.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("catid", 0));
    }

    @Test
    public void theRateDialogAsksOnlyAfterManyVisitsWithTheAppsTexts() {
        open(1);
        Dialog first = ShadowDialog.getLatestDialog();
        // No dialog on the first visit; either none was created or it is not showing.
        assertTrue(first == null || !first.isShowing());
        // Each open is a new activity, so the visit count has to persist between launches for the
        // tenth visit to trigger the dialog.
        for (int visit = 2; visit <= 10; visit++) {
            open(1);
        }
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertEquals("Rate this app", shadowOf(rate).getTitle().toString());
    }
}
