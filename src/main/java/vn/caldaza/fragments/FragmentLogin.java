/*
 * Shows a full-screen, title-less dialog whose WebView opens the site's "/users" page and keeps
 * its own back history of started URLs. getInstance stores the activity, listener and cancel flag.
 * onCreate applies the cancel flag. onCreateView inflates the layout and hooks the back key, and
 * onViewCreated calls initGUI, which sets up the WebView and loads the first page.
 * LoginWebViewClient appends each started URL to arrayURL and refreshes the header through
 * modifyHeader, while gotoButtonBack pops that list to navigate back. Every field is static, so
 * all instances share the same views, history and listener.
 */
package vn.caldaza.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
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
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

import vn.caldaza.R;
import vn.caldaza.javascript.JsHandler;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.Utils;

public class FragmentLogin extends DialogFragment {
	/**
	 * Read by onCreate through setCancelable, so setData must have stored it before the fragment
	 * is created.
	 */
	private static boolean isCancelable;
	private static OnLoginListener onLoginListener;
	private static View mainLayout;
	private static WebView webView;
	private static JsHandler jsHandler;
	private static FragmentActivity fragmentActivity;
	/**
	 * URLs reported by onPageStarted, oldest first. The list is reset whenever the base "/users"
	 * page starts and is trimmed by gotoButtonBack.
	 */
	private static ArrayList<String> arrayURL;
	private static TextView textView;
	private static ImageView imageView;
	private static String TAG = FragmentLogin.class.getSimpleName();

	/**
	 * Handed to JsHandler in initGUI; this fragment never calls these methods itself.
	 */
	public interface OnLoginListener {		
	    public void onLoginFailed();
	    public void onLoginSuccessful(String user_id, String session_id);    
	}	
	
	public FragmentLogin() {
	   
	}
	
