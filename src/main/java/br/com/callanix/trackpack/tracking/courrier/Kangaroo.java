/*
 * Tracks Kangaroo shipments by posting the tracking code as form data to one fixed URL.
 * parseStatus reads each big element as a description, a colon, and a timestamp of the form "HH:mm
 * Hrs - dd MMMM yyyy". It sorts the events by their natural order before calling toTrackingInfo.
 * No location is ever read.
 */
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Kangaroo extends SingleRequestTrackingProvider {

	private static final String URL = "http://track.kangaroo.com.my/cgi-bin/track.pl";

	/**
	 * Group 1 is the text before the first colon and group 2 the time plus the text up to the next
	 * colon or tag. Optional group 3 catches a further colon part and is not used.
	 */
	private static final Pattern PATTERN = Pattern.compile("<big>\\s*([^:<]+):\\s*(\\d\\d:\\d\\d\\s*[^:<]+)(:[^:<]+)?\\s*</big>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	protected Status getStatus(final String statusDesc) {
		Status status;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			final String s = statusDesc.toLowerCase();
			// "proof of delivery" is checked separately because it does not contain "delivered".
			// Delivery wins over "uploaded from".
			status = (s.contains("delivered") || s.contains("proof of delivery")) ? Status.Entregue : s.contains("uploaded from") ? Status.Postado : Status.Encaminhado;
		}
		return status;
	}

	@Override
	protected String getUrl(final String trackingCode, final String extra) {
		return URL;
	}

	@Override
	protected Map<String, String> getPostData(final String trackingCode, final String extra) {
		final Map<String, String> data = new HashMap<>();
		// The code goes in the CN_NO field, and B1 carries the value of the Track button.
		data.put("CN_NO", trackingCode);
		data.put("B1", "Track");
		return data;
	}

	@Override
	protected Method getRequiredMethod() {
		return Method.POST;
	}

	@Override
	protected String cleanHtml(final String html) {
		// Non-breaking spaces become plain spaces before whitespace is collapsed, so the literal
		// spaces in the date format line up.
		return HTMLEntities.unhtmlentities(html).replaceAll("(?i)<br[^>]*>", " ").replace('\u00A0', ' ').replaceAll("\\s+", " ");
	}

	@Override
	protected TrackingInfo parseStatus(final String html, final String trackingCode) {
		final DateFormat df = new SimpleDateFormat("HH:mm 'Hrs' - dd MMMM yyyy", Locale.US);

		final String s = cleanHtml(html);
		final Matcher m = PATTERN.matcher(s);
		final List<TrackingEvent> list = new ArrayList<>();
		while (m.find()) {
			final String datestr = m.group(2).trim();
			final String location = null;
			final String statusDesc = m.group(1).trim();
			final Status status = getStatus(statusDesc);

			try {
				// A timestamp that fails to parse is printed and its event skipped.
				final Date date = df.parse(datestr);
				list.add(new TrackingEvent(status, statusDesc, date, location));
			} catch (final ParseException e) {
				e.printStackTrace();
			}
		}

		// Relies on TrackingEvent's own ordering.
		Collections.sort(list);

		return toTrackingInfo(list);
	}

	@Override
	public String getMapLocation(final String location) {
		return location;
	}

}
