/*
 * Draws each QuizModel as a row with its name, its score as a percentage, an emoticon chosen by
 * that percentage and a two-part bar. The bar's weights are the correct and missing answer counts,
 * and the questions_per_quiz resource is the total for both the percentage and the bar.
 */
package com.zaltedex.dishari.quiz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltedex.dishari.R;

import java.util.ArrayList;

public class QuizListAdapter extends ArrayAdapter<QuizModel> {
    ArrayList<QuizModel> quizzes;
    Context context;
    public QuizListAdapter(Context context, int resource, ArrayList<QuizModel>objects) {
        super(context, resource, objects);
        quizzes = objects;
        this.context = context;

    }
    /**
     * Delegates to ArrayAdapter, whose count comes from the same list stored in quizzes.
     */
    public int getCount() {
        return super.getCount();

    }
    @SuppressLint("SetTextI18n")
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View view = layoutInflater.inflate(R.layout.quiz_grid_item, parent, false);
        TextView quizNameTextView = view.findViewById(R.id.quiz_name);
        TextView quizScoreTextView = view.findViewById(R.id.quiz_score);
        String quizName = quizzes.get(position).getQuizName();
        int score = quizzes.get(position).getScore();
        int quizCompleted =  quizzes.get(position).getQuizCompleted();
        quizNameTextView.setText(quizName);
        quizScoreTextView.setText(String.valueOf(score));

        ImageView emoticon = view.findViewById(R.id.emoticon_view) ;

        int questionCount = view.getResources().getInteger(R.integer.questions_per_quiz);
        // Integer percent: 7 correct out of 10 gives 70, which falls in the smiley band.
        int percent = score * 100 / questionCount;
        quizScoreTextView.setText(percent + "%");

        int blankPortion;
        // A positive completed value colours the percentage dark yellow; otherwise it is grey.
        if (quizCompleted>0) {
            quizScoreTextView.setTextColor(context.getResources().getColor(R.color.colorDarkYellow));
        } else {
            quizScoreTextView.setTextColor(context.getResources().getColor(R.color.colorGrayDark));
        }

        // Missing answers count: with 7 of 10 correct the blank weight is 3 and the correct weight
        // is 7, so the bar is 70 percent filled.
        blankPortion = questionCount - score;
        // Under 60 gets sad, 60 to 79 smiley, 80 to 99 happy, and any other value the star.
        if (percent < 60) {
            emoticon.setImageResource(R.drawable.sad);
        } else if(percent >= 60 && percent < 80) {
            emoticon.setImageResource(R.drawable.smiley);
        } else if (percent >= 80 && percent < 100 ) {
            emoticon.setImageResource(R.drawable.happy);
        } else {
            emoticon.setImageResource(R.drawable.star);
        }

        // Both parts use MATCH_PARENT with a weight, so the parent LinearLayout shares its space
        // in proportion to the two counts.
        LinearLayout.LayoutParams lParamsForBlank = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, blankPortion);
        LinearLayout.LayoutParams lParamsForCorrect = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, score);
        LinearLayout blankLayout = view.findViewById(R.id.blank_portion);
        LinearLayout correctLayout = view.findViewById(R.id.correct_portion);
        blankLayout.setLayoutParams(lParamsForBlank);
        correctLayout.setLayoutParams(lParamsForCorrect);
        return view;

    }
}
