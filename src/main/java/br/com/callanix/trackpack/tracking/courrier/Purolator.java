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
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads events from quoted four-value lists in the page: date, time, location and description.
 */
public class Purolator extends SingleRequestTrackingProvider {

	private static final String BASE_URL = "https://www.purolator.com/en/ship-track/tracking-details.page?pin=";
	/**
	 * Every value must be non-empty inside single quotes, so a quadruple containing '' is not
	 * matched at all.
	 */
	private static final Pattern PATTERN = Pattern.compile("'([^']+)'\\s*,\\s*'([^']+)'\\s*,\\s*'([^']+)'\\s*,\\s*'([^']+)'", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}

	@Override
	protected String getReferer() {
		// The referer is the tracking page itself.
		return BASE_URL;
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {

		// Formatting of the date parser
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

		// Normalize the html so the pattern can match
		String s = cleanHtml(html);

		// Looks for the pattern in the whole body
		Matcher m = PATTERN.matcher(s);

		// Creates a list to collect all the tracking events
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();

		// Check the log for each occurrence
		while (m.find()) {

			// Get the data from the loop matcher
			String datestr = m.group(1).trim();
			String timestr = m.group(2).trim();
			String location = m.group(3).trim();
			String statusDesc = m.group(4).trim();

			Status status = getStatus(statusDesc);
			
			// A location made only of spaces trims to empty and is stored as null rather than "".
			if (StringUtils.isEmpty(location)) {
				location = null;
			}

			// Try to parse the date of the occurrence
			try {
				// For example "2012-03-05" + "14:20:00" parses as "yyyy-MM-dd HH:mm:ss". Other
				// quoted quadruples in the page fail here and are silently ignored.
				Date date = df.parse(datestr + " " + timestr);
				TrackingEvent evt = new TrackingEvent(status, statusDesc, date, location);
				list.add(evt);
			} catch (ParseException e) {
			}

		}
		
		// Sort the events
		Collections.sort(list);

		return toTrackingInfo(list);

	}

	@Override
	protected Status getStatus(String statusDesc) {

		Status status;

		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			statusDesc = statusDesc.toLowerCase();
			if (statusDesc.contains("delivered")) {
				status = Status.Entregue;
			} else if (statusDesc.contains("shipping label created")) {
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
