/*
 * Posts the tracking code as the trackIds form field to the Australia Post tracking page and
 * scrapes three-cell rows of date, description and location from the reply. Through
 * HomeAndSubmitTrackingProvider, getHomeUrl and getUrl both return the same page, and getPostData
 * ignores the home response. cleanHtml strips span tags so that cells wrapping their text in spans
 * still match the plain-text cell pattern. Events are reversed before toTrackingInfo.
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

public class AustraliaPost extends HomeAndSubmitTrackingProvider {
	/**
	 * This one address serves both as the home page and as the form submit target.
	 */
	private final String BASEURL = "http://auspost.com.au/track/track.html";

	private static final Pattern PATTERN = Pattern
			.compile(
					"<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	@Override
	protected Method getRequiredMethod() {
		return Method.POST;
	}

	@Override
	protected String cleanHtml(final String html) {
		// Removes opening span tags with any attributes, and closing span tags, without regard to
		// case, so text inside a span becomes plain cell text that [^<]* can capture.
		return super.cleanHtml(html).replaceAll("(?i)<span[^>]*>", "").replaceAll("(?i)</span>", "");
	}

	@Override
	protected Map<String, String> getPostData(final String trackingCode, final String extra, final String homeResponse) {
		final Map<String, String> data = new HashMap<String, String>();
		// The code is upper-cased before being posted.
		data.put("trackIds", trackingCode.toUpperCase());
		return data;
	}

	@Override
	public String getMapLocation(final String location) {
		return location;
	}

	@Override
	protected TrackingInfo parseStatus(final String html, final String trackingCode) {
		// dd/MM/yy has two-digit years, which SimpleDateFormat places within 80 years before and
		// 20 years after the present, so 05/09/12 14:02 reads as 5 September 2012.
		final DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US);
		final String s = cleanHtml(html);
		final Matcher m = PATTERN.matcher(s);
		final List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		while (m.find()) {
			final String datestr = m.group(1).trim();
			final String statusDesc = m.group(2).trim();
			String location = m.group(3).trim();
			location = StringUtils.isEmpty(location) ? null : location;
			final Status status = getStatus(statusDesc);
			try {
				final Date date = df.parse(datestr);
				list.add(new TrackingEvent(status, statusDesc, date, location));
			} catch (final ParseException e) {
				e.printStackTrace();
			}
		}
		// Reversal inverts page order before the events are handed to toTrackingInfo.
		Collections.reverse(list);
		return toTrackingInfo(list);
	}

	@Override
	protected String getUrl(final String trackingCode, final String extra, final String homeResponse) {
		return BASEURL;
	}

	@Override
	protected Status getStatus(final String statusDesc) {
		final Status status;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			final String s = statusDesc.toLowerCase();
			if (s.contains("delivered")) {
				status = Status.Entregue;
			} else {
				status = Status.Encaminhado;
			}
		}
		return status;
	}

	@Override
	protected String getHomeUrl(final String trackingCode, final String extra) {
		return BASEURL;
	}

}
