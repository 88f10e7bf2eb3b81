/*
 * Supplies the site-specific parts of a home-then-submit tracking flow: the home address, the
 * status address, POST as the method, and form fields that carry the upper-cased code. parseStatus
 * reads eight-cell table rows, taking the date from cell 2, the location from cell 4 and the
 * status text from cell 6. It sorts the events by their natural order before wrapping them into a
 * TrackingInfo.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IndianCourier extends HomeAndSubmitTrackingProvider {

	private static final String BASE_URL = "http://www.indiancourier.com/status.php";
	/**
	 * Only rows of exactly eight plain-text cells match. Groups 1, 3, 5, 7 and 8 are not read.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	protected AbstractTrackingProvider.Method getRequiredMethod() {
		return AbstractTrackingProvider.Method.POST;
	}

	@Override
	protected Map<String, String> getPostData(final String trackingCode, final String phone,
			final String homeHtml) {
		final Map<String, String> result = new HashMap<String, String>();
		result.put("txtConNumber", trackingCode.toUpperCase());
		result.put("btnStatus", "Track");
		return result;
	}

	@Override
	protected TrackingInfo parseStatus(final String html, final String trackingCode) {

		// Locale.US makes the month abbreviation and the AM/PM marker parse in English whatever
		// the default locale is.
		final DateFormat df = new SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.US);

		final String content = this.cleanHtml(html);
		final List<TrackingEvent> trkList = new ArrayList<TrackingEvent>();
		final Matcher matcher = PATTERN.matcher(content);
		while (matcher.find()) {
			String strDate = matcher.group(2).trim();
			// Skips the header row, whose date cell is exactly Date.
			if ("Date".equals(strDate)) {
				continue;
			}

			String loc = matcher.group(4);
			if (StringUtils.isEmpty(loc)) {
				loc = null;
			} else {
				loc = loc.trim();
			}
			final String sta = matcher.group(6).trim();

			final Status status = this.getStatus(sta);
			try {
				// A row whose date fails to parse is dropped after its stack trace is printed.
				final Date date = df.parse(strDate);
				trkList.add(new TrackingEvent(status, sta, date, loc));
			} catch (final ParseException exc) {
				exc.printStackTrace();
			}
		}
		// The final order comes from TrackingEvent's compareTo, not from the order of rows on the
		// page.
		Collections.sort(trkList);
		return this.toTrackingInfo(trkList);
	}

	/**
	 * Null gives Novo, text containing "delivered" in any case gives Entregue, and everything else
	 * gives Encaminhado, so no event here is ever marked Postado.
	 */
	@Override
	protected Status getStatus(final String statusValue) {
		return (statusValue == null) ? Status.Novo
				: (statusValue.toLowerCase().contains("delivered") ? Status.Entregue : Status.Encaminhado);
	}

	@Override
	protected String getUrl(final String trackingCode, final String phone, final String homeHtml) {
		return BASE_URL;
	}

	@Override
	public String getMapLocation(final String location) {
		return location;
	}

	@Override
	protected String getHomeUrl(final String trackingCode, final String phone) {
		return "http://www.indiancourier.com";
	}

}
