/*
 * Caches loaded drawables by resource id in a map that the UI and loader threads share under the
 * map's own lock. Each load runs on a new thread, and its result is posted to the main looper.
 */
package br.com.callanix.trackpack.ui.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads drawable resources off the UI thread for list rows and keeps each one once loaded.
 */
public class DrawableManager {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<Integer, Drawable> drawables = new HashMap<Integer, Drawable>();

	public DrawableManager(Context context) {
		this.context = context;
	}

	/**
	 * Shows the drawable in the view: at once when it is loaded already, else once a thread has
	 * loaded it, unless the view has been given another drawable id meanwhile.
	 */
	public void fetchDrawableOnThread(final ImageView imageView, final int resId) {
		// The tag records the latest request, so a recycled row that was given a new id ignores an
		// older load that finishes later.
		imageView.setTag(resId);
		synchronized (drawables) {
			if (drawables.containsKey(resId)) {
				imageView.setImageDrawable(drawables.get(resId));
				return;
			}
		}
		// Two requests for the same id made before either load ends start two threads; the later
		// put replaces the earlier one.
		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = context.getResources().getDrawable(resId);
				synchronized (drawables) {
					drawables.put(resId, drawable);
				}
				handler.post(new Runnable() {
					public void run() {
						// setTag boxed the id as an Integer, so equals on a boxed value is the
						// match.
						if (Integer.valueOf(resId).equals(imageView.getTag())) {
							imageView.setImageDrawable(drawable);
						}
					}
				});
			}
		}.start();
	}
}