	/**
	 * Use this instead of the bare constructor, because setData fills the static fields that
	 * onCreate and initGUI read.
	 */
	public static FragmentLogin getInstance(FragmentActivity fragmentActivity, OnLoginListener onLoginListener, boolean isCancelable) {
		Logger.i(TAG, "getInstance");
		FragmentLogin fragment = new FragmentLogin();
		fragment.setData(fragmentActivity, onLoginListener, isCancelable);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.i(TAG, "onCreateView");
		mainLayout = inflater.inflate(R.layout.fragment_login, container, false);
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The back key steps back through the in-dialog history instead of closing the dialog.
		// Only the key-up event is consumed, so one press triggers one step.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean handled =  false;
				if (event != null)
					if ( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
						gotoButtonBack();
						handled = true;
					}				
				return handled;
			}
		});
		return mainLayout;
	}	
	
	@SuppressLint("NewApi")
	protected void gotoButtonBack(){
		int sizeArr = arrayURL.size();
		Logger.i(TAG, "------gotoButtonBack:"+sizeArr);
		String urlBackCurrent = Utils.getBaseDomain(fragmentActivity)+"/users";
		if (sizeArr ==0 || sizeArr ==1){
			Logger.i(TAG, "-size=0|1-----urlBackCurrent:"+urlBackCurrent);			
			// The header is updated before loading so the back button and title match the target
			// page at once.
			modifyHeader(urlBackCurrent);
			webView.loadUrl(urlBackCurrent, Utils.addHeader(fragmentActivity));
		}else if(sizeArr>1){
			try {
				urlBackCurrent = arrayURL.get(sizeArr-2);
				arrayURL.remove(sizeArr-1);
				arrayURL.remove(sizeArr-2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Logger.i(TAG, "------urlBackCurrent:"+urlBackCurrent);			
			modifyHeader(urlBackCurrent);
			webView.loadUrl(urlBackCurrent, Utils.addHeader(fragmentActivity));
		}else{
			dismiss();
		}
	}

	/**
	 * Assignments through "this" write static fields, so the values are shared by every
	 * FragmentLogin; onAttach later replaces the activity with the one actually attached.
	 */
	public void setData(FragmentActivity fragmentActivity, OnLoginListener loginListener, boolean isCancelable){
		this.isCancelable = isCancelable;
		this.onLoginListener = loginListener;
		this.fragmentActivity = fragmentActivity;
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
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Keeps modifyHeader, the web client and the URL helpers working against the current host
		// activity.
		fragmentActivity = (FragmentActivity)activity;
	}
	
	@JavascriptInterface
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })		
	private void initGUI() {
		Logger.i(TAG, "initGUI");
		// A new history is created each time the view is created; the first entry is added when
		// the initial load starts.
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
		
		mainLayout.findViewById(R.id.pb_loading).startAnimation(AnimationUtils.loadAnimation(this.fragmentActivity, R.anim.rotate_spinner));
		
		webView = (WebView) mainLayout.findViewById(R.id.webview);
		// Together with LOAD_NO_CACHE below, this makes pages come from the network rather than
		// from cached copies.
		webView.clearCache(true);
		
        WebSettings webSettings = webView.getSettings(); 
        webSettings.setJavaScriptEnabled(true); 
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(false); 
        webSettings.setAllowFileAccess(true); 
        webSettings.setAppCacheEnabled(true); 
        webSettings.setDatabaseEnabled(true); 
        // 1024 * 8 = 8192 bytes.
        webSettings.setAppCacheMaxSize( 1024 * 8 );
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); 
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUserAgentString(Constants.USERAGENT_DEFAULT);
        
        WebChromeClient myWebClient = new WebChromeClient();
        webView.setWebChromeClient(myWebClient);  
        
        // JsHandler receives the login listener so page scripts can report results through the
        // object named "JsHandler". It is registered before the first loadUrl so it is available
        // to that page.
        jsHandler = new JsHandler(fragmentActivity, webView, onLoginListener);
        webView.addJavascriptInterface(jsHandler, "JsHandler");
        webView.setWebViewClient(new LoginWebViewClient());
        // The start page is the base domain plus "/users", requested with the headers from
        // Utils.addHeader. Its URL also resets the history in onPageStarted.
        webView.loadUrl(Utils.getBaseDomain(fragmentActivity)+"/users", Utils.addHeader(fragmentActivity));
	}
			
	/**
	 * Runs on the UI thread because it is called from WebViewClient callbacks and gotoButtonBack.
	 * On login_email, register_mobile and reset_password_mobile pages it hides the title and shows
	 * the back button; any other URL shows the title and hides back. Matching uses contains, so
	 * ".../users/login_email?x=1" still counts as the email login page.
	 */
	public static void modifyHeader(final String url) {
		fragmentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.d(TAG, "modifyHeader----url:" + url);
				
				boolean isShowBtnBack = false;
				if (url.contains("users/login_email")) {
					textView = (TextView)mainLayout.findViewById(R.id.txtLogin);
					textView.setVisibility(View.GONE);
					textView.setText(fragmentActivity.getString(R.string.txtLogin));
					
					isShowBtnBack = true;
				} else if (url.contains("users/register_mobile")) {
					textView = (TextView)mainLayout.findViewById(R.id.txtLogin);
					textView.setVisibility(View.GONE);
				
					isShowBtnBack = true;
				} else if (url.contains("users/reset_password_mobile")) {
					textView = (TextView)mainLayout.findViewById(R.id.txtLogin);
					textView.setVisibility(View.GONE);
				
					isShowBtnBack = true;
				}else {
					textView = (TextView)mainLayout.findViewById(R.id.txtLogin);
					textView.setVisibility(View.VISIBLE);
					textView.setText(fragmentActivity.getString(R.string.txtLogin));
					
					isShowBtnBack = false;				
				}
				
				if (isShowBtnBack) {
					imageView =(ImageView)mainLayout.findViewById(R.id.img_back);
					imageView.setVisibility(View.VISIBLE);
				} else {
					imageView =(ImageView)mainLayout.findViewById(R.id.img_back);
					imageView.setVisibility(View.GONE);
				}
				
			}
		});
		
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Stops any page still loading once the dialog goes away.
		webView.stopLoading();
	}
	
	/** * * Web view client * 
	 * */
	private class LoginWebViewClient extends WebViewClient {
		/**
		 * Shows the loading overlay, then records the URL. The comparison with the base "/users"
		 * URL is exact, so only that URL restarts the history; a trailing slash or query string
		 * does not.
		 */
		@Override 
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.i(TAG, "onPageStarted");
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
			mainLayout.findViewById(R.id.loading_wrapper).setClickable(false);
			view.setClickable(false);
			if(url.equals(new StringBuilder(String.valueOf(Utils.getBaseDomain(fragmentActivity))).append("/users").toString())){
				arrayURL = new ArrayList<String>();
			}
			arrayURL.add(url);
			modifyHeader(url);
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Logger.i(TAG, "onPageFinished");
			// Only pages whose URL contains the base domain get the script from
			// Utils.parseFormHtml("parseFormLogin") run in them.
			if(url.contains(Utils.getBaseDomain(fragmentActivity))){
				view.loadUrl(Utils.parseFormHtml("parseFormLogin"));
			}
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
			view.setClickable(false);
		}
		
		@Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			String summary = "";
	        try (InputStream inputStream = fragmentActivity.getAssets().open("page-error.html")) {
	            summary = IOUtils.toString(inputStream).replace("[BUTTONSTYLE]", "btnTryAgain");
	        } catch (Exception e) {
	            e.printStackTrace();
	          return;
	        }
	        view.loadDataWithBaseURL(null, summary.replace("[RELOADLINK]", TextUtils.htmlEncode(failingUrl == null ? "" : failingUrl)), "text/html", "utf-8", null);
	    }
		
		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.i(TAG, "shouldOverrideUrlLoading:"+url);
			if (JsHandler.isBaseDomainURL(url)) {
				modifyHeader(url);
			}
			return JsHandler.followLink(view, url);
		}
	}
}
