package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Plain stand-in for Google Analytics v2's Tracker: each hit is written to the log under the tag
 * "GAV2" instead of being sent.
 */
public class Tracker {

	private static final String TAG = "GAV2";

	public void sendView(String appScreen) {
		Log.i(TAG, "view " + appScreen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void sendTransaction(Transaction transaction) {
		Log.i(TAG, "transaction " + transaction);
	}
}
