/*
 * Renders spinner rows from a list of maps in the imagespinner_list_item layout, each row pairing
 * a drawable resource id read under the toIcon key with a string read under the toText key. The
 * closed spinner shows the icon only when showImage is set, while the dropdown list always shows
 * it. Both views reuse convertView when one is passed and inflate the layout otherwise.
 */
package br.com.callanix.trackpack.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import br.com.callanix.trackpack.R;

import java.util.List;
import java.util.Map;

public class ImageSpinnerAdapter extends SimpleAdapter {

	private final Context context;
	private final int layout;
	private final String toIcon;
	private final String toText;
	private final int image;
	private final int text;
	/**
	 * Each map must hold an Integer resource id under toIcon and a String under toText, because
	 * getView and getDropDownView cast those values directly.
	 */
	private final List<? extends Map<String, ?>> list;
	private final boolean showImage;

	public ImageSpinnerAdapter(Context context,
			List<? extends Map<String, ?>> data, String toIcon, String toText,
			boolean showImage) {
		super(context, data, R.layout.imagespinner_list_item, new String[] {
				toIcon, toText }, new int[] { R.id.image, R.id.text });

		this.context = context;
		this.layout = R.layout.imagespinner_list_item;
		this.list = data;
		this.image = R.id.image;
		this.text = R.id.text;
		this.toIcon = toIcon;
		this.toText = toText;
		this.showImage = showImage;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			row = inflater.inflate(layout, null);
		} else {
			row = convertView;
		}

		ImageView icon = (ImageView) row.findViewById(image);
		// With showImage false the icon is set to GONE, so it takes no space and the text fills
		// the row.
		if (showImage) {
			icon.setImageResource((Integer) list.get(position).get(toIcon));
		} else {
			icon.setVisibility(View.GONE);
		}

		TextView name = (TextView) row.findViewById(text);
		name.setText((String) list.get(position).get(toText));

		return row;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View row;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			row = inflater.inflate(layout, null);
		} else {
			row = convertView;
		}

		ImageView icon = (ImageView) row.findViewById(image);
		// There is no showImage check here, so every row needs an Integer under toIcon even when
		// the closed view hides icons.
		icon.setImageResource((Integer) list.get(position).get(toIcon));

		TextView name = (TextView) row.findViewById(text);
		name.setText((String) list.get(position).get(toText));

		return row;
	}
}
