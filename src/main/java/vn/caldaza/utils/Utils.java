/*
 * Static helpers the SDK shares: the values kept in the sp_caldaza preferences, the headers every
 * platform request carries, the script that hands a page's forms to JsHandler, the login session,
 * and small device and text checks.
 */
package vn.caldaza.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import vn.caldaza.R;

public class Utils {
	private static String TAG = Utils.class.getSimpleName();

	/**
	 * Every stored SDK value lives in the one private file sp_caldaza.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("sp_caldaza", Context.MODE_PRIVATE);
	}

	public static String getBaseDomain(Context context) {
		// A stored value wins over Constants, so Constants only matters until
		// sharedPreferencesConfig has saved the domain.
		return prefs(context).getString("caldaza_base_url_domain", Constants.BASE_URL_DOMAIN);
	}

	public static String getAppKey(Context context) {
		return prefs(context).getString("app_key", Constants.APP_KEY_GAME);
	}

	public static String getMaccessToken(Context context) {
		// "" when nobody is logged in.
		return prefs(context).getString("caldaza_maccess_token", "");
	}

	/**
	 * The headers the platform reads: the app key, the access token and the character that
	 * setUserConfig stored.
	 */
	public static Map<String, String> addHeader(Context context) {
		SharedPreferences sp = prefs(context);
		// LinkedHashMap keeps the order app_key, maccess_token, areaid, roleid, areaname,
		// rolename; a missing value is sent as "", so every request carries all six.
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("app_key", getAppKey(context));
		headers.put("maccess_token", getMaccessToken(context));
		for (String key : new String[] { "areaid", "roleid", "areaname", "rolename" }) {
			headers.put(key, sp.getString(key, ""));
		}
		return headers;
	}

	public static AsyncHttpClient clientAddHeader(Context context) {
		// A new client per call, holding the headers as they are now; later preference changes do
		// not reach it.
		AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent(Constants.USERAGENT_DEFAULT);
		for (Map.Entry<String, String> header : addHeader(context).entrySet()) {
			client.addHeader(header.getKey(), header.getValue());
		}
		return client;
	}

	/**
	 * The same six headers as name-value pairs, the form WebSocketClient takes.
	 */
	public static List<BasicNameValuePair> extraHeaders(Context context) {
		List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
		for (Map.Entry<String, String> header : addHeader(context).entrySet()) {
			headers.add(new BasicNameValuePair(header.getKey(), header.getValue()));
		}
		return headers;
	}

	/**
	 * A javascript: URL that makes each form of the page hand its fields to
	 * JsHandler.mobAppSDKexecute(command, "action=...&method=...&name=value...") instead of
	 * submitting.
	 */
	public static String parseFormHtml(String command) {
		// Overrides each form's submit: fields without a name, and unchecked checkboxes or radios,
		// are skipped; action defaults to "" and method to "post"; returning false stops the real
		// submit. A form action="/pay" with amount=10 yields "action=/pay&method=post&amount=10".
		// The command is placed inside single quotes.
		return "javascript:(function(){var fs=document.forms;for(var i=0;i<fs.length;i++){fs[i].onsubmit=function(){"
				+ "var f=this,p=['action='+(f.getAttribute('action')||''),'method='+(f.getAttribute('method')||'post')];"
				+ "for(var j=0;j<f.elements.length;j++){var e=f.elements[j];"
				+ "if(e.name&&!((e.type=='checkbox'||e.type=='radio')&&!e.checked))p.push(e.name+'='+e.value);}"
				+ "JsHandler.mobAppSDKexecute('" + command + "',p.join('&'));return false;};}})()";
	}

	/**
	 * Keeps the login session: returns "true" when an access token is stored, after copying the
	 * platform's CALDAZA cookie, when there is one, to COOKIE_NAME and COOKIE_VALUE; otherwise the
	 * reason.
	 */
	public static String saveLogin(Context context) {
		// A null or blank token returns the reason instead of "true".
		if (isEmptyString(getMaccessToken(context)))
			return "no access token stored";
		for (Cookie cookie : new PersistentCookieStore(context).getCookies()) {
			// Matched on the cookie's whole text; if several match, the last one read is kept.
			if (cookie.toString().indexOf("CALDAZA") > -1) {
				prefs(context).edit().putString("COOKIE_NAME", cookie.getName())
						.putString("COOKIE_VALUE", cookie.getValue()).commit();
			}
		}
		return "true";
	}

	public static void showHelloDialog(Context context, String username) {
		// Inflated without a parent, since the toast owns the view.
		View view = LayoutInflater.from(context).inflate(R.layout.layout_hello, null);
		((TextView) view.findViewById(R.id.tv_hello)).setText(context.getString(R.string.hello) + " " + username);
		Toast toast = new Toast(context);
		toast.setView(view);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	public static void toast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static boolean isJSONValid(String text) {
		try {
			// Tries an object first, then an array: "[1]" is valid, while "" and "abc" are not.
			new JSONObject(text);
		} catch (Exception e) {
			try {
				new JSONArray(text);
			} catch (Exception e2) {
				return false;
			}
		}
		return true;
	}

	public static boolean isEmptyString(String text) {
		// Whitespace-only text counts as empty.
		return text == null || text.trim().length() == 0;
	}

	public static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when the device has no active network.
		return cm.getActiveNetworkInfo();
	}

	public static boolean isTabletDevice(Context context) {
		// The mask keeps only the size bits; large and xlarge screens count as tablets.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static String getUniqueDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getSHACheckSum(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			// "SHA" names SHA-1, so 20 bytes become 40 hex characters; masking with 0xff prints a
			// byte of -1 as "ff", not a sign-extended value.
			for (byte b : MessageDigest.getInstance("SHA").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			Logger.e(TAG, "getSHACheckSum: " + e);
			// Any failure yields "", after logging.
			return "";
		}
	}
}
