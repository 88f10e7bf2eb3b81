/*
 * Tracks a parcel through a JSF form that needs two POSTs on one HttpClient. getContent first
 * fetches the form page. setupSecondRequest then copies the page's javax.faces.ViewState,
 * ice.window and ice.view values, plus the first request's cookies through setupCookies, into a
 * second POST that carries the upper-cased code. parseStatus cleans that response, keeping only
 * the text from the last "Hely" onwards, and reads rows whose third cell holds
 * "prefix:description". getTrackingInfo wraps the parsed events with toTrackingInfo, or returns an
 * empty TrackingInfo when no page came back.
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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class HungarianPost extends AbstractTrackingProvider {
	
	private static final String BASE_URL = "http://posta.hu/mpecom-sa-nyomkoveto-ui/nyomkoveto.jsf";
	
	/**
	 * The third cell is split at its colon, and [^<:]* means the cell must contain exactly one
	 * colon, or the row is not matched; the text before the colon (group 3) is discarded.
	 */
	private static final Pattern HTML_REGEXP = Pattern.compile(
			"<tr>" +
			"\\s*<td>([^<]*)</td>" +
			"\\s*<td>([^<]*)</td>" +
			"\\s*<td>([^<:]*):([^<:]*)</td>" +
			"\\s*</tr>",
			Pattern.CASE_INSENSITIVE);
	
	/**
	 * Finds the first occurrence of name anywhere in the page, then the first value=" after it,
	 * and returns the text up to the next quote, so name="ice.view" value="v1" yields v1. A
	 * missing name yields "".
	 */
	private String getInputValue(String html, String name) {
		String valueAttributeToken = "value=\"";
		
		int index = html.indexOf(name);
		if (index < 0) {
			return "";
		} else {
			String s = html.substring(index);
			int idx = s.indexOf(valueAttributeToken);
			s = s.substring(idx + valueAttributeToken.length());
			idx = s.indexOf("\"");
			s = s.substring(0, idx);
			return s;
		}
	}
	
	@Override
	protected String cleanHtml(String html) {
		String s = super.cleanHtml(html);
		// The strong and span tags are removed so that the cells hold plain text, which the [^<]*
		// groups require.
		s = s.replaceAll("(?i)</?strong>", "");
		s = s.replaceAll("(?i)</?span>", "");
		// Only the part from the last "Hely" onwards is kept; if the word is absent, the whole
		// page stays.
		int i = s.lastIndexOf("Hely");
		if (i >= 0) {
			s = s.substring(i);
		}
		return s;
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		// The date cell is expected to look like year.month.day hours:minutes.
		DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.US);
		String s = cleanHtml(html);
		
		Matcher m = HTML_REGEXP.matcher(s);
		
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		
		while (m.find()) {
			String dateStr = m.group(1);
			// The header row has the same shape, and its first cell is "Date", so it is skipped
			// before the parse.
			if ("Date".equals(dateStr)) {
				continue;
			}
			
			String location = m.group(2).trim();
			if (StringUtils.isEmpty(location)) {
				location = null;
			}
			
			// Only the text after the colon becomes the description.
			String statusDesc = m.group(4);
			statusDesc = statusDesc.trim();
			Status status = getStatus(statusDesc);
			
			try {
				Date date = df.parse(dateStr);	
				TrackingEvent e = new TrackingEvent(status, statusDesc, date, location);
				list.add(e);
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
			statusDesc = statusDesc.toLowerCase();
			// "item accepted" is tested before "delivered", so a text containing both gives
			// Postado.
			if (statusDesc.contains("item accepted")) {
				return Status.Postado;
			}
			if (statusDesc.contains("delivered")) {
				return Status.Entregue;
			}
			return Status.Encaminhado;
		}
	}

	@Override
	public String getMapLocation(String location) {
		return location;
	}
	
	private String getHomeUrl(String trackingCode, String extra) {
		return BASE_URL;
	}

	@Override
	public final TrackingInfo getTrackingInfo(String trackingCode, String extraInfo) throws ServiceUnavailableException {
		String html = getContent(trackingCode);
		TrackingInfo info;
				
		if (html != null) {
			// parseStatus already returns a TrackingInfo; only its events are passed on to
			// toTrackingInfo.
			List<TrackingEvent> list = parseStatus(html, trackingCode).getEvents();
			info = toTrackingInfo(list);
		} else {
			info = new TrackingInfo();
		}
		return info;
	}
	
	// The first request fetches the JSF form state, the second submits the tracking code with it
	private String getContent(String trackingCode) throws ServiceUnavailableException {
        try {
            HttpClient client = buildHttpClient();
            
            String url1 = getHomeUrl(trackingCode, null);
            PostMethod m1 = new PostMethod(url1);
            // The body of the first response is the form page whose hidden values feed the second
            // request.
            String html = doFirstRequest(client, m1);
            
            String url = BASE_URL;
            PostMethod m2 = new PostMethod(url);
            m2.setRequestHeader("User-Agent", USER_AGENT);
            m2.setRequestHeader("Referer", getReferer());
            
            // Must run after doFirstRequest, because both the form values and the cookies come
            // from the already executed first request.
            setupSecondRequest(trackingCode, html, m2, m1);
                        
            try {                
                int responseCode = client.executeMethod(m2);
                           
                return getResponseBody(m2, responseCode);
            } finally {
                m2.releaseConnection();
            }
        } catch (IOException e) {        	
            // Any I/O failure in either request is reported as ServiceUnavailableException.
            throw new ServiceUnavailableException(e);
        }
    }

	private void setupSecondRequest(final String trackingCode,
			String html, PostMethod m2, HttpMethod m1) {
		// A field missing from the page is sent as an empty string, because getInputValue returns
		// "" when the name is not found.
		String vs = getInputValue(html, "javax.faces.ViewState");
		String win = getInputValue(html, "ice.window");
		String view = getInputValue(html, "ice.view");
		m2.setParameter("nyomkoveto:documentnumber:input", trackingCode.toUpperCase());
		m2.setParameter("javax.faces.ViewState", vs);
		m2.setParameter("nyomkoveto", "nyomkoveto");
		m2.setParameter("ice.window", win);
		m2.setParameter("ice.view", view);
		// These parameters stand in for pressing the form's action button as a JSF partial request
		// that executes and renders all components.
		m2.setParameter("ice.event.captured", "nyomkoveto:pushBtnActionList");
		m2.setParameter("javax.faces.partial.execute", "@all");
		m2.setParameter("javax.faces.partial.render", "@all");
		
		// Carries the first response's cookies over to the second request, so both requests belong
		// to the same session.
		setupCookies(m1, m2);
	}

	private String doFirstRequest(HttpClient client, HttpMethod m1)
			throws IOException, HttpException, UnsupportedEncodingException,
			ServiceUnavailableException {
		m1.setRequestHeader("User-Agent", USER_AGENT);
		m1.setRequestHeader("Referer", getReferer());
		try {
			int responseCode = client.executeMethod(m1);
			return getResponseBody(m1, responseCode);
		} finally {
			// The connection is released once the body has been read, before the second request is
			// built.
			m1.releaseConnection();
		}
	}

}
