/*
 * Tracks an item through a server-side form that needs two POSTs on the same HttpClient. The first
 * POST fetches the blank form so that its hidden state fields (`__VIEWSTATE`, `__EVENTVALIDATION`
 * and others) can be copied into the second POST, along with the tracking code and the year from
 * extraInfo. The result page's five-cell rows become events with joined date and time, which are
 * sorted and wrapped by toTrackingInfo. getStatus maps every description to in transit.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;

public class CorreosMexico extends AbstractTrackingProvider {
	
	private static final String BASE_URL = "http://www.sepomex.gob.mx/lservicios/seguimientopiezas/emsportal.aspx";
	
	/**
	 * The header row also fits this shape; parseStatus drops it by its "Fecha" first cell.
	 */
	private static final Pattern HTML_REGEXP = Pattern.compile(
			"<tr>" +
			"\\s*<td>([^<]*)</td>" + // Date
			"\\s*<td>([^<]*)</td>" + // Time
			"\\s*<td>([^<]*)</td>" + // Location
			"\\s*<td>([^<]*)</td>" + // Status description
			"\\s*<td>([^<]*)</td>" + // Destination
			"\\s*</tr>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	public final TrackingInfo getTrackingInfo(String trackingCode, String extraInfo) throws ServiceUnavailableException {
		// Spaces typed into the code are removed, so "AB 12 CD" is sent as "AB12CD".
		trackingCode = trackingCode.replaceAll("\\s+", "");
		String html = getContent(trackingCode, extraInfo);
		TrackingInfo trackingInfo = null;
		// A null body yields an empty TrackingInfo. Otherwise the events of parseStatus are
		// rewrapped by toTrackingInfo.
		if (html != null) {
			List<TrackingEvent> list = parseStatus(html, trackingCode).getEvents();
			trackingInfo = toTrackingInfo(list);
		} else {
			trackingInfo = new TrackingInfo();
		}
		return trackingInfo;
	}
	
	private String getContent(String trackingCode, String extraInfo)
			throws ServiceUnavailableException {		
		try {			
			// Reusing one client for both requests lets any session cookie from the first response
			// go out with the second.
			HttpClient httpclient = buildHttpClient();
            String firstContent = doFirstRequest(httpclient);
            PostMethod httppost = new PostMethod(BASE_URL);
            httppost.setRequestHeader("User-Agent", USER_AGENT);
			httppost.setRequestHeader("Referer", getReferer());
			// The hidden fields must come from this same first response; the second request
			// depends on it.
			setupSecondRequest(trackingCode, extraInfo, firstContent, httppost);
			try {
    			int status = httpclient.executeMethod( httppost );
    			return getResponseBody(httppost, status);
			} finally {
	            // Releasing in finally returns the connection even when reading the body fails.
	            httppost.releaseConnection();
	        }
		} catch (IOException e) {
			throw new ServiceUnavailableException(e);
		}
	}

	/**
	 * A bare POST with no form fields, made only to obtain the form's current hidden state.
	 */
	private String doFirstRequest(HttpClient httpclient) throws IOException,
			HttpException, UnsupportedEncodingException, ServiceUnavailableException {
		PostMethod httppost = new PostMethod( BASE_URL );
		httppost.setRequestHeader("User-Agent", USER_AGENT);
		httppost.setRequestHeader("Referer", getReferer());
		try {		    			
			int status = httpclient.executeMethod( httppost );
			return getResponseBody(httppost, status);
		} finally {
            httppost.releaseConnection();
        }
	}

	private void setupSecondRequest(String trackingCode, String extraInfo,
			String html, PostMethod httppost) {
		String viewState = getInputValue(html, "__VIEWSTATE");
		String eventTarget = getInputValue(html, "__EVENTTARGET");
		String eventargument = getInputValue(html, "__EVENTARGUMENT");
		String eventValidation = getInputValue(html, "__EVENTVALIDATION");
		// btnFind.x and btnFind.y are the click coordinates an image submit button sends; they
		// mark which button submitted the form.
		httppost.setParameter("txtNGuia",trackingCode.toUpperCase());
		httppost.setParameter("cboanio", extraInfo);
		httppost.setParameter("btnFind.x", "1");
		httppost.setParameter("btnFind.y", "1");
		httppost.setParameter("__VIEWSTATE", viewState);
		httppost.setParameter("__EVENTTARGET", eventTarget);
		httppost.setParameter("__EVENTARGUMENT", eventargument);
		httppost.setParameter("__EVENTVALIDATION", eventValidation);
	}

	@Override
	public String getMapLocation(String location) {
		return location;
	}
	
	/**
	 * Takes the first occurrence of name, then the first `value="` after it, up to the next quote.
	 * For example, `id="__VIEWSTATE" value="abc"` gives "abc". The name must occur in html, or the
	 * first substring call throws StringIndexOutOfBoundsException.
	 */
	private String getInputValue(String html, String name) {
		String subStr = html.substring(html.indexOf(name));
		subStr = subStr.substring(subStr.indexOf("value=\"") + "value=\"".length());
		return subStr.substring(0, subStr.indexOf("\""));
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {		
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);		
		html = cleanHtml(html);		
				
		Matcher m = HTML_REGEXP.matcher(html);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		while (m.find()) {			
			String dateStr = m.group(1).trim();
			// Skips the table's header row.
			if ("Fecha".equals(dateStr)) continue;
			String hourStr = m.group(2).trim();
			String location = m.group(3).trim();
			if (StringUtils.isEmpty(location)) location = null;
			String statusDesc = m.group(4).trim();
			String destino = m.group(5).trim();			
			// For example, "21/03/2011" and "14:05:00" join into "21/03/2011 14:05:00" for the
			// HH:mm:ss format.
			String date = dateStr + " " + hourStr;
			Status status = getStatus(statusDesc);
			// The destination is appended only after getStatus has run, so it never affects the
			// status.
			if (!StringUtils.isEmpty(destino)) statusDesc += " - " + destino; 
			try {
				list.add(new TrackingEvent(status, statusDesc, df.parse(date), location));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		// Orders the events by TrackingEvent's natural ordering before wrapping them.
		Collections.sort(list);
		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(String statusDescription) {
		return Status.Encaminhado;
	}

}
