/*
 * Tracks USPS items by fetching the Track & Confirm page for one code, rejecting known outage
 * pages, and turning the page text into dated tracking events. parseStatus first normalises the
 * HTML and then reads seven-cell table rows. If no row gives an event, it tries the 'not
 * available' notice. If that is also absent, it reads the summary span, whose sentence is matched
 * against the offline patterns to recover a date and location. Every description, from any path,
 * is mapped to a Status by getStatus, and the events are sorted before toTrackingInfo wraps them.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

import java.io.IOException;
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

public class USPS extends SingleRequestTrackingProvider {

	private static final String BASE_URL = "https://tools.usps.com/go/TrackConfirmAction?qtc_tLabels1=";

	private static final String DELIVERY_STATUS_INFORMATION_NOT_AVAILABLE = "Delivery status information is not available for your item via this web site. A return receipt after mailing may be available through your local Post Office.";
	
	/**
	 * Matches one history row after parseStatus has stripped attributes from tr and td. Cells then
	 * hold no tags, so each [^<]* group is a whole cell. Only groups 4, 5 and 6 are read, as
	 * description, date-time and location.
	 */
	private static final Pattern PATTERN = Pattern
			.compile(
					"<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Summary sentence used when no history row gave an event; group 1 is its text.
	 */
	private static final Pattern PATTERN2 = Pattern
			.compile(
					"<span id=\"summary\">\\s*([^<]+)\\s*</span>",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * In each offline pattern, group 1 holds the text before ' on ', group 2 the date and group 3
	 * the location, so parseStatus reads every pattern in OFFLINE_PATTERNS the same way.
	 */
	private static final Pattern OFFLINE_DELIVERED_PATTERN = Pattern
			.compile(
					"Your item was delivered at (.+) on (.+) in ([^.]+)\\.(.*)Additional information for this item is stored in files offline\\.",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * The empty group () keeps the numbering, so group 3 exists and is empty, and parseStatus
	 * turns it into a null location.
	 */
	private static final Pattern OFFLINE_DELIVERED_PATTERN2 = Pattern
			.compile(
					"Your item was delivered at (.+) on (.+)(). Additional information for this item is stored in files offline\\.",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern OFFLINE_ACCEPTED_PATTERN = Pattern
			.compile(
					"Your item was accepted at (.+) on (.+) in ([^.]+)\\.(.*) No further information is available for this item\\. Additional information for this item is stored in files offline\\.",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern OFFLINE_PICKEDUP_PATTERN = Pattern
			.compile(
					"Your shipment was accepted/picked up at (.+) on (.+) in ([^.]+)\\.(.*) (No further information is available for this item\\. )?Additional information for this item is stored in files offline\\.",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern OFFLINE_NOTIFIED_PATTERN = Pattern
			.compile(
					"The U\\.S\\. Postal Service was electronically notified by the shipper(.*) on (.+) to(.*) expect your package for mailing\\.",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * The processed patterns use a different layout: group 1 is the facility, group 2 the date and
	 * group 3 the time.
	 */
	private static final Pattern OFFLINE_PROCESSED_PATTERN = Pattern
			.compile(
					"Your item was processed through our (.+) facility on (.+) at (.+). No further information is available for this item. Additional information for this item is stored in files offline.",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern OFFLINE_PROCESSED_PATTERN2 = Pattern
			.compile(
					"Your item was processed through a( )facility on (.+) at (.+). The item is currently in transit to the destination. Additional information for this item is stored in files offline.",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Tried in this order, and the first match wins, so the delivered sentence with a place is
	 * tried before the one without.
	 */
	private static final Pattern OFFLINE_PATTERNS[] = { OFFLINE_DELIVERED_PATTERN,
			OFFLINE_DELIVERED_PATTERN2, OFFLINE_ACCEPTED_PATTERN,
			OFFLINE_PICKEDUP_PATTERN, OFFLINE_NOTIFIED_PATTERN };

	private static final Pattern OFFLINE_PROCESSED_PATTERNS[] = {
			OFFLINE_PROCESSED_PATTERN, OFFLINE_PROCESSED_PATTERN2 };

	/**
	 * Checks run in order, so a text matching several phrases takes the first. 'Accepted at USPS
	 * Origin Sort Facility' is Postado although it contains 'facility', and a text with both
	 * 'processed' and 'delivered' is Encaminhado. Null gives Novo, and any unmatched text gives
	 * Encaminhado.
	 */
	@Override
	protected Status getStatus(String statusDesc) {
		Status status;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			String s = statusDesc.toLowerCase();
			if (s.contains("acceptance")
					|| s.contains("your item was accepted")
					|| s.contains("electronic shipping info received")
					|| s.contains("to expect your package for mailing")
					|| s.contains("picked up")
					|| s.contains("accepted at usps origin sort facility")) {
				status = Status.Postado;
			} else if (s.contains("facility") || s.contains("processed")
					|| s.contains("dispatch") || s.contains("shipment accepted")) {
				status = Status.Encaminhado;
			} else if (s.contains("delivered")) {
				status = Status.Entregue;
			} else {
				status = Status.Encaminhado;
			}
		}

		return status;
	}

	/**
	 * The code is appended as given, with no encoding or case change.
	 */
	@Override
	protected String getUrl(String trackingCode, String extra) {
		return BASE_URL + trackingCode;
	}

	/**
	 * Outage pages come back as ordinary HTML, so the two known messages are turned into
	 * ServiceUnavailableException here, before parseStatus would read them and find no events.
	 */
	@Override
	protected String doGetContent(String url, String trackingCode, String extra)
			throws ServiceUnavailableException, IOException,
			ServiceUnavailableException {
		final String html = super.doGetContent(url, trackingCode, extra);
		if (html.contains("Track & Confirm is temporarily unavailable.")) {
			throw new ServiceUnavailableException(
					"Track & Confirm is temporarily unavailable.");
		}
		if (html.contains("Sorry, the tracking system is having technical difficulties. Please try your search again later.")) {
			throw new ServiceUnavailableException(
					"Sorry, the tracking system is having technical difficulties. Please try your search again later.");
		}
		return html;
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		// df1 reads month name, day, year and comma, then a 12-hour time; df2 reads the date
		// alone; df3 is df1 without the comma and is used for the offline sentences, built as
		// date, space, time.
		final DateFormat df1 = new SimpleDateFormat("MMMM dd, yyyy, h:mm a",
				Locale.US);
		final DateFormat df2 = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
		final DateFormat df3 = new SimpleDateFormat("MMMM dd, yyyy h:mm a",
				Locale.US);

		// Attributes are dropped from tr and td and inline tags are removed so PATTERN can match
		// bare cells; entities are decoded only after all the tag replacements.
		html = HTMLEntities
				.unhtmlentities(html.replaceAll("(?i)<tr[^>]*>", "<tr>")
						.replaceAll("(?i)<td[^>]*>", "<td>")
						.replaceAll("(?i)<img[^>]*>", "")
						.replaceAll("(?i)</?div[^>]*>", "")
						.replaceAll("(?i)</?a[^>]*>", "")
						.replaceAll("(?i)</?input[^>]*>", "")
						.replaceAll("(?i)<p[^>]*>", "")
						.replaceAll("(?i)</p>", "")
						.replaceAll("(?i)<sup[^>]*>", "")
						.replaceAll("(?i)</sup>", "")
						.replaceAll("(?i)<label[^>]*>", "")
						.replaceAll("(?i)</label>", "")
						.replaceAll("(?i)<b[^>]*>", "")
						.replaceAll("(?i)</b>", "").replaceAll("(?i)<i[^>]*>",
								"").replaceAll("(?i)</i>", "")
						.replaceAll("(?i)<br>", ""));

		// Collapsing whitespace lets the literal sentences in the constant and patterns match,
		// since each expects single spaces.
		html = html.replaceAll("\\s+", " ");
		Matcher m;
		final List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		m = PATTERN.matcher(html);
		while (m.find()) {
			final String datetime = m.group(5).trim();
			String location = m.group(6).trim();
			if (StringUtils.isEmpty(location)) {
				location = null;
			}
			final String statusDesc = m.group(4).trim();
			final Status status = getStatus(statusDesc);
			Date d;
			try {
				// df1 needs the time part, so a cell holding only the date fails it and is read by
				// df2 as midnight of that day. A row that neither format reads is dropped, not
				// kept undated.
				d = df1.parse(datetime);
				list.add(new TrackingEvent(status, statusDesc, d, location));
			} catch (final ParseException e) {
				try {
					d = df2.parse(datetime);
					list.add(new TrackingEvent(status, statusDesc, d, location));
				} catch (final ParseException e1) {
				}
			}
		}
		// Checked only when no row parsed. The event has status NaoDisponivel, the words ' via
		// this web site' removed from its text, and no date or location.
		if (list.isEmpty()) {
			if (html.contains(DELIVERY_STATUS_INFORMATION_NOT_AVAILABLE)) {
				list.add(new TrackingEvent(Status.NaoDisponivel,
						DELIVERY_STATUS_INFORMATION_NOT_AVAILABLE.replace(
								" via this web site", ""), null, null));
			}
		}
		if (list.isEmpty()) {
			// fall back to the summary text of items whose details are stored offline
			m = PATTERN2.matcher(html);
			if (m.find()) {
				final String statusDesc = m.group(1).trim();
				// A summary containing 'sorry' yields no event, so the list stays empty.
				if (statusDesc.toLowerCase().contains("sorry")) {
					// something is wrong
				} else {
					// The status comes from the whole summary sentence, not from which pattern
					// matched.
					final Status status = getStatus(statusDesc);
					String location = null;
					Date d = null;
					for (final Pattern p : OFFLINE_PATTERNS) {
						m = p.matcher(statusDesc);
						if (m.find()) {
							location = m.group(3);
							if (StringUtils.isEmpty(location)) {
								location = null;
							}

							// For example, 'delivered at 10:15 am on <date> in <place>.' gives df3
							// the string '<date> 10:15 am'. If that fails, df2 keeps the date
							// alone.
							try {
								d = df3.parse(m.group(2) + " " + m.group(1));
							} catch (final ParseException e) {
								try {
									d = df2.parse(m.group(2));
								} catch (final ParseException e1) {
								}
							}
							// Stops at the first pattern that matched even if its date did not
							// parse; d then stays null, so the processed patterns below are still
							// tried.
							break;
						}
					}
					// Runs when no offline pattern matched or none gave a date. A match here
					// replaces any location set above.
					if (d == null) {
						for (final Pattern p : OFFLINE_PROCESSED_PATTERNS) {
							m = p.matcher(statusDesc);
							if (m.find()) {
								location = m.group(1);
								if (StringUtils.isEmpty(location)) {
									location = null;
								}

								try {
									d = df3.parse(m.group(2) + " "
											+ m.group(3));
								} catch (final ParseException e) {
									try {
										d = df2.parse(m.group(2));
									} catch (final ParseException e1) {
									}
								}
								break;
							}
						}

					}
					TrackingEvent event;
					// The event is added even when no pattern matched, with a null date and
					// location and the summary as its description.
					event = new TrackingEvent(status, statusDesc, d,
							(location == null ? null : location.trim()));
					list.add(event);
				}
			}
		}

		// Orders the events by TrackingEvent's own ordering before they are wrapped.
		Collections.sort(list);
		return toTrackingInfo(list);
	}

	/**
	 * Returns the location text unchanged.
	 */
	@Override
	public String getMapLocation(String location) {
		return location;
	}

}
