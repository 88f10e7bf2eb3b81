/*
 * Fetches the tracking page with a GET whose URL ends in the upper-cased code. Each three-cell
 * table row becomes an event classified by getStatus, and the events keep the order the rows have
 * on the page.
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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LietuvosPastas extends SingleRequestTrackingProvider {
	/**
	 * Matches three-cell rows: group 1 is the description, group 2 the location and group 3 the
	 * date.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"<tr>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"</tr>",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final String BASE_URL = 
		"http://www.post.lt/en/help/parcel-search/index" +
		"?num=";
	
	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}
	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		String s = cleanHtml(html);
		Matcher m = PATTERN.matcher(s);
		List<TrackingEvent> list = new ArrayList<>();
		while (m.find()) {
			String datestr = m.group(3).trim();
			// Skips the header row, whose date cell reads Date; other rows with unparseable dates
			// are logged and dropped.
			if (!"Date".equals(datestr)) {
				String location = m.group(2);
				if (StringUtils.isEmpty(location))
					location = null;
				else
					location = location.trim();
				String statusDesc = m.group(1).trim();
				Status status = getStatus(statusDesc);
				try {
					// Expects a cell such as 2014-03-05 14:22, with minutes but no seconds.
					Date date = df.parse(datestr);
					list.add(new TrackingEvent(status, statusDesc, date, location));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		// The list is not reversed, so events go out in page order.
		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(String statusDesc) {
		Status status;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			statusDesc = statusDesc.toLowerCase();
			// Delivered is tested before admitted, so a text containing both maps to Entregue; any
			// other non-null text is Encaminhado.
			if (statusDesc.contains("delivered")) {
				status = Status.Entregue;
			} else if (statusDesc.contains("admitted")) {
				status = Status.Postado;
			} else {
				status = Status.Encaminhado;
			}
		}
		return status;
	}
	@Override
	protected String getUrl(String trackingCode, String custNum) {
		// Only upper-cases the code; nothing else is normalised before it is appended.
		String url = BASE_URL + trackingCode.toUpperCase();
		return url;
	}
	@Override
	public String getMapLocation(String location) {
		return location;
	}
}
