/*
 * Binds each category row from a cursor row, filling in the name, an icon, a badge with the
 * new-question count, a quiz and question count label, and a two-part bar whose layout weights
 * show the percentage scored. Every value comes from the current cursor row, except the questions
 * per quiz, which is read from an integer resource and must match the stored totals for the
 * percentage to be right.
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

public class CategoryAdaptor extends ResourceCursorAdapter {

    public CategoryAdaptor(Context context, int layout, Cursor c, int flag) {
        super(context, layout, c, flag);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int newQ = cursor.getInt(cursor.getColumnIndex("NewQu"));
        int totalquizzes = 0;
        // A null total, or any exception thrown while reading that column, leaves the count at 0,
        // which later hides the progress bar.
        try {
            if (!cursor.isNull(cursor.getColumnIndex("totalquizzes")))
                totalquizzes = cursor.getInt(cursor.getColumnIndex("totalquizzes"));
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
        // getIdentifier yields 0 when no drawable has that name, but an empty name is caught first
        // and shows the fallback drawable instead.
        int resId = context.getResources().getIdentifier(catpic, "drawable", context.getPackageName());
        if (catpic.equals(""))
            img.setImageResource(R.drawable.nothing);
        else
            img.setImageResource(resId);

        newqut.setText(String.valueOf(newQ));
        // The badge appears only for a positive count; zero or a negative value removes it from
        // the layout with GONE.
        if (newQ > 0) {
            newqut.setVisibility(View.VISIBLE);
        } else {
            newqut.setVisibility(View.GONE);
        }

        int scoring;
        // The percentage is integer division over all questions in the quizzes. With 10 per quiz,
        // 3 quizzes and 15 scored, 15*100/30 gives 50; 7 scored gives 23 after truncation. A zero
        // product skips the division entirely.
        if ((totalQperQuiz * totalquizzes) == 0)
            scoring = 0;
        else
            scoring = scored * 100 / (totalQperQuiz * totalquizzes);
        // The two weights always add up to 100, so the scored and unscored boxes share the
        // parent's space in that proportion.
        int nonscoring = 100 - scoring;
        LinearLayout.LayoutParams scoringweigh = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, scoring);
        LinearLayout.LayoutParams nonscoringweigh = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, nonscoring);
        LinearLayout nonscoredBox = view.findViewById(R.id.nonscoredBox);
        LinearLayout scoredBox = view.findViewById(R.id.scoredBox);
        nonscoredBox.setLayoutParams(nonscoringweigh);
        scoredBox.setLayoutParams(scoringweigh);

        LinearLayout accprogress = view.findViewById(R.id.progress);

        // With no quizzes the bar is hidden and the label uses a string resource; otherwise the
        // label shows the quiz count with the question total on a second line.
        if (totalquizzes < 1) {
            accprogress.setVisibility(View.GONE);
            totalquiz.setText(R.string.noquiz);
        } else {
            accprogress.setVisibility(View.VISIBLE);
            totalquiz.setText(totalquizzes + " अभ्यास पत्र\n" + "(" + totalQ + " प्रश्न)");
        }
    }
}
