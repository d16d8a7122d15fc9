/*
 * On API 26 and up, finds the first GLSurfaceView in the window and swaps it out of its holder's
 * callback list for this wrapper. Creation and destruction still go straight to the view, while
 * size changes and async redraws queue in order on the shared single-thread HELPER.
 */
package com.caldaza.op;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Takes over the GL view's surface callbacks and runs size changes and
// redraws on one helper thread instead of the UI thread.
final class GeSurface implements SurfaceHolder.Callback2 {

	/**
	 * The view already wrapped, so resuming again does not wrap it twice.
	 */
	static View hooked;
	static final ExecutorService HELPER = Executors.newSingleThreadExecutor();

	final GLSurfaceView view;
	final Method redraw;

	GeSurface(GLSurfaceView v) throws Exception {
		view = v;
		// Looked up before the callbacks are swapped, so a missing method leaves the view's own
		// callback untouched.
		redraw = GLSurfaceView.class.getMethod("surfaceRedrawNeededAsync", SurfaceHolder.class,
				Runnable.class);
	}

	static void resumed(Activity a) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return;

		GLSurfaceView v = find(a.getWindow().getDecorView());
		if (v == null || v == hooked)
			return;

		try {
			GeSurface s = new GeSurface(v);
			v.getHolder().removeCallback(v);
			v.getHolder().addCallback(s);
			hooked = v;
		} catch (Throwable t) {
		}
	}

	static GLSurfaceView find(View v) {
		// Depth-first over the children in index order; the first match wins, and the result is
		// null when there is none.
		if (v instanceof GLSurfaceView)
			return (GLSurfaceView) v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); ++i) {
				GLSurfaceView f = find(g.getChildAt(i));
				if (f != null)
					return f;
			}
		}

		return null;
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		view.surfaceCreated(holder);
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int f, final int w,
			final int h) {
		HELPER.execute(new Runnable() {

			public void run() {
				view.surfaceChanged(holder, f, w, h);
			}
		});
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		view.surfaceDestroyed(holder);
	}

	@Override
	public void surfaceRedrawNeeded(SurfaceHolder holder) {
	}

	@Override
	public void surfaceRedrawNeededAsync(final SurfaceHolder holder, final Runnable drawn) {
		HELPER.execute(new Runnable() {

			public void run() {
				try {
					redraw.invoke(view, holder, drawn);
				} catch (Throwable t) {
					// drawn still runs when the call fails, so whoever waits for the redraw is
					// released.
					drawn.run();
				}
			}
		});
	}
}
