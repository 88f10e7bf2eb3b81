/*
 * Runs TrackingUtil.refresh for each given package, one after another, on the AsyncTask's
 * background thread, skipping null entries.
 */
package br.com.callanix.trackpack.task;

import android.content.Context;
import android.os.AsyncTask;

import br.com.callanix.trackpack.model.Pack;
import br.com.callanix.trackpack.service.TrackingUtil;

/**
 * Refreshes the given packages in the background.
 */
public class RefreshTask extends AsyncTask<Pack, Void, Void> {

	private final Context context;

	public RefreshTask(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(Pack... packs) {
		for (Pack pack : packs) {
			if (pack != null) {
				TrackingUtil.refresh(pack, context);
			}
		}
		// Nothing is handed back to the UI thread.
		return null;
	}
}
