package com.garnofen.android.handbase;

import android.app.Activity;
import android.content.Context;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;

/** Tests only: a billing helper whose store says the forms add-on is paid for. */
class PaidBilling extends IabHelper {
	PaidBilling(Context context) {
		super(context, "");
	}

	/** Puts the paid helper in the app and lets it answer the inventory query, as the home screen does at start. */
	static void install(Activity home) {
		final HanDBaseApp app = (HanDBaseApp) home.getApplication();
		app.mHelper = new PaidBilling(home);
		app.mHelper.queryInventoryAsync(new QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				app.hasForms = inventory.hasPurchase(app.SKU_FORMS);
			}
		});
	}

	@Override
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(0, "OK"), new Inventory() {
			@Override
			public boolean hasPurchase(String sku) {
				return true;
			}
		});
	}

}
