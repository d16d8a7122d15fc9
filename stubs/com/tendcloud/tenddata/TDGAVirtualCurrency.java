/*
 * Stand-in for TalkingData Game Analytics' charge and reward records (see TalkingDataGA).
 */
package com.tendcloud.tenddata;

/**
 * These calls are only logged through TalkingDataGA.log, not reported to TalkingData.
 */
public class TDGAVirtualCurrency {
	public static void onChargeRequest(String orderId, String iapId, double currencyAmount, String currencyType,
			double virtualCurrencyAmount, String paymentType) {
		TalkingDataGA.log("onChargeRequest " + orderId + " " + iapId + " " + currencyAmount + " " + currencyType + " "
				+ virtualCurrencyAmount + " " + paymentType);
	}

	public static void onChargeSuccess(String orderId) {
		TalkingDataGA.log("onChargeSuccess " + orderId);
	}

	public static void onReward(double virtualCurrencyAmount, String reason) {
		TalkingDataGA.log("onReward " + virtualCurrencyAmount + " " + reason);
	}
}
