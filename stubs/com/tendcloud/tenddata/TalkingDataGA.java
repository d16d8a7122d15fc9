/*
 * Stand-in for TalkingData Game Analytics (an analytics service not available here): each call
 * is logged under the tag TalkingData instead of being sent.
 */
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class TalkingDataGA {
	static void log(String call) {
		Log.i("TalkingData", call);
	}

	public static void init(Context context, String appId, String channelId) {
		log("init " + appId + " " + channelId);
	}

	public static void onEvent(String eventId, Map<String, Object> data) {
		log("onEvent " + eventId + " " + data);
	}
}
