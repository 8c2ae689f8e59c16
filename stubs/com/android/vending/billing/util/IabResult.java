/* Stand-in for the in-app billing helper (com.android.vending.billing.util, not on Maven Central),
 * written for this project with only the members the app uses. It answers "not paid": setup succeeds,
 * the inventory owns nothing, a purchase fails as "billing unavailable". Only test code puts a paid
 * helper in its place. */
package com.android.vending.billing.util;

public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() { return response; }
	public boolean isSuccess() { return response == 0; }
	public boolean isFailure() { return !isSuccess(); }
	public String toString() { return "IabResult: " + message + " (response: " + response + ")"; }
}
