/*
 * Tracks City Link Express consignments by posting a consignment-type form to a fixed endpoint,
 * declaring POST as the required method, and scraping the page that comes back. The page lists
 * events under date headings. parseStatus first records where each heading starts, then cuts the
 * cleaned page into one slice per heading. It reads three-cell table rows from each slice and
 * pairs each row's time with its heading's date. Status words are mapped by getStatus, and rows
 * whose date fails to parse are left out of the result.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CityLinkExpress extends HomeAndSubmitTrackingProvider {
	private static final String BASE_URL = "http://www.citylinkexpress.com/shipmentTrack/index.php";

	/**
	 * One event row once span tags are stripped: group 1 is the status text, group 2 the time and
	 * group 3 the location.
	 */
	private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Matches a weekday, a comma and a date, and captures only the month name, day and year, which
	 * is the shape the 'MMMM dd, yyyy' part of the parser expects.
	 */
	private static final Pattern PATTERN_DATE = Pattern.compile("(?i)[a-z]+\\s*,\\s*([a-z]+\\s*\\d+\\s*,\\s*\\d+)");

	@Override
	protected TrackingInfo parseStatus(final String html, final String trackingCode) {
		final DateFormat df = new SimpleDateFormat("MMMM dd, yyyy hh:mm a", Locale.US);
		final String s = cleanHtml(html);
		final Matcher mDate = PATTERN_DATE.matcher(s);
		// Maps each heading's start offset to its date text; insertion order keeps the offsets
		// ascending because find scans forward.
		final Map<Integer, String> mapDate = new LinkedHashMap<Integer, String>();
		while (mDate.find()) {
			mapDate.put(mDate.start(), mDate.group(1));
		}

		final List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		Integer[] indexes = mapDate.keySet().toArray(new Integer[0]);
		for (int i = 0; i < indexes.length; i++) {
			final Integer index = indexes[i];
			final String subHtml;
			// Each slice runs from one heading up to the next, so every row is attributed to the
			// nearest heading above it; the last slice runs to the end of the page.
			if (i != indexes.length - 1) {
				subHtml = s.substring(index, indexes[i + 1]);
			} else {
				subHtml = s.substring(index);
			}
			final Matcher m = PATTERN.matcher(subHtml);
			while (m.find()) {
				final String datestr = mapDate.get(index);
				if (!"Date".equals(datestr)) {
					final String timestr = m.group(2).trim();
					final String location = m.group(3).trim();
					final String statusDesc = m.group(1).trim();
					final Status status = getStatus(statusDesc);
					try {
						// The parsed text is the heading date, a space and the time cell, such as
						// a month name, day and year followed by "02:15 PM"; a row that fails to
						// parse is dropped after its stack trace is printed.
						final Date date = df.parse(datestr + " " + timestr);
						list.add(new TrackingEvent(status, statusDesc, date, location));
					} catch (final ParseException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(final String statusDesc) {
		if (statusDesc == null) {
			return Status.Novo;
		}
		return statusDesc.toLowerCase().contains("delivered") ? Status.Entregue : Status.Encaminhado;
	}

	@Override
	public String getMapLocation(final String location) {
		return location;
	}

	@Override
	protected Map<String, String> getPostData(String trackingCode, String extra, String homeResponse) {

		int larguraMax = 51;
		int alturaMax = 20;

		// Click coordinates for the image submit button: (int)(random*51)+1 falls in 1..51 and
		// (int)(random*20)+1 in 1..20.
		int larguraRandom = (int) (Math.random() * larguraMax) + 1;
		int alturaRandom = (int) (Math.random() * alturaMax) + 1;

		Map<String, String> data = new HashMap<String, String>();
		data.put("type", "consignment");
		data.put("Submit.x", String.valueOf(larguraRandom));
		data.put("Submit.y", String.valueOf(alturaRandom));
		data.put("no", trackingCode);
		return data;
	}

	@Override
	protected Method getRequiredMethod() {
		return Method.POST;
	}

	@Override
	protected String getUrl(String trackingCode, String extra, String homeResponse) {
		return BASE_URL;
	}

	/**
	 * Strips span tags after the inherited cleanup so cell text contains no '<' and fits the [^<]*
	 * groups of PATTERN.
	 */
	@Override
	protected String cleanHtml(String html) {
		return super.cleanHtml(html)
		                           .replace("<span>", "")
		                           .replace("</span>", "");
	}

	@Override
	protected String getHomeUrl(String trackingCode, String extra) {
		return "http://www.citylinkexpress.com/";
	}
}
