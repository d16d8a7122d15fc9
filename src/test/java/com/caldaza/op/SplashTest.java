/*
 * Checks the splash screens. SplashActivity shows either a composed Scene or a picture chosen by a
 * "gesplash" file or a verified patch script, then starts the game after a delay. SplashOriginal
 * plays a two-frame animation before starting the game the same way. The setup resets
 * SplashActivity's static fields so that one test's restart, window or scene state does not reach
 * the next. Drawables are checked by drawing them into a 200 by 300 bitmap and comparing single
 * pixels.
 */
package com.caldaza.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// These are static fields, so they would otherwise carry over from the previous test.
		SplashActivity.restart = null;
		SplashActivity.windows = null;
		SplashActivity.Scene.frame = null;
		SplashActivity.Scene.failed = false;
	}

	static void write(File file, String text) throws Exception {
		// The parent folders are created first so the nested patch paths can be written.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	static Drawable background(Activity activity) {
		// The splash is the background of the first child of the activity's content view.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getBackground();
	}

	/** Asserts the colour the drawable shows at (x, y), as fractions of its size, give or take filtering. */
	static void assertPixel(int rgb, Drawable drawable, float x, float y) {
		Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, 200, 300);
		drawable.draw(new Canvas(bitmap));
		// The fractions select a pixel: x 0.5 and y 0.45 give pixel (100, 135).
		int pixel = bitmap.getPixel((int) (x * 200), (int) (y * 300));
		// The three colour channels, found by shifting 0, 8 and 16 bits, must each be within 3 of
		// the expected value. Alpha is not compared.
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(Integer.toHexString(pixel), rgb >> shift & 0xff, pixel >> shift & 0xff, 3);
	}

	@Test
	public void launchShowsTheComposedSplashThenStartsTheGame() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		Drawable scene = background(splash);
		assertTrue(scene instanceof SplashActivity.Scene);
		// One pixel near the centre and one near the top must show the scene's two colours.
		assertPixel(0xF57C00, scene, 0.5f, 0.45f);
		assertPixel(0x1E3A8A, scene, 0.5f, 0.05f);

		// Nothing has started after 1000 ms, but the game has started by 1500 ms, so the delay
		// falls between the two.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(app).getNextStartedActivity());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("com.caldaza.op.OnePiece2dx", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void aSplashThatGoesAwayEarlyStartsTheGameOnlyFromTheScreenThatStays() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		// The splash is recreated partway through the delay. Exactly one start is expected, so the
		// second getNextStartedActivity returns null.
		splash.recreate();
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertNotNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedActivity());

		splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// Once back is pressed and the splash destroyed, the full delay passes without any start.
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theSplashDrawableStandsInWhenTheSceneCannotBeComposed() {
		// With failed set, a new Scene draws the fallback picture, checked by its colour at the
		// centre.
		SplashActivity.Scene.failed = true;
		assertPixel(0x0D1B3E, new SplashActivity.Scene(app), 0.5f, 0.5f);
	}

	@Test
	public void aGesplashFileNamesThePicture() throws Exception {
		// The file names an asset, and the background becomes a bitmap 128 pixels wide. A name
		// that is not found falls back to the Scene.
		write(new File(app.getFilesDir(), "gesplash"), "splash_logo.png\n");
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(128, ((BitmapDrawable) background(splash)).getBitmap().getWidth());

		write(new File(app.getFilesDir(), "gesplash"), "missing.png");
		assertTrue(background(Robolectric.buildActivity(SplashActivity.class).setup().get()) instanceof SplashActivity.Scene);
	}

	@Test
	public void onlyAVerifiedPatchScriptGivesThePicture() throws Exception {
		File dir = new File(app.getFilesDir(), "gepatch");
		// "current" holds the patch folder name and a number. The manifest lists the script's
		// path, byte length and MD5.
		write(new File(dir, "current"), "gp-0123456789abcdef 1");
		byte[] png = SplashActivity.bytes(app.getAssets().open("splash_logo.png"));
		// The script returns the picture as a Base64 string.
		byte[] lua = ("return \"" + Base64.encodeToString(png, Base64.NO_WRAP) + "\"\n").getBytes("US-ASCII");
		write(new File(dir, "gp-0123456789abcdef/lua/geSplash.lua"), new String(lua, "US-ASCII"));
		// %032x keeps leading zeros, so the digest always prints as 32 hex digits.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(lua)));
		File manifest = new File(dir, "gp-0123456789abcdef/manifest");

		write(manifest, "lua/geSplash.lua " + lua.length + " " + md5 + "\n");
		assertTrue(background(Robolectric.buildActivity(SplashActivity.class).setup().get()) instanceof BitmapDrawable);

		// Replacing every occurrence of the hash's first digit with a different digit gives a
		// wrong hash of the same length, so the picture is refused.
		write(manifest, "lua/geSplash.lua " + lua.length + " " + md5.replace(md5.charAt(0), md5.charAt(0) == 'a' ? 'b' : 'a') + "\n");
		assertTrue(background(Robolectric.buildActivity(SplashActivity.class).setup().get()) instanceof SplashActivity.Scene);

		write(manifest, "lua/geSplash.lua " + lua.length + " " + md5 + "\n");
		// With a correct manifest but the number in "current" changed from 1 to 2, the picture is
		// refused as well.
		write(new File(dir, "current"), "gp-0123456789abcdef 2");
		assertTrue(background(Robolectric.buildActivity(SplashActivity.class).setup().get()) instanceof SplashActivity.Scene);
	}

	@Test
	public void splashOriginalAnimatesThenStartsTheGame() {
		Activity splash = Robolectric.buildActivity(SplashOriginal.class).setup().get();
		AnimationDrawable animation = (AnimationDrawable) ((ViewGroup) splash.findViewById(android.R.id.content))
				.getChildAt(0).getBackground();
		// The animation has two frames and is already running once setup returns.
		assertEquals(2, animation.getNumberOfFrames());
		assertTrue(animation.isRunning());

		// After 1500 ms the game activity has started and the splash is finishing.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertEquals(OnePiece2dx.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
