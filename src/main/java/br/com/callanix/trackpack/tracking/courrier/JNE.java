/*
 * Tracks JNE shipments with one GET request. The URL template holds the upper-cased tracking code
 * twice, and its unfilled form is sent as referer. parseStatus reads three-cell table rows as
 * date, location and description, skipping rows with an empty date cell. It sorts the events by
 * time, breaking ties by the description words ENTRADA and ENTREGUE, before calling
 * toTrackingInfo.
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
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JNE extends SingleRequestTrackingProvider {

	/**
	 * Both "$s" markers are replaced by getUrl. For a code "ab1" the query becomes
	 * awb=AB1&awb_list=AB1, and the trailing comma is kept.
	 */
	private static final String BASE_URL = "http://www.jne.co.id/index.php?mib=tracking.detail&awb=$s&awb_list=$s,";
	private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}

	@Override
	protected String getReferer() {
		return BASE_URL;
	}

	@Override
	protected TrackingInfo parseStatus(final String html, final String trackingCode) {
		final DateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.US);

		final String s = cleanHtml(html);
		final Matcher m = PATTERN.matcher(s);
		final List<TrackingEvent> list = new ArrayList<>();
		while (m.find()) {
			final String datestr = m.group(1).trim();
			// Rows with an empty first cell are not events, so they are dropped before any
			// parsing.
			if (!StringUtils.isEmpty(datestr)) {
				final String statusDesc = m.group(3).trim();
				String location = m.group(2).trim();
				// An empty location cell becomes null rather than an empty string.
				if (StringUtils.isEmpty(location)) {
					location = null;
				}

				final Status status = getStatus(statusDesc);

				try {
					// Expects text such as "dd-MMM-yyyy HH:mm" with English month abbreviations. A
					// row that fails to parse is printed and skipped.
					final Date date = df.parse(datestr);
					list.add(new TrackingEvent(status, statusDesc, date, location));
				} catch (final ParseException e) {
					e.printStackTrace();
				}
			}
		}

		Collections.sort(list, new Comparator<TrackingEvent>() {

			@Override
			public int compare(final TrackingEvent o1, final TrackingEvent o2) {
				int datediff = o1.getDate().compareTo(o2.getDate());
				// Only equal timestamps reach here. An ENTRADA event sorts before its tie partner
				// and an ENTREGUE event after it. Other ties return 0, and because
				// Collections.sort is stable they keep page order.
				if (datediff == 0) {
					if ("ENTRADA".equals(o1.getStatusDescription())) {
						datediff = -1;
					}  else if ("ENTREGUE".equals(o1.getStatusDescription())) {
						datediff = 1;
					} else if ("ENTRADA".equals(o2.getStatusDescription())) {
						datediff = 1;
					}  else if ("ENTREGUE".equals(o2.getStatusDescription())) {
						datediff = -1;
					} else {
						datediff = 0;
					}
				}
				return datediff;
			}
		});

		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(final String statusDesc) {
		Status status;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			final String s = statusDesc.toLowerCase();
			// "delivered" is tested before "manifested", so a text holding both counts as
			// delivered.
			status = s.contains("delivered") ? Status.Entregue : s.contains("manifested") ? Status.Postado : Status.Encaminhado;
		}
		return status;
	}

	@Override
	protected String getUrl(final String trackingCode, final String extra) {
		final String url = BASE_URL.replace("$s", trackingCode.toUpperCase());
		return url;
	}

	@Override
	public String getMapLocation(final String location) {
		return location;
	}

}
