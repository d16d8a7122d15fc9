/*
 * Carries cookies between the WebViews' CookieManager and loopj's PersistentCookieStore, so the
 * pages and the SDK's own HTTP calls share one platform session.
 */
package vn.caldaza.utils;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class PersistentConfig {
	private PersistentCookieStore cookieStore;

	public PersistentConfig(Context context) {
		cookieStore = new PersistentCookieStore(context);
	}

	/**
	 * Copies the CookieManager's cookies for url into the store and hands the store to client.
	 */
	public void syncCookiesFromAppCookieManager(String url, AsyncHttpClient client) {
		String cookies = CookieManager.getInstance().getCookie(url);
		if (cookies != null) {
			for (String pair : cookies.split(";")) {
				int eq = pair.indexOf('=');
				if (eq <= 0)
					continue;
				BasicClientCookie cookie = new BasicClientCookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				cookie.setDomain(Uri.parse(url).getHost());
				cookie.setPath("/");
				cookieStore.addCookie(cookie);
			}
		}
		client.setCookieStore(cookieStore);
	}

	/**
	 * Copies the store's cookies back into the CookieManager for url.
	 */
	public void syncCookiesToAppCookieManager(String url) {
		CookieManager cookieManager = CookieManager.getInstance();
		for (Cookie cookie : cookieStore.getCookies()) {
			cookieManager.setCookie(url, cookie.getName() + "=" + cookie.getValue());
		}
	}
}
