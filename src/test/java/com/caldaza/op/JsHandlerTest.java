/*
 * Drives the JavaScript bridge of the dashboard page the way its scripts would, calling
 * mobAppSDKexecute with a command name and a JSON parameter string. Depending on the command, the
 * bridge starts an activity, opens a web page fragment such as the Facebook login or payment page,
 * or calls the platform through the test server. The tests read the results from Robolectric
 * shadows, the fragment manager, the stored login info and the server's request log. Each test
 * starts logged in with the dashboard open.
 */
package com.caldaza.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.octopus.OnePiece2dx.util.OPJ2CUtil;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import vn.caldaza.R;
import vn.caldaza.Web;
import vn.caldaza.fragments.FragmentGroupFB;
import vn.caldaza.fragments.FragmentRequestFB;
import vn.caldaza.fragments.FragmentShareFB;
import vn.caldaza.javascript.JsHandler;
import vn.caldaza.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class JsHandlerTest extends PlatformTest {
	WebView page;
	JsHandler js;
	String base;

	/** The dashboard page's bridge, as its scripts call it. */
	@Before
	public void openDashboard() throws Exception {
		Web.login(game, "mia", "pw");
		game.caldaZaDashBoard();
		page = Web.view(game, "TAG_FRAGMENT_DASHBOARD");
		js = Web.bridge(page);
		base = Utils.getBaseDomain(game);
	}

	/**
	 * Returns the activity the command started, or null when it started none.
	 */
	Intent started(String command, String params) {
		js.mobAppSDKexecute(command, params);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void commandsOpenMailSmsBrowserAndFacebookPages() {
		// The email command reads support_email into a mailto link.
		assertEquals("mailto:help@game.example", started("mobOpenContact", "{\"support_email\": \"help@game.example\"}").getDataString());
		Intent sms = started("mobSendSMS", "{\"body\": \"join me\"}");
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("join me", sms.getStringExtra("sms_body"));
		// The mail intent sits inside the started intent under EXTRA_INTENT, and its HTML body
		// arrives as the plain text Come.
		Intent mail = started("mobSendEmail", "{\"subject\": \"Hi\", \"body\": \"<b>Come</b>\"}").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Come", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		assertEquals("http://game.example/", started("mobOpenBrowser", "{\"url\": \"http://game.example/\"}").getDataString());
		assertEquals("https://m.facebook.com/profile.php?id=123", started("mobOpenFanPage", "{\"pageid\": \"123\"}").getDataString());
		assertEquals("https://facebook.com/groups/456", started("mobOpenGroup", "{\"groupid\": \"456\"}").getDataString());

		// An empty page or group id starts nothing and shows a toast instead.
		assertNull(started("mobOpenFanPage", "{\"pageid\": \"\"}"));
		assertEquals("Fan page not found.", ShadowToast.getTextOfLatestToast());
		assertNull(started("mobOpenGroup", "{\"groupid\": \"\"}"));
		assertEquals("Group page not found.", ShadowToast.getTextOfLatestToast());

		// a command this SDK does not know, or none, is ignored
		assertNull(started("mobOpenShop", "{}"));
		assertNull(started(null, null));
	}

	@Test
	public void guestLoginLogsTheDeviceIn() throws Exception {
		js.mobAppSDKexecute("mobLoginGuest", "");
		// The command loads a page into the dashboard view; Web.run then runs that page's content,
		// which completes the login as a guest.
		Web.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		Web.run(page, Web.data(page));

		assertTrue(OPJ2CUtil.getValByKey(OPJ2CUtil.loginInfo, "username").startsWith("guest-"));
	}

	@Test
	public void facebookLoginRegistersThroughThePlatform() throws Exception {
		js.mobAppSDKexecute("mobLoginStartFb", "");
		final WebView fb = Web.view(game, "TAG_FRAGMENT_LOGIN_FB");
		Web.waitFor(() -> shadowOf(fb).getLastLoadDataWithBaseURL() != null);
		String form = Web.data(fb);
		// The login page is a form carrying a fb_token value beginning fb-.
		assertTrue(form.contains("name='fb_token' value='fb-"));

		// Submitting with a username makes the page load a new result; running that result stores
		// the login and closes the login fragment.
		Web.submit(fb, form, "parseFormFB", "username=mia.fb");
		Web.waitFor(() -> !shadowOf(fb).getLastLoadDataWithBaseURL().data.equals(form));
		Web.run(fb, Web.data(fb));
		assertEquals("mia.fb", OPJ2CUtil.getValByKey(OPJ2CUtil.loginInfo, "username"));
		assertNull(game.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_LOGIN_FB"));
	}

	@Test
	public void facebookUpdateRenamesTheAccount() throws Exception {
		js.mobAppSDKexecute("mobFacebookForUpdate", "");
		final WebView fb = Web.view(game, "TAG_FRAGMENT_UPDATE_FB");
		Web.waitFor(() -> shadowOf(fb).getLastLoadDataWithBaseURL() != null);
		String form = Web.data(fb);
		// the form stands at its platform address, so it gets the form script, and platform links load
		// once, with the platform's headers
		assertEquals(base + "/users/updateFromFacebook", shadowOf(fb).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(fb).getLastLoadedUrl().startsWith("javascript:"));
		assertTrue(shadowOf(fb).getWebViewClient().shouldOverrideUrlLoading(fb, base + "/users"));
		assertEquals(base + "/users", shadowOf(fb).getLastLoadedUrl());

		Web.submit(fb, form, "parseFormUpdateFB", "username=mia.new");
		Web.waitFor(() -> !shadowOf(fb).getLastLoadDataWithBaseURL().data.equals(form));
		Web.run(fb, Web.data(fb));
		assertEquals("mia.new", OPJ2CUtil.getValByKey(OPJ2CUtil.loginInfo, "username"));
		// After the rename the reset-db flag is TRUE and the server holds the account under its
		// new name.
		assertEquals("TRUE", prefs.getString("SHARED_PREF_RESET_DB", ""));
		assertTrue(server.accounts.containsKey("mia.new"));
	}

	@Test
	public void aFailedFacebookUpdateTellsTheUser() throws Exception {
		// Pointing the base domain at a path the server lacks makes the page fail to load; the
		// loading view is hidden and the user gets a toast.
		prefs.edit().putString("caldaza_base_url_domain", base + "/gone").commit();
		js.mobAppSDKexecute("mobFacebookForUpdate", "");
		Web.view(game, "TAG_FRAGMENT_UPDATE_FB");
		final View loading = game.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_UPDATE_FB").getView()
				.findViewById(R.id.loading_wrapper);
		Web.waitFor(() -> loading.getVisibility() == View.GONE);
		assertEquals("The page could not be loaded. Check your connection.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCancelledFacebookLoginClosesItsPageAfterAnotherDialogWent() {
		js.mobAppSDKexecute("mobLoginStartFb", "");
		Web.view(game, "TAG_FRAGMENT_LOGIN_FB");
		((DialogFragment) game.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_DASHBOARD")).dismiss();
		ShadowLooper.idleMainLooper();

		game.onActivityResult(64206, Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper();
		assertNull(game.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_LOGIN_FB"));
	}

	Fragment added(Class<?> type) {
		for (Fragment fragment : game.getSupportFragmentManager().getFragments())
			if (type.isInstance(fragment))
				return fragment;
		return null;
	}

	@Test
	public void facebookDialogsCompleteAndTheShareCallsBack() throws Exception {
		js.mobAppSDKexecute("mobFacebookShare", "{\"callbackUrl\": \"" + base + "/oauthv2/afterGPlusShare.json\", "
				+ "\"link\": \"http://game.example\", \"name\": \"One Piece\", \"image\": \"http://game.example/i.png\", \"clientState\": \"s42\"}");
		js.mobAppSDKexecute("mobRequestFB", "{\"message\": \"Play with me\"}");
		js.mobAppSDKexecute("mobGroupFB", "{\"dialog\": \"game_group_join\", \"parameters\": {\"id\": \"7403\"}}");
		// Runs the pending adds so all three dialogs are present together.
		game.getSupportFragmentManager().executePendingTransactions();
		assertTrue(added(FragmentShareFB.class) != null && added(FragmentRequestFB.class) != null && added(FragmentGroupFB.class) != null);

		// After the main looper runs, all three dialogs have completed and removed themselves, and
		// the share posts its clientState to the callback URL.
		ShadowLooper.idleMainLooper();
		assertNull(added(FragmentShareFB.class));
		assertNull(added(FragmentRequestFB.class));
		assertNull(added(FragmentGroupFB.class));
		Web.waitFor(() -> server.requests.contains("POST /plfbase/oauthv2/afterGPlusShare.json {clientState=s42}"));
	}

	@Test
	public void googlePlusShareCallsBackWhenItReturns() throws Exception {
		// The share goes out as ACTION_SEND with title and link joined by a space.
		Intent share = started("mobGPlusShare", "{\"title\": \"Join\", \"link\": \"http://game.example\", \"callbackUrl\": \"/oauthv2/afterGPlusShare.json\"}");
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Join http://game.example", share.getStringExtra(Intent.EXTRA_TEXT));

		// An OK result for the pending share posts to the callback path.
		shadowOf(game).receiveResult(share, Activity.RESULT_OK, null);
		String callback = "POST /plfbase/oauthv2/afterGPlusShare.json {}";
		Web.waitFor(() -> server.requests.contains(callback));

		// a cancelled share, and a result with no share pending, call nothing back
		started("mobGPlusShare", "{\"title\": \"Join\", \"link\": \"http://game.example\", \"callbackUrl\": \"/oauthv2/afterGPlusShare.json\"}");
		game.onActivityResult(20, Activity.RESULT_CANCELED, null);
		game.onActivityResult(20, Activity.RESULT_OK, null);
		// Gives any callback request time to reach the server before the count is checked.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(1, Collections.frequency(server.requests, callback));
	}

	@Test
	public void aModalPageCanBuyCoins() {
		js.mobAppSDKexecute("mobBuyCoin", "");
		// Buying coins opens the payment fragment on the platform's pay page.
		assertEquals(base + "/payments/pay", shadowOf(Web.view(game, "TAG_FRAGMENT_PAYMENT")).getLastLoadedUrl());
	}
}
