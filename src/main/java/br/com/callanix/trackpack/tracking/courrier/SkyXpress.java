/*
 * Tracks a code with one request to BASE_URL plus the upper-cased code, then reads the four-cell
 * table rows that follow the first "Activity" in the cleaned page. Dates are parsed with or
 * without a time, and whitespace in the location is tidied. Events are reversed from page order
 * before being wrapped in a TrackingInfo.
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

public class SkyXpress extends SingleRequestTrackingProvider {
	
	private static final String BASE_URL = "http://www.skyexpress.in/tracking.aspx?awb=";
	
	// one table row per event: date, status, location, status detail
	private static final Pattern HTML_REGEXP = Pattern.compile(
			"<tr>" +
			"[^<]*<td>([^<]+)</td>" +
			"[^<]*<td>([^<]+)</td>" +
			"[^<]*<td>([^<]+)</td>" +
			"[^<]*<td>([^<]*)</td>" +
			"[^<]*</tr>", Pattern.CASE_INSENSITIVE);
	
	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		final DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
		final DateFormat dfNoHour = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		String htmlCleaned = cleanHtml(html);
		// Matching starts at the first "Activity". A page without it, such as the one for an
		// unknown code, has no events.
		if (htmlCleaned.indexOf("Activity") < 0) {
			return toTrackingInfo(new ArrayList<TrackingEvent>());
		}
		htmlCleaned = htmlCleaned.substring(htmlCleaned.indexOf("Activity"));
		
		Matcher m = HTML_REGEXP.matcher(htmlCleaned);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		
		while (m.find()) {
		
			String datestr = m.group(1).trim();
			String statusDesc = m.group(2).trim();
			String location = m.group(3);
			
			if (location != null) {
				// Collapses runs of whitespace and closes up a " /" separator, so "A  B /C"
				// becomes "A B/C".
				location = location.replaceAll("\\s+", " ").trim().replace(" /", "/");
			}
			
			// Cells of spaces only trim to empty, and a row blank in all three is skipped before
			// any parsing.
			if (StringUtils.isEmpty(datestr) && StringUtils.isEmpty(statusDesc)
					&& StringUtils.isEmpty(location)) {
				continue;
			}
			
			String statusDetail = m.group(4);
			
			if (!StringUtils.isEmpty(statusDetail)) {
				// getStatus sees the detail as well, so a keyword in it can decide the status.
				statusDesc += " - " + statusDetail;
			}
			
			Status status = getStatus(statusDesc);
			
			try {
				Date date;
				
				// A bare "dd/MM/yyyy" is exactly 10 characters. "05/03/2012" therefore goes to
				// dfNoHour, while "05/03/2012 14:30" (16 characters) goes to df.
				if (datestr.length() > 10) {
					date = df.parse(datestr);
				} else {
					date = dfNoHour.parse(datestr);
				}
				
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
		Status status;
		
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			String tmp = statusDesc.toLowerCase();
			if (tmp.contains("shipment information sent to skyexpress")) {
				status = Status.Postado;
			} else if (tmp.contains("delivered")) {
				status = Status.Entregue;
			} else {
				status = Status.Encaminhado;
			}
		}
		
		return status;
	}
	
	@Override
	protected String getUrl(String trackingCode, String extraInfo) {
		return BASE_URL + trackingCode.toUpperCase();
	}
	
	@Override
	public String getMapLocation(String location) {
		return location;
	}
	
}
