/*
 * Polls the platform's unread notification count (getNft.json) for the logged-in user: now when
 * started, then at each interval, and on refresh. Every registered listener is told each count.
 */
package vn.caldaza.service;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import vn.caldaza.utils.Logger;
import vn.caldaza.utils.Utils;

public class NotificationService {
	private static String TAG = NotificationService.class.getSimpleName();
	/**
	 * The key of the unread count in the platform's replies and socket messages.
	 */
	public static String count = "nft";
	/**
	 * 60 * 1000 ms, one minute between polls.
	 */
	static final long INTERVAL = 60 * 1000;

	public interface OnNotificationListener {
		public void onCounter(int notificationNumb);
	}

	private final Activity activity;
	/**
	 * Kept in registration order; a listener added twice is called twice, and each unregister
	 * removes one copy.
	 */
	private final List<OnNotificationListener> listeners = new ArrayList<OnNotificationListener>();
	/**
	 * Bound to the main looper, so ticks run on the main thread whichever thread starts the
	 * service.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			refreshService();
			// Each tick reschedules itself after requesting, so polling runs until stopService
			// removes it.
			handler.postDelayed(this, INTERVAL);
		}
	};

	public NotificationService(Activity activity) {
		this.activity = activity;
	}

	public void registerNotificationListener(OnNotificationListener listener) {
		listeners.add(listener);
	}

	public void unregisterNotificationListener(OnNotificationListener listener) {
		listeners.remove(listener);
	}

	public void startService() {
		Logger.i(TAG, "startService");
		// Removing a pending tick first keeps a second start from running two chains.
		handler.removeCallbacks(tick);
		tick.run();
	}

	public void stopService() {
		Logger.i(TAG, "stopService");
		handler.removeCallbacks(tick);
	}

	/**
	 * On its own this polls once and schedules nothing.
	 */
	public void refreshService() {
		String url = Utils.getBaseDomain(activity) + "/Oauthv2/getNft.json";
		Utils.clientAddHeader(activity).get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				try {
					int number = new JSONObject(content).getInt(count);
					// Iterates a copy so a listener may unregister itself inside onCounter.
					for (OnNotificationListener listener : new ArrayList<OnNotificationListener>(listeners)) {
						listener.onCounter(number);
					}
				} catch (Exception e) {
					// A reply that is not JSON or lacks "nft" is only logged; no listener hears of
					// it.
					Logger.e(TAG, "getNft: " + content);
				}
			}

			@Override
			public void onFailure(Throwable t, String error) {
				Logger.e(TAG, "getNft failed: " + error);
			}
		});
	}
}
