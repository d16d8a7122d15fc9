/*
 * Checks the cross-promotion banner the SDK lays over the game's content view. The banner
 * collapses on its own after a while, and its toggle button flips between the hide and show
 * colours. Tapping its image removes the banner, opens the promoted link and reports the click to
 * the test server. Each test logs in first so the SDK can reach the platform.
 */
package com.caldaza.op;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import vn.caldaza.R;
import vn.caldaza.Web;

@RunWith(RobolectricTestRunner.class)
public class CrossPromotionTest extends PlatformTest {
	static final int HIDE = 0xEF6C00, SHOW = 0x2E7D32;
	ViewGroup root;

	@Before
	public void logIn() throws Exception {
		Web.login(game, "nina", "pw");
		root = (ViewGroup) game.findViewById(android.R.id.content);
	}

	/**
	 * Runs pending main-looper work first, so a banner added or changed by a posted task is in
	 * place; the last child of the content root is the view added most recently.
	 */
	View top() {
		ShadowLooper.idleMainLooper();
		return root.getChildAt(root.getChildCount() - 1);
	}

	/** The colour of the banner's show/hide button: orange to hide, green to show. */
	int button() {
		ImageView button = (ImageView) top().findViewById(R.id.btnClose);
		// Samples one pixel of the button bitmap and masks off the alpha byte, so the result
		// compares directly with the RGB constants above.
		return ((BitmapDrawable) button.getDrawable()).getBitmap().getPixel(4, 20) & 0xffffff;
	}

	@Test
	public void theBannerHidesItselfAfterItsTimeAndTheShowButtonBringsItBack() throws Exception {
		OnePiece2dx.caldaZaSDK.showCrossPmotion();
		assertEquals(R.id.ads, top().getId());
		assertEquals(HIDE, button());

		// Waits in real time for the banner's own timer; waitFor then polls until the button has
		// switched to the show colour.
		Thread.sleep(20000);
		Web.waitFor(() -> button() == SHOW);
		// Collapsing keeps the banner attached, so the root still has its two children.
		assertEquals(2, root.getChildCount());

		top().findViewById(R.id.btnClose).performClick();
		assertEquals(HIDE, button());
		assertEquals(2, root.getChildCount());
	}

	@Test
	public void theHideButtonCollapsesItAndAClickIsLoggedAndOpensTheLink() throws Exception {
		OnePiece2dx.caldaZaSDK.showCrossPmotion();
		top().findViewById(R.id.btnClose).performClick();
		assertEquals(SHOW, button());
		top().findViewById(R.id.btnClose).performClick();
		assertEquals(HIDE, button());

		int views = root.getChildCount();
		top().findViewById(R.id.imageView).performClick();
		// Tapping the image takes the banner out of the root, leaving one child fewer.
		assertEquals(views - 1, root.getChildCount());
		assertEquals("http://promo.example", shadowOf(app).getNextStartedActivity().getDataString());
		Web.waitFor(() -> server.requests.contains("GET /plfbase/ads/campaigns/click/3/1001.json {}"));
	}
}
