/*
 * Performs a tracking lookup as one HTTP request and hands the response text to parsing.
 * getTrackingInfo trims its inputs, asks the subclass for the URL, fetches the body through
 * doGetContent and parses it; IO failures surface as ServiceUnavailableException. Subclasses shape
 * the request through overridable hooks for the method, form fields, raw payload, cookies, content
 * type and extra headers.
 */
package br.com.callanix.trackpack.tracking;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * Allows execution of a single request to the tracking service
 */
public abstract class SingleRequestTrackingProvider extends AbstractTrackingProvider {
	
	/**
	 * Set at construction; when true the response is read with getResponseBodyOrFail instead of
	 * getResponseBody.
	 */
	private boolean mayFail;
	
	protected SingleRequestTrackingProvider(boolean mayFail) {
		this.mayFail = mayFail;
	}
	
	protected SingleRequestTrackingProvider() {
		this(false);
	}
	
	/**
	 * POST unless overridden; any other Method value leads to a GET in doGetContent.
	 */
	protected Method getRequiredMethod() {
		return Method.POST;
	}
	
	protected String getRequestPayload(String trackingId, String extra) {
		return null;
	}

	@Override
	public final TrackingInfo getTrackingInfo(String trackingCode, String extra) throws ServiceUnavailableException {

		// trackingCode must be non-null; extra may be null and is then passed on unchanged.
		trackingCode = trackingCode.trim();
		if (extra != null) {
			extra = extra.trim();
		}
		String url = getUrl(trackingCode, extra);
		String html = getContent(trackingCode, url, extra);
		// A null body yields an empty TrackingInfo with no events, and no parsing takes place.
		return html != null ? parseStatus(html, trackingCode) : new TrackingInfo();
	}

	private String getContent(String trackingCode,
			String url, String extra) throws ServiceUnavailableException {
		try {
			return doGetContent(url, trackingCode, extra);
		} catch (IOException e) {
			throw new ServiceUnavailableException(e);
		}
	}
	
	protected Map<String, String> getPostData(String trackingId, String extra) {
		return Collections.emptyMap();
	}
		
	protected Map<String, String> getCookies(String trackingId) {
		return Collections.emptyMap();
	}
	

	protected String doGetContent(String url, String trackingId, String extra) throws ServiceUnavailableException, IOException {
		
		HttpClient client = buildHttpClient();
				
		HttpMethod method;
		
		switch(getRequiredMethod()) {
		case POST:
			PostMethod post = new PostMethod(url);
			Map<String,String> postParams = getPostData(trackingId, extra);
			for(Map.Entry<String,String> entry: postParams.entrySet()) {
				post.setParameter(entry.getKey(), entry.getValue());
			}
			String payload = getRequestPayload(trackingId, extra);
			if(payload != null ) {
				post.setRequestEntity(new StringRequestEntity(payload));
			}
			method = post;
			break;
		default:
			GetMethod get = new GetMethod(url);
			// Redirect following is switched on only for GET requests.
			get.setFollowRedirects(true);
			method = get;
			break;
		}
		
		method.setDoAuthentication(true);
		method.setRequestHeader("User-Agent", USER_AGENT);
		method.setRequestHeader("Referer", getReferer());
		setupCustomHeaders(method);
		String charSet = getEncoding();
		if (charSet != null) {
			method.setRequestHeader("Accept-Charset", charSet);
		}

		StringBuilder sb = new StringBuilder();
		Map<String, String> cookies = getCookies(trackingId );
		for(Map.Entry<String,String> entry: cookies.entrySet()) {
			// Cookies are joined as key=value pairs, each followed by a semicolon, in the map's
			// iteration order: {sid=1, lang=en} gives "sid=1;lang=en;". An empty map sends no
			// Cookie header.
			sb.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
		}
		if (sb.length() > 0) {
			method.setRequestHeader("Cookie", sb.toString());
		}
		
		// The Content-Type header is sent for GET as well as POST; a subclass returns null to omit
		// it.
		String requestContentType = getRequestContentType();
		if(requestContentType != null) {
			method.setRequestHeader("Content-Type", requestContentType);
		}
		try {
			int response = client.executeMethod(method);
			return mayFail
				? getResponseBodyOrFail(method,response)
				: getResponseBody(method, response);
		} finally {
			// Releases the connection on every path, including when executing the request or
			// reading the body throws.
			method.releaseConnection();
		}

	}

	protected void setupCustomHeaders(HttpMethod method) {
	}

	/**
	 * Default XML content type; override to change it, or return null to suppress the header.
	 */
	protected String getRequestContentType() {
		return "text/xml; charset=ISO-8859-1";
	}



	/**
	 * Builds the request URL from the already trimmed code and extra; may itself throw
	 * ServiceUnavailableException.
	 */
	protected abstract String getUrl(String trackingCode, String extra) throws ServiceUnavailableException;

}
