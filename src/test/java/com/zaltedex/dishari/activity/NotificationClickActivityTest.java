/*
 * Opens the screen a new-questions notification leads to and checks that it pulls new and changed
 * questions from the server into the local database and then opens the subject. It also checks the
 * date of the update stored in prefs, and that a changed question's stored text is Base64 that
 * decodes to the revised wording.
 */
package com.zaltedex.dishari.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;

import com.zaltedex.dishari.AppTest;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationClickActivityTest extends AppTest {

    @Test
    public void newAndChangedQuestionsAreFetchedThenTheSubjectOpens() {
        // Marks 125 as the newest question already fetched, so only ids above it count as new.
        PreferenceManager.setLastQuestionNow(125, context);
        Intent next = waitForNextScreen(launch(NotificationClickActivity.class,
                new Intent(context, NotificationClickActivity.class).putExtra("subjectid", 1)));
        assertEquals(MainCategoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("subjectid", 0));
        // Questions up to 129 now exist locally, but the last-seen id stays 125, so they still
        // count as new for the badges.
        assertEquals(129, data().getMaxQuestionId());
        assertEquals(125, (int) PreferenceManager.getLastQuestionId(context));
        // The update date is written asynchronously, so the test waits for it before comparing it
        // with today's yyyyMMdd date.
        idleUntil(() -> !data().getPref("datedupdate").isEmpty());
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()), data().getPref("datedupdate"));
        try (Cursor changed = data().getExternalDb().rawQuery("SELECT question FROM questions WHERE _id=41", null)) {
            changed.moveToFirst();
            assertEquals("How many centimetres are in 2 metres? (revised)", data().decodeBase64(changed.getString(0)));
        }
    }
}
