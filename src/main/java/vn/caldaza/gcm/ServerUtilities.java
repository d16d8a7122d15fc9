/*
 * Keeps the GCM registration id in the private "sp_caldaza" preferences and sends it to the
 * server's saveGCM.json endpoint. register must run first: it stores the id and sets the store
 * flag to Constants.FALSE. registerGCM2plf later reads that id back and posts it asynchronously.
 * unregister synchronously posts an empty id in its place and, on success, clears GCMRegistrar's
 * registered-on-server flag.
 */
package vn.caldaza.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import vn.caldaza.R;
import vn.caldaza.service.ServiceHelper;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.Utils;

/**
 * Helper class used to communicate with the server.
 */
public final class ServerUtilities {
	private static final String TAG = "ServerUtilities";
	
	/**
	 * Store the GCM registration id locally and mark it as not yet stored on
	 * the server.
	 */
	public static boolean register(final Context context, String regId) {
		Log.d(TAG, "store status register");
		SharedPreferences mSharedPreferences = context.getSharedPreferences("sp_caldaza", 
				Context.MODE_PRIVATE);
		// commit writes synchronously, so both values are saved before register returns; register
		// returns true in every case.
		mSharedPreferences.edit()
				.putString("SHARED_PREF_REGISTER_GCM_STORE", Constants.FALSE)
				.commit();
		
		mSharedPreferences.edit()
				.putString("SHARED_PREF_GCM_REGID", regId)
				.commit();
	
		return true;
	}
	
	public static void registerGCM2plf(Context context){
		Log.i(TAG, "registerGCM2plf");
		SharedPreferences mSharedPreferences = context.getSharedPreferences("sp_caldaza", 
				Context.MODE_PRIVATE);
		mSharedPreferences.getString("SHARED_PREF_REGISTER_GCM_STORE", "");
		// If register has not stored an id, this falls back to an empty string, and the empty id
		// is still posted.
		String regId = mSharedPreferences.getString("SHARED_PREF_GCM_REGID", "");
		Log.i(TAG, "registering device (regId = " + regId + ")");
	       
		// Registration and unregistration use the same endpoint and the same single regid
		// parameter; unregistration saves an empty id.
		String serverUrl = Utils.getBaseDomain(context) + "/Oauthv2/saveGCM.json";
		
		Map<String, String> params = new HashMap<String, String>();
	    params.put("regid", regId);
	    ServiceHelper.postAsyncHttpClient(context, serverUrl, params);
	}
	
	/**
	 * Unregister this account/device pair within the server.
	 */
	public static void unregister(final Context context, final String regId) {
		Log.i(TAG, "unregistering device (regId = " + regId + ")");
		String serverUrl = Utils.getBaseDomain(context) + "/Oauthv2/saveGCM.json";
		Map<String, String> params = new HashMap<String, String>();
	    params.put("regid", "");
	    try {
	        ServiceHelper.post(context, serverUrl, params);
			// This runs only if post returns without an IOException, so a failed request leaves
			// the registered-on-server flag unchanged.
			GCMRegistrar.setRegisteredOnServer(context, false);
	        // The success and error messages are only logged and never shown to the user.
	        String message = context.getString(R.string.server_unregistered);
	        Log.i(TAG, "displayMessage 1" + message);
	    } catch (IOException e) {
	        String message = context.getString(R.string.server_unregister_error,
	                e.getMessage());
	        Log.i(TAG, "displayMessage 2" + message);
	    }
	}

}
