package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for firebase-jobdispatcher's JobService (not served). A job is handed to it by
 * starting the service with the job's extras; it runs onStartJob with them and stops when the job
 * says it is finished. There is no dispatcher to reschedule a job, so a job that asks for it is
 * run again once, as a dispatcher's retry would.
 */
public abstract class JobService extends Service {
    private boolean retried;

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null || intent.getExtras() == null ? new Bundle() : intent.getExtras();
        if (!onStartJob(new JobParameters(extras))) stopSelf();
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        // Retried at once, without backoff, and only once per service instance.
        if (needsReschedule && !retried) {
            retried = true;
            if (onStartJob(job)) return;
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null here; the dispatcher's JobService returns its own binder.
        return null;
    }
}
