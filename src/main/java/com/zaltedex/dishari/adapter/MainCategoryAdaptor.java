/*
 * Fills each row of a main category list from a cursor row. It shows the category name and icon, a
 * red circular badge for new questions, a label with quiz and question totals, and a progress bar
 * split into scored and unscored parts by layout weight. The percentage uses an integer resource
 * for the questions per quiz, multiplied by the row's quiz total.
 */
package com.zaltedex.dishari.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.utils.ColorCircleDrawable;

public class MainCategoryAdaptor extends ResourceCursorAdapter {

    public MainCategoryAdaptor(Context context, int layout, Cursor c, int flag) {
        super(context, layout, c, flag);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int newQ = cursor.getInt(cursor.getColumnIndex("NewQu"));
        int totalquizzes = 0;
        try {
            // If the column is null or reading it throws, the quiz count stays 0, and that zero
            // later hides the progress bar.
            if (!cursor.isNull(cursor.getColumnIndex("totalquizzes"))) {
                totalquizzes = cursor.getInt(cursor.getColumnIndex("totalquizzes"));
            }
        } catch (Throwable ignored) {
        }

        TextView catnametext = view.findViewById(R.id.quizname);
        catnametext.setText(cursor.getString(cursor.getColumnIndex("catname")));

        TextView totalquiz = view.findViewById(R.id.totalquiz);

        int totalQperQuiz = view.getResources().getInteger(R.integer.totalQperQuiz);
        int totalQ = cursor.getInt(cursor.getColumnIndex("TotalQu"));
        int scored = cursor.getInt(cursor.getColumnIndex("scoring"));

        TextView newqut = view.findViewById(R.id.newqutext);
        Drawable colorDrawable = new ColorCircleDrawable(view.getResources().getColor(R.color.red3));
        newqut.setBackground(colorDrawable);

        ImageView img = view.findViewById(R.id.catIcon);
        String catpic = cursor.getString(cursor.getColumnIndex("img"));
        // An empty image name uses the fallback drawable; any other name is looked up as a
        // drawable, and getIdentifier returns 0 when none matches.
        int resId = context.getResources().getIdentifier(catpic, "drawable", context.getPackageName());
        if (catpic.equals("")) {
            img.setImageResource(R.drawable.nothing);
        } else {
            img.setImageResource(resId);
        }
        newqut.setText(String.valueOf(newQ));
        // A count of zero or less hides the badge with GONE, so it takes no space in the row.
        if (newQ > 0) {
            newqut.setVisibility(View.VISIBLE);
        } else {
            newqut.setVisibility(View.GONE);
        }

        int scoring;
        // Guards the division when either factor is zero. Otherwise, with 10 questions per quiz, 4
        // quizzes and 30 scored, 30*100/40 gives 75, and the integer division drops any fraction.
        if ((totalQperQuiz * totalquizzes) == 0) {
            scoring = 0;
        } else {
            scoring = scored * 100 / (totalQperQuiz * totalquizzes);
        }
        // The scored and unscored weights sum to 100, which makes the two boxes split the parent
        // in proportion to the score.
        int nonscoring = 100 - scoring;
        LinearLayout.LayoutParams scoringweigh = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, scoring);
        LinearLayout.LayoutParams nonscoringweigh = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, nonscoring);
        LinearLayout nonscoredBox = view.findViewById(R.id.nonscoredBox);
        LinearLayout scoredBox = view.findViewById(R.id.scoredBox);
        nonscoredBox.setLayoutParams(nonscoringweigh);
        scoredBox.setLayoutParams(scoringweigh);

        LinearLayout accprogress = view.findViewById(R.id.progress);

        // Rows without quizzes hide the bar and show the string resource, while the others list
        // the quiz count and the question count on two lines.
        if (totalquizzes < 1) {
            accprogress.setVisibility(View.GONE);
            totalquiz.setText(R.string.noquiz);
        } else {
            accprogress.setVisibility(View.VISIBLE);
            totalquiz.setText(totalquizzes + " अभ्यास पत्र\n" + "(" + totalQ + " प्रश्न)");
        }
    }
}
