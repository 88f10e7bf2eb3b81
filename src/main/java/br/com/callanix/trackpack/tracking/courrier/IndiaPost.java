/*
 * Looks up a tracking code on two tracking pages in order: URL[0] first, then URL[1] only if no
 * events were parsed from the first. Each lookup is a GET of the page for the code. When that page
 * contains "Details", a follow-up POST to the same address sends back its hidden form fields, with
 * an event target chosen by the page index. Rows of a four-cell table become events with date,
 * time, location and status, and dates may use either of two formats.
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class IndiaPost extends AbstractTrackingProvider {

	/**
	 * getTrackingInfo calls getContent only with index 0 and then 1. The code is appended to the
	 * end of either address.
	 */
	private static final String[] URL = {
			"http://services.ptcmysore.gov.in/Speednettracking/Track.aspx?articlenumber=",
			"http://services.ptcmysore.gov.in/RNetTracking/Track.aspx?RNetNo=" };

	/**
	 * Groups are 1 date, 2 time, 3 location and 4 status text.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>"
					+ "\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	public final TrackingInfo getTrackingInfo(final String trackingCode, final String phone)
			throws ServiceUnavailableException {

		TrackingInfo result;
		int index = 0;
		String html = this.getContent(trackingCode, index);
		if (html != null) {
			result = this.parseStatus(html, trackingCode);
			// An empty event list from the first page triggers a single retry against the second
			// address.
			if (result.getEvents().isEmpty()) {
				index++;
				html = this.getContent(trackingCode, index);
				result = this.parseStatus(html, trackingCode);
			}
		} else {
			result = new TrackingInfo();
		}
		return result;
	}

	/**
	 * Takes the text after the first value= that follows name, up to the next space. The result is
	 * "" when name does not occur at all.
	 */
	private String getInputValue(final String html, final String name) {
		String result;
		final int index = html.indexOf(name);
		if (index < 0) {
			result = "";
		} else {
			String sub = html.substring(index);
			sub = sub.substring(sub.indexOf("value=") + "value=".length());
			result = sub.substring(0, sub.indexOf(" "));
		}
		return result;
	}

	private String getContent(final String code, final int index) throws ServiceUnavailableException {
		try {
			final HttpClient client = this.buildHttpClient();
			String html = this.doFirstRequest(client, code, index);
			// Only a page containing "Details" gets the second POST. Otherwise the cleaned first
			// page is returned as it is. An IOException from either request becomes
			// ServiceUnavailableException.
			if (html.contains("Details")) {
				final PostMethod request = new PostMethod(URL[index] + code);
				try {
					this.setupSecondRequest(code, html, request, index);
					html = this.doSecondRequest(client, request);
				} finally {
					request.releaseConnection();
				}
			}
			return html;
		} catch (final IOException exc) {
			throw new ServiceUnavailableException(exc);
		}
	}

	private void setupSecondRequest(final String trackingCode, final String firstResponse,
			final PostMethod request, final int index) {

		final String viewState = this.getInputValue(firstResponse, "__VIEWSTATE");
		final String eventValidation = this.getInputValue(firstResponse, "__EVENTVALIDATION");
		final String lastFocus = this.getInputValue(firstResponse, "__LASTFOCUS");

		request.setParameter("__EVENTVALIDATION", eventValidation);
		request.setParameter("__VIEWSTATE", viewState);
		// The event target and argument depend on index, so index must match the address the first
		// response came from.
		request.setParameter("__EVENTTARGET", (index == 0) ? "GridView1" : "GridView1$ctl02$LinkButton1");
		request.setParameter("__EVENTARGUMENT", (index == 0) ? "Select$0" : "");
		request.setParameter("__LASTFOCUS", lastFocus);
	}

	private String doFirstRequest(final HttpClient client, final String code, final int index)
			throws IOException, HttpException, UnsupportedEncodingException, ServiceUnavailableException {

		final GetMethod request = new GetMethod(URL[index] + code);
		request.setRequestHeader("User-Agent", USER_AGENT);
		request.setRequestHeader("Referer", this.getReferer());

		String html;
		try {
			final int response = client.executeMethod(request);
			html = this.getResponseBody(request, response);
		} finally {
			request.releaseConnection();
		}
		// The body is cleaned before it is returned, so getContent's test for "Details" runs on
		// cleaned text.
		return this.cleanHtml(html);
	}

	private String doSecondRequest(final HttpClient client, final PostMethod request) throws IOException,
			HttpException, UnsupportedEncodingException, ServiceUnavailableException {

		String htmlresponse;
		try {
			final int response = client.executeMethod(request);
			htmlresponse = this.getResponseBody(request, response);
		} finally {
			request.releaseConnection();
		}
		return this.cleanHtml(htmlresponse);
	}

	@Override
	protected TrackingInfo parseStatus(final String html, final String code) {

		// df1 (slashes) is tried first, and df2 (hyphens) only when df1 throws.
		final DateFormat df1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
		final DateFormat df2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

		final String content = this.cleanHtml(html);
		final Matcher matcher = PATTERN.matcher(content);
		final List<TrackingEvent> list = new ArrayList<TrackingEvent>();

		while (matcher.find()) {
			final String dt = matcher.group(1).trim();
			final String time = matcher.group(2).trim();
			final String loc = matcher.group(3).trim();
			final String sta = matcher.group(4).trim();

			final Status status = this.getStatus(sta);

			Date date = null;
			try {
				final String strDate = dt + " " + time;
				date = df1.parse(strDate);
			} catch (final ParseException exc) {
				try {
					date = df2.parse(dt + " " + time);
				} catch (final ParseException ignore) {
				}
			}
			// A row whose date fits neither format is dropped without any output.
			if (date != null) {
				list.add(new TrackingEvent(status, sta, date, loc));
			}
		}
		// Events keep the page's row order; the list is neither reversed nor sorted.
		return this.toTrackingInfo(list);
	}

	protected Method getRequiredMethod() {
		return Method.GET;
	}

	protected Map<String, String> getPostData(final String code) {
		final Map<String, String> data = new HashMap<String, String>();
		data.put("TextBarcode", code.toUpperCase());
		return data;
	}

	/**
	 * Tests run on lower-cased text. Null gives Novo, "delivered" gives Entregue, "item booked"
	 * gives Postado, and anything else gives Encaminhado. "delivered" wins when both phrases
	 * appear.
	 */
	@Override
	protected Status getStatus(final String statusValue) {
		Status result;

		if (statusValue == null) {
			result = Status.Novo;
		} else {
			final String value = statusValue.toLowerCase();
			if (value.contains("delivered")) {
				result = Status.Entregue;
			} else if (value.contains("item booked")) {
				result = Status.Postado;
			} else {
				result = Status.Encaminhado;
			}
		}
		return result;
	}

	@Override
	public String getMapLocation(final String location) {
		return location;
	}
}
