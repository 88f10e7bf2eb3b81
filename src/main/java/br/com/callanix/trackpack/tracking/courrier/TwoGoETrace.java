/*
 * Scrapes a carrier's HTML trace page for one code and turns it into TrackingEvents. parseStatus
 * reads every three-cell table row. Rows whose first cell parses as a date become events. The
 * other rows are kept as label/value pairs that later supply the origin, the destination and an
 * overall status. getStatus classifies English descriptions, and getUrl appends the upper-cased
 * code to a fixed query URL.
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwoGoETrace extends SingleRequestTrackingProvider {

	private static final String BASE_URL = "http://supplychain.2go.com.ph/CustomerSupport/etrace/indiv1.asp?code=";
	/**
	 * Captures the first two cells of a three-cell row; the third cell must be present but is
	 * discarded.
	 */
	private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>[^<]*</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		DateFormat df = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a", Locale.US);
		
		String s = cleanHtml(html);
		
		Matcher m = PATTERN.matcher(s);
		List<TrackingEvent> list = new ArrayList<>();
		Map<String, String> data = new HashMap<>();
		boolean delivered = false;
		String previousLocation = null;
		while (m.find()) {
			String statusDesc = m.group(2).trim();
			Status status = getStatus(statusDesc);
			String location;
			// Location is chosen in this order. "ARRIVAL MANILA" gives "MANILA". A posting event
			// uses the Origin value and a delivery uses the Destination value, each only if that
			// row appeared earlier on the page. Any other event repeats the previous row's
			// location.
			if (statusDesc.startsWith("ARRIVAL ")) {
				location = statusDesc.substring("ARRIVAL ".length());
			} else if (status == Status.Postado) {
				location = data.get("Origin");
			} else if (status == Status.Entregue) {
				location = data.get("Destination");
			} else {
				location = previousLocation;
			}
			previousLocation = location;
			String datestr = m.group(1).trim();
			try {
				Date date = df.parse(datestr);
				delivered |= status == Status.Entregue;
				TrackingEvent details = new TrackingEvent(status, statusDesc, date, location);
				list.add(details);
			} catch (ParseException e) {
				// A row whose first cell is not a date, such as "Origin" next to a city, is stored
				// as a label-to-value pair for later rows and for the delivery check below.
				data.put(datestr, statusDesc);
			}
		}
		String currentStatus;
		// When no dated event was a delivery but the Status row says delivered, a synthetic
		// delivery event is added. For example, "DELIVERED 03/15/2020" splits into "DELIVERED" and
		// that date. Without a trailing date the text stays whole and the date is null.
		if (!delivered && (currentStatus = data.get("Status")) != null && getStatus(currentStatus) == Status.Entregue) {
			m = Pattern.compile("(.+)\\s+(\\d\\d/\\d\\d/\\d\\d\\d\\d)").matcher(currentStatus);
			Date date = null;
			if (m.find()) {
				String datestr = m.group(2);
				currentStatus = m.group(1);
				DateFormat format = new SimpleDateFormat("MM/dd/yyyy");
				try {
					date = format.parse(datestr);
				} catch (ParseException e) {}
			}
			String location = data.get("Destination");
			TrackingEvent details = new TrackingEvent(Status.Entregue, currentStatus, date, location);
			list.add(details);
		}
		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(String statusDesc) {
		Status status;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			String s = statusDesc.toLowerCase();
			if (s.contains("delivered")) {
				status = Status.Entregue;
			} else if (s.contains("accepted shipment from customer")) {
				status = Status.Postado;
			} else {
				status = Status.Encaminhado;
			}
		}
		return status;
	}

	@Override
	protected String getUrl(String trackingCode, String extra) {
		return BASE_URL + trackingCode.toUpperCase();
	}

	@Override
	public String getMapLocation(String location) {
		// Location already parsed 
		return location;
	}
	
}
