/*
 * Covers push messaging through GCMIntentService, which deliver() feeds intents directly. The
 * registration id is stored locally and sent to the platform once a user logs in, and a device
 * whose id GCMRegistrar already holds does not register again. A received message vibrates and
 * posts a notification that opens the game. Unregistering clears the id on the platform when the
 * device is marked as registered there, and leaves the mark when the platform does not answer.
 */
package com.caldaza.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.google.android.gcm.GCMRegistrar;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vn.caldaza.Web;
import vn.caldaza.gcm.ServerUtilities;

@RunWith(RobolectricTestRunner.class)
public class GcmTest extends PlatformTest {

	/** Delivers the intent to the app's GCM service, as the system does. */
	void deliver(Intent intent) {
		// Builds the service, creates it and calls handleIntent on the test thread, so its work is
		// done when deliver returns.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	@Test
	public void theRegistrationIdReachesThePlatformOnLogin() throws Exception {
		// The registration intent the activity started during setup carries the id; delivering it
		// stores the id and sets the store flag to FALSE.
		Intent registration = shadowOf(app).getNextStartedService();
		String regId = registration.getStringExtra("registration_id");
		deliver(registration);
		assertEquals(regId, prefs.getString("SHARED_PREF_GCM_REGID", ""));
		assertEquals("FALSE", prefs.getString("SHARED_PREF_REGISTER_GCM_STORE", ""));

		Web.login(game, "gina", "pw");

		Web.waitFor(() -> regId.equals(server.accounts.get("gina").regId));
	}

	@Test
	public void aKnownIdIsNotRegisteredAgain() throws Exception {
		deliver(shadowOf(app).getNextStartedService());
		// Only the local copy is dropped; GCMRegistrar still holds the id, so a new activity
		// starts no registration service and copies the registrar's id back into the prefs.
		prefs.edit().remove("SHARED_PREF_GCM_REGID").commit();

		Robolectric.buildActivity(OnePiece2dx.class).setup();

		assertNull(shadowOf(app).getNextStartedService());
		Web.waitFor(() -> GCMRegistrar.getRegistrationId(app).equals(prefs.getString("SHARED_PREF_GCM_REGID", "")));
	}

	@Test
	public void aPushVibratesAndPostsANotificationThatOpensTheGame() {
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Event")
				.putExtra("message", "Double gold today"));

		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() == 30);
		Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1);
		assertEquals("Event", note.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Double gold today", note.extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(OnePiece2dx.class.getName(), open.getComponent().getClassName());
		assertEquals("Double gold today", open.getStringExtra("message"));
	}

	@Test
	public void unregisterRemovesTheIdFromThePlatformOnlyWhenItIsThere() throws Exception {
		Intent registration = shadowOf(app).getNextStartedService();
		deliver(registration);
		Web.login(game, "hank", "pw");
		String saved = "POST /plfbase/Oauthv2/saveGCM.json {regid=" + registration.getStringExtra("registration_id") + "}";
		// The save request must appear exactly once after login.
		Web.waitFor(() -> Collections.frequency(server.requests, saved) == 1);
		// Unregistering through GCMRegistrar and delivering its result clears the registrar's id
		// without sending the save request again.
		GCMRegistrar.unregister(app);
		deliver(shadowOf(app).getNextStartedService());
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		assertEquals(1, Collections.frequency(server.requests, saved));

		// With the device marked as registered on the platform, unregister clears the account's id
		// there and clears the mark.
		GCMRegistrar.setRegisteredOnServer(app, true);
		ServerUtilities.unregister(app, registration.getStringExtra("registration_id"));
		assertEquals("", server.accounts.get("hank").regId);
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));

		// a platform that does not answer leaves the device registered
		GCMRegistrar.setRegisteredOnServer(app, true);
		server.stop();
		ServerUtilities.unregister(app, "gcm-old");
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
	}
}
