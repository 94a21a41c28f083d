/*
 * Binds each OnlineTests row to a card and runs a one-second countdown per row toward its
 * remaining time. The remaining time is the server's seconds less the time since the adapter was
 * built, so a rebind after a pause resumes from what is left. Each tick shows the time, labelled
 * as a result wait once the test is marked attempted in shared preferences, and the end of a
 * countdown opens TestsAllActivity. Tapping a row opens TestsFullActivity unless that mark is set,
 * and every started timer is kept in a list so cancelTimer can stop them all.
 */
package com.zaltedex.dishari.onlinetest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.zaltedex.dishari.R;

import java.util.ArrayList;
import java.util.List;

public class OnlineTestsAdapter extends RecyclerView.Adapter<OnlineTestsAdapter.MyViewHolder> {

    private final List<OnlineTests> items;
    private final Context context;
    /**
     * Holds the timer started by the latest bind; cancelTimer stops the timers through the list
     * below.
     */
    private CountDownTimer countDownTimer = null;
    // Every running row timer, and when the rows' remaining times came (about when the adapter
    // was made), so that a row bound again counts down from what is left.
    private final List<CountDownTimer> timers = new ArrayList<>();
    private final long loadedAt = SystemClock.elapsedRealtime();

    public OnlineTestsAdapter(Context context, List<OnlineTests> items) {
        this.items = items;
        this.context = context;
    }
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleText, descriptionText, infoText, durationText, timeText;
        private final RelativeLayout container;

        private MyViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.relativeLayout);
            titleText = view.findViewById(R.id.title);
            descriptionText = view.findViewById(R.id.description);
            infoText = view.findViewById(R.id.info);
            durationText = view.findViewById(R.id.duration);
            timeText = view.findViewById(R.id.time);

        }
        private CountDownTimer timer;
    }
    /**
     * Shared by all rows: set on each bind just before that row's timer is built from it.
     */
    private long timeLeft;
    /**
     * Reads the attempted mark from the prefs file named by test_prefs plus _prefs, or "no" when
     * unset. A test counts as attempted when the stored value equals its id, e.g. key
     * attemptedtest12 holding 12.
     */
    private String getAttemptedPref(String testId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.test_prefs) + "_prefs", Context.MODE_PRIVATE);
        return sharedPreferences.getString("attemptedtest" + testId, "no");

    }
    private void openTest(String testId) {
        // A taken test only gets a toast; any other opens TestsFullActivity with its id as the
        // testid extra.
        if (!getAttemptedPref(testId).equals(testId)) {
            Intent intent = new Intent(context, TestsFullActivity.class);
            intent.putExtra("testid", testId);
            context.startActivity(intent);
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.youhavealreadytakentest), Toast.LENGTH_SHORT).show();
        }
    }

    private void openAllTests() {
        Intent intent = new Intent(context, TestsAllActivity.class);
        intent.putExtra("fragid", 0);
        context.startActivity(intent);
    }

    /**
     * Cancels every row's timer. The field is cleared, so a second call does nothing.
     */
    public void cancelTimer() {
        for (CountDownTimer timer : timers) timer.cancel();
        timers.clear();
        countDownTimer = null;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        final OnlineTests test = items.get(position);
        holder.titleText.setText(test.getTitle());
        holder.descriptionText.setText(test.getDescription());
        holder.infoText.setText(test.getSchedule());
        holder.durationText.setText(test.getDetails());
        // remtime is whole seconds, e.g. "90" becomes 90000 ms, less the time since it came.
        // Non-numeric text throws NumberFormatException.
        timeLeft = Long.parseLong(test.getRemainingTime()) * 1000 - (SystemClock.elapsedRealtime() - loadedAt);
        // A holder bound again stops the timer it had, so no old timer writes into it.
        if (holder.timer != null) {
            holder.timer.cancel();
            timers.remove(holder.timer);
        }
        // CountDownTimer.start calls onFinish at once when timeLeft is zero or less, so a row
        // whose time has run out opens TestsAllActivity as soon as it is bound.
        holder.timer = countDownTimer = new CountDownTimer(timeLeft, 1000) {
            @Override
            public void onTick(long l) {
                // l is the milliseconds left, e.g. 85000 shows as 01:25, prefixed with Result
                // after once the test is marked attempted.
                if (!getAttemptedPref(test.getTestId()).equals(test.getTestId())) {
                    holder.timeText.setText(DateUtils.formatElapsedTime(l / 1000));
                }else {
                    holder.timeText.setText("Result after " + DateUtils.formatElapsedTime(l / 1000));
                }
                timeLeft--;
            }

            @Override
            public void onFinish() {
                holder.timeText.setText("STOPPED");
                openAllTests();
            }
        }.start();
        // Kept in the list so cancelTimer can stop it later.
        timers.add(countDownTimer);

        // Each bind sets a fresh listener tied to this position's test id.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTest(test.getTestId());
            }
        });
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_live_test, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
