/*
 * Builds a single GET URL from the uppercased tracking code and parses the returned EUC-KR page
 * into tracking events. parseStatus normalizes the HTML so each event row reduces to four bare
 * cells. It reads date, description and location from the first three, and getStatus maps each
 * description to a Status.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KoreaPost extends SingleRequestTrackingProvider {

	private static final String BASE_URL = "http://service.epost.go.kr/trace.RetrieveEmsTraceEngTibco.postal?ems_gubun=E&POST_CODE=";

	private static final Pattern HTML_REGEXP = Pattern
			.compile(
					"<tr>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>\\s*<td>([^<]*)</td>",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	@Override
	public String getMapLocation(String mapLocation) {
		return mapLocation;
	}

	@Override
	protected String getEncoding() {
		return "euc-kr";
	}

	protected TrackingInfo parseStatus(String response, String trackingCode) {
		DateFormat df = new SimpleDateFormat("HH:mm dd-MMM-yyyy", Locale.US);
		// Entities are decoded, td attributes dropped, p and span tags removed and whitespace runs
		// collapsed to one space, so the plain four-cell pattern can match; no closing tr is
		// required.
		String html = HTMLEntities.unhtmlentities(response)
				.replaceAll("<td[^>]*>", "<td>").replaceAll("<p>", "")
				.replaceAll("</p>", "").replaceAll("<span>", "")
				.replaceAll("</span>", "").replaceAll("\\s+", " ");
		Matcher m = HTML_REGEXP.matcher(html);
		List<TrackingEvent> listaTracoes = new ArrayList<TrackingEvent>();
		while (m.find()) {
			String datestr = m.group(1).trim();
			// The cell group always matches, possibly empty, so an empty cell becomes null here
			// and the event is still kept, with a null date.
			if (datestr == null || StringUtils.isEmpty(datestr)) {
				datestr = null;
			}
			String location = m.group(3).trim();
			if (location == null || StringUtils.isEmpty(location)) {
				location = null;
			}
			String statusDescription = m.group(2).trim();
			Status status = getStatus(statusDescription);
			Date date;
			try {
				date = null;
				if (datestr != null) {
					// The format is 24-hour time, then day, English month abbreviation and
					// four-digit year. A non-empty date that fails to parse drops the row
					// silently.
					date = df.parse(datestr);
				}
				listaTracoes.add(new TrackingEvent(status,
						statusDescription, date, location));
			} catch (ParseException e) {
			}
		}
		return toTrackingInfo(listaTracoes);
	}

	@Override
	protected String getUrl(String trackingCode, String zipCode) {
		String trackingNumber = trackingCode.toUpperCase();

		String url = BASE_URL + trackingNumber;
		return url;
	}

	@Override
	protected Status getStatus(String statusDescription) {
		Status status = Status.Novo;
		if (statusDescription == null) {
			status = Status.Novo;
		} else {
			String desc = statusDescription.toLowerCase();
			// "final delivery" is checked first, so a description containing both phrases counts
			// as Entregue; any other non-null text is Encaminhado.
			if (desc.contains("final delivery")) {
				status = Status.Entregue;
			} else if (desc.contains("posting")) {
				status = Status.Postado;
			} else {
				status = Status.Encaminhado;
			}
		}
		return status;
	}
}
