/*
 * Shows a full-screen dialog whose WebView opens a given modal URL, with close and back buttons
 * and its own history of started URLs. newInstance stores the activity, listener and URL in static
 * fields and also saves the URL in the "sp_caldaza" preferences. onCreateView hooks the back key,
 * and onViewCreated sets up the WebView and loads the URL. ModalWebViewClient appends each started
 * URL to arrayURL and shows the back button away from the start page, while gotoButtonBack pops
 * that list or closes the dialog. Every field is static, so all instances share them.
 */
package vn.caldaza.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.ArrayList;

import vn.caldaza.R;
import vn.caldaza.javascript.JsHandler;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.Utils;

public class FragmentModal extends DialogFragment {
	/**
	 * Start page of the modal. When it starts again, the history resets and the back button is
	 * hidden. It also decides the one-entry case in gotoButtonBack.
	 */
	private static String URL_Modal;
	private static boolean isCancelable;
	private static FragmentLogin.OnLoginListener onLoginListener;
	private static View mainLayout;
	private static WebView webView;
	private static JsHandler jsHandler;
	private static ArrayList<String> arrayURL;
	private static FragmentActivity fragmentActivity;
	private static String TAG = FragmentModal.class.getSimpleName();
		
	public static FragmentModal newInstance(FragmentActivity fragmentActivity, FragmentLogin.OnLoginListener onLoginListener, String url_modal) {
		FragmentModal fragment = new FragmentModal();
		fragment.setData(fragmentActivity, onLoginListener, url_modal);
		return fragment;
	}
	
	/**
	 * Static, so each call overwrites the values for every instance. The URL is also stored under
	 * "SHARED_PREF_URL_MODAL" in private mode, and commit() writes it synchronously on the calling
	 * thread.
	 */
	public static void setData(FragmentActivity fragmentActivity, FragmentLogin.OnLoginListener loginListener, String url){
		URL_Modal = url;
		onLoginListener = loginListener;
		FragmentModal.fragmentActivity = fragmentActivity;
		SharedPreferences sp = fragmentActivity.getSharedPreferences("sp_caldaza", 0);
		sp.edit().putString("SHARED_PREF_URL_MODAL", url).commit();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainLayout = inflater.inflate(R.layout.fragment_modal, container, false);
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Consumes the back key on release and moves back one page in the modal's history.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean handled =  false;
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					Logger.i(TAG, "KEYCODE_BACK");
					gotoButtonBack();
					handled = true;
				}				
				return handled;
			}
		});
		return mainLayout;
	}
	
	protected void processButtonBack(){
		dismiss();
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
		webView.stopLoading();
	}
			
	@JavascriptInterface
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })		
	private void initGUI() {
		Logger.i(TAG, "URL_Modal--"+URL_Modal);
		// A new history for each created view; onPageStarted adds the modal URL as its first
		// entry.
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
				Logger.d(TAG, "btn Back");
				gotoButtonBack();
			}
		});
		mainLayout.findViewById(R.id.pb_loading).startAnimation(AnimationUtils.loadAnimation(this.fragmentActivity, R.anim.rotate_spinner));
		webView = (WebView) mainLayout.findViewById(R.id.webview);		
        WebSettings webSettings = webView.getSettings(); 
        webSettings.setJavaScriptEnabled(true); 
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(false); 
        webSettings.setAllowFileAccess(true); 
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUserAgentString(Constants.USERAGENT_DEFAULT);
        
        WebChromeClient myWebClient = new WebChromeClient();
        webView.setWebChromeClient(myWebClient);        
        // JsHandler is registered under the name "JsHandler" before the first load, so the modal
        // page's scripts can reach it and the login listener.
        jsHandler = new JsHandler(fragmentActivity, webView, onLoginListener);
        webView.addJavascriptInterface(jsHandler, "JsHandler");
        webView.setWebViewClient(new ModalWebViewClient());
        // Loads the start URL with the headers from Utils.addHeader.
        webView.loadUrl(URL_Modal, Utils.addHeader(fragmentActivity));
	}
	
	/** * * Web view client * 
	 * */
	private class ModalWebViewClient extends WebViewClient {
		
		/**
		 * Keeps the back button in step with the history: an exact match with URL_Modal starts a
		 * new list and hides back, and any other URL shows back. The URL is appended after that
		 * check, so the start page becomes the first entry.
		 */
		@Override 
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
			if(url.equals(URL_Modal)){
				Logger.i(TAG, "clear arrayURL---");
				arrayURL = new ArrayList<String>();
				((ImageView)mainLayout.findViewById(R.id.img_back)).setVisibility(View.GONE);
			}else{
				ImageView img_Back=(ImageView)mainLayout.findViewById(R.id.img_back);
				img_Back.setVisibility(View.VISIBLE);
			}
			arrayURL.add(url);			
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}
		
		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Back-button visibility is handled in onPageStarted, so this method only returns what
			// JsHandler.followLink decides.
			Logger.i(TAG, "---------shouldOverrideUrlLoading---------"+url);			
			return JsHandler.followLink(view, url);
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	@SuppressLint("NewApi")
	protected void gotoButtonBack(){
		int sizeArr = arrayURL.size();
		// This default survives only if reading the list throws before it is reassigned.
		String urlb = "/games/dashboard";
		if(sizeArr>1){
			try {
				urlb = arrayURL.get(sizeArr-2);
				arrayURL.remove(sizeArr-1);
				arrayURL.remove(sizeArr-2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			webView.loadUrl(urlb, Utils.addHeader(fragmentActivity));
		}else if(sizeArr==1){
			String urlDB = arrayURL.get(0);
			if(urlDB.equals(URL_Modal)){
				Logger.i(TAG, "urlDB---"+urlDB);
				// Removal goes through the activity's fragment manager by tag. If no fragment has
				// that tag, nothing happens and the dialog stays open.
				FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
				Fragment fremove = fragmentManager.findFragmentByTag("TAG_FRAGMENT_MODAL");
				if(fremove!=null){
					Logger.i(TAG, "close Modal---");
					fragmentManager.beginTransaction().remove(fremove).commit();
				}
			}else{
				dismiss();
			}
		}else{
			dismiss();
		}
	}
}
