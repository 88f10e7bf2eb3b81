/*
 * Tracks a code through a form page in two POSTs to the same address on one HttpClient. The first
 * fetches the form, and the second posts the code along with the hidden state fields copied from
 * the first reply. Two-cell rows in the second reply become events with a date and status text, in
 * page order and with no location. An IOException from either request surfaces as
 * ServiceUnavailableException, and a null page gives an empty TrackingInfo.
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
import org.apache.commons.httpclient.methods.PostMethod;

public class PolarExpress extends AbstractTrackingProvider {
	private static final String BASE_URL = "http://polar.aimsdespatch.com/home_page.aspx";
	private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	public final TrackingInfo getTrackingInfo(String trackingCode, String extraInfo)
			throws ServiceUnavailableException {
		// extraInfo is not used; only the code drives the two requests.
		String html = getContent(trackingCode);

		return html != null ? parseStatus(html, trackingCode) : new TrackingInfo();
	}

	/**
	 * The first POST carries no parameters. Its body supplies the hidden field values that the
	 * second request must send back.
	 */
	private String doFirstRequest(HttpClient client) throws IOException, HttpException, UnsupportedEncodingException,
			ServiceUnavailableException {
		// build 1st request.
		PostMethod method = new PostMethod(BASE_URL);
		method.setRequestHeader("User-Agent", USER_AGENT);
		method.setRequestHeader("Referer", getReferer());
		try {
			final int response = client.executeMethod(method);

			return getResponseBody(method, response);
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Each hidden value is read from the first reply, and a field absent from it is sent as an
	 * empty string. The code itself is sent upper-cased.
	 */
	private void setupSecondRequest(String trackingCode, String firstResponse, PostMethod method) {
		String viewState = getInputValue(firstResponse, "__VIEWSTATE");
		String eventTargetId = getInputValue(firstResponse, "__EVENTTARGET");
		String eventArgument = getInputValue(firstResponse, "__EVENTARGUMENT");
		String lastFocus = getInputValue(firstResponse, "__LASTFOCUS");
		String eventValidation = getInputValue(firstResponse, "__EVENTVALIDATION");

		method.setParameter("ctl00$ContentPlaceHolder1$txtAWB", trackingCode.toUpperCase());
		method.setParameter("ctl00$ContentPlaceHolder1$btn_TrackIt", "submit");
		method.setParameter("__VIEWSTATE", viewState);
		method.setParameter("__EVENTTARGET", eventTargetId);
		method.setParameter("__EVENTARGUMENT", eventArgument);
		method.setParameter("__LASTFOCUS", lastFocus);
		method.setParameter("__EVENTVALIDATION", eventValidation);
	}

	private String getContent(String trackingCode) throws ServiceUnavailableException {
		try {
			HttpClient client = buildHttpClient();
			// Both requests share this client, so any session state it keeps, such as cookies,
			// carries from the first request to the second.
			String firstResponse = doFirstRequest(client);
			PostMethod method = new PostMethod(BASE_URL);

			method.setRequestHeader("User-Agent", USER_AGENT);
			method.setRequestHeader("Referer", getReferer());

			// start building second request.
			setupSecondRequest(trackingCode, firstResponse, method);

			// The inner finally releases the second request's connection. The outer catch turns an
			// IOException from either request into ServiceUnavailableException.
			try {
				final int response = client.executeMethod(method);

				return getResponseBody(method, response);
			} finally {
				method.releaseConnection();
			}
		} catch (IOException e) {
			throw new ServiceUnavailableException(e);
		}
	}

	/**
	 * The value returned is the first value="..." after the first occurrence of name, or an empty
	 * value when name does not occur in html.
	 */
	private String getInputValue(String html, String name) {
		if (html.indexOf(name) < 0) {
			return "";
		}
		String value = html.substring(html.indexOf(name));
		final String valuestr = "value=\"";

		value = value.substring(value.indexOf(valuestr) + valuestr.length());

		return value.substring(0, value.indexOf("\""));
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		// SimpleDateFormat resolves the two-digit yy year to a century relative to when this
		// format object is created.
		final DateFormat df = new SimpleDateFormat("dd-MM-yy HH:mm", Locale.US);

		html = cleanHtml(html);
		Matcher m = PATTERN.matcher(html);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();

		while (m.find()) {
			String datestr = m.group(1).trim();

			// Cells reading "time" in any case, and empty date cells, are skipped, so only data
			// rows reach the date parser.
			if ("time".equalsIgnoreCase(datestr) || StringUtils.isEmpty(datestr)) {
				continue;
			}
			final String location = null;
			final String statusDesc = m.group(2).trim();
			final Status status = getStatus(statusDesc);
			try {
				Date date = df.parse(datestr);

				list.add(new TrackingEvent(status, statusDesc, date, location));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// The list is neither sorted nor reversed, so events keep page order.
		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(String txt) {
		Status status;
		if (txt == null) {
			status = Status.Novo;
		} else {
			txt = txt.toLowerCase();
			// "delivered" is tested before "shipment created", and any other text is Encaminhado.
			if (txt.contains("delivered")) {
				status = Status.Entregue;
			} else if (txt.contains("shipment created")) {
				status = Status.Postado;
			} else {
				status = Status.Encaminhado;
			}
		}

		return status;
	}

	@Override
	public String getMapLocation(String location) {
		return location;
	}
}
