/*
 * Tracks Ukraine Post items with a GET to a search servlet using the upper-cased code, cleans the
 * returned HTML and reads at most one event. A personal-delivery sentence is tried first for a
 * dated event; otherwise the centred result div supplies an undated description. Items reported as
 * not registered give an empty list.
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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UkrainePost extends SingleRequestTrackingProvider {

	private static final String BASE_URL = "http://80.91.187.254:8080/servlet/SMCSearch2?lang=en&barcode=";

	private static final Pattern PATTERN = Pattern
			.compile(
					"<div style=text-align:center;padding:10px;>\\s*([^<]+)\\s*</div>",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern PATTERN1 = Pattern
			.compile(
					"The item number (.+) is delivered to addressee personally on (.+) by postal facility ([^.]+)\\.",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}

	@Override
	protected String getReferer() {
		return BASE_URL;
	}

	/**
	 * Entities are decoded first, so a decoded no-break space survives until the final replace
	 * turns it into a plain space. Double quotes are removed, which is why PATTERN expects the
	 * div's style attribute without quotes.
	 */
	@Override
	protected String cleanHtml(String html) {
		return HTMLEntities.unhtmlentities(html)
				.replaceAll("(?i)<font[^>]*>", "").replaceAll("(?i)</font>", "")
				.replaceAll("(?i)<br[^>]*>", " ")
				.replaceAll("(?i)</?[pbiu]>", "")
				.replaceAll("(?i)</?a[^>]*>", "").replaceAll("\"", "")
				.replaceAll("\\s+", " ")
				.replaceAll("(?i)<!--[^-]*-->", "")
				.replaceAll("(?i)</?img[^>]*/?>", "").replace('\u00a0', ' ');
	}

	@Override
	protected TrackingInfo parseStatus(final String html,
			final String trackingCode) {
		final DateFormat df = new SimpleDateFormat("dd.MM.yyyy", Locale.US);

		final String s = cleanHtml(html);

		final List<TrackingEvent> list = new ArrayList<TrackingEvent>();

		// Group 2 is the date in day.month.year form, and group 3 is the facility up to the first
		// period; the whole sentence is kept as the description. A date that does not parse leaves
		// the list empty, so the div fallback runs.
		Matcher m = PATTERN1.matcher(s);
		if (m.find()) {
			final String datetime = m.group(2).trim();
			String location = m.group(3);
			if (StringUtils.isEmpty(location)) {
				location = null;
			} else {
				location = location.trim();
			}
			final String statusDesc = m.group(0).trim();
			if (!statusDesc
					.contains("is not available since it is not registered in the system.")) {
				final Status status = getStatus(statusDesc);
				try {
					final Date d = df.parse(datetime);
					list.add(new TrackingEvent(status, statusDesc, d, location));
				} catch (final ParseException e) {
				}
			}
		}
		if (list.isEmpty()) {

			// The fallback event has no date or location; an empty or not-registered text adds
			// nothing.
			m = PATTERN.matcher(s);
			if (m.find()) {
				String statusDesc = m.group(1);

				if (!StringUtils.isEmpty(statusDesc)) {
					statusDesc = statusDesc.trim();
					if (!statusDesc
							.contains("is not available since it is not registered in the system.")) {
						final Status status = getStatus(statusDesc);
						list.add(new TrackingEvent(status, statusDesc, null,
								null));
					}
				}
			}
		}
		return toTrackingInfo(list);
	}

	/**
	 * Null gives Novo, any text containing 'delivered' gives Entregue, and everything else gives
	 * Encaminhado.
	 */
	@Override
	protected Status getStatus(final String statusDesc) {
		return statusDesc == null ? Status.Novo
				: (statusDesc.toLowerCase().contains("delivered") ? Status.Entregue
						: Status.Encaminhado);
	}

	@Override
	protected String getUrl(final String trackingCode, final String extra) {
		final String url = BASE_URL + trackingCode.toUpperCase();
		return url;
	}

	@Override
	public String getMapLocation(final String location) {
		return location;
	}

}
