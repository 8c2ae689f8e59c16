/* Stand-in for the in-app billing helper (com.android.vending.billing.util, not on Maven Central),
 * written for this project with only the members the app uses. It answers "not paid": setup succeeds,
 * the inventory owns nothing, a purchase fails as "billing unavailable". Only test code puts a paid
 * helper in its place. */
package com.android.vending.billing.util;

public class Inventory {
	/** No product details are known to the stand-in. */
	public SkuDetails getSkuDetails(String sku) { return null; }

	public boolean hasPurchase(String sku) { return false; }
}
