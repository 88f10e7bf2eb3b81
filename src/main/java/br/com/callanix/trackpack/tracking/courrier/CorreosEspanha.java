/*
 * Looks up one tracking code with a GET request, rejects the service's temporary-outage page, and
 * reads two-cell date/description rows into events. parseStatus decodes entities, strips scripts,
 * spans and cell attributes, and keeps only the text from the "Fechas" marker onward. It then maps
 * each description to a Status with getStatus; the page gives no location, so every event has a
 * null location.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import com.tecnick.htmlutils.htmlentities.HTMLEntities;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CorreosEspanha extends SingleRequestTrackingProvider {
	
	private final String BASEURL = "http://www.correos.es/comun/Localizador/track.asp?numero=";
	
	/**
	 * The inner `\s*` around each capture only trims spaces; the captures can still carry trailing
	 * blanks, which trim() removes.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"<tr>" +
			"\\s*<td>\\s*([^<]*)\\s*</td>" + // Date
			"\\s*<td>\\s*([^<]*)\\s*</td>" + // Description
			"\\s*</tr>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);


	@Override
	public String getMapLocation(String location) {
		return location;
	}
	
	/**
	 * Turns the service's outage notice into ServiceUnavailableException instead of letting it
	 * parse into an empty event list. The content returned by super is assumed to be non-null.
	 */
	protected String doGetContent(String url, String trackingCode, String eventId) throws ServiceUnavailableException, IOException, ServiceUnavailableException {
		String html = super.doGetContent(url, trackingCode, eventId);
		if (html.contains("Servicio no disponible temporalmente"))
			throw new ServiceUnavailableException("Servicio no disponible temporalmente");
		return html;
	}

	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		if (html == null) return new TrackingInfo();
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		
		// Entities are decoded before any pattern runs, so descriptions keep their accented
		// characters and the tag patterns work on literal text.
		html = HTMLEntities.unhtmlentities(html);
		html = html.replaceAll("\\s+", " ");
		html = html.replaceAll("(?i)<tr[^>]*>", "<tr>");
		html = html.replaceAll("(?i)<td[^>]*>", "<td>");
		// Only scripts whose body contains no '<' are removed.
		html = html.replaceAll("(?i)<script[^>]*>[^<]+</script>", "");
		html = html.replaceAll("(?i)<span[^>]*>", "");
		html = html.replaceAll("(?i)</span>", "");
		// Collapsing a second time merges the runs of spaces left behind where scripts and spans
		// were removed.
		html = html.replaceAll("\\s+", " ");
		// Text before the first "Fechas" is dropped so that earlier two-cell tables do not yield
		// events. If the marker is absent, the whole page is scanned.
		int index = html.indexOf("Fechas");
		if (index >= 0)
			html = html.substring(index);
		Matcher m = PATTERN.matcher(html);
		List<TrackingEvent> list = new ArrayList<TrackingEvent>();
		while (m.find()) {			
			String statusDesc = m.group(2).trim();
			String dateStr = m.group(1).trim();
			String location = null;
			Status status = getStatus(statusDesc);
			// The page gives dates only, so "12/04/2011" parses to midnight in the default time
			// zone.
			try {
				Date date = df.parse(dateStr);
				list.add(new TrackingEvent(status, statusDesc, date, location));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
				
		return toTrackingInfo(list);
	}

	@Override
	protected String getUrl(String trackingCode, String extra) {
		String buf = BASEURL;
		buf += trackingCode;
		return buf;
	}
	
	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}

	@Override
	protected Status getStatus(String statusDescription) {
		// "entregado" wins over "admitido" when both appear, and anything else counts as in
		// transit.
		if (statusDescription == null)
			return Status.Novo;
		if (statusDescription.toLowerCase().contains("entregado"))
			return Status.Entregue;
		if (statusDescription.toLowerCase().contains("admitido"))
			return Status.Postado;
		return Status.Encaminhado;
	}

}
