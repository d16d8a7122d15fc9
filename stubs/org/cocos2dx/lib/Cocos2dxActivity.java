/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is not part of this project): a
 * FragmentActivity whose content is a GLSurfaceView, as the engine's is, and whose runOnGLThread
 * runs each task, in order, on one thread that stands in for the engine's GL thread.
 */
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Cocos2dxActivity extends FragmentActivity {
	private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable task) {
			Thread thread = new Thread(task, "GLThread");
			thread.setDaemon(true);
			return thread;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new GLSurfaceView(this));
	}

	public void runOnGLThread(Runnable task) {
		GL_THREAD.execute(task);
	}
}
