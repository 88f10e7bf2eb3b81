/*
 * Tracks a parcel with a GET whose URL ends in the upper-cased code. It then scrapes six-cell
 * table rows from the cleaned page, classifies each with getStatus, reverses the list and hands it
 * to toTrackingInfo.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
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

public class LatvijasPasts extends SingleRequestTrackingProvider {
	/**
	 * Matches only rows of exactly six cells with no nested tags, and groups 1 to 6 are the cell
	 * texts in order.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"<tr>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"</tr>",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final String BASE_URL = 
		"http://www.manspasts.lv/webtracking_test/ipsweb.php" +
		"?lang=en" +
		"&uid=YOUR_UID" +
		"&fid=";
	
	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}
	
	@Override
	protected Map<String, String> getPostData(String trackingCode, String custNum) {
		Map<String, String> result = new HashMap<>();
		// Puts the upper-cased code under the same fid key that getUrl appends to the query
		// string.
		result.put("fid", trackingCode.toUpperCase());
		return result;
	}
	
	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		// Expects day.month.year plus 24-hour time with seconds, as in 05.03.2014 14:22:10; a row
		// whose first cell fails to parse, such as a header, is logged and skipped.
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
		String s = cleanHtml(html);
		Matcher m = PATTERN.matcher(s);
		List<TrackingEvent> list = new ArrayList<>();
		while (m.find()) {
			String datestr = m.group(1).trim();
			// Only cells 1, 2 and 4 are read, and the other three are ignored.
			String statusDesc = m.group(4).trim();
			String location = m.group(2).trim();
			if (StringUtils.isEmpty(location))
				location = null;
			Status status = getStatus(statusDesc);
			try {
				Date date = df.parse(datestr);
				list.add(new TrackingEvent(status, statusDesc, date, location));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// Flips page order, so the last matched row becomes the first event.
		Collections.reverse(list);
		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(String statusDesc) {
		// Uses a case-insensitive substring test; null gives Novo, though parseStatus always
		// passes non-null cell text.
		return 
			statusDesc == null ? Status.Novo :
			statusDesc.toLowerCase().contains("delivered") ? Status.Entregue :
			Status.Encaminhado;
	}

	@Override
	public String getMapLocation(String location) {
		return location;
	}

	@Override
	protected String getUrl(String trackingCode, String custNum) {
		String url = BASE_URL + trackingCode.toUpperCase();
		return url;
	}

}
