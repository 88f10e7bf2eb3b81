package br.com.callanix.trackpack.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Stand-in for the in-app billing helper: no store is reached. Setup succeeds, the inventory has
 * details for the products asked for, and a purchase answers unpaid (canceled), unless a test has
 * called succeedNextPurchase. Every answer comes later on the main thread, as the store's does.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private static boolean nextPurchaseSucceeds;
	private static int orders;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The key is ignored here; the real helper keeps it to check purchase signatures.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		this.context = context;
	}

	/** For tests only: the next purchase is paid. */
	public static void succeedNextPurchase() {
		nextPurchaseSucceeds = true;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/**
	 * querySkuDetails is ignored and no owned purchases are looked up; the real helper asks the
	 * store for both.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
		for (String sku : moreSkus) {
			inventory.addSkuDetails(new SkuDetails(sku, sku + " (" + appName + ")"));
		}
		handler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener) {
		final boolean paid = nextPurchaseSucceeds;
		nextPurchaseSucceeds = false;
		handler.post(new Runnable() {
			public void run() {
				if (paid) {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
							new Purchase("order." + (++orders), sku));
				} else {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
				}
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
			}
		});
	}

	/** No purchase flow starts an activity here, so no result is ever the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Empty here; the real helper unbinds from the billing service.
	 */
	public void dispose() {
	}
}
