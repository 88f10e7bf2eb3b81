/*
 * Scrapes the Austrian Post tracking page fetched by GET, reading each five-cell row as
 * description, an unused second cell, postcode, date and country. The location is built from the
 * postcode and country cells, and events stay in page order.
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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AustrianPost extends SingleRequestTrackingProvider {

	private static final String BASE_URL = "http://www.post.at/sendungsverfolgung.php?pnum1=";

	private static final Pattern PATTERN = Pattern
			.compile(
					"<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}

	@Override
	protected TrackingInfo parseStatus(final String html, final String trackingCode) {
		final DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
		final String s = cleanHtml(html);
		final Matcher m = PATTERN.matcher(s);
		final List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		while (m.find()) {
			// The date is in the fourth cell, in dd.MM.yyyy HH:mm:ss, e.g. 05.09.2012 14:02:10.
			final String datestr = m.group(4).trim();
			String location = m.group(3);
			// Postcode 1010 with country AT gives Postcode 1010 - AT. A country alone gives just
			// AT, and neither gives null.
			location = StringUtils.isEmpty(location) ? null : "Postcode " + location.trim();
			final String statusDesc = m.group(1).trim();
			final Status status = getStatus(statusDesc);
			final String country = m.group(5);
			if (!StringUtils.isEmpty(country)) {
				location = location == null ? country : location + " - " + country;
			}
			try {
				final Date date = df.parse(datestr);
				list.add(new TrackingEvent(status, statusDesc, date, location));
			} catch (final ParseException e) {
				e.printStackTrace();
			}
		}
		// Unlike the reversed lists of the other providers, events keep page order here.
		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(final String statusDesc) {
		final Status status;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			final String s = statusDesc.toLowerCase();
			// Both the English and the German delivery wording map to Entregue.
			if (s.contains("delivered") || s.contains("zugestellt")) {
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
