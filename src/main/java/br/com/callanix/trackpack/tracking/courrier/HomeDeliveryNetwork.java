/*
 * Scrapes one courier's tracking page, fetched with a single GET whose URL is the base address
 * followed by the upper-cased tracking code. parseStatus decodes the page with the inherited
 * cleanHtml and matches every four-cell table row. It skips the header row and turns each
 * remaining row into a TrackingEvent: the first cell is the timestamp, the second the location and
 * the third the description, which getStatus classifies. The events keep page order and are handed
 * to toTrackingInfo.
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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HomeDeliveryNetwork extends SingleRequestTrackingProvider {
	
	private static final String BASE_URL = "http://www.hdnl.co.uk/UPI-Tracking-Details/?upi=";
	
	/**
	 * Each match is one row of exactly four cells with no nested tags; only groups 1 to 3 are
	 * read, and a row with a tag inside any cell is not matched at all.
	 */
	private static final Pattern PATTERN = Pattern
			.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>"
					+ "\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	protected AbstractTrackingProvider.Method getRequiredMethod() {
		return AbstractTrackingProvider.Method.GET;
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		// A new SimpleDateFormat is built on each call, so concurrent parses never share its
		// mutable state.
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
		
		String s = cleanHtml(html);
		
		Matcher m = PATTERN.matcher(s);
		
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		
		while (m.find()) {
			String datestr = m.group(1).trim();
			// The header row has the same four-cell shape, and its first cell is literally "Date",
			// so it would otherwise reach df.parse.
			if ("Date".equals(datestr)) {
				continue;
			}
			
			String location = m.group(2);
			// An empty location cell is stored as null rather than as an empty string.
			if (StringUtils.isEmpty(location)) {
				location = null;
			} else {
				location = location.trim();
			}
			
			String statusDesc = m.group(3).trim();
			Status status = getStatus(statusDesc);
			
			try {
				Date date = df.parse(datestr);
				
				TrackingEvent evt = new TrackingEvent(status, statusDesc, date, location);
				list.add(evt);
			} catch (ParseException e) {
				e.printStackTrace();
			}			
		}
		
		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(String statusDesc) {
		if (statusDesc == null) {
			return Status.Novo;
		} else {
			// The check is a case-insensitive substring test, so any description containing
			// "delivered" yields Entregue; every other non-null text yields Encaminhado.
			if (statusDesc.toLowerCase().contains("delivered")) {
				return Status.Entregue;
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
