package br.com.callanix.trackpack.util;

import android.app.Activity;
import android.support.v4.app.Fragment;

import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingProvider;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;

/**
 * Google analytics utilities.
 *
 */
public class AnalyticsUtil {

	/**
	 * Every activity should call this method when it starts, so that
	 * analytics are sent for it.
	 *
	 * @param activity
	 * 			Activity being started.
	 */
	public static final void activityStart(Activity activity) {
		EasyTracker tracker = EasyTracker.getInstance();
		tracker.activityStart(activity);
	}

	/**
	 * Every activity should call this method when it stops.
	 *
	 * @param activity
	 * 			Activity being stopped.
	 */
	public static final void activityStop(Activity activity) {
		EasyTracker.getInstance().activityStop(activity);
	}

    /**
     * Reports the host activity's class name as the view, so every fragment in one activity is
     * logged under the same name. The fragment must be attached, because getActivity() is used.
     */
    public static void fragmentStart(Fragment fragment) {
        EasyTracker easyTracker = EasyTracker.getInstance();
        // The context is set before getTracker() is called so that the tracker comes from this
        // activity.
        easyTracker.setContext(fragment.getActivity());
        final Tracker tracker = EasyTracker.getTracker();
        tracker.sendView(fragment.getActivity().getClass().getName());
    }

    public static void fragmentStop(Fragment fragment) {
    }

	/**
	 * Notify analytics that a donation was completed.
	 *
	 * @param transactionId
	 * 			The transaction id.
	 * @param amountUSD
	 * 			The amount the user donated.
	 * @param sku
	 * 			The product id of the donation.
	 * @param name
	 * 			The item name.
	 */
	public static final void onDonationCompleted(String transactionId, double amountUSD,
			String sku, String name) {
		// Analytics amounts are in micros, so 2.5 USD becomes 2500000. The cast truncates any
		// fraction of a micro.
		Transaction myTrans = new Transaction.Builder(
                transactionId, (long)(amountUSD * 1e6))
		    .setAffiliation("In-App Store")
		    .setTotalTaxInMicros(0l)
		    .setShippingCostInMicros(0l)
		    .build();

		// A single item with quantity 1 at the full amount, so the item total matches the
		// transaction revenue.
		myTrans.addItem(
		    new Transaction.Item.Builder(
		            sku, name, (long)(amountUSD * 1e6), 1l)
		        .setProductCategory("Donations")
		        .build());

        Tracker myTracker = EasyTracker.getTracker();
        myTracker.sendTransaction(myTrans);
	}

	/**
	 * Notify analytics that a donation was suggested.
	 */
	public static void donationSuggested() {
		Tracker myTracker = EasyTracker.getTracker();
		myTracker.sendEvent("donation",
			    "donation_suggested",
			    "donation_suggested",
			    null);
	}

	/**
	 * Create analytics event for notification to be shown to user.
	 * @param event
	 * 			Event being tracked.
	 * @param provider
	 * 			Provider of the tracked event.
	 */
	public static void notificationCreated(TrackingEvent event, TrackingProvider provider) {
		Tracker myTracker = EasyTracker.getTracker();
		// Only the provider name is sent, as the label. The event itself is not reported.
		myTracker.sendEvent("notification",
			    "new_notification",
			    provider.getName(),
			    null);

	}

}
