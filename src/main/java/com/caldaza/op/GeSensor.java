/*
 * Replaces the activity's accelerometer listener with one that takes its threshold from the game's
 * static sensorValue field and, on a shake, runs OPJ2CUtil.SensorCallBack on the game's GL thread.
 * resumed() and paused() register and unregister the single current instance, and queued keeps at
 * most one callback pending at a time.
 */
package com.caldaza.op;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

// shake detection that forwards to the game's callback on its GL thread
final class GeSensor implements SensorEventListener, Runnable {

	static GeSensor current;

	final Activity game;
	final SensorManager sensors;
	final Field threshold;
	final Method glThread, callback;
	final AtomicBoolean queued = new AtomicBoolean();

	GeSensor(Activity game) throws Exception {
		this.game = game;
		sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
		// All three are public reflective lookups; if one is missing the constructor throws and
		// resumed() leaves the activity's listener in place.
		threshold = game.getClass().getField("sensorValue");
		glThread = game.getClass().getMethod("runOnGLThread", Runnable.class);
		callback = Class.forName("com.octopus.OnePiece2dx.util.OPJ2CUtil").getMethod(
				"SensorCallBack");
	}

	static void resumed(Activity a) {
		paused();

		try {
			GeSensor s = new GeSensor(a);
			// replaces the activity's own accelerometer listener
			s.sensors.unregisterListener((SensorEventListener) a);
			s.sensors.registerListener(s,
					s.sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
			current = s;
		} catch (Throwable t) {
		}
	}

	static void paused() {
		GeSensor s = current;
		if (s != null) {
			s.sensors.unregisterListener(s);
			current = null;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent e) {
		if (e.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
			return;

		int min;
		try {
			// getInt(null) needs a static field; otherwise it throws and the event is ignored.
			min = threshold.getInt(null);
			// Example: a sensorValue of 40 falls back to 14, and an x reading of -15.2 then counts
			// as a shake.
			if (min > 30 || min < 0)
				min = 14;
		} catch (Exception x) {
			return;
		}

		float[] v = e.values;
		if ((Math.abs(v[0]) > min || Math.abs(v[1]) > min || Math.abs(v[2]) > min)
				&& queued.compareAndSet(false, true)) {
			try {
				glThread.invoke(game, this);
			} catch (Exception x) {
				// Reset so a later shake can queue again.
				queued.set(false);
			}
		}
	}

	public void onAccuracyChanged(Sensor s, int a) {
	}

	@Override
	public void run() {
		// reopen before the callback: a shake during it must queue again
		queued.set(false);
		try {
			callback.invoke(null);
		} catch (Exception x) {
		}
	}
}
