/*
 * Tracks a consignment by POSTing a JSON body to a web service and unwrapping the HTML held in the
 * "d" field of the JSON reply. Each four-cell row of that HTML is read as one event: date, time,
 * location and description. Events are sorted by TrackingEvent's natural order before being
 * wrapped in a TrackingInfo.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkynetExpress extends SingleRequestTrackingProvider {
	
	private static final String URL = "https://ws01.ffdx.net/v4/etrack_blank.aspx/WS_Header_SearchTrack_Extended";
	
	private static final Pattern PATTERN = Pattern.compile(
			"<tr>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	

	@Override
	protected Status getStatus(String statusDesc) {
		// Null gives Novo, a description containing "delivered" in any case gives Entregue, and
		// any other gives Encaminhado.
		return statusDesc == null ? Status.Novo : statusDesc.toLowerCase().contains("delivered") ? Status.Entregue
				: Status.Encaminhado;
	}
	
	@Override
	protected String getUrl(String trackingCode, String extra) {
		return URL;
	}
	
	@Override
	protected String getRequestPayload(String trackingCode, String postCode) {
		// The code goes into trackconnote as given, without upper-casing; postCode is not part of
		// the body, and the other three fields are fixed.
		return String.format("{\"trackconnote\":\"%s\",\"viewtype\":\"aview\",\"stid\":\"skynet\",\"OptionalField\":\"\"}", trackingCode);
	}
	
	@Override
	protected String getRequestContentType() {
		// Matches the JSON body built by getRequestPayload.
		return "application/json; charset=UTF-8";
	}
	
	@Override
	protected Method getRequiredMethod() {
		return Method.POST;
	}
	
	@Override
	protected String getReferer() {
		return "https://ws01.ffdx.net/v4/etrack_blank.aspx?stid=skynet&pageid=0001";
	}
	
	@Override
	protected String doGetContent(String url, String trackingCode, String extraInfo) throws ServiceUnavailableException, IOException {
		
		// The parent returns the raw JSON reply. Gson turns it into a map, and only its "d" entry,
		// the HTML that parseStatus reads, is passed on.
		String html = super.doGetContent(url, trackingCode, extraInfo);
		GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        @SuppressWarnings("unchecked")
		Map<String, String> map = gson.fromJson(html, Map.class);
        return map.get("d");
	}
	
	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		final DateFormat df = new SimpleDateFormat("dd MMM yy HH:mm", Locale.US);
		String htmlCleaned = cleanHtml(html);
		Matcher m = PATTERN.matcher(htmlCleaned);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		
		while (m.find()) {
		
			String datestr = m.group(1).trim();
			
			// A row whose first cell is exactly "Date" is dropped before parsing.
			if ("Date".equals(datestr)) {
				continue; // skip first header line
			}
			
			final String timestr = m.group(2).trim();			
			String location = m.group(3);
			
			if (StringUtils.isEmpty(location)) {
				location = null;
			} else {
				location = location.trim();
			}
			
			final String statusDesc = m.group(4).trim();
			final Status status = getStatus(statusDesc);
			
			try {
				// Example: "05 Mar 12" and "14:30" join to "05 Mar 12 14:30", which is 5 March
				// 2012 at 14:30. Locale.US makes the month abbreviations English, and yy places
				// the year within 80 years before and 20 after the present. A pair not in this
				// form throws and adds no event.
				Date date = df.parse(datestr + " " + timestr);
				
				list.add(new TrackingEvent(status, statusDesc, date, location));
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		Collections.sort(list);
		
		return toTrackingInfo(list);
	}
	
	@Override
	public String getMapLocation(String location) {
		return location;
	}
	
}
