/*
 * Tracks Xend Express waybills with a GET using the upper-cased code, then reads each five-cell
 * row of the shipment history as one event. The status comes from the status cell, and any detail
 * text is appended to the description.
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

public class XendExpress extends SingleRequestTrackingProvider {

	private static final String BASE_URL = "http://www.xend.com.ph/Tracker.aspx?waybill=";

	private static final Pattern PATTERN = Pattern
			.compile(
					"<tr>\\s*<td>\\s*([^<]*)\\s*</td>\\s*<td>\\s*([^<]*)\\s*</td>\\s*<td>\\s*([^<]*)\\s*</td>\\s*<td>\\s*([^<]*)\\s*</td>\\s*<td>\\s*([^<]*)\\s*</td>\\s*</tr>",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}

	@Override
	protected TrackingInfo parseStatus(String html, final String trackingCode) {
		final DateFormat df = new SimpleDateFormat("M/d/yyyy", Locale.US);
		// Only an index above zero cuts the page, so when the heading is missing the whole page is
		// scanned; cutting keeps rows of earlier tables from matching PATTERN.
		int index = html.indexOf("Shipment History");
		if (index > 0) {
			html = html.substring(index);
		}
		html = cleanHtml(html);
		final Matcher m = PATTERN.matcher(html);
		final List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		while (m.find()) {
			// Group 1 is the date, 3 the location, 4 the status and 5 the details; group 2 is not
			// read.
			final String datestr = m.group(1);
			String location = m.group(3);

			if (StringUtils.isEmpty(location)) {
				location = null;
			}

			String statusDesc = m.group(4);
			// The status comes from the status cell before the details are appended, so words in
			// the details never change it. For example, 'Delivered' with details 'Received'
			// becomes 'Delivered - Received'.
			final Status status = getStatus(statusDesc);
			final String details = m.group(5);
			if (!StringUtils.isEmpty(details)) {
				statusDesc += " - " + details.trim();
			}

			try {
				// M/d/yyyy accepts a one- or two-digit month and day. A row whose date fails is
				// printed and dropped.
				final Date date = df.parse(datestr);
				list.add(new TrackingEvent(status, statusDesc, date, location));
			} catch (final ParseException e) {
				e.printStackTrace();
			}
		}

		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(final String statusDesc) {
		Status status;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			String s = statusDesc.toLowerCase();
			if (s.contains("delivered")) {
				status = Status.Entregue;
			} else if (s.contains("picked up from shipper")
					|| s.contains("electronic shipping information received")) {
				status = Status.Postado;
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
