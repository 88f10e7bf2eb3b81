/*
 * Fetches the postal service's item-events page for one tracking code and turns its HTML table
 * into tracking events. parseStatus flattens the markup so that each row reduces to bare
 * `<tr><td>` cells. It then matches six-cell rows, parses each row's date, and classifies each
 * description through getStatus before toTrackingInfo wraps the list.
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

public class CorreosEcuador extends SingleRequestTrackingProvider {

	private static final String URL = "http://ipsweb.correosdelecuador.com.ec/ipswebtracking/IPSWeb_item_events.asp?Submit=Enviar&itemid=";
	
	
	/**
	 * Every cell must be free of tags for `[^<]*` to match, which is why parseStatus drops cell
	 * attributes and `<br>` first. Groups 3, 5 and 6 have no label: group 3 is appended to the
	 * location, and groups 5 and 6 are matched but never read.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"<tr>" +
			"\\s*<td>([^<]*)</td>" + // Date/time
			"\\s*<td>([^<]*)</td>" + // Location
			"\\s*<td>([^<]*)</td>" +
			"\\s*<td>([^<]*)</td>" + // Description
			"\\s*<td>([^<]*)</td>" +
			"\\s*<td>([^<]*)</td>" +
			"\\s*</tr>",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

	@Override
	public String getMapLocation(String location) {
		return location;
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		if (html == null) return new TrackingInfo();
		// H accepts one or two hour digits, so both "05/03/2011 9:07:45" and "05/03/2011 19:07:45"
		// parse.
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy H:mm:ss", Locale.US);
		
		// Collapsing whitespace first means a tag spread over several lines still matches the
		// single-line attribute-stripping patterns that follow.
		html = html.replaceAll("\\s+", " ");
		html = html.replaceAll("<tr[^>]*>", "<tr>");
		html = html.replaceAll("<td[^>]*>", "<td>");
		html = html.replaceAll("<br>", "");
		Matcher m = PATTERN.matcher(html);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		while (m.find()) {			
			String location = m.group(2).trim();
			// For example, "QUITO" and "CTP" become "QUITO - CTP", while an empty third cell
			// leaves just "QUITO".
			String location2 = m.group(3).trim();
			if (location2.length() > 0)
				location += " - " + location2;
			String dateStr = m.group(1).trim();
			String statusDesc = m.group(4).trim();
			Status status = getStatus(statusDesc);
			// A row whose first cell is not a date, such as a header row, prints a stack trace and
			// is left out of the result.
			try {
				Date date = df.parse(dateStr);
				list.add(new TrackingEvent(status, statusDesc, date, location));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		return toTrackingInfo(list);
	}

	@Override
	protected String getUrl(String trackingCode, String eventId) {
		return URL + trackingCode;
	}

	@Override
	protected Status getStatus(String statusDescription) {
		// "desde el cliente" is tested before "entregado", so the order decides which status a
		// description containing both phrases gets. Any other text counts as in transit.
		if (statusDescription == null)
			return Status.Novo;
		statusDescription = statusDescription.toLowerCase();
		if (statusDescription.contains("desde el cliente"))
			return Status.Postado;
		if (statusDescription.contains("entregado"))
			return Status.Entregue;		
		return Status.Encaminhado;
	}
}
