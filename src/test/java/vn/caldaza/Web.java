package vn.caldaza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.caldaza.op.OnePiece2dx;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowLooper;

import vn.caldaza.javascript.JsHandler;

/**
 * The host's part of a WebView under Robolectric, which only records what it is asked to load: it
 * fetches the page, plays the page events on the view's WebViewClient and runs the page's calls of
 * the JsHandler bridge.
 */
public class Web {
	static final Pattern CALL = Pattern.compile("mobAppSDKexecute\\('(\\w+)', JSON.stringify\\((.*?)\\)\\);</script>");
	static final Pattern ACTION = Pattern.compile("<form method='post'(?: action='([^']*)')?>");

	/** The WebView of the SDK dialog the activity shows under the tag. */
	public static WebView view(FragmentActivity activity, String tag) {
		ShadowLooper.idleMainLooper();
		return (WebView) activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.webview);
	}

	/** Logs in through the game: opens the login page, submits its form and runs the page the post returns. */
	public static String login(OnePiece2dx game, String user, String password) throws Exception {
		game.caldaZaLogin();
		final WebView view = view(game, "TAG_FRAGMENT_LOGIN");
		String page = open(view);
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:"));
		submit(view, page, "parseFormLogin", "username=" + user + "&password=" + password);
		waitFor(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
		String result = data(view);
		run(view, result);
		return result;
	}

	/** Waits, idling the main looper, until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
		assertTrue("timed out", condition.call());
	}

	/** Loads the URL the view was last asked to load, with its headers and cookies, and plays the page events. */
	public static String open(WebView view) throws Exception {
		String url = shadowOf(view).getLastLoadedUrl();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		Map<String, String> headers = shadowOf(view).getLastAdditionalHttpHeaders();
		if (headers != null)
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
		String cookie = CookieManager.getInstance().getCookie(url);
		if (cookie != null)
			connection.setRequestProperty("Cookie", cookie);
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		String html = new String(in.readAllBytes(), "UTF-8");
		events(view, url);
		return html;
	}

	/** Shows the data the view was last handed, playing the page events at its base URL. */
	public static String data(WebView view) {
		String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
		events(view, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
		return html;
	}

	static void events(WebView view, String url) {
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		ShadowLooper.idleMainLooper();
	}

	public static JsHandler bridge(WebView view) {
		return (JsHandler) shadowOf(view).getJavascriptInterface("JsHandler");
	}

	/** Runs the page's script: each call it makes of the JsHandler bridge. */
	public static void run(WebView view, String html) {
		Matcher call = CALL.matcher(html);
		while (call.find())
			bridge(view).mobAppSDKexecute(call.group(1), call.group(2));
		ShadowLooper.idleMainLooper();
	}

	/** Submits the page's form with the fields, as the script of Utils.parseFormHtml hands it over. */
	public static void submit(WebView view, String html, String command, String fields) {
		Matcher form = ACTION.matcher(html);
		assertTrue("no form in " + html, form.find());
		String action = form.group(1) == null ? "" : form.group(1);
		bridge(view).mobAppSDKexecute(command, "action=" + action + "&method=post&" + fields);
	}
}
