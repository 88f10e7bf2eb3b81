/*
 * Tracks Yanwen orders by posting the upper-cased order id, with a fixed Submit button value, to
 * one page that serves as home URL, referer and request URL. Each three-cell row of date, location
 * and description becomes one event, except rows whose location marks an online entry. The events
 * are then sorted.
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

public class Yanwen extends HomeAndSubmitTrackingProvider {

	private static final String BASE_URL = "http://www.yw56.com.cn/english/DIY.asp";

	private static final Pattern PATTERN = Pattern
			.compile(
					"<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	protected Method getRequiredMethod() {
		return Method.POST;
	}

	@Override
	protected Map<String, String> getPostData(String trackingCode,
			String extra, String homeResponse) {
		// The home page response is not used; the form fields are fixed apart from the code.
		Map<String, String> data = new HashMap<String, String>();
		data.put("orderid", trackingCode.toUpperCase());
		data.put("button", "Submit");
		return data;
	}

	@Override
	protected String getReferer() {
		return BASE_URL;
	}

	@Override
	protected TrackingInfo parseStatus(final String html,
			final String trackingCode) {
		final DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
				Locale.US);
		final DateFormat df2 = new SimpleDateFormat("yyyy/MM/dd HH:mm",
				Locale.US);
		final String s = cleanHtml(html);
		final Matcher m = PATTERN.matcher(s);
		final List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		while (m.find()) {
			String datestr = m.group(1);
			if (StringUtils.isEmpty(datestr)) {
				datestr = null;
			} else {
				datestr = datestr.trim();
			}
			String statusDesc = m.group(3).trim();
			if (StringUtils.isEmpty(statusDesc)) {
				statusDesc = null;
			}
			String location = m.group(2).trim();
			// Rows whose location is 'wdm online' or 'on-line', in any case, are skipped entirely
			// before a status is computed.
			if ("wdm online".equalsIgnoreCase(location)
					|| "on-line".equalsIgnoreCase(location)) {
				continue;
			}
			if (StringUtils.isEmpty(location)) {
				location = null;
			}
			final Status status = getStatus(statusDesc);

			Date date;
			// The seconds format is tried first; a time with minutes only fails it and is read by
			// df2. An empty or unreadable date still keeps the event, with a null date.
			if (datestr == null) {
				date = null;
			} else {
				try {
					date = df.parse(datestr);
				} catch (final ParseException e) {
					try {
						date = df2.parse(datestr);
					} catch (final ParseException e2) {
						date = null;
					}
				}
			}
			list.add(new TrackingEvent(status, statusDesc, date, location));
		}
		// Sorted by TrackingEvent's own ordering before wrapping.
		Collections.sort(list);
		return toTrackingInfo(list);
	}

	/**
	 * A null description, from an empty cell, gives Novo. 'delivered' is checked before 'emissao',
	 * and anything else gives Encaminhado.
	 */
	@Override
	protected Status getStatus(final String statusDesc) {
		Status status;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			String s = statusDesc.toLowerCase();
			if (s.contains("delivered")) {
				status = Status.Entregue;
			} else if (s.contains("emissao")) {
				status = Status.Postado;
			} else {
				status = Status.Encaminhado;
			}
		}
		return status;
	}

	@Override
	protected String getUrl(final String trackingCode, final String extra,
			final String homeResponse) {
		final String url = BASE_URL;
		return url;
	}

	@Override
	public String getMapLocation(final String location) {
		return location;
	}

	@Override
	protected String getHomeUrl(String trackingCode, String extra) {
		return BASE_URL;
	}

}
