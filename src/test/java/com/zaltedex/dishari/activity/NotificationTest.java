/*
 * Delivers push messages to the app's messaging service and checks the notification each one
 * posts: which screen its content intent opens, which extras it carries, and that sound follows
 * the sound pref. The second test follows a video notification into the video screen and shows
 * that the home screen's videos button later reopens the same video.
 */
package com.zaltedex.dishari.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zaltedex.dishari.AppTest;
import com.zaltedex.dishari.R;
import com.zaltedex.dishari.alerts.AlertActivity;
import com.zaltedex.dishari.onlinetest.TestsAllActivity;
import com.zaltedex.dishari.videonew.VideoNewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;


public class NotificationTest extends AppTest {

    /** Delivers a push message as the push service would, to the service the manifest registers for it. */
    private Notification shown(String title, String type) {
        // Cancelling everything first makes the notification read at the end the one this message
        // posted.
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        notifications.cancelAll();
        // The extras stand for the push payload; "value" reaches the opened screen as the link
        // extra.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName())
                .putExtra("title", title).putExtra("message", "Body").putExtra("type", type)
                .putExtra("value", "https://example.com/v").putExtra("dated", "15-12-2026");
        try {
            // The service is found through the intent filter in the manifest and loaded by name,
            // so the test does not depend on its class.
            String service = context.getPackageManager().queryIntentServices(push, 0).get(0).serviceInfo.name;
            Robolectric.buildService(Class.forName(service).asSubclass(Service.class), push).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            // A missing class fails the test as an assertion instead of a checked exception.
            throw new AssertionError(e);
        }
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private Intent notify(String type) {
        // The title carries HTML markup, which must be stripped in the extras.
        return shadowOf(shown("<b>Title</b>", type).contentIntent).getSavedIntent();
    }

    @Test
    public void eachTypeOpensItsScreenWithItsExtras() {
        // Each pair holds a message type and the screen it must open; an empty type falls back to
        // the home screen.
        Object[][] routes = {{"up", UpdateActivity.class}, {"alert", AlertActivity.class}, {"inspirational", AlertActivity.class},
                {"video", VideoNewActivity.class}, {"qu", NotificationClickActivity.class}, {"", MainActivity.class}};
        for (Object[] route : routes) {
            Intent open = notify((String) route[0]);
            assertEquals(((Class<?>) route[1]).getName(), open.getComponent().getClassName());
            assertEquals("Title", open.getStringExtra("title"));
            assertEquals("https://example.com/v", open.getStringExtra("link"));
        }
        // The three test types map in order to tabs 0, 1 and 2 of the tests hub through the fragid
        // extra.
        for (int fragid = 0; fragid < 3; fragid++) {
            Intent tests = notify(new String[]{"live_test", "incoming_test", "result_test"}[fragid]);
            assertEquals(TestsAllActivity.class.getName(), tests.getComponent().getClassName());
            assertEquals(fragid, tests.getIntExtra("fragid", -1));
        }
        data().getPrefs().edit().putBoolean("sound", false).apply();
        // With the sound pref off, the notification has no sound set.
        assertNull(shown("Quiet", "up").sound);
    }

    @Test
    public void aVideoNotificationShowsItsVideoAndHomesVideosKeepsIt() {
        // Without a notification the screen shows a placeholder title and hides the play button.
        VideoNewActivity none = launch(VideoNewActivity.class);
        assertEquals("No video yet.", ((TextView) none.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, none.findViewById(R.id.play).getVisibility());

        // Launches with the exact intent the video notification carries.
        VideoNewActivity video = launch(VideoNewActivity.class, notify("video"));
        assertEquals("Title", ((TextView) video.findViewById(R.id.title)).getText().toString());
        video.findViewById(R.id.play).performClick();
        // Play opens the link with ACTION_VIEW rather than a component.
        Intent play = nextScreen(video);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("https://example.com/v", play.getDataString());

        // Reaching the video screen from home later shows the same title, body and play button, so
        // the video from the notification was kept.
        MainActivity home = launch(MainActivity.class);
        home.goVideos(null);
        VideoNewActivity kept = launch(VideoNewActivity.class, nextScreen(home));
        assertEquals("Title", ((TextView) kept.findViewById(R.id.title)).getText().toString());
        assertEquals("Body", ((TextView) kept.findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, kept.findViewById(R.id.play).getVisibility());
    }
}
