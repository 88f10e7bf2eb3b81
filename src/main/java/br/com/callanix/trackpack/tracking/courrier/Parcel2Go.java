/*
 * Fetches the courier's tracking page by GET with the upper-cased code in the query, and reads
 * three-cell table rows: the date first, then "status - location" text. Each row whose date parses
 * becomes an event, and the list is sorted by TrackingEvent's ordering. getMapLocation returns
 * null for any location.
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

public class Parcel2Go extends SingleRequestTrackingProvider {
	private static final String BASE_URL = "http://www.parcel2go.com/UniversalTracking.aspx?tk=";
	private static final Pattern PATTERN = Pattern.compile(
			"<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);

	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		final DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

		html = cleanHtml(html);
		Matcher m = PATTERN.matcher(html);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();

		while (m.find()) {
			String datestr = m.group(1).trim();
			// The split is on a dash with any spaces around it, so "Out for delivery - Depot"
			// gives two parts. Parts after the second are ignored.
			String split[] = m.group(2).trim().split("\\s*-\\s*");
			String statusDesc, location;

			if (split.length == 1) {
				statusDesc = split[0];
				location = null;
			} else if (split.length < 2) {
				continue;
			} else {
				statusDesc = split[0];
				location = split[1];
			}
			final Status status = getStatus(statusDesc);
			// An empty location is stored as null, not as an empty string. Any other location is
			// trimmed.
			if (StringUtils.isEmpty(location)) {
				location = null;
			} else {
				location = location.trim();
			}
			try {
				Date date;
				date = df.parse(datestr);
				list.add(new TrackingEvent(status, statusDesc, date, location));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		Collections.sort(list);

		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(String statusDesc) {
		Status status;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			statusDesc = statusDesc.toLowerCase();
			// Delivery phrases are tested before pick-up phrases, and a text matching none of them
			// counts as Encaminhado.
			if (statusDesc.contains("delivered") || statusDesc.contains("full deliver")) {
				status = Status.Entregue;
			} else if (statusDesc.contains("skeleton con add") || statusDesc.contains("parcel accepted")
					|| statusDesc.contains("picked up") || statusDesc.contains("shipment information sent to fedex")) {
				status = Status.Postado;
			} else {
				status = Status.Encaminhado;
			}
		}

		return status;
	}

	@Override
	protected String getUrl(String trackingCode, String extra) {
		String url = BASE_URL + trackingCode.toUpperCase();

		return url;
	}

	@Override
	public String getMapLocation(String location) {
		return null;
	}
}
