/*
 * Follows the scheduled backup from start to stop. Starting ShelfContentProvider installs a
 * MaintenanceTask as AppActionService's handler and sets an alarm. The alarm receiver queues a job
 * for AppActionService, and running the alarm actions writes main.db to the backup folder and
 * posts a done notification. A backupInterval of 0 then clears the alarm, and the static interval
 * is put back to 7.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.evvinia.lib.centraldata.AlarmBroadcastReceiver;
import com.evvinia.lib.centraldata.AppActionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The alarm runs the scheduled backup; an interval of 0 stops it. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	@Test
	public void theAlarmRunsTheScheduledBackup() {
		Context context = RuntimeEnvironment.getApplication();
		// the provider's start schedules the alarm with the maintenance task as its action
		AppActionService.actionHandler = null;
		// actionHandler was set to null just before, so the instanceof check can only pass if this
		// provider start set it.
		Robolectric.setupContentProvider(ShelfContentProvider.class, ProviderItemsTest.AUTHORITY);
		assertTrue(AppActionService.actionHandler instanceof MaintenanceTask);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
		ProviderItemsTest.addItem(context.getContentResolver(), "Dune", "1", "Books", true);
		// A null date shows that no backup has run yet in this store.
		assertNull(BackupManager.getLastBackupDate(context));

		// the alarm queues the action service's job, which runs the task: a backup is due
		new AlarmBroadcastReceiver().onReceive(context, new Intent());
		JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		assertEquals(AppActionService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
		// The pending job is only inspected, not run by the shadow scheduler, so runAlarmActions
		// is called directly to do the task's work.
		AppActionService.runAlarmActions(context);
		assertNotNull(BackupManager.getLastBackupDate(context));
		assertTrue(new File(BackupManager.getBackupFolder(), "main.db").exists());
		NotificationManager notices = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(context.getString(R.string.pref_action_backup_done),
				shadowOf(notices).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));

		// a backup interval of 0 stops the alarm
		AppInit.backupInterval = 0;
		AppInit.scheduleAlarms(context);
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		AppInit.backupInterval = 7;
	}
}
