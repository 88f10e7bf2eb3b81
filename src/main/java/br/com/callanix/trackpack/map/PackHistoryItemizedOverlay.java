/*
 * Keeps the markers in a list that ItemizedOverlay reads through size and createItem. A tap opens
 * a dialog showing the item's title and snippet.
 */
package br.com.callanix.trackpack.map;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The markers of a package's history entries; a tapped marker shows its status and location.
 */
public class PackHistoryItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private final List<OverlayItem> overlays = new ArrayList<OverlayItem>();
	private final Context context;

	public PackHistoryItemizedOverlay(Drawable defaultMarker, Context context) {
		// boundCenterBottom sets the marker's bottom centre on its point.
		super(boundCenterBottom(defaultMarker));
		this.context = context;
	}

	public void addOverlay(OverlayItem overlay) {
		overlays.add(overlay);
		// populate must follow every add so the overlay re-reads size and createItem; without it,
		// the new item is not picked up.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = overlays.get(index);
		new AlertDialog.Builder(context).setTitle(item.getTitle()).setMessage(item.getSnippet()).show();
		// Returning true marks the tap as handled.
		return true;
	}
}
