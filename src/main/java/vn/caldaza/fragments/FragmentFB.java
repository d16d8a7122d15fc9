/*
 * Shows a full-screen dialog that logs the user in through a Facebook session, posts the session's
 * access token to the app's server and shows the server's HTML reply in a WebView. onCreateView
 * takes the active Session, or one from the cache, from saved state or a new one, and calls
 * updateView. updateView starts a read-permission login until the session is open, and
 * SessionStatusCallback calls it again once the session opens. The first open session runs
 * initGUI, which sends the token, saves a matching cookie to shared preferences and loads the
 * reply, while WebViewClientFB keeps navigation under the server's /users path. The layout,
 * activity, WebView, listener and flags are static, so every instance shares them.
 */
package vn.caldaza.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

import vn.caldaza.R;
import vn.caldaza.javascript.JsHandler;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.Utils;

public class FragmentFB extends DialogFragment {
	private static String TAG = FragmentFB.class.getSimpleName();
	/**
	 * Static so the key listener, click handlers and inner clients can reach it; each onCreateView
	 * replaces it.
	 */
	private static View mainLayout;
	/**
	 * Set by onAttach or setActivity; used for assets, preferences, the fragment manager and
	 * building server URLs.
	 */
	private static FragmentActivity fragmentActivity;
	private static WebView webView;
	private static JsHandler jsHandler;

	/**
	 * Read by setCancelable in onCreate, so setData must run before that to take effect; false
	 * until set.
	 */
	private static boolean isCancelable = false;
	private static boolean checkedLoadData = false;
	/**
	 * True once initGUI has run for the open session; it keeps updateView from loading the page
	 * twice and tells gotoButtonBack whether a page is showing.
	 */
	private static boolean updatedView = false;
	private static FragmentLogin.OnLoginListener onLoginListener;

	private static final List<String> PERMISSIONS = Arrays.asList("email");
	/**
	 * One callback per instance, added in onStart and removed in onStop, so session changes reach
	 * only a started fragment.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	@Override
	@SuppressLint("SimpleDateFormat")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainLayout = inflater.inflate(R.layout.fragment_login_fb, container, false);
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean result = true;
				// Only the release of Back is consumed; returning true there keeps the dialog from
				// its own cancel on Back, while every other event returns false and passes
				// through.
				if((event != null)&&(keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)){
					gotoButtonBack();
				}
				else{
					result = false;
				}
				return result;
			}
		});


	
		// The loading overlay stays up until a page finishes, a load fails or the login activity
		// returns.
		mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
		mainLayout.findViewById(R.id.img_close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FragmentFB.this.dismiss();
					}
				});


		mainLayout.findViewById(R.id.img_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.d(TAG, "btn Back");
						gotoButtonBack();
					}
				});
		mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
		mainLayout.findViewById(R.id.pb_loading).startAnimation(AnimationUtils.loadAnimation(fragmentActivity, R.anim.rotate_spinner));

		// Reset so a freshly built view loads its page again even when the session is already
		// open.
		updatedView = false;
		Session session = Session.getActiveSession();
		if (session == null) {
			session = Session.openActiveSessionFromCache(getActivity());
			Logger.i(TAG, "0000");
		}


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
			// A session built on a cached token is opened at once with the callback; any other new
			// session is left to updateView to log in.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				Logger.i(TAG, "4");
				session.openForRead(new Session.OpenRequest(this).setCallback(
						statusCallback).setPermissions(PERMISSIONS));
			}
		}
		updateView();
		return mainLayout;
	}



	/**
	 * Example: a new Session in CREATED state is neither open nor closed and gets openForRead,
	 * while a closed one goes through openActiveSession with the login UI allowed.
	 */
	private void updateView() {
		Session session = Session.getActiveSession();
		if(session.isOpened()){
			if(!updatedView){

				initGUI(session.getAccessToken());
				updatedView = true;
				Logger.i(TAG, "show logout");
			}

		}else{
			updatedView = false;
			if (!session.isOpened() && !session.isClosed()) {
				session.openForRead(new Session.OpenRequest(this).setCallback(
						statusCallback).setPermissions(PERMISSIONS));
			} else {
				Session.openActiveSession(getActivity(), this, true, statusCallback);
			}
		}
	}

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

