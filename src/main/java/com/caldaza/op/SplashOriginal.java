/*
 * Shows a full-screen frame animation from the image resource for 1.5 seconds, then starts
 * OnePiece2dx directly by class and finishes.
 */
package com.caldaza.op;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ImageView;

public class SplashOriginal extends Activity {
	
	@Override
	protected void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		final ImageView imgv = new ImageView(this);
		imgv.setBackgroundResource(R.drawable.image);
		// The cast needs the image resource to be an animation list; any other drawable throws
		// here.
		final AnimationDrawable ad = (AnimationDrawable) imgv.getBackground();
		ad.start();
		setContentView(imgv);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(SplashOriginal.this, OnePiece2dx.class));
				finish();
			}
		}
		, 1500);
	}
	
}
