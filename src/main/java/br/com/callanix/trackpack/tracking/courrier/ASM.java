/*
 * Tracks a shipment by fetching one page with a GET to a URL built from the tracking code and a
 * destination postcode, then scrapes events from runs of four input tags. doGetContent makes the
 * request itself without following redirects, so a 302 reply becomes an empty body, and
 * parseStatus then finds no matches and hands an empty list to toTrackingInfo. Each matched run
 * yields at most one event, with its status taken from getStatus keyword matching. Runs whose date
 * text is COURIER, and runs whose status mentions POD Anotado, are skipped.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import java.io.IOException;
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
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;

public class ASM extends SingleRequestTrackingProvider {

	private static final String BASE_URL = "http://www.asmred.es/extranet/public/ExpedicionASM.aspx?codigo=$1&cpDst=$2";

	/**
	 * Each event is four consecutive input tags whose value attribute may be absent, which reads
	 * as an empty value. Group 4 is the second input's value (the date text) and group 8 is the
	 * fourth input's value (the status text).
	 */
	private static final Pattern PATTERN = Pattern
			.compile(
					"<input value(=\"([^\"]*)\")?/?>\\s*<input value(=\"([^\"]*)\")?/?>\\s*<input value(=\"([^\"]*)\")?/?>\\s*<input value(=\"([^\"]*)\")?/?>\\s*",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}

	@Override
	protected String cleanHtml(final String html) {
		// Drops style and class attributes, collapses whitespace and removes the spaces before >
		// and after <, so tags reach PATTERN in the compact form it expects; for example < input
		// class="x" value="a" /> becomes <input value="a"/>.
		return html.replaceAll("style=\"[^\"]+\"", "").replaceAll("class=\"[^\"]+\"", "").replaceAll("\\s+", " ")
				.replaceAll(" >", ">").replaceAll(" />", "/>").replaceAll("< ", "<");
	}

	@Override
	protected String doGetContent(final String url, final String trackingCode, final String extra)
			throws ServiceUnavailableException, IOException {
		final HttpClient client = buildHttpClient();
		final HttpMethod method = new GetMethod(url);
		method.setRequestHeader("User-Agent", USER_AGENT);
		method.setRequestHeader("Referer", getReferer());
		method.setFollowRedirects(false);
		final String encoding = getEncoding();
		if (encoding != null) {
			method.setRequestHeader("Accept-Charset", encoding);
		}
		try {
			final int response = client.executeMethod(method);
			// A 302 is read as having no tracking data instead of being followed; the finally
			// block releases the connection whether the call returns or throws.
			return response == 302 ? "" : getResponseBody(method, response);
		} finally {
			method.releaseConnection();
		}
	}

	@Override
	protected String getReferer() {
		return "http://www.asmred.es";
	}

	@Override
	protected TrackingInfo parseStatus(final String html, final String trackingCode) {
		final DateFormat df = new SimpleDateFormat("dd/MM/yyyy H:mm:ss", Locale.US);
		final String s = cleanHtml(html);
		final List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		final Matcher m = PATTERN.matcher(s);
		while (m.find()) {
			// Group 4 is null when the second input has no value attribute. It is read as an empty
			// string, which then fails to parse, so that run adds no event.
			final String datestr = m.group(4) == null ? "" : m.group(4).trim();
			// Runs whose date cell reads COURIER carry no event and are skipped before any parsing
			// is tried.
			if ("COURIER".equals(datestr)) {
				continue;
			}
			final String location = null;
			final String statusDesc = m.group(8) == null ? "" : m.group(8).trim();
			if (statusDesc.contains("POD Anotado")) {
				continue;
			}
			final Status status = getStatus(statusDesc);
			try {
				// The pattern uses H, so one-digit hours parse, e.g. 05/09/2012 9:05:00. Text that
				// cannot be parsed is logged and its run is left out.
				final Date date = df.parse(datestr);
				list.add(new TrackingEvent(status, statusDesc, date, location));
			} catch (final ParseException e) {
				e.printStackTrace();
			}
		}
		// Events are passed on in page order, with no reversal.
		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(final String statusDesc) {
		final Status status;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			// Case is ignored by lowercasing first. entregado is checked before manifestada, so
			// text containing both maps to Entregue. Any other text, including an empty
			// description, maps to Encaminhado.
			final String s = statusDesc.toLowerCase();
			if (s.contains("entregado")) {
				status = Status.Entregue;
			} else if (s.contains("manifestada")) {
				status = Status.Postado;
			} else {
				status = Status.Encaminhado;
			}
		}
		return status;
	}

	@Override
	protected String getUrl(final String trackingCode, final String extra) {
		// extra fills the cpDst parameter and must not be null. Both values are upper-cased before
		// they replace the $1 and $2 markers.
		final String url = BASE_URL.replace("$1", trackingCode.toUpperCase()).replace("$2", extra.toUpperCase());
		return url;
	}

	@Override
	public String getMapLocation(final String location) {
		return location;
	}

}
