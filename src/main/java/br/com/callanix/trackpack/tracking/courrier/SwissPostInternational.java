/*
 * Looks up a parcel by appending the upper-cased code to a fixed query URL, then reads each event
 * from a five-cell table row. The events keep page order, with no sorting.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SwissPostInternational extends SingleRequestTrackingProvider {

	private static final String BASE_URL = "https://www.post.ch/EasyTrack/submitParcelData.do?p_language=en&VTI-GROUP=1&directSearch=false&formattedParcelCodes=";

	/**
	 * Groups 1 to 4 capture the date, time, status and location, and the fifth cell is ignored.
	 * The captures are not trimmed, so the status and location keep any surrounding spaces.
	 */
	private static final Pattern HTML_REGEXP = Pattern.compile(
			"<tr>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>[^<]*</td>\\s*" +
			"</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);

		// Span elements are removed along with their text, so that no nested tag breaks a [^<]*
		// cell. Attributes on tr and td are stripped to fit the bare tags in the pattern.
		String s = HTMLEntities.unhtmlentities(html)
			.replaceAll("\\s+", " ")
			.replaceAll("(?i)<tr[^>]*>", "<tr>")
			.replaceAll("(?i)<td[^>]*>", "<td>")
			.replaceAll("(?i)<span[^>]*>[^<]*</span>", "");

		Matcher m = HTML_REGEXP.matcher(s);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();

		while (m.find()) {
			String date = m.group(1);
			String time = m.group(2);
			String statusdesc = m.group(3);
			String location = m.group(4);

			// For example, "24.09.2011" and "15:43" form "24.09.2011 15:43" for the dd.MM.yyyy
			// HH:mm format; a row that fails to parse is skipped after its stack trace is printed.
			String fullDate = date + " " + time;

			Status status = getStatus(statusdesc);

			try {
				Date d = df.parse(fullDate);
				list.add(new TrackingEvent(status, statusdesc, d, location));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(String statusDesc) {
		Status status;

		if (statusDesc == null) {
			status = Status.Novo;
		} else if (statusDesc.toLowerCase().contains("zugestellt")) {
			status = Status.Entregue;
		} else {
			String s = statusDesc.toLowerCase();

			// Only a status equal to "aufgabe", ignoring case, counts as posted; any other text
			// without "zugestellt" counts as in transit.
			status = s.equals("aufgabe") ? Status.Postado : s.contains("zugestellt") ? Status.Entregue : Status.Encaminhado;
		}

		return status;
	}

	@Override
	protected String getUrl(String trackingCode, String trackingNumberRefKey) {
		return BASE_URL + trackingCode.toUpperCase();
	}

	@Override
	public String getMapLocation(String fullLocation) {
		return fullLocation;
	}

}
