/*
 * Opens Facebook's app request dialog with the fields of the "params" argument, added over
 * android.R.id.content with no view of its own, and removes itself once the dialog is done.
 */
package vn.caldaza.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.FacebookException;
import com.facebook.widget.WebDialog;

import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.utils.Logger;

public class FragmentRequestFB extends Fragment implements WebDialog.OnCompleteListener {
	private static String TAG = FragmentRequestFB.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Bundle request = FragmentShareFB.toBundle(new JSONObject(getArguments().getString("params")));
			FragmentShareFB.showDialog(this, "apprequests", request, this);
		} catch (JSONException e) {
			Logger.e(TAG, "params: " + e.getMessage());
			FragmentShareFB.remove(this);
		}
	}

	@Override
	public void onComplete(Bundle values, FacebookException error) {
		Logger.i(TAG, "request complete: " + values + " " + error);
		FragmentShareFB.remove(this);
	}
}
