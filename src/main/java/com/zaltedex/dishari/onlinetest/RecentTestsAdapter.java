/*
 * Shows one card per past online test with its title, date, time and, when a score exists, the
 * percentage and raw score. onBindViewHolder fills each card and wires its two buttons. These
 * start ReviewTestActivity or TestToppersActivity through the adapter's context, passing the
 * test's id and details as extras. The list is stored as passed in, so the owner adds items to it
 * and then calls notifyDataSetChanged.
 */
package com.zaltedex.dishari.onlinetest;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zaltedex.dishari.R;

import java.util.List;

public class RecentTestsAdapter extends RecyclerView.Adapter<RecentTestsAdapter.MyViewHolder> {

    private final List<OnlineTests> tests;
    private final Context context;
    private CountDownTimer countDownTimer;

    // Constructor
    public RecentTestsAdapter( Context context, List<OnlineTests> tests) {
        this.context = context;
        this.tests = tests;
    }

    @Override
    public RecentTestsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recylcerview_funda_card, parent, false);
        return new RecentTestsAdapter.MyViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(final RecentTestsAdapter.MyViewHolder holder, int position) {
        final OnlineTests test = tests.get(position);

        holder.title.setText(test.getTitle());
        holder.date.setText(test.getDate());
        holder.time.setText(test.getTime());
        // An empty score string means there is no result: the percentage reads "NA" in faded grey
        // and the score line is hidden. Both branches set alpha, color and visibility, so a reused
        // card never keeps the other branch's look.
        if (!test.getScore().equals("")) {
            holder.percentage.setAlpha(0.6f);
            holder.scoreLayout.setVisibility(View.VISIBLE);
            holder.score.setVisibility(View.VISIBLE);
            holder.percentage.setText(test.getPercentage());
            // Score and maximum are joined as "(score/max)", so 7 and 10 give "(7/10)".
            String score =  "(" + test.getScore() +"/"+test.getMaxMarks() + ")";
            holder.score.setText(score);
            // The percentage string must parse as a whole number, otherwise parseInt throws
            // NumberFormatException. Below 50 shows red and 50 or more shows green, so "49" is red
            // and "50" is green.
            if (Integer.parseInt(test.getPercentage()) < 50) {
                holder.percentage.setTextColor(context.getResources().getColor(R.color.textColorRed));
            } else {
                holder.percentage.setTextColor(context.getResources().getColor(R.color.textColorGreen));
            }
        } else {
            holder.percentage.setText ("NA");
            holder.percentage.setTextColor(context.getResources().getColor(R.color.textColorGrey));
            holder.percentage.setAlpha(0.2f);
            holder.scoreLayout.setVisibility(View.GONE);
            holder.score.setVisibility(View.GONE);
        }

        // Each listener captures this bind's test, and every rebind replaces it, so a click acts
        // on the item the card currently shows.
        holder.reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openReview(test.getTestId());
            }
        });
        holder.toppersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Date and time travel as one "dated" extra built as date + " (" + time + ")", so
                // "12 Mar" and "10:00" give "12 Mar (10:00)".
                openToppers(test.getTestId(), test.getTitle(), test.getDate() + " (" + test.getTime() + ")", test.getMaxMarks() );
            }
        });

    }

    private void openReview(String testid) {
        Intent intent = new Intent(context, ReviewTestActivity.class);
        intent.putExtra("testid", testid);
        context.startActivity(intent);
    }

    /**
     * Passes four string extras under the keys testid, title, dated and maxmarks; the review
     * screen above gets only testid.
     */
    private void openToppers(String testid, String testtitle, String testdate, String maxmarks) {
        Intent intent = new Intent(context, TestToppersActivity.class);
        intent.putExtra("testid", testid);
        intent.putExtra("title", testtitle);
        intent.putExtra("dated", testdate);
        intent.putExtra("maxmarks", maxmarks);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return tests.size();
    }

    /**
     * Cancels the timer if one is set and then clears the field, so repeated calls, such as one on
     * each onStop, do nothing further.
     */
    public void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView title, date, time, percentage, score, scoreLayout;
        private final Button reviewButton, toppersButton;

        private MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            percentage = view.findViewById(R.id.percentageText);
            date = view.findViewById(R.id.dateText);
            time = view.findViewById(R.id.timeText);
            reviewButton = view.findViewById(R.id.reviewmockButton);
            toppersButton =  view.findViewById(R.id.mockgotoTopperListButton);
            score = view.findViewById(R.id.scoreText);
            scoreLayout = view.findViewById(R.id.scoreTextLayout);
        }

    }

}
