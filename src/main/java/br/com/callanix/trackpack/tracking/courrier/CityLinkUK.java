/*
 * Tracks City Link UK parcels in two stages. getUrl posts the upper-cased parcel reference and,
 * when the site answers with a redirect, builds the page address from the Location header.
 * parseStatus then reads date, time and description from three-cell table rows. Events carry no
 * location, statuses come from getStatus, and the list is reversed from page order before it is
 * returned.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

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

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

public class CityLinkUK extends SingleRequestTrackingProvider {
	private static final String BASE_URL = "http://www.city-link.co.uk/dynamic/track.php?parcel_ref_num=";

	private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	protected Status getStatus(final String statusDesc) {
		if (statusDesc == null) {
			return Status.Novo;
		}
		return statusDesc.toLowerCase().contains("delivered") ? Status.Entregue : Status.Encaminhado;
	}

	@Override
	protected String getUrl(final String trackingCode, final String extra) throws ServiceUnavailableException {
		// The probe request is released in the finally block whatever the outcome, and any
		// exception during it is rethrown as ServiceUnavailableException.
		PostMethod get = new PostMethod(BASE_URL + trackingCode.toUpperCase());
		try {

			HttpClient client = buildHttpClient();
			int result = client.executeMethod(get);
			// Only a 302 reply is followed, by prefixing the site origin to the Location value;
			// any other status falls through to the base URL with the reference.
			if (result == 302) {
				String location = get.getResponseHeader("Location").getValue();
				return "http://www.city-link.co.uk" + location;
			}
		} catch (final Exception e) {
			throw new ServiceUnavailableException(e);
		} finally {
			get.releaseConnection();
		}
		return BASE_URL + trackingCode.toUpperCase();
	}

	@Override
	public String getMapLocation(final String location) {
		return location;
	}

	@Override
	protected TrackingInfo parseStatus(final String html, final String trackingCode) {
		final DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US);
		final String s = cleanHtml(html);
		final Matcher m = PATTERN.matcher(s);
		final List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		while (m.find()) {
			final String datestr = m.group(1).trim();
			// Skips the header row, whose first cell reads Date.
			if (!"Date".equals(datestr)) {
				final String timestr = m.group(2).trim();
				final String location = null;
				final String statusDesc = m.group(3).trim();
				final Status status = getStatus(statusDesc);
				try {
					// Date and time are joined by a space and parsed as dd/MM/yy HH:mm, a
					// two-digit year then a 24-hour time such as 09:05; rows that fail are dropped
					// after printing the stack trace.
					final Date date = df.parse(datestr + " " + timestr);
					list.add(new TrackingEvent(status, statusDesc, date, location));
				} catch (final ParseException e) {
					e.printStackTrace();
				}
			}
		}
		Collections.reverse(list);
		return toTrackingInfo(list);
	}

	@Override
	protected Method getRequiredMethod() {
		return Method.POST;
	}
}
