/*
 * Fetches the carrier's track-and-trace page by GET, with the uppercased code in the query string,
 * and turns each three-cell table row into an event. cleanHtml adds span removal to the base
 * cleaning, so rows with styled text still match PATTERN. Rows are kept even when their date or
 * description is missing or unreadable.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.AbstractTrackingProvider;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LBCExpress extends SingleRequestTrackingProvider {

	private static final String BASE_URL = "http://corpsrv.teamlbc.com.ph/lbctrackandtrace/TrackAndTrace.aspx?trackno=";

	/**
	 * The first cell's closing </td> is optional. Group 1 is the date, 2 the description and 3 the
	 * location.
	 */
	private static final Pattern PATTERN = Pattern
			.compile(
					"<tr>\\s*<td>([^<]*)(?:</td>)?\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*</tr>",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	@Override
	protected String cleanHtml(String html) {
		String cleanHtml = super.cleanHtml(html);
		// Span tags are removed in any letter case and with any attributes, leaving only their
		// text.
		return cleanHtml.replaceAll("(?i)<span[^>]*>", "").replaceAll(
				"(?i)</span>", "");
	}

	@Override
	protected AbstractTrackingProvider.Method getRequiredMethod() {
		return AbstractTrackingProvider.Method.GET;
	}

	@Override
	protected String getReferer() {
		return BASE_URL;
	}

	protected TrackingInfo parseStatus(String response, String trackingCode) {
		DateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
		DateFormat df2 = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

		String html = cleanHtml(response);
		Matcher m = PATTERN.matcher(html);

		List<TrackingEvent> listaTracoes = new ArrayList<TrackingEvent>();
		while (m.find()) {
			String datestr = m.group(1);
			if (datestr == null || StringUtils.isEmpty(datestr)) {
				datestr = null;
			} else {
				datestr = datestr.trim();
			}

			String statusDescription = m.group(2).trim();
			// Group 2 is never null but may be empty after trimming; an empty description becomes
			// null, which getStatus reports as Novo.
			if (statusDescription == null
					|| StringUtils.isEmpty(statusDescription)) {
				statusDescription = null;
			}

			String location = m.group(3).trim();
			if (location == null || StringUtils.isEmpty(location)) {
				location = null;
			}

			Status status = getStatus(statusDescription);

			Date date = null;
			if (datestr == null) {
				date = null;
			} else {
				// The date is tried first with 12-hour time and an AM/PM marker, then as
				// month/day/year only. If both fail, the event is still added with a null date.
				try {
					date = df.parse(datestr);
				} catch (ParseException e) {
					try {
						date = df2.parse(datestr);
					} catch (ParseException e2) {
						date = null;
					}
				}
			}
			listaTracoes.add(new TrackingEvent(status,
					statusDescription, date, location));
		}
		return toTrackingInfo(listaTracoes);
	}

	@Override
	protected Status getStatus(String statusDescription) {
		Status status;
		if (statusDescription == null) {
			status = Status.Novo;
		} else {
			String desc = statusDescription.toLowerCase();
			// "delivered" anywhere in the text, or a leading "released to", means Entregue, so
			// "Released to consignee" is Entregue. Both are checked before "accepted at".
			if (desc.contains("delivered") || desc.startsWith("released to")) {
				status = Status.Entregue;
			} else if (desc.contains("accepted at")) {
				status = Status.Postado;
			} else {
				status = Status.Encaminhado;
			}
		}
		return status;
	}

	/**
	 * Only the code is uppercased; zipCode is ignored.
	 */
	@Override
	protected String getUrl(String trackingCode, String zipCode) {
		String url = BASE_URL + trackingCode.toUpperCase();
		return url;
	}

	public String getMapLocation(String mapLocation) {
		return mapLocation;
	}
}
