/*
 * Tracks Israel Post items with one GET request to the fixed query URL plus the tracking code.
 * parseStatus normalises the page, reads a description and a dd/MM/yyyy date from each matching
 * div block, maps the description to a Status, and passes the deduplicated list to toTrackingInfo
 * in reverse page order. Events never carry a location.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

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

public class IsraelPost extends SingleRequestTrackingProvider {

	private static final String URL = "http://www.israelpost.co.il/itemtrace.nsf/trackandtrace?OpenAgent&lang=EN&location=&itemcode=";
	/**
	 * Group 1 is the text between the closing h3 and " on ", and group 2 is the date. It only
	 * matches once parseStatus has stripped the attributes from div tags.
	 */
	private static final Pattern PATTERN = Pattern.compile("<div>\\s*<h3>[^<]*</h3>([^<]*) on (\\d\\d/\\d\\d/\\d\\d\\d\\d)[^<]*</div>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

	@Override
	protected Status getStatus(final String statusDesc) {
		// Any description containing "received" in any case counts as posted, and all other text
		// counts as forwarded, so this provider never reports delivery.
		return statusDesc == null ? Status.Novo : statusDesc.toLowerCase().contains("received") ? Status.Postado : Status.Encaminhado;
	}

	@Override
	public String getMapLocation(final String location) {
		return location;
	}

	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}

	@Override
	protected TrackingInfo parseStatus(final String html, final String trackingCode) {

		final DateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

		// Entities are decoded and comments with no hyphen in their body are dropped. td, tr and
		// div opening tags then lose their attributes, and whitespace runs become single spaces,
		// so PATTERN sees a plain "<div> <h3>".
		final String s = HTMLEntities.unhtmlentities(html)
				.replaceAll("<!--[^-]*-->", "")
				.replaceAll("(?i)<td[^>]*>", "<td>")
				.replaceAll("(?i)<tr[^>]*>", "<tr>")
				.replaceAll("(?i)<div[^>]*>", "<div>")
				.replaceAll("\\s+", " ");

		final Matcher m = PATTERN.matcher(s);
		final List<TrackingEvent> list = new ArrayList<>();
		while (m.find()) {
			final String location = null;
			final String dateStr = m.group(2).trim();
			final String statusDesc = m.group(1).trim();
			final Status status = getStatus(statusDesc);

			try {
				final Date date = df.parse(dateStr);
				final TrackingEvent e = new TrackingEvent(status, statusDesc, date, location);
				// Uses TrackingEvent equality, so a block repeated on the page is kept once. A
				// date that fails to parse is printed and its block skipped.
				if (!list.contains(e)) {
					list.add(e);
				}
			} catch (final ParseException e) {
				e.printStackTrace();
			}
		}

		// The block shown first on the page becomes the last event handed on.
		Collections.reverse(list);

		return toTrackingInfo(list);
	}

	@Override
	protected String getUrl(final String trackingCode, final String extra) {
		return URL + trackingCode;
	}

}
