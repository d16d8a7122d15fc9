/*
 * Stand-in for the Ralbetec payment SDK (a billing service this project does not rebuild): a card
 * payment is never made here, so it answers unpaid and never announces
 * RalbetecAction.PAYMENT_SUCCESS_ACTION.
 */
package com.ralbetec.payment;

import android.content.Context;
import android.util.Log;

public class RalbetecPayment {
	private static RalbetecPayment instance;

	public static RalbetecPayment getInstance() {
		if (instance == null)
			instance = new RalbetecPayment();
		return instance;
	}

	public void setContext(Context context, String apiKey, String apiSecret) {
	}

	public void makeCardPayment(String name, String description, String noticeUrl, String state, String target) {
		Log.i("RalbetecPayment", "card payment '" + name + "' for " + target + ": unpaid");
	}
}
