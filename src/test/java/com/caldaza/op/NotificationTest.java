/*
 * Checks how the unread notification count reaches the game through three paths: an explicit
 * request, a periodic refresh driven by advancing ShadowLooper, and a socket whose login, ping and
 * close messages the server records in server.requests. Every test logs in the same account first.
 * server.setUnread changes the count the platform reports.
 */
package com.caldaza.op;

import static org.junit.Assert.assertEquals;

import com.octopus.OnePiece2dx.util.OPJ2CUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import vn.caldaza.Web;
import vn.caldaza.service.NotificationService;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends PlatformTest {

	@Before
	public void logIn() throws Exception {
		Web.login(game, "jack", "pw");
	}

	@Test
	public void theUnreadCountReachesTheGameOnRequestAndAtEachInterval() throws Exception {
		Web.waitFor(() -> "0".equals(OPJ2CUtil.notificationNumb));
		server.setUnread("jack", 5);
		game.caldaZaGetNotiCount();
		Web.waitFor(() -> "5".equals(OPJ2CUtil.notificationNumb));

		server.setUnread("jack", 6);
		// Advancing the main looper by 60 seconds fires the periodic refresh, so the count follows
		// the server to 6 without a request.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		Web.waitFor(() -> "6".equals(OPJ2CUtil.notificationNumb));

		game.caldaZaLogout();
		server.setUnread("jack", 7);
		// After logout, the same 60-second advance must not refresh the count. The sleep and the
		// second idle give any late result time to land before the check that the count is still
		// 6.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertEquals("6", OPJ2CUtil.notificationNumb);
	}

	@Test
	public void theSocketLogsInPingsAndCarriesTheCount() throws Exception {
		Web.waitFor(() -> server.requests.contains("WS ping"));
		assertEquals(1, Collections.frequency(server.requests, "WS login"));
		// The socket's count is stored under "notificaton_number", spelled as the code writes it.
		// The default of -1 separates a key that was never written from a count of 0.
		Web.waitFor(() -> prefs.getInt("notificaton_number", -1) == 0);

		server.setUnread("jack", 4);
		Web.waitFor(() -> prefs.getInt("notificaton_number", -1) == 4);
		// A 30-second advance is expected to send exactly one more ping, for two in total.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		Web.waitFor(() -> Collections.frequency(server.requests, "WS ping") == 2);

		// checking the login again opens a socket twice, and each one replaced is closed
		game.mobCheckLogin();
		Web.waitFor(() -> Collections.frequency(server.requests, "WS close") == 2);
		game.caldaZaLogout();
		// Logout closes the socket still open, which makes the third close.
		Web.waitFor(() -> Collections.frequency(server.requests, "WS close") == 3);
	}

	@Test
	public void aListenerRegisteredWhileLoggedInStillHearsTheCountAfterTheNextLogin() throws Exception {
		final List<Integer> counts = Collections.synchronizedList(new ArrayList<Integer>());
		NotificationService.OnNotificationListener listener = counts::add;
		// The listener is registered before logout and the next login, so the test shows that the
		// registration outlives the session.
		OnePiece2dx.caldaZaSDK.registerNotificationListener(listener);
		game.caldaZaLogout();
		Web.login(game, "jack", "pw");

		server.setUnread("jack", 3);
		game.caldaZaGetNotiCount();
		Web.waitFor(() -> counts.contains(3));
		// caldaZaSDK is a static field, so the listener is removed here to keep it from receiving
		// counts in later tests.
		OnePiece2dx.caldaZaSDK.unregisterNotificationListener(listener);
	}
}
