/*
 * Parses the carrier's tracking page, where event rows sit under date headers such as "Monday,
 * March 07, 2011". Each header's date is joined with the time cell of the rows that follow it. The
 * result is parsed in the locale from getLocale and sorted. Subclasses reuse this parsing and
 * replace the address, locale and status keywords.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DHL extends SingleRequestTrackingProvider {
	private final static String BASE_URL = "http://www.dhl.com/content/g0/en/express/tracking.shtml?brand=DHL&AWB=";
	
	/**
	 * Group 2 is the description, 3 the location and 4 the time. Groups 1 and 5 are matched but
	 * not read.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"<tr>" +
			"\\s*<td>([^<]*)</td>" +
			"\\s*<td>([^<]*)</td>" + // Description
			"\\s*<td>([^<]*)</td>" + // Location
			"\\s*<td>([^<]*)</td>" + // Time
			"\\s*<td>([^<]*)</td>" +
			"\\s*</tr>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * "Monday, March 07, 2011" yields "March 07, 2011"; the weekday is matched but not captured.
	 */
	private static final Pattern PATTERN_DATE = Pattern.compile("(?i)[a-z]+\\s*,\\s*([a-z]+\\s*\\d+\\s*,\\s*\\d+)");


	@Override
	protected Status getStatus(String statusDesc) {
		if (statusDesc == null)
			return Status.Novo;
		String lower = statusDesc.toLowerCase();
		if (lower.contains("picked up"))
			return Status.Postado;
		if (lower.contains("delivered"))
			return Status.Entregue;
		return Status.Encaminhado;
	}

	@Override
	protected String getUrl(String trackingCode, String eventId) {
		return BASE_URL + trackingCode;
	}
	
	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		// Month names are parsed in getLocale's language, so "March 07, 2011 14:30" parses only
		// under an English locale.
		DateFormat df = new SimpleDateFormat("MMMM dd, yyyy HH:mm", getLocale());		
		html = cleanHtml(html);
		Matcher mDate = PATTERN_DATE.matcher(html);
		// Keys are match offsets, found in increasing order, and LinkedHashMap keeps that order,
		// so consecutive keys bound each header's slice of html.
		Map<Integer, String> mapDate = new LinkedHashMap<Integer, String>();
		while (mDate.find()) {
			mapDate.put(mDate.start(), mDate.group(1));
        }
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		Integer[] indexes = mapDate.keySet().toArray(new Integer[0]);
		// Each date header covers the rows up to the next date header
		for (int i = 0; i < indexes.length; i++) {
			String subHtml;
			Integer index = indexes[i];
			if (i != indexes.length - 1) {
				subHtml = html.substring(index, indexes[i + 1]);
			} else {
				subHtml = html.substring(index);
			}
			Matcher m = PATTERN.matcher(subHtml);						
			while (m.find()) {			
				String datestr = mapDate.get(index);
				String timestr = m.group(4).trim();
				// Rows with an empty time cell are not events and are skipped.
				if (StringUtils.isEmpty(timestr)) continue;
				String location = m.group(3).trim();
				String statusDesc = m.group(2).trim();
				Status status = getStatus(statusDesc);
				try {
					// Each event combines the header date with its row's time, for example "March
					// 07, 2011" + " " + "14:30".
					Date date = df.parse(datestr + " " + timestr);
					list.add(new TrackingEvent(status, statusDesc, date, location));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		Collections.sort(list);
		return toTrackingInfo(list);
	}

	@Override
	protected String cleanHtml(String html) {
		// Plain `<span>` wrappers are removed so that cell text has no tags for PATTERN's `[^<]*`.
		return super.cleanHtml(html).replace("<span>", "").replace("</span>", "");
	}
	
	/**
	 * Lets subclasses parse month names in their own language.
	 */
	protected Locale getLocale() {
		return Locale.US;
	}
	
	@Override
	public String getMapLocation(String location) {
		return location;
	}
}
