/*
 * Scrapes an Air21 tracking page fetched by GET, turning each three-cell table row of date,
 * location and description into an event. Rows whose first cell is Date are skipped, and rows with
 * unparseable dates are dropped. The list is reversed before it reaches toTrackingInfo, so page
 * order is inverted.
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

public class Air21 extends SingleRequestTrackingProvider {

	private static final String BASE_URL = "http://www.af2100.com/tracking/nm_rdet.jsp?awb=";

	private static final Pattern PATTERN = Pattern.compile(
			"<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}

	@Override
	protected TrackingInfo parseStatus(final String html, final String trackingCode) {
		// MM/dd/yyyy HH:mm in the US locale puts the month first: 09/05/2012 14:02 is 5 September,
		// not 9 May.
		final DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);
		final String s = cleanHtml(html);
		final List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		final Matcher m = PATTERN.matcher(s);
		while (m.find()) {
			final String datestr = m.group(1).trim();
			// A first cell reading Date holds a column title rather than a date; skipping it
			// avoids a logged parse failure.
			if ("Date".equals(datestr)) {
				continue;
			}
			String location = m.group(2);
			// A location that StringUtils.isEmpty reports as empty is stored as null instead of as
			// a blank string.
			location = StringUtils.isEmpty(location) ? null : location.trim();
			final String statusDesc = m.group(3).trim();
			final Status status = getStatus(statusDesc);
			try {
				final Date date = df.parse(datestr);
				list.add(new TrackingEvent(status, statusDesc, date, location));
			} catch (final ParseException e) {
				e.printStackTrace();
			}
		}
		// After reversal, toTrackingInfo receives the last page row first.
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
			// Any description containing delivered, in any case, maps to Entregue. All other
			// non-null text maps to Encaminhado.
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
