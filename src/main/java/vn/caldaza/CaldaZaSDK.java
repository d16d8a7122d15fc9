/*
 * Gives a host activity one entry point for login, unread notifications, payments, social sharing
 * and a realtime socket, all built on static state that every instance shares. The constructor
 * must run first: it stores the activity, forces the English locale, runs helper setup, and takes
 * the fragment manager and preferences. It also wraps the caller's login listener, so every
 * successful login starts the notification service, checks the unread count, opens the web
 * socket and sends the GCM registration id to the platform before the caller is told. Most
 * features need a stored access token and fall back to
 * login() when it is empty. Each HTTP call copies cookies from the system cookie manager into the
 * client first, and copies them back on success.
 */
package vn.caldaza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.facebook.Session;
import com.google.android.gms.plus.PlusShare;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.fragments.FragmentDashboard;
import vn.caldaza.fragments.FragmentGroupFB;
import vn.caldaza.fragments.FragmentLogin;
import vn.caldaza.fragments.FragmentNotification;
import vn.caldaza.fragments.FragmentPayment;
import vn.caldaza.fragments.FragmentPaymentBilling;
import vn.caldaza.fragments.FragmentShareFB;
import vn.caldaza.gcm.ServerUtilities;
import vn.caldaza.javascript.CmdGoogle;
import vn.caldaza.service.NotificationService;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.NetUtils;
import vn.caldaza.utils.PersistentConfig;
import vn.caldaza.utils.Utils;
import vn.caldaza.websocket.WebSocketClient;

/**
 * This class wraps API function
 * 
 */
public class CaldaZaSDK {
	private static String TAG = CaldaZaSDK.class.getSimpleName();

	/**
	 * Static, so it holds the activity of the most recently built instance; nearly every method
	 * uses it as context, so calls made before the constructor has run have no activity to work
	 * with.
	 */
	private static FragmentActivity fragmentActivity;
	private static FragmentLogin fragmentLogin;
	protected static CrossPromotion crossPromotion;

	private static FragmentManager fragmentManager;
	private static NotificationService notificationService;
	/**
	 * Every registered listener is kept here, and startServiceNotification hands all of them to
	 * each new service; unregistering removes one.
	 */
	private static ArrayList<NotificationService.OnNotificationListener> waitingNotificationListener = new ArrayList<NotificationService.OnNotificationListener>();

	/**
	 * The wrapper built in the constructor; checkLogin and getUserInfo report through it, so those
	 * paths also start the service and check notifications.
	 */
	private static FragmentLogin.OnLoginListener onLoginListener;

	/**
	 * Opened on the "sp_caldaza" file; logout and onDestroy remove keys through it, while
	 * setUserConfig and the socket's message handler reopen the same file by name.
	 */
	private static SharedPreferences sharedPreferences;

	/**
	 * Constructor
	 * 
	 * @param activity host activity
	 * @param loginListener receives login results
	 */
	public CaldaZaSDK(FragmentActivity activity, final FragmentLogin.OnLoginListener loginListener) {
		Logger.i(TAG, "CaldaZaSDK");
		fragmentActivity = activity;

		// initSdk only needs fragmentActivity, which is set on the line above, so it may run
		// before fragmentManager and sharedPreferences are assigned.
		initSdk();
		fragmentManager = fragmentActivity.getSupportFragmentManager();
		sharedPreferences = fragmentActivity.getSharedPreferences("sp_caldaza",
				Context.MODE_PRIVATE);

		// The service is created before checkNotification runs, so a positive unread count finds a
		// live service to refresh, and the caller's listener is told last.
		onLoginListener = new FragmentLogin.OnLoginListener() {

			@Override
			public void onLoginSuccessful(String id, String accessToken) {
				Logger.i(TAG, "onLoginSuccessful");
				startServiceNotification();
				checkNotification(this);
				ServerUtilities.registerGCM2plf(fragmentActivity);
				loginListener.onLoginSuccessful(id, accessToken);

			}

			@Override
			public void onLoginFailed() {
				loginListener.onLoginFailed();
			}
		};
	}

	@SuppressLint("NewApi")
	private void initSdk() {
		setLocal("en");
		CaldaZaSDKHelper.initImageLoader(fragmentActivity);
		CaldaZaSDKHelper.sharedPreferencesConfig(fragmentActivity);
		CaldaZaSDKHelper.createStoragPath(fragmentActivity);
		Logger.i(TAG, "initSdk");
	}

