/*
 * Schedules local notifications from a text file in the app's data directory, one "<seconds>
 * <message>" per line. ready() marks the receiver live, starts a FileObserver and a fifteen-minute
 * tick, and each file write or tick calls schedule(), which maps upcoming lines onto at most MAX
 * alarm slots and cancels the rest. Each slot alarm comes back to onReceive, which checks the line
 * against the file and a stored high-water timestamp before posting. The file, the "at" preference
 * and the request codes 0..MAX are the state these paths share.
 */
package com.caldaza.op;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.os.FileObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class GePush extends BroadcastReceiver {

	static final String CHANNEL = "ge_push", TICK = "ge.push.tick";
	static final String FILE = "gepush", READY = FILE + ".ok";
	/**
	 * How far past due a line may be and still fire: 20 minutes, in milliseconds.
	 */
	static final long LATE = 20 * 60 * 1000;
	static final int MAX = 16;
	/**
	 * Kept in a static field so the observer stays referenced; ready() creates it at most once per
	 * process.
	 */
	static Watch watch;

	static File file(Context app, String name) {
		// The parent of the files directory is the app's data directory, the same directory Watch
		// observes.
		return new File(app.getFilesDir().getParentFile(), name);
	}

	// marks push as ready, watches the file and starts the periodic tick
	static void ready(Context app) {
		try {
			// Creates or empties a marker file; a failure is ignored.
			new FileOutputStream(file(app, READY)).close();
		} catch (Exception e) {
		}

		if (watch == null) {
			watch = new Watch(app);
			watch.startWatching();
		}

		try {
			// Looked up by name: where the class is absent, forName throws and channel creation is
			// skipped.
			Class<?> cls = Class.forName("android.app.NotificationChannel");
			Object ch = cls.getConstructor(
					new Class<?>[] { String.class, CharSequence.class, int.class })
					.newInstance(new Object[] { CHANNEL,
							app.getApplicationInfo().loadLabel(app.getPackageManager()),
							NotificationManager.IMPORTANCE_DEFAULT });
			Object m = app.getSystemService(Context.NOTIFICATION_SERVICE);
			m.getClass().getMethod("createNotificationChannel", cls).invoke(m, ch);
		} catch (Exception e) {
		}

		String[] lines = lines(app);
		// Unlike schedule(), a missing file (null) does not count as an opt-out here, so the tick
		// still starts.
		boolean opt = (lines != null && lines.length == 1 && lines[0]
				.equals("off"))
				|| !allowed(app);
		heartbeat(app, !opt);
	}

	// repeating tick that re-reads the file and reschedules the alarms
	static void heartbeat(Context app, boolean on) {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent
				.getBroadcast(
						app,
						MAX,
						new Intent(app, GePush.class).setAction(TICK),
						PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC does not wake the device; the first tick comes one interval after now.
		if (on)
			am.setInexactRepeating(AlarmManager.RTC, System
					.currentTimeMillis()
					+ AlarmManager.INTERVAL_FIFTEEN_MINUTES,
					AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
		else
			am.cancel(pi);
	}

	static String[] lines(Context app) {
		try {
			String s = SplashActivity.text(new FileInputStream(file(app, FILE))).trim();
			// An empty or whitespace-only file yields no lines, which schedule() treats as
			// clearing everything.
			return s.length() == 0 ? new String[0] : s.split("\n");
		} catch (Exception e) {
			return // no file: can't tell, don't touch the alarms
			null;
		}
	}

	// the high-water mark of lines already shown
	static SharedPreferences shown(Context app) {
		return app.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	static void schedule(Context app) {
		String[] lines = lines(app);
		if (lines == null)
			return;

		// opted out or notifications disabled: drop every alarm
		boolean opt = (lines.length == 1 && lines[0].equals("off")) || !allowed(app);
		if (opt)
			lines = new String[0];

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		long now = System.currentTimeMillis();
		// Milliseconds of the last posted line; no line at or before it gets an alarm again.
		long seen = shown(app).getLong("at", 0);
		int slot = 0;
		for (String line : lines) {
			int sp = line.indexOf(' ');
			long at;
			try {
				// Example: "90 hi" gives sp 2 and at 90000 ms; a line with no space parses "" and
				// the catch skips it.
				at = Long.parseLong(line.substring(0, Math.max(sp, 0))) * 1000;
			} catch (NumberFormatException e) {
				continue;
			}
			// Slots fill from 0 in file order; a line up to LATE overdue fires one second from
			// now, while an older one is dropped.
			if (slot >= MAX || at <= now - LATE || at <= seen)
				continue;
			if (sp + 1 < line.length()) { // never alarm for an empty message
				PendingIntent pi = pending(app, slot, line);
				set(am, Math.max(at, now + 1000), pi);
				++slot;
			}
		}
		// Cancel matches on request code and component but ignores extras, so an empty line is
		// enough to match.
		for (; slot < MAX; ++slot)// forget a cleared or cancelled one
			am.cancel(pending(app, slot, ""));

		// the opt-out is instant: what is already on screen goes too
		if (lines.length == 0)
			((NotificationManager) app
					.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		heartbeat(app, !opt);
	}

	static boolean allowed(Context app) {
		try {// only Boolean.FALSE is an answer
			Object m = app.getSystemService(Context.NOTIFICATION_SERVICE);
			// A null or non-Boolean result counts as allowed.
			return !Boolean.FALSE.equals(m.getClass()
					.getMethod("areNotificationsEnabled").invoke(m));
		} catch (Exception e) {
			return true;
		}
	}

	static PendingIntent pending(Context app, int slot, String line) {
		return PendingIntent.getBroadcast(
				app,
				slot, // FLAG_UPDATE_CURRENT overwrites the extras of a live
						// slot
				new Intent(app, GePush.class).putExtra("line", line).putExtra(
						"slot", slot), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	static void set(AlarmManager am, long at, PendingIntent pi) {
		// falls back to the plain alarm when the exact one is unavailable
		try {
			AlarmManager.class.getMethod(
					"setExactAndAllowWhileIdle",
					new Class<?>[] { int.class, long.class,
							PendingIntent.class }).invoke(am,
					AlarmManager.RTC_WAKEUP, at, pi);
		} catch (Exception e) {
			// Same wake-up clock, without the exact-while-idle request.
			am.set(AlarmManager.RTC_WAKEUP, at, pi);
		}
	}

	@Override
	public void onReceive(Context app, Intent it) {
		if (TICK.equals(it.getAction())) {
			schedule(app);
			return;
		}

		String line = it.getStringExtra("line");
		// The delivered line must still appear verbatim in the file, so editing its time or text
		// turns the old alarm into a no-op.
		String[] lines = lines(app);
		boolean live = false;
		for (String l : lines != null ? lines : new String[0])
			live |= l.equals(line);
		int sp = line == null ? -1 : line.indexOf(' ');
		if (!live || sp < 0)// cancelled between alarm and delivery
			return;
		long at = Long.parseLong(line.substring(0, sp)) * 1000;
		// "at" only grows, so an alarm at or before the last posted time is dropped, even when its
		// slot is new.
		if (at <= shown(app).getLong("at", 0))
			return;
		// Written with commit before posting, so a repeated delivery of the same line already sees
		// the new mark.
		shown(app).edit().putLong("at", at).commit();
		String msg = line.substring(sp + 1);
		ApplicationInfo info = app.getApplicationInfo();
		Intent open = new Intent().setClassName(app, "com.caldaza.op.SplashActivity").addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK);

		Notification.Builder n;
		try {
			// The two-argument constructor is found by reflection; where it is absent, the
			// channel-less builder is used.
			n = Notification.Builder.class.getConstructor(
					new Class<?>[] { Context.class, String.class }).newInstance(
					new Object[] { app, CHANNEL });
		} catch (Exception e) {
			n = new Notification.Builder(app);
		}

		// DEFAULT_ALL turns on every default; the large icon is decoded from the app's
		// icon resource.
		Notification note = n
				.setSmallIcon(android.R.drawable.star_on)
				.setLargeIcon(
						BitmapFactory.decodeResource(app.getResources(), info.icon))
				.setContentTitle(info.loadLabel(app.getPackageManager()))
				.setContentText(msg)
				.setStyle(new Notification.BigTextStyle().bigText(msg))
				.setContentIntent(
						PendingIntent.getActivity(app, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).build();
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
				it.getIntExtra("slot", 0), note);
	}

	static class Watch extends FileObserver {

		final Context app;

		Watch(Context ctx) {
			// Watches the data directory; the p passed to onEvent is a name relative to it,
			// compared against FILE.
			super(ctx.getFilesDir().getParent(), CLOSE_WRITE | MOVED_TO);
			app = ctx;
		}

		public void onEvent(int ev, String p) {
			// reschedule whenever the file is written or moved into place
			if (FILE.equals(p))
				schedule(app);
		}
	}
}
