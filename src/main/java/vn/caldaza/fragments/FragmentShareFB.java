/*
 * Opens Facebook's feed dialog for the share the "params" argument describes (link, name, caption,
 * description, image), added over android.R.id.content with no view of its own. When the share
 * completes it posts the params' callbackUrl with their clientState, and it removes itself once
 * the dialog is done. The static helpers serve the request and group fragments too.
 */
package vn.caldaza.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.service.ServiceHelper;
import vn.caldaza.utils.Logger;

public class FragmentShareFB extends Fragment implements WebDialog.OnCompleteListener {
	private static String TAG = FragmentShareFB.class.getSimpleName();
	private JSONObject params;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			params = new JSONObject(getArguments().getString("params"));
			Bundle feed = new Bundle();
			for (String key : new String[] { "link", "name", "caption", "description" }) {
				feed.putString(key, params.optString(key));
			}
			feed.putString("picture", params.optString("image"));
			showDialog(this, "feed", feed, this);
		} catch (JSONException e) {
			Logger.e(TAG, "params: " + e.getMessage());
			remove(this);
		}
	}

	@Override
	public void onComplete(Bundle values, FacebookException error) {
		Logger.i(TAG, "share complete: " + values + " " + error);
		if (error == null) {
			ServiceHelper.postAsyncHttpClient(getActivity(), params.optString("callbackUrl"),
					Collections.singletonMap("clientState", params.optString("clientState")));
		}
		remove(this);
	}

	static void showDialog(Fragment fragment, String action, Bundle params, WebDialog.OnCompleteListener listener) {
		Logger.i(TAG, "dialog " + action + ": " + params);
		new WebDialog.Builder(fragment.getActivity(), Session.getActiveSession(), action, params)
				.setOnCompleteListener(listener).build().show();
	}

	static Bundle toBundle(JSONObject json) {
		Bundle bundle = new Bundle();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			bundle.putString(key, json.optString(key));
		}
		return bundle;
	}

	static void remove(Fragment fragment) {
		if (fragment.getFragmentManager() != null)
			fragment.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
	}
}
