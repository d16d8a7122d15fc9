/*
 * Bridges JavaScript in the SDK's WebView to native Android code. The page calls mobAppSDKexecute
 * with a command name and a parameter string, and most commands go either to a private method here
 * or to one of the Cmd helper classes. Form commands split a name=value&... string into POST
 * fields, copy WebView cookies into an AsyncHttpClient, and post. After a success they copy the
 * cookies back and load the returned HTML into the same WebView on the UI thread, with a client
 * that re-runs the form script and routes links through followLink. Other commands open or remove
 * dialog fragments by tag and store login data in the "sp_caldaza" preferences. The activity,
 * WebView and fragment manager are static, so every handler uses whatever the latest constructor
 * stored.
 */
package vn.caldaza.javascript;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.fragments.FragmentFB;
import vn.caldaza.fragments.FragmentLogin;
import vn.caldaza.fragments.FragmentModal;
import vn.caldaza.fragments.FragmentPayment;
import vn.caldaza.fragments.FragmentUpdateFB;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.PersistentConfig;
import vn.caldaza.utils.Utils;

public class JsHandler {

	/**
	 * Static, so shared by every JsHandler: each constructor overwrites all three, and handlers
	 * built earlier then act on the latest activity and view.
	 */
	private static FragmentActivity fragmentActivity;
	private static WebView webView;
	private static FragmentManager fragmentManager;
	private static String TAG = JsHandler.class.getSimpleName();
	/**
	 * Both stay null unless passed to a constructor: the two-argument constructor sets neither,
	 * and the three-argument one sets only the login listener.
	 */
	FragmentLogin.OnLoginListener onLoginListener;
	FragmentPayment.OnPayServerSideListener onPayListener;

	public JsHandler(FragmentActivity _fragmentActivity, WebView _webView) {
		super();
		JsHandler.fragmentActivity = _fragmentActivity;
		JsHandler.webView = _webView;
		// Taken from the activity just stored, so it must come after that assignment.
		JsHandler.fragmentManager = fragmentActivity.getSupportFragmentManager();
	}

	public JsHandler(FragmentActivity _fragmentActivity, WebView _webView,
			FragmentLogin.OnLoginListener _onLoginListener) {
		super();
		JsHandler.fragmentActivity = _fragmentActivity;
		JsHandler.webView = _webView;
		this.onLoginListener = _onLoginListener;
		JsHandler.fragmentManager = fragmentActivity.getSupportFragmentManager();
	}

	public JsHandler(FragmentActivity _fragmentActivity, WebView _webView,
			FragmentLogin.OnLoginListener _onLoginListener,
			FragmentPayment.OnPayServerSideListener _onPayListener) {
		super();
		JsHandler.fragmentActivity = _fragmentActivity;
		JsHandler.webView = _webView;
		this.onLoginListener = _onLoginListener;
		onPayListener = _onPayListener;
		JsHandler.fragmentManager = fragmentActivity.getSupportFragmentManager();
	}

