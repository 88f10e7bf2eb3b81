package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * Plain stand-in for Google Analytics v2's EasyTracker, which no registry serves: one tracker for
 * the app, whose hits go to the log (see Tracker).
 */
public class EasyTracker {

	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public static Tracker getTracker() {
		return TRACKER;
	}

	/**
	 * Ignored here; the real one reads its settings through this context.
	 */
	public void setContext(Context context) {
	}

	public void activityStart(Activity activity) {
		TRACKER.sendView(activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
	}
}
