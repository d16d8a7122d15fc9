/*
 * Shows a full-screen, untitled dialog whose WebView loads the notifications page from the base
 * domain, sending the headers from Utils.addHeader. Views and the host activity sit in static
 * fields, so onAttach must store the activity and onCreateView must inflate the layout before
 * initGUI runs from onViewCreated. The back key and the back image both call initGUI again, which
 * reloads the notifications index instead of stepping through history. A nested WebViewClient
 * toggles the loading overlay, shows the back image only away from the index page, and hands link
 * clicks to JsHandler.followLink.
 */
package vn.caldaza.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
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

import vn.caldaza.R;
import vn.caldaza.javascript.JsHandler;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.Utils;

public class FragmentNotification extends DialogFragment {
	private static String TAG = FragmentNotification.class.getSimpleName();
	
	/**
	 * These static fields are shared by every instance, so creating a second dialog overwrites the
	 * references the first one uses.
	 */
	private static View mainLayout;
	private static WebView webView;
	private static FragmentActivity fragmentActivity;
	/**
	 * As a static boolean this starts out false, and onCreate passes its value to setCancelable.
	 */
	private static boolean isCancelable;
	private static JsHandler jsHandler;
	private static ImageView imageView;
	
	public static FragmentNotification newInstance() {
		return new FragmentNotification();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainLayout = inflater.inflate(R.layout.fragment_notification, container, false);
		
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Acting only on ACTION_UP makes one back press run once, and returning true consumes the
		// key so the dialog stays open.
		getDialog().setOnKeyListener(new OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        boolean isCancel = false;
		    	if (event != null && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
		    		Logger.i(TAG, "KEYCODE_BACK");
		    	    processButtonBack();
		    		isCancel = true;
		        }
		        return isCancel;
		    }
		});
		
		return mainLayout;
	}
	
	/**
	 * Rebuilding the GUI reloads the notifications index, so back always returns to the index page
	 * rather than to the previous page.
	 */
	protected void processButtonBack()
	{
		initGUI();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
		setCancelable(isCancelable);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initGUI();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Relies on initGUI having already assigned webView.
		webView.stopLoading();
	}
	
	/**
	 * Builds a separate plain Dialog showing the ads layout on the attached activity, so onAttach
	 * must have run first.
	 */
	public void showDialogAds()
	{
		Dialog dialog = new Dialog(fragmentActivity);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(fragmentActivity.getLayoutInflater().inflate(R.layout.fragment_ads, null));
		dialog.show();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The cast throws ClassCastException if the host activity is not a FragmentActivity.
		fragmentActivity = (FragmentActivity) activity;
	}
	
	@JavascriptInterface
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initGUI() {
		mainLayout.findViewById(R.id.img_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		mainLayout.findViewById(R.id.img_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				processButtonBack();
			}
		});

		//Set Image Back
		imageView = (ImageView) mainLayout.findViewById(R.id.img_back);
		// The back image stays hidden until onPageStarted reports a URL other than the index.
		imageView.setVisibility(View.GONE);  
		
		mainLayout.findViewById(R.id.pb_loading).startAnimation(
            		AnimationUtils.loadAnimation(fragmentActivity, R.anim.rotate_spinner));
		webView = (WebView) mainLayout.findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // 8 * 1024 * 1024 = 8,388,608 bytes, which is 8 MiB of application cache.
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        webSettings.setAppCachePath(fragmentActivity.getCacheDir()
                .getAbsolutePath());
        webSettings.setRenderPriority(RenderPriority.HIGH);
        // LOAD_NO_CACHE makes each load go to the network, whatever the cache settings above.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUserAgentString(Constants.USERAGENT_DEFAULT);
        webView.setWebChromeClient(new WebChromeClient());
        jsHandler = new JsHandler(fragmentActivity, webView);
        // Page scripts reach this handler under the global name JsHandler.
        webView.addJavascriptInterface(jsHandler, "JsHandler");
        webView.setWebViewClient(new NotificationWebViewClient());
        webView.loadUrl(Utils.getBaseDomain(fragmentActivity) + "/notifications/index",Utils.addHeader(fragmentActivity));
        
	}
	private class NotificationWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.i(TAG, "onPageStarted:" + url);
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
			imageView = (ImageView) mainLayout.findViewById(R.id.img_back);
			// The comparison is an exact string match, so a trailing slash or a query string
			// counts as a non-index page and shows the back image.
			if(url.equals(Utils.getBaseDomain(fragmentActivity) + "/notifications/index"))
			{
				imageView.setVisibility(View.GONE);
			}
			else
			{
				imageView.setVisibility(View.VISIBLE);
			}
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.i(TAG, "onPageFinished:" + url);
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}
		
		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) 
		{
			// The inherited handler cancels the load, so a page with a certificate error does not
			// display.
			super.onReceivedSslError(view, handler, error);
			
		}
		
		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// The boolean from followLink decides the outcome: false lets the WebView load the URL
			// itself, and true leaves the navigation to the handler.
			return JsHandler.followLink(view, url);
		}
		
	}

}
