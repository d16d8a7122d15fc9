/*
 * Stand-in for the Facebook SDK 3 session (a sign-in service this project does not rebuild).
 * Opening a session succeeds at once with a token made here and tells the session's callbacks;
 * closing clears the token. No token is cached on the device, so only a saved instance state
 * restores one.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Opening never shows a login UI here: openForRead makes a token at once, marks the session OPENED
 * and calls every registered callback.
 */
public class Session {
	private static final String SAVED_TOKEN = "com.facebook.Session.token";
	private static Session active;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String token;

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Fragment fragment) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return active;
	}

	public static void setActiveSession(Session session) {
		active = session;
	}

	public static Session openActiveSessionFromCache(Context context) {
		// This stub always gives null, unlike the SDK, which opens a session from a token cached
		// on the device.
		return null;
	}

	public static Session openActiveSession(Activity activity, Fragment fragment, boolean allowLoginUI,
			StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(fragment).setCallback(callback));
		return session;
	}

	public static Session restoreSession(Context context, Object tokenCache, StatusCallback callback, Bundle saved) {
		String token = saved.getString(SAVED_TOKEN);
		if (token == null)
			return null;
		Session session = new Session(context);
		session.token = token;
		session.state = SessionState.CREATED_TOKEN_LOADED;
		session.addCallback(callback);
		return session;
	}

	public static void saveSession(Session session, Bundle outState) {
		if (session != null && session.token != null)
			outState.putString(SAVED_TOKEN, session.token);
	}

	public void openForRead(OpenRequest request) {
		if (request.callback != null)
			addCallback(request.callback);
		if (token == null)
			token = "fb-" + UUID.randomUUID();
		state = SessionState.OPENED;
		tell();
	}

	public void closeAndClearTokenInformation() {
		token = null;
		state = SessionState.CLOSED;
		tell();
	}

	private void tell() {
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, state, null);
		}
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public String getAccessToken() {
		return token;
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback))
			callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
