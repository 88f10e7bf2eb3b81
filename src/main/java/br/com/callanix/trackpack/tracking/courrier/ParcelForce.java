/*
 * Tracks a parcel by first loading the track-and-trace page, copying its form tokens into a POST
 * back to the same address, and reading the status paragraph from the results block. cleanHtml
 * strips quotes and tag attributes, so PATTERN can match unquoted markup such as id=tnt-results.
 * parseStatus yields at most one event, with no date or location. A reply containing "PLEASE TRY
 * AGAIN LATER" gives an empty TrackingInfo.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

public class ParcelForce extends HomeAndSubmitTrackingProvider {
	private static final String BASE_URL = "http://www.parcelforce.com/track-trace";
	private static final Pattern PATTERN = Pattern.compile(
			"<div id=tnt-results>\\s*<h2>\\s*[^<]+\\s*</h2>\\s*<p>([^<]+)</p>", Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL);

	@Override
	protected Method getRequiredMethod() {
		return Method.POST;
	}

	/**
	 * Finds the first occurrence of name, then returns the text between the next value=" and the
	 * quote after it. For input name="form_id" value="abc", the result is abc. A name absent from
	 * html gives an empty string.
	 */
	private String getInputValue(String html, String name) {
		int index = html.indexOf(name);

		if (index < 0) {
			return "";
		}
		String value = html.substring(index);

		value = value.substring(value.indexOf("value=\"") + "value=\"".length());

		return value.substring(0, value.indexOf("\""));
	}

	@Override
	protected Map<String, String> getPostData(String trackingCode, String extra, String homeResponse) {
		Map<String, String> data = new HashMap<String, String>();
		// Cutting the page at this heading makes the token lookups below search from the tracking
		// form onward, so same-named fields earlier on the page are not picked up. Without the
		// heading, the whole page is searched.
		int index = homeResponse.indexOf("<h2 class=\"title\">Track and Trace</h2>");

		if (index >= 0) {
			homeResponse = homeResponse.substring(index);
		}
		// The code is upper-cased and all whitespace is removed, so "ab 12 cd" is sent as
		// "AB12CD".
		data.put("track_id", trackingCode.toUpperCase().replaceAll("\\s+", ""));
		// These are fixed click coordinates for the form's image submit button, which a browser
		// would send with it.
		data.put("track.x", "16");
		data.put("track.y", "6");
		data.put("form_id", getInputValue(homeResponse, "form_id"));
		data.put("form_build_id", getInputValue(homeResponse, "form_build_id"));
		data.put("tnt_time_token", getInputValue(homeResponse, "tnt_time_token"));

		return data;
	}

	@Override
	protected String cleanHtml(String html) {
		// Entities are decoded first, so a decoded &quot; is removed together with the literal
		// quotes. The tags td, tr and h2 lose their attributes, br tags are dropped, and
		// whitespace runs collapse to one space.
		return HTMLEntities.unhtmlentities(html).replaceAll("(?i)<td[^>]*>", "<td>").replaceAll("(?i)<tr[^>]*>", "<tr>")
				.replaceAll("(?i)<h2[^>]*>", "<h2>").replaceAll("(?i)<br[^>]*>", "").replaceAll("\"", "")
				.replaceAll("\\s+", " ");
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		TrackingInfo result;
		// The check runs on the raw reply, before cleanHtml.
		if (html.contains("PLEASE TRY AGAIN LATER")) {
			result = new TrackingInfo();
		} else {
			html = cleanHtml(html);
			Matcher m = PATTERN.matcher(html);
			List<TrackingEvent> list = new ArrayList<TrackingEvent>();

			// Only the first match is used, so the list holds zero or one event.
			if (m.find()) {
				final String location = null;
				String statusDesc = m.group(1).trim();

				// Decoding a second time resolves doubly encoded entities. For example,
				// "&amp;amp;" becomes "&amp;" in cleanHtml and "&" here.
				statusDesc = HTMLEntities.unhtmlentities(statusDesc);

				final Status status = getStatus(statusDesc);
				Date date = null;
				list.add(new TrackingEvent(status, statusDesc, date, location));
			}
			Collections.reverse(list);

			result = toTrackingInfo(list);
		}

		return result;
	}

	@Override
	protected Status getStatus(String statusDesc) {
		Status status;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			statusDesc = statusDesc.toLowerCase();
			// "collected" is checked before "delivered", so a text holding both is Postado.
			if (statusDesc.contains("collected")) {
				status = Status.Postado;
			} else if (statusDesc.contains("delivered")) {
				status = Status.Entregue;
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

	/**
	 * Sends a POST without parameters to url, following redirects and setting the user agent and
	 * referer headers. The connection is released in finally even when the request throws.
	 * trackingCode is not used.
	 */
	protected String doGetContent(String url, String trackingCode) throws ServiceUnavailableException, IOException {
		HttpClient client = buildHttpClient();
		PostMethod method = new PostMethod(url);

		method.setFollowRedirects(true);
		method.setRequestHeader("User-Agent", USER_AGENT);
		method.setRequestHeader("Referer", getReferer());
		try {
			final int response = client.executeMethod(method);

			return getResponseBody(method, response);
		} finally {
			method.releaseConnection();
		}
	}

	@Override
	protected String getUrl(String trackingCode, String extra, String homeResponse) {
		return BASE_URL;
	}
	
	@Override
	protected String getHomeUrl(String trackingCode, String extra) {
		return BASE_URL;
	}
}
