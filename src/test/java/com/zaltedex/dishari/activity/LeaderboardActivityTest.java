/*
 * Drives the leaderboard screen against the test server. The helpers register players, post their
 * quiz scores and write the signed-in user's prefs; each test then launches the activity, waits
 * for the asynchronous load and checks the list rows, the rank label on each tab and the rank JSON
 * cached in prefs. The second test seeds an old, empty cache to show that the background refresh
 * replaces it and posts a notification.
 */
package com.zaltedex.dishari.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltedex.dishari.AppTest;
import com.zaltedex.dishari.R;

import org.junit.Test;

import java.util.Base64;
import java.util.Map;

public class LeaderboardActivityTest extends AppTest {

    /**
     * The registration call sends the email Base64-encoded while the score call sends it plain, so
     * one player needs both forms. The education type decides the tab grouping: in the first test
     * the type-2 player tops tab B.
     */
    private static void player(String email, String name, String educationType, int score) {
        post("v4/v4_registration.php", "email=" + Base64.getEncoder().encodeToString(email.getBytes()) + "&username=" + name
                + "&district=1&institute=1&othercollege=&phone=9876543210&educationtype=" + educationType + "&regno=&classstudy=1");
        post("v4/v4_httppostquizscore.php", "email=" + email + "&catid=1&quiznumber=1&quizscore=" + score + "&quizdate=01-01-2024");
    }

    /**
     * Marks the user as registered and signed in with the given email, and stores the total score
     * as an int pref rather than a string pref.
     */
    private void me(String email, int totalScore) {
        data().savePref("email", email);
        data().savePref("username", "Lead Me");
        data().savePref("registrationinfo", "done");
        data().getPrefs().edit().putInt("totalscore", totalScore).apply();
    }

    @Test
    public void theRanksComeFromTheServersScoresAndAreCached() {
        player("lb.top@example.com", "Topper", "1", 50);
        player("lb.me@example.com", "LeadMe", "2", 17);
        me("lb.me@example.com", 17);
        LeaderboardActivity board = launch(LeaderboardActivity.class);
        ListView list = board.findViewById(R.id.leaderboardlist);
        // idleUntil returns whether the condition became true, so a load that never fills the
        // adapter fails here rather than at the row checks.
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        Map<?, ?> first = (Map<?, ?>) list.getAdapter().getItem(0);
        assertEquals("Topper", first.get("name"));
        assertEquals("1", first.get("rank"));
        // The player registered with district=1 comes back as Patna, so rows carry the server's
        // district name rather than the id.
        assertEquals("Patna", first.get("district"));
        TextView rank = board.findViewById(R.id.rankLabel);
        String overall = rank.getText().toString();
        // The user's 17 trails Topper's 50, but other players on the server also affect the
        // position, so only "a number other than 1" is required.
        assertTrue(overall, overall.matches("Your Rank is [0-9]+") && !overall.equals("Your Rank is 1"));
        // The fetched response is stored as text in the rankstring pref; the contactsb key shows
        // the per-tab lists were cached too.
        assertTrue(data().getPref("rankstring").contains("\"contactsb\""));

        board.findViewById(R.id.tabA).performClick();
        // Tab A must give a rank of 2 or more.
        assertTrue(rank.getText().toString().matches("Your Rank is ([2-9]|[1-9][0-9]+)"));
        board.findViewById(R.id.tabB).performClick();
        // In tab B the type-2 player LeadMe heads the list, and the label switches to that tab's
        // rank.
        assertEquals("LeadMe", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
        assertEquals("Your Rank is 1", rank.getText().toString());
        board.findViewById(R.id.tabOverall).performClick();
        // Going back to the overall tab must restore the exact label read before any tab was
        // clicked.
        assertEquals(overall, rank.getText().toString());
    }

    @Test
    public void anOldCacheIsRefreshedByTheWorkerWhichNotifies() {
        me("lb.old@example.com", 0);
        // Seeds a cache whose four arrays are all empty.
        data().savePref("rankstring", "{\"contacts\":[],\"contactsa\":[],\"contactsb\":[],\"ranks\":[]}");
        // ranktime is kept in seconds; 7200 seconds back is two hours, which makes the cache old
        // enough to refresh.
        data().savePref("ranktime", String.valueOf(System.currentTimeMillis() / 1000 - 7200));
        data().savePref("registrationinfo", "nodone");
        LeaderboardActivity board = launch(LeaderboardActivity.class);
        // With registrationinfo not "done", tab A is hidden.
        assertEquals(View.GONE, board.findViewById(R.id.tabA).getVisibility());
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // The refresh runs as background work and reports through notification id 123321.
        assertTrue(idleUntil(() -> shadowOf(notifications).getNotification(123321) != null));
        // The cache now holds a non-empty ranks array in place of the seeded empty one.
        assertTrue(data().getPref("rankstring").contains("\"ranks\":[{"));
    }
}
