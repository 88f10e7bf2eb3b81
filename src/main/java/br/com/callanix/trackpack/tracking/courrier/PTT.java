/*
 * Looks up a parcel by POSTing the upper-cased code to the result page, after a request to the
 * site root and with the result page as referer. The reply can hold five-cell and three-cell table
 * rows. parseStatus reads both kinds, turns each dated row into an event and sorts the merged list
 * by TrackingEvent's own ordering. getStatus maps a description to a Status by keyword.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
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

public class PTT extends HomeAndSubmitTrackingProvider {
	private static final String BASE_URL = "http://www1.ptt.gov.tr/tr/interaktif/sonuc-yd.php";
	private static final Pattern PATTERN = Pattern
			.compile(
					"<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern PATTERN2 = Pattern
			.compile("<tr>\\s*<td>[^<]*</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	protected Method getRequiredMethod() {
		return Method.POST;
	}

	@Override
	protected Map<String, String> getPostData(String trackingCode, String extra, String homeResponse) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("barkod", trackingCode.toUpperCase());
		// The second field is sent with an empty value on every call. The home page response plays
		// no part in the form data.
		result.put("fechaEnvio", "");
		return result;
	}

	@Override
	protected String getReferer() {
		return BASE_URL;
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		final DateFormat df2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

		html = cleanHtml(html);
		Matcher m = PATTERN.matcher(html);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();

		// In five-cell rows the second cell is the date, the third the status, the fourth extra
		// event text and the fifth the location. Rows with an empty date cell are skipped.
		while (m.find()) {
			String datestr = m.group(2).trim();

			if (!StringUtils.isEmpty(datestr)) {
				String statusDesc = m.group(3).trim();
				String eventTurkey = m.group(4).trim();
				String location = m.group(5).trim();
				// The status is taken before the extra text is appended, so only the third cell
				// decides it. For example, "A" with extra text "B" gives the description "A - B".
				final Status status = getStatus(statusDesc);

				if (!StringUtils.isEmpty(eventTurkey)) {
					statusDesc += " - " + eventTurkey;
				}
				try {
					Date date = df.parse(datestr);

					list.add(new TrackingEvent(status, statusDesc, date, location));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		// PATTERN2 allows exactly three cells before the closing tr, and PATTERN needs five. So a
		// row matches at most one of them and is never read twice.
		m = PATTERN2.matcher(html);

		while (m.find()) {
			String datestr = m.group(2).trim();

			if (!StringUtils.isEmpty(datestr)) {
				String statusDesc = m.group(1).trim();
				String[] statusa = statusDesc.split("-");
				String location = null;

				// The text is split only when it yields exactly two parts on "-". For example,
				// "Hub-City" gives status "Hub" and location "City". Any other text stays whole,
				// with a null location.
				if (statusa.length == 2) {
					statusDesc = statusa[0].trim();
					location = statusa[1].trim();
				}
				final Status status = getStatus(statusDesc);

				try {
					// This second table uses day-first dates with slashes, unlike the dashed
					// year-first form of the five-cell rows.
					Date date = df2.parse(datestr);

					list.add(new TrackingEvent(status, statusDesc, date, location));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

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
			} else if (statusDesc.contains("receive item from customer") || statusDesc.contains("kabul edild")) {
				status = Status.Postado;
			} else {
				status = Status.Encaminhado;
			}
		}

		return status;
	}

	@Override
	protected String getUrl(String trackingCode, String extra, String homeResponse) {
		return BASE_URL;
	}

	@Override
	public String getMapLocation(String location) {
		return location;
	}

	@Override
	protected String getHomeUrl(String trackingCode, String extra) {
		return "http://www1.ptt.gov.tr";
	}
}
