/*
 * Checks the login, session resume, user configuration and logout flows of the game activity
 * against the platform server that PlatformTest starts before each test. Each test logs in through
 * Web.login and then checks what the session left behind: values in the "sp_caldaza" preferences,
 * static OPJ2CUtil fields, fragments in the fragment manager, and records on the server.
 * OPJ2CUtil.loginInfo is static, so tests that log in more than once reset it by hand before
 * checking a later result.
 */
package com.caldaza.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.widget.TextView;

import com.octopus.OnePiece2dx.util.OPJ2CUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import vn.caldaza.R;
import vn.caldaza.Web;
import vn.caldaza.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends PlatformTest {

	@Test
	public void loginKeepsTheSessionTellsTheGameAndGreets() throws Exception {
		Web.login(game, "alice", "pw");

		assertEquals("alice", OPJ2CUtil.getValByKey(prefs.getString("caldaza_user_info", ""), "username"));
		assertEquals("1001", game.getUid());
		assertEquals(36, prefs.getString("caldaza_maccess_token", "").length());
		// The expiry is stored in seconds, so the current time in milliseconds is divided by 1000
		// before the comparison.
		assertTrue(Long.parseLong(prefs.getString("caldaza_token_expire", "0")) > System.currentTimeMillis() / 1000);
		assertEquals("CALDAZA_SESSION", prefs.getString("COOKIE_NAME", ""));
		assertEquals(prefs.getString("caldaza_user_info", ""), OPJ2CUtil.loginInfo);
		// A finished login removes the login fragment, so no fragment is found under its tag.
		assertNull(game.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_LOGIN"));
		TextView hello = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_hello);
		assertEquals("Hello alice", hello.getText().toString());
	}

	@Test
	public void aWrongPasswordKeepsTheLoginPage() throws Exception {
		Web.login(game, "bob", "right");
		game.caldaZaLogout();
		// Clearing the static field here means the null check below passes only if the failed
		// login set nothing.
		OPJ2CUtil.loginInfo = null;

		String page = Web.login(game, "bob", "wrong");

		assertTrue(page.contains("Wrong password."));
		assertEquals("", prefs.getString("caldaza_maccess_token", ""));
		assertNull(OPJ2CUtil.loginInfo);
	}

	@Test
	public void checkLoginResumesAKeptTokenAfterTheSdkIsDestroyed() throws Exception {
		Web.login(game, "carol", "pw");
		// Finishing the activity and idling the main looper runs its destroy. After that, only the
		// stored preferences remain from the first login.
		game.finish();
		ShadowLooper.idleMainLooper();
		OPJ2CUtil.loginInfo = null;
		// The fresh activity starts with loginInfo cleared, so the username checked below can only
		// come from the token kept in preferences.
		game = Robolectric.buildActivity(OnePiece2dx.class).setup().get();

		game.mobCheckLogin();

		// The resumed login finishes after mobCheckLogin returns, so the test waits for loginInfo
		// to be set.
		Web.waitFor(() -> OPJ2CUtil.loginInfo != null);
		assertEquals("carol", OPJ2CUtil.getValByKey(OPJ2CUtil.loginInfo, "username"));
		assertNull(game.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_LOGIN"));
	}

	@Test
	public void userConfigReachesThePlatform() throws Exception {
		Web.login(game, "erin", "pw");

		game.mobSetUserConf("a1", "Area 1", "r1", "Role 1");

		assertEquals("Role 1", OnePiece2dx.mRoleName);
		// The server's record for the account puts the area and role ids first, joined by a slash,
		// and then the two names, for example "a1/r1 Area 1/Role 1".
		Web.waitFor(() -> "a1/r1 Area 1/Role 1".equals(server.accounts.get("erin").character));
	}

	@Test
	public void logoutClearsTheSession() throws Exception {
		Web.login(game, "dave", "pw");

		game.caldaZaLogout();

		for (String key : new String[] { "caldaza_maccess_token", "caldaza_user_info", "caldaza_token_expire", "COOKIE_NAME" })
			assertEquals(key, "", prefs.getString(key, ""));
		assertNull(CookieManager.getInstance().getCookie(Utils.getBaseDomain(game)));
		assertNull(com.facebook.Session.getActiveSession());
		game.caldaZaLogin();
		// A login started after logout loads the platform's /users page in the login fragment.
		assertEquals(Utils.getBaseDomain(game) + "/users", shadowOf(Web.view(game, "TAG_FRAGMENT_LOGIN")).getLastLoadedUrl());
	}
}
