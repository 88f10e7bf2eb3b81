/*
 * Tracks a parcel with one request to a search URL built from the code, upper-cased and with all
 * whitespace removed. Each five-cell table row of the cleaned reply becomes an event: date and
 * hour from cells 1 and 2, location from cell 3 and status text from cell 4. The list is reversed
 * before it is wrapped into a TrackingInfo.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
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

public class InterlinkExpress extends SingleRequestTrackingProvider {

	private static final String BASE_URL = "http://www.interlinkexpress.com/tracking/trackingSearch.do?" +
			"search.searchType=0&appmode=guest&search.parcelNumber=";

	/**
	 * Group 5 is matched but never read.
	 */
	private static final Pattern PATTERN = Pattern
			.compile(
					"<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	protected TrackingInfo parseStatus(final String html, final String code) {

		final DateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);

		final String content = this.cleanHtml(html);
		final Matcher matcher = PATTERN.matcher(content);
		final List<TrackingEvent> list = new ArrayList<TrackingEvent>();

		while (matcher.find()) {
			String strDate = matcher.group(1).trim();
			// Skips the header row, whose date cell is exactly DATE.
			if ("DATE".equals(strDate)) {
				continue;
			}

			final String hour = matcher.group(2).trim();
			String loc = matcher.group(3).trim();
			if (StringUtils.isEmpty(loc)) {
				loc = null;
			}

			final String sta = matcher.group(4).trim();
			final Status status = this.getStatus(sta);

			try {
				// Date and hour are joined with a space to fit dd MMM yyyy HH:mm, a day, an
				// English month abbreviation, a year and a 24-hour time. A row that fails to parse
				// is dropped.
				strDate += " " + hour;
				final Date date = df.parse(strDate);
				list.add(new TrackingEvent(status, sta, date, loc));
			} catch (final ParseException exc) {
				exc.printStackTrace();
			}
		}
		// After reversing, the last table row becomes the first event.
		Collections.reverse(list);
		return this.toTrackingInfo(list);
	}

	/**
	 * Tests run on lower-cased text. Null gives Novo, "delivered" gives Entregue, the collection
	 * or details-received phrases give Postado, and anything else gives Encaminhado.
	 */
	@Override
	protected Status getStatus(final String statusValue) {

		Status result;

		if (statusValue == null) {
			result = Status.Novo;
		} else {
			final String value = statusValue.toLowerCase();
			if (value.contains("delivered")) {
				result = Status.Entregue;
			} else if (value.contains("collected from the sender") ||
					value.contains("shipment details received")) {
				result = Status.Postado;
			} else {
				result = Status.Encaminhado;
			}
		}
		return result;
	}

	@Override
	public String getMapLocation(final String location) {
		return location;
	}

	@Override
	protected String getUrl(final String trackingCode, final String phone)
			throws ServiceUnavailableException {
		// For example, "ab 12 3" becomes AB123 at the end of the query string.
		return BASE_URL + trackingCode.toUpperCase().replaceAll("\\s+", "");
	}
}
