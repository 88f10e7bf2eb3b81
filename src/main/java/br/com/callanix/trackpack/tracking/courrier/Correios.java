/*
 * Tracks parcels with the Brazilian postal service by fetching a query page for the upper-cased
 * code, retrying while the reply is empty. It then reads each table row of date, location and
 * status, together with an optional detail row that follows it. Descriptions are mapped to
 * statuses by Portuguese keywords, and the events are reversed from page order. getMapLocation
 * reduces a location to the text after its last dash.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.util.StringUtils;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

import java.io.IOException;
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

public class Correios extends SingleRequestTrackingProvider {


	private static final String BASE_URL = "http://websro.correios.com.br/sro_bin/txect01$.QueryList?P_LINGUA=001&P_TIPO=001&P_COD_UNI=";

	/**
	 * Group 1 is the date cell, group 2 the location, group 3 the status inside a font tag, and
	 * group 5 the text of an optional colspan=2 row right after it; without DOTALL the .* parts
	 * stay within one line.
	 */
	private static final Pattern HTML_REGEXP = Pattern.compile("<tr><td.*>(.+)</td><td>(.+)</td><td><font.*>(.+)</font></td></tr>\\s*(<tr><td colspan=2>([^<]+)</td></tr>)?",
			Pattern.CASE_INSENSITIVE);

	@Override
	protected String doGetContent(final String url, final String trackingCode, final String extra) throws ServiceUnavailableException, IOException {
		String html = super.doGetContent(url, trackingCode, extra);
		// retry a limited number of times while the response is empty
		for (int i = 10; html == null || StringUtils.isEmpty(html.trim()); i--) {
			html = super.doGetContent(url, trackingCode, extra);
			if (i <= 0) {
				break;
			}
		}
		return html;

	}


	@Override
	protected TrackingInfo parseStatus(final String html, final String trackingCode) {
		final DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

		final String s = HTMLEntities.unhtmlentities(html);

		final Matcher m = HTML_REGEXP.matcher(s);
		final List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		while (m.find()) {
			final String dateStr = m.group(1);
			String location = m.group(2);
			if (null != location) {
				// Collapses whitespace and closes ' /' gaps, so 'CURITIBA  /PR' becomes
				// 'CURITIBA/PR'.
				location = location.replaceAll("\\s+", " ").trim().replace(" /", "/");
			}
			String statusDesc = m.group(3);
			final String statusDetail = m.group(5);
			if (statusDetail != null) {
				// The detail text is appended after ' - ' so that getStatus sees both texts.
				statusDesc += " - " + statusDetail;
			}
			statusDesc = statusDesc.replaceAll("\\s+", " ").trim();
			final Status status = getStatus(statusDesc);
			try {
				final Date date = df.parse(dateStr);
				list.add(new TrackingEvent(status, statusDesc, date, location));

			} catch (final ParseException e) {
				e.printStackTrace();
			}

		}
		Collections.reverse(list);
		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(final String statusDesc) {
		if (statusDesc == null) {
			return Status.Novo;
		}
		final String s = statusDesc.toLowerCase();
		// Posting words are checked first, so a text that mentions both posting and delivery
		// counts as posted; availability in a post office box counts as delivered.
		if (s.contains("postado") || s.contains("postagem")) {
			return Status.Postado;
		} else if (s.contains("entregue") || s.contains("entrega efetuada")) {
			return Status.Entregue;
		} else if (s.contains("disponível em caixa postal") || s.contains("disponível na caixa postal")) {
			return Status.Entregue;
		}
		return Status.Encaminhado;
	}

	@Override
	protected String getUrl(final String trackingCode, final String extra) {
		return BASE_URL + trackingCode.toUpperCase();
	}

	@Override
	public String getMapLocation(final String fullLocation) {
		// Keeps the text after the last dash and removes any '/XX', so 'AGENCIA - CURITIBA/XX'
		// becomes 'CURITIBA'; with no dash the whole text is kept. The input must not be null.
		final int dash = fullLocation.lastIndexOf('-');
		String location;
		if (dash >= 0) {
			location = fullLocation.substring(dash + 1).trim();
		} else {
			location = fullLocation;
		}
		if (location.endsWith("/XX")) {
			location = location.replace("/XX", "");
		}
		return location;
	}

}
