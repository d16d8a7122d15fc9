/*
 * Tests the Ge helpers around the game: sensor and memory callbacks routed to the GL thread, and
 * crash and ANR records copied into a text file. It also covers the parsing of ANR traces and
 * protobuf tombstones, the encrypted preference store and the restart trigger file. setUp resets
 * the static fields these helpers keep across calls, so state from one test does not carry into
 * the next. The varint helpers at the end build the tombstone bytes field by field.
 */
package com.caldaza.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.FileObserver;
import android.os.Process;

import com.octopus.OnePiece2dx.util.OPJ2CUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class GeToolsTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		app = Start.device();
		SplashActivity.restart = null;
		SplashActivity.windows = null;
		GeCrashes.started = false;
		GeMemory.missing = false;
	}

	/** Starts the app as the launcher does: the splash, then the game it starts. */
	ActivityController<OnePiece2dx> launch() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Advances the main looper's clock 1500 ms so the splash's posted work runs, including the
		// start of the game, whose intent then builds the game activity.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		return Robolectric.buildActivity(OnePiece2dx.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	static void drainGlThread(OnePiece2dx game) throws Exception {
		// Queues a countdown on the GL thread and waits up to 5 s. Once it runs, work queued
		// before it, such as a shake or trim callback, has had its turn, provided the GL thread
		// runs its queue in order.
		final CountDownLatch done = new CountDownLatch(1);
		game.runOnGLThread(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void theGameGetsShakesAndTrimsOnItsGlThreadAndItsSurfaceCallbacks() throws Exception {
		ActivityController<OnePiece2dx> controller = launch();
		OnePiece2dx game = controller.get();
		assertSame(game, GeMemory.game);
		assertTrue(GeSurface.hooked instanceof GLSurfaceView);
		SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
		// The shake listener is GeSensor.current, not the activity.
		assertFalse(shadowOf(sensors).hasListener(game));
		assertTrue(shadowOf(sensors).hasListener(GeSensor.current));

		OPJ2CUtil.shakes = 0;
		OnePiece2dx.sensorValue = 12;
		// A y reading of 15 against the threshold of 12 counts one shake, delivered on the thread
		// named GLThread.
		GeSensor.current.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0f, 15f, 9.8f }).build());
		drainGlThread(game);
		assertEquals(1, OPJ2CUtil.shakes);
		assertEquals("GLThread", OPJ2CUtil.shakeThread);

		// A low-memory trim goes to the game on its GL thread and leaves missing false.
		app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		drainGlThread(game);
		assertFalse(GeMemory.missing);

		// Pausing removes the listener and clears GeSensor.current.
		controller.pause();
		assertNull(GeSensor.current);
	}

	/** Waits until GeCrashes' thread has ended: the file is written and the newest record's time stored. */
	static void collected() throws InterruptedException {
		// Joins each thread named ge-crashes for at most 10 s; if none is running the loop returns
		// at once.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("ge-crashes"))
				thread.join(10000);
	}

	@Test
	public void exitRecordsAreCopiedOnceFromApi30() throws Exception {
		ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		// Three exit records at times 1000, 2000 and 3000: a native crash with memory figures, a
		// kill with reason 3 and one with reason 1.
		am.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
				.setProcessName(app.getPackageName()).setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setTimestamp(1000)
				.setDescription("crash in GLThread").setPss(100).setRss(200).build());
		am.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
				.setProcessName(app.getPackageName()).setReason(3).setTimestamp(2000).setImportance(100).build());
		am.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
				.setProcessName(app.getPackageName()).setReason(1).setTimestamp(3000).build());
		final File file = new File(app.getFilesDir().getParentFile(), GeCrashes.FILE);

		GeCrashes.collect(app);
		collected();
		// Only the first two are written, as two entries separated by END, and the stored last
		// time is 2000. The reason-1 record neither lands in the file nor moves the mark.
		assertEquals(2000, app.getSharedPreferences("ge_crashes", 0).getLong("last", 0));
		String text = SplashActivity.text(new java.io.FileInputStream(file));
		assertTrue(text, text.contains("native\n1000\nNative crash: crash in GLThread\nMemory at exit: PSS 100 KB, RSS 200 KB\n"));
		assertTrue(text, text.contains("kill\n2000\nKilled by Android: low memory, in the foreground\n"));
		assertEquals(2, text.split(GeCrashes.END).length);

		// collect runs once while started is set. Clearing it lets a second run happen, which
		// copies nothing new, so the file is unchanged.
		GeCrashes.started = false;
		GeCrashes.collect(app);
		collected();
		assertEquals(text, SplashActivity.text(new java.io.FileInputStream(file)));
	}

	@Test
	public void tracesAreSummarisedAndTheFileKeepsTheNewestEntries() throws Exception {
		String trace = "----- pid 1 at x -----\nCmd line: other\n\"main\" prio=5\n  at other.Main\n\n"
				+ "----- pid 2 at x -----\nCmd line: com.caldaza.op\n\"Signal Catcher\" daemon\n\n\"main\" prio=5 tid=1 Blocked\n"
				+ "  at com.caldaza.op.OnePiece2dx.onPause\n\n\"GLThread\" prio=5\n";
		// The summary keeps the reason up to its parenthesis. The details end with the main thread
		// of the pid whose Cmd line is the package, not the main thread of pid 1.
		String[] anr = GeCrashes.anr("Input dispatching timed out (window)", trace.getBytes("UTF-8"), "com.caldaza.op");
		assertEquals("ANR: Input dispatching timed out", anr[0]);
		assertTrue(anr[1].endsWith("\"main\" prio=5 tid=1 Blocked\n  at com.caldaza.op.OnePiece2dx.onPause\n"));

		// Builds a nested tombstone: a frame inside a thread with tid 42, a signal record and the
		// crashing tid. The first line gathers the signal, code, fault address and thread name
		// from them.
		byte[] frame = message(bytes(1, 0x1a2b), text(4, "libc.so"), bytes(5, 16), text(6, "game/libgame.so"), text(8, "b1d"));
		byte[] thread = message(bytes(1, 42), sub(2, message(text(2, "GLThread"), sub(4, frame))));
		byte[] signal = message(bytes(1, 11), text(2, "SIGSEGV"), bytes(3, 1), text(4, "SEGV_MAPERR"), bytes(9, 0x10));
		String[] native_ = GeCrashes.tombstone("crash", message(bytes(6, 42), sub(10, signal), sub(16, thread)));
		assertEquals("Fatal signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x10 in tid 42 (GLThread)", native_[0]);
		assertTrue(native_[1], native_[1].startsWith("Build id: libgame.so b1d\nbacktrace:\n    #00 pc 0000000000001a2b  game/libgame.so (libc.so+16)\n"));
		// With an arbitrary one-byte body the first line is only the plain title.
		assertEquals("Native crash: crash", GeCrashes.tombstone("crash", new byte[] { 0x52 })[0]);

		StringBuilder entries = new StringBuilder();
		// Twenty-five entries; newest keeps the last 20, so entries 1 to 5 go and the result
		// starts with entry 6.
		for (int i = 1; i <= 25; i++)
			entries.append("entry ").append(i).append(GeCrashes.END);
		String kept = GeCrashes.newest(entries.toString());
		assertTrue(kept.startsWith("entry 6" + GeCrashes.END));
		assertEquals(20, kept.split(GeCrashes.END).length);
	}

	static byte[] bytes(int field, long value) {
		// Encodes a protobuf varint field: the tag (field << 3, wire type 0) and then the value,
		// seven bits per byte with the low bits first and the high bit set on every byte but the
		// last. For example, bytes(1, 300) gives 0x08, 0xAC, 0x02.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (long v : new long[] { (long) field << 3, value })
			for (long rest = v; ; rest >>>= 7) {
				out.write((int) (rest & 0x7f | (rest >= 0x80 ? 0x80 : 0)));
				if (rest < 0x80)
					break;
			}
		return out.toByteArray();
	}

	static byte[] sub(int field, byte[] data) {
		byte[] head = bytes(field, data.length);
		// Turns the tag into wire type 2 (length-delimited). The shift leaves the low three bits
		// of the tag's first byte at zero, so OR-ing 2 sets them, and the length follows; sub(2,
		// x) starts with 0x12.
		head[0] |= 2;
		return message(head, data);
	}

	static byte[] text(int field, String value) throws Exception {
		return sub(field, value.getBytes("UTF-8"));
	}

	static byte[] message(byte[]... parts) {
		// Concatenates the parts in order, since a protobuf message is just its fields back to
		// back.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	@Test
	public void geSecureKeepsValuesEncrypted() {
		// The stored text does not contain the plain value, yet get returns it; an unknown key
		// gives the empty string.
		assertTrue(GeSecure.set(app, "login", "alice:pw"));
		String stored = app.getSharedPreferences(GeSecure.FILE, 0).getString("login", "");
		assertFalse(stored.contains("alice"));
		assertEquals("alice:pw", GeSecure.get(app, "login"));
		assertEquals("", GeSecure.get(app, "unknown"));

		// A stored value that does not decrypt makes get return null, unlike a missing key; an
		// empty value can still be stored and read back.
		app.getSharedPreferences(GeSecure.FILE, 0).edit().putString("login", "AAAA:AAAA").commit();
		assertNull(GeSecure.get(app, "login"));
		assertTrue(GeSecure.set(app, "login", ""));
		assertEquals("", GeSecure.get(app, "login"));
	}

	@Test
	public void writingTheRestartFileRestartsTheApp() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(app).clearNextStartedActivities();
		File trigger = new File(app.getFilesDir(), SplashActivity.Restart.FILE);
		SplashTest.write(trigger, "now");

		// A write to any other file name in the watched folder does nothing.
		SplashActivity.restart.onEvent(FileObserver.CLOSE_WRITE, "other");
		assertNull(shadowOf(app).getNextStartedActivity());
		// The right name deletes the trigger, starts the splash with FLAG_ACTIVITY_CLEAR_TASK and
		// kills the current process.
		SplashActivity.restart.onEvent(FileObserver.CLOSE_WRITE, SplashActivity.Restart.FILE);

		assertFalse(trigger.exists());
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
