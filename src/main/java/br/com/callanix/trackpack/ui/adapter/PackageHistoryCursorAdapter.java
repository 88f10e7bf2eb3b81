/*
 * Binds rows of a package history cursor to the package_history_list_item layout by building a
 * PackHistory per row and showing the provider icon, the upper-cased location and description, a
 * status icon and the event date. newView inflates the row, stores its child views in a ViewHolder
 * tag and binds it, and bindView relies on that tag being present. Typefaces are loaded once from
 * assets in the constructor but applied on each bind, and the date pattern is rebuilt from the
 * default shared preferences every time. Rows report themselves as disabled, so the list displays
 * history without item selection.
 */
package br.com.callanix.trackpack.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.callanix.trackpack.R;
import br.com.callanix.trackpack.helper.StatusIcons;
import br.com.callanix.trackpack.model.PackHistory;
import br.com.callanix.trackpack.tracking.TrackingProviderUI;
import br.com.callanix.trackpack.ui.util.DrawableManager;
import br.com.callanix.trackpack.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class PackageHistoryCursorAdapter extends CursorAdapter {

	private final int layout;
	private final DrawableManager drawableManager;
	private final Typeface REGULAR_TYPEFACE;
	private final Typeface LIGHT_TYPEFACE;
	private final Typeface BOLD_TYPEFACE;
	private final SharedPreferences prefs;

	@SuppressWarnings("deprecation")
	public PackageHistoryCursorAdapter(Context context, Cursor c) {
		super(context, c);

		this.layout = R.layout.package_history_list_item;
		this.drawableManager = new DrawableManager(context);
        this.REGULAR_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/regular.ttf");
        this.LIGHT_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/light.ttf");
        this.BOLD_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/bold.ttf");
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		PackHistory packHistory = new PackHistory(cursor);

		ViewHolder holder = (ViewHolder) view.getTag();

		TrackingProviderUI provider = TrackingProviderUI.valueOf(packHistory.getTrackingProvider());
		drawableManager.fetchDrawableOnThread(holder.icon, provider.getIcon());
		// The alpha of 70 on the 0–255 scale is applied only when the layout supplied an
		// ic_service view.
		if (holder.icon != null) {
			holder.icon.setAlpha(70);
		}

		String statusLocation = packHistory.getLocation();
		// Location text is upper-cased only when present, while whether the view shows follows
		// StringUtils.isEmpty.
		if (statusLocation != null) {
			holder.locationText.setText(statusLocation.toUpperCase());
		}
		// Typefaces are set here on every bind rather than once in newView.
		holder.locationText.setTypeface(LIGHT_TYPEFACE);
		holder.locationText.setVisibility(StringUtils.isEmpty(statusLocation) ? View.GONE : View.VISIBLE);

		String statusDescription = packHistory.getDescription();
		if (statusDescription != null) {
			holder.descriptionText.setText(statusDescription.toUpperCase());
		}
		holder.descriptionText.setTypeface(BOLD_TYPEFACE);
		holder.descriptionText.setVisibility(StringUtils.isEmpty(statusDescription) ? View.GONE : View.VISIBLE);

		holder.iconStatus.setImageResource(StatusIcons.getIcone(packHistory.getStatus()));

		String dateFormatStr = prefs.getString("DATE_FORMAT", "dd/MM/yyyy");
		String hourFormatStr = prefs.getString("HOUR_FORMAT", "HH:mm:ss");
		// Same pattern rule as the package list: "HH:mm" becomes "HH:mm:ss", and HOUR_MARK appends
		// " a" for the AM/PM marker.
		if (!hourFormatStr.endsWith(":ss")) {
			hourFormatStr += ":ss";
		}
		boolean hourMark = prefs.getBoolean("HOUR_MARK", false);
		
		if (hourMark) {
			hourFormatStr = hourFormatStr.concat(" a");
		}

		DateFormat df = new SimpleDateFormat(dateFormatStr + " " + hourFormatStr);
		// A missing date shows an empty string rather than the R.string.na text used by the
		// package list.
		holder.dateText.setText(packHistory.getDate() == null ? "" : df.format(packHistory.getDate()));
		holder.dateText.setTypeface(REGULAR_TYPEFACE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);

		View view = inflater.inflate(layout, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.iconStatus = (ImageView) view.findViewById(R.id.ic_status);
		holder.icon = (ImageView) view.findViewById(R.id.ic_service);
		holder.locationText = (TextView) view.findViewById(R.id.statusLocation);
		holder.descriptionText = (TextView) view.findViewById(R.id.statusDescription);
		holder.dateText = (TextView) view.findViewById(R.id.date);

		view.setTag(holder);

		bindView(view, context, cursor);

		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	/**
	 * Holds the child views that newView finds once, so that bindView can reach them through the
	 * row's tag.
	 */
	static class ViewHolder {
		ImageView iconStatus;
		ImageView icon;
		TextView locationText;
		TextView dateText;
		TextView descriptionText;
	}
}
