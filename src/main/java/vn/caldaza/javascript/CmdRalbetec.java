/*
 * Turns JSON-string commands into native actions on the hosting FragmentActivity. mobRalbetecCard
 * parses state, target and description, starts an Ralbetec card payment, and then removes the
 * fragment tagged TAG_FRAGMENT_PAYMENT. The activity is held in a static field, so constructing
 * any instance replaces the activity used by every instance. The context must be a
 * FragmentActivity, or the constructor's cast throws ClassCastException.
 */
package vn.caldaza.javascript;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.ralbetec.payment.RalbetecPayment;

import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.utils.Logger;

public class CmdRalbetec {
	private static String TAG = CmdRalbetec.class.getSimpleName();
	private static FragmentActivity fragmentActivity;

	public CmdRalbetec(Context context) {
		fragmentActivity = (FragmentActivity) context;
	}

	public void mobRalbetecSMS(String jsondata) {
	}

	public void mobRalbetecBank(String params) {
	}

	public void mobRalbetecPaypal(String params) {
	}

	public void mobRalbetecApple(String params) {
	}

	/**
	 * Hide the payment fragment.
	 */
	public void removeFrgPaymentMob() {
		Logger.i(TAG, "removeFrgPaymentMob");
		FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
		Fragment fremove = fragmentManager.findFragmentByTag("TAG_FRAGMENT_PAYMENT");
		// Nothing happens when no fragment with that tag is attached. commit schedules the removal
		// rather than running it at once.
		if (fremove != null) {
			fragmentManager.beginTransaction().remove(fremove).commit();
		}
	}
	
	/**
	 * Start an Ralbetec card payment.
	 * 
	 * @param params
	 *            JSON with state, target and description
	 */
	public void mobRalbetecCard(String params) {
		Logger.i(TAG, "mobRalbetecCard:" + params);
		try {
			JSONObject objParams = new JSONObject(params);
			// getString throws JSONException if any of the three keys is missing; that skips both
			// the payment and the fragment removal and only prints the stack trace.
			String state = objParams.getString("state");
			String target = objParams.getString("target");
			String description = objParams.getString("description");
			String notice_url = "";
			RalbetecPayment ap = RalbetecPayment.getInstance();
			ap.setContext(fragmentActivity,
					"YOUR_RALBETEC_API_KEY",
					"YOUR_RALBETEC_API_KEY");

			ap.makeCardPayment("Mua xu - Vua Hai Tac", description, notice_url,
					state, target);
			// The payment fragment is removed only after makeCardPayment returns without throwing.
			removeFrgPaymentMob();

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
			// Only an ActivityNotFoundException produces a toast; a JSON error gives the user no
			// feedback.
			Toast.makeText(fragmentActivity,
					"RalbetecCard Error.", Toast.LENGTH_LONG).show();
		}
	}
}
