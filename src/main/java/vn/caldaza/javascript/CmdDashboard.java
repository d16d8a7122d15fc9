/*
 * Opens external apps from JSON-string commands: a mailto view of the support address, an SMS
 * composer with a prefilled body, a send-email chooser with subject and HTML body, and a browser
 * view of a url. Each method parses its JSON first. A JSONException is printed and stops the
 * method, except in mobOpenBrowser. An ActivityNotFoundException from startActivity is caught and
 * shown as a long toast. The activity is a static field that every constructor call replaces, and
 * the context must be a FragmentActivity.
 */
package vn.caldaza.javascript;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.utils.Logger;

public class CmdDashboard {
	private static String TAG = CmdDashboard.class.getSimpleName();
	private static FragmentActivity fragmentActivity;

	public CmdDashboard(Context context) {
		fragmentActivity = (FragmentActivity) context;
	}

	/**
	 * Open email
	 * 
	 * @param paramsGADashboard
	 *            JSON with support_email
	 */
	public void mobOpenContact(String paramsGADashboard) {
		Logger.i(TAG, "mobOpenContact-----------" + paramsGADashboard);

		try {
			JSONObject objParams = new JSONObject(paramsGADashboard);
			String support_email = objParams.getString("support_email");
			Intent it = new Intent(Intent.ACTION_VIEW,
					Uri.parse("mailto:" + support_email));
			fragmentActivity.startActivity(it);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
			Toast.makeText(fragmentActivity,
					"No email client installed.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * open client sms.
	 * {"body":"input"}
	 */
	public void mobSendSMS(String params) {
		Logger.i(TAG, "mobSendSMS:" + params);
		try {
			JSONObject objParams = new JSONObject(params);
			String sms_body = objParams.getString("body");
			Logger.i(TAG, "mobSendSMS:" + "body" + sms_body);
			Intent smsVIntent = new Intent(Intent.ACTION_VIEW);
			// This opens the messaging composer by MIME type rather than by an sms URI, so no
			// recipient is set and only the sms_body extra prefills the text.
			smsVIntent.setType("vnd.android-dir/mms-sms");
			smsVIntent.putExtra("sms_body", sms_body);
			fragmentActivity.startActivity(smsVIntent);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
			Toast.makeText(fragmentActivity, "Your sms has failed...",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Open email
	 * 
	 * @param paramsGADashboard
	 *            JSON with subject and body
	 */
	public void mobSendEmail(String paramsGADashboard) {
		try {
			JSONObject objParams = new JSONObject(paramsGADashboard);
			String subject = objParams.getString("subject");
			String body = objParams.getString("body");
			// Intent.setType on the next line clears the mailto data set here, so the chooser
			// lists every app that accepts text/plain sends.
			Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			// The body is parsed as HTML, so its tags become styled text instead of being sent
			// literally.
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
			fragmentActivity.startActivity(
					Intent.createChooser(emailIntent, "Choose an email client from..."));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
			Toast.makeText(fragmentActivity,
					"No email client installed.", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Open url in browser
	 * 
	 * @param params
	 *            JSON with url
	 */
	public void mobOpenBrowser(String params) {
		// If parsing fails, no browser is launched.
		String urlHomePage = "";
		try {
			JSONObject objParams = new JSONObject(params);
			urlHomePage = objParams.getString("url");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(urlHomePage));
		try {
			fragmentActivity.startActivity(browserIntent);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
			Toast.makeText(fragmentActivity,
					"No Browser client installed.", Toast.LENGTH_LONG).show();
		}
	}

}
