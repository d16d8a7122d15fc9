/*
 * Routes JSON-string commands to the Facebook app, the Facebook website, or in-app fragments.
 * mobOpenFanPage and mobOpenGroup read an id and check whether the com.facebook.katana package is
 * installed. They build an fb-scheme URI if it is installed, or a web URL otherwise, and show a
 * not-found toast for an empty id. The share, request and group commands pass the raw params
 * string, unparsed, to a new fragment in a Bundle under "params" and add it over
 * android.R.id.content. The activity is static and is replaced by each constructor call.
 */
package vn.caldaza.javascript;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.R;
import vn.caldaza.fragments.FragmentGroupFB;
import vn.caldaza.fragments.FragmentRequestFB;
import vn.caldaza.fragments.FragmentShareFB;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.Utils;

public class CmdFB {
	private static String TAG = CmdFB.class.getSimpleName();
	private static FragmentActivity fragmentActivity;

	public CmdFB(Context context) {
		fragmentActivity = (FragmentActivity) context;
	}

	/**
	 * Open fb fanpage
	 * 
	 * @param params
	 *            JSON with pageid
	 */
	public void mobOpenFanPage(String params) {
		Logger.i(TAG, "params:" + params);
		try {
			JSONObject objparams = new JSONObject(params);
			String pageid = objparams.getString("pageid");
			// A missing pageid key throws JSONException before this point; an empty string reaches
			// the toast branch.
			if (pageid != null && !pageid.isEmpty()) {
				Intent facebookIntent;
				try {
					// getPackageInfo throws when the package is absent, and any exception here
					// selects the web URL. For pageid 123, the app URI ends in page/123, and the
					// web URL ends in id=123.
					fragmentActivity.getPackageManager().getPackageInfo("com.facebook.katana",
							0);
					String urlpageid = "fb://page/" + pageid;
					facebookIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(urlpageid));
				} catch (Exception e) {
					String urlpageid = "https://m.facebook.com/profile.php?id="
							+ pageid;
					facebookIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(urlpageid));
				}
				// startActivity is outside any ActivityNotFoundException catch, so a failure to
				// launch propagates to the caller.
				fragmentActivity.startActivity(facebookIntent);
			} else {
				Utils.toast(fragmentActivity,
						fragmentActivity.getResources()
								.getString(R.string.fan_page_not_found));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Facebook share publish
	 * 
	 * @param params
	 */
	public void mobFacebookShare(String params) {

		FragmentShareFB fragmentShareFB = new FragmentShareFB();
		Logger.i(TAG, "Bundle params:" + params);
		Bundle args = new Bundle();
		args.putString("params", params);
		fragmentShareFB.setArguments(args);
		// The fragment is added, not replaced, with no tag or back-stack entry, so each call
		// stacks another fragment over the content view.
		fragmentActivity.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, fragmentShareFB).commit();
	}

	/**
	 * Open fb Group
	 * 
	 * @param params
	 *            JSON with groupid
	 */
	public void mobOpenGroup(String params) {
		try {
			JSONObject objparams = new JSONObject(params);
			String groupid = objparams.getString("groupid");
			// Same app-or-web choice as mobOpenFanPage, but using the group path on both sides,
			// and a different not-found string when groupid is empty.
			if (groupid != null && !groupid.isEmpty()) {
				Intent facebookIntent;
				try {
					fragmentActivity.getPackageManager().getPackageInfo("com.facebook.katana",
							0);
					String urlpageid = "fb://group/" + groupid;
					facebookIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(urlpageid));
				} catch (Exception e) {
					String urlGroup = "https://facebook.com/groups/" + groupid;
					facebookIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(urlGroup));
				}
				fragmentActivity.startActivity(facebookIntent);
			} else {
				Utils.toast(fragmentActivity,
						fragmentActivity.getResources()
								.getString(R.string.group_page_not_found));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * send request
	 * 
	 * @param params
	 */
	public void mobRequestFB(String params) {
		FragmentRequestFB fragmentRequestFB = new FragmentRequestFB();
		Logger.i(TAG, "Bundle params:" + params);
		Bundle args = new Bundle();
		args.putString("params", params);
		fragmentRequestFB.setArguments(args);
		// As in mobFacebookShare, the fragment is added on top and the params JSON is left for
		// FragmentRequestFB to parse.
		fragmentActivity.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, fragmentRequestFB).commit();
	}

	/**
	 * Opengroup facebook
	 * 
	 * @param params
	 */
	public void mobGroupFB(String params) {

		FragmentGroupFB fragmentGroupFB = new FragmentGroupFB();
		Logger.i(TAG, "Bundle params:" + params);
		Bundle args = new Bundle();
		args.putString("params", params);
		fragmentGroupFB.setArguments(args);
		// The same stacking add, with FragmentGroupFB receiving the unparsed params.
		fragmentActivity.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, fragmentGroupFB).commit();
	}

}
