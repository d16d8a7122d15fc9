/*
 * Handles Google Cloud Messaging for the game. The system drives the no-argument instance through
 * onRegistered, onUnregistered and onMessage, while game code builds another instance with the
 * Context constructor and calls registerAtGCM, then gcmDestroy. Registration ids go to the app
 * server through ServerUtilities, and a server registration that keeps failing is undone with GCM.
 * Each push vibrates the device and posts one notification that opens OnePiece2dx with the pushed
 * title and text.
 */
package com.caldaza.op;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import vn.caldaza.gcm.ServerUtilities;
import vn.caldaza.utils.Constants;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";
	private static Context context;
	/**
	 * The pending retry of server registration; kept static so gcmDestroy can cancel it, and reset
	 * to null when it finishes.
	 */
	private static AsyncTask<Void, Void, Void> mRegisterTask;

	public GCMIntentService() {
		super("461098885975");
	}

	/**
	 * Stores the context in the static field that registerAtGCM, checkNotNull and gcmDestroy read,
	 * so an instance must be built this way before any of those calls.
	 */
	public GCMIntentService(Context context) {
		Log.i(TAG, "SENDER_ID = 461098885975");
		GCMIntentService.context = context;
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
		// Sends the new registration id to the app server through ServerUtilities.
		ServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(final Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		// Only ids that reached the app server are removed from it.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.unregister(context, registrationId);
		} else {
			// This callback results from the call to unregister made
			// when the registration to the server failed.
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(final Context context, final Intent intent) {
		// Gives a short vibration before the notification is built, so every message is felt even
		// if posting the notification fails.
		makeVibration(context);
		Log.d(TAG, "onMessage: " + intent);
		final Bundle mDataBundle = intent.getExtras();
		final String title = mDataBundle.getString("title");
		final String message = mDataBundle.getString("message");

		Log.d(TAG, "title: " + title);
		Log.d(TAG, "message: " + message);

		showNotification(context, title, message);
	}

	private void storeNotification(final Context frmActivity) {
		Log.d(TAG, "storeNotification");
		final SharedPreferences mSharedPreferences = frmActivity
				.getSharedPreferences("sp_caldaza", 0);
		mSharedPreferences.edit()
				.putString("enable_store_notificaton", Constants.TRUE)
				.commit();
	}

	private static void makeVibration(Context context) {
		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(30);
	}

	private void showNotification(Context context, String title, String message) {
		Class<?> mainClass = OnePiece2dx.class;
		try {
			final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this)
					.setWhen(System.currentTimeMillis())
					.setContentText(message)
					.setContentTitle(title)
					.setSmallIcon(R.drawable.logo_game_50)
					.setLargeIcon(
							BitmapFactory.decodeResource(getResources(),
									R.drawable.logo_game_128))
					.setAutoCancel(true).setTicker(title).setNumber(10)
					.setDefaults(Notification.DEFAULT_ALL);

			Log.d(TAG, "showNotification:");
			Log.d(TAG, "title: " + title);
			Log.d(TAG, "message: " + message);

			// Creates an explicit intent for an Activity in your app
			final Intent resultIntent = new Intent(this, mainClass);
			// The same extras the push carried, so OnePiece2dx can read the message when the
			// notification is tapped.
			resultIntent.putExtra("title", title);
			resultIntent.putExtra("message", message);
			// Creates the PendingIntent
			PendingIntent resultPendingIntent = null;

			final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addParentStack(mainClass);
			// The back stack comes from the parents declared for OnePiece2dx, so Back from the
			// opened activity leads through them rather than out of the app.
			stackBuilder.addNextIntent(resultIntent);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing its
			// extras with the latest title and message.
			resultPendingIntent = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(resultPendingIntent);

			final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// The fixed id 1 makes each new message replace the previous notification instead of
			// adding another.
			mNotificationManager.notify(1, mBuilder.build());
		} catch (Exception e) {
			// Any failure while building or posting is only printed, so the service keeps running.
			e.printStackTrace();
		}
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * One static receiver, so gcmDestroy unregisters the same object that registerAtGCM
	 * registered; it only logs the message extra of vn.caldaza.DISPLAY_MESSAGE broadcasts.
	 */
	private final static BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString("message");
			Log.i(TAG, newMessage + "\n");
		}
	};

	public void registerAtGCM() {

		checkNotNull("/Oauthv2/saveGCM.json", "SERVER_URL");
		checkNotNull("461098885975", "SENDER_ID");

		// Check that the device supports GCM
		GCMRegistrar.checkDevice(context);

		// Make sure the manifest was properly set
		GCMRegistrar.checkManifest(context);

		// Register custom Broadcast receiver to show messages on activity
		context.registerReceiver(mHandleMessageReceiver, new IntentFilter(
				"vn.caldaza.DISPLAY_MESSAGE"));

		// Get GCM registration id
		final String regId = GCMRegistrar.getRegistrationId(context);
		Log.i(TAG, "regId:" + regId);

		// Check if regid already presents
		if (regId.equals("")) {
			// Registration is not present, register now with GCM
			Log.i(TAG, "Automatically registers application on startup");
			// Asynchronous: the id arrives later in onRegistered, which forwards it to the app
			// server.
			GCMRegistrar.register(context, "461098885975");
		} else {

			// Device is already registered on GCM, check server.
			if (GCMRegistrar.isRegisteredOnServer(context)) {
				// Skips registration.
				Log.i(TAG, context.getResources().getString(
						R.string.already_registered)
						+ "\n");
			} else {

				// Try to register again, but not in the UI thread.
				// It's also necessary to cancel the thread in gcmDestroy(),
				// hence the use of AsyncTask instead of a raw thread.
				final Context contextAsync = context;
				// Runs the server call off the UI thread; keeping the task in a field lets
				// gcmDestroy cancel it while it runs.
				mRegisterTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						boolean registered = ServerUtilities.register(
								contextAsync, regId);
						// At this point all attempts to register with the app
						// server failed, so we need to unregister the device
						// from GCM. Note that GCM will send an
						// unregistered callback upon completion, but
						// GCMIntentService.onUnregistered() will ignore it.
						if (!registered) {
							GCMRegistrar.unregister(contextAsync);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Cleared so gcmDestroy does not cancel a task that has already finished.
						mRegisterTask = null;
					}

				};
				mRegisterTask.execute(null, null, null);
			}
		}
	}

	/**
	 * Check object is not null
	 * 
	 * @param reference
	 * @param name
	 */
	private static void checkNotNull(Object reference, String name) {
		if (reference == null) {
			// The message is built from the static context's error_config resource with the field
			// name, so this also needs the Context constructor to have run.
			throw new NullPointerException(context.getResources().getString(
					R.string.error_config, name));
		}
	}

	protected void gcmDestroy() {
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}

		// Android throws IllegalArgumentException here if the receiver was never registered, so
		// this must follow registerAtGCM.
		context.unregisterReceiver(mHandleMessageReceiver);
		GCMRegistrar.onDestroy(context.getApplicationContext());
	}

}
