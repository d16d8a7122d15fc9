/*
 * Checks library helpers: the item list read from its JSON, rotation degrees, orientation from
 * width and height, and FragmentAds shown as a cancelable full-screen dialog over a login
 * activity.
 */
package vn.caldaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.caldaza.op.CaldaZaLoginActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import vn.caldaza.entry.ItemEntry;
import vn.caldaza.fragments.FragmentAds;
import vn.caldaza.imageresizer.operations.ImageRotation;
import vn.caldaza.imageresizer.utils.ImageOrientation;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Test
	public void theItemListIsReadFromItsJson() {
		List<ItemEntry> items = CaldaZaSDKHelper.getListItem(RuntimeEnvironment.getApplication());
		assertEquals(6, items.size());
		// An item's toString gives its position, title and, in brackets, its description.
		assertEquals("6 Item 200$ (Ban se nhan duoc 20000 xu)", items.get(5).toString());
	}

	@Test
	public void rotationsAndOrientations() {
		assertEquals(90, ImageRotation.inDegrees(ImageRotation.CW_90));
		assertEquals(180, ImageRotation.inDegrees(ImageRotation.CW_180));
		assertEquals(270, ImageRotation.inDegrees(ImageRotation.CW_270));
		// A flip and a null rotation both count as 0 degrees.
		assertEquals(0, ImageRotation.inDegrees(ImageRotation.FLIP_VERTICAL));
		assertEquals(0, ImageRotation.inDegrees(null));
		// Equal width and height count as landscape. A width one less than the height is portrait.
		assertEquals(ImageOrientation.LANDSCAPE, ImageOrientation.getOrientation(100, 100));
		assertEquals(ImageOrientation.PORTRAIT, ImageOrientation.getOrientation(99, 100));
	}

	@Test
	public void fragmentAdsShowsAFullScreenDialog() {
		// Showing the dialog fragment needs a FragmentActivity. Idling the looper then runs the
		// show transaction.
		FragmentActivity activity = Robolectric.setupActivity(CaldaZaLoginActivity.class);
		FragmentAds ads = FragmentAds.getInstance(activity, true);
		ads.show(activity.getSupportFragmentManager(), "ads");
		ShadowLooper.idleMainLooper();

		assertTrue(ads.getDialog().isShowing());
		assertTrue(ads.isCancelable());
		assertTrue(ads.getView() instanceof FrameLayout);
	}
}
