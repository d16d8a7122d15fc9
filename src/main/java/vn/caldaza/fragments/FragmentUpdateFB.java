/*
 * Shows a full-screen dialog that gets an opened Facebook session, posts its access token to the
 * server's /users/updateFromFacebook address and shows the HTML reply in a WebView with a
 * JavaScript bridge. onCreateView restores or creates the active session and calls updateView,
 * which either opens the session or, once it is open, runs initGUI a single time.
 * SessionStatusCallback calls updateView again when the session opens. WebViewClientUpdateFB then
 * drives the loading overlay, the back image, a one-time form script and an error page. Static
 * flags carry state between these steps. fragmentActivity must be set, which onAttach does, before
 * onCreate and onCreateView read it.
 */
package vn.caldaza.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;

import vn.caldaza.R;
import vn.caldaza.javascript.JsHandler;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.PersistentConfig;
import vn.caldaza.utils.Utils;

public class FragmentUpdateFB extends DialogFragment {

	private static String TAG = FragmentUpdateFB.class.getSimpleName();
	private static View mainLayout;
	private static WebView webView;
	private static JsHandler _jsHandler;
	private static FragmentActivity fragmentActivity;
	/**
	 * Static, so the value from the last setData call applies to whichever instance reaches
	 * onCreate next.
	 */
	private static boolean isCancelable;
	/**
	 * Reset in onStart and set after the first finished page that is not url_modal, so the form
	 * script is injected at most once per start.
	 */
	private static boolean checkedLoadData = false;
	/**
	 * True once initGUI has run for an opened session; it stops a second initGUI and makes Back
	 * close the dialog until then.
	 */
	private static boolean updatedView = false; // facebook
	/**
	 * True while url_modal is shown or being loaded by Back; the next Back then dismisses instead
	 * of navigating.
	 */
	private static boolean backDB = false; // facebook
	private static final List<String> PERMISSIONS = Arrays.asList("email"); // facebook
	private Session.StatusCallback statusCallback = new SessionStatusCallback(); // facebook
	private static FragmentLogin.OnLoginListener onLoginListener;
	/**
	 * Read from shared preferences in onCreateView, with "" when the key is absent.
	 */
	private static String url_modal = null;

	@SuppressLint("SimpleDateFormat")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainLayout = inflater.inflate(R.layout.fragment_modal, container, false);

