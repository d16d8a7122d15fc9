/*
 * Plain blocking HTTP calls to the platform.
 */
package vn.caldaza.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class NetUtils {
	private static String TAG = NetUtils.class.getSimpleName();

	/**
	 * GETs url and returns the body as text, or "" when the request fails.
	 */
	public static String getAPI(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			try {
				return IOUtils.toString(in, "UTF-8");
			} finally {
				in.close();
				connection.disconnect();
			}
		} catch (Exception e) {
			Logger.e(TAG, "getAPI failed: " + e);
			return "";
		}
	}
}
