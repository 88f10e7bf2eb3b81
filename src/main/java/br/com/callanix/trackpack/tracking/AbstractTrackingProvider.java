/*
 * Gives tracking providers a shared HTTP toolkit and leaves status mapping and parsing to
 * subclasses. A subclass builds a client with buildHttpClient, runs its requests, and then passes
 * each request and its status code to getResponseBody, getResponseBodyOrFail or
 * getRedirectLocation. Each of those three always releases the connection, so the response must be
 * fully used before the call. Between chained requests, setupCookies and getCookie carry session
 * cookies from one response to the next request. cleanHtml decodes entities and strips attributes,
 * formatting tags, quotes and comments, which leaves markup that parseStatus can match with simple
 * patterns.
 */
package br.com.callanix.trackpack.tracking;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.ssl.TrackPackSocketFactory;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * Base class for the tracking providers.
 * This class takes care of some boilerplate code, such as HTTP client setup,
 * response handling, cookies and HTML cleanup
 *
 */
public abstract class AbstractTrackingProvider implements TrackingService {
	
	
	/**
	 * HTTP request method
	 * 
	 */
	public enum Method {
		GET,POST
	}

	
	/**
	 * Thirty seconds, in milliseconds; getTimeout applies it as both the socket read timeout and
	 * the wait for a pooled connection.
	 */
	private static final int TIMEOUT = 30000;

	protected static final String USER_AGENT = "Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)";

	static {
		// This runs once, when the class loads, and registers the scheme globally, so every https
		// request made through commons-httpclient in the process uses TrackPackSocketFactory on
		// port 443, not just the requests of providers.
		Protocol overriddenHttps = new Protocol("https",
				new TrackPackSocketFactory(), 443);
		Protocol.registerProtocol("https", overriddenHttps);
	}

	/**
	 * Used to decode response bytes; a subclass that returns null makes the response methods fall
	 * back to getResponseBodyAsString, which picks the charset itself.
	 */
	protected String getEncoding() {
		return "ISO-8859-1";
	}

	protected String getReferer() {
		return "http://www.google.com";
	}

	/**
	 * Each call creates a new client with a multi-threaded connection manager, and both timeouts
	 * come from getTimeout, so a subclass override changes both at once.
	 */
	protected HttpClient buildHttpClient() {
		HttpClientParams params = new HttpClientParams();
		params.setConnectionManagerClass(MultiThreadedHttpConnectionManager.class);
		int timeout = getTimeout();
		params.setSoTimeout(timeout);
		params.setConnectionManagerTimeout(timeout);
		return new HttpClient(params);
	}

	/**
	 * Helper factory method to build TrackingInfo object
	 * 
	 * @param events
	 *            TrackingEvents
	 * @return the TrackingInfo holding the given events
	 */
	protected static TrackingInfo toTrackingInfo(
			List<TrackingEvent> events) {
		TrackingInfo info = new TrackingInfo();
		info.setEvents(events);
		return info;
	}

	/**
	 * Allows subclasses to override the TIMEOUT
	 */
	protected int getTimeout() {
		return TIMEOUT;
	}

	/**
	 * Any status other than 200 gives an empty string instead of an error, so callers cannot tell
	 * an error response from an empty body.
	 */
	protected String getResponseBody(HttpMethod request, int responseCode)
			throws IOException, UnsupportedEncodingException,
			ServiceUnavailableException {
		try {
			if (responseCode != 200) {
				return "";
			}
			String encoding = getEncoding();
			if (encoding == null) {
				return request.getResponseBodyAsString();
			}
			// The raw bytes are decoded with the subclass encoding; a body that is absent gives an
			// empty string rather than null.
			byte[] data = request.getResponseBody();
			if(data == null) {
				return "";
			}
			return new String(data, encoding);
		} finally {
			// Released in finally, so the connection goes back to the pool on every path,
			// including exceptions; the request cannot be read again afterwards.
			request.releaseConnection();
		}
	}

