/*
 * Tracks a shipment with one GET of a page addressed by the upper-cased code. It reads events from
 * three-cell table rows, with the date in cell 1, the status text in cell 2 and the location in
 * cell 3. The rows are reversed before wrapping, so the last table row becomes the first event.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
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

public class IntlBridge extends SingleRequestTrackingProvider {

	private static final String BASE_URL = "https://www.myib.com/tracking/?tnum=";

	private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*"
			+ "<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE
			| Pattern.DOTALL);

	@Override
	protected AbstractTrackingProvider.Method getRequiredMethod() {
		return AbstractTrackingProvider.Method.GET;
	}

	@Override
	protected TrackingInfo parseStatus(final String html, final String code) {

		// Dates must be in yyyy-MM-dd HH:mm:ss form. A row in any other form is dropped after its
		// stack trace is printed.
		final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

		final String content = this.cleanHtml(html);
		final Matcher matcher = PATTERN.matcher(content);
		final List<TrackingEvent> list = new ArrayList<TrackingEvent>();

		while (matcher.find()) {
			final String strDate = matcher.group(1).trim();
			// Skips the header row, whose date cell is exactly Date.
			if ("Date".equals(strDate)) {
				continue;
			}

			String loc = matcher.group(3);
			// An empty location cell is stored as null.
			if (StringUtils.isEmpty(loc)) {
				loc = null;
			} else {
				loc = loc.trim();
			}
			final String sta = matcher.group(2).trim();
			final Status status = this.getStatus(sta);
			try {
				final Date date = df.parse(strDate);
				list.add(new TrackingEvent(status, sta, date, loc));
			} catch (final ParseException exc) {
				exc.printStackTrace();
			}
		}
		Collections.reverse(list);
		return this.toTrackingInfo(list);
	}

	/**
	 * Tests run on lower-cased text. Null gives Novo, "delivered" gives Entregue, "received data"
	 * or "data received" gives Postado, and anything else gives Encaminhado.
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
			} else if (value.contains("received data") || value.contains("data received")) {
				result = Status.Postado;
			} else {
				result = Status.Encaminhado;
			}
		}
		return result;
	}

	@Override
	protected String getUrl(final String trackingCode, final String phone) {
		// The code is upper-cased but otherwise appended to the query unchanged, spaces included.
		final String url = BASE_URL + trackingCode.toUpperCase();
		return url;
	}

	@Override
	public String getMapLocation(final String location) {
		return location;
	}
}
