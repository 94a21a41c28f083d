package com.zaltedex.dishari.activity;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zaltedex.dishari.AppTest;
import com.zaltedex.dishari.R;

import org.junit.Test;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

public class MainActivityTest extends AppTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsGreetingTotalAndOneCardPerSubjectInOrder() {
        data().savePref("username", "Asha Kumari");
        ContentValues score = new ContentValues();
        score.put("catid", 1);
        score.put("realquizid", 1);
        score.put("score", 15);
        data().getExternalDb().insert("quizscore", null, score);
        PreferenceManager.setLastQuestionId(120, context);

        MainActivity home = launch(MainActivity.class);
        GridViewWithHeaderAndFooter grid = home.findViewById(R.id.gridView);
        assertEquals("Hello Asha Kumari", text(home.findViewById(android.R.id.content).getRootView(), R.id.greetuser));
        assertEquals("Total score: 15", text(home.getWindow().getDecorView(), R.id.totalScore));

        ListAdapter subjects = grid.getOriginalAdapter();
        assertEquals(3, subjects.getCount());
        View science = subjects.getView(0, null, grid);
        assertEquals("Science", text(science, R.id.quizname));
        assertEquals("3 अभ्यास पत्र\n(60 प्रश्न)", text(science, R.id.totalquiz));
        assertEquals(View.GONE, science.findViewById(R.id.newqutext).getVisibility());
        View gk = subjects.getView(2, null, grid);
        assertEquals("General Knowledge", text(gk, R.id.quizname));
        assertEquals("5", text(gk, R.id.newqutext));
        assertEquals(View.VISIBLE, gk.findViewById(R.id.newqutext).getVisibility());
    }
}
