/*
 * Tracks through a two-step provider. getHomeUrl names a fixed page, and getUrl and getPostData
 * give a fixed submit address and form fields; only BarCode depends on the tracking code.
 * parseStatus reads ten-cell rows from the UTF-8 response and joins the two status columns into
 * one description, which getStatus maps to a Status. Events keep the order of the rows on the
 * page.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RussianPost extends HomeAndSubmitTrackingProvider {

	/**
	 * Matches only rows of exactly ten plain-text cells. parseStatus reads cells 1 and 5 as status
	 * parts, 2 as the date and 4 as the place.
	 */
	private static final Pattern HTML_REGEXP = Pattern.compile(
			"<tr>\\s*" + "<td>([^<]*)</td>\\s*" +
					"<td>([^<]*)</td>\\s*" +
					"<td>([^<]*)</td>\\s*" +
					"<td>([^<]*)</td>\\s*" +
					"<td>([^<]*)</td>\\s*" +
					"<td>([^<]*)</td>\\s*" +
					"<td>([^<]*)</td>\\s*" +
					"<td>([^<]*)</td>\\s*" +
					"<td>([^<]*)</td>\\s*" +
					"<td>([^<]*)</td>\\s*" + "</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	public String getMapLocation(String location) {
		return location;
	}

	@Override
	protected String getEncoding() {
		return "UTF-8";
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {

		// MMMM with Locale.US needs full English month names, e.g. "05 March 2012 14:30". Rows
		// with any other second cell, such as headers, fail to parse and are skipped.
		DateFormat df = new SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.US);

		String s = html;

		s = s.replaceAll("(?i)<tr[^>]*>", "<tr>");
		s = s.replaceAll("(?i)<td[^>]*>", "<td>");
		// Link tags are removed but their text is kept, so a linked cell still reads as plain text
		// for the pattern.
		s = s.replaceAll("(?i)<a[^>]*>", "");
		s = s.replaceAll("(?i)</a[^>]*>", "");
		s = s.replaceAll("\\s+", " ");

		Matcher m = HTML_REGEXP.matcher(s);

		List<TrackingEvent> list = new ArrayList<TrackingEvent>();

		// Combine both status columns into a single description
		while (m.find()) {
			String dateStr = m.group(2).trim();
			String place = m.group(4).trim();

			String substatus1 = m.group(1).trim();
			if (StringUtils.isEmpty(substatus1)) {
				substatus1 = null;
			}
			String substatus2 = m.group(5).trim();
			if (StringUtils.isEmpty(substatus2)) {
				substatus2 = null;
			}

			String statusDesc;
			// Empty parts count as absent. For example, "Sorting" and "Left facility" give
			// "Sorting - Left facility", a single part stands alone, and no parts give null, which
			// getStatus maps to Novo.
			if (substatus1 == null && substatus2 == null) {
				statusDesc = null;
			} else {
				if (substatus1 == null) {
					statusDesc = substatus2;
				} else if (substatus2 == null) {
					statusDesc = substatus1;
				} else {
					statusDesc = substatus1 + " - " + substatus2;
				}
			}

			Status status = getStatus(statusDesc);

			try {
				Date date = df.parse(dateStr);
				TrackingEvent item = new TrackingEvent(status, statusDesc, date, place);
				list.add(item);
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}

		return toTrackingInfo(list);

	}

	@Override
	protected String getUrl(String trackingCode, String extra, String homeResponse) {
		String url = "http://www.russianpost.ru/resp_engine.aspx?Path=rp/servise/en/home/postuslug/trackingpo";
		try {
			// URLEncoder turns each slash into %2F. The unencoded address set above is kept only
			// if UTF-8 is reported unsupported.
			url = "http://www.russianpost.ru/resp_engine.aspx?Path=" + URLEncoder.encode("rp/servise/en/home/postuslug/trackingpo", "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return url;
	}

	@Override
	protected Map<String, String> getPostData(String trackingCode, String extra, String homeResponse) {

		Map<String, String> postData = new HashMap<String, String>();

		// The same path goes into both Path and PATHCUR, and the HashMap keeps no field order.
		postData.put("OP", "");
		postData.put("PATHCUR", "rp/servise/en/home/postuslug/trackingpo");
		postData.put("BarCode", trackingCode.toUpperCase());
		postData.put("searchsign", "1");
		postData.put("searchbarcode", "Search");
		postData.put("Path", "rp/servise/en/home/postuslug/trackingpo");

		return postData;

	}

	@Override
	protected Status getStatus(String statusDesc) {
		// Null comes from a row whose status cells are both empty. Any other text is matched
		// case-sensitively below, unlike the other providers' checks.
		if (statusDesc == null) {
			return Status.Novo;
		}
		// Delivered to the addressee
		if (statusDesc.contains("Вручение адресату")) {
			return Status.Entregue;
		} else {
			return Status.Encaminhado;
		}
	}

	@Override
	protected String getHomeUrl(String trackingCode, String extra) {
		return "http://www.russianpost.ru/rp/servise/en/home/postuslug/trackingpo";
	}

}
