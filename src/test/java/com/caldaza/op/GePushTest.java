/*
 * Tests GePush, which turns a watched file into RTC_WAKEUP alarms. Each line holds an epoch time
 * in seconds and a message, and the alarm's receiver posts the message as a notification that
 * opens the splash. A FileObserver kept in GePush.watch reschedules on writes, a separate tick
 * alarm rereads the file, and a file reading off cancels everything. The test uses the bare
 * application rather than the game fixture and clears watch before each test, so every test starts
 * with no watcher.
 */
package com.caldaza.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GePushTest {
	Application app;
	ShadowAlarmManager alarms;
	ShadowNotificationManager notes;
	/**
	 * In seconds, matching the times written into the file.
	 */
	long now = System.currentTimeMillis() / 1000;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		GePush.watch = null;
	}

	void write(String text) throws Exception {
		SplashTest.write(GePush.file(app, GePush.FILE), text);
	}

	/** Writes the file and delivers the write to the watcher, as the kernel does on a device. */
	void edit(String text) throws Exception {
		write(text);
		// watch exists only after GePush.ready, so callers must call ready first.
		GePush.watch.onEvent(FileObserver.CLOSE_WRITE, GePush.FILE);
	}

	/** The lines the slot alarms will deliver. */
	List<String> slots() {
		List<String> lines = new ArrayList<String>();
		// Slot alarms are the RTC_WAKEUP ones; the tick alarm is of another type and is left out.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (alarm.type == AlarmManager.RTC_WAKEUP)
				lines.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("line"));
		return lines;
	}

	void fire(String line) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (line.equals(intent.getStringExtra("line")))
				new GePush().onReceive(app, intent);
		}
	}

	@Test
	public void linesOfTheWatchedFileBecomeAlarmsThatPostTheirMessage() throws Exception {
		GePush.ready(app);
		// Of the four lines, the malformed one and the one an hour in the past are dropped,
		// leaving two slots with the earliest first.
		edit((now + 60) + " Treasure awaits\n" + (now + 120) + " Second wave\nnot a line\n" + (now - 3600) + " too late\n");
		assertEquals(2, slots().size());
		assertEquals((now + 60) + " Treasure awaits", slots().get(0));

		fire((now + 60) + " Treasure awaits");
		assertEquals("Treasure awaits", notes.getNotification(0).extras.getCharSequence("android.text").toString());
		assertEquals(SplashActivity.class.getName(),
				shadowOf(notes.getNotification(0).contentIntent).getSavedIntent().getComponent().getClassName());

		// a line already shown does not come back, nor does one no longer in the file
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Firing again after the notifications were cleared posts nothing. After the edit, a
		// receipt for the old Second wave line, which the file no longer holds, posts nothing
		// either.
		fire((now + 60) + " Treasure awaits");
		edit((now + 120) + " Second wave, edited\n");
		assertEquals(1, slots().size());
		new GePush().onReceive(app, new Intent().putExtra("line", (now + 120) + " Second wave"));
		assertEquals(0, notes.size());
	}

	@Test
	public void offOptsOutAndTheTickRereadsTheFile() throws Exception {
		write((now + 60) + " one\n" + (now + 90) + " two\n");
		// Two slots plus the tick make three alarms.
		GePush.schedule(app);
		assertEquals(2, slots().size());
		assertEquals(3, alarms.getScheduledAlarms().size());

		write("off");
		// The tick rereads the file; off cancels the tick as well as every slot.
		new GePush().onReceive(app, new Intent(GePush.TICK));
		assertEquals(0, alarms.getScheduledAlarms().size());

		write((now + 30) + " back\n");
		// ready alone sets a single alarm. The tick that follows reads the new line into one slot,
		// which has not fired, so no notification exists yet.
		GePush.ready(app);
		assertEquals(1, alarms.getScheduledAlarms().size());
		new GePush().onReceive(app, new Intent(GePush.TICK));
		assertEquals(1, slots().size());
		assertNull(notes.getNotification(0));
	}
}
