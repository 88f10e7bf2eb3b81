/*
 * Fetches a consignment's history from a carrier's ASP.NET site with three requests and parses it
 * into events. getContent first GETs the search results page. It then POSTs that page's form state
 * back as an asynchronous postback on the results grid, and finally GETs the details page; only
 * this last body is parsed. getInputValue pulls out the hidden form fields the postback needs, and
 * parseStatus turns two-cell table rows into dated events. getTrackingInfo ties these steps
 * together and gives an empty TrackingInfo when no body comes back.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class UKMail extends AbstractTrackingProvider {


	private static final String BASE_URL = "https://www.ukmail.com/ConsignmentStatus/ConsignmentSearchResults.aspx?SearchType=Consignment&Redirecturl=https://www.ukmail.com/default.aspx&SearchString=";
	
	
	/**
	 * Matches rows of exactly two non-empty cells, a date followed by a description; rows with a
	 * blank cell do not match.
	 */
	private Pattern HTML_REGEXP = Pattern.compile("<tr>\\s*<td>([^<]+)</td>\\s*<td>([^<]+)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE);

	@Override
	public final TrackingInfo getTrackingInfo(String trackingCode, String extraInfo) throws ServiceUnavailableException {
		String html = getContent(trackingCode);
		TrackingInfo info;
		if (html != null) {
			// parseStatus already builds a TrackingInfo, but only its events are kept here, and
			// they are passed through toTrackingInfo again.
			List<TrackingEvent> list = parseStatus(html, trackingCode).getEvents();
			info = toTrackingInfo(list);
		} else {
			info = new TrackingInfo();
		}
		
		return info;
	}

	/**
	 * Sends one request with the User-Agent and Referer headers and returns its body. The
	 * connection is released even when execution throws.
	 */
	private String doFirstRequest(HttpClient client, HttpMethod request) throws IOException, HttpException, UnsupportedEncodingException, ServiceUnavailableException {
		String body = null;
		request.setRequestHeader("User-Agent", USER_AGENT);
		request.setRequestHeader("Referer", getReferer());
		try {
			int response = client.executeMethod(request);
			body = getResponseBody(request, response);
		} finally {
			// Release resources
			request.releaseConnection();
		}
		return body;
	}
	
	private void setupSecondRequest(String trackingCode, String firstResponse, PostMethod post, HttpMethod previousMethod) {
		// These two hidden fields are copied from the first page and sent back with the postback.
		// If either field is absent from the page, an empty string is sent.
		String viewState        = getInputValue(firstResponse, "__VIEWSTATE");
		String eventValidation  = getInputValue(firstResponse, "__EVENTVALIDATION");
		
		post.setParameter( "ctl00$ctl00$MainContent$wideContentCon$pageScriptManager", "ctl00$ctl00$MainContent$wideContentCon$pageScriptManager|ctl00$ctl00$MainContent$wideContentCon$gvGridSearchResults");
        post.setParameter( "__ASYNCPOST", "true");
        post.setParameter( "ctl00$ctl00$Header1$myukmail$txtUsername", "" );
        post.setParameter( "ctl00$ctl00$Header1$myukmail$txtPassword", "" );
        post.setParameter( "__VIEWSTATE", viewState );
        post.setParameter( "__EVENTTARGET", "ctl00$ctl00$MainContent$wideContentCon$gvGridSearchResults");
        post.setParameter( "__EVENTARGUMENT", "MoreInfoUnSecure$0");
        post.setParameter( "__EVENTVALIDATION", eventValidation );
        
        setupCookies(previousMethod, post);
	}
	
	private String getContent(String trackingCode) throws ServiceUnavailableException {
		try {
			HttpClient client = buildHttpClient();
			String url = BASE_URL + trackingCode;
			GetMethod firstRequest = new GetMethod(url);
			String firstResponse = doFirstRequest(client, firstRequest);
			PostMethod secondRequest = new PostMethod(url);
			secondRequest.setRequestHeader("User-Agent", USER_AGENT);
			secondRequest.setRequestHeader("Referer", getReferer());
			setupSecondRequest(trackingCode, firstResponse, secondRequest, firstRequest);
			try {
				// The postback's response body is never read. The third request is handed this
				// request through setupCookies.
				client.executeMethod(secondRequest);
			} finally {
				secondRequest.releaseConnection();
			}
			GetMethod thirdRequest = new GetMethod("https://www.ukmail.com/ConsignmentStatus/UnsecuredConsignmentDetails.aspx");
			try {
				thirdRequest.setRequestHeader("User-Agent", USER_AGENT);
				thirdRequest.setRequestHeader("Referer", getReferer());
				setupCookies(secondRequest, thirdRequest);
				int response = client.executeMethod(thirdRequest);
				String body = getResponseBody(thirdRequest, response);
				return body;
			} finally {
				thirdRequest.releaseConnection();
			}
		} catch (IOException e) {
            throw new ServiceUnavailableException(e);
		}
	}

	private String getInputValue(String html, String name) {
		// Finds the first occurrence of the name, then the first value="..." after it. For
		// example, name="__VIEWSTATE" id="x" value="abc" returns "abc", and a name that does not
		// appear returns "".
		int index = html.indexOf(name);
		String s = "";
		if (index >= 0) {
			String value = html.substring(index);
			value = value.substring(value.indexOf("value=\"") + "value=\"".length());
			s = value.substring(0, value.indexOf("\""));
		}
		return s;
	}
	
	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
		String s = cleanHtml(html);
		Matcher m = HTML_REGEXP.matcher(s);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		String location;
		Date date;
		while (m.find()) {
			String dateStr = m.group(1);
			location = null;
			// Collapses runs of whitespace, including line breaks, so a multi-line cell reads as
			// one line.
			String statusDesc = m.group(2).replaceAll("\\s+", " ").trim();
			Status status = getStatus(statusDesc);
			try {
				date = df.parse(dateStr);
				TrackingEvent event = new TrackingEvent(status, statusDesc, date, location);
				list.add(event);
			} catch (ParseException e) {
				// A row whose first cell does not fit "dd/MM/yyyy HH:mm", such as a header row, is
				// logged and skipped.
				e.printStackTrace();
			}
		}
		// The list is reversed, so events reach toTrackingInfo in the opposite of page order.
		Collections.reverse(list);
		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(String statusDesc) {
		Status status;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			// The "delivered" check runs first and wins over the posting phrases. Three phrases
			// map to Postado, and anything else maps to Encaminhado.
			String s = statusDesc.toLowerCase();
			if (s.contains("delivered")) {
				status = Status.Entregue;
			} else if (s.contains("shipment is destined for a country")) {
				status = Status.Postado;
			} else if (s.contains("received electronically")) {
				status = Status.Postado;
			} else if (s.contains("received at i-parcel")) {
				status = Status.Postado;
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
	
}
