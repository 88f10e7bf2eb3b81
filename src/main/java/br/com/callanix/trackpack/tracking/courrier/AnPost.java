/*
 * Fetches an An Post tracking page by GET and reads three-cell rows of description, location and
 * date from the part of the page that starts at Item History. cleanHtml first removes empty cell
 * pairs, which shifts the remaining cells left so that rows with blank cells can still fit the
 * three-cell pattern. Parsed events are reversed before they are passed to toTrackingInfo.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnPost extends SingleRequestTrackingProvider {

	private static final String BASE_URL = "http://track.anpost.ie/track/track.asp?company=S&lettFrames=&qualifier=dsi&SenderNo=&track=";

	private static final Pattern PATTERN = Pattern
			.compile(
					"<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	@Override
	protected String cleanHtml(final String html) {
		// Runs the inherited cleanup, then deletes every empty td pair, allowing spaces inside the
		// tags. For example, <tr><td>A</td><td></td><td>B</td><td>C</td></tr> becomes a three-cell
		// row.
		return super.cleanHtml(html).replaceAll("<\\s*td\\s*>\\s*<\\s*/td\\s*>", "");
	}

	@Override
	protected TrackingInfo parseStatus(final String html, final String trackingCode) {
		// dd-MMM-yy in the US locale expects English month abbreviations, e.g. 05-Sep-12.
		final DateFormat df = new SimpleDateFormat("dd-MMM-yy", Locale.US);
		final String s = cleanHtml(html);
		final int index = s.indexOf("Item History");
		// Matching only from Item History onward keeps earlier tables out of the scan. If the
		// marker is absent, the whole page is scanned.
		final String s1 = index >= 0 ? s.substring(index) : s;
		final Matcher m = PATTERN.matcher(s1);
		final List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		while (m.find()) {
			// Here the cell order is description first and date last, unlike the date-first
			// layouts parsed by the other providers.
			final String statusDesc = m.group(1).trim();
			String location = m.group(2).trim();
			location = StringUtils.isEmpty(location) ? null : location;
			final String datestr = m.group(3).trim();
			final Status status = getStatus(statusDesc);
			try {
				final Date date = df.parse(datestr);
				list.add(new TrackingEvent(status, statusDesc, date, location));
			} catch (final ParseException e) {
				e.printStackTrace();
			}
		}
		Collections.reverse(list);
		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(final String statusDesc) {
		final Status status;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			final String s = statusDesc.toLowerCase();
			if (s.contains("delivered")) {
				status = Status.Entregue;
			} else {
				status = Status.Encaminhado;
			}
		}
		return status;
	}

	@Override
	protected String getUrl(final String trackingCode, final String extra) {
		final String url = BASE_URL + trackingCode.toUpperCase();
		return url;
	}

	@Override
	public String getMapLocation(final String location) {
		return location;
	}

}