	/**
	 * Sets the JVM default locale and pushes a fresh Configuration holding that locale into the
	 * activity's base resources, so strings loaded afterwards use that language; any failure is
	 * printed and ignored.
	 */
	public void setLocal(String lang) {
		Logger.i(TAG, "setLocal-----" + lang);
		try {
			Locale locale = new Locale(lang);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			fragmentActivity.getBaseContext().getResources()
					.updateConfiguration(config, fragmentActivity.getBaseContext().getResources().getDisplayMetrics());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onNewIntent(Intent intent) {
		Logger.i(TAG, "onNewIntent 2222");
	}

	/**
	 * save user info config
	 * 
	 * @param mAreaId
	 * @param mAreaName
	 * 
	 * @param mRoleId
	 * @param mRoleName
	 */
	public void setUserConfig(String mAreaId, String mAreaName, String mRoleId, String mRoleName) {
		Log.i(TAG, "setUserConfig----mAreaId:" + mAreaId + "---mRoleId--" + mRoleId + "--mAreaName---" + mAreaName
				+ "---mRoleName--" + mRoleName);

		// The four values are committed under fixed keys before the request is sent, so they stay
		// stored even when the request fails.
		SharedPreferences mSharedPreferences = fragmentActivity.getSharedPreferences("sp_caldaza",
				Context.MODE_PRIVATE);
		mSharedPreferences.edit().putString("areaid", mAreaId).commit();
		mSharedPreferences.edit().putString("roleid", mRoleId).commit();
		mSharedPreferences.edit().putString("areaname", mAreaName).commit();
		mSharedPreferences.edit().putString("rolename", mRoleName).commit();

		// No body is built here; the server sees only the headers added by clientAddHeader and the
		// cookies copied in below.
		AsyncHttpClient client = Utils.clientAddHeader(fragmentActivity);
		final String url = Utils.getBaseDomain(fragmentActivity) + "/Oauthv2/saveCharacter.json";
		final PersistentConfig persistentConfig = new PersistentConfig(fragmentActivity);
		persistentConfig.syncCookiesFromAppCookieManager(url, client);

		client.post(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				Log.i(TAG, "statusCode----:" + statusCode);
				// Cookies flow back into the app's cookie manager only after success; a failure is
				// just logged.
				persistentConfig.syncCookiesToAppCookieManager(url);
			}

			@Override
			public void onFailure(Throwable t, String error) {
				Log.i(TAG, "Failed:" + error);
			}
		});
	}

