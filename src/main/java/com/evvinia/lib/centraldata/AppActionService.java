/*
 * The alarm's work is started through enqueue, which schedules a one-shot job for the intent's
 * component. onStartJob runs the handler on a new thread and returns true, so the job stays open
 * until that thread calls jobFinished. Because JOB_ID is fixed, a new enqueue replaces a job that
 * is still pending.
 */
package com.evvinia.lib.centraldata;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

import com.evvinia.lib.utility.Logger;

/**
 * Runs the alarm actions (actionHandler, set by AppInit.scheduleAlarms) off the main thread:
 * enqueue schedules this service as a job, which runs them on a worker thread.
 */
public class AppActionService extends JobService {
    public static ActionHandler actionHandler = null;

    private static final int JOB_ID = 7301;

    public static void enqueue(Context context, Intent intent) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A deadline of 0 lets the job run as soon as the scheduler allows.
        JobInfo job = new JobInfo.Builder(JOB_ID, intent.getComponent()).setOverrideDeadline(0).build();
        // A refused schedule reaches the caller as an IllegalStateException.
        if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
            throw new IllegalStateException("job not scheduled");
        }
    }

    public static void runAlarmActions(Context context) {
        if (actionHandler == null) {
            Logger.logDebug("Alarm", "no alarm actions set");
            return;
        }
        // The boolean the handler returns is not used here.
        actionHandler.runAction(context);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    runAlarmActions(getApplicationContext());
                } finally {
                    // jobFinished is in the finally block, so the job ends even when the handler
                    // throws; false means no retry.
                    jobFinished(params, false);
                }
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // When the system stops the job, false means it is not rescheduled.
        return false;
    }
}