	/**
	 * Works on an existing instance and returns a new one; because setData writes static fields,
	 * the values also reach every other FragmentFB.
	 */
	public FragmentFB getInstance(FragmentLogin.OnLoginListener _onLoginListener, boolean _isCancelable){
		Logger.i(TAG, "getInstance");
		FragmentFB f = new FragmentFB();
		f.setData(_isCancelable,_onLoginListener);
		return f;
	}


	public void setData(boolean _isCancelable, FragmentLogin.OnLoginListener _onLoginListener){
		this.isCancelable = _isCancelable;
		this.onLoginListener = _onLoginListener;
	}

	/**
	 * onAttach overwrites this with the host activity when the fragment is attached.
	 */
	public void setActivity(FragmentActivity activity){
		Logger.i(TAG, "setActivity");
		this.fragmentActivity = activity;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle and setCancelable must be called here, because the dialog is created after
		// onCreate.
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
		setCancelable(isCancelable);

		// Log the key hash of each app signature for the Facebook app setup
		try {
			String packagename = getActivity().getPackageName();
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(
					packagename, PackageManager.GET_SIGNATURES);

			for (Signature signature : info.signatures) {
				// "SHA" is the standard alias for SHA-1; each digest is Base64-encoded and logged
				// under a tag holding the package name, and either failure simply skips the
				// logging.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.i("::::KeyHashFB---packagename:"+packagename+":", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}


	}

	@Override
	public void onStart() {
		Logger.i(TAG, "onStart");
		super.onStart();
		checkedLoadData = false;
		// onCreateView has already made a session active, so the callback is added to that
		// session.
		Session.getActiveSession().addCallback(statusCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(statusCallback);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a FragmentActivity.
		this.fragmentActivity = (FragmentActivity) activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result of 0 (RESULT_CANCELED) removes any fragment tagged TAG_FRAGMENT_LOGIN_FB.
		if(resultCode == 0){
			FragmentManager fm = fragmentActivity.getSupportFragmentManager();
			Fragment fremove = fm.findFragmentByTag("TAG_FRAGMENT_LOGIN_FB"); 
			if (fremove != null) {
				fm.beginTransaction().remove(fremove).commit();
			}
		}
		mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
		// Handing the result to the session finishes or fails the login, which then reaches
		// SessionStatusCallback.
		Session.getActiveSession().onActivityResult(fragmentActivity, requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		// Lets onCreateView bring the session back through restoreSession after the fragment is
		// recreated.
		Session.saveSession(session, outState);
	}

	@JavascriptInterface
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initGUI(String accessToken){
		Logger.i(TAG, "initGUI");
		webView = (WebView) mainLayout.findViewById(R.id.webview);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// 8 * 1024 gives an app cache of 8192 bytes, while LOAD_NO_CACHE makes page loads skip the
		// HTTP cache.
		webSettings.setAppCacheMaxSize(8 * 1024);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUserAgentString(Constants.USERAGENT_DEFAULT);
		webView.setWebChromeClient(new WebChromeClient());
		jsHandler = new JsHandler(fragmentActivity, webView, onLoginListener);
		// Page scripts reach the handler as the global object JsHandler.
		webView.addJavascriptInterface(jsHandler, "JsHandler");

		webView.setWebViewClient(new WebViewClientFB());

		AsyncHttpClient client = Utils.clientAddHeader(fragmentActivity);
		// Cookies set by the response are kept in this store so onSuccess can read them after the
		// POST.
		final CookieStore cookieStore = new PersistentCookieStore(fragmentActivity);
		client.setCookieStore(cookieStore);

		String url = Utils.getBaseDomain(fragmentActivity)+"/users/reveiceAccessToken";
		RequestParams params = new RequestParams();
		params.put("access_token", accessToken);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// The reply body is decoded with the platform default charset.
				String res = new String(response);

				SharedPreferences sharedPreferences = fragmentActivity.getSharedPreferences("sp_caldaza", 0);
				List<Cookie> cookies  = cookieStore.getCookies();
				for(int i = 0; i < cookies.size();i++){
					Cookie obj = cookies.get(i);
					// Any cookie whose text contains the marker is stored as name and value; if
					// several match, the last one wins, as each overwrites the same two keys.
					if(obj.toString().indexOf("CALDAZA") > -1){
						sharedPreferences.edit().putString("COOKIE_NAME", obj.getName()).commit();
						sharedPreferences.edit().putString("COOKIE_VALUE", obj.getValue()).commit();
					}
				}

				// Using the endpoint as base URL lets relative links and resources in the reply
				// resolve against the server.
				webView.loadDataWithBaseURL(Utils.getBaseDomain(fragmentActivity)+"/users/reveiceAccessToken", res, "text/html", "UTF-8", null);
			}

			@Override
			public void onFailure(Throwable t, String error) {
				Log.i(TAG, "Failed"+error);
				// The spinner comes down and the user is told, as no page will come.
				mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
				Utils.toast(fragmentActivity, "The page could not be loaded. Check your connection.");
			}
		});
	}

	/**
	 * Shared by the hardware Back key and the back image.
	 */
	protected void gotoButtonBack(){
		// Before the session opens no page is shown, so Back closes the dialog.
		if (!updatedView) {
			dismiss();
		} else {
			// Once a page is showing, Back takes the WebView to the server's /users page with the
			// app's headers instead of closing the dialog.
			webView.loadUrl(Utils.getBaseDomain(fragmentActivity)+ "/users", Utils.addHeader(fragmentActivity));
		}
	}

	/**
	 * Controls page loads in the dialog: it toggles the back image and overlay, runs the form
	 * script on server pages and shows a local error page.
	 */
	private class WebViewClientFB extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url,
				Bitmap favicon) {
			// Every page start removes any fragment tagged TAG_FRAGMENT_LOGIN.
			FragmentManager fm = fragmentActivity.getSupportFragmentManager();
			Fragment fremove = fm.findFragmentByTag("TAG_FRAGMENT_LOGIN"); 
			if (fremove != null) {
				fm.beginTransaction().remove(fremove).commit();
			}

			// Example: base + /users/reveiceAccessToken shows the back image, while base + /users
			// or any other URL hides it.
			if(url.equals(Utils.getBaseDomain(fragmentActivity)+"/users/reveiceAccessToken")){
				ImageView imageView = (ImageView) mainLayout.findViewById(R.id.img_back);
				imageView.setVisibility(View.VISIBLE);
			}else{
				ImageView imageView = (ImageView) mainLayout.findViewById(R.id.img_back);
				imageView.setVisibility(View.GONE);
			}

			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Any URL containing the base domain gets the parseFormFB script run in it after
			// loading; other pages are left as they are.
			if (url.contains(Utils.getBaseDomain(fragmentActivity))) {
				view.loadUrl(Utils.parseFormHtml("parseFormFB"));
			}

			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Logger.i(TAG, "onReceivedError:"+description);
			String htmlData;
			// The asset's placeholders are filled: [BUTTONSTYLE] becomes btnTryAgain and
			// [RELOADLINK] the HTML-escaped failing URL, empty for null, so a&b becomes a&amp;b;
			// if the asset can't be read, no error page is shown.
			try (InputStream in = fragmentActivity.getAssets().open("page-error.html")) {
				htmlData = IOUtils.toString(in);
				htmlData = htmlData.replace("[BUTTONSTYLE]", "btnTryAgain");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			String reloadLink = failingUrl == null ? "" : TextUtils.htmlEncode(failingUrl);
			view.loadDataWithBaseURL(null, htmlData.replace("[RELOADLINK]", reloadLink), "text/html", "utf-8", null);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.i(TAG, "url shouldOverrideUrlLoading:"+url);
			if (url.startsWith(Constants.BASE_URL_DOMAIN + "/users")) {
				view.loadUrl(url, Utils.addHeader(fragmentActivity));
			}
			return true;
		}

	}
}
