/*
 * Scrapes a Swedish postal tracking page. getUrl appends the upper-cased code to a fixed search
 * address, fetched by GET as UTF-8. parseStatus turns the three-cell table rows of the cleaned
 * page into TrackingEvents and sorts them, and getStatus maps each row's Swedish text to a Status.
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

public class PostenSE extends SingleRequestTrackingProvider {

	private static final String BASE_URL = "http://www.posten.se/sv/Kundservice/Sidor/Sok-brev-paket.aspx?search=";
	private static final Locale LOCALE = new Locale("sv", "SE");
	/**
	 * Matches only rows of exactly three plain-text cells, with the groups read as date, place and
	 * status text; a cell holding nested markup makes the whole row miss.
	 */
	private static final Pattern HTML_REGEXP = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	public String getMapLocation(String place) {
		return place;
	}

	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}

	@Override
	protected String getEncoding() {
		return "UTF-8";
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {

		// The pattern is all digits, e.g. "2012-03-05 14:30", so the Swedish locale does not
		// change what parses.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", LOCALE);

		// Replace unnecessary html attributes
		String s = cleanHtml(html);

		// Sends the find query
		Matcher m = HTML_REGEXP.matcher(s);

		List<TrackingEvent> list = new ArrayList<TrackingEvent>();

		while (m.find()) {
			String dateStr = m.group(1).trim();
			String place = m.group(2).trim();
			String statusText = m.group(3).trim();

			Status status = getStatus(statusText);

			// Rows whose first cell is not such a date, such as header rows, throw here and are
			// dropped silently.
			try {
				Date date = df.parse(dateStr);
				TrackingEvent evt = new TrackingEvent(status, statusText, date, place);
				list.add(evt);
			} catch (ParseException e) { }

		}

		// Sort the events
		Collections.sort(list);

		// And form the tracking return
		return toTrackingInfo(list);

	}

	@Override
	protected String getUrl(String trackingCode, String extra) {
		return BASE_URL + trackingCode.toUpperCase();
	}

	@Override
	protected Status getStatus(String statusDescription) {

		Status status = null;

		if (statusDescription == null) {
			status = Status.Novo;
		} else {
			String s = statusDescription.toLowerCase();
			// Checks run in this order, so text holding both a delivery and a posting phrase
			// counts as delivered. Lower-casing first lets "ÖVERLÄMNAD" match too.
			if (s.contains("överlämnad")) {
				status = Status.Entregue;
			} else if (s.contains("avsändaren har lämnat") || s.contains("elektronisk förhandsinformation mottagen")) {
				status = Status.Postado;
			} else {
				status = Status.Encaminhado;
			}
		}

		return status;

	}

}
