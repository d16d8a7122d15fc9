/*
 * Form posts to the platform carrying the SDK's headers: post blocks and throws IOException
 * when the platform does not answer 2xx, postAsyncHttpClient goes through loopj and only logs.
 */
package vn.caldaza.service;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import vn.caldaza.utils.Constants;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.Utils;

public class ServiceHelper {
	private static String TAG = ServiceHelper.class.getSimpleName();

	public static void post(Context context, String url, Map<String, String> params) throws IOException {
		// Builds key=value pairs joined by "&", both sides URL-encoded as UTF-8: {clientState: "a
		// b", x: "1"} gives "clientState=a+b&x=1". An empty map posts an empty body.
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			connection.setRequestProperty("User-Agent", Constants.USERAGENT_DEFAULT);
			// Set after the content type and user agent, so an SDK header of the same name would
			// replace those.
			for (Map.Entry<String, String> header : Utils.addHeader(context).entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Reading the status completes the exchange; anything outside 200–299, such as 302 or
			// 500, throws.
			int status = connection.getResponseCode();
			if (status < 200 || status > 299)
				throw new IOException("Post failed with error code " + status);
		} finally {
			// Runs whether the write or the status check throws.
			connection.disconnect();
		}
	}

	public static void postAsyncHttpClient(Context context, final String url, Map<String, String> params) {
		// Fire and forget: the outcome is only logged and the caller is never told whether the
		// post succeeded.
		Utils.clientAddHeader(context).post(url, new RequestParams(params), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				Logger.i(TAG, url + " -> " + content);
			}

			@Override
			public void onFailure(Throwable t, String error) {
				Logger.e(TAG, url + " failed: " + error);
			}
		});
	}
}
