/*
 * Fetches a tracking page with GET and rebuilds dated events from it. cleanHtml removes attributes
 * from li and div tags, collapses whitespace and unwraps emphasis and capitalised spans so that
 * list items with three divs can be matched. parseStatus first records each italic date label by
 * its character offset. It then gives each event row the last label before it, strips ordinal
 * suffixes and works out the year the page leaves out. The event list is reversed before it
 * becomes tracking info.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FlipKart extends SingleRequestTrackingProvider {

	/**
	 * The $number and $email placeholders are replaced in getUrl after URL-encoding.
	 */
	private static final String BASE_URL = "http://www.flipkart.com/trackorder?isShipmentForm=true&trackingId=$number&emailId=$email";

	/**
	 * Groups 1 to 3 are the time, the location and the status text of one event.
	 */
	private static final Pattern PATTERN = Pattern
			.compile(
					"<li>\\s*<div>([^<]*)</div>\\s*<div>([^<]*)</div>\\s*<div>([^<]*)</div>\\s*</li>",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}

	/**
	 * Retorna os dados do formulário de rastreamento.
	 */
	@Override
	protected Map<String, String> getPostData(String number, String email) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("emailId", email);
		map.put("trackingId", number.toUpperCase());
		map.put("isShipmentForm", "true");
		return map;
	}

	@Override
	protected String cleanHtml(String html) {
		String clean = HTMLEntities.unhtmlentities(html);
		clean = clean.replaceAll("(?i)<li[^>]*>", "<li>");
		clean = clean.replaceAll("(?i)<div[^>]*>", "<div>");
		// Java's \s does not match a non-breaking space, so it is turned into a plain space before
		// collapsing, letting the patterns' \s* skip it.
		clean = clean.replace('\u00a0', ' ');
		clean = clean.replaceAll("\\s+", " ");
		clean = clean.replaceAll("(?i)</?strong>", "");
		clean = clean.replaceAll("<span class='fk-font-cap'>([^<]+)</span>",
				"$1");
		return clean;
	}

	@Override
	protected TrackingInfo parseStatus(String html, String number) {
		// The pattern has no year, so a parsed date such as "Mon, 3 Jun 10:15 AM" comes out in
		// 1970.
		DateFormat dat = new SimpleDateFormat("EEE, d MMM hh:mm a", Locale.US);
		String clean = cleanHtml(html);

		Pattern p = Pattern
				.compile("<span class=\"fk-italic\">([^<]+)</span>");
		Matcher m = p.matcher(clean);

		// Insertion order keeps the offsets in document order, which the label scan below relies
		// on. With labels at 100 and 500 and an event at 300, the event gets the label at 100.
		Map<Integer, String> dateMap = new LinkedHashMap<Integer, String>();
		while (m.find()) {
			dateMap.put(m.start(1), m.group(1));
		}

		m = PATTERN.matcher(clean);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();

		Calendar cal = Calendar.getInstance();
		Date today = cal.getTime();

		int year = cal.get(Calendar.YEAR);

		while (m.find()) {
			String timestr = m.group(1).trim();
			int startIndex = m.start(1);

			int matched = -1;

			// usa a última data encontrada antes do horário do evento
			for (Integer nextIndex : dateMap.keySet()) {
				if (matched != -1 && nextIndex >= startIndex) {
					break;
				}
				matched = nextIndex;
			}

			String datestr = dateMap.get(matched);
			// An event with no date on the page gives no event.
			if (datestr == null) {
				continue;
			}
			// Turns a label such as "Mon, 3rd Jun" into "Mon, 3 Jun" so the day parses as a
			// number.
			datestr = datestr.replace("st ", " ");
			datestr = datestr.replace("nd ", " ");
			datestr = datestr.replace("rd ", " ");
			datestr = datestr.replace("th ", " ");

			String location = m.group(2).trim();
			String statusText = m.group(3).trim();

			if (StringUtils.isEmpty(location)) {
				location = null;
			}

			String dateAndTime = datestr + " " + timestr;
			// The weekday text before the comma, such as "Mon", is later used to check the chosen
			// year.
			String expectedDay = datestr.substring(0, datestr.indexOf(","));

			Status status = getStatus(statusText);
			try {
				Date date = dat.parse(dateAndTime);
				if (date != null) {
					Calendar cal2 = Calendar.getInstance();
					cal2.setTime(date);
					// Swaps the 1970 default for the current year, then steps back one year if
					// that lands in the future. For example, "Dec 28" read on Jan 5 becomes Dec 28
					// of the previous year.
					if (cal2.get(Calendar.YEAR) == 1970) {
						cal2.set(Calendar.YEAR, year);
					}
					if (cal2.getTime().after(today)) {
						cal2.add(Calendar.YEAR, -1);
					}
					date = cal2.getTime();
					// Caps the weekday search at 20 extra years back; after that the last date
					// tried is kept.
					int exception = 0;
					String expDay = expectedDay.substring(0, 3);
					// volta os anos até o dia da semana coincidir com o informado
					while (!dat.format(date).startsWith(expDay)) {
						exception++;
						if (exception > 20) {
							break;
						}
						cal2.add(Calendar.YEAR, -1);
						date = cal2.getTime();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					TrackingEvent evt = new TrackingEvent(status,
							statusText, date, location);
					list.add(evt);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		Collections.reverse(list);

		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(String statusText) {
		Status status;
		if (statusText == null) {
			status = Status.Novo;
		} else {
			statusText = statusText.toLowerCase();
			// Only these two delivery phrases give Entregue; every other text is Encaminhado, and
			// there is no Postado case.
			if (statusText.contains("delivered to the customer")
					|| statusText.contains("delivered to customer")) {
				status = Status.Entregue;
			} else {
				status = Status.Encaminhado;
			}
		}

		return status;
	}

	@Override
	protected String getUrl(String number, String email) {
		String url = null;

		try {
			// Encoding turns characters such as "@" in the email into "%40" before substitution.
			url = BASE_URL.replace("$number", URLEncoder.encode(number, "UTF-8"))
					.replace("$email", URLEncoder.encode(email, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}

		return url;
	}

	/**
	 * Retorna o endereço para obter a localização no Google Maps.
	 */
	@Override
	public String getMapLocation(String location) {
		return location;
	}
}
