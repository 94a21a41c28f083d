/*
 * Exercises ProfileActivity: it renders the saved registration prefs as names, its switches write
 * prefs, its refresh actions pull scores and questions from the server, and logout signs out and
 * restarts the app. profile() seeds the registration prefs every test relies on. count() reads a
 * single number from the external database to check what a refresh wrote. Server-backed steps are
 * awaited with idleUntil because their results arrive later, not on the calling line.
 */
package com.zaltedex.dishari.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.auth.FirebaseAuth;
import com.zaltedex.dishari.AppTest;
import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.MainActivity;
import com.zaltedex.dishari.activity.SplashActivity;
import com.zaltedex.dishari.quiz.QuizQuestionActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;


public class ProfileActivityTest extends AppTest {

    private static String text(ProfileActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Seeds every pref the profile displays, so the assertions can see codes such as district 2
     * and college 2 turned into display names.
     */
    private ProfileActivity profile() {
        data().savePref("username", "Meena Devi");
        data().savePref("email", "meena.p@example.com");
        data().savePref("district", "2");
        data().savePref("educationtype", "1");
        data().savePref("college", "2");
        data().savePref("classstudy", "3");
        data().savePref("phone", "9876543210");
        data().savePref("regno", "R-7");
        return launch(ProfileActivity.class);
    }

    /**
     * Expects one row with an integer in column 0, as a COUNT(*) query gives. Try-with-resources
     * closes the cursor even when the read throws.
     */
    private int count(String sql) {
        try (Cursor c = data().getExternalDb().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void theProfileShowsTheRegistrationAndTheSwitchesStoreTheirPrefs() {
        ProfileActivity screen = profile();
        assertEquals("Meena Devi", text(screen, R.id.username));
        // District 2 shows as Gaya, and college 2 is shown from Gaya's colleges, so the college
        // name depends on the district pref too. Classstudy 3 shows as Third year.
        assertEquals("Gaya", text(screen, R.id.district));
        assertEquals("Gaya Inter College 2", text(screen, R.id.college));
        assertEquals("Third year", text(screen, R.id.classs));
        assertEquals("R-7", text(screen, R.id.regno));

        ((SwitchMaterial) screen.findViewById(R.id.sound_swt)).setChecked(false);
        assertFalse(data().getPrefs().getBoolean("sound", true));
        ((SwitchMaterial) screen.findViewById(R.id.nite_swt)).setChecked(true);
        assertTrue(data().getPrefs().getBoolean("nightmode", false));
        // Turning night mode on makes the screen finish, and the next started screen is
        // ProfileActivity again.
        assertTrue(screen.isFinishing());
        assertEquals(ProfileActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
        // With noStoreApp called first, the apps menu item is expected to open an https link.
        noStoreApp();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_apps));
        assertEquals("https", nextScreen(screen).getData().getScheme());
    }

    @Test
    public void refreshingReplacesTheQuestionsWithTheServersAndPullsTheScores() throws Exception {
        // Posts a score of 17 for category 3, quiz 1, and the server answers welcome. The score
        // refresh must then bring that row into the local quizscore table with status 1.
        assertEquals("welcome", post("v4/v4_httppostquizscore.php", "email=meena.p%40example.com&catid=3&quiznumber=1&quizscore=17&quizdate=02-01-2024"));

        ProfileActivity screen = profile();
        screen.go_refresh_score(null);
        assertTrue(idleUntil(() -> count("SELECT COUNT(*) FROM quizscore WHERE catid=3 AND realquizid=1 AND score=17 AND status=1") == 1));

        // Deleting questions above id 100 leaves exactly 100 rows, the baseline a failed refresh
        // must leave unchanged.
        data().getExternalDb().execSQL("DELETE FROM questions WHERE _id > 100");
        // With SERVER.down set, the refresh is expected to show the error toast and keep the
        // question count at 100.
        SERVER.down = true;
        screen.go_refresh_data(null);
        assertTrue(idleUntil(() -> "Error! Try Later.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(100, count("SELECT COUNT(*) FROM questions"));
        SERVER.down = false;
        screen.go_refresh_data(null);
        // With the server back, the refresh restores the full set of 129 questions.
        assertTrue(idleUntil(() -> count("SELECT COUNT(*) FROM questions") == 129));
        // A category 1 question opened after the refresh has quiz_info hidden, whereas QuizTest
        // sees a hint there for category 1 before any refresh.
        QuizQuestionActivity question = launch(QuizQuestionActivity.class, new Intent(context, QuizQuestionActivity.class).putExtra("catid", 1));
        assertEquals(View.GONE, question.findViewById(R.id.quiz_info).getVisibility());
        // After a successful data refresh the profile moves on to MainActivity.
        Intent home = waitForNextScreen(screen);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void logoutSignsOutClearsThePrefsAndRestarts() {
        // signedIn puts a Firebase user in place so logout has one to sign out. Afterwards the
        // cleared username is read back as an empty string and the app restarts at SplashActivity.
        signedIn("Meena Devi", "meena.p@example.com");
        ProfileActivity screen = profile();
        screen.go_logout(null);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("", data().getPref("username"));
        assertEquals(SplashActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
    }
}
