/*
 * Covers online tests from hub to toppers. The hub opens on the tab given by fragid and lists live
 * tests, incoming tests with a countdown, and past results. Taking a test records one answer per
 * question and passes answers and counts to the result screen, whose score service posts them to
 * the test server. The server's scoring then feeds the result list, the review screen and the
 * toppers list. SERVER.down makes server requests fail for the steps between setting and clearing
 * it.
 */
package com.zaltedex.dishari.onlinetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zaltedex.dishari.AppTest;
import com.zaltedex.dishari.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

public class OnlineTestsTest extends AppTest {

    /** The view of one row of a list, as the list would show it. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the list once its adapter has at least one item, after idling the looper.
     */
    private static RecyclerView loaded(android.app.Activity screen, int id) {
        RecyclerView list = screen.findViewById(id);
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    @Test
    public void theHubOpensOnTheAskedTabWithLiveAndIncomingTests() {
        TestsAllActivity hub = launch(TestsAllActivity.class);
        // Without a fragid extra the hub opens on tab 0.
        assertEquals(0, ((ViewPager) hub.findViewById(R.id.pager)).getCurrentItem());
        View live = row(loaded(hub, R.id.recyclerview), 0);
        assertEquals("Weekly science test", text(live, R.id.title));
        // The label joins the duration in minutes and the question count.
        assertEquals("30 Min Total Qu:3", text(live, R.id.duration));
        live.findViewById(R.id.relativeLayout).performClick();
        Intent take = nextScreen(hub);
        assertEquals(TestsFullActivity.class.getName(), take.getComponent().getClassName());
        // The test id travels as a String, not an int.
        assertEquals("7", take.getStringExtra("testid"));
        // the incoming test is a month away, which in milliseconds is more than an int holds
        View incoming = row(loaded(hub, R.id.testlist_recycleview), 0);
        assertEquals("Monthly GK test", text(incoming, R.id.title));
        // Two seconds of ticking must leave an hours:minutes:seconds countdown, where the hours
        // may have more than one digit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(text(incoming, R.id.time).matches("\\d+:\\d\\d:\\d\\d"));
        // The countdown running does not open any screen.
        assertNull(nextScreen(hub));

        TestsAllActivity results = launch(TestsAllActivity.class, new Intent(context, TestsAllActivity.class).putExtra("fragid", 2));
        assertEquals(2, ((ViewPager) results.findViewById(R.id.pager)).getCurrentItem());
        // The results tab shows its layout once its data has loaded.
        assertTrue(idleUntil(() -> results.findViewById(R.id.testLayoutNew).getVisibility() == View.VISIBLE));
    }

    @Test
    public void takingATestStoresEachAnswerAndSubmitsTheCounts() {
        // submit does nothing while no test has loaded
        SERVER.down = true;
        // With the server down the questions never load; the progress bar still hides.
        TestsFullActivity unloaded = launch(TestsFullActivity.class, new Intent(context, TestsFullActivity.class).putExtra("testid", "7"));
        assertTrue(idleUntil(() -> unloaded.findViewById(R.id.progressbar).getVisibility() == View.GONE));
        unloaded.findViewById(R.id.fab).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        SERVER.down = false;
        // The server is back up before this launch, so this copy of the test loads.
        TestsFullActivity test = launch(TestsFullActivity.class, new Intent(context, TestsFullActivity.class).putExtra("testid", "7"));
        RecyclerView questions = loaded(test, R.id.questionsrecycler);
        assertEquals(3, questions.getAdapter().getItemCount());
        // Questions are shown with their number and a period before the text.
        assertEquals("1. Which element has atomic number 6?", text(row(questions, 0), R.id.question));
        row(questions, 0).findViewById(R.id.optb).performClick();
        row(questions, 1).findViewById(R.id.optc).performClick();
        row(questions, 2).findViewById(R.id.optd).performClick();
        // Skipping the third question clears the d chosen just before, so it is stored as 0.
        row(questions, 2).findViewById(R.id.skipoption).performClick();

        test.findViewById(R.id.fab).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = nextScreen(test);
        assertEquals(ResultOnlineTestActivity.class.getName(), result.getComponent().getClassName());
        // Answers are joined with commas in question order; b and c count as attempted and the 0
        // as unattempted, giving 2, 1 and 3 in all.
        assertEquals("b,c,0", result.getStringExtra("answerchoosen"));
        assertEquals("2", result.getStringExtra("attempted"));
        assertEquals("1", result.getStringExtra("unattempted"));
        assertEquals("3", result.getStringExtra("allqu"));
        // Submitting marks the test as taken under a pref named after its id.
        assertEquals("7", data().getPref("attemptedtest7"));
    }

    /**
     * Opens the result screen with fixed counts, checks its counts label, then runs the score
     * service it started, because a started service is only recorded, not run, and waits for the
     * toast the service shows.
     */
    private void submit(String email, String answers, String toast) {
        data().savePref("email", email);
        Intent done = new Intent(context, ResultOnlineTestActivity.class).putExtra("title", "Weekly science test").putExtra("testid", "7")
                .putExtra("answerchoosen", answers).putExtra("attempted", "2").putExtra("unattempted", "1").putExtra("allqu", "3");
        ResultOnlineTestActivity result = launch(ResultOnlineTestActivity.class, done);
        assertEquals("Attempted: 2\nUnattempted: 1\nQuestions: 3", text(result.getWindow().getDecorView(), R.id.counts));
        Intent job = shadowOf(result).getNextStartedService();
        assertEquals(MyJobTestScoreService.class.getName(), job.getComponent().getClassName());
        Robolectric.buildService(MyJobTestScoreService.class, job).create().startCommand(0, 1);
        assertTrue(idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void theResultPostsTheAnswersAndTheServerScoresThemForReviewAndToppers() {
        // The rival registers with district=3, which the toppers list later shows as Nalanda.
        post("v4/v4_registration.php", "email=" + java.util.Base64.getEncoder().encodeToString("rival@example.com".getBytes()) + "&username=Rival&district=3"
                + "&institute=1&othercollege=&phone=9876543210&educationtype=1&regno=&classstudy=1");
        // The rival's answers b,a,c score 12, enough to head the toppers.
        submit("rival@example.com", "b,a,c", "Congrats!");
        // a score that can't reach the server is not taken as saved
        SERVER.down = true;
        // The email contains a plus sign, so it must survive being posted to the server.
        submit("taker+1@example.com", "b,c,0", "Processing!");
        SERVER.down = false;
        submit("taker+1@example.com", "b,c,0", "Congrats!");

        TestsAllActivity hub = launch(TestsAllActivity.class, new Intent(context, TestsAllActivity.class).putExtra("fragid", 2));
        View recent = row(loaded(hub, R.id.recycler_view), 0);
        // Answers b,c,0 score 3 out of 12, and 3 × 100 / 12 gives 25 percent.
        assertEquals("(3/12)", text(recent, R.id.scoreText));
        assertEquals("25", text(recent, R.id.percentageText));
        assertTrue(text(recent, R.id.timeText).matches("\\d\\d:\\d\\d"));
        recent.findViewById(R.id.reviewmockButton).performClick();
        Intent review = nextScreen(hub);
        assertEquals(ReviewTestActivity.class.getName(), review.getComponent().getClassName());

        ReviewTestActivity answers = launch(ReviewTestActivity.class, review);
        RecyclerView reviewed = loaded(answers, R.id.recycler_view);
        assertEquals("Your Score is 3/12", ((TextView) answers.findViewById(R.id.scoretext)).getText().toString());
        // The third answer was 0, so that row shows the unanswered marker.
        assertEquals(View.VISIBLE, row(reviewed, 2).findViewById(R.id.unansweredText).getVisibility());
        assertTrue(reviewed.isShown() && reviewed.getChildCount() > 0);

        recent.findViewById(R.id.mockgotoTopperListButton).performClick();
        Intent topperList = nextScreen(hub);
        // The toppers screen gets the result's date and time as day-month-year followed by the
        // time in parentheses.
        assertTrue(topperList.getStringExtra("dated").matches("\\d\\d-\\d\\d-\\d{4} \\(\\d\\d:\\d\\d\\)"));
        TestToppersActivity toppers = launch(TestToppersActivity.class, topperList);
        ListView list = toppers.findViewById(R.id.list_toppers);
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2));
        // Header views come first in the adapter, so the first ranked row is found after them; the
        // rival's 12 tops the taker's 3.
        Map<?, ?> first = (Map<?, ?>) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals("12", first.get("score"));
        assertEquals("Rival", first.get("name"));
        assertEquals("Nalanda", first.get("district"));
    }
}
