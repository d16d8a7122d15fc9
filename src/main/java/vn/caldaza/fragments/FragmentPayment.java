/*
 * Shows the platform's payment page (/payments/pay) as a full-screen dialog around a WebView whose
 * JsHandler bridge carries the game's payment listener. The page reports a paid order through
 * mobPaymentSuccess, which paymentSuccess hands to the listener; the game calls onFinished once it
 * has given the goods, and that closes the dialog. State is static, as in the other dialogs, so one
 * payment is open at a time.
 */
package vn.caldaza.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.R;
import vn.caldaza.javascript.JsHandler;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.Utils;

public class FragmentPayment extends DialogFragment {
	private static String TAG = FragmentPayment.class.getSimpleName();
	/**
	 * The fields are static, so getNewIntance and paymentSuccess share them across instances, and
	 * the last call of getNewIntance wins.
	 */
	private static OnPayServerSideListener onPayListener;
	private static FragmentActivity fragmentActivity;
	private static FragmentPayment current;
	private static View mainLayout;
	private static WebView webView;
	private static ArrayList<String> arrayURL;

	public interface OnPayServerSideListener {
		public void onPaySuccessful(String userId, String orderId, String orderProduct, String orderInfo,
				String orderTime, OnTransactInGameListener onTransactInGameListener);

		public void onPayFailed();
	}

	public interface OnTransactInGameListener {
		public void onFinished(String orderId);
	}

	/**
	 * Must run before the dialog is shown, because initGUI reads fragmentActivity and
	 * onPayListener; it records this instance as current so onFinished can close it, and returns
	 * it for chaining.
	 */
	public FragmentPayment getNewIntance(OnPayServerSideListener listener, FragmentActivity activity) {
		onPayListener = listener;
		fragmentActivity = activity;
		current = this;
		return this;
	}

	/**
	 * The page's mobPaymentSuccess JSON: user_id, order_id, order_product, order_info, order_time.
	 */
	public static void paymentSuccess(String params) {
		Logger.i(TAG, "paymentSuccess:" + params);
		try {
			JSONObject order = new JSONObject(params);
			// getString throws on any missing key, so an order lacking one of the five fields
			// reaches onPayFailed, never a partial onPaySuccessful.
			onPayListener.onPaySuccessful(order.getString("user_id"), order.getString("order_id"),
					order.getString("order_product"), order.getString("order_info"), order.getString("order_time"),
					new OnTransactInGameListener() {
						@Override
						public void onFinished(String orderId) {
							Logger.i(TAG, "onFinished:" + orderId);
							fragmentActivity.runOnUiThread(new Runnable() {
								public void run() {
									// Does nothing if no dialog is current or showing;
									// dismissAllowingStateLoss still closes it after the activity
									// has saved its state.
									if (current != null && current.getDialog() != null)
										current.dismissAllowingStateLoss();
								}
							});
						}
					});
		} catch (JSONException e) {
			Logger.e(TAG, "paymentSuccess: " + e.getMessage());
			onPayListener.onPayFailed();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainLayout = inflater.inflate(R.layout.fragment_payment, container, false);
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Acts only on the key's release, so one press steps back once; the press itself
				// passes on, and setCancelable(false) keeps it from closing the dialog.
				if (event != null && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					gotoButtonBack();
					return true;
				}
				return false;
			}
		});
		return mainLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
		// Back and outside touches do not dismiss the dialog; back is routed through
		// gotoButtonBack instead.
		setCancelable(false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initGUI();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Stops a page still loading once the dialog is gone.
		webView.stopLoading();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initGUI() {
		// Each new view starts with an empty history.
		arrayURL = new ArrayList<String>();
		mainLayout.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		mainLayout.findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoButtonBack();
			}
		});
		mainLayout.findViewById(R.id.pb_loading).startAnimation(AnimationUtils.loadAnimation(fragmentActivity, R.anim.rotate_spinner));
		webView = (WebView) mainLayout.findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setUserAgentString(Constants.USERAGENT_DEFAULT);
		webView.setWebChromeClient(new WebChromeClient());
		// The bridge must be named "JsHandler", the name the script from Utils.parseFormHtml
		// calls; passing onPayListener lets page callbacks reach the game.
		webView.addJavascriptInterface(new JsHandler(fragmentActivity, webView, null, onPayListener), "JsHandler");
		webView.setWebViewClient(new PaymentWebViewClient());
		// The first page loads with the platform headers: app key, access token and stored
		// character.
		webView.loadUrl(payUrl(), Utils.addHeader(fragmentActivity));
	}

	private static String payUrl() {
		return Utils.getBaseDomain(fragmentActivity) + "/payments/pay";
	}

	/**
	 * Steps back through arrayURL. With [pay, A, B], urlBack is A and both B and A are removed,
	 * leaving [pay]; loading A makes onPageStarted add it again, giving [pay, A]. The last entry
	 * is removed first so index sizeArr - 2 still points at A. With one entry or none the dialog
	 * closes.
	 */
	protected void gotoButtonBack() {
		int sizeArr = arrayURL.size();
		if (sizeArr > 1) {
			String urlBack = arrayURL.get(sizeArr - 2);
			arrayURL.remove(sizeArr - 1);
			arrayURL.remove(sizeArr - 2);
			webView.loadUrl(urlBack, Utils.addHeader(fragmentActivity));
		} else {
			dismiss();
		}
	}

	private class PaymentWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
			if (url.equals(payUrl())) {
				// Reaching the payment page again resets the history, so back from it closes the
				// dialog.
				arrayURL = new ArrayList<String>();
			}
			// The back icon is hidden on the payment page, where back would only close.
			mainLayout.findViewById(R.id.img_back).setVisibility(url.equals(payUrl()) ? View.GONE : View.VISIBLE);
			// Every started page is recorded, redirects included.
			arrayURL.add(url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Only the platform's own pages get the form script, and only once loaded so
			// document.forms is filled; "parseFormPayment" is the command JsHandler receives.
			if (url.startsWith(Utils.getBaseDomain(fragmentActivity))) {
				view.loadUrl(Utils.parseFormHtml("parseFormPayment"));
			}
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// JsHandler.followLink decides each link; returning true keeps the WebView from
			// loading it itself.
			return JsHandler.followLink(view, url);
		}
	}
}
