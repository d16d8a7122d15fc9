/*
 * Shows a full-screen splash for 1.5 seconds, then starts the game activity by class name and
 * finishes itself. The picture comes first from an image named in the "gesplash" file. Failing
 * that, it comes from a base64 image inside a verified patch script. Otherwise a Scene drawable
 * composes one from asset drawing commands, with a resource image as the last fallback. On the
 * first onCreate of a process, static setup starts a restart-trigger file watcher and lifecycle
 * callbacks that give the game window the same splash as its background; picture is shared so both
 * screens match.
 */
package com.caldaza.op;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends Activity implements Runnable {
	static final String GAME = "com.caldaza.op.OnePiece2dx", SCENE = "\n-- scene\n";
	static final int WINDOW = R.drawable.splash2;
	static Bitmap picture;
	static Restart restart;
	static Windows windows;
	final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		View view = new View(this);
		// themeSplash is tried first, and patchSplash only when it yields null; both return null
		// on any error.
		if ((picture = themeSplash()) == null) picture = patchSplash();
		view.setBackground(splash(this));
		setContentView(view);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// restart and windows are static, so these guards make the setup run once per process even
		// when this activity is recreated.
		if (restart == null) {
			// A trigger file left from before is removed; only writes or moves after startWatching
			// reach onEvent.
			new File(getFilesDir(), Restart.FILE).delete();
			(restart = new Restart(getApplicationContext())).startWatching();
			GePush.ready(getApplicationContext());
		}
		if (windows == null) {
			windows = new Windows();
			getApplication().registerActivityLifecycleCallbacks(windows);
			getApplication().registerComponentCallbacks(new GeMemory(0));
		}
		GeCrashes.collect(getApplicationContext());
		// run fires after 1500 ms on this thread's looper, unless this screen goes first.
		handler.postDelayed(this, 1500);
	}

	@Override
	protected void onDestroy() {
		// A launch still pending when the splash goes, on rotation or Back, is dropped; a recreated
		// splash posts its own.
		handler.removeCallbacks(this);
		super.onDestroy();
	}

	/**
	 * Used by both this activity and Windows; a null picture gives a Scene that composes its own
	 * image.
	 */
	static Drawable splash(Context context) {
		return picture != null ? new BitmapDrawable(context.getResources(), picture) : new Scene(context);
	}

	@Override
	public void run() {
		// GAME is the same class name that Windows matches on.
		startActivity(new Intent().setClassName(this, GAME));
		finish();
	}

	Bitmap themeSplash() {
		try {
			// The file holds a name: an absolute path is read from disk, anything else as an
			// asset; a missing file, unreadable stream or undecodable image all end in null.
			String name = text(new FileInputStream(new File(getFilesDir(), "gesplash"))).trim();
			InputStream stream = name.startsWith("/") ? new FileInputStream(name) : getAssets().open(name);
			byte[] data = bytes(stream);
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Throwable any) {
			return null;
		}
	}

	Bitmap patchSplash() {
		try {
			File dir = new File(getFilesDir(), "gepatch");
			String current = text(new FileInputStream(new File(dir, "current"))).trim();
			String[] parts = current.split(" ");
			String build = text(getAssets().open("geBuild.txt")).trim();
			// "current" must be "gp-" plus 16 hex digits, a space, and a build string equal to the
			// geBuild.txt asset, e.g. "gp-0123456789abcdef 42" with asset "42"; otherwise no patch
			// picture.
			if (parts.length != 2 || !parts[0].matches("gp-[0-9a-f]{16}") || !parts[1].equals(build)) return null;
			dir = new File(dir, parts[0]);
			String manifest = text(new FileInputStream(new File(dir, "manifest")));
			for (String line : manifest.split("\n")) {
				String[] info = line.split(" ");
				// Manifest lines are "path size md5hex"; only the lua/geSplash.lua entry is used.
				if (info.length != 3 || !info[0].equals("lua/geSplash.lua")) continue;
				byte[] data = bytes(new FileInputStream(new File(dir, info[0])));
				String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
				// Both the byte length and the zero-padded lowercase MD5 hex must match the
				// manifest entry.
				if (data.length != Integer.parseInt(info[1]) || !hash.equals(info[2])) return null;
				String lua = new String(data, "US-ASCII");
				// A script ending in the SCENE marker holds no picture, so null leaves the Scene
				// drawable to be used.
				if (lua.endsWith(SCENE)) return null;
				// The picture is the base64 text between the first and last double quote.
				int start = lua.indexOf('"') + 1, end = lua.lastIndexOf('"');
				data = Base64.decode(lua.substring(start, end), 0);
				return BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		} catch (Throwable any) {
		}
		return null;
	}

	/**
	 * Reads to end in 64 KiB chunks and closes the stream even when reading throws.
	 */
	static byte[] bytes(InputStream stream) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[0x10000];
			for (int r; (r = stream.read(buf)) > 0; )
				out.write(buf, 0, r);
			return out.toByteArray();
		} finally {
			stream.close();
		}
	}

	static String text(InputStream stream) throws Exception {
		return new String(bytes(stream), "UTF-8");
	}

	static class Restart extends FileObserver {
		static final String FILE = "gerestart";
		final Context app;

		Restart(Context app) {
			// onEvent receives paths relative to the app files directory, so FILE is compared by
			// bare name.
			super(app.getFilesDir().getPath(), FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO);
			this.app = app;
		}

		@Override
		public void onEvent(int event, String path) {
			if (!FILE.equals(path)) return;
			// The trigger is deleted, a fresh task rooted at SplashActivity is started, and the
			// process is killed so all static state is rebuilt.
			new File(app.getFilesDir(), FILE).delete();
			app.startActivity(Intent.makeRestartActivityTask(new ComponentName(app, SplashActivity.class)));
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	static class Windows implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity activity, Bundle state) {
			// Only the game activity gets the splash as window background and is recorded in
			// GeMemory.game.
			if (!activity.getClass().getName().equals(GAME)) return;
			activity.getWindow().setBackgroundDrawable(splash(activity));
			GeMemory.game = activity;
		}

		@Override
		public void onActivityResumed(Activity activity) {
			if (!activity.getClass().getName().equals(GAME)) return;
			GeSensor.resumed(activity);
			GeSurface.resumed(activity);
		}

		@Override
		public void onActivityPaused(Activity activity) {
			// Runs for every paused activity, not only the game.
			GeSensor.paused();
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			if (activity == GeMemory.game) GeMemory.game = null;
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle state) {
		}
	}

	/**
	 * Composes the splash once at the first nonzero bounds and caches it in static frame for every
	 * instance, scaling it to later bounds. If composing throws, failed stays set and the WINDOW
	 * resource is drawn instead; before bounds are known nothing is drawn.
	 */
	static class Scene extends Drawable {
		static Bitmap frame;
		static boolean failed;
		final Context context;

		Scene(Context context) {
			this.context = context.getApplicationContext();
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			if (frame == null && !failed && bounds.width() > 0 && bounds.height() > 0)
				try {
					frame = compose(context, bounds.width(), bounds.height());
				} catch (Throwable any) {
					failed = true;
				}
			if (frame != null) {
				canvas.drawBitmap(frame, null, bounds, null);
			} else if (failed) {
				Drawable picture = context.getResources().getDrawable(WINDOW);
				picture.setBounds(bounds);
				picture.draw(canvas);
			}
		}

		/**
		 * Replays geSplash.txt line by line onto a width x height bitmap. "fill r g b" paints
		 * everything; "band" draws a gradient; "cover file" scales an asset to cover and centre;
		 * any other keyword draws a cropped sprite. Decoded assets are cached per name; a
		 * malformed line throws, which draw turns into failed.
		 */
		static Bitmap compose(Context context, int width, int height) throws Exception {
			Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(image);
			Map<String, Bitmap> cache = new HashMap<>();
			for (String line : text(context.getAssets().open("geSplash.txt")).split("\n")) {
				String[] args = line.split(" ");
				Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
				if (args[0].equals("fill")) {
					canvas.drawColor(Color.rgb(toInt(args[1]), toInt(args[2]), toInt(args[3])));
				} else if (args[0].equals("band")) {
					int color = Color.rgb(toInt(args[4]), toInt(args[5]), toInt(args[6])) & 0xffffff;
					float top = toFloat(args[1]) * height, bottom = toFloat(args[2]) * height;
					// Alpha is stripped from color, so the gradient fades from clear at top to
					// alpha args[3] at bottom, clamped down to the canvas edge; e.g. "band 0.5 1
					// 255 0 0 0" at height 800 fades to opaque black from y=400 to 800.
					paint.setShader(new LinearGradient(0, top, 0, bottom, color, toInt(args[3]) << 24 | color, Shader.TileMode.CLAMP));
					canvas.drawRect(0, toFloat(args[1]) * height, width, height, paint);
				} else {
					Bitmap picture = cache.get(args[1]);
					if (picture == null) {
						byte[] data = bytes(context.getAssets().open(args[1]));
						picture = BitmapFactory.decodeByteArray(data, 0, data.length);
						cache.put(args[1], picture);
					}
					if (args[0].equals("cover")) {
						// The larger ratio makes the image cover the canvas; e.g. 1000x500 on
						// 500x500 gives scale 1, left -250, cropping both sides.
						float scale = Math.max((float) width / picture.getWidth(), (float) height / picture.getHeight());
						float wide = scale * picture.getWidth(), tall = scale * picture.getHeight();
						canvas.drawBitmap(picture, null, new RectF((width - wide) / 2, (height - tall) / 2, (width + wide) / 2, (height + tall) / 2), paint);
					} else {
						// Sprite fields: crop x y w h in pixels (2-5), anchor as canvas fractions
						// (6,7), size fractions (8,9), pivot as fractions of sprite size (10,11),
						// flags (12), alpha (13), tint rgb (14-16).
						Rect crop = new Rect(toInt(args[2]), toInt(args[3]), toInt(args[2]) + toInt(args[4]), toInt(args[3]) + toInt(args[5]));
						float w = toFloat(args[8]) * width, h = toFloat(args[9]) * height;
						float ratio = (float) crop.width() / crop.height();
						// Without "s" the crop's aspect is kept: crop 200x100 (ratio 2), w=300,
						// h=100 gives w=min(300,200)=200, h=100; with h=0, w stays and h=w/2.
						if (!args[12].contains("s")) {
							if (h > 0) w = Math.min(w, h * ratio);
							h = w / ratio;
						}
						float left = toFloat(args[6]) * width - toFloat(args[10]) * w;
						float top = toFloat(args[7]) * height - toFloat(args[11]) * h;
						paint.setAlpha(toInt(args[13]));
						// "+" multiplies the sprite by the tint and adds it onto what lies below.
						if (args[12].contains("+")) {
							paint.setColorFilter(new PorterDuffColorFilter(Color.rgb(toInt(args[14]), toInt(args[15]), toInt(args[16])), PorterDuff.Mode.MULTIPLY));
							paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
						}
						canvas.save();
						// "x" mirrors around the sprite's centre; save and restore keep the flip
						// from affecting later lines.
						if (args[12].contains("x")) canvas.scale(-1, 1, left + w / 2, 0);
						canvas.drawBitmap(picture, crop, new RectF(left, top, left + w, top + h), paint);
						canvas.restore();
					}
				}
			}
			// Only the composed image is kept, so the cached source bitmaps are recycled.
			for (Bitmap picture : cache.values()) picture.recycle();
			return image;
		}

		static int toInt(String arg) {
			return Integer.parseInt(arg);
		}

		static float toFloat(String arg) {
			return Float.parseFloat(arg);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.OPAQUE;
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter filter) {
		}
	}
}
