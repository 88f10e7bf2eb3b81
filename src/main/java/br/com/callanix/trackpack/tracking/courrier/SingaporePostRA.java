/*
 * Tracks a registered item with a single GET to BASEURL plus the upper-cased code, then reads each
 * two-cell table row of the reply as a dated event. Events stay in page order, and each status
 * comes from keywords in its description.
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

public class SingaporePostRA extends SingleRequestTrackingProvider {
	
	private static final String BASEURL = "http://www.singpost.com/index.php?option=com_tablink&controller=tracking&task=trackdetail&layout=show_detail&tmpl=component&ranumber=";
	
	private static final Pattern PATTERN = Pattern.compile(
			"<tr>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}
	
	@Override
	public String getMapLocation(String location) {
		return location;
	}
	
	@Override
	protected int getTimeout() {
		// Three times the inherited timeout; a base of 10 would give 30.
		return super.getTimeout() * 3;
	}
	
	@Override
	protected Map<String, String> getPostData(String trackingCode, String extraInfo) {
		Map<String, String> result = new HashMap<String, String>();
		
		result.put("task", "trackdetail");
		result.put("layout", "show_detail");
		result.put("tmpl", "component");
		result.put("controller", "tracking");
		result.put("option", "com_tablink");
		result.put("ranumber", trackingCode.toUpperCase());
		
		return result;
	}
	
	@Override
	protected String getReferer() {
		return BASEURL;
	}
	
	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		final DateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
		String htmlCleaned = html;
		Matcher m;
		List<TrackingEvent> list;
		
		// Attributes are dropped from tr and td tags so that PATTERN, which expects bare tags,
		// matches rows however they are styled.
		htmlCleaned = htmlCleaned.replaceAll("(?i)<tr[^>]*>", "<tr>");
		htmlCleaned = htmlCleaned.replaceAll("(?i)<td[^>]*>", "<td>");
		
		m = PATTERN.matcher(htmlCleaned);
		list = new ArrayList<TrackingEvent>();
		
		while (m.find()) {
			// Group 1 is the date and group 2 the description. Only whitespace may sit between the
			// tags, so a cell holding nested markup makes its row not match.
			String datestr = m.group(1).trim();
			String statusDesc = m.group(2).trim();
			String location = null;
			
			if (statusDesc != null) {
				// Folds line breaks and runs of spaces inside the description to single spaces.
				statusDesc = statusDesc.replaceAll("\\s+", " ");
			}
			
			Status status = getStatus(statusDesc);
			
			try {
				// Example: "05-03-2012" parses to 5 March 2012 at midnight. A row whose first cell
				// does not start with a date in this form throws and adds no event.
				Date date = df.parse(datestr);
				
				list.add(new TrackingEvent(status, statusDesc, date, location));
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		return toTrackingInfo(list);
	}
	
	@Override
	protected String getUrl(String trackingCode, String extraInfo) {
		return BASEURL + trackingCode.toUpperCase();
	}
	
	@Override
	protected Status getStatus(String statusDescription) {
		Status status;
		if (statusDescription == null) {
			status = Status.Novo;
		} else {
			String tmp = statusDescription.toLowerCase();
			if (tmp.contains("delivered")) {
				status = Status.Entregue;
			} else if (tmp.contains("information received")) {
				status = Status.Postado;
			} else {
				status = Status.Encaminhado;
			}
		}
		return status;
	}
	
}
