/*
 * Scrapes a Japanese tracking page. cleanHtml reduces the markup to bare two-cell rows, and
 * parseStatus reads them as label/value pairs, taking the detail row's value as a history string.
 * parseDetails turns each arrow-separated entry into a TrackingEvent with an optional date and
 * time. getStatus matches fixed Japanese phrases, and events never carry a location.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SagawaExpress extends SingleRequestTrackingProvider {

	private static final String BASE_URL = "http://k2k.sagawa-exp.co.jp/p/web/okurijosearch.do?okurijoNo=";
	private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Date and time are both optional, so any non-empty text matches. For example, "2012年3月5日
	 * 14:30 text" yields the date, "14:30" and "text".
	 */
	private static final Pattern DATE_TIME_PATTERN = Pattern.compile("(\\d+年\\d+月\\d+日)?\\s*(\\d+:\\d+)?\\s*(.+)");

	@Override
	protected String getEncoding() {
		return "UTF-8";
	}

	@Override
	protected String cleanHtml(String html) {

		String s = html;
		// Entities are decoded first so &nbsp; becomes U+00A0, which is handled further down.
		s = HTMLEntities.unhtmlentities(s);

		// Remove the attributes of table, tr, td and span tags
		s = s.replaceAll("(?i)<table[^>]*>", "<table>");
		s = s.replaceAll("(?i)<td[^>]*>", "<td>");
		s = s.replaceAll("(?i)<tr[^>]*>", "<tr>");
		s = s.replaceAll("(?i)<span[^>]*>", "<span>");

		// Removes all font and div tags from the input
		s = s.replaceAll("(?i)<font[^>]*>", "");
		s = s.replaceAll("(?i)</font>", "");
		s = s.replaceAll("(?i)<div[^>]*>", "");
		s = s.replaceAll("(?i)</div>", "");

		// Replace break lines with white spaces
		s = s.replaceAll("(?i)<br[^>]*>", " ");

		// Removes all HTML markup that has no attributes, like
		// <p>...</p> or <b>...</b>
		s = s.replaceAll("(?i)</?[pbi]>", "");

		// Removes link tags
		s = s.replaceAll("(?i)</?a[^>]*>", "");

		// Removes quotes
		s = s.replaceAll("\"", "");
		
		// Removing HTML comments
		s = s.replaceAll("(?i)<!--[^-]*-->", "");
		
		// Replace img
		s = s.replaceAll("(?i)</?img[^>]*/?>", "");
		// Java's \s and String.trim do not treat U+00A0 as a space, so this lets the trims and the
		// \s* around ↑ and the date handle it.
		s = s.replace('\u00A0', ' ');
		// The ↑ separator is kept because parseStatus splits the history on it; only ⇒ is dropped.
		s = s.replace("⇒", "");

		return s;
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {

		String s = cleanHtml(html);

		Matcher m = PATTERN.matcher(s);

		List<TrackingEvent> list = new ArrayList<TrackingEvent>();

		Map<String, String> data = new HashMap<String, String>();

		while (m.find()) {
			String key = m.group(1).trim();
			String value = m.group(2).trim();
			// A later row with the same label replaces an earlier one.
			data.put(key, value);
		}

		String history = data.get("詳細表示");
		// With no detail row, or an empty one, the result is built from the empty list.
		if (StringUtils.isEmpty(history)) {
			return toTrackingInfo(list);
		} else {

			// Tokenize the history string
			String[] items = history.split("\\s*↑\\s*");

			// Process each event string
			for (String item : items) {
				// A leading ↑ yields an empty first item, which parseDetails turns into an event
				// with empty text and no date.
				TrackingEvent details = parseDetails(item);
				list.add(details);
			}

			// The events end up in the opposite order to the entries in the history text.
			Collections.reverse(list);

			return toTrackingInfo(list);

		}

	}

	private TrackingEvent parseDetails(String s) {

		Matcher m = DATE_TIME_PATTERN.matcher(s);
		if (m.find()) {

			String location = null;
			String datestr = m.group(1);
			String timestr = m.group(2);
			Date date = null;
			// A time without a date is ignored and the event gets a null date. SimpleDateFormat
			// accepts "3" for MM, so single-digit months and days parse.
			if (datestr != null) {
				try {
					if (timestr != null) {
						DateFormat fmt = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
						date = fmt.parse(datestr + " " + timestr);
					} else {
						DateFormat fmt = new SimpleDateFormat("yyyy年MM月dd日");
						date = fmt.parse(datestr);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			// Status is judged on the whole entry text, not just the description group.
			Status status = getStatus(s);

			return new TrackingEvent(status, m.group(3), date, location);

		} else {
			// Only reached for empty input, since the pattern matches any other text.
			return new TrackingEvent(Status.Encaminhado, s, null, null);
		}

	}

	@Override
	protected Status getStatus(String statusDesc) {

		Status status = null;

		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			// Delivery is checked before receipt, so text holding both phrases counts as
			// delivered.
			if (statusDesc.contains("配達は終了致しました。")) {
				status = Status.Entregue;
			} else if (statusDesc.contains("お荷物をお預り致しました。")) {
				status = Status.Postado;
			} else {
				status = Status.Encaminhado;
			}
		}

		return status;

	}

	@Override
	protected String getUrl(String trackingCode, String extra) {
		String url = BASE_URL + trackingCode.toUpperCase();
		return url;
	}

	@Override
	public String getMapLocation(String location) {
		return location;
	}

}
