/*
 * Abstract base for providers whose page lists events in a six-cell table; subclasses supply the
 * request details. parseStatus rewrites td and tr tags without attributes, removes images and
 * hyphen-free comments, and collapses whitespace. It then matches rows with getPattern and parses
 * dates with getDateFormat, both of which a subclass may override. Cells one to four become the
 * date, country, city and description; the last two cells are ignored.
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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class IPSWebTrackingProvider extends SingleRequestTrackingProvider {
	
	private static final Pattern PATTERN = Pattern
			.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>" +
					"\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>" +
					"\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	public String getMapLocation(String location) {
		return location;
	}

	/**
	 * A 12-hour time with an AM/PM marker, read with the US locale.
	 */
	public String getDateFormat() {
		return "M/d/yyyy h:mm:ss a";
	}
	
	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		DateFormat df = new SimpleDateFormat(getDateFormat(), Locale.US);
		
		// Stripping the attributes lets the plain <td> and <tr> in the pattern match.
		String s = html.replaceAll("(?i)<td[^>]*>", "<td>");
		s = s.replaceAll("(?i)<tr[^>]*>", "<tr>");
		s = s.replaceAll("(?i)<img[^>]*>", "");
		s = s.replaceAll("\\s+", " ");
		// Only comments without a hyphen inside are removed.
		s = s.replaceAll("<!--[^-]*-->", "");
		
		Matcher m = getPattern().matcher(s);
		
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		
		while (m.find()) {
			String dateStr = m.group(1).trim();
			String country = m.group(2).trim();
			String city = m.group(3).trim();
			// The location is always "city - country", so two empty cells give " - ".
			String location = city + " - " + country;
			
			String statusDesc = m.group(4).trim();
			Status status = getStatus(statusDesc);
			
			try {
				Date date;
				date = df.parse(dateStr);
				TrackingEvent evt = new TrackingEvent(status, statusDesc, date, location);
				list.add(evt);
			} catch (ParseException e) {}				
		}
		
		return toTrackingInfo(list);
	}

	/**
	 * An overriding pattern must keep groups 1 to 4 as date, country, city and description.
	 */
	protected Pattern getPattern() {
		return PATTERN;
	}
}
