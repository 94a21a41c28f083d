/*
 * Checks where the splash screen routes after its delay, depending on whether a Firebase user is
 * signed in and on the registrationinfo pref. It also checks the first-run setup: the question
 * markers, the regId pref, the notification channel and the queued worker that fetches questions
 * and notifies.
 */
package com.zaltedex.dishari.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.zaltedex.dishari.AppTest;
import com.zaltedex.dishari.profile.PreRegistrationActivity;
import com.zaltedex.dishari.profile.SignInActivity;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

public class SplashActivityTest extends AppTest {

    private SplashActivity splash;

    /**
     * Launches a fresh splash, advances the main looper by the given time and returns the next
     * started activity, or null if none started yet; it also keeps the activity for later checks.
     */
    private Intent routeAfter(long millis) {
        splash = launch(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return nextScreen(splash);
    }

    @Test
    public void signedOutUserGoesToSignIn() {
        // With no signed-in user, sign-in opens with no wait.
        assertEquals(SignInActivity.class.getName(), routeAfter(0).getComponent().getClassName());
    }

    @Test
    public void registeredUserGoesHomeAndUnregisteredToTheRegistrationCheck() {
        signedIn("Asha Kumari", "asha@example.com");
        // "nodone" counts as registered here, so the user goes home.
        data().savePref("registrationinfo", "nodone");
        Intent home = routeAfter(500);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The signed-in account's email is copied into prefs on the way.
        assertEquals("true", home.getStringExtra("saved_info"));
        assertEquals("asha@example.com", data().getPref("email"));
        assertTrue(splash.isFinishing());

        // A value of "no" sends the user to the registration check instead.
        data().savePref("registrationinfo", "no");
        // This route waits longer: nothing starts at 2900 ms, but it has started by 3000 ms.
        assertNull(routeAfter(2900));
        assertEquals(PreRegistrationActivity.class.getName(), routeAfter(3000).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        splash = launch(SplashActivity.class);
        // go_homenow ends the splash at once.
        splash.go_homenow(null);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anAccountWithoutAPhotoStartsWithAnEmptyPicture() {
        // The id token is Base64 JSON with only an email and a name, so the signed-in account has
        // no photo.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(Base64.getEncoder().encodeToString(
                "{\"email\":\"nophoto@example.com\",\"name\":\"No Photo\"}".getBytes(StandardCharsets.UTF_8)), null));
        data().savePref("registrationinfo", "nodone");
        assertEquals(MainActivity.class.getName(), routeAfter(500).getComponent().getClassName());
        assertEquals("", data().getPref("userpic"));
    }

    @Test
    public void firstRunSetsMarkersFetchesNewQuestionsAndMakesTheChannel() {
        signedIn("Asha Kumari", "asha@example.com");
        routeAfter(0);
        // First run records 125 as the last-seen question id.
        assertEquals(125, (int) PreferenceManager.getLastQuestionId(context));
        // regId is written as an empty string; the default "no" tells that apart from a missing
        // key.
        assertEquals("", data().getPrefs().getString("regId", "no"));
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(context.getString(com.zaltedex.dishari.R.string.channel_id)));
        // the queued MyServiceWorker fetches the server's questions above MAX(_id)
        idleUntil(() -> data().getMaxQuestionId() == 129);
        // The worker raised the local maximum question id from 125 to 129.
        assertEquals(129, data().getMaxQuestionId());
        // The last-fetched marker follows the local maximum to 129.
        assertEquals(129, (int) PreferenceManager.getLastQuestionNow(context));
        // The worker reports the fetch through notification id 1.
        assertNotNull(shadowOf(notifications).getNotification(1));
    }
}
