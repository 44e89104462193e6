package org.evvotor.androidtts.purchasing;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Tests only: a billing helper whose purchase flows end paid, put into a PaymentManager in place
 * of the stand-in's. It records what is consumed.
 */
public class PaidIabHelper extends IabHelper {
	public final ArrayList<String> consumed = new ArrayList<String>();

	private PaidIabHelper() {
		super(null, null);
	}

	public static PaidIabHelper installIn(PaymentManager manager) {
		PaidIabHelper helper = new PaidIabHelper();
		manager.mHelper = helper;
		return helper;
	}

	@Override
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String developerPayload) {
		Purchase purchase = new Purchase();
		purchase.mSku = sku;
		purchase.mDeveloperPayload = developerPayload;
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), purchase);
	}

	@Override
	public void consume(Purchase purchase) {
		consumed.add(purchase.mSku);
	}
}
