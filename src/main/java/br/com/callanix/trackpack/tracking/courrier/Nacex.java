/*
 * Builds a detail URL from the agency and waybill-number parts of the code. It then normalises the
 * returned HTML so that seven-cell rows can be matched by a plain regex. parseStatus keeps page
 * order, and getMapLocation reduces a location to its last hyphen-separated part.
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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpMethod;

public class Nacex extends SingleRequestTrackingProvider {
	/**
	 * Matches seven cells, with the closing tr optional; groups 1 date, 3 time, 5 description and
	 * 7 location are used.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"<tr>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"<td>([^<]*)</td>\\s*" +
			"(</tr>)?", 
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	private static final String BASE_URL = 
		"http://www.nacex.es/seguimientoDetalle.do" +
		  "?agencia_origen=$agencia" +
		  "&numero_albaran=$numero" +
		  "&estado=" +
		  "&internacional=0" +
		  "&externo=";
	
	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
		// Drops everything before the route-data marker when it is present; otherwise the whole
		// page is scanned.
		int index = html.indexOf("<!-- inicio datos recorrido -->");
		if (index >= 0)
			html = html.substring(index);
		// Strips attributes from td and tr, removes inline tags and quotes, and collapses
		// whitespace, so cells reduce to the bare td form the pattern needs; entities are decoded
		// last.
		html = HTMLEntities.unhtmlentities(html.
			replaceAll("(?i)<td[^>]*>", "<td>").
			replaceAll("(?i)<tr[^>]*>", "<tr>").
			replaceAll("(?i)<br[^>]*>", "").
			replaceAll("(?i)<p>", "").
			replaceAll("(?i)</p>", "").
			replaceAll("(?i)<span[^>]*>", "").
			replaceAll("(?i)</span[^>]*>", "").
			replaceAll("(?i)<font[^>]*>", "").
			replaceAll("(?i)</font[^>]*>", "").
			replaceAll("\"", "").
			replaceAll("\\s+", " "));
		Matcher m = PATTERN.matcher(html);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		while (m.find()) {
			String datestr = m.group(1).trim();
			if (!"Fecha".equals(datestr)) {
				String statusDesc = m.group(5).trim();
				String timestr = m.group(3).trim();
				String location = m.group(7).trim();
				statusDesc = HTMLEntities.unhtmlentities(statusDesc);
				Status status = getStatus(statusDesc);
				try {
					// Date and time cells join into a value such as 05/03/2014 14:22:10; the
					// header row reading Fecha has already been skipped.
					Date date = df.parse(datestr + " " + timestr);
					list.add(new TrackingEvent(status, statusDesc, date, location));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return toTrackingInfo(list);
	}

	@Override
	protected Status getStatus(String statusDesc) {
		Status status;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			statusDesc = statusDesc.toLowerCase();
			// Uses exact matches only, after lower-casing: ok is Entregue, and solicitada or
			// aceptada is Postado.
			if (statusDesc.equals("ok")) {
				status = Status.Entregue;
			} else if (statusDesc.equals("solicitada") || statusDesc.equals("aceptada")) {
				status = Status.Postado;
			} else {
				status = Status.Encaminhado;
			}
		}
		return status;
	}

	@Override
	public String getMapLocation(String location) {
		// Keeps the text after the last hyphen, so MADRID - ALCOBENDAS gives ALCOBENDAS.
		if (location.contains("-")) {
			return location.substring(location.lastIndexOf("-") + 1).trim();
		}
		return location;
	}
	@Override
	protected String getUrl(String trackingCode, String customerNumber) {
		// Splits on runs of non-digits: 0001/123456 gives agency 0001 and number 123456, and any
		// third part is ignored.
		String[] split = trackingCode.split("\\D+");
		String agencia, numero;
		// When the code yields one part and is longer than four characters, it splits after the
		// fourth, so 0001123456 gives 0001 and 123456; a shorter code becomes the number with an
		// empty agency.
		if (split.length == 1) {
			if (trackingCode.length() > 4) {
				agencia = trackingCode.substring(0, 4);
				numero = trackingCode.substring(4);
			} else {
				agencia = "";
				numero = trackingCode;
			}
		} else {
			agencia = split[0];
			numero = split[1];
		}
		String url = 
			BASE_URL.
				replace("$agencia", agencia).
				replace("$numero", numero);
		return url;
	}
	
	@Override
	protected void setupCustomHeaders(HttpMethod method) {
		method.setRequestHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
	}
}
