/*
 * Tracks JadLog shipments with one GET request to the base URL plus the upper-cased code, and
 * sends the base URL as referer. parseStatus reads six-cell table rows, joins the date and time
 * cells, and adds the destination to transfer descriptions. It sorts the events by time with fixed
 * tie rules before calling toTrackingInfo.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JadLog extends SingleRequestTrackingProvider {

	private static final String BASE_URL = "http://www.jadlog.com.br/trackingcli.jsp?cte=";
	/**
	 * The six cell groups hold an unused first cell, then date, time, location, description and
	 * destination.
	 */
	private static final Pattern PATTERN = Pattern.compile("<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}

	@Override
	protected String getReferer() {
		return BASE_URL;
	}

	@Override
	protected TrackingInfo parseStatus(final String html, final String trackingCode) {
		final DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

		final String s = cleanHtml(html);
		final Matcher m = PATTERN.matcher(s);
		final List<TrackingEvent> list = new ArrayList<>();
		while (m.find()) {
			final String datestr = m.group(2).trim();
			// The header row carries "DATA" in its date cell and is skipped.
			if (!"DATA".equals(datestr)) {
				final String timestr = m.group(3).trim();
				String statusDesc = m.group(5).trim();
				String location = m.group(4).trim();
				if (StringUtils.isEmpty(location)) {
					location = null;
				}

				// Status is taken before the destination is appended, so it reflects the bare
				// description.
				final Status status = getStatus(statusDesc);

				final String destino = m.group(6).trim();
				// Only an exact "TRANSFERENCIA" with a non-empty destination changes. With
				// destination "X" it becomes "TRANSFERENCIA PARA X".
				if (!StringUtils.isEmpty(destino) && "TRANSFERENCIA".equals(statusDesc)) {
					statusDesc += " PARA " + destino;
				}

				try {
					// Date and time cells are joined with a space to fit "dd/MM/yyyy HH:mm". A
					// failure is printed and the row skipped.
					final Date date = df.parse(datestr + " " + timestr);
					list.add(new TrackingEvent(status, statusDesc, date, location));
				} catch (final ParseException e) {
					e.printStackTrace();
				}
			}
		}

		// On equal timestamps "ENTRADA" sorts first and "ENTREGUE" last; two events with the same
		// text are equal.
		Collections.sort(list, new Comparator<TrackingEvent>() {

			@Override
			public int compare(final TrackingEvent o1, final TrackingEvent o2) {
				int datediff = o1.getDate().compareTo(o2.getDate());
				if (datediff == 0) {
					// This identical-text check runs before the ENTRADA and ENTREGUE checks, so
					// two ENTRADA events at one time compare as equal, not as less.
					if (o1.getStatusDescription() != null
							&& o1.getStatusDescription().equals(o2.getStatusDescription())) {
						datediff = 0;
					} else if ("ENTRADA".equals(o1.getStatusDescription())) {
						datediff = -1;
					}  else if ("ENTREGUE".equals(o1.getStatusDescription())) {
						datediff = 1;
					} else if ("ENTRADA".equals(o2.getStatusDescription())) {
						datediff = 1;
					}  else if ("ENTREGUE".equals(o2.getStatusDescription())) {
						datediff = -1;
					} else {
						datediff = 0;
					}
				}
				return datediff;
			}
		});

		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(final String statusDesc) {
		Status status;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			final String s = statusDesc.toLowerCase();
			// "entregue" is tested before "emissao", and all matching is done on lower-cased text.
			status = s.contains("entregue") ? Status.Entregue : s.contains("emissao") ? Status.Postado : Status.Encaminhado;
		}
		return status;
	}

	@Override
	protected String getUrl(final String trackingCode, final String extra) {
		final String url = BASE_URL + trackingCode.toUpperCase();
		return url;
	}

	@Override
	public String getMapLocation(final String location) {
		return location;
	}

}
