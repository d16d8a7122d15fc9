/*
 * Shows a full-screen, untitled, translucent dialog that inflates fragment_ads. getInstance
 * creates the fragment, stores the activity in it and the cancelable flag in a static field, and
 * onCreate reads the flag later. The flag must therefore be set before the dialog is shown, and it
 * is shared by every instance.
 */
package vn.caldaza.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import vn.caldaza.R;
import vn.caldaza.utils.Logger;

public class FragmentAds extends DialogFragment {
	private static String TAG = FragmentAds.class.getSimpleName();

	private static boolean isCancelable = false;
	private View mainLayout;

	private FragmentActivity fragmentActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.i(TAG, "onCreateView");
		// The inflated view is kept by this fragment only, so it goes with the fragment and its
		// activity.
		mainLayout = inflater.inflate(R.layout.fragment_ads, container, false);
		getDialog().getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		return mainLayout;
	}

	public static FragmentAds getInstance(FragmentActivity activity,
			boolean isCancelable) {
		Logger.i(TAG, "getInstance");
		FragmentAds fragmentAds = new FragmentAds();
		fragmentAds.setData(activity, isCancelable);
		return fragmentAds;
	}

	public void setData(FragmentActivity activity, boolean _isCancelable) {
		isCancelable = _isCancelable;
		fragmentActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE,
				android.R.style.Theme_Translucent_NoTitleBar);

		// Reads the static flag set by setData; if getInstance wasn't used, it keeps its default
		// of false.
		this.setCancelable(isCancelable);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after onCreateView has stored mainLayout.
		initGUI();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a FragmentActivity or this cast throws ClassCastException; it
		// overwrites whatever setData stored.
		fragmentActivity = (FragmentActivity) activity;
	}

	@JavascriptInterface
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initGUI() {
		Logger.i(TAG, "initGUI");
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		super.onDismiss(dialog);
	}

}
