/*
 * Supplies the form-based provider with a fixed home URL, a fixed submit URL and form fields built
 * from the tracking code, then parses the Shift-JIS reply into events. Each result row has six
 * cells, and description, month/day, time and location come from cells two to five. getStatus maps
 * the description by looking for two fixed Japanese phrases. Because the page gives no year,
 * parseStatus rebuilds one from the current date.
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KuronekoYamato extends HomeAndSubmitTrackingProvider {

	private static final String BASE_URL = "http://toi.kuronekoyamato.co.jp/cgi-bin/tneko";

	private static final Pattern PATTERN = Pattern
			.compile(
					"<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	@Override
	protected String getEncoding() {
		return "SJIS";
	}

	/**
	 * Only the uppercased code is sent, as number01, with number00 set to 1; zipCode and response
	 * are ignored.
	 */
	@Override
	protected Map<String, String> getPostData(String trackingCode,
			String zipCode, String response) {
		Map<String, String> postData = new HashMap<String, String>();
		postData.put("number01", trackingCode.toUpperCase());
		postData.put("number00", "1");
		return postData;
	}

	@Override
	protected TrackingInfo parseStatus(String response, String trackingCode) {
		DateFormat df = new SimpleDateFormat("MM/dd HH:mm", Locale.US);

		// today is the last millisecond of the current day, so events from later today are not
		// treated as being in the future.
		Calendar todayCal = Calendar.getInstance();
		todayCal.set(Calendar.HOUR_OF_DAY, 23);
		todayCal.set(Calendar.MINUTE, 59);
		todayCal.set(Calendar.SECOND, 59);
		todayCal.set(Calendar.MILLISECOND, 999);
		Date today = todayCal.getTime();
		int year = todayCal.get(Calendar.YEAR);

		String html = cleanHtml(response);
		Matcher m = PATTERN.matcher(html);
		List<TrackingEvent> listaTracoes = new ArrayList<TrackingEvent>();
		while (m.find()) {
			String datestr = m.group(3).trim();
			String timestr = m.group(4).trim();
			// Location is the fifth cell, trimmed unless empty, in which case it becomes null.
			String location = m.group(5);

			if (location == null || StringUtils.isEmpty(location)) {
				location = null;
			} else {
				location = location.trim();
			}

			String statusDescription = m.group(2).trim();
			Status status = getStatus(statusDescription);

			try {
				Date date = df.parse(datestr + " " + timestr);

				// The page shows no year: use the current one, or the previous one if that lands in the future
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				// Parsing month/day/time without a year leaves SimpleDateFormat's default year of
				// 1970, which is replaced with the current year.
				if (c.get(Calendar.YEAR) == 1970) {
					c.set(Calendar.YEAR, year);
				}
				// An event that would land after today is taken to belong to last year, so a
				// December event read in January moves back one year.
				if (c.getTime().after(today)) {
					c.add(Calendar.YEAR, -1);
				}
				date = c.getTime();

				listaTracoes.add(new TrackingEvent(status,
						statusDescription, date, location));
			} catch (ParseException e) {
				// A row whose date and time do not parse is printed and dropped.
				e.printStackTrace();
			}
		}
		return toTrackingInfo(listaTracoes);
	}

	@Override
	protected Status getStatus(String statusDescription) {
		Status status = Status.Novo;
		if (statusDescription == null) {
			status = Status.Novo;
		} else {
			// The delivered phrase is tested before the acceptance phrase; any other non-null text
			// is Encaminhado.
			if (statusDescription.contains("配達は終了致しました。")) {
				status = Status.Entregue;
			} else if (statusDescription.contains("お荷物をお預かり致しました。")) {
				status = Status.Postado;
			} else {
				status = Status.Encaminhado;
			}
		}
		return status;
	}

	/**
	 * The submit URL ignores all its arguments.
	 */
	@Override
	protected String getUrl(String trackingCode, String zipCode,
			String vviewstate) {
		return BASE_URL;
	}

	public String getMapLocation(String mapLocation) {
		return mapLocation;
	}

	@Override
	protected String getHomeUrl(String trackingCode, String zipCode) {
		return "http://toi.kuronekoyamato.co.jp";
	}

}
