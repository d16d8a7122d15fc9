/*
 * Checks the web pages the game shows in fragments: the dashboard with its header and back stack,
 * form posts and the error page, links that leave the app, the offline banner, the notification
 * list opened at login, and the modal page. Each page is found by its fragment tag through
 * Web.view and loaded with Web.open. Navigation happens by calling the WebView client's
 * shouldOverrideUrlLoading, as the view itself would. Header buttons are looked up inside the
 * fragment's view by id, and clicking them walks the back stack until the fragment is removed.
 * Before each test one user logs in, and that user is then given two unread notifications.
 */
package com.caldaza.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import vn.caldaza.R;
import vn.caldaza.Web;
import vn.caldaza.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class PagesTest extends PlatformTest {
	/**
	 * The platform's base domain as the game computes it. It is set in logIn and used to build
	 * every platform URL the tests expect.
	 */
	String base;

	@Before
	public void logIn() throws Exception {
		Web.login(game, "ivy", "pw");
		server.setUnread("ivy", 2);
		base = Utils.getBaseDomain(game);
	}

	View header(String tag, int id) {
		// Throws a NullPointerException if no fragment has the tag, so callers open the page
		// before looking up its header.
		return game.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
	}

	/** Follows a link of the page, as the WebView asks its client before loading it. */
	String follow(WebView view, String url) throws Exception {
		// Returning true means the client takes the link over from the WebView. Web.open then
		// returns the page that was loaded.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
		return Web.open(view);
	}

	@Test
	public void theDashboardNavigatesWithItsHeaderAndBackStack() throws Exception {
		game.caldaZaDashBoard();
		WebView view = Web.view(game, "TAG_FRAGMENT_DASHBOARD");
		assertTrue(Web.open(view).contains("<p>ivy</p>"));
		assertEquals(View.GONE, header("TAG_FRAGMENT_DASHBOARD", R.id.img_back).getVisibility());
		// After the dashboard loads, the last URL handed to the view is a javascript: URL, so a
		// script is run on the page after its content.
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:"));

		assertTrue(follow(view, base + "/notifications/index").contains("2 unread notifications"));
		assertEquals(View.VISIBLE, header("TAG_FRAGMENT_DASHBOARD", R.id.img_back).getVisibility());
		// Calling mobAppSDKexecute with "mobOpenNews" through the page bridge moves the same view
		// to the news page.
		Web.bridge(view).mobAppSDKexecute("mobOpenNews", "{}");
		assertTrue(Web.open(view).contains("No news today."));

		// The first back click returns from the news page to the notifications URL.
		header("TAG_FRAGMENT_DASHBOARD", R.id.img_back).performClick();
		assertEquals(base + "/notifications/index", shadowOf(view).getLastLoadedUrl());
		Web.open(view);
		// The second click returns to the dashboard URL.
		header("TAG_FRAGMENT_DASHBOARD", R.id.img_back).performClick();
		assertEquals(base + "/games/dashboard", shadowOf(view).getLastLoadedUrl());
		Web.open(view);
		// The third click, at the root, removes the fragment once the looper runs the transaction.
		header("TAG_FRAGMENT_DASHBOARD", R.id.img_back).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(game.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_DASHBOARD"));
	}

	@Test
	public void theDashboardPostsItsFormsAndSendsOtherLinksOut() throws Exception {
		game.caldaZaDashBoard();
		final WebView view = Web.view(game, "TAG_FRAGMENT_DASHBOARD");
		// A link outside the platform is handed to the device as an activity intent whose data
		// string is the link.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://forum.example/topic");
		assertEquals("http://forum.example/topic", shadowOf(app).getNextStartedActivity().getDataString());

		String page = Web.open(view);
		// Code -2 is WebView's host lookup error. The error page's try-again link must point at
		// the failed URL, with its "&" escaped as "&amp;" in the HTML.
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host lookup", base + "/games/dashboard?tab=1&page=2");
		String error = shadowOf(view).getLastLoadDataWithBaseURL().data;
		assertTrue(error.contains("class=\"btnTryAgain\" href=\"" + base + "/games/dashboard?tab=1&amp;page=2\""));

		// The form from the dashboard page is posted while the error page is showing. The wait
		// ends when the view's loaded data changes from that error page.
		Web.submit(view, page, "parseFormDashboard", "message=stuck");
		Web.waitFor(() -> !shadowOf(view).getLastLoadDataWithBaseURL().data.equals(error));
		assertTrue(Web.data(view).contains("Thank you, ivy."));
		assertTrue(server.requests.contains("POST /plfbase/problems/report {message=stuck}"));
	}

	/** An outside link, even one that names the platform, goes to the device and not into the page. */
	void sendsOut(WebView view) {
		// The platform URL appears only in the link's query, yet the link must still be sent out.
		String link = "http://forum.example/topic?back=" + base + "/users";
		String loaded = shadowOf(view).getLastLoadedUrl();
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
		assertEquals(link, shadowOf(app).getNextStartedActivity().getDataString());
		// The view's last loaded URL is unchanged, so nothing was loaded into the page.
		assertEquals(loaded, shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void outsideLinksLeaveEveryPageWithoutThePlatformHeaders() throws Exception {
		game.caldaZaDashBoard();
		final WebView dashboard = Web.view(game, "TAG_FRAGMENT_DASHBOARD");
		// The dashboard first posts a form so that it is showing loaded data. Then each kind of
		// page is checked in turn.
		Web.submit(dashboard, Web.open(dashboard), "parseFormDashboard", "message=hi");
		Web.waitFor(() -> shadowOf(dashboard).getLastLoadDataWithBaseURL() != null);
		sendsOut(dashboard);
		Web.bridge(dashboard).mobAppSDKexecute("mobOpenModal", "{\"url\": \"" + base + "/categories/index\"}");
		sendsOut(Web.view(game, "TAG_FRAGMENT_MODAL"));
		Web.bridge(dashboard).mobAppSDKexecute("mobFacebookForUpdate", "");
		sendsOut(Web.view(game, "TAG_FRAGMENT_UPDATE_FB"));
		Web.bridge(dashboard).mobAppSDKexecute("mobLoginStartFb", "");
		WebView fb = Web.view(game, "TAG_FRAGMENT_LOGIN_FB");
		// The TAG_FRAGMENT_LOGIN_FB page also claims the outside link. No URL has been loaded into
		// it, so its last loaded URL stays null.
		assertTrue(shadowOf(fb).getWebViewClient().shouldOverrideUrlLoading(fb, "http://forum.example/?back=" + base + "/users"));
		assertNull(shadowOf(fb).getLastLoadedUrl());
		game.caldaZaPay();
		sendsOut(Web.view(game, "TAG_FRAGMENT_PAYMENT"));
		// Opens the notification list through the SDK, passing the game's login listener.
		OnePiece2dx.caldaZaSDK.notification(game.onLoginListener);
		sendsOut(Web.view(game, "TAG_FRAGMENT_NOTIFICATION"));
		game.caldaZaLogout();
		// Logging out and then starting a login shows the login page, which is the last one
		// checked.
		game.caldaZaLogin();
		sendsOut(Web.view(game, "TAG_FRAGMENT_LOGIN"));
	}

	@Test
	public void theDashboardShowsABannerWhileDisconnected() {
		game.caldaZaDashBoard();
		Web.view(game, "TAG_FRAGMENT_DASHBOARD");
		View banner = header("TAG_FRAGMENT_DASHBOARD", R.id.layout_disconnected);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored after the offline step.
		NetworkInfo online = cm.getActiveNetworkInfo();

		// With no active network, the connectivity broadcast makes the dashboard show its
		// disconnected banner. Idling the looper delivers the broadcast.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, banner.getVisibility());

		shadowOf(cm).setActiveNetworkInfo(online);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void unreadNotificationsOpenTheirListAtLogin() throws Exception {
		// The unread count was set only after the setup login, so no list opened then. The second
		// login sees two unread notifications and opens the list by itself.
		assertNull(game.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_NOTIFICATION"));
		game.caldaZaLogout();
		Web.login(game, "ivy", "pw");
		Web.waitFor(() -> game.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_NOTIFICATION") != null);
		WebView view = Web.view(game, "TAG_FRAGMENT_NOTIFICATION");
		assertTrue(Web.open(view).contains("2 unread notifications"));
		// The list opens at its root, so its back button is hidden and the close button removes
		// the fragment.
		assertEquals(View.GONE, header("TAG_FRAGMENT_NOTIFICATION", R.id.img_back).getVisibility());

		header("TAG_FRAGMENT_NOTIFICATION", R.id.img_close).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(game.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_NOTIFICATION"));
	}

	@Test
	public void aModalOpensFromThePageAndClosesAtItsRoot() throws Exception {
		game.caldaZaDashBoard();
		WebView dashboard = Web.view(game, "TAG_FRAGMENT_DASHBOARD");
		Web.bridge(dashboard).mobAppSDKexecute("mobOpenModal", "{\"url\": \"" + base + "/categories/index\"}");

		WebView view = Web.view(game, "TAG_FRAGMENT_MODAL");
		// The URL passed to mobOpenModal is stored in preferences under SHARED_PREF_URL_MODAL.
		assertEquals(base + "/categories/index", prefs.getString("SHARED_PREF_URL_MODAL", ""));
		assertTrue(Web.open(view).contains("No news today."));
		assertEquals(View.GONE, header("TAG_FRAGMENT_MODAL", R.id.img_back).getVisibility());
		follow(view, base + "/notifications/index");
		assertEquals(View.VISIBLE, header("TAG_FRAGMENT_MODAL", R.id.img_back).getVisibility());

		// The first back click returns to the categories page. The second click, at the root,
		// closes the modal.
		header("TAG_FRAGMENT_MODAL", R.id.img_back).performClick();
		Web.open(view);
		header("TAG_FRAGMENT_MODAL", R.id.img_back).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(game.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_MODAL"));
	}
}
