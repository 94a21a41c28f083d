/*
 * Checks the updates screen: it lists the server's updates with a NEW tag on new ones, opens an
 * update's detail panel in the same activity with its form loaded in a WebView, and closes that
 * panel on back. The email pref is set first because the form URL depends on the stored user.
 */
package com.zaltedex.dishari.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltedex.dishari.AppTest;
import com.zaltedex.dishari.R;

import org.junit.Test;

import java.util.Map;

public class UpdateActivityTest extends AppTest {

    @Test
    public void updatesAreListedWithNewTagsAndOpenWithTheirForm() {
        data().savePref("email", "reader@example.com");
        UpdateActivity updates = launch(UpdateActivity.class);
        ListView list = updates.findViewById(2131231029);
        // Waits for the asynchronous load to set an adapter.
        assertTrue(idleUntil(() -> list.getAdapter() != null));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("New tests every Sunday", ((Map<?, ?>) list.getAdapter().getItem(0)).get("title"));
        // A new update is tagged " NEW " with surrounding spaces; an older one gets an empty
        // string.
        assertEquals(" NEW ", ((Map<?, ?>) list.getAdapter().getItem(0)).get("newstring"));
        assertEquals("", ((Map<?, ?>) list.getAdapter().getItem(1)).get("newstring"));

        // The click opens a panel in this activity rather than another screen.
        list.performItemClick(null, 1, 1);
        assertEquals(View.VISIBLE, updates.findViewById(R.id.update_detail).getVisibility());
        assertEquals("Registration form", ((TextView) updates.findViewById(R.id.title)).getText().toString());
        // This update has a form, so the link row is hidden and the page loads in the WebView
        // instead.
        assertEquals(View.GONE, updates.findViewById(R.id.update_link).getVisibility());
        String form = shadowOf((WebView) updates.findViewById(R.id.webview)).getLastLoadedUrl();
        // The expected URL must match exactly, including its trailing %0A.
        assertEquals("https://example.com/form?user=cmVhZGVyQGV4YW1wbGUuY29t%0A", form);

        // Back closes the detail panel before it would leave the screen.
        updates.onBackPressed();
        assertEquals(View.GONE, updates.findViewById(R.id.update_detail).getVisibility());
    }
}
