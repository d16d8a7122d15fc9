/*
 * Stand-in for the native game's Java bridge (the game itself is not part of this project). The
 * game's side of each call is kept in public static fields, where a host or a test reads what
 * the game was handed; getValuesOfSensors answers the game's shake threshold setting.
 */
package com.octopus.OnePiece2dx.util;

import org.json.JSONObject;

public class OPJ2CUtil {
	public static volatile String loginInfo;
	public static volatile String notificationNumb;
	public static volatile String boughtOrderId, boughtProduct;
	public static volatile int shakes;
	public static volatile String shakeThread;
	public static volatile int sensorThreshold = 14;

	public static String getValByKey(String json, String key) {
		try {
			return new JSONObject(json).optString(key);
		} catch (Exception e) {
			return "";
		}
	}

	public static void loginCallBack(String userInfo) {
		System.out.println("game: loginCallBack " + userInfo);
		loginInfo = userInfo;
	}

	public static void addNotificationNumb(String number) {
		System.out.println("game: addNotificationNumb " + number);
		notificationNumb = number;
	}

	public static void mobBuySucc(String orderId, String product) {
		System.out.println("game: mobBuySucc " + orderId + " " + product);
		boughtOrderId = orderId;
		boughtProduct = product;
	}

	public static void SensorCallBack() {
		shakeThread = Thread.currentThread().getName();
		shakes++;
	}

	public static int getValuesOfSensors() {
		return sensorThreshold;
	}
}
