/*
 * Tracks an item through two possible POST exchanges. getTrackingInfo posts the code to a fixed
 * search page, decodes its entities, and looks for a link whose text is the tracking code. If the
 * link is present, it posts the same form to the link's target, and parseStatus reads that page's
 * three-cell rows of date, location and description. If there is no link, parseStatus2 turns the
 * search page's single status sentence into at most one event. Both requests go through getContent
 * and doGetContent, which send the same form fields and headers, turn a maintenance notice into
 * ServiceUnavailableException, and release the connection.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

import java.io.IOException;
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

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class HongKongPost extends AbstractTrackingProvider {
	
	/**
	 * The greedy [^<]* also swallows whitespace before the closing tag, so the groups can keep
	 * trailing spaces; parseStatus trims them.
	 */
	private static final Pattern PATTERN = Pattern
			.compile("<tr>\\s*<td>\\s*([^<]*)\\s*</td>\\s*<td>\\s*([^<]*)\\s*</td>\\s*"
					+ "<td>\\s*([^<]*)\\s*</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	/**
	 * Captures the first run of text that follows a closing paragraph tag and ends at a br tag,
	 * written either as <br> or <br/>.
	 */
	private static final Pattern STATUS_REGEXP2 = Pattern.compile("(?i)</p>\\s*([^<]+)\\s*<br\\s*/?>",
	        Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	
	/**
	 * Every code is posted to the same search page; the code itself travels in the POST body built
	 * by getPostData.
	 */
	private String getBasicUrl(String trackingCode) {
		return "http://app3.hongkongpost.com/CGI/mt/genresult.jsp";
	}
	
	/**
	 * The map is a HashMap, so the order in which the parameters are sent is not fixed.
	 */
	private Map<String, String> getPostData(String trackingCode) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("submit", "Enter");
		data.put("tracknbr", trackingCode.toUpperCase());
		return data;
	}

	@Override
	public String getMapLocation(String location) {
		return location;
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		// With the US locale, the month part must be an English abbreviation.
		DateFormat df = new SimpleDateFormat("d-MMM-yyyy", Locale.US);
		TrackingInfo info;
		
		// A null page gives an empty TrackingInfo instead of failing in cleanHtml.
		if (html == null) {
			info = new TrackingInfo();
		} else {
			String s = cleanHtml(html);
			// Matching starts at the "Date #" heading so that rows earlier on the page are not
			// read as events; without the heading, the whole page is searched.
			int i = s.indexOf("Date #");
			String s1;
			if (i >= 0) {
				s1 = s.substring(i);
			} else {
				s1 = s;
			}
			
			Matcher m = PATTERN.matcher(s1);
			
			List<TrackingEvent> list = new ArrayList<TrackingEvent>();
			
			while (m.find()) {
				String statusDesc = m.group(3).trim();
				String dateStr = m.group(1).trim();
				String location = m.group(2).trim();
				
				Status status = getStatus(statusDesc);
				
				try {
					Date date = df.parse(dateStr);
					
					TrackingEvent e = new TrackingEvent(status, statusDesc, date, location);
					list.add(e);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
			info = toTrackingInfo(list);
		}
		
		return info;
	}
	
	// Summary page without a detail link: a single status sentence, possibly carrying a date
	private TrackingInfo parseStatus2(String html, String trackingCode) {
		DateFormat df = new SimpleDateFormat("d-MMM-yyyy", Locale.US);
		String start = "<!-- #BeginTTSEnquiry -->";
		// If the marker is missing, i is -1 and the search starts near the top of the page
		// instead, or at its end when the page is shorter than the marker.
		int i = html.indexOf(start);
		String s = html.substring(Math.min(i + start.length(), html.length()));
		
		Matcher m = STATUS_REGEXP2.matcher(s);
		
		List<TrackingEvent> events = new ArrayList<TrackingEvent>();
		if (m.find()) {
			// Removes a parenthesised aside together with the whitespace around it, so "item left
			// (by air) for" becomes "item left for". The greedy .+ spans from the first "(" to the
			// last ")" on the line.
			String statusDesc = m.group(1).replaceAll("\\s+\\(.+\\)\\s+", " ");
			String prefix = "The item left Hong Kong for its destination on ";
			String location;
			String dateStr;
			
			// The four known sentence openings are tried in turn, and the first one found wins; i
			// stays negative only when none occur.
			i = statusDesc.indexOf(prefix);
			if (i < 0) {
				prefix = "The item is being processed for departure from Hong Kong as of";
				i = statusDesc.indexOf(prefix);
			}
			if (i < 0) {
				prefix = "The item will leave Hong Kong for its destination on ";
				i = statusDesc.indexOf(prefix);
			}
			if (i < 0) {
				prefix = "The item was posted on ";
				i = statusDesc.indexOf(prefix);
			}
			
			// Any recognised opening places the event in Hong Kong; any other sentence has no
			// location.
			if (i >= 0) {
				location = "Hong Kong";
			} else {
				location = null;
			}
			
			Status status = getStatus(statusDesc);
			
			if (i >= 0) {
				// The date is everything after the opening. DateFormat.parse(String) may stop
				// before the end of its input, so trailing text such as a full stop does not break
				// the parse.
				dateStr = statusDesc.substring(i + prefix.length());
			} else {
				dateStr = null;
			}
			
			Date date = null;
			if (dateStr != null) {
				try {
					date = df.parse(dateStr);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
			// The event is added even when its date or location is null.
			TrackingEvent event = new TrackingEvent(status, statusDesc, date, location);
			events.add(event);
		}
		
		TrackingInfo info = toTrackingInfo(events);
		return info;
	}

	@Override
	protected Status getStatus(String statusDesc) {
		// The order of the tests matters: "posted" is checked first, so a sentence containing both
		// "posted" and "delivered" gives Postado. Because the middle branch and the fallback both
		// give Encaminhado, only "posted" and "delivered" change the outcome.
		if (statusDesc == null) {
			return Status.Novo;
		} else {
			statusDesc = statusDesc.toLowerCase();
			if (statusDesc.contains("posted")) {
				return Status.Postado;
			}
			if (statusDesc.contains("facility") || statusDesc.contains("left")
					|| statusDesc.contains("processed") || statusDesc.contains("dispatch")) {
				return Status.Encaminhado;
			}
			if (statusDesc.contains("delivered")) {
				return Status.Entregue;
			}
			return Status.Encaminhado;
		}
	}

	@Override
	public TrackingInfo getTrackingInfo(String trackingCode, String extraInfo) throws ServiceUnavailableException {
		String url = getBasicUrl(trackingCode);
		String html = getContent(trackingCode, url);
		if (html != null) {
			html = cleanHtml(html);
			// The code is quoted, so regex metacharacters in it match literally, and the (?i) flag
			// lets a lower-case code match the upper-case link text.
			Pattern detailedUrlPattern = Pattern.compile("(?i)<a\\s+" +
					"href=\"([^\"]+)\">\\s*" + Pattern.quote(trackingCode) + "\\s*</a>");
			Matcher m = detailedUrlPattern.matcher(html);
			if (!m.find()) {
				return parseStatus2(html, trackingCode);
			} else {
				url = m.group(1);
				// The second request posts the same form fields, with the code, to the link's
				// target.
				html = getContent(trackingCode, url);
				if (html != null) {
					return parseStatus(html, trackingCode);
				}
			}
		}
		
		// Reached when either fetch returned null.
		return new TrackingInfo();
	}
	
	@Override
	protected String cleanHtml(String html) {
		// Replaces the inherited cleaning entirely: the only step is decoding HTML entities.
		return HTMLEntities.unhtmlentities(html);
	}
	
	private String doGetContent(String url, String trackingCode) throws ServiceUnavailableException, IOException {
		HttpClient client = buildHttpClient();
		
		PostMethod m1 = new PostMethod(url);
		Map<String, String> postParams = getPostData(trackingCode);
		for (Map.Entry<String, String> entry: postParams.entrySet()) {
			m1.setParameter(entry.getKey(), entry.getValue());
		}
		
		HttpMethod m = m1;
		m.setRequestHeader("User-Agent", USER_AGENT);
		m.setRequestHeader("Referer", getReferer());
		
		String encoding = getEncoding();
		if (encoding != null) {
			m.setRequestHeader("Accept-Charset", encoding);
		}
		
		try {	
			int response = client.executeMethod(m);
			String html = getResponseBody(m, response);
			if (html != null) {
				// The maintenance notice comes back as an ordinary page, so it is detected by its
				// text and raised as an exception instead of being parsed.
				if (html.contains("Due to regular maintenance, the online mail tracing service " +
						"will be temporarily suspended")) {
					throw new ServiceUnavailableException("Due to regular maintenance, the online mail " +
							"tracing service will be temporarily suspended");
				}
			}
			return html;
		} finally {
			// The connection is released even when the maintenance exception or an I/O error
			// escapes.
			m.releaseConnection();
		}
	}
	
	private String getContent(String trackingCode, String url) throws ServiceUnavailableException {
    	try {
    		
			return doGetContent(url, trackingCode);
		} catch (IOException e) {
			// Network failures reach callers only as ServiceUnavailableException, the same type
			// used for the maintenance notice.
			throw new ServiceUnavailableException(e);
		}
	}
    
}
