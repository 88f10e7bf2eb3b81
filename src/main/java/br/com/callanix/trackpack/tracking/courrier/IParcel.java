/*
 * Scrapes a web tracking form that needs two POSTs to the same address. The first POST loads the
 * form, and its hidden state fields and cookies feed a second POST that carries the upper-cased
 * code. The returned HTML is matched row by row against a five-cell table pattern, and each row
 * becomes an event with a status, a date and a location joined from city, state and country.
 * getStatus maps status text to Status by keyword, and any IOException surfaces as
 * ServiceUnavailableException.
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
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class IParcel extends AbstractTrackingProvider {

	private static final String BASE_URL = "http://www.i-parcel.com/secure/track.aspx";

	/**
	 * Groups are 1 status text, 2 date, 3 city, 4 state and 5 country. A row with tags inside any
	 * cell does not match and is skipped.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>"
					+ "\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	public final TrackingInfo getTrackingInfo(final String trackingCode, final String phone)
			throws ServiceUnavailableException {

		TrackingInfo result;
		final String html = this.getContent(trackingCode);
		if (html != null) {
			final List<TrackingEvent> list = this.parseStatus(html, trackingCode).getEvents();
			result = this.toTrackingInfo(list);
		} else {
			result = new TrackingInfo();
		}
		return result;
	}

	/**
	 * Executes the bare first POST and returns its body. The connection is released in finally
	 * even on failure, while the request object can still be handed to setupCookies later.
	 */
	private String doFirstRequest(final HttpClient client, final HttpMethod request)
			throws IOException, HttpException, UnsupportedEncodingException, ServiceUnavailableException {

		request.setRequestHeader("User-Agent", USER_AGENT);
		request.setRequestHeader("Referer", this.getReferer());
		try {
			final int response = client.executeMethod(request);
			return this.getResponseBody(request, response);
		} finally {
			request.releaseConnection();
		}
	}

	/**
	 * Hidden fields missing from the first response are posted as empty strings, because
	 * getInputValue returns "" when the name is absent.
	 */
	private void setupSecondRequest(final String trackingCode, final String firstResponse,
			final PostMethod request, final HttpMethod previousMethod) {

		final String viewState = this.getInputValue(firstResponse, "__VIEWSTATE");
		final String eventTarget = this.getInputValue(firstResponse, "__EVENTTARGET");
		final String eventArgument = this.getInputValue(firstResponse, "__EVENTARGUMENT");
		final String eventValidation = this.getInputValue(firstResponse, "__EVENTVALIDATION");
		final String code = trackingCode.toUpperCase();

		request.setParameter("ctl00_RadMenu1_ClientState", "");
		request.setParameter("ctl00_rr1_ClientState", "");
		request.setParameter("ctl00_MainContent_rg_ClientState", "");
		request.setParameter("ctl00$MainContent$txtEmail", "");
		request.setParameter("ctl00$MainContent$txtTrack", code);
		request.setParameter("ctl00$MainContent$cmdTrack", "Track");
		request.setParameter("__VIEWSTATE", viewState);
		request.setParameter("__EVENTTARGET", eventTarget);
		request.setParameter("__EVENTARGUMENT", eventArgument);
		request.setParameter("__EVENTVALIDATION", eventValidation);
		// The code is sent here twice and once in txtTrack, so "ab123" is posted as "AB123" in all
		// three places.
		request.setParameter("ctl00_MainContent_txtTrack_ClientState", String.format(
				"{\"enabled\":true,\"emptyMessage\":\"Please enter a tracking number\",\"validationText\":\"%s\",\"valueAsString\":\"%s\"}",
				code, code));
		// Takes the already executed first request, so this must run after doFirstRequest.
		this.setupCookies(previousMethod, request);
	}

	@Override
	protected String getReferer() {
		return BASE_URL;
	}

	/**
	 * The order of steps matters: the second POST is built from the first response and runs on the
	 * same HttpClient. The body of the second response is returned uncleaned, and parseStatus does
	 * the cleaning.
	 */
	private String getContent(final String code) throws ServiceUnavailableException {
		try {
			final HttpClient client = this.buildHttpClient();
			final PostMethod firstRequest = new PostMethod(BASE_URL);
			final String firstResponse = this.doFirstRequest(client, firstRequest);
			final PostMethod secondRequest = new PostMethod(BASE_URL);
			secondRequest.setRequestHeader("User-Agent",
					USER_AGENT);
			secondRequest.setRequestHeader("Referer", this.getReferer());
			this.setupSecondRequest(code, firstResponse, secondRequest, firstRequest);
			try {
				final int response = client.executeMethod(secondRequest);
				return this.getResponseBody(secondRequest, response);
			} finally {
				secondRequest.releaseConnection();
			}
		} catch (final IOException exc) {
			throw new ServiceUnavailableException(exc);
		}
	}

	/**
	 * Takes the text between the first value=" after the first occurrence of name and the next
	 * double quote. For example, name="__VIEWSTATE" value="abc" gives abc.
	 */
	private String getInputValue(final String html, final String name) {
		String result;
		final int index = html.indexOf(name);
		if (index >= 0) {
			String sub = html.substring(index);
			sub = sub.substring(sub.indexOf("value=\"") + "value=\"".length());
			result = sub.substring(0, sub.indexOf("\""));
		} else {
			result = "";
		}
		return result;
	}

	@Override
	protected TrackingInfo parseStatus(final String html, final String code) {

		final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

		final String content = this.cleanHtml(html);
		final Matcher matcher = PATTERN.matcher(content);
		final List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		Status status;
		String statusValue;
		Date date;

		while (matcher.find()) {
			String strDate = matcher.group(2).trim();
			// Skips the header row, whose date cell is the literal DATE; the comparison is
			// case-sensitive.
			if ("DATE".equals(strDate)) {
				continue;
			}

			final String city = matcher.group(3).trim();
			final String state = matcher.group(4).trim();
			final String country = matcher.group(5).trim();
			// Non-empty parts are joined with ", " in city, state, country order. City Miami, an
			// empty state and country US give "Miami, US", and three empty cells give null.
			String strLocation = "";
			if (!StringUtils.isEmpty(city)) {
				strLocation = city;
			}
			if (!StringUtils.isEmpty(state)) {
				if (StringUtils.isEmpty(strLocation)) {
					strLocation = state;
				} else {
					strLocation += ", " + state;
				}
			}
			if (!StringUtils.isEmpty(country)) {
				if (StringUtils.isEmpty(strLocation)) {
					strLocation = country;
				} else {
					strLocation += ", " + country;
				}
			}
			if (StringUtils.isEmpty(strLocation)) {
				strLocation = null;
			}

			statusValue = matcher.group(1).trim();
			status = this.getStatus(statusValue);
			try {
				// Turns the ISO form yyyy-MM-ddTHH:mm:ss into the space-separated form the
				// formatter expects.
				strDate = strDate.replace("T", " ");
				date = df.parse(strDate);
				list.add(new TrackingEvent(status, statusValue, date, strLocation));
			} catch (final ParseException exc) {
				exc.printStackTrace();
			}
		}
		// After reversing, the last table row becomes the first event.
		Collections.reverse(list);
		return this.toTrackingInfo(list);
	}

	/**
	 * Tests run in order on lower-cased text. Null gives Novo, "delivered" gives Entregue, any of
	 * the three intake phrases gives Postado, and anything else gives Encaminhado.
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
			} else if (value.contains("shipment is destined for a country")
					|| value.contains("received electronically") || value.contains("received at i-parcel")) {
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
