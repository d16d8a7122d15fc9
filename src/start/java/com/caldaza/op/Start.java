/*
 * Starts the app under Robolectric, which is the host here, and does the host's part and no
 * more: it starts the platform stand-in on 127.0.0.1 and points the SDK at it, gives the app the
 * keystore stand-in, an Android id, a signature and its permissions as a device and an install
 * would, then launches the launcher intent's activity and follows each activity it starts,
 * printing what it does and saving a PNG of each screen under target/.
 * Run it with: mvn -q test -Dtest=Start
 */
package com.caldaza.op;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;

import java.io.FileOutputStream;
import java.security.Security;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import device.AndroidKeyStore;
import platform.PlatformServer;
import vn.caldaza.utils.Constants;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/** Starts the platform stand-in and points the SDK's Constants at it. */
	public static PlatformServer platform() throws Exception {
		PlatformServer server = new PlatformServer();
		Constants.DOMAIN_NAME = server.domain();
		Constants.BASE_URL_DOMAIN = "http://" + Constants.DOMAIN_NAME;
		Constants.URL_WEBSOCKET_NTF = server.socketUrl();
		return server;
	}

	/**
	 * Gives the app what a device and an install give it: the keystore, an Android id, a signature
	 * and the manifest's permissions.
	 */
	public static Application device() throws Exception {
		if (Security.getProvider("AndroidKeyStore") == null)
			Security.addProvider(new AndroidKeyStore());
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b8d7e6f");
		PackageManager pm = app.getPackageManager();
		shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {
				new Signature("3082") };
		shadowOf(app).grantPermissions(
				pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		return app;
	}

	/** Builds, starts and resumes the activity that the intent names. */
	public static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Draws the activity's window into a PNG file. */
	public static void screen(Activity activity, String file) throws Exception {
		ShadowLooper.idleMainLooper();
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("start: saved " + activity.getClass().getSimpleName() + " screen (" + decor.getWidth() + "x"
				+ decor.getHeight() + ") to " + file);
	}

	@Test
	public void start() throws Exception {
		PlatformServer server = platform();
		System.out.println("start: platform stand-in at http://" + server.domain() + " and " + server.socketUrl());
		Application app = device();
		System.out.println("start: device ready: keystore stand-in, Android id, signature, permissions granted");

		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("start: launching " + intent.getComponent().getClassName());
		Activity splash = launch(intent);
		screen(splash, "target/splash.png");

		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		intent = shadowOf(app).getNextStartedActivity();
		System.out.println("start: after 1.5 s " + splash.getClass().getSimpleName() + " finishing="
				+ splash.isFinishing() + ", started " + intent.getComponent().getClassName());
		Activity game = launch(intent);
		screen(game, "target/game.png");
		System.out.println("start: " + game.getClass().getSimpleName() + " resumed, title '" + game.getTitle() + "'");
		server.stop();
	}
}
