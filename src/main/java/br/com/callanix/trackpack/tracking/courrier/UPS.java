/*
 * Tracks a parcel through a two-step form exchange with a carrier's web tracking pages.
 * doGetContent POSTs to the inquiry URL from getUrl, pulls a hidden session value from the reply
 * and POSTs it to the detail page. parseStatus normalises that body and scans it for activity
 * rows. Each row yields a location, a date, an optional time and a description; a blank location
 * inherits the previous row's, and getStatus maps descriptions to Status values. A "Not Available"
 * page ends in a single NaoDisponivel event.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import java.io.IOException;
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

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

public class UPS extends SingleRequestTrackingProvider {

	/**
	 * Matches a row of three or four cells: location, date, an optional time (group 4) and a
	 * description (group 5). The final closing td tag may be missing.
	 */
	private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*(<td>([^<]*)</td>\\s*)?<td>([^<]*)(</td>)?\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern SESSION_PATTERN = Pattern.compile("<INPUT name=\"hidden_field_session\" type=\"HIDDEN\" value=\"([^\"]+)\">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    protected String doGetContent(String url, String trackingCode, String extra) throws IOException, ServiceUnavailableException {
		String s;
        HttpClient client = buildHttpClient();
        PostMethod request = new PostMethod(url);
        try {
            int response = client.executeMethod(request);
            // Any status other than 200 ends the lookup with ServiceUnavailableException.
            if (response == 200) {
            	s = request.getResponseBodyAsString();
                
            	// A "Not Available" page is returned unchanged so that parseStatus can report it.
            	// Otherwise, a page without the session field gives null.
            	if (!s.contains("Not Available")) {
	            	Matcher m = SESSION_PATTERN.matcher(s);
	            	if (!m.find()) {
	            		s = null;
	            	} else {
	            		String session = m.group(1);
	            		PostMethod post2 = new PostMethod("http://wwwapps.ups.com/WebTracking/detail");
	            		// The session value from the first reply is what the detail request
	            		// carries, so the detail page can only be fetched after the first POST.
	            		post2.addParameter("HIDDEN_FIELD_SESSION", session);
	            		post2.addParameter("loc", "en_US");
	    
	    	            response = client.executeMethod(post2);
	            		s = getResponseBody(post2, response);
	            	}
            	}
            } else {
                throw new ServiceUnavailableException("Http status code: " + response);
            }
        } finally {
            // Release resources
            request.releaseConnection();
        }
        return s;
    }
    
	

	@Override
	protected Status getStatus(String statusDesc) {
		Status status;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			String s = statusDesc.toLowerCase();
			// The Postado phrases are checked before the Entregue ones, and a description matching
			// neither list maps to Encaminhado.
			if (s.contains("order processed: ready for ups") || s.contains("origin scan") || s.contains("package received for processing by ups mail innovations")) {
				status = Status.Postado;
			} else if (s.contains("delivered") || s.contains("signature obtained") || s.contains("package was driver released")) {
				status = Status.Entregue;
			} else {
				status = Status.Encaminhado;
			}
		}
		return status;
	}

	@Override
	public String getMapLocation(String location) {
		// Location already parsed 
		return location;
	}
	
	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		DateFormat df = new SimpleDateFormat("MM/dd/yyyy h:mm a", Locale.US);
		DateFormat df2 = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		// Stripping attributes from td and tr tags, removing quotes and collapsing whitespace let
		// PATTERN match rows however the markup is written.
		String s = html.replaceAll("(?i)<td[^>]*>", "<td>").replaceAll("(?i)<tr[^>]*>", "<tr>").replaceAll("\"", "").replaceAll("\\s+", " ");
		

		Matcher m = PATTERN.matcher(s);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		Date date;
		String location = null;
		while (m.find()) {
			String locationTemp = m.group(1).trim();
			// A blank location cell keeps the last non-blank one, so on the page a row takes the
			// location of the nearest row above it that had one.
			if (!StringUtils.isEmpty(locationTemp)) {
				location = locationTemp;
			}

			String datetemp = m.group(2).trim();
			String time = m.group(4);
			if (time != null) {
				// "10:15 P.M." becomes "10:15 PM" to fit the "h:mm a" pattern. With a time
				// present, "03/15/2020 10:15 PM" is parsed by df; otherwise df2 parses the date
				// alone.
				time = time.replace(".M.", "M").trim();
			}
			String statusDesc = m.group(5).trim();

			Status status = getStatus(statusDesc);
			
			try {
				String dateStr;
				if (time != null) {
					dateStr = datetemp + " " + time;
				} else {
					dateStr = datetemp;
				}
				if (time != null) {
					date = df.parse(dateStr);
				} else {
					date = df2.parse(dateStr);
				}
				TrackingEvent event = new TrackingEvent(status, statusDesc, date, location);
				list.add(event);
			} catch (ParseException e) {
				// A row that fails to parse, such as a header, is logged and dropped.
				e.printStackTrace();
			}
		}
		// A single dateless NaoDisponivel event is added only when no row parsed and the page
		// contains "Not Available".
		if (list.isEmpty() && s.contains("Not Available")) {
			list.add(new TrackingEvent(Status.NaoDisponivel, "Not Available", null, null));
		}
		// Events are reversed before toTrackingInfo, so they run opposite to page order.
		Collections.reverse(list);
		return toTrackingInfo(list);
	}

	@Override
	protected String getUrl(String trackingCode, String extra) {
		return "http://wwwapps.ups.com/WebTracking/processInputRequest?loc=en_US&TypeOfInquiryNumber=T&InquiryNumber1=" + trackingCode;
	}

}
