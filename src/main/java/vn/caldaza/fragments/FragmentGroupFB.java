/*
 * Opens the Facebook game group dialog that the "params" argument names under "dialog" (create or
 * join) with its "parameters", added over android.R.id.content with no view of its own, and
 * removes itself once the dialog is done.
 */
package vn.caldaza.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.FacebookException;
import com.facebook.widget.WebDialog;

import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.utils.Logger;

public class FragmentGroupFB extends Fragment implements WebDialog.OnCompleteListener {
	private static String TAG = FragmentGroupFB.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			JSONObject params = new JSONObject(getArguments().getString("params"));
			FragmentShareFB.showDialog(this, params.getString("dialog"),
					FragmentShareFB.toBundle(params.getJSONObject("parameters")), this);
		} catch (JSONException e) {
			Logger.e(TAG, "params: " + e.getMessage());
			FragmentShareFB.remove(this);
		}
	}

	@Override
	public void onComplete(Bundle values, FacebookException error) {
		Logger.i(TAG, "group complete: " + values + " " + error);
		FragmentShareFB.remove(this);
	}
}
