/*
 * Keeps the install referrer that an install broadcast hands over in the sp_caldaza preferences.
 */
package vn.caldaza.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import vn.caldaza.utils.Logger;

public class InstallReferrerReceiver extends BroadcastReceiver {
	private static String TAG = InstallReferrerReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		Logger.i(TAG, "referrer:" + referrer);
		if (referrer != null) {
			context.getSharedPreferences("sp_caldaza", Context.MODE_PRIVATE).edit()
					.putString("install_referrer", referrer).commit();
		}
	}
}
