/*
 * Checks the payment paths: a card paid through the payment page, a refused card, an order
 * reported without a product, a card flow that answers unpaid, and the in-app billing list.
 * Results reach the game through the static fields OPJ2CUtil.boughtOrderId and boughtProduct,
 * which PlatformTest clears before each test.
 */
package com.caldaza.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.octopus.OnePiece2dx.util.OPJ2CUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import vn.caldaza.R;
import vn.caldaza.Web;
import vn.caldaza.fragments.FragmentPayment;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends PlatformTest {

	@Before
	public void logIn() throws Exception {
		Web.login(game, "liam", "pw");
	}

	/** Opens the payment page and pays with the card; returns the page the post returns. */
	String pay(String serial, String code) throws Exception {
		game.caldaZaPay();
		final WebView view = Web.view(game, "TAG_FRAGMENT_PAYMENT");
		// The product, card_serial and card_code fields are posted through parseFormPayment from
		// the loaded page.
		Web.submit(view, Web.open(view), "parseFormPayment", "product=100 coins&card_serial=" + serial + "&card_code=" + code);
		Web.waitFor(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
		String page = Web.data(view);
		// Running the returned page's script through Web.run lets the page report the outcome to
		// the game.
		Web.run(view, page);
		return page;
	}

	@Test
	public void aPaidOrderReachesTheGameWhichFinishesIt() throws Exception {
		// Serial "S1" with code "C1" is accepted and produces order "OD1" for "100 coins".
		pay("S1", "C1");

		Web.waitFor(() -> OPJ2CUtil.boughtProduct != null);
		assertEquals("OD1", OPJ2CUtil.boughtOrderId);
		assertEquals("100 coins", OPJ2CUtil.boughtProduct);
		// A finished payment also closes the payment fragment.
		assertNull(game.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_PAYMENT"));
	}

	@Test
	public void aRefusedCardOrAnUnreadableOrderPaysNothing() throws Exception {
		// An empty serial is refused by the server, and the returned page says so.
		assertTrue(pay("", "C1").contains("The card was refused."));

		// An order given only as {"order_id": "OD9"} is answered with the failure toast.
		FragmentPayment.paymentSuccess("{\"order_id\": \"OD9\"}");
		assertEquals("onPayFailed!!!!!!", ShadowToast.getTextOfLatestToast());
		// The short sleep gives any delayed report time to run before the check that no order
		// reached the game.
		Thread.sleep(100);
		assertNull(OPJ2CUtil.boughtOrderId);
	}

	@Test
	public void aRalbetecCardPaymentAnswersUnpaid() throws Exception {
		game.caldaZaPay();
		WebView view = Web.view(game, "TAG_FRAGMENT_PAYMENT");
		Web.bridge(view).mobAppSDKexecute("mobRalbetecCard", "{\"state\": \"s\", \"target\": \"liam\", \"description\": \"100 coins\"}");
		ShadowLooper.idleMainLooper();

		assertNull(game.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_PAYMENT"));
		// The logged payment names a fixed title rather than the "100 coins" description sent from
		// the page, and the answer is unpaid.
		assertEquals("card payment 'Mua xu - Vua Hai Tac' for liam: unpaid", ShadowLog.getLogsForTag("RalbetecPayment").get(0).msg);
		assertNull(OPJ2CUtil.boughtOrderId);
	}

	@Test
	public void googleBillingListsTheItemsButAnswersUnpaid() {
		OnePiece2dx.caldaZaSDK.gBilling();
		ShadowLooper.idleMainLooper();
		View billing = game.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_PAYMENT_BILLING").getView();
		ListView list = (ListView) billing.findViewById(R.id.listView);
		assertEquals(6, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Item 1$", ((TextView) row.findViewById(R.id.title_id)).getText().toString());
		assertEquals("Ban se nhan duoc 100 xu", ((TextView) row.findViewById(R.id.description_id)).getText().toString());

		list.performItemClick(row, 0, 0);
		boolean failed = false;
		// Any FragmentPaymentBilling log line that starts with the unpaid purchase error passes
		// the test. The |= operator keeps the flag true once such a line is found.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FragmentPaymentBilling"))
			failed |= item.msg.startsWith("Error purchasing: IabResult: Purchase not paid.");
		assertTrue(failed);
	}

	@Test
	public void theGameIdComesFromThePlatform() {
		// The id is "GA-" followed by the second field of server.domain() when the domain is split
		// at ':' and '/'.
		assertEquals("GA-" + server.domain().split("[:/]")[1], OnePiece2dx.caldaZaSDK.getGaID());
	}
}
