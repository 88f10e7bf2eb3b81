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

/**
 * Tracks through the Posten Norway English tracking page, reading each event from a three-cell
 * table row.
 */
public class PostenNorway extends SingleRequestTrackingProvider {

	private static final String BASE_URL = "http://sporing.posten.no/sporing.html?lang=en&q=";
	private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {

		// Formatting of the date parser
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

		// Normalize the html so the pattern can match
		String s = HTMLEntities.unhtmlentities(html);
		// Attributes are stripped so the bare <tr>/<td> literals in PATTERN can match, and divs
		// are dropped because PATTERN allows only whitespace between cells.
		s = s.replaceAll("(?i)<td[^>]*>", "<td>");
		s = s.replaceAll("(?i)<tr[^>]*>", "<tr>");
		s = s.replaceAll("(?i)</?div[^>]*>", "");
		s = s.replaceAll("\\s+", " ");

		// Looks for the pattern in the whole body
		Matcher m = PATTERN.matcher(s);

		// Creates a list to collect all the tracking events
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();

		// Check the log for each occurrence
		while (m.find()) {

			// Get the data from the loop matcher
			String datestr = m.group(2).trim();
			String location = m.group(3).trim();
			// The cell order here is status, date, location, which differs from PostenSE.
			String statusDesc = m.group(1).trim();

			Status status = getStatus(statusDesc);

			// Try to parse the date of the occurrence
			try {
				Date date = df.parse(datestr);
				TrackingEvent evt = new TrackingEvent(status, statusDesc, date, location);
				list.add(evt);
			} catch (ParseException e) {
				// A row whose middle cell does not fit "yyyy-MM-dd HH:mm", such as a header row,
				// is dropped.
				e.printStackTrace();
			}

		}

		// The page's row order is kept and only flipped, never sorted by date.
		Collections.reverse(list);

		return toTrackingInfo(list);

	}

	@Override
	protected Status getStatus(String statusDesc) {
		// Only text containing "delivered", in any case, maps to Entregue; any other non-null text
		// counts as Encaminhado.
		return statusDesc == null ? Status.Novo : (statusDesc.toLowerCase().contains("delivered") ? Status.Entregue : Status.Encaminhado);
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
