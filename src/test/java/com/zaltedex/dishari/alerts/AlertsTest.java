/*
 * Covers alerts: the list screen fetches server alerts, stores them once in the local alerts
 * table, deletes one after confirmation and opens another; an alert opened from a notification is
 * stored once, and its link opens a web page whose menu and back navigation are checked. alerts
 * counts the stored rows.
 */
package com.zaltedex.dishari.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zaltedex.dishari.AppTest;
import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.AboutActivity;
import com.zaltedex.dishari.activity.UpdateActivity;
import com.zaltedex.dishari.activity.WebActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class AlertsTest extends AppTest {

    /**
     * Counts the rows of the local alerts table.
     */
    private int alerts() {
        try (Cursor c = data().getExternalDb().rawQuery("SELECT COUNT(*) FROM alerts", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void theListStoresNewServerAlertsOnceAndDeletesAndOpensThem() {
        AlertListActivity list = launch(AlertListActivity.class);
        ListView rows = list.findViewById(R.id.alert_list);
        // Both server alerts must appear before rows are inspected.
        assertTrue(idleUntil(() -> rows.getAdapter().getCount() == 2));
        View newest = rows.getAdapter().getView(0, null, rows);
        assertEquals("Result poster", ((TextView) newest.findViewById(R.id.title)).getText().toString());
        // The newest alert has an image, so its image view is shown.
        assertEquals(View.VISIBLE, newest.findViewById(R.id.iv_alerts_image).getVisibility());
        View older = rows.getAdapter().getView(1, null, rows);
        // The asserted text keeps doubled spaces, so any change to how messages are cleaned shows
        // up here.
        assertEquals("The  district test  is on Sunday.", ((TextView) older.findViewById(R.id.message)).getText().toString());

        older.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alerts());
        // After deletion the list screen is restarted rather than updated in place.
        assertEquals(AlertListActivity.class.getName(), nextScreen(list).getComponent().getClassName());
        AlertListActivity again = launch(AlertListActivity.class);
        // A condition that never holds makes idleUntil run the looper until it gives up, letting
        // the server fetch finish; the count staying 1 shows the deleted alert is not stored
        // again.
        idleUntil(() -> false);
        assertEquals(1, ((ListView) again.findViewById(R.id.alert_list)).getAdapter().getCount());

        // The newest row's view, bound earlier, still opens that alert; alerts opened from the
        // list carry type notnew.
        newest.findViewById(R.id.al_list_parent_layout).performClick();
        Intent open = nextScreen(list);
        assertEquals(AlertActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("notnew", open.getStringExtra("type"));
    }

    @Test
    public void anAlertFromANotificationIsStoredAndItsLinkOpensTheWebPage() {
        Intent fromNotification = new Intent(context, AlertActivity.class).putExtra("title", "Holiday").putExtra("message", "School closed")
                .putExtra("link", "https://example.com/notice").putExtra("dated", "15-12-2026").putExtra("type", "dailymsg");
        AlertActivity alert = launch(AlertActivity.class, fromNotification);
        // Opening an alert from a notification stores it.
        assertEquals(1, alerts());
        assertEquals("15-12-2026", ((TextView) alert.findViewById(R.id.dated)).getText().toString());
        alert.findViewById(R.id.alert_link).performClick();
        Intent web = nextScreen(alert);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());

        WebActivity page = launch(WebActivity.class, web);
        assertEquals("https://example.com/notice", shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        assertEquals(AboutActivity.class.getName(), nextScreen(page).getComponent().getClassName());
        // With no store app to answer, the appstore item falls back to an https link.
        noStoreApp();
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_appstore));
        assertEquals("https", nextScreen(page).getData().getScheme());
        // Back from the web page goes to the updates screen, not to the alert it came from.
        page.onBackPressed();
        assertEquals(UpdateActivity.class.getName(), nextScreen(page).getComponent().getClassName());

        // Reopening the same alert as notnew must not store a second row.
        launch(AlertActivity.class, fromNotification.putExtra("type", "notnew"));
        assertEquals(1, alerts());
    }
}
