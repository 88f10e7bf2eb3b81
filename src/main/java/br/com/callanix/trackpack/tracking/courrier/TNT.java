/*
 * Tracks a consignment by POSTing the stripped, upper-cased code to a fixed tracker URL. It reads
 * four-cell table rows of date, time, location and status into events, then reverses them from
 * page order.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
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

public class TNT extends SingleRequestTrackingProvider {

	private static final String BASE_URL = "http://www.tnt.com/webtracker/tracking.do";

	/**
	 * The first two cells allow spaces around their text; all four groups are captured as they
	 * stand and trimmed later.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"<tr>\\s*" +
			"<td>\\s*([^<]*)\\s*</td>\\s*" +
			"<td>\\s*([^<]*)\\s*</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	protected AbstractTrackingProvider.Method getRequiredMethod() {
		return AbstractTrackingProvider.Method.POST;
	}

	@Override
	protected Map<String, String> getPostData(String trackingCode, String trackingNumberKeyRef) {
		// \W removes every character other than a letter, digit or underscore, so "gd 123-456"
		// becomes "GD123456" after upper-casing.
		final String s = trackingCode.replaceAll("\\W", "");
		final Map<String, String> params = new HashMap<String, String>();
		params.put("cons", s.toUpperCase());
		final String searchType = "CON";
		params.put("searchType", searchType);
		return params;
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		// Locale.US makes MMM read English month abbreviations, for example "24 Sep 2011" followed
		// by "15:43:00".
		DateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);

		String s = cleanHtml(html);

		Matcher m = PATTERN.matcher(s);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();

		while (m.find()) {
			String datestr = m.group(1).trim();

			// The header row, whose first cell is "Date", is skipped.
			if ("Date".equals(datestr)) {
				continue;
			}

			String timestr = m.group(2).trim();
			String location = m.group(3);

			// A location that StringUtils.isEmpty reports as empty becomes null; otherwise it is
			// trimmed.
			if (StringUtils.isEmpty(location)) {
				location = null;
			} else {
				location = location.trim();
			}

			String statusDesc = m.group(4).trim();

			Status status = getStatus(statusDesc);

			try {
				Date date = df.parse(datestr + " " + timestr);
				list.add(new TrackingEvent(status, statusDesc, date, location));
			} catch (ParseException e) {
				// A row whose date and time fail to parse is dropped after its stack trace is
				// printed.
				e.printStackTrace();
			}

		}

		Collections.reverse(list);

		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(String statusDesc) {
		Status status;

		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			String s = statusDesc.toLowerCase();

			// "delivered" is checked before the collection text, so it takes precedence.
			status = s.contains("delivered") ? Status.Entregue
					: s.contains("shipment collected from sender") ? Status.Postado : Status.Encaminhado;
		}

		return status;
	}

	@Override
	protected String getUrl(String trackingCode, String trackingNumberKeyRef) {
		// The URL is fixed; the code travels only in the POST body built by getPostData.
		return BASE_URL;
	}

	@Override
	public String getMapLocation(String location) {
		return location;
	}

}
