package com.zaltedex.dishari.onlinetest;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltedex.dishari.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists upcoming tests, each with a live countdown. Tapping a row only shows a toast.
 */
public class IncomingTestsAdapter extends RecyclerView.Adapter<IncomingTestsAdapter.MyViewHolder> {

    /**
     * These fields are shared by all rows and overwritten on each bind.
     */
    private long remainingMillis;
    private CountDownTimer countDownTimer;
    // Every running row timer, and when the rows' remaining times came (about when the adapter
    // was made), so that a row bound again counts down from what is left.
    private final List<CountDownTimer> timers = new ArrayList<>();
    private final long loadedAt = SystemClock.elapsedRealtime();
    private final Context context;
    private final List<OnlineTests> tests;

    public IncomingTestsAdapter(Context context, List<OnlineTests> tests) {
        this.context = context;
        this.tests = tests;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout containerLayout;
        private final TextView titleView;
        private final TextView descriptionView;
        private final TextView scheduleView;
        private final TextView detailsView;
        private final TextView countdownView;

        private MyViewHolder(View itemView) {
            super(itemView);
            containerLayout = itemView.findViewById(R.id.incoming_tests_container);
            titleView = itemView.findViewById(R.id.title);
            descriptionView = itemView.findViewById(R.id.description);
            scheduleView = itemView.findViewById(R.id.schedule);
            detailsView = itemView.findViewById(R.id.details);
            countdownView = itemView.findViewById(R.id.time);
        }
        private CountDownTimer timer;
    }

    private void showNotLiveToast(View view) {
        Toast.makeText(this.context, "Test will be live after given time!", Toast.LENGTH_SHORT).show();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_tests_list_items, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        OnlineTests onlineTests = this.tests.get(position);
        holder.titleView.setText(onlineTests.getTitle());
        holder.descriptionView.setText(onlineTests.getDescription());
        holder.scheduleView.setText(onlineTests.getSchedule());
        holder.detailsView.setText(onlineTests.getDetails());
        // remtime is a count of whole seconds sent as text, e.g. "90" becomes 90000 ms, less the
        // time since it came. Text that is not a number throws NumberFormatException.
        this.remainingMillis = Long.parseLong(onlineTests.getRemainingTime()) * 1000L - (SystemClock.elapsedRealtime() - loadedAt);
        // A holder bound again stops the timer it had, so no old timer writes into it.
        if (holder.timer != null) {
            holder.timer.cancel();
            timers.remove(holder.timer);
        }
        holder.timer = this.countDownTimer = new CountDownTimer(this.remainingMillis, 1000L) {
            @Override
            public void onTick(long timeUntilFinish) {
                // formatElapsedTime takes seconds, e.g. 90000 ms left shows "01:30".
                holder.countdownView.setText(DateUtils.formatElapsedTime(timeUntilFinish / 1000L));
                remainingMillis--;
            }

            @Override
            public void onFinish() {
                holder.countdownView.setText("STOPPED");
                // When any row's countdown reaches zero, the tests screen opens with fragid 0.
                openTestsActivity();
            }
        }.start();
        timers.add(this.countDownTimer);
        holder.containerLayout.setOnClickListener(v -> showNotLiveToast(v));
    }

    private void openTestsActivity() {
        Intent intent = new Intent(this.context, TestsAllActivity.class);
        intent.putExtra("fragid", 0);
        this.context.startActivity(intent);
    }

    /**
     * Called from the fragment's onStop so that no row's timer keeps ticking or opens an activity
     * after the screen has stopped.
     */
    public void cancelTimer() {
        for (CountDownTimer timer : timers) timer.cancel();
        timers.clear();
        this.countDownTimer = null;
    }

    @Override
    public int getItemCount() {
        return this.tests.size();
    }
}
