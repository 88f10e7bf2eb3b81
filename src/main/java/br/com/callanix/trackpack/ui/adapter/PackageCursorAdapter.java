/*
 * Binds rows of a package cursor to the package_list_item layout by building a Pack from each row
 * and showing its status icon, provider icon, label, tracking number, location, status text, last
 * status date and a day count. newView inflates the row, caches its child views in a ViewHolder
 * tag and applies the three asset typefaces once. bindView reads that tag, so it depends on
 * newView having created the row. Date, hour and day-count display follow the default shared
 * preferences, which are read on each bind. Filtering queries Pack.CONTENT_URI by label prefix
 * unless a FilterQueryProvider is set.
 */
package br.com.callanix.trackpack.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.callanix.trackpack.R;
import br.com.callanix.trackpack.helper.StatusIcons;
import br.com.callanix.trackpack.model.Pack;
import br.com.callanix.trackpack.tracking.TrackingProviderUI;
import br.com.callanix.trackpack.ui.util.DrawableManager;
import br.com.callanix.trackpack.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class PackageCursorAdapter extends CursorAdapter implements Filterable {

	private final Context context;
	private final int layout;
	private final DrawableManager drawableManager;
	private final Typeface REGULAR_TYPEFACE;
	private final Typeface LIGHT_TYPEFACE;
	private final Typeface BOLD_TYPEFACE;
	/**
	 * Read on every bind rather than cached as values, so preference changes show up as soon as
	 * rows are rebound.
	 */
	private final SharedPreferences prefs;
	
	@SuppressWarnings("deprecation")
	public PackageCursorAdapter(Context context, Cursor c) {
		super(context, c);

		this.context = context;
		this.layout = R.layout.package_list_item;
		this.drawableManager = new DrawableManager(context);
        this.REGULAR_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/regular.ttf");
        this.LIGHT_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/light.ttf");
        this.BOLD_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/bold.ttf");
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Pack pack = new Pack(cursor);
		
		String dateFormatStr = prefs.getString("DATE_FORMAT", "dd/MM/yyyy");
		String hourFormatStr = prefs.getString("HOUR_FORMAT", "HH:mm:ss");
		// The hour pattern always ends with seconds: a stored "HH:mm" becomes "HH:mm:ss", and with
		// HOUR_MARK set it becomes "HH:mm:ss a", giving a full pattern such as "dd/MM/yyyy
		// HH:mm:ss a".
		if (!hourFormatStr.endsWith(":ss")) {
			hourFormatStr += ":ss";
		}
		boolean ignoreWeekends = prefs.getBoolean("DAYS_COUNT_NOSATSUN", false);
		
		boolean hourMark = prefs.getBoolean("HOUR_MARK", false);
		
		if (hourMark) {
			hourFormatStr = hourFormatStr.concat(" a");
		}

		ViewHolder holder = (ViewHolder) view.getTag();
		holder.iconStatus.setImageResource(StatusIcons.getIcone(pack.getStatus()));
		
		// The DAYS_COUNT_NOSATSUN preference decides whether getDaysSinceFirstStatus skips
		// Saturdays and Sundays.
		Long days = pack.getDaysSinceFirstStatus(ignoreWeekends);
		// The counter is hidden when isEntregue returns true, when no count is available, when the
		// count is zero or negative, or when the DAYS_COUNT preference, on by default, is turned
		// off.
		if (pack.isEntregue() || days == null || days.longValue() <= 0 || !prefs.getBoolean("DAYS_COUNT", true)) {
			holder.days.setVisibility(View.GONE);
		} else {
			holder.days.setVisibility(View.VISIBLE);
			holder.days.setText(days.toString());
		}
		
		String providerStr = pack.getTrackingProvider();
		TrackingProviderUI provider = TrackingProviderUI.valueOf(providerStr);
		drawableManager.fetchDrawableOnThread(holder.icon, provider.getIcon());
		// ImageView.setAlpha takes a 0–255 value, so 70 draws the provider icon mostly
		// transparent.
		holder.icon.setAlpha(70);

		holder.label.setText(pack.getLabel());

		holder.number.setText(pack.getTrackingNumber());

		String statusLocation = pack.getStatusLocation();
		holder.location.setText(statusLocation);
		holder.location.setVisibility(StringUtils.isEmpty(statusLocation) ? View.GONE : View.VISIBLE);

		String statusDescription = pack.getStatusDescription();
		// The status text is upper-cased and set only when present, while visibility follows
		// StringUtils.isEmpty.
		if (statusDescription != null) {
			holder.status.setText(statusDescription.toUpperCase());
		}
		holder.status.setVisibility(StringUtils.isEmpty(statusDescription) ? View.GONE : View.VISIBLE);

		// A new SimpleDateFormat is built on every bind from the combined date and hour patterns,
		// using the default locale.
		DateFormat df = new SimpleDateFormat(dateFormatStr + " " + hourFormatStr);
		// With no status description the date shows the R.string.na text; otherwise the last
		// status date is formatted, or left blank when there is none.
		if (StringUtils.isEmpty(pack.getStatusDescription())) {
			holder.date.setText(context.getString(R.string.na));
		} else {
			if (pack.getLastStatusDate() != null) {
				holder.date.setText(df.format(pack.getLastStatusDate()));
			} else {
				holder.date.setText("");
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);

		View view = inflater.inflate(layout, parent, false);

		// Looking up the children once and storing them in the tag lets bindView skip findViewById
		// each time a recycled row is rebound.
		ViewHolder holder = new ViewHolder();
		holder.iconStatus = (ImageView) view.findViewById(R.id.ic_status);
		holder.icon = (ImageView) view.findViewById(R.id.ic_service);
		holder.label = (TextView) view.findViewById(R.id.label);
		holder.number = (TextView) view.findViewById(R.id.number);
		holder.location = (TextView) view.findViewById(R.id.statusLocation);
		holder.status = (TextView) view.findViewById(R.id.statusDescription);
		holder.date = (TextView) view.findViewById(R.id.date);
		holder.days = (TextView) view.findViewById(R.id.days);

		holder.label.setTypeface(REGULAR_TYPEFACE);
        holder.number.setTypeface(LIGHT_TYPEFACE);
        holder.location.setTypeface(LIGHT_TYPEFACE);
        holder.status.setTypeface(BOLD_TYPEFACE);
        holder.date.setTypeface(BOLD_TYPEFACE);
        holder.days.setTypeface(BOLD_TYPEFACE);
        
		view.setTag(holder);

		bindView(view, context, cursor);

		return view;
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		Cursor cursor;
		if (getFilterQueryProvider() != null) {
			cursor = getFilterQueryProvider().runQuery(constraint);
		} else {
			StringBuilder buffer = null;
			String[] args = null;
			if (constraint != null) {
				buffer = new StringBuilder();
				buffer.append("label");
				buffer.append(" like ?");
				args = new String[] { constraint.toString().toUpperCase()+"%" };
			}
			cursor = context.getContentResolver().query(Pack.CONTENT_URI,
					null, buffer == null ? null : buffer.toString(), args,
					"label ASC");
		}
		return cursor;
	}

	private static class ViewHolder {
		ImageView iconStatus;
		ImageView icon;
		TextView label;
		TextView number;
		TextView location;
		TextView status;
		TextView days;
		TextView date;
	}
}
