/*
 * Fetches a parcel's event history from the carrier's French site in three HTTP steps and turns
 * the returned table into a TrackingInfo. getContent first GETs the delivery page for the zip
 * code. setupSecondRequest then builds a form POST that reuses that GET's cookies and its scraped
 * form_build_id. The page the POST redirects to is fetched by a second GET, and its body goes to
 * parseStatus. The first GetMethod is shared, so doFirstRequest must have run before
 * setupSecondRequest reads its response headers.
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

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class KialaFrance extends AbstractTrackingProvider {

	private static final String BASE_URL = "http://www.kiala.fr/tnt/delivery/";

	private static final Pattern PATTERN = Pattern
			.compile(
					"<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * trackingCode must be non-null because it is trimmed at once; a null body from getContent
	 * yields an empty TrackingInfo rather than an exception.
	 */
	public final TrackingInfo getTrackingInfo(String trackingCode, String zipCode)
			throws ServiceUnavailableException {
		trackingCode = trackingCode.trim();
		String response = getContent(trackingCode, zipCode);
		return (response != null) ? parseStatus(response, trackingCode)
				: new TrackingInfo();
	}

	@Override
	protected String getEncoding() {
		return "UTF-8";
	}

	/**
	 * Sends the GET with the shared user agent and referer and returns its decoded body. The
	 * connection is released even when execution throws, and setupSecondRequest reads this
	 * method's response headers afterwards.
	 */
	private String doFirstRequest(HttpClient client, String zipCode,
			HttpMethod getMethod) throws IOException, HttpException,
			UnsupportedEncodingException, ServiceUnavailableException {
		getMethod.setRequestHeader("User-Agent",
				USER_AGENT);
		getMethod.setRequestHeader("Referer", getReferer());

		try {
			int response = client.executeMethod(getMethod);
			return getResponseBody(getMethod, response);
		} finally {
			getMethod.releaseConnection();
		}
	}

	/**
	 * Rebuilds the cookies from the first GET's Set-Cookie headers and keeps only the name=value
	 * part of each, so "sid=abc; path=/" contributes "sid=abc; ". With no such headers the Cookie
	 * header is empty.
	 */
	private void setupSecondRequest(String trackingCode,
			String firstResponseBody, PostMethod postMethod, String zipCode,
			HttpMethod getMethod) {
		Header[] headers = getMethod.getResponseHeaders("Set-Cookie");
		StringBuilder sb = new StringBuilder();
		for (Header h : headers) {
			String cookie = h.getValue().split(";")[0] + "; ";
			sb.append(cookie);
		}
		postMethod.setRequestHeader("Cookie", sb.toString());
		postMethod.setRequestHeader("User-Agent",
				USER_AGENT);
		postMethod.setRequestHeader("Origin", "http://www.kiala.fr");
		postMethod.setRequestHeader("Host", "www.kiala.fr");
		postMethod.setRequestHeader("Referer", getReferer());
		postMethod.setRequestHeader("Accept", "text/html");

		// The zip code travels both in the URL path and in this field; op and form_id are fixed
		// values of the site's form.
		postMethod.setParameter("dspid", zipCode);
		postMethod.setParameter("value", trackingCode);
		postMethod.setParameter("op", "Continuer");

		String buildId = getInputValue(firstResponseBody, "form_build_id");
		postMethod.setParameter("form_build_id", buildId);
		postMethod.setParameter("form_id", "kiala_tnt_delivery_2_form");
	}

	@Override
	protected String getReferer() {
		return "http://www.kiala.fr/tnt/";
	}

	private String getContent(String trackingCode, String zipCode)
			throws ServiceUnavailableException {
		// Only IOException is wrapped as ServiceUnavailableException; runtime exceptions such as
		// those from getInputValue propagate unchanged.
		try {
			HttpClient client = buildHttpClient();
			GetMethod method = new GetMethod(BASE_URL + zipCode);
			String response = doFirstRequest(client, zipCode, method);

			String url = BASE_URL + zipCode;
			PostMethod postMethod = new PostMethod(url);
			setupSecondRequest(trackingCode, response, postMethod, zipCode,
					method);
			try {
				int resultCode = client.executeMethod(postMethod);
				// The POST is expected to answer with a redirect, and the page it points to holds
				// the event table.
				String location = getRedirectLocation(postMethod, resultCode);
				method = new GetMethod(location);
				resultCode = client.executeMethod(method);
				return getResponseBody(method, resultCode);
			} finally {
				postMethod.releaseConnection();
			}
		} catch (IOException e) {
			throw new ServiceUnavailableException(e);
		}
	}

	/**
	 * Returns the quoted text after the first value=" that follows the first occurrence of name;
	 * for example, name="form_build_id" value="form-x" gives form-x. If name is absent, indexOf
	 * returns -1 and substring throws StringIndexOutOfBoundsException.
	 */
	private String getInputValue(String html, String name) {
		String result = html.substring(html.indexOf(name));
		result = result.substring(result.indexOf("value=\"")
				+ "value=\"".length());
		result = result.substring(0, result.indexOf("\""));
		return result;
	}

	@Override
	protected TrackingInfo parseStatus(String response, String trackingCode) {
		// Each row has three cells: the date as day/month/two-digit year with 24-hour time, then
		// the description. The third cell is not read and location stays null.
		DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US);
		String html = cleanHtml(response);
		Matcher m = PATTERN.matcher(html);

		List<TrackingEvent> listaTracoes = new ArrayList<TrackingEvent>();
		while (m.find()) {
			String datestr = m.group(1).trim();
			String location = null;

			String statusDescription = m.group(2).trim();
			Status status = getStatus(statusDescription);

			try {
				// A row whose date does not parse is printed and dropped, not added with a null
				// date.
				Date date = df.parse(datestr);
				listaTracoes.add(new TrackingEvent(status,
						statusDescription, date, location));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// Reversed so the list runs opposite to the page's row order before toTrackingInfo.
		Collections.reverse(listaTracoes);
		return toTrackingInfo(listaTracoes);
	}

	@Override
	protected Status getStatus(String statusDescription) {
		// Matching uses the lowercased text, so capitalization on the page does not matter. Any
		// other description, empty included, counts as Encaminhado, and only null gives Novo.
		Status status = Status.Novo;
		if (statusDescription == null) {
			status = Status.Novo;
		} else {
			String desc = statusDescription.toLowerCase();
			if (desc.contains("colis expédié par votre marchand")) {
				status = Status.Postado;
			} else if (desc.contains("retiré par le client")) {
				status = Status.Entregue;
			} else {
				status = Status.Encaminhado;
			}
		}
		return status;
	}

	public String getMapLocation(String mapLocation) {
		return mapLocation;
	}
}
