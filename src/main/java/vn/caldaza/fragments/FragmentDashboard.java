/*
 * Presents the game dashboard as a full-screen dialog around a WebView that loads the base
 * domain's /games/dashboard page with extra headers and exposes a JsHandler bridge to page
 * scripts. A stack of started URLs drives back navigation: onPageStarted pushes each URL and
 * resets at the dashboard, and gotoButtonBack pops to the previous page or dismisses at the root.
 * A connectivity receiver toggles a disconnected banner while the dialog is open. All state is
 * static, so one dashboard is live at a time, and getNewIntance must supply the SDK and listeners
 * before showing.
 */
package vn.caldaza.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

import vn.caldaza.CaldaZaSDK;
import vn.caldaza.R;
import vn.caldaza.fragments.FragmentLogin.OnLoginListener;
import vn.caldaza.fragments.FragmentPayment.OnPayServerSideListener;
import vn.caldaza.javascript.JsHandler;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.Utils;

public class FragmentDashboard extends DialogFragment {

	private static final String TAG = FragmentDashboard.class.getSimpleName();

	private static FragmentActivity fragmentActivity;
	private static boolean isCancelable = false;
	private static View mainLayout;

	private static WebView webView;
	private static TextView textView;
	private static ImageView imageView;
	private static JsHandler jsHandler;
	private static ArrayList<String> arrayURL = null;
	private static OnPayServerSideListener onPayListener;
	private static OnLoginListener onLoginListener;
	private static CaldaZaSDK caldaZaSDK;
	/**
	 * The filter and receiver are static and shared by every instance.
	 */
	private static IntentFilter intentFilter = new IntentFilter(
			ConnectivityManager.CONNECTIVITY_ACTION);
	private static BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			// A null NetworkInfo from Utils.getNetworkInfo means no connection, so the
			// disconnected banner is shown; any other value hides it. mainLayout must already be
			// inflated when a broadcast arrives.
			NetworkInfo networkInfo = Utils.getNetworkInfo(context);
			if (networkInfo == null) {
				mainLayout.findViewById(R.id.layout_disconnected).setVisibility(
						View.VISIBLE);
			} else {
				mainLayout.findViewById(R.id.layout_disconnected).setVisibility(
						View.GONE);
			}
		}
	};

	public static FragmentDashboard getNewIntance(CaldaZaSDK sdk,
			OnLoginListener onLoginListener, OnPayServerSideListener onPayListener) {
		FragmentDashboard fragmentDashboard = new FragmentDashboard();
		// The listeners land in static fields that initGUI reads later when it builds the
		// JsHandler.
		fragmentDashboard.setData(sdk, onLoginListener, onPayListener);
		return fragmentDashboard;
	}

	private void setData(CaldaZaSDK sdk, OnLoginListener _onLoginListener,
			OnPayServerSideListener _onPayListener) {
		caldaZaSDK = sdk;
		onLoginListener = _onLoginListener;
		onPayListener = _onPayListener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Runs before onCreate, which needs this activity to register the receiver; the host must
		// be a FragmentActivity.
		fragmentActivity = (FragmentActivity) activity;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainLayout = inflater.inflate(R.layout.fragment_dashboard, container,
				false);
		getDialog().getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Only the key release is consumed, so one press makes one back step. The press
				// itself returns false, and because isCancelable stays false the dialog isn't
				// closed by it.
				if (event != null && keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					gotoButtonBack();
					return true;
				}
				return false;
			}
		});
		return mainLayout;
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE,
				android.R.style.Theme_Translucent_NoTitleBar);
		// handle softInputMode
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// isCancelable has no setter in this class and stays false, so only the close button or
		// back navigation end the dialog.
		this.setCancelable(isCancelable);
		// This registration is paired with the unregister in onDismiss.
		fragmentActivity.registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initGUI(false);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Stops any page load in flight before the receiver is released.
		webView.stopLoading();
		fragmentActivity.unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void dismiss() {
		Logger.i(TAG, "dismiss");
		super.dismiss();
	}

	@JavascriptInterface
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initGUI(boolean isUpdateUI) {
		Logger.i(TAG, "initGUI");
		// Resets the back stack so a rebuilt dashboard starts with no history.
		arrayURL = new ArrayList<String>();
		// For Button Title
		mainLayout.findViewById(R.id.img_close).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		mainLayout.findViewById(R.id.img_back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						gotoButtonBack();
					}
				});

		View loading = mainLayout.findViewById(R.id.pb_loading);
		loading.startAnimation(AnimationUtils.loadAnimation(fragmentActivity,
				R.anim.rotate_spinner));

		webView = (WebView) mainLayout.findViewById(R.id.webview);
		// Clearing the cache here, together with LOAD_NO_CACHE below, makes every page come from
		// the network.
		webView.clearCache(true);
		// Set WebView property
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// 8 * 1024 is 8192 bytes.
		webSettings.setAppCacheMaxSize(8 * 1024);
		webSettings.setRenderPriority(RenderPriority.HIGH);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUserAgentString(Constants.USERAGENT_DEFAULT);
		webView.setWebChromeClient(new WebChromeClient());
		// Attach a JavaScript interface;
		jsHandler = new JsHandler(fragmentActivity, webView, onLoginListener,
				onPayListener);
		// Page scripts reach jsHandler through the global name JsHandler, and the handler carries
		// the login and payment listeners back to the caller.
		webView.addJavascriptInterface(jsHandler, "JsHandler");
		webView.setWebViewClient(new DashboardWebViewClient());
		// The headers from Utils.addHeader go only with this request and with loads the client
		// re-issues itself.
		webView.loadUrl(Utils.getBaseDomain(fragmentActivity)
				+ "/games/dashboard",
				Utils.addHeader(fragmentActivity));
	}

	protected void openFragmentNotification() {
		// Notifications are refreshed through the SDK before the notification fragment is shown on
		// the activity's fragment manager.
		caldaZaSDK.refreshNotificationService();
		FragmentManager fm = fragmentActivity.getSupportFragmentManager();
		FragmentNotification.newInstance()
				.show(fm, "TAG_FRAGMENT_NOTIFICATION");
	}

	@SuppressLint("NewApi")
	protected void gotoButtonBack() {
		// Example: with history [dashboard, A, B], size is 3, so urlBack becomes A and both B and
		// A are removed, leaving [dashboard]. Loading A then makes onPageStarted push A again,
		// giving [dashboard, A]. The last index is removed first so that size - 2 still points at
		// A. With one entry or none, the dialog is dismissed.
		int size = arrayURL.size();
		String urlBack = Utils.getBaseDomain(fragmentActivity)
				+ "/games/dashboard";
		Logger.i(TAG, "size--urlBackCurrent:" + size);
		if (size > 1) {
			try {
				urlBack = arrayURL.get(size - 2);
				arrayURL.remove(size - 1);
				arrayURL.remove(size - 2);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Logger.i(TAG, "------urlBackCurrent:" + urlBack);
			webView.loadUrl(urlBack, Utils.addHeader(fragmentActivity));
		} else {
			this.dismiss();
		}
	}

	private class DashboardWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(
					View.VISIBLE);
			// An exact match with the dashboard URL restarts the history, so the stack always
			// begins at the dashboard; the same page with extra query text doesn't reset it.
			if (url.equals(Utils.getBaseDomain(fragmentActivity)
					+ "/games/dashboard")) {
				arrayURL = new ArrayList<String>();
			}
			arrayURL.add(url);
			// The header buttons are updated on every page start, including pages reached by back
			// navigation.
			modifyHeader(url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (isBaseDomainUrl(url)) {
				// Only pages on the base host get the string built by Utils.parseFormHtml loaded
				// into them.
				view.loadUrl(Utils.parseFormHtml("parseFormDashboard"));
			}

			// close loading page and show webview
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(
					View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The bundled page-error.html is filled in: [BUTTONSTYLE] becomes btnTryAgain and
			// [RELOADLINK] becomes the failing URL, HTML-escaped, so the error page can retry the
			// same address. If the asset can't be read, the WebView's own error page stays.
			String content = "";
			try (InputStream in = fragmentActivity.getAssets().open(
					"page-error.html")) {
				content = IOUtils.toString(in);
				content = content.replace("[BUTTONSTYLE]", "btnTryAgain");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			String data = content.replace("[RELOADLINK]",
					TextUtils.htmlEncode(failingUrl == null ? "" : failingUrl));
			view.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// The default handling cancels the load on any certificate error.
			super.onReceivedSslError(view, handler, error);
		}

		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.i(TAG, "shouldOverrideUrlLoading:" + url);
			// Links on the base host stay in the WebView and are reloaded with the extra headers.
			// Anything else, such as a mailto link or another host, goes to an ACTION_VIEW intent,
			// and a missing handler is only logged. Returning true always stops the WebView from
			// loading the URL itself.
			if (isBaseDomainUrl(url)) {
				view.loadUrl(url, Utils.addHeader(fragmentActivity));
			} else {
				try {
					fragmentActivity.startActivity(new Intent(
							Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		}

		private boolean isBaseDomainUrl(String url) {
			if (url == null) {
				return false;
			}
			Uri target = Uri.parse(url);
			Uri base = Uri.parse(Utils.getBaseDomain(fragmentActivity));
			String scheme = target.getScheme();
			String host = target.getHost();
			return host != null
					&& host.equalsIgnoreCase(base.getHost())
					&& ("http".equalsIgnoreCase(scheme) || "https"
							.equalsIgnoreCase(scheme));
		}

	}

	public static void modifyHeader(final String url) {
		// Posts the work to the UI thread, so this can be called from any thread.
		fragmentActivity.runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				boolean showbtnBack;
				showbtnBack = true;
				// With lang fixed at en, the en branch runs: the back button is hidden on any URL
				// containing games/dashboard and shown elsewhere. The vi branch would also toggle
				// the txtNews label.
				String lang = "en";
				Logger.d(TAG, "modifyHeader----lang:" + lang);
				if (lang.startsWith("vi")) {
					if (url.contains("games/dashboard")) {
						textView = (TextView) mainLayout
								.findViewById(R.id.txtNews);
						textView.setVisibility(View.VISIBLE);
						textView.setText(fragmentActivity
								.getString(R.string.txtNews));
						showbtnBack = false;
					} else {
						textView = (TextView) mainLayout
								.findViewById(R.id.txtNews);
						textView.setVisibility(View.GONE);
					}
					if (showbtnBack) {
						imageView = (ImageView) mainLayout
								.findViewById(R.id.img_back);
						imageView.setVisibility(View.VISIBLE);
					} else {
						imageView = (ImageView) mainLayout
								.findViewById(R.id.img_back);
						imageView.setVisibility(View.GONE);
					}
				} else if (lang.startsWith("en")) {
					if (url.contains("games/dashboard")) {
						imageView = (ImageView) mainLayout
								.findViewById(R.id.img_back);
						imageView.setVisibility(View.GONE);
					} else {
						imageView = (ImageView) mainLayout
								.findViewById(R.id.img_back);
						imageView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	public static void onRefresh() {
		Logger.i(TAG, "onRefresh DB");
		// Reloads the current page; initGUI must have created webView first.
		webView.reload();
	}

}
