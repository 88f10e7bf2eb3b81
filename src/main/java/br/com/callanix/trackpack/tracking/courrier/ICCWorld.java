/*
 * Scrapes one courier's tracking page with a single GET to the base address followed by the
 * upper-cased code, and declares UTF-8 as its encoding. parseStatus reads the four-cell table rows
 * twice. The first pass joins the date and time cells and turns each row that parses into an
 * event, then reverses the list. The second pass takes the second row, splits its description at "
 * at " into a status text and a date, and appends that event unless the list already holds an
 * equal one. The combined list then goes to toTrackingInfo.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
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

public class ICCWorld extends SingleRequestTrackingProvider {
	
	private static final String BASE_URL = "http://www.iccworld.com/printview.asp?billno=";
	
	private static final Pattern PATTERN = Pattern
			.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>"
					+ "\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	/**
	 * The greedy first group splits at the last " at ", so "A at B at C" gives "A at B" and "C".
	 */
	private static final Pattern STATUS_PATTERN = Pattern.compile("(.+)\\s+at\\s+(.+)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	protected AbstractTrackingProvider.Method getRequiredMethod() {
		return AbstractTrackingProvider.Method.GET;
	}

	@Override
	protected String getEncoding() {
		return "UTF-8";
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		// The date cell and the time cell are joined with a space, and the time is four digits
		// with no colon, such as 1430.
		DateFormat df = new SimpleDateFormat("MMMM d, yyyy HHmm", Locale.US);
		
		String s = cleanHtml(html);
		
		Matcher m = PATTERN.matcher(s);
		
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		
		while (m.find()) {
			String datestr = m.group(1).trim();
			String timestr = m.group(2).trim();
			String statusDesc = m.group(4).trim();
			String location = m.group(3).trim();
			if (StringUtils.isEmpty(location)) {
				location = null;
			}
			
			Status status = getStatus(statusDesc);
			
			try {
				// A row whose joined text does not parse, such as the header row, is dropped
				// without any trace.
				Date date = df.parse(datestr + " " + timestr);
				
				TrackingEvent evt = new TrackingEvent(status, statusDesc, date, location);
				list.add(evt);
			} catch (ParseException e) {}			
		}
		
		// Reversed, so the events run in the opposite order to the rows on the page.
		Collections.reverse(list);
		
		// The second table row carries the current status summary
		DateFormat fmt = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
		m = PATTERN.matcher(s);
		while (m.find()) {
			
			if (!m.find()) {
				break;
			}
			
			String statusDesc = m.group(4);
			Matcher m1 = STATUS_PATTERN.matcher(statusDesc);
			Date d = null;
			if (m1.find()) {
				String dateStr = m1.group(2);
				statusDesc = m1.group(1).trim();
				try {
					// If the date after "at" does not parse, the event keeps a null date, but the
					// description is still shortened.
					d = fmt.parse(dateStr);
				} catch (ParseException e) {}
			}
			
			Status status = getStatus(statusDesc);
			String location = null;
			// A location is attached only to a delivered summary.
			if (status == Status.Entregue) {
				location = m.group(3).trim();
			}
			TrackingEvent details = new TrackingEvent(status, statusDesc, d, location);
			// The summary is skipped when the list already holds an equal event, as
			// TrackingEvent.equals defines it.
			if (!list.contains(details)) {
				list.add(details);
			}
			// At most one summary event is added.
			break;
		}
		
		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(String statusDesc) {
		if (statusDesc == null) {
			return Status.Novo;
		} else {
			String s = statusDesc.toLowerCase();
			if (s.contains("delivered")) {
				return Status.Entregue;
			}
			if (s.contains("shipment information received") ||
					s.contains("awaiting the item from seller")) {
				return Status.Postado;
			}
			return Status.Encaminhado;
		}
	}

	@Override
	protected String getUrl(String trackingCode, String extraInfo) {
		String url = BASE_URL + trackingCode.toUpperCase();
		return url;
	}

	@Override
	public String getMapLocation(String location) {
		return location;
	}
}
