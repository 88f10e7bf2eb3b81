/*
 * Supplies HomeAndSubmitTrackingProvider with a home address (HOME_URL), a POST target (URL) and
 * form fields carrying the upper-cased code. parseStatus reads each four- or five-cell table row
 * of the cleaned reply as an event: date and time spans, location, description and an optional
 * reason. Rows are reversed from page order, not sorted, before being wrapped in a TrackingInfo.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SingaporeSpeedpost extends HomeAndSubmitTrackingProvider {
	
	private static final String HOME_URL = "http://www.speedpost.com.sg/index.php?quickTool=TrackItem";
	private static final String URL = "http://www.speedpost.com.sg/index.php";
	
	/**
	 * First cell holds date and time in two spans, then come location and status. Group 6 is the
	 * text of an optional last cell and is null when that cell is absent.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"<tr>\\s*" +
			"<td><span>([^<]*)</span>[^<]*<span>([^<]*)</span></td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>(([^<]*)</td>)?\\s*" +
			"</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	@Override
	protected Method getRequiredMethod() {
		return Method.POST;
	}
	
	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		final DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
		html = cleanHtml(html);
		Matcher m = PATTERN.matcher(html);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		
		while (m.find()) {
		
			String datestr = m.group(1).trim();
			String timestr = m.group(2).trim();
			String location = m.group(3).trim();
			
			if (StringUtils.isEmpty(location)) {
				location = null;
			}
			
			String statusDesc = m.group(4).trim();
			// Group 6 is the inner text; group 5 would also hold the closing tag.
			String reason = m.group(6);
			
			if (reason != null) {
				reason = reason.trim();
			}
			
			if (!StringUtils.isEmpty(reason)) {
				// The reason is appended before getStatus runs, so it can decide the status: "In
				// transit - Delivered to counter" contains "delivered" and maps to Entregue.
				statusDesc += " - " + reason;
			}
			
			Status status = getStatus(statusDesc);
			Date date = null;
			
			try {
				// Example: spans "12/03/2012" and "09:15" join to "12/03/2012 09:15", which is 12
				// March 2012 at 09:15. An unparseable pair leaves date null, and the row is
				// dropped.
				date = df.parse(datestr + " " + timestr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			if (date != null) {
				list.add(new TrackingEvent(status, statusDesc, date, location));
			}
		}
		
		// Turns page order around instead of sorting, so the last matched row becomes the first
		// event.
		Collections.reverse(list);
		
		return toTrackingInfo(list);
	}
	
	@Override
	protected Map<String, String> getPostData(String trackingCode, String extraInfo, String homeResponse) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("option", "com_content_left");
		result.put("controller", "tracking");
		result.put("task", "trackdetail");
		result.put("track_item", trackingCode.toUpperCase());
		return result;
	}
	
	@Override
	protected String getReferer() {
		return "http://www.speedpost.com.sg";
	}
	
	@Override
	protected Status getStatus(String statusDesc) {
		Status status;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			String tmp = statusDesc.toLowerCase();
			if (tmp.contains("delivered")) {
				status = Status.Entregue;
			} else {
				status = Status.Encaminhado;
			}
		}
		return status;
	}
	
	@Override
	public String getMapLocation(String location) {
		return location;
	}
	
	@Override
	protected String getUrl(String trackingCode, String extraInfo, String homeResponse) {
		return URL;
	}
	
	@Override
	protected String getHomeUrl(String trackingCode, String extraInfo) {
		return HOME_URL;
	}
	
}
