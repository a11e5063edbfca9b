/*
 * Drives the locking path through its receivers and services under Robolectric. An app is put in
 * front by adding a usage-stats MOVE_TO_FOREGROUND event, which AdHelper.getRecentUsagePackages
 * reads. An unlock is faked by setting allow-running with a past unlock time. Receivers are called
 * through onReceive directly, and the started activities and services are read from the shadow
 * application.
 */
package com.torvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class BackgroundTest extends AppTestBase {

	private void inFront(String pkg) {
		UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
		// Stamped now, the event falls inside the one-hour window that is queried, and the latest
		// such event decides the app in front.
		shadowOf(usage).addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
	}

	private Intent nextActivity() {
		// Each call takes the oldest started intent off the shadow's queue and returns null once
		// it is empty.
		return shadowOf(app).getNextStartedActivity();
	}

	private void unlockedMinutesAgo(int minutes) {
		Prefs.setAllowRunning(app, true);
		Prefs.setTimeLastUnlock(app, System.currentTimeMillis() - minutes * 60000L);
	}

	@Test
	public void lockedAppInFrontOpensLoginUntilUnlockedUntilLockTimePasses() throws Exception {
		setPin("1234");
		Prefs.addLockedApp(app, AdHelper.WHATSAPP_PACKAGE);
		inFront(AdHelper.WHATSAPP_PACKAGE);
		new BlockAlarm().onReceive(app, new Intent());
		Intent login = nextActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("goWhats", false));

		Login screen = Robolectric.buildActivity(Login.class, login).setup().get();
		// Login starts the block check, so it is paused and the queue of started activities is
		// drained; the later assertNull then sees only what BlockAlarm starts.
		ReciverService.pauseBlockCheck();
		while (nextActivity() != null);
		type(screen, "1234");
		click(screen, R.id.btnOk);
		assertTrue(Prefs.isAllowRunning(app));
		new BlockAlarm().onReceive(app, new Intent());
		assertNull(nextActivity());

		// With the launcher in front, a one-minute-old unlock is cleared, and BlockAlarm's alarm
		// is rescheduled at 600 ms, the value that scheduleBlockAlarm stores in alarmId.
		inFront("com.android.launcher");
		unlockedMinutesAgo(1);
		new BlockAlarm().onReceive(app, new Intent());
		assertFalse(Prefs.isAllowRunning(app));
		assertEquals(600, BlockAlarm.alarmId);

		inFront(AdHelper.WHATSAPP_PACKAGE);
		// With needed and screenOn both true, the service and the block check start, and the check
		// runs off the main thread, so waitFor polls until it has opened Login.
		AdHelper.startStopServiceIfNeeded(app, true, true);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(Login.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void broadcastsExpireUnlockAndRestartAlarmsAndService() {
		Prefs.addLockedApp(app, AdHelper.WHATSAPP_PACKAGE);
		// In mode 5, an unlock 6 minutes old is cleared by these broadcasts, while one 4 minutes
		// old is kept.
		Prefs.setMode(app, 5);
		unlockedMinutesAgo(6);
		new MyReciver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
		assertFalse(Prefs.isAllowRunning(app));
		assertEquals(ReciverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		unlockedMinutesAgo(4);
		// Screen off pauses the block check and keeps the unlock.
		new ScreenReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(Prefs.isAllowRunning(app));
		assertFalse(ReciverService.isBlockCheckRunning(app));
		unlockedMinutesAgo(6);
		new ScreenReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
		assertFalse(Prefs.isAllowRunning(app));
		assertTrue(ReciverService.isBlockCheckRunning(app));

		unlockedMinutesAgo(6);
		// A non-interactive screen makes TimeAlarm clear the old unlock without restarting the
		// block check.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		new TimeAlarm().onReceive(app, new Intent());
		assertFalse(Prefs.isAllowRunning(app));
		assertFalse(ReciverService.isBlockCheckRunning(app));

		// Boot sets the alarm again; with a locked app and a mode other than -1, setAlarm picks
		// the 60000 ms interval.
		new MyReciver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		long timeAlarmInterval = 0;
		// Picks the alarm whose PendingIntent targets TimeAlarm; the interval stays 0 if there is
		// none.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(TimeAlarm.class.getName()))
				timeAlarmInterval = alarm.getIntervalMs();
		assertEquals(60000, timeAlarmInterval);

		BlockAlarm.alarmSet = true;
		new MyReciver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
		assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void shakeLocksAgainInShakeMode() {
		// Mode -1 is shake mode; three accelerometer readings of 20 along x count as a shake,
		// which clears the unlock, shows the app name in a toast and goes home.
		Prefs.setMode(app, -1);
		unlockedMinutesAgo(30);
		BlockAlarm.alarmSet = true;
		MyApp.startShakeDetection(app);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		for (int i = 0; i < 3; i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {20, 0, 0}).build());
		assertFalse(Prefs.isAllowRunning(app));
		assertEquals(app.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
		assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void notificationsOfLockedAppsAreCancelled() {
		Prefs.addLockedApp(app, AdHelper.WHATSAPP_PACKAGE);
		// Both notifications are passed to onNotificationPosted; only the locked app's
		// notification is cancelled, and the mail notification stays.
		NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
		shadowOf(service).addActiveNotification(AdHelper.WHATSAPP_PACKAGE, 1, new Notification());
		shadowOf(service).addActiveNotification("com.example.mail", 2, new Notification());
		for (StatusBarNotification posted : service.getActiveNotifications())
			service.onNotificationPosted(posted);
		assertEquals(1, service.getActiveNotifications().length);
		assertEquals("com.example.mail", service.getActiveNotifications()[0].getPackageName());
	}
}
