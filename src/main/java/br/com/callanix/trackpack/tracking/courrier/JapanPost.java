/*
 * Tracks Japan Post items, doing its own HTTP fetching instead of a single request.
 * getTrackingInfo queries each search kind from 4 down to 0 and returns the first result that
 * yields events, or an empty TrackingInfo after five empty pages. Each fetch goes through
 * getContent and doGetContent, which clean the HTML. parseStatus reads five-cell rows, parses
 * yearless dates and assigns them a year.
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
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;

public class JapanPost extends AbstractTrackingProvider {

	/**
	 * The "$kind" marker is replaced by a single digit, giving searchKind values S004 through
	 * S000, and the tracking code is appended.
	 */
	private static final String BASE_URL = "http://tracking.post.japanpost.jp/service/singleSearch.do?searchKind=S00$kind&locale=en&x=14&y=16&reqCodeNo1=";

	private static final Pattern HTML_REGEXP = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	public String getMapLocation(final String location) {
		return location;
	}

	@Override
	protected String cleanHtml(final String html) {
		// Whitespace is collapsed first, so the tag replacements see single-line markup. Only
		// lower-case tr and td and upper-case BR are matched. Anchors, forms and inputs are
		// removed so that cell text holds no nested tags.
		return HTMLEntities.unhtmlentities(html)
				.replaceAll("\\s+", " ")
				.replaceAll("<tr[^>]*>", "<tr>")
				.replaceAll("<td[^>]*>", "<td>")
				.replaceAll("<BR[^>]*>", " ")
				.replaceAll("<a[^>]*>", "")
				.replaceAll("</a>", "")
				.replaceAll("<form[^>]*>", "")
				.replaceAll("</form>", "")
				.replaceAll("<input[^>]*>", "")
				;
	}

	private String doGetContent(final String code, final int kind) throws IOException,
	HttpException, UnsupportedEncodingException, ServiceUnavailableException {
		// Each call builds a fresh GetMethod for one search kind.
		final GetMethod get = new GetMethod(BASE_URL.replace("$kind", String.valueOf(kind)) + code);

		get.setRequestHeader("User-Agent", USER_AGENT);
		get.setRequestHeader("Referer", getReferer());

		final String firstResponse;
		try {
			final HttpClient client = buildHttpClient();
			final int response = client.executeMethod(get);
			firstResponse = getResponseBody(get, response);

		} finally {
			// Release current connection to the connection pool once you are done
			get.releaseConnection();
		}
		// The page is returned already cleaned, and parseStatus cleans it again.
		return cleanHtml(firstResponse);
	}

	private String getContent(final String trackingCode, final int kind) throws ServiceUnavailableException {
		try {
			// An HttpException is an IOException, so every network failure surfaces as
			// ServiceUnavailableException.
			return doGetContent(trackingCode, kind);
		} catch (final IOException e) {
			throw new ServiceUnavailableException(e);
		}
	}

	@Override
	public final TrackingInfo getTrackingInfo(final String trackingCode, final String extraInfo) throws ServiceUnavailableException {
		TrackingInfo info;

		// Every kind is tried in turn, so a code known to none of them costs five requests.
		for (int kind = 4; kind >= 0; kind--) {
			final String html = getContent(trackingCode, kind);

			info = parseStatus(html, trackingCode);
			if (!info.getEvents().isEmpty()) {
				return info;
			}
		}

		info = new TrackingInfo();
		return info;
	}

	@Override
	protected TrackingInfo parseStatus(final String html, final String trackingCode) {
		final DateFormat df1 = new SimpleDateFormat("MMM dd HH:mm", Locale.ENGLISH);
		final DateFormat df2 = new SimpleDateFormat("MMM dd", Locale.ENGLISH);

		final String s = cleanHtml(html);
		final List<TrackingEvent> list = new ArrayList<>();

		final Matcher m = HTML_REGEXP.matcher(s);
		while (m.find()) {
			// Group 1 is the date, group 2 the description and group 5 the location. Groups 3 and
			// 4 are not read.
			final String dateStr = m.group(1).trim();
			String location = m.group(5).trim();
			if (StringUtils.isEmpty(location)) {
				location = null;
			}
			final String statusDesc = m.group(2).trim();

			final Status status = getStatus(statusDesc);

			Date date;
			try {
				// A date with a time is tried first and a bare month and day second. Rows matching
				// neither format, such as headers, are skipped silently.
				date = df1.parse(dateStr);
			} catch (final ParseException e) {
				try {
					date = df2.parse(dateStr);
				} catch (final ParseException e1) {
					continue;
				}
			}

			// The current year is read before setTime replaces the calendar's time.
			final Calendar c = Calendar.getInstance();
			final int anoHoje = c.get(Calendar.YEAR);
			c.setTime(date);

			// ano nao foi definido
			if (c.get(Calendar.YEAR) == 1970) {
				// entao set ano atual
				c.set(Calendar.YEAR, anoHoje);
				// uma data no futuro é do ano anterior
				if (c.getTime().after(new Date())) {
					// For example, an event read in January that parses into December of the
					// current year lies in the future, so it moves back one year.
					c.add(Calendar.YEAR, -1);
				}
				date = c.getTime();
			}

			// Events are kept in page order with no sorting.
			list.add(new TrackingEvent(status, statusDesc, date, location));
		}

		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(final String statusDescription) {
		Status status;
		if (statusDescription == null) {
			status = Status.Novo;
		} else {

			final String s = statusDescription.toLowerCase();
			// "posting" is tested before "final delivery", so a text holding both counts as
			// posted.
			status = (s.contains("posting")) ? Status.Postado : (s
					.contains("final delivery")) ? Status.Entregue : Status.Encaminhado;
		}

		return status;
	}
}
