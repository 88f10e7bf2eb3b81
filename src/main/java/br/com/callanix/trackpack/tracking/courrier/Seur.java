/*
 * Tracks a code on the page at BASE_URL with a fixed sequence of HTTP calls on one HttpClient. A
 * GET of the base page comes first, then a POST of the tracking code. A second POST carrying a
 * shipment date follows only when the reply asks for a date and the caller passed one in
 * extraInfo. parseStatus either reports that date prompt as a single undated event, or strips the
 * markup with cleanHtml and reads each three-div block as one event. An IOException on the way is
 * rethrown as ServiceUnavailableException.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

import java.io.IOException;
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

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class Seur extends AbstractTrackingProvider {
	
	private static final String BASE_URL = "http://www.seur.es/seguimiento-online.do";
	
	/**
	 * Matches an outer div holding exactly three bare inner divs: group 1 is the date text, group
	 * 2 the event description, and nothing here reads group 3. It depends on cleanHtml having
	 * reduced each div open tag to a bare "<div>".
	 */
	private static final Pattern PATTERN = Pattern.compile("<div>\\s*" +
			"<div>([^<]*)</div>\\s*" +
			"<div>([^<]*)</div>\\s*" +
			"<div>([^<]*)</div>\\s*" +
			"</div>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	/**
	 * With a date, accion becomes buscaEnvioFecha and segOnlineFecha is added; with null only the
	 * three base fields are sent. The code is upper-cased, so "ab123" goes out as "AB123".
	 */
	private Map<String, String> getPostData(String trackingCode, String paramDate) {
		Map<String, String> result = new HashMap<String, String>();
		
		result.put("accion", paramDate != null ? "buscaEnvioFecha" : "buscaEnvio");
		result.put("segOnlineIdentificador", trackingCode.toUpperCase());
		result.put("segOnlineAmbito", "nacional");

		if (paramDate != null) {
			result.put("segOnlineFecha", paramDate);
		}
		
		return result;
	}
	
	@Override
	protected String getReferer() {
		return BASE_URL;
	}
	
	@Override
	protected String cleanHtml(String content) {
		// Entities are decoded before the tag patterns run, so markup written as entities is
		// stripped too, and &nbsp; becomes U+00A0. Java's \s does not match U+00A0, so those
		// characters survive the whitespace collapse and are only turned into spaces by the last
		// step.
		String tmp = HTMLEntities.unhtmlentities(content);
		tmp = tmp.replaceAll("(?i)<div[^>]*>", "<div>");
		tmp = tmp.replaceAll("(?i)<div[^>]*>", "<div>");
		tmp = tmp.replaceAll("(?i)<font[^>]*>", "");
		tmp = tmp.replaceAll("(?i)</font>", "");
		tmp = tmp.replaceAll("(?i)<br[^>]*>", " ");
		tmp = tmp.replaceAll("(?i)</?[pbi]>", "");
		tmp = tmp.replaceAll("(?i)</?a[^>]*>", "");
		tmp = tmp.replaceAll("\"", "");
		tmp = tmp.replaceAll("\\s+", " ");
		// Removes only comments whose body holds no hyphen; <!-- a-b --> stays in place.
		tmp = tmp.replaceAll("(?i)<!--[^-]*-->", "");
		tmp = tmp.replaceAll("(?i)</?img[^>]*/?>", "");
		return tmp.replace('\u00A0', ' ');
	}
	
	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {		
		final DateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
		List<TrackingEvent> list;
		TrackingInfo pkg;
		Matcher m;
		
		list = new ArrayList<TrackingEvent>();
		
		// A page that still asks for a date yields one Novo event with no date or location, so the
		// result carries that prompt instead of being empty.
		if (html.contains("You need to enter your shipment date in order to locate it")) {
			
			list.add(new TrackingEvent(Status.Novo, "You need to enter your shipment date in order to track this package.", null, null));
			pkg = toTrackingInfo(list);
		
		} else {
		
			html = cleanHtml(html);
			
			m = PATTERN.matcher(html);
			while (m.find()) {
			
				String datestr = m.group(1).trim();
	
				if (StringUtils.isEmpty(datestr)) {
					continue;
				}
				
				String statusDesc = m.group(2).trim();
				String location = null;
				Status status = getStatus(statusDesc);
				
				try {
					// Example: "05-03-2012 14:20:00" parses to 5 March 2012 at 14:20:00. A first
					// div not starting in this form throws, and after the stack trace the block
					// adds no event.
					Date date = df.parse(datestr);
					
					list.add(new TrackingEvent(status, statusDesc, date, location));
					
				} catch (ParseException e) {
					e.printStackTrace();
				}
	
			}
		
			Collections.sort(list);
			
			pkg = toTrackingInfo(list);
		}
		
		return pkg;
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
	
	private String getUrl(String trackingCode, String dateParam) {
		return BASE_URL;
	}
	
	@Override
	public String getMapLocation(String location) {
		return location;
	}
	
	private String getHomeUrl() {
		return BASE_URL;
	}
	
	@Override
	public final TrackingInfo getTrackingInfo(String trackingCode, String extraInfo) throws ServiceUnavailableException {
		String html = getContent(trackingCode, extraInfo);
		
		return html != null ? parseStatus(html, trackingCode) : new TrackingInfo();
	}
	
	private String getContent(String trackingCode, String dateParam) throws ServiceUnavailableException {
		try {
			final HttpClient client = buildHttpClient();
			final HttpMethod homeResp = doHomeRequest(client, trackingCode, dateParam);
			final String url = getUrl(trackingCode, dateParam);
			final PostMethod method = new PostMethod(url);
			
			// The first POST always goes without a date (accion buscaEnvio), even when dateParam
			// is set; the date is sent only in the retry below.
			Map<String, String> params = getPostData(trackingCode, null);
			
			for (Map.Entry<String, String> param : params.entrySet()) {
				method.setParameter(param.getKey(), param.getValue());
			}
			
			method.setDoAuthentication(true);
			method.setRequestHeader("User-Agent", USER_AGENT);
			method.setRequestHeader("Referer", getHomeUrl());
			
			final String encoding = getEncoding();
			
			if (encoding != null) {
				method.setRequestHeader("Accept-Charset", encoding);
			}
			
			setupCookies(homeResp, method);
			
			String content = null;
			
			try {
				int statusCode = client.executeMethod(method);
				
				content = getResponseBody(method, statusCode);
				
				// Retries only when the page asks for a date and one is available. With no date
				// the prompt page is returned as is, and parseStatus turns it into its single Novo
				// event.
				if (content.toLowerCase().contains("you need to enter") && dateParam != null) {
					
					final PostMethod postMethod2 = new PostMethod(url);
					final Map<String, String> params2 = getPostData(trackingCode, dateParam);

					for (Map.Entry<String, String> param2 : params2.entrySet()) {
						postMethod2.setParameter(param2.getKey(), param2.getValue());
					}
					
					postMethod2.setDoAuthentication(true);
					postMethod2.setRequestHeader("User-Agent", USER_AGENT);
					postMethod2.setRequestHeader("Referer", getHomeUrl());
					
					setupCookies(method, postMethod2);
					
					try {
						int statusCode2 = client.executeMethod(postMethod2); 
						
						content = getResponseBody(postMethod2, statusCode2);
						
						// replace content if still requesting date information
						if (content.toLowerCase().contains("you need to enter")) {
							// An empty string rather than null, so getTrackingInfo still calls
							// parseStatus, which finds no blocks in it.
							content = "";
						}
						
					} finally {
						postMethod2.releaseConnection();
					}
					
				}
				
			} finally {
				method.releaseConnection();
			}
			
			return content;
			
		} catch (IOException e) {
			throw new ServiceUnavailableException(e);
		}
	}
	
	/**
	 * Sends at most two GETs of the base page and returns the method of the last one, which
	 * getContent hands to setupCookies with the POST. A 200 on the first try ends the loop, and a
	 * non-200 on the second throws, so a returned method always carries status 200.
	 */
	private HttpMethod doHomeRequest(HttpClient client, String trackingCode, String paramDate) throws ServiceUnavailableException, HttpException, IOException {
		final String url = getHomeUrl();
		GetMethod method = null;
		
		method = new GetMethod(url);
		method.setRequestHeader("User-Agent", USER_AGENT);
		method.setRequestHeader("Referer", "http://www.google.com");
		
		for (int i = 0; i < 2; i++) {
		
			method = new GetMethod(url);
			method.setRequestHeader("User-Agent", USER_AGENT);
			method.setRequestHeader("Referer", "http://www.google.com");
			
			int status = client.executeMethod(method);
			
			// give up after the last attempt
			if (status != 200 && i == 1) {
				throw new ServiceUnavailableException("Invalid response code: " + status);
			}
			
			if (status == 200) {
				break;
			}
			
		}
		
		return method;
	}
	
}
