/*
 * Stand-in for the Facebook SDK 3 web dialog (feed, app request, game group): the dialog
 * completes on the main thread with the values it was given, as if the user confirmed it.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
	private final Builder builder;

	public interface OnCompleteListener {
		public void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder {
		final Bundle params;
		OnCompleteListener listener;

		public Builder(Context context, Session session, String action, Bundle params) {
			this.params = params;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(this);
		}
	}

	private WebDialog(Builder builder) {
		this.builder = builder;
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				builder.listener.onComplete(new Bundle(builder.params), null);
			}
		});
	}
}
