package vn.caldaza.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vn.caldaza.CaldaZaSDKHelper;
import vn.caldaza.R;
import vn.caldaza.adapter.ListItemAdapter;
import vn.caldaza.entry.ItemEntry;
import vn.caldaza.iab.IabHelper;
import vn.caldaza.iab.IabResult;
import vn.caldaza.iab.Inventory;
import vn.caldaza.iab.Purchase;
import vn.caldaza.iab.SkuDetails;
import vn.caldaza.javascript.JsHandler;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.Utils;

public class FragmentPaymentBilling extends DialogFragment implements
		OnItemClickListener {

	private static String TAG = FragmentPaymentBilling.class.getSimpleName();

	private static View mainLayout;
	private static ListView listView;
	private static List<ItemEntry> rowItems;
	private static WebView webView;
	private static FragmentActivity fragmentActivity;
	private static boolean isCancelable;
	private static JsHandler jsHandler;
	private static ArrayList<String> arrayURL;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// The helper object
	IabHelper mHelper;

	public FragmentActivity getNewIntance(FragmentActivity activity) {
		fragmentActivity = activity;
		return fragmentActivity;
	}

	// billing demo
	private static String[] SKUs = { "pack_01", "pack_02", "pack_05",
			"pack_10", "pack_25" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainLayout = inflater.inflate(R.layout.fragment_payment_billing,
				container, false);

		getDialog().getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean isCancel = false;
				if (event != null && keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					gotoButtonBack();
					isCancel = true;
				}
				return isCancel;
			}
		});

		return mainLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE,
				android.R.style.Theme_Translucent_NoTitleBar);
		setCancelable(isCancelable);

		// billing
		setupBilling();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initGUI();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		fragmentActivity = (FragmentActivity) activity;
	}

	@JavascriptInterface
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initGUI() {
		arrayURL = new ArrayList<String>();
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

		mainLayout.findViewById(R.id.loading_wrapper).setVisibility(
				View.VISIBLE);
		rowItems = CaldaZaSDKHelper.getListItem(fragmentActivity);
		listView = (ListView) mainLayout.findViewById(R.id.listView);
		ListItemAdapter adapter = new ListItemAdapter(fragmentActivity,
				rowItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
	}
	

	private void gotoButtonBack() {
		Logger.i(TAG, "gotoButtonBack:");
		int arrayURLSize = arrayURL.size();
        String urlBack = "/payments/pay";
		if (arrayURLSize > 1) {
			try
			{
	            urlBack = arrayURL.get(arrayURLSize - 2);
	            arrayURL.remove(arrayURLSize - 1);
				arrayURL.remove(arrayURLSize - 2);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			webView.loadUrl(urlBack, Utils.addHeader(fragmentActivity));
		} else {
			dismiss();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// This fragment never creates a WebView, so it may be null here
		if (webView != null) {
			webView.stopLoading();
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	// Billing demo

	private void setupBilling() {

		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		// Create the helper, passing it our context and the public key to
		// verify signatures with

		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(fragmentActivity, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.e(TAG, "Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				Log.d(TAG, "mQueryFinishedListener SKUs List:" + SKUs);
				mHelper.queryInventoryAsync(true, Arrays.asList(SKUs),
						mQueryFinishedListener);
			}
		});
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			// Is it a failure?
			if (result.isFailure()) {
				return;
			}

			List<String> listSkus = inventory.getAllOwnedSkus();
			String tmp = null;
			for (String sku : listSkus) {
				tmp += sku + "\t";
			}
			System.out.println(tmp);

			for (String sku : SKUs) {
				SkuDetails skuDetails = inventory.getSkuDetails(sku);
				Log.d(TAG, "SKU got details " + skuDetails);
			}

		}
	};

	// Clicking any list item starts the purchase flow for the first SKU
	public void onItemClick(AdapterView<?> adapView, View v, int position, long id) {
		Logger.i(TAG, "onItemClick" + (position + 1) + ": "
				+ rowItems.get(position));

		// launch the purchase UI flow.
		// We will be notified of completion via mPurchaseFinishedListener
		Log.d(TAG, "Launching purchase flow for gas.");
		// An empty developer payload is sent
		String payload = "";

		mHelper.launchPurchaseFlow(fragmentActivity, SKUs[0], RC_REQUEST,
				mPurchaseFinishedListener, payload);
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
				return;
			} else {
				Log.d(TAG, "Purchase successful.");

			}
		}
	};

}
