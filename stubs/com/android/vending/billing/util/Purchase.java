/* Stand-in for the in-app billing helper (com.android.vending.billing.util, not on Maven Central),
 * written for this project with only the members the app uses. It answers "not paid": setup succeeds,
 * the inventory owns nothing, a purchase fails as "billing unavailable". Only test code puts a paid
 * helper in its place. */
package com.android.vending.billing.util;

public class Purchase {
	private final String sku;

	public Purchase(String sku) { this.sku = sku; }

	public String getSku() { return sku; }
}
