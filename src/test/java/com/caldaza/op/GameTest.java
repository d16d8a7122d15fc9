/*
 * Exercises the game activity that PlatformTest sets up: what it takes on start and gives back on
 * pause or finish, the exit prompt on Back, and the static helpers native code calls. It also
 * covers alarm-based local notifications, shake detection from the accelerometer and the analytics
 * wrapper methods, whose calls are checked through the log. Robolectric shadows replace the system
 * services, so each test reads its results back from the shadow of the relevant manager.
 */
package com.caldaza.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.octopus.OnePiece2dx.util.OPJ2CUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import vn.caldaza.service.InstallReferrerReceiver;

@RunWith(RobolectricTestRunner.class)
public class GameTest extends PlatformTest {

	/**
	 * True when any registered receiver is an instance of the type or listens for the action;
	 * either match is enough, so one receiver can satisfy the check.
	 */
	boolean registered(Class<?> type, String action) {
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
			if (type.isInstance(wrapper.broadcastReceiver) || wrapper.intentFilter.hasAction(action))
				return true;
		return false;
	}

	@Test
	public void lifecycleTakesAndGivesBackItsResources() {
		SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
		assertNotNull(OnePiece2dx.caldaZaSDK);
		assertTrue(OnePiece2dx.mWakeLock.isHeld());
		assertTrue(shadowOf(sensors).hasListener(game));
		assertTrue(registered(InstallReferrerReceiver.class, "vn.caldaza.DISPLAY_MESSAGE"));
		// A package-added broadcast carrying a referrer extra; once the main looper runs, the
		// referrer is saved under install_referrer.
		app.sendBroadcast(new Intent("android.intent.action.PACKAGE_ADDED", Uri.parse("package:" + app.getPackageName()))
				.putExtra("referrer", "utm_source=ad"));
		ShadowLooper.idleMainLooper();
		assertEquals("utm_source=ad", prefs.getString("install_referrer", ""));
		// Starting the activity also started the GCM service with a registration intent whose id
		// begins with gcm-.
		Intent gcm = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), gcm.getComponent().getClassName());
		assertTrue(gcm.getStringExtra("registration_id").startsWith("gcm-"));

		// Pausing releases the wake lock and the sensor listener; resuming takes the wake lock
		// again.
		controller.pause();
		assertFalse(OnePiece2dx.mWakeLock.isHeld());
		assertFalse(shadowOf(sensors).hasListener(game));
		controller.resume();
		assertTrue(OnePiece2dx.mWakeLock.isHeld());

		// Once the activity is finishing, the next pause also unregisters the referrer receiver.
		game.finish();
		controller.pause();
		assertFalse(OnePiece2dx.mWakeLock.isHeld());
		assertFalse(registered(InstallReferrerReceiver.class, "vn.caldaza.DISPLAY_MESSAGE"));
	}

	@Test
	public void backAsksBeforeExiting() {
		// Back is consumed (true is returned) and raises a confirmation dialog instead of closing
		// the game.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure to exit?", shadowOf(dialog).getMessage().toString());

		// Choosing the negative button dismisses the dialog and the activity keeps running.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertFalse(game.isFinishing());
	}

	@Test
	public void nativeHelpersServeTheGame() {
		// The copy reaches the clipboard only after the main looper runs, hence the idle.
		OnePiece2dx.clipBoardCopy("invite-42");
		ShadowLooper.idleMainLooper();
		assertEquals("invite-42", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		// The id has the 36-character form of a hyphenated hex UUID and is the same on a second
		// call.
		String id = OnePiece2dx.getDeviceID();
		assertTrue(id.matches("[0-9a-f-]{36}"));
		assertEquals(id, OnePiece2dx.getDeviceID());
		assertEquals("1.0", OnePiece2dx.getInfoVer());

		// With no stored user info the uid is empty; once the JSON is saved, account_id and
		// username are read back from it.
		assertEquals("", game.getUid());
		game.getSharedPreferences("sp_caldaza", 0).edit()
				.putString("caldaza_user_info", "{\"username\":\"eve\",\"account_id\":\"1042\"}").commit();
		assertEquals("1042", game.getUid());
		assertEquals("eve", game.getUname());

		// The payment URL opens as a plain ACTION_VIEW intent.
		game.AlixPayWeb("https://pay.example/order?id=7");
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://pay.example/order?id=7", view.getDataString());
	}

	@Test
	public void localNotificationFiresAfterTheGivenSecondsAndCancels() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		game.localNotificationPush(60, "Your ship is ready");
		// An elapsed-realtime alarm 60 s out; the check allows 1000 ms of slack for time passing
		// during the call.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
		assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs(), 1000);

		// Handing the alarm's saved intent to the receiver plays the alarm firing; the
		// notification is posted under the app_Gamename string id and opens the game.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		new LocalNotificationReceiver().onReceive(app, fired);
		Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.string.app_Gamename);
		assertEquals("Your ship is ready", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(OnePiece2dx.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());

		// A second push schedules an alarm carrying the new message, and cancel leaves no alarm
		// scheduled.
		game.localNotificationPush(30, "again");
		assertEquals("again", shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("message"));
		game.localNotificationCancel();
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void aShakeBeyondTheGameThresholdCallsTheGame() {
		// Resets the shared statics so earlier tests cannot change the threshold or the count;
		// listenToSensor copies the threshold into sensorValue.
		OPJ2CUtil.sensorThreshold = 12;
		OPJ2CUtil.shakes = 0;
		game.listenToSensor();
		assertEquals(12, OnePiece2dx.sensorValue);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

		// With a threshold of 12, x = 1 is no shake, while x = -12.5 counts, so the sign of the
		// reading does not matter.
		game.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 1f, 0.5f, 9.8f }).build());
		assertEquals(0, OPJ2CUtil.shakes);
		game.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { -12.5f, 0.5f, 9.8f }).build());
		assertEquals(1, OPJ2CUtil.shakes);

		// a threshold outside 0..30 falls back to 14
		OnePiece2dx.sensorValue = 40;
		// The out-of-range 40 is replaced by 14 before the comparison, so x = 13 no longer counts
		// and shakes stays 1.
		game.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 13f, 0f, 9.8f }).build());
		assertEquals(14, OnePiece2dx.sensorValue);
		assertEquals(1, OPJ2CUtil.shakes);
	}

	@Test
	public void analyticsReachTalkingData() {
		game.TDGA_init("td-app", "store");
		game.TDGA_setAccount("1042");
		game.TDGA_setAccountName("eve");
		game.TDGA_setLevel(7);
		game.TDGA_setGender(false);
		game.TDGA_setAge(20);
		game.TDGA_setGameServer("s1");
		game.TDGA_onChargeRequest("OD1", "pack_01", 0.99, "USD", 100, "card");
		game.TDGA_onChargeSuccess("OD1");
		game.TDGA_onReward(50, "quest");
		game.TDGA_onPurchase("sword", 1, 30);
		game.TDGA_onUse("potion", 2);
		game.TDGA_onBegin("m1");
		game.TDGA_onCompleted("m1");
		game.TDGA_onFailed("m2", "timeout");
		game.TDGA_onEventDictionary("boss", 3);
		game.TDGA_onEvent("open");

		// Collects every message logged under the analytics tag; each of the 17 wrapper calls
		// above yields one line, in call order.
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TalkingData"))
			calls.add(item.msg);
		assertEquals(17, calls.size());
		assertEquals("init td-app store", calls.get(0));
		// setGender(false) logs FEMALE after the account id set earlier; the integer 100 is logged
		// as 100.0, and onEventDictionary logs as onEvent with its value under the key number.
		assertEquals("1042 setGender FEMALE", calls.get(4));
		assertEquals("onChargeRequest OD1 pack_01 0.99 USD 100.0 card", calls.get(7));
		assertEquals("onFailed m2 timeout", calls.get(14));
		assertEquals("onEvent boss {number=3}", calls.get(15));
	}
}