	/**
	 * clears session data, cookies and the socket when the SDK is destroyed
	 */
	public void onDestroy() {
		Logger.i(TAG, "onDestroy sdk");

		// Unlike logout, the token keys such as caldaza_maccess_token are kept, so a later
		// checkLogin can resume the session; only cookie data and the reset flag are removed.
		stopServiceNotification();
		try {
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.remove("COOKIE_NAME");
			edit.remove("COOKIE_VALUE");
			edit.remove("SHARED_PREF_RESET_DB");
			edit.commit();

			Logger.i(TAG, "removeAllCookie");
			// Dropping both the WebView cookies and the HTTP client's persistent store means no
			// later request from either side carries the old cookies.
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeSessionCookie();
			cookieManager.removeAllCookie();

			CookieStore cookieStore = new PersistentCookieStore(fragmentActivity);
			cookieStore.clear();

			// facebook session close
			Session session = Session.getActiveSession();
			Logger.i(TAG, "clear session FB");
			if (session != null) {
				session.closeAndClearTokenInformation();
			}
			Session.setActiveSession(null);

			// Everything in this try block stops at the first exception, so a failure in an
			// earlier clean-up step leaves the Facebook session or the socket untouched.
			cancelSocket();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * check user login or not
	 */
	public void checkLogin() {
		Logger.i(TAG, "goto---->checkLogin");
		// Only a non-empty stored token counts as logged in; unlike login(), nothing is shown when
		// it is missing.
		if (!TextUtils.isEmpty(Utils.getMaccessToken(fragmentActivity))) {
			Logger.i(TAG, "user--->logged-in");
			try {
				String resultSaveLogin = Utils.saveLogin(fragmentActivity);
				// Only the exact string "true" continues. Any other result is logged as error
				// text, and a null result throws, which the catch prints.
				if (resultSaveLogin.equals("true")) {
					Logger.i(TAG, "saveLogin--->true");

					// getUserInfo's success calls the wrapper again, so the service start and
					// notification check run a second time, replacing the service and socket made
					// here, and the caller's listener is reached from that callback.
					startServiceNotification();
					checkNotification(onLoginListener);
					getUserInfo();
				} else {
					Logger.d(TAG, "ERROR: saveLogin----------" + resultSaveLogin);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			Logger.i(TAG, "not logged in");
	}

	/**
	 * login to game
	 */
	public void login() {
		Logger.i(TAG, "goto---->login");
		// With no token the login dialog is shown, wired to the wrapper; with a token the dialog
		// is skipped and the session is confirmed through getUserInfo.
		if (TextUtils.isEmpty(Utils.getMaccessToken(fragmentActivity))) {
			Logger.i(TAG, "goto---->FragmentLogin");
			fragmentLogin = FragmentLogin.getInstance(fragmentActivity, onLoginListener, false);
			fragmentLogin.show(fragmentManager, "TAG_FRAGMENT_LOGIN");
		} else
			getUserInfo();
	}

	private void getUserInfo() {
		Logger.i(TAG, "goto---->getUserInfo");
		AsyncHttpClient client = Utils.clientAddHeader(fragmentActivity);
		// The app key and the token are sent as query parameters on a GET.
		final String urlCheckLogin = Utils.getBaseDomain(fragmentActivity) + "/Oauthv2/userInfo.json" + "?app_key="
				+ Utils.getAppKey(fragmentActivity) + "&access_token=" + Utils.getMaccessToken(fragmentActivity);
		final PersistentConfig persistentConfig = new PersistentConfig(fragmentActivity);
		persistentConfig.syncCookiesFromAppCookieManager(urlCheckLogin, client);
		client.get(urlCheckLogin, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				Logger.i(TAG, "jsonUserInfo:" + content);
				persistentConfig.syncCookiesToAppCookieManager(urlCheckLogin);
				// A body that is not valid JSON is ignored without any callback. "user" is read as
				// a string and parsed again, so {"user":{"user_name":"abc"}} yields "abc".
				if (Utils.isJSONValid(content)) {
					try {
						JSONObject json = new JSONObject(content);
						String jsonUserInfo = json.getString("user");
						json = new JSONObject(jsonUserInfo);
						String username = json.getString("user_name");
						// The listener is called before saveLogin and the greeting, so it runs
						// even if saving fails; a missing field throws before this point and the
						// listener is not called.
						onLoginListener.onLoginSuccessful(username, Utils.getMaccessToken(fragmentActivity));

						// save session done
						String resultSaveLogin = Utils.saveLogin(fragmentActivity);
						if (!resultSaveLogin.equals("true")) {
							Logger.d(TAG, "ERROR: saveLogin----------" + resultSaveLogin);
						}
						Utils.showHelloDialog(fragmentActivity, username);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(Throwable t, String error) {
				Logger.d(TAG, "saveLogin: Failed");
			}
		});
	}

	/**
	 * check unread notification count
	 * 
	 * @param {OnLoginListener} onLoginListener
	 */
	private void checkNotification(final FragmentLogin.OnLoginListener _onLoginListener) {
		final String maccessToken = Utils.getMaccessToken(fragmentActivity);
		Logger.i(TAG, "check Notification");
		// Without a token the HTTP check is skipped, but the socket below is still created.
		if (!TextUtils.isEmpty(maccessToken)) {
			AsyncHttpClient client = Utils.clientAddHeader(fragmentActivity);
			final String url = Utils.getBaseDomain(fragmentActivity) + "/Oauthv2/getNft.json";
			final PersistentConfig persistentConfig = new PersistentConfig(fragmentActivity);
			persistentConfig.syncCookiesFromAppCookieManager(url, client);
			client.get(url, null, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String content) {
					Logger.i(TAG, "response-->" + content);
					persistentConfig.syncCookiesToAppCookieManager(url);
					if (Utils.isJSONValid(content)) {
						try {
							JSONObject obj = new JSONObject(content);

							// The count is read under the key NotificationService.count; for
							// example, 3 opens the list, while 0 does nothing and a missing key
							// throws and is caught.
							int nftCount = obj.getInt(NotificationService.count);
							if (nftCount > 0) {
								Logger.i(TAG, "notification--> open");
								notification(_onLoginListener);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}

				@Override
				public void onFailure(Throwable t, String error) {
					Logger.d("checkNotification", "Failed" + error);
				}
			});
		}
		// Runs right after the request is queued, not after its reply, so the socket connects
		// alongside the count check.
		createWebSocket();
	}

	public void refreshNotificationService() {
		Logger.i(TAG, "refreshNotificationService----");
		// Does nothing until startServiceNotification has created a service.
		if (notificationService != null) {
			notificationService.refreshService();
		}
	}

	public static void startServiceNotification() {
		Logger.i(TAG, "startServiceNotification");
		// Each call stops the service before it and builds a new one, so the one in the field,
		// which stopServiceNotification and refresh reach, is the only one running.
		if (notificationService != null) {
			notificationService.stopService();
		}
		notificationService = new NotificationService(fragmentActivity);
		for (int i = 0; i < waitingNotificationListener.size(); i++) {
			notificationService.registerNotificationListener(waitingNotificationListener.get(i));
		}
		notificationService.startService();
	}

	/**
	 * logs user out
	 */
	public void logout() {
		Logger.i(TAG, "logout");
		// The token, user info, expiry, cookie and modal-URL keys are committed away first, so the
		// user counts as logged out locally even if a later clean-up step throws.
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.remove("caldaza_access_token");
		edit.remove("caldaza_maccess_token");
		edit.remove("caldaza_user_info");
		edit.remove("caldaza_token_expire");
		edit.remove("COOKIE_NAME");
		edit.remove("COOKIE_VALUE");
		edit.remove("SHARED_PREF_URL_MODAL");
		edit.remove("SHARED_PREF_RESET_DB");
		edit.commit();
		try {
			Logger.i(TAG, "logout removeAllCookie");
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeSessionCookie();
			cookieManager.removeAllCookie();

			CookieStore cookieStore = new PersistentCookieStore(fragmentActivity);
			cookieStore.clear();

			// facebook session close
			Logger.i(TAG, "logout -- clear session fb");
			Session session = Session.getActiveSession();
			if (session != null) {
				session.closeAndClearTokenInformation();
			}
			Session.setActiveSession(null);

			cancelSocket();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Outside the try, so the service stops even when cookie, Facebook or socket clean-up
		// fails.
		stopServiceNotification();
	}

	/**
	 * Show dashboard
	 * 
	 * @param {FragmentLogin.OnLoginListener} onLoginListener
	 * @param {FragmentPayment.OnPayServerSideListener} onPayListener
	 */
	public void dashboard(final FragmentLogin.OnLoginListener _onLoginListener,
			FragmentPayment.OnPayServerSideListener onPayListener) {
		Logger.i(TAG, "dashboard");
		// Without a token this falls back to login(), and the listeners passed here are not used
		// on that path.
		if (!TextUtils.isEmpty(Utils.getMaccessToken(fragmentActivity))) {
			FragmentDashboard.getNewIntance(this, _onLoginListener, onPayListener).show(fragmentManager,
					"TAG_FRAGMENT_DASHBOARD");
		} else {
			login();
		}
	}

	/**
	 * show notification list
	 * 
	 * @param OnLoginListener _onLoginListener
	 * 
	 */
	public void notification(FragmentLogin.OnLoginListener _onLoginListener) {

		Logger.i(TAG, "notification");

		if (!TextUtils.isEmpty(Utils.getMaccessToken(fragmentActivity))) {
			// Asks the running service, if there is one, to refresh before the list dialog is
			// shown.
			refreshNotificationService();
			FragmentManager fm = fragmentActivity.getSupportFragmentManager();
			FragmentNotification.newInstance().show(fm, "TAG_FRAGMENT_NOTIFICATION");
		} else {
			Logger.i(TAG, "login----");
			login();
		}
	}

	public void registerNotificationListener(NotificationService.OnNotificationListener notificationListener) {
		// Kept once in the list, so every later service tells it too.
		if (!waitingNotificationListener.contains(notificationListener)) {
			waitingNotificationListener.add(notificationListener);
		}
		if (notificationService != null) {
			// Unregistering first keeps the same listener from being added twice to the live
			// service.
			notificationService.unregisterNotificationListener(notificationListener);
			notificationService.registerNotificationListener(notificationListener);
		}
	}

	public void unregisterNotificationListener(NotificationService.OnNotificationListener notificationListener) {
		waitingNotificationListener.remove(notificationListener);
		if (notificationService != null) {
			notificationService.unregisterNotificationListener(notificationListener);
		}
	}

	public void stopServiceNotification() {
		Logger.i(TAG, "stopServiceNotification");
		if (notificationService != null) {
			Logger.i(TAG, "stopServiceNotification ok");
			// The field keeps pointing at the stopped service, so later refresh and register calls
			// still reach it.
			notificationService.stopService();
		}
	}

	/*-------------------------------------------------------START PAYMENT---------------------------------------------------*/
	/**
	 * Show payment
	 * 
	 * @param {FragmentLogin.OnLoginListener} onLoginListener
	 * @param {FragmentPayment.OnPayServerSideListener} onPayListener
	 */
	public void payment(FragmentLogin.OnLoginListener _onLoginListener,
			FragmentPayment.OnPayServerSideListener onPayListener) {
		Logger.i(TAG, "payment");
		// The payment dialog is shown only with a token; otherwise the login flow starts instead.
		if (!TextUtils.isEmpty(Utils.getMaccessToken(fragmentActivity))) {
			FragmentPayment fragmentPayment = new FragmentPayment();
			fragmentPayment.getNewIntance(onPayListener, fragmentActivity);
			fragmentPayment.show(fragmentActivity.getSupportFragmentManager(), "TAG_FRAGMENT_PAYMENT");
		} else {
			Logger.i(TAG, "login----");
			login();
		}
	}

	/*-------------------------------------------------------START GAID---------------------------------------------------*/

	public String getGaID() {
		// The response is read from the string that getAPI returns, so this call waits for it; the
		// method returns null when the body is not JSON or lacks "app_gaid".
		String jsonResult = NetUtils.getAPI(Utils.getBaseDomain(fragmentActivity) + "/Oauthv2/getGame.json");
		Logger.i(TAG, "getGaID- jsonResult:" + jsonResult);

		String gaId = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonResult);
			gaId = jsonObject.getString("app_gaid");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return gaId;
	}

	/*-------------------------------------------------------START GOOGLE HANDLE---------------------------------------------------*/
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "Main--------onActivityResult:requestCode:" + requestCode);
		Log.i(TAG, "Main--------onActivityResult:resultCode:" + resultCode);
		try {
			// For 1001 only a cancelled result acts: it shows a toast and finishes the host
			// activity, and other result codes are ignored.
			if (requestCode == 1001) {
				if (resultCode == Activity.RESULT_CANCELED) {
					Toast.makeText(fragmentActivity, "Google Play Services must be installed.", Toast.LENGTH_SHORT)
							.show();
					fragmentActivity.finish();
				}
			} else if (requestCode == 20) {
				CmdGoogle cmdGoogle = new CmdGoogle(fragmentActivity);
				cmdGoogle.handleResult(resultCode);
			} else {
				Log.i(TAG, "Main--------fragment.onActivityResult");
				// forward the result to every attached fragment
				if (requestCode != 20) {
					// Any other code goes to every fragment the manager lists, passing over the
					// empty slots that removed fragments leave; an exception thrown by one fragment
					// is caught and stops delivery to the rest.
					for (Fragment fragment : fragmentActivity.getSupportFragmentManager().getFragments()) {
						if (fragment != null) {
							fragment.onActivityResult(requestCode, resultCode, data);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Wrapping it all into a helper method:
	private static void jsonPut(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * These are shared by all instances. client is the current socket, mIsConnected is set by its
	 * callbacks and cleared by cancelSocket, attempts counts ping ticks, and mHandler runs the ping
	 * loop on the thread that created it.
	 */
	private static WebSocketClient client;
	private static boolean mIsConnected;
	private static double attempts = 1d;
	private static Handler mHandler;

	public void sendMessage() {
		// Once connected, this sends {"cmd":"login","data":{"access_token":...}} and starts the
		// ping loop; when not connected it only logs and schedules no retry.
		if (mIsConnected) {
			Log.e(TAG, "isConnected!---------------------------");

			JSONObject dataObj = new JSONObject();
			jsonPut(dataObj, "access_token", Utils.getMaccessToken(fragmentActivity));

			JSONObject json = new JSONObject();
			jsonPut(json, "cmd", "login");
			jsonPut(json, "data", dataObj);

			Log.e(TAG, "data send: login");
			client.send(json.toString());

			pingServer();
		} else {
			Log.e(TAG, "generateInteval!---------------attempts--" + attempts);
		}
	}

	public void pingServer() {
		final long interval;
		try {
			// myTask is posted 30000 ms ahead before the ping is sent, so the loop keeps going
			// every 30 s even if send throws and is caught, until cancelSocket or the next
			// createWebSocket removes the pending task.
			attempts = 1d;
			interval = 1000 * 30;

			mHandler.postDelayed(myTask, interval);

			JSONObject json = new JSONObject();
			jsonPut(json, "cmd", "ping");
			jsonPut(json, "data", "");
			client.send(json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each instance has its own Runnable while mHandler is static, so cancelSocket removes only
	 * this instance's task.
	 */
	Runnable myTask = new Runnable() {

		@Override
		public void run() {

			attempts++;
			pingServer();
		}
	};

	public void cancelSocket() {
		Log.e(TAG, "cancelSocket");
		// Acts only while the flag is set, and clears it here, since a socket that is let go
		// reports nothing more.
		if (mIsConnected) {
			Log.e(TAG, "disconnect socket");
			client.disconnect();
			mIsConnected = false;

			Log.e(TAG, "removeCallbacks");
			mHandler.removeCallbacks(myTask);
		}
	}

	public void createWebSocket() {
		Logger.i(TAG, "createWebSocket");
		// A socket from an earlier call, open or still connecting, is let go and its pings are
		// stopped before the field is replaced, so only one socket stays open.
		if (client != null) {
			client.disconnect();
			mHandler.removeCallbacks(myTask);
		}
		// A Handler built this way binds to the calling thread's looper, so this must run on a
		// looper thread, normally the main one.
		mHandler = new Handler();

		List<BasicNameValuePair> extraHeaders = Utils.extraHeaders(fragmentActivity);
		try {
			CookieManager cookieManager = CookieManager.getInstance();

			// Cookies whose text contains "CALDAZA" become extra Cookie headers written as
			// name:value, so " CALDAZA_X=abc" becomes " CALDAZA_X:abc" with its leading space
			// kept. A null cookie string makes split throw, and the empty catch lets the socket
			// connect with only the base headers.
			String allCookies = cookieManager.getCookie(Utils.getBaseDomain(fragmentActivity));

			String[] cookies = allCookies.split("[;]");
			for (String cookie : cookies) {
				if (cookie.contains("CALDAZA")) {
					String[] parts = cookie.split("[=]");
					Logger.i(TAG, "add cookie:" + parts[0]);
					extraHeaders.add(new BasicNameValuePair("Cookie", parts[0] + ":" + parts[1]));
				}
			}
		} catch (Exception e) {
		}

		client = new WebSocketClient(URI.create(Constants.URL_WEBSOCKET_NTF), new WebSocketClient.Listener() {
			@Override
			public void onConnect() {
				Log.i(TAG, "connect server.");
				// The flag must be set before sendMessage, which sends nothing while it is false.
				mIsConnected = true;

				sendMessage();
			}

			@Override
			public void onMessage(String message) {
				Log.d(TAG, String.format("Got string message! %s", message));

				SharedPreferences mSharedPreferences = fragmentActivity.getSharedPreferences("sp_caldaza",
						Context.MODE_PRIVATE);
				try {
					// Expects a "data" value that parses as JSON holding "nft". The count is
					// stored under "notificaton_number", spelled as shown, and any parse failure
					// leaves the stored number unchanged.
					JSONObject obj = new JSONObject(message);
					String cmd = obj.getString("cmd");
					String data = obj.getString("data");
					JSONObject jObj = new JSONObject(data);
					int notificationNumber = jObj.getInt("nft");

					Log.i(TAG, "cmd-----" + cmd);
					Log.i(TAG, "data-----" + data);
					Log.i(TAG, "nft-----" + notificationNumber);
					mSharedPreferences.edit().putInt("notificaton_number", notificationNumber).commit();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onMessage(byte[] data) {
				// Binary frames are only logged, as uppercase hex.
				Log.d(TAG, String.format("Got binary message! %s", bytesToHex(data)));
			}

			@Override
			public void onDisconnect(int code, String reason) {
				Log.i(TAG, "disconnect server.");
				// Only the flag is cleared; no reconnect is scheduled here.
				mIsConnected = false;
			}

			@Override
			public void onError(Exception error) {
				Log.e(TAG, "Error!", error);
			}

		}, extraHeaders);

		client.connect();
	}

	protected static long generateInteval(double k) {
		double interval = 2; // initial wait interval(sec)
		double maxInterval = 30; // max wait interval (sec)

		double waitInterval = (Math.pow(interval, k) - 1) * 1000;

		// If waitTime is above max interval, we make it as max
		if (waitInterval > (maxInterval * 1000)) {
			waitInterval = maxInterval * 1000;
		}

		long result = (long) (Math.random() * waitInterval); // returns the wait interval for the specific instance in
		// milliseconds

		return result;
	}

	protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

	public static String bytesToHex(byte[] bytes) {
		// Two characters per byte, high nibble first; masking with 0xFF stops sign extension, so
		// byte -1 becomes 255 and prints as "FF", and an empty array gives "".
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/*-------------------------------------------------------GOOGLE--------------------------------------------------------------------*/

	public void shareGPlus() {
		Logger.i(TAG, "---->shareGPlus");
		String title = "Google+ share";
		String link = "http://testsharelink.com";
		Intent shareIntent = new PlusShare.Builder(fragmentActivity).setType("text/plain").setText(title)
				.setContentUrl(Uri.parse(link)).getIntent();

		// Request code 20 makes onActivityResult send the result to CmdGoogle.
		fragmentActivity.startActivityForResult(shareIntent, 20);
	}

	public void showCrossPmotion() {
		Logger.i(TAG, "---->showCrossPmotion");
		crossPromotion = new CrossPromotion(fragmentActivity);
		crossPromotion.showCrossPmotion(true);
	}

	public void gBilling() {
		Logger.i(TAG, "---->Google Billing");
		// Unlike payment, no token check comes first.
		FragmentPaymentBilling fragmentPayment = new FragmentPaymentBilling();
		fragmentPayment.getNewIntance(fragmentActivity);
		fragmentPayment.show(fragmentActivity.getSupportFragmentManager(), "TAG_FRAGMENT_PAYMENT_BILLING");
	}

	public void groupFB(int s) {
		Logger.i(TAG, "---->groupFB");
		String params = null;

		// 2 joins an existing group by id; any other value opens a create-group dialog with a
		// fixed name, description and closed privacy.
		if (s == 2) {
			params = "{\"dialog\": \"game_group_join\",\"parameters\": {\"id\": \"740393892677318\"}}";

		} else {
			params = "{\"dialog\": \"game_group_create\",\"parameters\": {\"name\": \"Hải tặc XXXX\",\"description\": \"Anh em VHT bơi hết vào đây\",\"privacy\": \"closed\"}}";
		}

		FragmentGroupFB fragmentGroupFB = new FragmentGroupFB();
		Logger.i(TAG, "Bundle params:" + params);
		// Communicate to the child via a bundle
		Bundle args = new Bundle();
		args.putString("params", params);
		// parameters
		fragmentGroupFB.setArguments(args);
		// Added to android.R.id.content, the activity's root content container, with no tag and no
		// back-stack entry, so it can't be found by tag or popped with Back.
		fragmentActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragmentGroupFB)
				.commit();
	}

	public void shareFB() {
		Logger.i(TAG, "---->shareFB");
		String params = null;
		String callbackUrl = "http://vps.host.example/plfbase/oauthv2/afterGPlusShare.json";
		String link = "https://game.example";
		String name = "Facebook SDK for Android";
		String caption = "Build great social apps and get more installs.";
		String description = "The Facebook SDK for Android makes it easier and faster to develop Facebook integrated Android apps.";
		String image = "https://raw.github.com/fbsamples/ios-3.x-howtos/master/Images/iossdk_logo.png";
		String clientState = "";

		// Values are joined as they are, with no escaping, so each must stay free of double quotes
		// and backslashes for the result to remain valid JSON.
		params = "{\"callbackUrl\": \"" + callbackUrl + "\"," + "\"link\": \"" + link + "\"," + "\"name\": \"" + name
				+ "\"," + "\"caption\": \"" + caption + "\"," + "\"description\": \"" + description + "\","
				+ "\"image\": \"" + image + "\"," + "\"clientState\": \"" + clientState + "\"}";

		FragmentShareFB fragmentShareFB = new FragmentShareFB();
		Logger.i(TAG, "Bundle params:" + params);
		// Communicate to the child via a bundle
		Bundle args = new Bundle();
		args.putString("params", params);
		// parameters
		fragmentShareFB.setArguments(args);
		// Like groupFB, the fragment reads its settings from the "params" string argument and is
		// added over the activity's content.
		fragmentActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragmentShareFB)
				.commit();
	}
}