	/**
	 * Called by page JavaScript on the WebView's bridge thread rather than the UI thread, which is
	 * why methods that touch the WebView post their work through runOnUiThread. The command must
	 * match an enum constant's name exactly, case included. params is handed on unparsed, as JSON
	 * or as a form string depending on the command.
	 */
	@JavascriptInterface
	public void mobAppSDKexecute(String command, String params) {
		Logger.i(TAG, "command:" + command);
		switchCommandJS commandJS;
		try {
			// valueOf throws IllegalArgumentException for a name with no constant and
			// NullPointerException for null; the catch below takes both.
			commandJS = switchCommandJS.valueOf(command);
		} catch (RuntimeException e) {
			// A command this SDK does not know, or none, is ignored, as the default branch does.
			Logger.i(TAG, "unknown command:" + command);
			return;
		}
		Logger.i(TAG,
				"--switchCommandJS--" + commandJS);
		// All four helpers are built on every call, whatever the command, each bound to the
		// current static activity.
		CmdRalbetec cmdRalbetec = new CmdRalbetec(fragmentActivity);
		CmdFB cmdFB = new CmdFB(fragmentActivity);
		CmdGoogle cmdGoogle = new CmdGoogle(fragmentActivity);
		CmdDashboard cmdDashboard = new CmdDashboard(fragmentActivity);

		switch (commandJS) {

		case mobLoginSuccess:
			mobLoginSuccess(params);
			break;

		case mobLoginStartFb:
			mobLoginStartFb(params);
			break;

		case mobFacebookForUpdate:
			mobFacebookForUpdate(params);
			break;
		case mobLoginGuest:
			mobLoginGuest(params);
			break;

		case mobOpenNews:
			mobOpenNews(params);

			break;
		case mobBuyCoin:
			mobBuyCoin(params);
			break;

		case mobOpenFanPage:
			cmdFB.mobOpenFanPage(params);
			break;

		case mobOpenGroup:
			cmdFB.mobOpenGroup(params);
			break;

		case mobOpenContact:
			cmdDashboard.mobOpenContact(params);
			break;

		case parseFormFB:
			parseFormFB(params);
			break;

		/* Payment */
		case mobPaymentStartIAP:
			mobPaymentStartIAP(params);
			break;

		case mobPaymentSuccess:
			mobPaymentSuccess(params);
			break;

		case mobOpenBrowser:
			cmdDashboard.mobOpenBrowser(params);
			break;

		case mobOpenModal:
			mobOpenModal(params);
			break;

		case parseFormPayment:
			parseFormPayment(params);
			break;

		case parseFormDashboard:
			parseFormDashboard(params);
			break;

		case parseFormLogin:
			parseFormLogin(params);
			break;

		case parseFormUpdateFB:
			parseFormUpdateFB(params);
			break;

		case mobRequestFB:
			cmdFB.mobRequestFB(params);
			break;

		case mobGroupFB:
			cmdFB.mobGroupFB(params);
			break;

		case mobSendEmail:
			cmdDashboard.mobSendEmail(params);
			break;

		case mobSendSMS:
			cmdDashboard.mobSendSMS(params);
			break;

		case mobRalbetecSMS:
			cmdRalbetec.mobRalbetecSMS(params);
			break;

		case mobRalbetecBank:
			cmdRalbetec.mobRalbetecBank(params);
			break;

		case mobRalbetecPaypal:
			cmdRalbetec.mobRalbetecPaypal(params);
			break;

		case mobRalbetecCard:
			cmdRalbetec.mobRalbetecCard(params);
			break;

		case mobRalbetecApple:
			cmdRalbetec.mobRalbetecApple(params);
			break;

		case mobLoginStartTw:
			mobLoginStartTw(params);
			break;

		case mobFacebookShare:
			cmdFB.mobFacebookShare(params);
			break;

		case mobGPlusShare:
			cmdGoogle.mobGPlusShare(params);
			break;

		// Reached only by mobUpdatedSuccess, the one enum constant with no case, so that command
		// is accepted but does nothing.
		default:
			break;
		}
	}

	private void mobLoginStartTw(String params) {
		Logger.i(TAG, "mobLoginStartTw:" + params);
	}

	/**
	 * A login form is posted exactly as a dashboard form is, including the /problems/report
	 * fallback for an empty action and the parseFormDashboard script on reload.
	 */
	private void parseFormLogin(String params) {
		parseFormDashboard(params);
	}

	/**
	 * Post address shared by parseFormDashboard and parseFormPayment. A form string with no action
	 * field leaves it as the last form set it, or empty before any form has set it.
	 */
	String actionURL = "";

