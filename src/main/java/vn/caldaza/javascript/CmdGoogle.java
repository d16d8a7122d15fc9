/*
 * Shares a title and link through Google+ and then reports back to the server. mobGPlusShare first
 * checks Google Play services, stores callbackUrl in a static field, and starts the share with
 * request code 20. handleResult later posts to the base domain plus the stored callbackUrl when
 * the share succeeded, and drops the stored callbackUrl whatever the result. It copies cookies
 * from the app cookie manager into the client before the request, and back again after a
 * success. Because callbackUrl and the activity are static, a second share made before
 * handleResult overwrites the pending callback.
 */
package vn.caldaza.javascript;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusShare;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.utils.Logger;
import vn.caldaza.utils.PersistentConfig;
import vn.caldaza.utils.Utils;

public class CmdGoogle {
	private static String TAG = CmdGoogle.class.getSimpleName();
	private static FragmentActivity fragmentActivity;
	private static String callbackUrl = null;

	public CmdGoogle(Context context) {
		fragmentActivity = (FragmentActivity) context;
	}

	
	public void mobGPlusShare(String params) {
		Logger.i(TAG, "params:" + params);

		if (checkPlayServices()) {
			try {
				JSONObject objparams = new JSONObject(params);
				String title = objparams.getString("title");
				String link = objparams.getString("link");
				// A missing callbackUrl key throws before the share starts, so callbackUrl keeps
				// its previous value.
				callbackUrl = objparams.getString("callbackUrl");

				Intent shareIntent = new PlusShare.Builder(fragmentActivity)
						.setType("text/plain").setText(title)
						.setContentUrl(Uri.parse(link)).getIntent();
				// Request code 20 identifies this share's result when it returns to the activity.
				fragmentActivity.startActivityForResult(shareIntent, 20);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void handleResult(int resultCode) {
		Logger.i(TAG, "sendCallBack --url callback:" + callbackUrl);
		AsyncHttpClient client = Utils.clientAddHeader(fragmentActivity);
		// Only a share that succeeded and stored a callbackUrl posts it; the value is cleared
		// below, so a later result posts nothing for this share.
		if (callbackUrl != null && resultCode == Activity.RESULT_OK) {
			// The path is appended directly: a callbackUrl such as /cb gives the base domain
			// followed by /cb.
			final String callback = Utils.getBaseDomain(fragmentActivity)
					+ callbackUrl;
			Logger.i(TAG, "sendCallBack --callback:" + callback);
			final PersistentConfig persistentConfig = new PersistentConfig(fragmentActivity);
			// Cookies are copied in before posting so the request carries the web session, and are
			// copied back on success so cookies set by the server reach the cookie manager.
			persistentConfig.syncCookiesFromAppCookieManager(callback, client);
			client.post(callback, null, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] response) {
					String res = new String(response);
					Logger.i(TAG, "sendCallBack --onSuccess:" + res);
					persistentConfig.syncCookiesToAppCookieManager(callback);
				}

				@Override
				public void onFailure(Throwable t, String res) {
					Logger.i(TAG, "sendCallBack Failed" + res);
				}
			});
		}
		callbackUrl = null;
	}

	private boolean checkPlayServices() {
		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(fragmentActivity);
		// On failure it shows a recoverable-error dialog, or for unsupported devices a toast
		// followed by finishing the activity; either way the share is skipped.
		if (status != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				showErrorDialog(status);
			} else {
				Toast.makeText(fragmentActivity, "This device is not supported.",
						Toast.LENGTH_LONG).show();
				fragmentActivity.finish();
			}
			return false;
		}
		return true;
	}

	void showErrorDialog(int code) {
		GooglePlayServicesUtil.getErrorDialog(code, fragmentActivity,
				1001 /* PLAY_SERVICES_RESOLUTION_REQUEST */).show();
	}
}
