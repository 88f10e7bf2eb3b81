/*
 * Fetches a shipment's detail page by GET, with the upper-cased code appended to the address.
 * Four-cell table rows become events, using the first cell as the status and the second as date
 * and time. Events are reversed from page order. getStatus recognises only delivery, and any other
 * text counts as Encaminhado.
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

public class PostClubUSA extends SingleRequestTrackingProvider {
	private static final String BASE_URL = "http://www.pcusa.smarttrack.ws/quicktrackdetail.we?wwhawb=";
	private static final Pattern PATTERN = Pattern.compile(
			"<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		final DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

		html = cleanHtml(html);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		Matcher m = PATTERN.matcher(html);

		while (m.find()) {
			String datestr = m.group(2).trim();

			// The header row, whose date cell is exactly "Date/Time", is skipped. The third and
			// fourth cells are never read.
			if ("Date/Time".equals(datestr)) {
				continue;
			}
			final String location = null;
			final String statusDesc = m.group(1).trim();
			final Status status = getStatus(statusDesc);
			try {
				Date date;

				// A 16-character value has no seconds, in the MM/dd/yyyy HH:mm form. Appending
				// ":00" makes it fit the pattern with seconds. Other lengths are parsed as they
				// are, and a mismatch is printed and dropped.
				if (datestr.length() == 16) {
					datestr += ":00";
				}
				date = df.parse(datestr);
				list.add(new TrackingEvent(status, statusDesc, date, location));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		Collections.reverse(list);

		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(String statusDesc) {
		// A null description gives Novo. Otherwise, only a case-insensitive "delivered" gives
		// Entregue.
		return statusDesc == null ? Status.Novo : (statusDesc.toLowerCase().contains("delivered") ? Status.Entregue
				: Status.Encaminhado);
	}

	@Override
	protected String getUrl(String trackingCode, String extra) {
		return BASE_URL + trackingCode.toUpperCase();
	}

	protected String getHomeUrl(String trackingCode, String extra) {
		return "http://www.postclubusa.com";
	}

	@Override
	public String getMapLocation(String location) {
		return location;
	}
}