	/**
	 * Same decoding as getResponseBody, but a non-200 status throws ServiceUnavailableException
	 * carrying the code, for example "... carrier 500".
	 */
	protected String getResponseBodyOrFail(HttpMethod request, int responseCode)
			throws IOException, UnsupportedEncodingException,
			ServiceUnavailableException {

		try {
			if (responseCode != 200) {
				// The error body is read and discarded so that the response is consumed before the
				// connection is released.
				request.getResponseBodyAsString();
				throw new ServiceUnavailableException(
						"TrackPack server is down or doesn't support this carrier "
								+ responseCode);

			}
			String encoding = getEncoding();
			if (encoding == null) {
				return request.getResponseBodyAsString();
			}
			byte[] data = request.getResponseBody();
			if(data == null) {
				return "";
			}
			return new String(data, encoding);
		} finally {
			request.releaseConnection();
		}
	}

	/**
	 * Only a 302 is accepted; a 301 or a 200 also throws, and the exception message carries the
	 * status code.
	 */
	protected String getRedirectLocation(HttpMethod request, int responseCode)
			throws ServiceUnavailableException {
		try {
			if (responseCode != 302) {
				throw new ServiceUnavailableException("Http status code: "
						+ responseCode);
			}
			return request.getResponseHeader("Location").getValue();
		} finally {
			request.releaseConnection();
		}
	}

	/*
	 * Cleans up HTML from the server, converting entities and removing
	 * complicated tags, making it easier for the parsing of the data
	 */
	protected String cleanHtml(String html) {

		// Strips attributes from table, td, tr and span; removes font, div,
		// br, p, b, i, a and img tags, quotes and comments

		return HTMLEntities.unhtmlentities(html).replaceAll("(?i)<table[^>]*>", "<table>")
				.replaceAll("(?i)<td[^>]*>", "<td>")
				.replaceAll("(?i)<tr[^>]*>", "<tr>")
				.replaceAll("(?i)<span[^>]*>", "<span>")
				.replaceAll("(?i)<font[^>]*>", "").replaceAll("(?i)</font>", "")
				.replaceAll("(?i)<div[^>]*>", "").replaceAll("(?i)</div>", "")
				.replaceAll("(?i)<br[^>]*>", " ").replaceAll("(?i)</?[pbi]>", "")
				.replaceAll("(?i)</?a[^>]*>", "").replaceAll("\"", "")
				.replaceAll("\\s+", " ").replaceAll("(?i)<!--[^-]*-->", "")
				.replaceAll("(?i)</?img[^>]*/?>", "").replace('\u00a0', ' ');
	}

	protected void setupCookies(HttpMethod previousRequest,
			HttpMethod thisRequest) {
		// Keeps only the name=value part of each Set-Cookie, for example "JSESSIONID=ab; Path=/"
		// becomes "JSESSIONID=ab; ", and joins them into a single Cookie header; if no cookies
		// were set, an empty Cookie header is still added.
		Header[] headers = previousRequest.getResponseHeaders("Set-Cookie");
		StringBuilder sb = new StringBuilder();
		for (Header header : headers) {
			String cookie = header.getValue().split(";")[0] + "; ";
			sb.append(cookie);
		}
		thisRequest.addRequestHeader("Cookie", sb.toString());
	}

	protected String getCookie(String name, HttpMethod method) {
		Header[] headers = method.getResponseHeaders("Set-Cookie");
		for(Header header : headers) {
			// Splitting on both '=' and ';' puts the name at index 0 and the value at index 1, so
			// "sid=42; Path=/" gives "42" for the name "sid"; null means no cookie had that name.
			String[] cookieNameAndValue = header.getValue().split("[=;]");
			if(name.equals(cookieNameAndValue[0])) {
				return cookieNameAndValue[1];
			}
		}
		return null;
	}
	/**
	 * Maps a carrier status code to a Status
	 * 
	 * @param code
	 * @return the matching Status
	 */
	protected abstract Status getStatus(String code);

	/**
	 * Parses the tracking information out of the server response
	 * 
	 * @param html
	 * @param code
	 * @return the parsed TrackingInfo
	 */
	protected abstract TrackingInfo parseStatus(String html,
			String code);
}
