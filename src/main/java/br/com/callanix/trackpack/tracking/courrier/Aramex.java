/*
 * Scrapes an Aramex results page fetched by GET into events built from three-cell rows of
 * location, date and description. The page is entity-decoded and whitespace-collapsed, and td
 * attributes are stripped so the plain cell pattern can match. Rows that show only a time take the
 * calendar date of the nearest earlier full-dated row, using cBefore as state carried across loop
 * iterations. The list is then reversed for toTrackingInfo.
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
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Aramex extends SingleRequestTrackingProvider {

	private static final String BASE_URL = "http://www.aramex.com/express/track_results_multiple.aspx?ShipmentNumber=";

	private static final Pattern HTML_REGEXP = Pattern.compile(
			"<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	@Override
	public String getMapLocation(final String location) {
		return location;
	}

	@Override
	protected TrackingInfo parseStatus(final String html, final String trackingCode) {

		final DateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.US);
		final DateFormat df2 = new SimpleDateFormat("hh:mm aa", Locale.US);

		// Entities are decoded before matching, so escaped text such as &amp; appears literally in
		// descriptions. The td rewrite turns <td class="x"> into <td>.
		final String s = HTMLEntities.unhtmlentities(html).replaceAll("\\s+", " ").replaceAll("<td[^>]*>", "<td>");
		final Matcher m = HTML_REGEXP.matcher(s);
		final List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		Calendar cBefore = null;
		while (m.find()) {

			final String dateStr = m.group(2).trim();
			String location = m.group(1).trim();
			location = StringUtils.isEmpty(location) ? null : location.trim();
			final String statusDesc = m.group(3).trim();
			final Status status = getStatus(statusDesc);
			Date date;
			try {

				// The format is chosen by length. Time-only text such as 09:15 PM is exactly 8
				// characters, while 03/14/2012 09:15 PM is longer.
				if (dateStr.length() > 8) {
					date = df.parse(dateStr);
					cBefore = Calendar.getInstance();
					cBefore.setTime(date);
				} else {
					// time-only entries take the date of the last full-dated entry
					date = df2.parse(dateStr);
					// With no earlier full date, the value keeps the date that a time-only parse
					// yields, 1 January 1970.
					if (cBefore != null) {
						// For example, 03/14/2012 09:15 PM followed by 10:30 AM gives 14 March
						// 2012, 10:30 AM.
						final Calendar c = Calendar.getInstance();
						c.setTime(date);
						c.set(Calendar.YEAR, cBefore.get(Calendar.YEAR));
						c.set(Calendar.MONTH, cBefore.get(Calendar.MONTH));
						c.set(Calendar.DAY_OF_MONTH, cBefore.get(Calendar.DAY_OF_MONTH));
						date = c.getTime();
					}
				}

				list.add(new TrackingEvent(status, statusDesc, date, location));
			} catch (final ParseException e) {}
		}
		Collections.reverse(list);
		return toTrackingInfo(list);
	}

	@Override
	protected String getUrl(final String trackingCode, final String extra) {
		return BASE_URL + trackingCode.toUpperCase();
	}

	@Override
	protected Status getStatus(final String statusDescription) {
		// Only descriptions containing Shipment Collected by Consignee, compared without regard to
		// case, count as delivered. Other text maps to Encaminhado, and null maps to Novo.
		return statusDescription == null ? Status.Novo : statusDescription.toLowerCase().contains(
				"Shipment Collected by Consignee".toLowerCase()) ? Status.Entregue : Status.Encaminhado;

	}

	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}

}