	/**
	 * Posts a form string such as "action=/users/edit&method=post&note=x=y". The string is split
	 * on '&'; each pair's name is the text before its first '=', and its value is everything after
	 * it, so that pair gives note = "x=y". A pair with no '=' posts an empty value, and pieces are
	 * not URL-decoded here.
	 */
	private void parseFormDashboard(String listparam) {
		Logger.i(TAG, "parseFormDashboard");

		AsyncHttpClient client = Utils.clientAddHeader(fragmentActivity);
		RequestParams params = new RequestParams();
		String[] lstparams = listparam.split("&");
		for (String param : lstparams) {
			String name = param.split("=")[0];
			String value = "";
			if (param.split("=", 2).length == 2) {
				value = param.split("=", 2)[1];
			}
			if (name.equals("action")) {
				if (isBaseDomainURL(value)) {
					Log.i(TAG, "action -> domain");
					actionURL = value;
				} else {
					if (Utils.isEmptyString(value)) {
						Log.i(TAG, "action -> empty");
						actionURL = Constants.BASE_URL_DOMAIN + "/problems/report";
					} else {
						Log.i(TAG, "action -> no domain");
						actionURL = "http://" + Constants.DOMAIN_NAME + toPath(value);
					}
				}
			}
			if (name.equals("method") || name.equals("action")) {
				Log.i(TAG, name);
			} else {
				params.put(name, value);
			}
		}
		Log.i(TAG, "actionURL: " + actionURL);
		// This post's own address, which a later form's post can't change under it.
		final String action = actionURL;

		// persist cookies between server/client and client/webview
		final PersistentConfig persistentConfig = new PersistentConfig(
				fragmentActivity);
		// Must run before the post so the request carries the cookies. The reverse sync runs only
		// in onSuccess, so a failed post leaves the WebView's cookies as they were.
		persistentConfig.syncCookiesFromAppCookieManager(action,client);

		client.post(action, params, new AsyncHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Pull out relevant response data
                if(headers != null) {
                    Log.d(TAG, "Return Headers:");
                    StringBuilder builder = new StringBuilder();
                    for(Header h : headers){
                        String _h = String.format("%s : %s", h.getName(), h.getValue());
                        Log.d(TAG, _h);
                        builder.append(_h);
                        builder.append("\n");
                    }
                    Log.i(TAG,"headers----:"+builder.toString());
                }
                // new String(byte[]) decodes with the platform default charset, while the page is
                // then loaded declaring utf-8.
                String res = new String(response);
				persistentConfig.syncCookiesToAppCookieManager(action);
				// WebView calls must be made on the UI thread, so the page load is posted there.
				fragmentActivity
						.runOnUiThread(new ReportShotTask(res));
			}

			public void onFailure(Throwable t, String error) {
				Log.i(TAG, "Failed:" + error);
			}

			// Carries the decoded reply to the UI thread. run installs the new WebViewClient
			// before loading the HTML, so that client receives this load's callbacks.
			class ReportShotTask implements Runnable {
				String response;

				ReportShotTask(String text) {
					response = text;
				}

				public void run() {
					try {
						// Replaces whatever client the WebView had, and stays in force for later
						// loads until another command installs its own.
						webView.setWebViewClient(new WebViewClient() {
							public void onPageFinished(final WebView view,
									final String url) {
								// Only pages whose URL contains the base domain string get the URL
								// Utils.parseFormHtml builds from this command's name; other pages
								// finish without it.
								if (url.contains(Utils
										.getBaseDomain(fragmentActivity))) {
									view.loadUrl(Utils.parseFormHtml("parseFormDashboard"));
								}
							}

							@SuppressLint("NewApi")
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								return followLink(view, url);
							}
						});
						// The post address serves as the base URL, so relative links and form
						// targets in the returned HTML resolve against it.
						webView.loadDataWithBaseURL(action, response,
								"text/html", "utf-8", null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		});

	}

	public static boolean isBaseDomainURL(String url) {
		String base = Constants.BASE_URL_DOMAIN;
		if (url == null || !url.startsWith(base)) {
			return false;
		}
		if (url.length() == base.length() || base.endsWith("/")) {
			return true;
		}
		char next = url.charAt(base.length());
		return next == '/' || next == '?' || next == '#';
	}

	/**
	 * Follows a link of an SDK page: a platform link loads in the page's view with the platform
	 * headers, and any other goes to the app that opens it, so no outside page gets the headers or
	 * this bridge. Returns true, as the link is handled either way.
	 */
	public static boolean followLink(WebView view, String url) {
		if (isBaseDomainURL(url)) {
			view.loadUrl(url, Utils.addHeader(view.getContext()));
		} else {
			try {
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Ensures a leading slash: "news" becomes "/news", and "/news" is kept as it is.
	 */
	private static String toPath(String value) {
		return value.startsWith("/") ? value : "/" + value;
	}

	/**
	 * Posts to the fixed /users/updateFromFacebook address on the configured base domain. Pairs
	 * are parsed as parseFormDashboard parses them, except that action is dropped rather than
	 * used, so the form string cannot change where this post goes.
	 */
	private void parseFormUpdateFB(String listparam) {
		AsyncHttpClient client = Utils.clientAddHeader(fragmentActivity);
		final String url = Utils.getBaseDomain(fragmentActivity)
				+ "/users/updateFromFacebook";
		final PersistentConfig persistentConfig = new PersistentConfig(
				fragmentActivity);
		persistentConfig.syncCookiesFromAppCookieManager(url,client);

		RequestParams params = new RequestParams();
		String[] lstparams = listparam.split("&");
		for (String param : lstparams) {
			String name = param.split("=")[0];
			String value = "";
			if (param.split("=", 2).length == 2) {
				value = param.split("=", 2)[1];
			}
			if (name.equals("method") || name.equals("action")) {
				Log.i(TAG, name);
			} else {
				params.put(name, value);
			}
		}

		client.post(url,
				params, new AsyncHttpResponseHandler() {

					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						String res = new String(response);
						persistentConfig.syncCookiesToAppCookieManager(url);
						fragmentActivity
								.runOnUiThread(new FacebookUpdateShotTask(res));
					}

					public void onFailure(Throwable t, String error) {
						Log.i(TAG, "Failed:" + error);
					}

					class FacebookUpdateShotTask implements Runnable {
						String response;

						FacebookUpdateShotTask(String text) {
							response = text;
						}

						public void run() {
							try {
								// Sets "SHARED_PREF_RESET_DB" to "TRUE" in the sp_caldaza
								// preferences with a synchronous commit, before the reply is
								// shown.
								SharedPreferences sharedPreferences = fragmentActivity
										.getSharedPreferences(
												"sp_caldaza", 0);
								sharedPreferences
										.edit()
										.putString("SHARED_PREF_RESET_DB", "TRUE")
										.commit();
								// Same client setup as the dashboard form, but it re-runs the
								// parseFormUpdateFB script. The url parameter here shadows the
								// post address.
								webView.setWebViewClient(new WebViewClient() {
									public void onPageFinished(
											final WebView view, final String url) {
										if (url.contains(Utils
												.getBaseDomain(fragmentActivity))) {
											view.loadUrl(Utils.parseFormHtml("parseFormUpdateFB"));
										}
									}

									@SuppressLint("NewApi")
									@Override
									public boolean shouldOverrideUrlLoading(WebView view, String url) {
										Logger.i(TAG, "shouldOverrideUrlLoading:" + url);
										return followLink(view, url);
									}
								});
								webView.loadDataWithBaseURL(Utils
										.getBaseDomain(fragmentActivity)
										+ "/users/updateFromFacebook", response,
										"text/html", "UTF-8", null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

				});
	}

	/**
	 * Toggles the update dialog tagged TAG_FRAGMENT_UPDATE_FB. With none showing, it stores "NULL"
	 * under UPDATEGUESTINDEX and shows a fresh dialog. With one showing, it removes it and, unless
	 * UPDATEGUESTINDEX holds the literal "UPDATEGUESTINDEX", posts a second removal plus a new
	 * dialog to the UI thread, so the dialog is rebuilt rather than closed. An unset key reads as
	 * "", which also rebuilds.
	 */
	private void mobFacebookForUpdate(String params) {
		final SharedPreferences sharedPreferences = fragmentActivity
				.getSharedPreferences("sp_caldaza", 0);
		final Fragment fremove = fragmentManager
				.findFragmentByTag("TAG_FRAGMENT_UPDATE_FB");
		final String check = sharedPreferences.getString(
				"UPDATEGUESTINDEX", "");
		if (fremove != null) {
			Logger.i(TAG, "remove:" + check);
			fragmentManager.beginTransaction().remove(fremove).commit();
			if (!check.equals("UPDATEGUESTINDEX"))
				fragmentActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (fremove != null) {
							Logger.i(TAG, "fremove ----->");
							fragmentManager.beginTransaction().remove(fremove)
									.commit();
						}
						Logger.i(TAG, "webView reload:" + check);
						FragmentUpdateFB fragmentUpdateFB = new FragmentUpdateFB();
						fragmentUpdateFB.setActivity(fragmentActivity);
						fragmentUpdateFB.getInstance(onLoginListener, false).show(fragmentManager, "TAG_FRAGMENT_UPDATE_FB");
					}
				});
		} else {
			Logger.i(TAG, "open");
			sharedPreferences.edit().putString("UPDATEGUESTINDEX", "NULL")
					.commit();
			FragmentUpdateFB fragmentUpdateFB = new FragmentUpdateFB();
			fragmentUpdateFB.setActivity(fragmentActivity);
			fragmentUpdateFB.getInstance(onLoginListener, false).show(fragmentManager, "TAG_FRAGMENT_UPDATE_FB");
		}

	}

	/**
	 * params must be a JSON object with a "url" string; without it the JSONException is printed
	 * and no modal opens. The modal gets the login listener, which is null if the handler was
	 * built without one.
	 */
	private void mobOpenModal(String params) {
		Logger.i("--mobOpenModal--", params);
		try {
			String url_modal = new JSONObject(params).getString("url");
			FragmentModal.newInstance(
					fragmentActivity,
					onLoginListener,url_modal).show(fragmentManager, "TAG_FRAGMENT_MODAL");
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Passes the raw string on unparsed. paymentSuccess is static, so no payment fragment instance
	 * from this class is involved.
	 */
	private void mobPaymentSuccess(String params) {
		FragmentPayment.paymentSuccess(params);
	}

	@SuppressLint("NewApi")
	private void mobOpenNews(String params) {
		// loadUrl must run on the UI thread. The request carries the headers Utils.addHeader
		// builds, as followLink does for platform links.
		fragmentActivity.runOnUiThread(new Runnable() {
			public void run() {
                webView.loadUrl(Utils.getBaseDomain(fragmentActivity) + "/categories/index",Utils.addHeader(fragmentActivity));
			}
		});
	}

	/**
	 * Registers the device as a guest. The device ID from Utils is posted as mac_address, together
	 * with key, the checksum Utils.getSHACheckSum makes of that ID with "abc" appended, to
	 * /users/reveiceMacAddress.
	 */
	private void mobLoginGuest(String listparams) {
		Logger.i(TAG, "mobLoginGuest:");
		String mac_address = Utils.getUniqueDeviceID(fragmentActivity);
		String key = Utils.getSHACheckSum(mac_address + "abc");
		final AsyncHttpClient client = Utils.clientAddHeader(fragmentActivity);

		final String url = Utils.getBaseDomain(fragmentActivity)
				+ "/users/reveiceMacAddress";
		final PersistentConfig persistentConfig = new PersistentConfig(
				fragmentActivity);
		persistentConfig.syncCookiesFromAppCookieManager(url,client);

		RequestParams params = new RequestParams();
		params.put("mac_address", mac_address);
		params.put("key", key);

		// The address is built again here instead of reusing url. The two must stay equal so
		// cookies are synced for the address actually posted to.
		client.post(Utils.getBaseDomain(fragmentActivity)
				+ "/users/reveiceMacAddress", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						persistentConfig.syncCookiesToAppCookieManager(url);
						fragmentActivity
								.runOnUiThread(new LoginGuestTask(response));
					}

					public void onFailure(Throwable t, String error) {
						Log.i(TAG, "Failed:" + error);
					}

					class LoginGuestTask implements Runnable {
						String response;

						LoginGuestTask(String text) {
							response = text;
						}

						/**
						 * Unlike the form commands, this installs no WebViewClient, so the reply
						 * is shown under whichever client the WebView last had.
						 */
						public void run() {
							try {
								webView.loadDataWithBaseURL(Utils
										.getBaseDomain(fragmentActivity)
										+ "/users/reveiceMacAddress", response,
										"text/html", "utf-8", null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * Removes any Facebook login dialog already under TAG_FRAGMENT_LOGIN_FB before showing a new
	 * one under the same tag, so a lookup by that tag finds the newest.
	 */
	private void mobLoginStartFb(String params) {
		final Fragment fremove = fragmentManager
				.findFragmentByTag("TAG_FRAGMENT_LOGIN_FB");
		if (fremove != null) {
			Logger.i(TAG, "TAG_FRAGMENT_LOGIN_FB remove----");
			fragmentManager.beginTransaction().remove(fremove).commit();
		}
		FragmentFB fragmentFB = new FragmentFB();
		fragmentFB.setActivity(fragmentActivity);
		fragmentFB.getInstance(onLoginListener, false).show(fragmentManager, "TAG_FRAGMENT_LOGIN_FB");
	}

	/**
	 * Each call builds a new payment dialog. getNewIntance is handed the pay listener, which is
	 * null unless the widest constructor supplied it.
	 */
	private void mobBuyCoin(String params) {
		FragmentPayment fragmentPayment = new FragmentPayment();
		fragmentPayment.getNewIntance(onPayListener, fragmentActivity);
		fragmentPayment.show(fragmentManager, "TAG_FRAGMENT_PAYMENT");
	}

	/**
	 * params must be JSON with a "product_id" string; if the key is missing, the exception is
	 * printed and the call returns.
	 */
	private void mobPaymentStartIAP(String params) {
		try {
			String product_id = new JSONObject(params).getString("product_id");
			Logger.i(TAG, "product_id:" + product_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same pair parsing and action rules as parseFormDashboard and writes the same
	 * actionURL field. Here, though, an empty action falls back to /payments/thecaonl, and the
	 * reloaded page re-runs the parseFormPayment script. Response headers are not logged, and the
	 * reply arrives through the String form of onSuccess.
	 */
	private void parseFormPayment(String listparam) {
		Logger.i(TAG, "parseFormPayment");
		AsyncHttpClient client = Utils.clientAddHeader(fragmentActivity);
		RequestParams params = new RequestParams();
		String[] lstparams = listparam.split("&");
		for (String param : lstparams) {
			String name = param.split("=")[0];
			String value = "";
			if (param.split("=", 2).length == 2) {
				value = param.split("=", 2)[1];
			}
			if (name.equals("action")) {
				if (isBaseDomainURL(value)) {
					Log.i(TAG, "action -> domain");
					actionURL = value;
				} else {
					if (Utils.isEmptyString(value)) {
						Log.i(TAG, "action -> empty");
						actionURL = Constants.BASE_URL_DOMAIN + "/payments/thecaonl";
					} else {
						Log.i(TAG, "action -> no domain");
						actionURL = "http://" + Constants.DOMAIN_NAME + toPath(value);
					}
				}
			}
			if (name.equals("method") || name.equals("action")) {
				Log.i(TAG, name);
			} else {
				params.put(name, value);
			}
		}

		// This post's own address, which a later form's post can't change under it.
		final String action = actionURL;
		final PersistentConfig persistentConfig = new PersistentConfig(
				fragmentActivity);
		persistentConfig.syncCookiesFromAppCookieManager(action,client);

		client.post(action, params,
				new AsyncHttpResponseHandler() {

					public void onSuccess(String response) {
						persistentConfig
								.syncCookiesToAppCookieManager(action);
						fragmentActivity
								.runOnUiThread(new PaymentShotTask(response));
					}

					public void onFailure(Throwable t, String error) {
						Log.i(TAG, "Failed:" + error);
					}

					class PaymentShotTask implements Runnable {
						String response;

						PaymentShotTask(String text) {
							response = text;
						}

						public void run() {
							try {
								webView.setWebViewClient(new WebViewClient() {
									public void onPageFinished(
											final WebView view, final String url) {
										if (url.contains(Utils
												.getBaseDomain(fragmentActivity))) {
											view.loadUrl(Utils.parseFormHtml("parseFormPayment"));
										}
									}

									@SuppressLint("NewApi")
									@Override
									public boolean shouldOverrideUrlLoading(WebView view, String url) {
										Logger.i(TAG, "shouldOverrideUrlLoading:" + url);
										return followLink(view, url);
									}
								});
								webView.loadDataWithBaseURL(action, response,
										"text/html", "utf-8", null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});

	}

	/**
	 * Posts to the fixed /users/facebook_register address with action and method dropped, then
	 * shows the reply with the parseFormFB script on reload. Unlike parseFormUpdateFB, it writes
	 * no preference flag.
	 */
	private void parseFormFB(String listparam) {
		AsyncHttpClient client = Utils.clientAddHeader(fragmentActivity);
		final String url = Utils.getBaseDomain(fragmentActivity)
				+ "/users/facebook_register";
		final PersistentConfig persistentConfig = new PersistentConfig(
				fragmentActivity);
		persistentConfig.syncCookiesFromAppCookieManager(url,client);

		RequestParams params = new RequestParams();
		String[] lstparams = listparam.split("&");
		for (String param : lstparams) {
			String name = param.split("=")[0];
			String value = "";
			if (param.split("=", 2).length == 2) {
				value = param.split("=", 2)[1];
			}
			if (name.equals("method") || name.equals("action")) {
				Log.i(TAG, name);
			} else {
				params.put(name, value);
			}
		}

		client.post(url,
				params, new AsyncHttpResponseHandler() {

					public void onSuccess(String response) {
						persistentConfig.syncCookiesToAppCookieManager(url);
						fragmentActivity
								.runOnUiThread(new FacebookRegisterShotTask(response));
					}

					public void onFailure(Throwable t, String error) {
						Log.i(TAG, "Failed:" + error);
					}

					class FacebookRegisterShotTask implements Runnable {
						String response;

						FacebookRegisterShotTask(String text) {
							response = text;
						}

						public void run() {
							try {
								webView.setWebViewClient(new WebViewClient() {
									public void onPageFinished(
											final WebView view, final String url) {
										if (url.contains(Utils
												.getBaseDomain(fragmentActivity))) {
											view.loadUrl(Utils.parseFormHtml("parseFormFB"));
										}
									}

									@SuppressLint("NewApi")
									@Override
									public boolean shouldOverrideUrlLoading(WebView view, String url) {
										Logger.i(TAG, "shouldOverrideUrlLoading:" + url);
										return followLink(view, url);
									}
								});
								webView.loadDataWithBaseURL(Utils
										.getBaseDomain(fragmentActivity)
										+ "/users/facebook_register", response,
										"text/html", "UTF-8", null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

				});
	}

	/**
	 * Closes the login, Facebook login, Facebook update and modal dialogs, each in its own
	 * committed transaction, then stores the session. params must be JSON with "User",
	 * "maccess_token" and "token_expire". User may be a nested object, since getString returns it
	 * as JSON text, and it must hold "username".
	 */
	private void mobLoginSuccess(String params) {
		try {

			Fragment fremove = fragmentManager
					.findFragmentByTag("TAG_FRAGMENT_LOGIN");
			if (fremove != null) {
				Logger.i(TAG, "TAG_FRAGMENT_LOGIN remove----");
				fragmentManager.beginTransaction().remove(fremove).commit();
			}
			fremove = fragmentManager.findFragmentByTag("TAG_FRAGMENT_LOGIN_FB");
			if (fremove != null) {
				Logger.i(TAG, "TAG_FRAGMENT_LOGIN_FB remove----");
				fragmentManager.beginTransaction().remove(fremove).commit();
			}

			fremove = fragmentManager
					.findFragmentByTag("TAG_FRAGMENT_UPDATE_FB");
			if (fremove != null) {
				Logger.i(TAG, "TAG_FRAGMENT_UPDATE_FB remove----");
				fragmentManager.beginTransaction().remove(fremove).commit();
			}
			fremove = fragmentManager
					.findFragmentByTag("TAG_FRAGMENT_MODAL");
			if (fremove != null) {
				Logger.i(TAG,  "TAG_FRAGMENT_MODAL remove----");
				fragmentManager.beginTransaction().remove(fremove).commit();
			}

			Logger.i(TAG, "mobLoginSuccess-----------");
			// A missing key throws JSONException, which is caught below. By then the dialogs are
			// gone, and values committed before that key stay saved, so the stored session can be
			// partial.
			JSONObject obj = new JSONObject(params);
			SharedPreferences sharedPreferences = fragmentActivity
					.getSharedPreferences("sp_caldaza", 0);
			sharedPreferences.edit()
					.putString("caldaza_user_info", obj.getString("User"))
					.commit();
			sharedPreferences
					.edit()
					.putString("caldaza_maccess_token",
							obj.getString("maccess_token")).commit();
			sharedPreferences
					.edit()
					.putString("caldaza_token_expire",
							obj.getString("token_expire")).commit();

			String jsonUserInfo = obj.getString("User");
			final String username = new JSONObject(jsonUserInfo)
					.getString("username");
			// Runs only after all three values are committed, so the listener gets the token that
			// Utils.getMaccessToken returns at that point. It needs a handler built with a login
			// listener.
			onLoginListener.onLoginSuccessful(username,
					Utils.getMaccessToken(fragmentActivity));

			Logger.i(TAG, "say hello-----------" + username);
			// The greeting dialog must be shown on the UI thread. saveLogin runs there after it,
			// and a result other than "true" is only logged.
			fragmentActivity.runOnUiThread(new Runnable() {
				public void run() {
					Utils.showHelloDialog(fragmentActivity, username);
					String saveLogin = Utils.saveLogin(fragmentActivity);
					if (!saveLogin.equals("true")) {
						Logger.d(TAG, "ERROR: saveLogin----------" + saveLogin);
					}
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Constant names are the exact command strings the page sends, since dispatch uses valueOf;
	 * renaming a constant stops pages that send the old name from reaching that command.
	 */
	private enum switchCommandJS {
		mobLoginSuccess, mobUpdatedSuccess, mobLoginStartFb, mobFacebookForUpdate, mobLoginGuest, mobOpenNews, mobBuyCoin, mobOpenFanPage, mobOpenGroup, mobOpenContact, parseFormFB, mobPaymentStartIAP, mobPaymentSuccess, mobOpenBrowser, mobOpenModal, parseFormPayment, parseFormDashboard, parseFormLogin, parseFormUpdateFB, mobRequestFB, mobGroupFB, mobSendEmail, mobSendSMS, mobRalbetecSMS, mobRalbetecBank, mobRalbetecPaypal, mobRalbetecCard, mobRalbetecApple, mobLoginStartTw, mobFacebookShare, mobGPlusShare
	}
}
