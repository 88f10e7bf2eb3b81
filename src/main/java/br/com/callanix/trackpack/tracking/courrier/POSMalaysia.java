/*
 * Builds a GET address for the courier's detail page from the tracking code, then reads four-cell
 * table rows from the reply as date, time, status text and location. Each row becomes one event,
 * with its Status found by keyword in getStatus, and the events are passed on in reverse of page
 * order.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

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

public class POSMalaysia extends SingleRequestTrackingProvider {
	private static final String BASE_URL = "http://www.pos.com.my/pos/appl/service/sub_viewdetail.asp?parcelno=";
	private static final Pattern HTML_REGEXP = Pattern.compile(
			"<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}

	@Override
	public String getMapLocation(String location) {
		return location;
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		// The US locale lets English month abbreviations such as "Jan" fill the MMM field. A row
		// whose joined date and time does not fit the pattern is printed and dropped.
		final DateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.US);

		html = cleanHtml(html);
		Matcher m = HTML_REGEXP.matcher(html);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();

		while (m.find()) {
			String dateStr = m.group(1).trim();
			String timeStr = m.group(2).trim();
			// The groups are read out of column order: the fourth cell is the location and the
			// third the status.
			String location = m.group(4).trim();
			String statusDesc = m.group(3).trim();
			Status status = getStatus(statusDesc);
			String dateTimeStr = dateStr + " " + timeStr;
			try {
				Date date = df.parse(dateTimeStr);

				list.add(new TrackingEvent(status, statusDesc, date, location));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// After reversal, the last row on the page becomes the first event handed to
		// toTrackingInfo.
		Collections.reverse(list);

		return toTrackingInfo(list);
	}

	@Override
	protected String getUrl(String trackingCode, String extra) {
		return BASE_URL + trackingCode.toUpperCase();
	}

	@Override
	protected Status getStatus(String statusDescription) {
		Status status;
		if (statusDescription == null) {
			status = Status.Novo;
		} else {
			statusDescription = statusDescription.toLowerCase();
			// "delivered" is tested before "posting", so a text holding both is Entregue. A text
			// matching neither is Encaminhado.
			if (statusDescription.contains("delivered")) {
				status = Status.Entregue;
			} else if (statusDescription.contains("posting")) {
				status = Status.Postado;
			} else {
				status = Status.Encaminhado;
			}
		}

		return status;
	}
}
