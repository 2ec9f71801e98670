package com.evvinia.lib.centraldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The alarm is scheduled and cancelled; its broadcast queues the action service, which runs the handler. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startSchedulesAndStopCancels() {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        AlarmBroadcastReceiver.repeatInterval = AlarmManager.INTERVAL_HOUR;
        AlarmBroadcastReceiver.start(context);
        assertEquals(AlarmManager.INTERVAL_HOUR, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
        AlarmBroadcastReceiver.stop(context);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void alarmBroadcastQueuesTheActionService() {
        new AlarmBroadcastReceiver().onReceive(context, new Intent());
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(AppActionService.class.getName(), jobs.get(0).getService().getClassName());
    }

    @Test
    public void alarmActionsRunTheHandler() {
        final Context[] ran = new Context[1];
        AppActionService.actionHandler = new ActionHandler() {
            public boolean runAction(Context c) { ran[0] = c; return true; }
        };
        AppActionService.runAlarmActions(context);
        assertSame(context, ran[0]);
        AppActionService.actionHandler = null;
    }
}
