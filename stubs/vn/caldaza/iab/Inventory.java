/*
 * Stand-in for the Google Play billing helper's inventory (see IabHelper): nothing is owned and
 * no item has details.
 */
package vn.caldaza.iab;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>();
	}

	public SkuDetails getSkuDetails(String sku) {
		return null;
	}
}
