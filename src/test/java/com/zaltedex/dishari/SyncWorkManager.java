/*
 * Builds a WorkManager for tests in which the configured executor, the task executor and its
 * main-thread hooks all run work directly on the calling thread, so enqueued work is processed
 * before the enqueue call returns. init installs that instance as the process-wide delegate and
 * reset clears it, so every init should be paired with a reset before the next test. The only
 * scheduler is a GreedyScheduler.
 */
package com.zaltedex.dishari;

import android.content.Context;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.impl.Scheduler;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.background.greedy.GreedyScheduler;
import androidx.work.impl.utils.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Stand-in for androidx.work:work-testing's WorkManagerTestInitHelper (work-testing is not served):
 * a WorkManager that runs everything synchronously on the calling thread, on an in-memory database.
 * Robolectric does not start manifest ContentProviders (androidx.startup), so tests must initialize it.
 */
final class SyncWorkManager {
    /**
     * Runs each task at once on the caller's thread; the configuration, the task executor's
     * main-thread side and the serial background queue all share it.
     */
    static final Executor DIRECT = Runnable::run;

    private SyncWorkManager() {}

    static WorkManagerImpl init(Context context) {
        Configuration config = new Configuration.Builder()
                .setExecutor(DIRECT)
                .setTaskExecutor(DIRECT)
                .setMinimumLoggingLevel(Log.DEBUG)
                .build();
        // Overriding createSchedulers leaves a single GreedyScheduler bound to this instance, so
        // no other scheduler is created for the work.
        WorkManagerImpl impl = new WorkManagerImpl(context.getApplicationContext(), config, taskExecutor(), true) {
            @Override
            public List<Scheduler> createSchedulers(Context c, Configuration cfg, TaskExecutor t) {
                return Collections.singletonList(new GreedyScheduler(c, cfg, t, this));
            }
        };
        // From here WorkManager lookups resolve to this instance until reset passes null.
        WorkManagerImpl.setDelegate(impl);
        return impl;
    }

    static void reset() {
        WorkManagerImpl.setDelegate(null);
    }

    static TaskExecutor taskExecutor() {
        return new TaskExecutor() {
            // SerialExecutor over DIRECT keeps background tasks in submission order: a task
            // submitted while another is running is queued and run after the current one finishes,
            // on the same thread, instead of nested inside it.
            final SerialExecutor serial = new SerialExecutor(DIRECT);
            @Override public void postToMainThread(Runnable r) { r.run(); }
            @Override public Executor getMainThreadExecutor() { return DIRECT; }
            @Override public void executeOnBackgroundThread(Runnable r) { serial.execute(r); }
            @Override public SerialExecutor getBackgroundExecutor() { return serial; }
        };
    }
}