		// FULL SCREEN
		getDialog().getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The feature request has to come before the dialog's content view is set, which
		// DialogFragment does after onCreateView returns.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Reacting only to the key release runs gotoButtonBack once per press, and
				// returning true stops the dialog's own Back cancel.
				if ((event != null) && (keyCode == KeyEvent.KEYCODE_BACK)
						&& (event.getAction() == KeyEvent.ACTION_UP)) {
					gotoButtonBack();
					return true;
				}
				return false;
			}
		});

		mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);

		mainLayout.findViewById(R.id.img_close).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
		// The spinner uses fragmentActivity, which onAttach has already set.
		mainLayout.findViewById(R.id.pb_loading).startAnimation(AnimationUtils.loadAnimation(fragmentActivity, R.anim.rotate_spinner));

		mainLayout.findViewById(R.id.img_back).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						Logger.d(TAG, "btn Back ----------");
						gotoButtonBack();
					}
				});
		// These flags are static, so each new view resets them rather than keep values from an
		// earlier dialog.
		updatedView = false;
		url_modal = fragmentActivity.getSharedPreferences("sp_caldaza", Context.MODE_PRIVATE).getString("SHARED_PREF_URL_MODAL", "");
		backDB = false;

		// FACEBOOK
		Session session = Session.getActiveSession();
		// An existing active session is reused as it is; otherwise one is restored from the saved
		// state, or a new one is created and made active.
		if (session == null) {
			Logger.i(TAG, "1");
			if (savedInstanceState != null) {
				Logger.i(TAG, "2");
				session = Session.restoreSession(getActivity(), null,
						statusCallback, savedInstanceState);
			}
			if (session == null) {
				Logger.i(TAG, "3");
				session = new Session(getActivity());
			}
			Session.setActiveSession(session);
			// A token loaded from the cache lets the session open for read with the email
			// permission right away.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				Logger.i(TAG, "4");
				session.openForRead(new Session.OpenRequest(this)
						.setCallback(statusCallback).setPermissions(PERMISSIONS));
			}
		}
		// Works on whichever session is now active, which the code above ensures is set.
		updateView();
		return mainLayout;
	}

	@SuppressLint("NewApi")
	protected void gotoButtonBack() {
		Logger.i(TAG, "---------backDB---------" + backDB);
		// Before the session opens no page is shown, so Back closes the dialog.
		if (backDB || !updatedView) {
			Logger.i(TAG, "---------dismiss---------");
			dismiss();
		} else {
			backDB = true;
			SharedPreferences sharedPrefs = fragmentActivity.getSharedPreferences("sp_caldaza", Context.MODE_PRIVATE);
			// Leaves a flag in the same preferences file for other code to read.
			sharedPrefs.edit().putString("UPDATEGUESTINDEX", "UPDATEGUESTINDEX").commit();
			Logger.i(TAG, "gotoButtonBack-------" + url_modal);
			// Loads with the headers from Utils.addHeader, as the initial request does.
			webView.loadUrl(url_modal, Utils.addHeader(fragmentActivity));
		}
	}

	// FACEBOOK
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Only an opened session updates the view here: starting a login from a status change
			// would open a session that is still opening, or bring the login back after the user
			// closed it.
			if (session.isOpened()) {
				updateView();
			}
		}
	}

	// FACEBOOK
	private void updateView() {
		Session session = Session.getActiveSession();
		// Relies on the active session set in onCreateView.
		if (session.isOpened()) {
			if (!updatedView) {
				initGUI(session.getAccessToken());
				updatedView = true;
			}
		} else {
			updatedView = false;
			// A session that is neither open nor closed is opened in place; a closed one is
			// replaced through openActiveSession with the login UI allowed.
			if (!session.isOpened() && !session.isClosed()) {
				session.openForRead(new Session.OpenRequest(this).setCallback(
						statusCallback).setPermissions(PERMISSIONS));
			} else {
				Session.openActiveSession(getActivity(), this, true, statusCallback);
			}
		}
	}

	/**
	 * Because setData writes static fields, the listener and cancel flag are shared by every
	 * instance, not held by the one returned.
	 */
	public FragmentUpdateFB getInstance(final FragmentLogin.OnLoginListener mOnLoginListener, final boolean isCancelable) {
		FragmentUpdateFB mDialog = new FragmentUpdateFB();
		mDialog.setData(isCancelable, mOnLoginListener);
		return mDialog;
	}

	public void setData(final boolean _isCancelable, final FragmentLogin.OnLoginListener _onLoginListener) {
		isCancelable = _isCancelable;
		onLoginListener = _onLoginListener;
	}

	public void setActivity(final FragmentActivity _fragmentActivity) {
		fragmentActivity = _fragmentActivity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
		// Uses the static flag set by setData, so setData has to be called before the dialog is
		// created.
		setCancelable(isCancelable);

		// FACEBOOK
		try {
			// Logs a Base64 SHA digest for each signing certificate of the package; lookup and
			// digest errors are ignored.
			PackageInfo info = fragmentActivity.getPackageManager().getPackageInfo("vn.caldaza", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.i("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (NameNotFoundException e) {
		} catch (NoSuchAlgorithmException e) {
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		checkedLoadData = false;
		// The callback stays registered only between onStart and onStop, so status changes after
		// onStop do not reach updateView.
		Session.getActiveSession().addCallback(statusCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.i(TAG, "onStop");
		Session.getActiveSession().removeCallback(statusCallback);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		setActivity((FragmentActivity) activity);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Logger.i(TAG, "onDismiss");
		super.onDismiss(dialog);
	}

	// FACEBOOK
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled login removes the fragment added under the tag "TAG_FRAGMENT_UPDATE_FB".
		if (resultCode == Activity.RESULT_CANCELED) {
			Logger.i(TAG, "RESULT_CANCELED");
			FragmentManager fm = fragmentActivity.getSupportFragmentManager();
			Fragment fremove = fm.findFragmentByTag("TAG_FRAGMENT_UPDATE_FB");
			if (fremove != null) {
				Logger.i(TAG, "RESULT_CANCELED TAG_FRAGMENT_UPDATE_FB");
				fm.beginTransaction().remove(fremove).commit();
			}
		}

		// Passing the result to the session lets it finish the login and then run statusCallback.
		Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
	}

	// FACEBOOK
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		// Saves the session into the Bundle that onCreateView hands to restoreSession.
		Session.saveSession(session, outState);
	}

	/*********************************************************************************************************************************************************************************************
	 ********************************************************************************* WEBVIEW HANDLER
	 *********************************************************************************************************************************************************************************************
	 */

	@JavascriptInterface
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initGUI(String access_token) {
		Logger.i(TAG, "initGUI");
		webView = (WebView) mainLayout.findViewById(R.id.webview);
		webView.clearCache(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// 8 * 1024 gives an app cache limit of 8192 bytes, while LOAD_NO_CACHE below makes page
		// loads skip the HTTP cache.
		webSettings.setAppCacheMaxSize(8 * 1024);
		webSettings.setRenderPriority(RenderPriority.HIGH);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUserAgentString(Constants.USERAGENT_DEFAULT);
		webView.requestFocus(View.FOCUS_UP);
		webView.setWebChromeClient(new WebChromeClient());

		_jsHandler = new JsHandler(fragmentActivity, webView, onLoginListener);
		// Page scripts reach the handler under the name "JsHandler"; it gets the login listener so
		// the page can report a login.
		webView.addJavascriptInterface(_jsHandler, "JsHandler");
		webView.setWebViewClient(new WebViewClientUpdateFB());

		AsyncHttpClient client = Utils.clientAddHeader(fragmentActivity);
		RequestParams params = new RequestParams();
		params.put("token", access_token);
		final String url = Utils.getBaseDomain(fragmentActivity) + "/users/updateFromFacebook";
		final PersistentConfig persistentConfig = new PersistentConfig(fragmentActivity);
		// Copies the app's cookies into the client so the POST carries the current server session;
		// onSuccess copies the reply's cookies back for the WebView.
		persistentConfig.syncCookiesFromAppCookieManager(url, client);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
		        persistentConfig.syncCookiesToAppCookieManager(url);
		        String res = new String(response);
		        // Using the endpoint as base URL makes relative links in the reply resolve against
		        // the server domain.
		        webView.loadDataWithBaseURL(url, res, "text/html", "UTF-8", null);
		    }

		    @Override
		    public void onFailure(Throwable error, String content) {
		        Logger.i(TAG, "Failed" + content);
		        // The overlay comes down and the user is told, as no page will come.
		        mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
		        Utils.toast(fragmentActivity, "The page could not be loaded. Check your connection.");
		    }
		});
	}

	private class WebViewClientUpdateFB extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.i(TAG, "onPageStarted:" + url);
			// Each page start removes any login or modal fragment still shown under their tags.
			FragmentManager fm = fragmentActivity.getSupportFragmentManager();
			Fragment fremove = fm.findFragmentByTag("TAG_FRAGMENT_LOGIN");
			if (fremove != null) {
				Logger.i(TAG, "TAG_FRAGMENT_LOGIN fmremove");
				fm.beginTransaction().remove(fremove).commit();
			}
			fremove = fm.findFragmentByTag("TAG_FRAGMENT_MODAL");
			if (fremove != null) {
				fm.beginTransaction().remove(fremove).commit();
			}

			// The back image is hidden on the two start pages, url_modal and the endpoint, and
			// shown on every other page.
			if (url.equals(url_modal) || url.equals(Utils.getBaseDomain(fragmentActivity) + "/users/updateFromFacebook")) {
				ImageView imageView = (ImageView) mainLayout.findViewById(R.id.img_back);
				imageView.setVisibility(View.GONE);
			} else {
				ImageView imageView = (ImageView) mainLayout.findViewById(R.id.img_back);
				imageView.setVisibility(View.VISIBLE);
			}

			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.i(TAG, "onPageFinished:" + url + "---backDB----" + backDB + "-url_modal-" + url_modal);
			// Only a finished url_modal leaves backDB true; any other page clears it so Back
			// navigates again.
			if (url.equals(url_modal)) {
				backDB = true;
			} else {
				backDB = false;
			}

			Logger.i(TAG, "checkedLoadData:" + checkedLoadData + "---backDB----" + backDB);
			if (!checkedLoadData && !backDB) {
				Logger.i(TAG, "load javascript");
				// The script is loaded only for pages on the base domain, but checkedLoadData is
				// set even when the domain does not match.
				if (url.contains(Utils.getBaseDomain(fragmentActivity))) {
					String jsUpdateFB = Utils.parseFormHtml("parseFormUpdateFB");
					view.loadUrl(jsUpdateFB);
				}
				checkedLoadData = true;
			}

			// Hides the overlay that onPageStarted showed.
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Logger.i(TAG, "onReceivedError:" + description);
			String summary;
			try (InputStream in = fragmentActivity.getAssets().open("page-error.html")) {
				// If the asset cannot be read, the method returns and the WebView keeps its own
				// error page.
				summary = IOUtils.toString(in).replace("[BUTTONSTYLE]", "btnTryAgain");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// The failing URL is HTML-encoded before it replaces the reload placeholder, and null
			// becomes an empty string.
			view.loadDataWithBaseURL(null, summary.replace("[RELOADLINK]", TextUtils.htmlEncode(failingUrl == null ? "" : failingUrl)), "text/html", "utf-8", null);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.i(TAG, "url shouldOverrideUrlLoading:" + url);
			// JsHandler.followLink decides; a true result stops the WebView from loading the URL
			// itself.
			return JsHandler.followLink(view, url);
		}
	}
}
