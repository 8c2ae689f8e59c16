/* Stand-in for the in-app billing helper (com.android.vending.billing.util, not on Maven Central),
 * written for this project with only the members the app uses. It answers "not paid": setup succeeds,
 * the inventory owns nothing, a purchase fails as "billing unavailable". Only test code puts a paid
 * helper in its place. */
package com.android.vending.billing.util;

public class SkuDetails {
	private final String price;

	public SkuDetails(String price) { this.price = price; }

	public String getPrice() { return price; }
}
